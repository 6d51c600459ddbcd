/*
 * Launches the app through AppStart and checks the script calls that need no network: start-up
 * state, channel handling, clipboard, the login flag, outgoing intents, SDK callbacks, logging and
 * version comparison. Answers are read as "name value" strings from AppStart.run, alongside
 * shadows of the activity, process, vibrator and clipboard.
 */
package demo;

import static demo.AppStart.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The two storage permissions the launch is expected to request, in this order, with request
     * code 100.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    @Test
    public void startKeepsChannelSplashLinkAndAsksPermissions() throws Exception {
        // Taken before launch, so the reported boot time can be bounded from both sides.
        long before = System.currentTimeMillis();
        ActivityController<Activity> app = AppStart.launch(Uri.parse("slot://room?id=7"));
        Activity activity = app.get();
        assertTrue(MainActivity.mSplashDialog.isShowing());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, asked.requestCode);
        assertArrayEquals(PERMISSIONS, asked.requestedPermissions);
        // Without setChannel the expected channel is 1001002, and the launch link is handed out
        // once: the second getScheme answers null.
        assertEquals(List.of("getChannel 1001002", "getScheme slot://room?id=7", "getScheme null"),
                run(activity, "getChannel", "getScheme", "getScheme"));
        long bootTime = Long.parseLong(run(activity, "getBootTime").get(0).split(" ")[1]);
        assertTrue(bootTime >= before && bootTime <= System.currentTimeMillis());

        // A link delivered to the running activity through onNewIntent replaces the one already
        // consumed.
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("slot://room?id=8")));
        assertEquals(List.of("getScheme slot://room?id=8"), run(activity, "getScheme"));
    }

    @Test
    public void grantedPermissionsAreNotAskedAgain() throws Exception {
        // Granted up front, so launch must not ask for them and getLastRequestedPermission stays
        // null.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        assertNull(shadowOf(AppStart.launch(null).get()).getLastRequestedPermission());
    }

    @Test
    public void hideSplashDismissesIt() throws Exception {
        Activity activity = AppStart.launch(null).get();
        run(activity, "hideSplash");
        assertFalse(MainActivity.mSplashDialog.isShowing());
    }

    @Test
    public void initChannelAnswersExceptOnChannel1001004() throws Exception {
        assertEquals(List.of("getChannel 1001002", "initChannel true"),
                run(AppStart.launch(null).get(), "getChannel", "initChannel"));
        // On 1001004 the three calls getChannel, initChannel and initChannelSuccess still give
        // exactly two answers, initChannel true among them.
        AppStart.setChannel(1001004);
        assertEquals(List.of("getChannel 1001004", "initChannel true"),
                run(AppStart.launch(null).get(), "getChannel", "initChannel", "initChannelSuccess"));
    }

    @Test
    public void openShockVibratesOneSecond() throws Exception {
        run(AppStart.launch(null).get(), "openShock");
        // Read from the vibrator that MainActivity stored in TSBridge; 1000 ms is expected.
        assertEquals(1000, shadowOf(TSBridge.mVibrator).getMilliseconds());
    }

    @Test
    public void deviceFacts() throws Exception {
        Activity activity = AppStart.launch(null).get();
        // Fixed ANDROID_ID, brand and release make the answers predictable: getDeviceInfo is
        // expected to join brand and "Android" plus release with "&", giving "acme&Android15".
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        ShadowBuild.setBrand("acme");
        ShadowBuild.setVersionRelease("15");
        List<String> answers = run(activity, "appVersion", "getDeviceID", "getDeviceInfo",
                "getLocalLanguage", "getMacAddress");
        assertEquals(List.of("appVersion 1.2.0", "getDeviceID a1b2c3", "getDeviceInfo acme&Android15",
                "getLocalLanguage en"), answers.subList(0, 4));
        // The MAC answer is either the failure string or six upper-case hex pairs, since the
        // host's interface is not fixed.
        assertTrue(answers.get(4).matches("getMacAddress (false|([0-9A-F]{2}:){5}[0-9A-F]{2})"));
        assertEquals(3, TSBridge.getVersionCode(activity));
    }

    @Test
    public void clipboardGivesPastedTextOnceAndSkipsOwnClips() throws Exception {
        Activity activity = AppStart.launch(null).get();
        // The app's own copy is not reported back by checkClipBoard.
        assertEquals(List.of("copyToClipboard true", "checkClipBoard false"),
                run(activity, "copyToClipboard,hello", "checkClipBoard"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("chat", "code123"));
        // Text copied elsewhere is answered once and then false, so the same clip is never
        // reported twice.
        assertEquals(List.of("checkClipBoard code123", "checkClipBoard false"),
                run(activity, "checkClipBoard", "checkClipBoard"));
        clipboard.setPrimaryClip(ClipData.newPlainText("chat", ""));
        assertEquals(List.of("checkClipBoard false"), run(activity, "checkClipBoard"));
    }

    @Test
    public void setUserIdSetsLogin() throws Exception {
        Activity activity = AppStart.launch(null).get();
        run(activity, "setUserID,42");
        assertTrue(TSBridge.isLogin);
        // The trailing comma passes an empty string, which is expected to clear isLogin.
        run(activity, "setUserID,");
        assertFalse(TSBridge.isLogin);
    }

    @Test
    public void browserIntentsAndAppStoreEndTheProcess() throws Exception {
        Activity activity = AppStart.launch(null).get();
        shadowOf(activity).clearNextStartedActivities();
        // openDefaultBrowser is expected to name a browser activity explicitly with NEW_TASK,
        // while jumpBrowser sends a plain ACTION_VIEW for its URL.
        run(activity, "jumpBrowser,https://example.com/a", "openDefaultBrowser,https://example.com/b");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.browser.BrowserActivity", browser.getComponent().getClassName());
        assertEquals("https://example.com/b", browser.getDataString());
        assertTrue((browser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/a", view.getDataString());

        // jumpAppStore is expected to open the market link and kill the app's own process;
        // clearKilledProcesses resets that flag so the empty-link case can show it starts nothing
        // yet still kills.
        run(activity, "jumpAppStore,market://details?id=x");
        assertEquals("market://details?id=x", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        ShadowProcess.clearKilledProcesses();
        run(activity, "jumpAppStore,");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void shareToSystemOpensChooserWithText() throws Exception {
        Activity activity = AppStart.launch(null).get();
        shadowOf(activity).clearNextStartedActivities();
        run(activity, "shareToSystem,hi there");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the ACTION_SEND intent in its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("hi there", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sdkResultsReachTheScriptUnderTheirNames() throws Exception {
        // Each SDK callback answers under a different name than the call, e.g. "wxLoginCallback,a"
        // as "wxLogin a"; childrenPlayListenCallback takes no argument and answers true.
        assertEquals(List.of("wxLogin a", "loginChannel b", "verifyOwnedPurchase c",
                        "childrenPlayListener true", "doHWPay d", "shareToWX e"),
                run(AppStart.launch(null).get(), "wxLoginCallback,a", "loginChannelCallback,b",
                        "verifyPurchaseCallback,c", "childrenPlayListenCallback", "doHWPayCallback,d",
                        "wxShareCallback,e"));
    }

    @Test
    public void jLogWritesDebugLine() throws Exception {
        run(AppStart.launch(null).get(), "JLog,round 3 ready");
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("JLog => ").get(0);
        assertEquals(Log.DEBUG, item.type);
        assertEquals("round 3 ready", item.msg);
    }

    @Test
    public void compareVersionRules() {
        // Parts compare as numbers, so 10 beats 9; a shorter version is less than a longer one
        // even when the extra part is 0; an empty part counts as 0; a non-numeric part throws.
        assertTrue(Util.compareVersion("1.2.10", "1.2.9") > 0);
        assertTrue(Util.compareVersion("1.2", "1.2.0") < 0);
        assertEquals(0, Util.compareVersion("1..3", "1.0.3"));
        assertThrows(NumberFormatException.class, () -> Util.compareVersion("1.a", "1.0"));
    }
}
