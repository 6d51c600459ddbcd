/*
 * Provides stateless static helpers for the bridge: turning base64 PNG text into a half-size
 * bitmap and bitmaps back into PNG bytes or files, reading manifest metadata as text, finding
 * interface addresses, comparing dotted version strings, and handling the plain-text clipboard.
 * The clipboard helpers share the TCMJ label: copyToClipboard and clearClipboard write clips with
 * it, and checkClipboard ignores such clips, so only text from other apps is returned, and only
 * once.
 */
package demo;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import layaair.game.browser.ExportJavaFunction;

public class Util {

    public static Bitmap base64ToBitmap(String base64String, Handler handler) {
        Bitmap ret;
        // Strips a leading PNG data-URL prefix, so both bare base64 and the data-URL form are
        // accepted.
        base64String = base64String.replace("data:image/png;base64,", "");
        try {
            byte[] bitmapArray = Base64.decode(base64String, Base64.DEFAULT);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 2 halves width and height, so a 1080x1920 image decodes to 540x960,
            // a quarter of the pixels.
            options.inSampleSize = 2;
            // decodeByteArray returns null without throwing for bytes it cannot decode, so that
            // case returns null with no "false1" callback.
            ret = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length, options);
        } catch (Exception e) {
            e.printStackTrace();
            ret = null;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // "false1" lets JS tell a decode exception apart from the plain "false" that
                    // share failures send.
                    ExportJavaFunction.CallBackToJS(TSBridge.class, "shareToWX", "false1");
                }
            });
        }
        return ret;
    }

    public static void bitmap2Path(Bitmap bitmap, String path) {
        try (OutputStream stream = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.flush();
        }catch (Exception e) {
            Log.e("TAG", "", e);
        }
    }

    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            // Recycling happens only after compress has written the pixels, and the bitmap must
            // not be used afterwards when needRecycle is true.
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getMetaDataValue(Context context, String metaKey) {
        PackageManager packageManager = context.getPackageManager();
        Object retValue = null;
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo != null) {
                if (applicationInfo.metaData != null) {
                    retValue = applicationInfo.metaData.get(metaKey);
                }
            }
        } catch (Exception e) {

        }
        // A missing key, missing metadata or failed lookup all give ""; an integer value such as
        // 1001002 is returned as its toString text.
        if (retValue == null) {
            retValue = "";
        }
        return retValue.toString();
    }

    //获取wlan0的Mac地址，失败返回"false"
    public static String getMacAddress() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "false";
                }
                StringBuilder mac = new StringBuilder();
                for (byte b : macBytes) {
                    // Formatter treats a negative byte as unsigned, so bytes 0x0A and -1 append
                    // 0A:FF: before the last colon is removed.
                    mac.append(String.format("%02X:", b));
                }
                if (mac.length() > 0) {
                    mac.deleteCharAt(mac.length() - 1);
                }
                return mac.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "false";
    }

    //获取第一个已启用网卡的IPv4地址（非回环），失败返回"false"
    public static String getIPAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Skips interfaces that are down or loopback and returns the first IPv4 address in
                // enumeration order, so with several active interfaces the result depends on that
                // order.
                if (!nif.isUp() || nif.isLoopback()) continue;
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "false";
    }

    /**
     * Returns negative, zero or positive by comparing parts numerically. 1.10 against 1.9 gives
     * 10-9=1; 1.2 against 1.2.0 gives 2-3=-1 from the part counts alone. An empty part counts as
     * 0, and a non-numeric part throws NumberFormatException.
     */
    public static int compareVersion(String version1, String version2) {
        String[] version1Array = version1.split("\\.", -1);
        String[] version2Array = version2.split("\\.", -1);
        int version1Array_length = version1Array.length;
        int version2Array_length = version2Array.length;
        int minLen = Math.min(version1Array_length, version2Array_length);

        for (int index = 0; index < minLen; index++) {
            int part1 = "".equals(version1Array[index]) ? 0 : Integer.parseInt(version1Array[index]);
            int part2 = "".equals(version2Array[index]) ? 0 : Integer.parseInt(version2Array[index]);
            if (part1 != part2) {
                return part1 - part2;
            }
        }
        return version1Array_length - version2Array_length;
    }

    //复制到剪切板
    public static void copyToClipboard(Context ctx, String word) {
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("TCMJ", word));
    }

    //取剪切板内容
    public static String checkClipboard(Context ctx) {
        String ret = "false";
        ClipboardManager clipboardManager = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        // "false" is returned when the service is missing, there is no clip, the clip has no items
        // or is not plain text, or its first item has empty text.
        if (clipboardManager != null && clipboardManager.hasPrimaryClip() && clipboardManager.getPrimaryClip().getItemCount() != 0) {
            if (clipboardManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                ClipData cd = clipboardManager.getPrimaryClip();
                // String.valueOf turns a null label into "null", so clips without a label are
                // still read.
                if (String.valueOf(cd.getDescription().getLabel()).contains("TCMJ")) {
                    return "false";
                }
                ClipData.Item item = cd.getItemAt(0);
                if (item != null) {
                    if (item.getText() != null && !TextUtils.isEmpty(item.getText())) {
                        ret = item.getText().toString();
                        // The text is consumed: the clipboard is overwritten with a TCMJ clip, so
                        // the next call returns "false" until another app copies something.
                        clearClipboard(ctx);
                    }
                }
            }
        }
        return ret;
    }

    //清除剪切板
    public static void clearClipboard(Context ctx) {
        ClipboardManager clipboardManager = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager == null) {
            return;
        }
        try {
            ClipData cd = clipboardManager.getPrimaryClip();
            clipboardManager.setPrimaryClip(cd);
            // The final clip has the TCMJ label and no text, so checkClipboard skips it; any
            // exception from these calls is ignored.
            cd = ClipData.newPlainText("TCMJ", null);
            clipboardManager.setPrimaryClip(cd);
        } catch (Exception e) {
        }
    }
}
