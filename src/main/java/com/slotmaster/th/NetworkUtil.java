/*
 * Fetches a URL on a new thread and hands the reply body to the caller's Handler, so the network
 * work stays off the Handler's thread while the result arrives on it. A failed request of any kind
 * still produces a message, which carries the string "false".
 */
package com.slotmaster.th;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtil {
    private static final String TAG = "NetworkUtil";

    /**
     * GETs url on a background thread, then sends handler a Message with that what, holding the
     * reply body under "result", or "false" when the request fails.
     */
    public static void sendWxAPI(final Handler handler, final String url, final int what) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays "false" unless the whole body was read, so any exception below leaves the
                // failure marker in place.
                String result = "false";
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    // getInputStream throws for a refused connection and for HTTP error statuses,
                    // and both land in the catch.
                    try (InputStream in = connection.getInputStream()) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                        }
                        result = out.toString("UTF-8");
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "sendWxAPI", e);
                }
                // Built and sent after the try, so each call delivers exactly one message to the
                // handler, whether or not the request worked.
                Message message = handler.obtainMessage(what);
                Bundle data = new Bundle();
                data.putString("result", result);
                message.setData(data);
                handler.sendMessage(message);
            }
        }).start();
    }
}
