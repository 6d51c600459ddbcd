package demo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.net.SocketException;

public class VPNChecker {
    private static final String TAG = "VPNChecker";

    /**
     * From API 23 this only asks whether the active network has VPN transport. It returns false
     * when there is no active network or no capabilities.
     */
    public static boolean checkVPN(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            if (network == null) {
                return false;
            }
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            if (capabilities == null) {
                return false;
            }
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        } else {
            try {
                // Below API 23 the result is true when getprop yields a line for net.dns1 and a tun0
                // interface exists. The tun0/eth0 MTU test runs only when exec throws IOException.
                Process process = Runtime.getRuntime().exec("getprop net.dns1");
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String dns1 = bufferedReader.readLine();
                bufferedReader.close();
                process.destroy();
                if (dns1 != null && NetworkInterface.getByName("tun0") != null) {
                    return true;
                }
            } catch (IOException ioException) {
                try {
                    NetworkInterface tun0 = NetworkInterface.getByName("tun0");
                    int mtu_tun0 = tun0 == null ? 0 : tun0.getMTU();
                    NetworkInterface eth0 = NetworkInterface.getByName("eth0");
                    int mtu_eth0 = eth0 == null ? 0 : eth0.getMTU();
                    // A non-zero tun0 MTU that differs from eth0's counts as a VPN, for example
                    // 1400 against 1500. A missing interface counts as MTU 0.
                    if (mtu_tun0 != 0 && mtu_tun0 != mtu_eth0) {
                        return true;
                    }
                } catch (SocketException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
    }
}
