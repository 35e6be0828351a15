/*
 * Launches the main activity against the API server replacement, waits until the feed shows a seed
 * user's nickname, then prints every text on screen.
 */
package com.telnemex;

import static org.junit.Assert.assertTrue;

import com.telnemex.main.MainActivity;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void launcherShowsTheFeedFromTheServer() {
        MainActivity activity = launch();
        waitFor("feed", () -> texts(activity.getWindow().getDecorView()).contains("小红"));
        System.out.println(texts(activity.getWindow().getDecorView()));
    }
}
