/*
 * Exposes native Android services to the LayaAir game's JavaScript: JS calls a public static
 * method here, the method does its work, and most methods answer by posting
 * ExportJavaFunction.CallBackToJS, under the method's own name, onto m_Handler, which runs on the
 * main looper. initTSBridge must run first, because most methods read the shared static
 * mMainActivity; it also loads package_channel from the manifest metadata and records bootTime.
 * Channel 1001004 changes two paths: sharing saves a PNG and launches a system share intent, and
 * initChannel sends no reply. The user-info reply comes back later as a MSG_WX_USER_INFO message
 * to m_Handler.
 */
package demo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.slotmaster.th.NetworkUtil;

import demo.ShareUtil.FileUtil;
import demo.ShareUtil.Share2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import layaair.game.browser.ExportJavaFunction;

import org.json.JSONObject;

public class TSBridge {
    private static final String TAG = "TSBridge";
    public static final String APP_ID = "YOUR_WX_APP_ID";
    public static String clipMsg = "false";
    public static Activity mMainActivity;
    public static boolean isLogin = false;
    public static Vibrator mVibrator;
    public static WebView webView;
    /**
     * Defaults to 1001002 and is replaced in initTSBridge by the PACKAGE_CHANNEL metadata value.
     * getChannel reports it, and shareToWX and initChannel branch on 1001004.
     */
    public static int package_channel = 1001002;    //包渠道常量，由渠道包提供

    /**
     * getMyIP sends this object's JSON text, so an object with no keys is sent as {}.
     */
    public static JSONObject myIP = new JSONObject();
    /**
     * Wall-clock milliseconds taken in initTSBridge, and 0 before that call; getBootTime returns
     * it.
     */
    private static long bootTime = 0L;

    public static void initTSBridge(Activity initMainActivity) {
        mMainActivity = initMainActivity;
        // The metadata must hold an integer: a missing key makes getMetaDataValue return an empty
        // string, and parseInt then throws NumberFormatException, as it does for any non-numeric
        // text.
        package_channel = Integer.parseInt(Util.getMetaDataValue(mMainActivity, "PACKAGE_CHANNEL"));
        bootTime = System.currentTimeMillis();
    }

    public static void wxLogin() {
        // 微信登录
    }

    /**
     * Forwards a login result to JS under the wxLogin name, on the main thread.
     */
    public static void wxLoginCallback(String result) {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                ExportJavaFunction.CallBackToJS(TSBridge.class, "wxLogin", result);
            }
        });
    }

    public static void getWXUserInfoWithTokenAndOpenId(String token, String openId) {
        Log.i(TAG, "getWXUserInfoWithTokenAndOpenId");
        String url = String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s", token, openId);
        // The reply arrives later as a MSG_WX_USER_INFO Message, and m_Handler forwards its
        // "result" string to JS.
        NetworkUtil.sendWxAPI(m_Handler, url, MSG_WX_USER_INFO);
    }

    public static void regToWx() {
    }

    /**
     * pTarget is a string flag; in originShare only the exact text "true" selects the timeline
     * activity instead of the chat image activity.
     */
    public static void shareToWX(String pPicBase64, String pTarget) {
        if (package_channel == 1001004) {
            originShare(pPicBase64, pTarget);
        } else {
            wxShare(pPicBase64, pTarget);
        }
    }

    /**
     * Writes the decoded image as a PNG under DCIM, points a share intent at the WeChat image or
     * timeline activity, and reports "true" or "false" to JS as shareToWX. The permission request
     * is asynchronous, so this run continues without waiting for the user's answer; if the write
     * then fails, the catch reports "false".
     */
    private static void originShare(String pPicBase64, String pTarget) {
        boolean permission = ContextCompat.checkSelfPermission(mMainActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!permission) {
            ActivityCompat.requestPermissions(mMainActivity, NEEDED_PERMISSIONS, 100);
        }
        // On a decode exception base64ToBitmap returns null and itself posts "false1". A null ret
        // then makes compress throw inside the try, so JS also receives "false".
        Bitmap ret = Util.base64ToBitmap(pPicBase64, m_Handler);
        String dirPath = Environment.getExternalStorageDirectory().getPath() + "/DCIM/";
        // The millisecond timestamp gives each call its own file name.
        String filename = "tcmjShare" + System.currentTimeMillis() + ".png";
        File dir = new File(dirPath);
        if (!dir.exists()) {
            Log.e(TAG, "去创建文件夹");
            dir.mkdirs();
        }
        String filepath = dirPath + filename;
        File file = new File(filepath);
        if (file.exists()) {//如果已经存在，则覆盖原图片
            file.delete();
        }
        try {
            // The stream is closed at the end of this block, before the scanner broadcast, so the
            // broadcast refers to a fully written file.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                ret.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            }
            //图片通知图库刷新
            mMainActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            // A null Uri takes the else branch, which reports "false".
            Uri sharedUri = FileUtil.getFileUri(mMainActivity, "image/*", file);
            if (sharedUri != null) {
                String componentName = "com.tencent.mm.ui.tools.ShareImgUI";
                String packageName = "com.tencent.mm";
                // A null pTarget throws here, and the catch reports "false".
                if (pTarget.equals("true")) {
                    componentName = "com.tencent.mm.ui.tools.ShareToTimeLineUI";
                }
                Share2.Builder builder = new Share2.Builder(mMainActivity)
                        .setContentType("image/*")
                        .setShareFileUri(sharedUri)//设置分享文件的Uri
                        .setShareToComponent(packageName, componentName) //指定分享到微信
                        .setTitle("Share Image To WeChat");
                // "true" is posted as soon as shareBySystem returns; it carries no result from the
                // share target.
                builder.build().shareBySystem();
                m_Handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ExportJavaFunction.CallBackToJS(TSBridge.class, "shareToWX", "true");
                    }
                });
            } else {
                m_Handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ExportJavaFunction.CallBackToJS(TSBridge.class, "shareToWX", "false");
                    }
                });
            }
        } catch (Exception e) {
            Log.e("TAG", "", e);
            m_Handler.post(new Runnable() {
                @Override
                public void run() {
                    ExportJavaFunction.CallBackToJS(TSBridge.class, "shareToWX", "false");
                }
            });
        }
    }

    /**
     * Holds the data string of the last intent given to handleScheme until getScheme hands it to
     * JS once and clears it.
     */
    private static String scheme = null;

    public static void handleScheme(Intent intent) {
        scheme = intent.getDataString();
    }

    public static void getScheme() {
        // Runs directly rather than through m_Handler, so the callback runs on the caller's
        // thread. null is sent when no scheme is pending or the pending one was already read.
        ExportJavaFunction.CallBackToJS(TSBridge.class, "getScheme", scheme);
        scheme = null;
    }


    /**
     * Only decodes the image and discards the bitmap; JS hears from this path through
     * base64ToBitmap's "false1" on a decode exception or through wxShareCallback.
     */
    private static void wxShare(String pPicBase64, String pTarget) {
        Util.base64ToBitmap(pPicBase64, m_Handler);
    }

    /**
     * Reports a share result under the same shareToWX name that originShare uses, so JS handles
     * both paths with one callback.
     */
    public static void wxShareCallback(String pResultCode) {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                ExportJavaFunction.CallBackToJS(TSBridge.class, "shareToWX", pResultCode);
            }
        });
    }

    public static void openShock() {
        // Vibrates for 1000 ms; mVibrator must have been assigned before this call.
        mVibrator.vibrate(1000);
    }

    public static void getDeviceID() {
        final String res = Settings.Secure.getString(mMainActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                ExportJavaFunction.CallBackToJS(TSBridge.class, "getDeviceID", res);
            }
        });
    }

    /**
     * The what code given to NetworkUtil.sendWxAPI and matched in handleMessage; other codes fall
     * to default and are dropped.
     */
    private static final int MSG_WX_USER_INFO = 4;

    /**
     * Bound to the main looper, so each Runnable posted here and each message it handles runs on
     * the UI thread, whichever thread queued it.
     */
    public static Handler m_Handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message pMessage) {
            Bundle pBundle = pMessage.getData();
            switch (pMessage.what) {
                case MSG_WX_USER_INFO: {
                    // result is null when the message carries no such key, and it is passed to JS
                    // unchanged.
                    final String res = pBundle.getString("result");
                    //投递到主线程回调
                    m_Handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ExportJavaFunction.CallBackToJS(TSBridge.class, "getWXUserInfoWithTokenAndOpenId", res);
                        }
                    });
                }
                break;
                default:
                    break;
            }
        }
    };

    public static void setUserID(String pUserID) {
        // Any non-empty id marks the user as logged in and "" marks logged out; a null id throws.
        isLogin = !pUserID.equals("");
    }

    public static void appVersion() {
        PackageInfo packageInfo;
        String packageName = mMainActivity.getPackageName();
        PackageManager packageManager = mMainActivity.getPackageManager();
        String appVersionName;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
            appVersionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Fallback version sent when the package lookup fails.
            appVersionName = "1.0.0";
        }
        final String finalAppVersionName = appVersionName;
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                ExportJavaFunction.CallBackToJS(TSBridge.class, "appVersion", finalAppVersionName);
            }
        });
    }

    public static void getDeviceInfo() {
        String brand = Build.BRAND;
        String osVersion = "Android" + Build.VERSION.RELEASE;
        // Joined with & and with no space after Android, so release 13 gives <brand>&Android13.
        final String pRetString = brand + "&" + osVersion;
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                ExportJavaFunction.CallBackToJS(TSBridge.class, "getDeviceInfo", pRetString);
            }
        });
    }

    public static void getMacAddress() {
        // Util.getMacAddress returns "false" when wlan0 is missing, has no hardware address or the
        // lookup throws.
        String mac = Util.getMacAddress();
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                ExportJavaFunction.CallBackToJS(TSBridge.class, "getMacAddress", mac);
            }
        });
    }

    public static void getNetworkType() {
        String pNetworkType = InternetUtil.getNetworkState(mMainActivity);
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                ExportJavaFunction.CallBackToJS(TSBridge.class, "getNetworkType", pNetworkType);
            }
        });
    }

    public static void openCustomerService() {
        //客服功能
    }

    /**
     * Opens the URL only when it is non-empty, then kills the process in either case.
     */
    public static void jumpAppStore(String pURL) {
        if (pURL != null && !pURL.equals("")) {
            jumpBrowser(pURL);
        }
        exitAPP();
    }

    public static void exitAPP() {
        android.os.Process.killProcess(android.os.Process.myPid()); //彻底杀掉当前进程
    }

    public static void jumpBrowser(String pURL) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(pURL);
        intent.setData(content_url);
        // startActivity throws ActivityNotFoundException when no installed app handles the URI.
        mMainActivity.startActivity(intent);
    }

    public static void getChannel() {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                // The channel number is sent as its decimal text, for example "1001002".
                ExportJavaFunction.CallBackToJS(TSBridge.class, "getChannel", String.valueOf(package_channel));
            }
        });
    }

    /**
     * Channel 1001004 gets no reply from here; every other channel gets "true" right away.
     */
    public static void initChannel() {
        if (package_channel != 1001004) {
            initChannelSuccess();
        }
    }

    public static void initChannelSuccess() {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                ExportJavaFunction.CallBackToJS(TSBridge.class, "initChannel", "true");
            }
        });
    }


    public static void loginChannel() {
        //渠道登录
    }

    public static void loginChannelCallback(String resultCode) {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                ExportJavaFunction.CallBackToJS(TSBridge.class, "loginChannel", resultCode);
            }
        });
    }

    public static void verifyOwnedPurchase() {
    }

    public static void verifyPurchaseCallback(String result) {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                ExportJavaFunction.CallBackToJS(TSBridge.class, "verifyOwnedPurchase", result);
            }
        });
    }

    public static void childrenPlayListener() {
    }

    public static void childrenPlayListenCallback() {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                ExportJavaFunction.CallBackToJS(TSBridge.class, "childrenPlayListener", "true");
            }
        });
    }

    public static void isAndroidNotchScreen() {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                // Evaluated inside the Runnable, so NotchManager reads the activity on the main
                // thread.
                String res = NotchManager.getScreenType(mMainActivity) ? "true" : "false";
                ExportJavaFunction.CallBackToJS(TSBridge.class, "isAndroidNotchScreen", res);
            }
        });
    }

    //谷歌支付调用
    public static void doGooglePay(String sku) {
    }

    //微信支付调用
    public static void wxPay(String result) {
    }

    //华为支付调用
    public static void doHWPay(String pSign) {
        Log.i("HWManagerTCMJ", "doHWPay");
        Log.i("HWManagerTCMJ", "checkHWPaySupport");
    }

    public static void doHWPayCallback(String result) {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                ExportJavaFunction.CallBackToJS(TSBridge.class, "doHWPay", result);
            }
        });
    }

    //拷贝到剪切板
    public static void copyToClipboard(String content) {
        // The clip is labeled TCMJ, and checkClipboard skips clips with that label, so JS does not
        // read back text it copied itself.
        Util.copyToClipboard(mMainActivity, content);
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                ExportJavaFunction.CallBackToJS(TSBridge.class, "copyToClipboard", "true");
            }
        });
    }

    //获取剪切板信息
    public static void checkClipBoard() {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread and sends the clipboard text or "false"; a successful
                // read also clears the clipboard, so the same text is not returned twice.
                ExportJavaFunction.CallBackToJS(TSBridge.class, "checkClipBoard", Util.checkClipboard(mMainActivity));
            }
        });
    }

    private static void setCrashReport() {
    }

    public static void testCrash() {
    }

    //申请权限
    public static void initSettings() {
        setCrashReport();
        // Requests both storage permissions when any one of them is missing; the reply arrives
        // later, through the activity, with request code 100.
        boolean needPermissions = !checkPermissions(NEEDED_PERMISSIONS);
        if (needPermissions) {
            ActivityCompat.requestPermissions(mMainActivity, NEEDED_PERMISSIONS, 100);
        }
    }

    //是否有权限的申请
    protected static boolean checkPermissions(String[] permissions) {
        // A null or empty array counts as granted; otherwise all must be granted, so write granted
        // with read denied gives false.
        if (permissions != null && permissions.length != 0) {
            boolean flag = true;
            for (String permission : permissions) {
                flag &= ContextCompat.checkSelfPermission(mMainActivity, permission) == PackageManager.PERMISSION_GRANTED;
            }
            return flag;
        } else {
            return true;
        }
    }

    /**
     * 获取App versionCode
     */
    public static int getVersionCode(Context pContext) {
        // Stays 0 when the package lookup fails.
        int versionCode = 0;
        PackageManager packageManager = pContext.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(pContext.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (
                PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * 获取当前运行的进程名称
     */
    private static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            // /proc/<pid>/cmdline holds the arguments separated by NUL characters. trim strips
            // trailing NUL padding because it removes every leading and trailing character up to
            // U+0020; a read failure or an empty file gives null.
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Opens WebActivity with the raw params string as its "params" extra; backWebView later tells
     * JS, under the doWebView name, with an empty string.
     */
    public static void doWebView(final String params) {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                Log.e("TAG", "toH5Game   " + params);
                Intent intent = new Intent(mMainActivity, WebActivity.class);
                intent.putExtra("params", params);
                mMainActivity.startActivity(intent);
            }
        });
    }

    public static void backWebView() {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                ExportJavaFunction.CallBackToJS(TSBridge.class, "doWebView", "");
            }
        });
    }

    /**
     * Requested by initSettings, and by originShare when the write permission is missing.
     */
    private static final String[] NEEDED_PERMISSIONS = {
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    /**
     * Maps the current connection to a signal value from 0 to 5 for JS. Wi-Fi gives 1, 3 or 5 from
     * RSSI; 2g and 3g give 1; 4g and 5g give the cellular level 0 to 4 on API 28 and above and 0
     * below it; none and any other state give 0.
     */
    public static void getSignal() {
        final TelephonyManager telephonyManager = (TelephonyManager) mMainActivity.getSystemService(Context.TELEPHONY_SERVICE);
        WifiManager wifiManager = (WifiManager) mMainActivity.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        String network_state = InternetUtil.getNetworkState(mMainActivity);
        int signalStrength = 0;
        switch (network_state) {
            case "wifi":
                WifiInfo mWifiInfo = wifiManager.getConnectionInfo();
                int rssi = mWifiInfo.getRssi();
                // RSSI is in dBm: -45 gives 5, -60 gives 3, -70 still gives 3 because it is not
                // below -70, and -80 gives 1.
                if (rssi < -50) {
                    if (rssi < -70) {
                        signalStrength = 1;
                    } else {
                        signalStrength = 3;
                    }
                } else {
                    signalStrength = 5;
                }
                break;
            case "none":
                signalStrength = 0;
                break;
            case "2g":
            case "3g":
                signalStrength = 1;
                break;
            case "4g":
            case "5g":
                // on below API 23,signal strength is unknown
                if (Build.VERSION.SDK_INT >= 23) {
                    SignalStrength ss = null;
                    // getSignalStrength needs API 28, so on API 23 to 27 ss stays null and the
                    // value stays 0.
                    if (Build.VERSION.SDK_INT >= 28) {
                        ss = telephonyManager.getSignalStrength();
                    }
                    // from 0 to 4
                    if (ss != null) {
                        signalStrength = ss.getLevel();
                    }
                }
                break;
            default:
                signalStrength = 0;
                break;
        }
        final int final_strength = signalStrength;
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                // Sent as an int, while most callbacks here send strings.
                ExportJavaFunction.CallBackToJS(TSBridge.class, "getSignal", final_strength);
            }
        });
    }

    public static void isShowWButton() {
    }

    public static void getBootTime() {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                // Sent as a long count of milliseconds, 0 if initTSBridge has not run.
                ExportJavaFunction.CallBackToJS(TSBridge.class, "getBootTime", bootTime);
            }
        });
    }

    public static void getMyIP() {
        final String myip = myIP.toString();
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                ExportJavaFunction.CallBackToJS(TSBridge.class, "getMyIP", myip);
            }
        });
    }

    public static void hideSplash() {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                // MainActivity.mSplashDialog must be non-null by the time this Runnable runs.
                MainActivity.mSplashDialog.dismissSplashFromManual();
            }
        });
    }

    public static void JLog(final String msg) {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("JLog => ",msg);
            }
        });
    }

    public static void getLocalLanguage() {
        // Sends the language code of the configuration's locale, such as "en", without the region.
        String language = mMainActivity.getResources().getConfiguration().locale.getLanguage();
        Log.i(TAG, "getLocalLanguage: "+language);
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                ExportJavaFunction.CallBackToJS(TSBridge.class, "getLocalLanguage", language);
            }
        });
    }

    public static void openDefaultBrowser(String url) {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent .setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(url);
                intent.setData(content_url);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Pins the intent to the com.android.browser activity, so it does not go to
                // another browser; startActivity throws when that component is absent.
                intent.setClassName("com.android.browser","com.android.browser.BrowserActivity");
                mMainActivity.startActivity(intent);
            }
        });
    }

    public static void sendAFLogEvent(String params) { }

    public static void setAFCustomerID(String cid) { }

    public static void getAFUID() { }

    public static void getAddress() { }

    public static void getLocation() { }

    public static void shareToSystem(final String content) {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                Intent textIntent = new Intent(Intent.ACTION_SEND);
                textIntent.setType("text/plain");
                textIntent.putExtra(Intent.EXTRA_SUBJECT, "Share");
                textIntent.putExtra(Intent.EXTRA_TEXT, content);
                // The chooser lets the user pick the target app; nothing is reported back to JS.
                mMainActivity.startActivity(Intent.createChooser(textIntent, "Share To"));
            }
        });

    }

}
