package com.telnemex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.telnemex.R;
import com.telnemex.main.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/**
 * The README's start command (not part of the test run): opens the launcher under Robolectric
 * against the API server replacement, prints what each tab shows and writes PNGs of them under
 * target/.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        MainActivity activity = launch();
        View screen = activity.getWindow().getDecorView();
        System.out.println("API server replacement at " + TestApp.server.getBaseUrl());
        waitFor("the feed", () -> findAll(screen, com.telnemex.topic.view.TopicView.class).size() > 0);
        ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.tabs);
        String[] names = {"home", "channels", "me"};
        for (int i = 0; i < names.length; i++) {
            tabs.getChildAt(i).performClick();
            waitFor("tab " + names[i], () -> true);
            Thread.sleep(500);
            idle();
            System.out.println("[" + names[i] + "] " + texts(screen));
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File file = new File("target/start-" + names[i] + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + file.getAbsolutePath());
        }
    }
}
