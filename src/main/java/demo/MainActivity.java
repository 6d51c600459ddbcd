/*
 * Boots the bridge in a fixed order in onCreate: TSBridge is initialised with this activity first,
 * and only then does it receive the vibrator, the launch intent, the IP and VPN facts and finally
 * initSettings. Later intents delivered to the running activity go through the same handleScheme.
 */
package demo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;

import org.json.JSONException;

/**
 * Launcher activity: sets up TSBridge for the game script, shows the splash while the game
 * loads and keeps the launch deep link.
 */
public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";
    /**
     * Public and static so code outside the activity can reach the splash; StartTest reads its
     * isShowing after launch.
     */
    public static SplashDialog mSplashDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TSBridge.initTSBridge(this);
        TSBridge.mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        mSplashDialog = new SplashDialog(this);
        mSplashDialog.show();
        TSBridge.handleScheme(getIntent());
        try {
            TSBridge.myIP.put("ip", Util.getIPAddress());
            TSBridge.myIP.put("vpn", VPNChecker.checkVPN(this));
        } catch (JSONException e) {
            Log.e(TAG, "", e);
        }
        TSBridge.initSettings();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        TSBridge.handleScheme(intent);
    }
}
