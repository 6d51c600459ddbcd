/*
 * Drives the real app inside Robolectric. launch builds the launcher activity from the package's
 * launcher intent, call resolves a script-style name to a public static method by reflection, and
 * settle pumps the main looper until background threads end. start chains these steps for a
 * command-line run, while run is shared by the other tests, which read the script's answers back
 * from the CallBackToJS log tag. Static state such as TSBridge's fields carries from one call to
 * the next.
 */
package demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/**
 * The app's start, doing the host's part: Android launches the launcher activity, then the game
 * script calls TSBridge (or another class's static method) by name with string arguments.
 * Not a test (surefire's patterns leave it out); run it as the README says:
 * mvn -q test -Dtest=AppStart -Dcalls='getChannel;copyToClipboard,hello;checkClipBoard'
 * [-Dlink=uri] [-Dchannel=n]. Each answer shows as a CallBackToJS log line, and each activity
 * intent a call starts is printed as what Android would open next.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Sends every Log call to stdout, which is how the CallBackToJS answers become visible in
        // a command-line run.
        ShadowLog.stream = System.out;
        String channel = System.getProperty("channel");
        // Set before the activity is launched, as a channel build's manifest would already hold
        // it.
        if (channel != null) {
            setChannel(Integer.parseInt(channel));
        }
        String link = System.getProperty("link");
        Activity activity = launch(link == null ? null : Uri.parse(link)).get();
        printStarted(activity);
        // Thread count before any call; settle waits only for threads above this number, so
        // threads already alive at start are not awaited.
        int threads = Thread.activeCount();
        for (String call : System.getProperty("calls", "").split(";")) {
            if (call.trim().isEmpty()) {
                continue;
            }
            // Limit -1 keeps trailing empty fields, so "setUserID," passes one empty-string
            // argument rather than none.
            String[] parts = call.split(",", -1);
            System.out.println("> " + call);
            Object result = call(activity, parts);
            if (result != null) {
                System.out.println("= " + result);
            }
            // Waiting here lets a call's Handler answer appear before the next call starts.
            settle(threads);
            printStarted(activity);
            // A call that kills the app's own process ends the run here, just as it would end the
            // app on a device.
            if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
                System.out.println("process killed");
                return;
            }
        }
    }

    /** Sets PACKAGE_CHANNEL as a channel package's manifest would. */
    static void setChannel(int channel) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putInt("PACKAGE_CHANNEL", channel);
    }

    /** Starts the launcher activity from its launcher intent, as Android does. */
    @SuppressWarnings("unchecked")
    static ActivityController<Activity> launch(Uri link) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        intent.setData(link);
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<Activity> controller =
                (ActivityController<Activity>) Robolectric.buildActivity(launcher, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Calls TSBridge.name, or Class.name (in package demo or fully named), as the script does. */
    static Object call(Context context, String... parts) throws Exception {
        // For "Util.compareVersion" dot is 4 and the owner becomes demo.Util; for a bare name dot
        // is -1, the owner stays TSBridge and substring(0) keeps the whole name.
        int dot = parts[0].lastIndexOf('.');
        Class<?> owner = TSBridge.class;
        if (dot > 0) {
            String className = parts[0].substring(0, dot);
            // A class part that already contains a dot is taken as fully qualified, so
            // com.slotmaster.th.NetworkUtil.sendWxAPI resolves outside package demo.
            owner = Class.forName(className.contains(".") ? className : "demo." + className);
        }
        String name = parts[0].substring(dot + 1);
        // Same-named methods are tried in getMethods order, and the first whose parameters consume
        // exactly the given strings is invoked.
        for (Method method : owner.getMethods()) {
            if (!method.getName().equals(name)) {
                continue;
            }
            List<Object> args = new ArrayList<>();
            int next = 1;
            // Context-compatible and Handler parameters are filled without using up a string, so
            // sendWxAPI(Handler, String, int) with "url,4" receives m_Handler, the url and 4.
            for (Class<?> type : method.getParameterTypes()) {
                if (type.isAssignableFrom(context.getClass())) {
                    args.add(context);
                } else if (type == Handler.class) {
                    args.add(TSBridge.m_Handler);
                } else if (next >= parts.length) {
                    // Running out of strings stops filling, and the size check below then rejects
                    // this overload.
                    break;
                } else if (type == int.class) {
                    // A non-numeric string throws NumberFormatException out of call rather than
                    // moving on to the next overload.
                    args.add(Integer.parseInt(parts[next++]));
                } else if (type == boolean.class) {
                    args.add(Boolean.parseBoolean(parts[next++]));
                } else if (type == Bitmap.class) {
                    args.add(Util.base64ToBitmap(parts[next++], TSBridge.m_Handler));
                } else {
                    args.add(parts[next++]);
                }
            }
            // Every parameter must be filled and every string used, so surplus strings also reject
            // the overload.
            if (args.size() == method.getParameterCount() && next == parts.length) {
                // A null receiver works only for static methods; an instance method with this name
                // would make invoke throw.
                return method.invoke(null, args.toArray());
            }
        }
        // The count excludes the name itself, so "getChannel,x" reports 1 argument.
        throw new NoSuchMethodException(parts[0] + " with " + (parts.length - 1) + " arguments");
    }

    /** Makes each call as the script does and returns what the script received (CallBackToJS). */
    static List<String> run(Context context, String... calls) throws Exception {
        // Clearing first limits the returned list to answers logged by these calls.
        ShadowLog.clear();
        int threads = Thread.activeCount();
        for (String call : calls) {
            call(context, call.split(",", -1));
            settle(threads);
        }
        settle(threads);
        List<String> answers = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CallBackToJS")) {
            answers.add(item.msg);
        }
        return answers;
    }

    /** Runs the main looper until the calls' background threads are done (5 s at most). */
    static void settle(int threads) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // At most 100 rounds of 50 ms; after that it returns and leaves any slower thread running.
        for (int i = 0; i < 100 && Thread.activeCount() > threads; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A last idle delivers messages that a thread posted just before it ended.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void printStarted(Activity activity) {
        // getNextStartedActivity removes each intent it returns, so every started intent is
        // printed once.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + describe(intent));
        }
    }

    /**
     * Renders an intent on one line; nested Intent extras, such as a chooser's EXTRA_INTENT, are
     * described recursively in braces, and object arrays go through Arrays.toString.
     */
    static String describe(Intent intent) {
        StringBuilder text = new StringBuilder("action=" + intent.getAction()
                + " component=" + intent.getComponent() + " data=" + intent.getData()
                + " type=" + intent.getType());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                text.append(' ').append(key).append('=')
                        .append(value instanceof Intent ? "{" + describe((Intent) value) + "}"
                                : value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
            }
        }
        return text.toString();
    }
}
