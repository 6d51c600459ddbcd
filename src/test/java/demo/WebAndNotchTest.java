/*
 * Robolectric tests drive the app with command strings passed to AppStart.run and compare the
 * answer lists it returns. One test checks that a web-view command opens WebActivity with the page
 * and JavaScript on, and that pressing back answers doWebView and finishes it. The other checks
 * that the notch answer turns true once the display has a cutout.
 */
package demo;

import static demo.AppStart.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Rect;
import android.view.DisplayCutout;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebAndNotchTest {

    @Test
    public void webViewShowsPageAndBackAnswersDoWebView() throws Exception {
        Activity activity = AppStart.launch(null).get();
        // Drops any activity starts queued during launch, so the next read returns the activity
        // that the command starts.
        shadowOf(activity).clearNextStartedActivities();
        run(activity, "doWebView,https://example.com/h5/index.html");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        // Building from the captured intent runs WebActivity's setup, which loads the page into
        // the shared TSBridge.webView checked next.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals("https://example.com/h5/index.html", shadowOf(TSBridge.webView).getLastLoadedUrl());
        assertTrue(TSBridge.webView.getSettings().getJavaScriptEnabled());

        web.onBackPressed();
        assertEquals(List.of("doWebView "), run(web));
        assertTrue(web.isFinishing());
    }

    @Test
    public void notchFollowsDisplayCutout() throws Exception {
        Activity activity = AppStart.launch(null).get();
        // This query runs before any cutout is set, so false is expected.
        assertEquals(List.of("isAndroidNotchScreen false"), run(activity, "isAndroidNotchScreen"));
        // The cutout has an 80 px top inset and a bounding rect 280 px wide (680 - 400) and 80 px
        // tall.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setDisplayCutout(
                new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(400, 0, 680, 80), null, null));
        assertEquals(List.of("isAndroidNotchScreen true"), run(activity, "isAndroidNotchScreen"));
    }
}
