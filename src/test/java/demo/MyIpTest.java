/*
 * Checks that the IP and VPN facts gathered at launch reach the script through getMyIP. It also
 * checks how VPNChecker.checkVPN reacts to the active network's transport, to a missing active
 * network and to an old SDK level. The transport is faked by giving the shadow ConnectivityManager
 * new capabilities for its current active network.
 */
package demo;

import static demo.AppStart.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MyIpTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity =
            (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

    private void setTransport(int transport) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        // Each call replaces the capabilities of the network that is currently active, so only the
        // latest transport counts.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    private JSONObject myIpAtStart() throws Exception {
        String answer = run(AppStart.launch(null).get(), "getMyIP").get(0);
        // The answer has the form "getMyIP {json}", so the name and its space are cut off before
        // parsing.
        return new JSONObject(answer.substring("getMyIP ".length()));
    }

    @Test
    public void getMyIpHoldsAddressAndVpnState() throws Exception {
        setTransport(NetworkCapabilities.TRANSPORT_VPN);
        JSONObject myIp = myIpAtStart();
        // ip is either the failure string or a dotted IPv4 address, because the host's interfaces
        // are not fixed.
        assertTrue(myIp.getString("ip").matches("false|\\d+\\.\\d+\\.\\d+\\.\\d+"));
        assertTrue(myIp.getBoolean("vpn"));
        setTransport(NetworkCapabilities.TRANSPORT_WIFI);
        assertFalse(myIpAtStart().getBoolean("vpn"));
    }

    @Test
    public void checkVpnLooksAtActiveNetworkTransport() {
        setTransport(NetworkCapabilities.TRANSPORT_WIFI);
        assertFalse(VPNChecker.checkVPN(app));
        setTransport(NetworkCapabilities.TRANSPORT_VPN);
        assertTrue(VPNChecker.checkVPN(app));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(VPNChecker.checkVPN(app));
        // Below API 23, where getprop can't be run and there is no tun0 interface.
        int sdk = Build.VERSION.SDK_INT;
        // Lowers SDK_INT for this one check and restores it in finally, so later tests in the same
        // JVM see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            assertFalse(VPNChecker.checkVPN(app));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
