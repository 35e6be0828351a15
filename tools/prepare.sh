#!/usr/bin/env bash
# Android build step run by Maven (generate-sources): unpacks the AARs that Maven copied to
# target/aars (their classes onto the class path: main ones into target/classes, test ones into
# target/test-classes), links src/main/res with the AARs' res through Debian's aapt into
# target/resources.ap_, writes R.java for com.telnemex and each AAR package, and tells Robolectric
# where the resources and the manifest are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=(-S src/main/res)
pkgs=()
for scope in main test; do
    dest=$t/classes
    [ $scope = test ] && dest=$t/test-classes
    for a in $t/aars/$scope/*.aar; do
        [ -e "$a" ] || continue
        [ $scope = test ] && [ -e $t/aars/main/$(basename "$a") ] && continue
        d=$t/aar/$(basename "$a" .aar)
        unzip -qo "$a" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$j" ] && { unzip -qqo "$j" -d $dest -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }
        done
        [ $scope = main ] || continue
        [ -d "$d/res" ] && res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r --extra-packages "$extra" -F $t/resources.ap_
# The manifest's <permission> makes aapt write a Manifest.java into every package; the app keeps
# its own src/main/java/com/telnemex/Manifest.java.
find $t/generated-sources/r -name Manifest.java -delete
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.telnemex
PROPS
