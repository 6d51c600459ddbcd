/*
 * Checks image sharing through the script call shareToWX. A base64 PNG is expected to be saved,
 * exposed through the app's FileProvider and sent to a fixed component whose class depends on the
 * second argument. Channel 1001004 shares, while 1001002 is expected to start nothing.
 */
package demo;

import static demo.AppStart.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private static String pngBase64() {
        // The base64 alphabet has no comma and NO_WRAP adds no newline, so the picture stays a
        // single argument after AppStart.call splits on commas.
        return Base64.encodeToString(Util.bmpToByteArray(
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), true), Base64.NO_WRAP);
    }

    private static Activity startOnChannel(int channel) throws Exception {
        AppStart.setChannel(channel);
        Activity activity = AppStart.launch(null).get();
        // Drops the intents started during launch, so the next started activity is the share.
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    @Test
    public void shareToWxSavesPngAndSendsItToWeChat() throws Exception {
        Activity activity = startOnChannel(1001004);
        assertEquals(List.of("shareToWX true"), run(activity, "shareToWX," + pngBase64() + ",true"));
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", send.getComponent().getClassName());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.slotmaster.th.fileprovider", uri.getAuthority());
        // The saved file is expected under DCIM in external storage, named by the Uri's last path
        // segment.
        File png = new File(Environment.getExternalStorageDirectory(), "DCIM/" + uri.getLastPathSegment());
        assertTrue(png.getName().endsWith(".png") && png.length() > 0);

        // "chat" instead of "true" expects ShareImgUI rather than ShareToTimeLineUI.
        run(activity, "shareToWX," + pngBase64() + ",chat");
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void badPictureAnswersFalse1AndOtherChannelsStartNothing() throws Exception {
        Activity activity = startOnChannel(1001004);
        // "A" is not a decodable picture, so on 1001004 two answers are expected: false1 and then
        // false.
        assertEquals(List.of("shareToWX false1", "shareToWX false"), run(activity, "shareToWX,A,true"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity = startOnChannel(1001002);
        // On 1001002 a valid picture gets no answer at all, while a bad one still gets false1.
        assertEquals(List.of(), run(activity, "shareToWX," + pngBase64() + ",true"));
        assertEquals(List.of("shareToWX false1"), run(activity, "shareToWX,A,true"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
