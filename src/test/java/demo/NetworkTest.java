/*
 * Exercises the script calls that read the network: the type label from the active NetworkInfo,
 * the signal level from Wi-Fi RSSI or cell readings, and the HTTP fetch through
 * NetworkUtil.sendWxAPI against a local server. Each test launches the app first and then changes
 * shadow system services between calls, so every answer reflects only the state set just before
 * it.
 */
package demo;

import static demo.AppStart.run;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private Activity activity;
    private ConnectivityManager connectivity;

    @Before
    public void start() throws Exception {
        activity = AppStart.launch(null).get();
        connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void connect(int type, int subtype) {
        // Marks the fake network as connected and available, so only type and subtype decide the
        // answer.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void networkTypeFromActiveNetwork() throws Exception {
        // Paired with names by index: each subtype must yield the label at the same position, one
        // per generation plus the unknown default.
        int[] subtypes = {TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_HSPAP,
                TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_NR,
                TelephonyManager.NETWORK_TYPE_UNKNOWN};
        String[] names = {"2g", "3g", "4g", "5g", "unknown"};
        connect(ConnectivityManager.TYPE_WIFI, 0);
        assertEquals(List.of("getNetworkType wifi"), run(activity, "getNetworkType"));
        for (int i = 0; i < subtypes.length; i++) {
            connect(ConnectivityManager.TYPE_MOBILE, subtypes[i]);
            assertEquals(List.of("getNetworkType " + names[i]), run(activity, "getNetworkType"));
        }
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(List.of("getNetworkType none"), run(activity, "getNetworkType"));
    }

    @Test
    public void signalFromWifiRssiOrCellLevel() throws Exception {
        connect(ConnectivityManager.TYPE_WIFI, 0);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int[] rssis = {-45, -50, -60, -70, -75};
        // Expected bars for each RSSI sample, paired by index: -45 and -50 expect 5, -60 and -70
        // expect 3, and -75 expects 1.
        int[] bars = {5, 5, 3, 3, 1};
        for (int i = 0; i < rssis.length; i++) {
            shadowOf(wifiInfo).setRssi(rssis[i]);
            shadowOf(wifi).setConnectionInfo(wifiInfo);
            assertEquals(List.of("getSignal " + bars[i]), run(activity, "getSignal"));
        }
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // An LTE reading with RSRP -90 is expected to give 3 bars while the active network is LTE.
        shadowOf(telephony).setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(List.of(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-90).build()))
                .build());
        assertEquals(List.of("getSignal 3"), run(activity, "getSignal"));
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        // Switching to EDGE keeps the same LTE-only reading yet expects 1, so the answer depends
        // on the subtype as well as on the cell reading.
        assertEquals(List.of("getSignal 1"), run(activity, "getSignal"));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(List.of("getSignal 0"), run(activity, "getSignal"));
    }

    @Test
    public void wxUserInfoAnswersTheReplyBodyOrFalse() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sns/userinfo", exchange -> {
            byte[] body = "{\"nickname\":\"Nok\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        int refused;
        // Binds and at once closes a socket to obtain a port nothing listens on, for the
        // refused-connection case.
        try (ServerSocket socket = new ServerSocket(0)) {
            refused = socket.getLocalPort();
        }
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/sns/userinfo?access_token=t&openid=o";
            assertEquals(List.of("getWXUserInfoWithTokenAndOpenId {\"nickname\":\"Nok\"}"),
                    run(activity, "com.slotmaster.th.NetworkUtil.sendWxAPI," + url + ",4"));
            assertEquals(List.of("getWXUserInfoWithTokenAndOpenId false"),
                    run(activity, "com.slotmaster.th.NetworkUtil.sendWxAPI,http://127.0.0.1:" + refused + "/,4"));
        } finally {
            // Stopped in finally so a failed assertion does not leave the server bound.
            server.stop(0);
        }
    }
}
