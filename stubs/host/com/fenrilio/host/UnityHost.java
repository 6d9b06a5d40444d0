// The start: plays Android's and the game's part. Starts the stand-in SDK server, builds the
// Application and MainActivity as Android would (under Robolectric), then runs a script of the
// game's calls, the user's and the system's actions and the server's changes, printing every Unity
// message, toast, dialog, started activity and permission request it sees. It also plays the game's
// crash reporting: the game's log file and Bugly's call of the game's crash callback.
// Run: mvn -q -B test -Dtest=UnityHost -Dscript=stubs/host/sample.script
package com.fenrilio.host;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrilio.MainActivity;
import com.fenrilio.bugly.GameCrashHandleCallback;
import com.google.gson.JsonParser;
import com.melleria.sdk.activity.SdkActivity;
import com.qiyukf.unicorn.api.Unicorn;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnityHost {

    private static final long STEP_MS = 20;
    private static final long QUIET_MS = 300;
    private static final long SETTLE_MAX_MS = 5000;

    private MainActivity activity;
    /** The crash callback the game registers with Bugly at each start. */
    private GameCrashHandleCallback crashCallback;
    /** MainActivity's controller first, then this app's activities started over it, the top one last. */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private int toastsSeen;
    private int dialogsSeen;
    /** The system's permission dialog MainActivity started, until the user answers it. */
    private Intent permissionRequest;

    @Test
    public void run() throws Exception {
        SdkServer.start();
        try {
            startMain();
            settle();
            report();
            String script = System.getProperty("script");
            if (script == null || script.trim().isEmpty() || script.startsWith("${")) {
                System.out.println("(no script: -Dscript=path/to/script.txt)");
                return;
            }
            for (String line : Files.readAllLines(new File(script).toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                try {
                    step(line);
                } catch (Throwable e) {
                    Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                    System.out.println("Error: " + cause);
                }
                settle();
                report();
            }
        } finally {
            SdkServer.stop();
        }
    }

    private void step(String line) throws Exception {
        int space = line.indexOf(' ');
        String name = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1).trim();
        switch (name) {
            case "click":
                click(rest);
                return;
            case "back":
                back();
                return;
            case "permission":
                permission(rest);
                return;
            case "restart":
                restart();
                return;
            case "server":
                server(split(rest));
                return;
            case "gamelog":
                // the game writes a line to its own log
                try (FileWriter log = new FileWriter(new File(activity.getExternalFilesDir(null), "YMLog.log"), true)) {
                    log.write(rest + "\n");
                }
                return;
            case "crash":
                crash(rest);
                return;
            case "screen":
                List<String> shown = new ArrayList<>();
                texts(top().getWindow().getDecorView(), shown);
                System.out.println("Screen:" + (shown.isEmpty() ? " (no text)" : ""));
                for (String text : shown) System.out.println("  " + text.replace("\n", "\n  "));
                return;
            case "kfreply":
                // an agent replies: the customer-service library's unread count changes
                Unicorn.simulateUnreadCount(Integer.parseInt(rest));
                return;
            case "signin":
                // answers the Google sign-in the SDK started: "signin <id> <name>" or "signin cancel"
                List<String> who = split(rest);
                boolean waiting = "cancel".equals(rest) ? GoogleSignInHost.cancel(activity)
                        : GoogleSignInHost.signIn(activity, who.get(0), who.size() > 1 ? who.get(1) : who.get(0));
                if (!waiting) System.out.println("(no sign-in waiting)");
                return;
            default:
                call(name, split(rest));
        }
    }

    private void startMain() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(main);
        activity = main.get();
        crashCallback = new GameCrashHandleCallback();
        crashCallback.setContext(activity);
    }

    /** The game crashes: Bugly's handler asks the game's callback for its extras, with the device's memory as it is now. */
    private void crash(String rest) throws IOException {
        int space = rest.indexOf(' ');
        String errorType = space < 0 ? rest : rest.substring(0, space);
        String message = space < 0 ? "" : rest.substring(space + 1);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        for (String line : Files.readAllLines(new File("/proc/meminfo").toPath())) {
            String[] field = line.split("\\s+");
            if ("MemTotal:".equals(field[0])) memory.totalMem = Long.parseLong(field[1]) * 1024;
            if ("MemAvailable:".equals(field[0])) memory.availMem = Long.parseLong(field[1]) * 1024;
        }
        shadowOf((ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        Map<String, String> extras = crashCallback.onCrashHandleStart(CrashReport.CrashHandleCallback.CRASHTYPE_U3D,
                errorType, message, errorType + ": " + message);
        for (Map.Entry<String, String> extra : extras.entrySet()) {
            System.out.println("Crash extras: " + extra.getKey() + extra.getValue().replaceAll("\n+$", ""));
        }
    }

    private Activity top() {
        return screens.get(screens.size() - 1).get();
    }

    /** The game closes and starts again as a new process; the app's files and preferences stay. */
    private void restart() {
        screens.get(screens.size() - 1).pause().stop();
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.remove(i).destroy();
        }
        ProcessReset.newProcess();
        permissionRequest = null;
        startMain();
    }

    /** Answers the last permission request as the system dialog would: grant, deny, or never (denied, don't ask again). */
    private void permission(String answer) {
        if (!answer.matches("grant|deny|never")) throw new IllegalArgumentException("permission grant|deny|never");
        if (permissionRequest == null) throw new IllegalStateException("no permission request waiting");
        Intent request = permissionRequest;
        permissionRequest = null;
        String[] permissions = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        boolean granted = "grant".equals(answer);
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        for (String permission : permissions) {
            if (granted) {
                application.grantPermissions(permission);
            } else {
                application.denyPermissions(permission);
                shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, "deny".equals(answer));
            }
        }
        int[] results = new int[permissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // the dialog's result, which the activity hands to onRequestPermissionsResult
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** The server's side changes: "login <status>" answers the next login call, "config <file> <key> <json>" a setting. */
    private static void server(List<String> args) {
        if (args.size() == 2 && "login".equals(args.get(0))) {
            AccountEndpoints.forceStatus(args.get(1));
        } else if (args.size() == 4 && "config".equals(args.get(0))) {
            SdkServer.putConfig(args.get(1), args.get(2), JsonParser.parseString(args.get(3)));
        } else {
            throw new IllegalArgumentException("server login <status> | server config <common|game|channel> <key> <json>");
        }
    }

    /** Calls a public MainActivity method with the arguments parsed to its parameter types. */
    private void call(String name, List<String> args) throws Exception {
        for (Method method : MainActivity.class.getMethods()) {
            if (!method.getName().equals(name)) continue;
            Object[] values = convert(method.getParameterTypes(), args);
            if (values == null) continue;
            Object result = method.invoke(activity, values);
            if (method.getReturnType() != void.class) System.out.println("= " + result);
            return;
        }
        throw new IllegalArgumentException("no MainActivity method " + name + " taking " + args.size() + " argument(s)");
    }

    /** The arguments as the parameters' values, or null if they don't fit. */
    private static Object[] convert(Class<?>[] types, List<String> args) {
        boolean tail = types.length > 0 && types[types.length - 1] == String[].class;
        if (tail ? args.size() < types.length - 1 : args.size() != types.length) return null;
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (tail && i == types.length - 1) {
                values[i] = args.subList(i, args.size()).toArray(new String[0]);
            } else if (types[i] == String.class) {
                values[i] = args.get(i);
            } else if (types[i] == boolean.class || types[i] == Boolean.class) {
                values[i] = Boolean.parseBoolean(args.get(i));
            } else {
                return null;
            }
        }
        return values;
    }

    /** Splits on whitespace outside {} / [] and quotes; a token wholly in quotes loses them. */
    static List<String> split(String text) {
        List<String> tokens = new ArrayList<>();
        StringBuilder token = new StringBuilder();
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c == '\\' && i + 1 < text.length()) {
                    token.append(c);
                    c = text.charAt(++i);
                } else if (c == '"') {
                    quoted = false;
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
            } else if (Character.isWhitespace(c) && depth <= 0) {
                if (token.length() > 0) tokens.add(unquote(token.toString()));
                token.setLength(0);
                continue;
            }
            token.append(c);
        }
        if (token.length() > 0) tokens.add(unquote(token.toString()));
        return tokens;
    }

    private static String unquote(String token) {
        boolean whole = token.length() >= 2 && token.startsWith("\"") && token.endsWith("\"")
                && token.indexOf('"', 1) == token.length() - 1;
        return whole ? token.substring(1, token.length() - 1) : token;
    }

    /** Clicks the view showing text in the top-most window that has one. */
    private void click(String text) {
        List<View> roots = rootViews();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = find(roots.get(i), text);
            if (view != null) {
                view.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("nothing on screen shows \"" + text + "\"");
    }

    private List<View> rootViews() {
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String rootName : global.getViewRootNames()) {
            View root = global.getRootView(rootName);
            if (root != null && root.isShown()) roots.add(root);
        }
        if (roots.isEmpty()) roots.add(top().getWindow().getDecorView());
        return roots;
    }

    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())) {
            return clickable(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A label inside a clickable layout clicks that layout. */
    private static View clickable(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable() || v.hasOnClickListeners()) return v;
        }
        return view;
    }

    /** Back on the top dialog if one shows, else a back key press on the top activity. */
    private void back() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                dialogs.get(i).onBackPressed();
                return;
            }
        }
        long now = SystemClock.uptimeMillis();
        top().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        top().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
    }

    /**
     * Lets the main looper and background work run: the main looper's clock moves with real time,
     * until nothing ran on it for QUIET_MS (background threads get that long to post back), at most
     * SETTLE_MAX_MS.
     */
    public static void settle() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long start = System.currentTimeMillis();
        long quietSince = start;
        while (System.currentTimeMillis() - start < SETTLE_MAX_MS) {
            long next = looper.getNextScheduledTaskTime().toMillis();
            boolean busy = !looper.isIdle() || (next > 0 && next <= SystemClock.uptimeMillis() + STEP_MS);
            looper.idleFor(Duration.ofMillis(STEP_MS));
            long now = System.currentTimeMillis();
            if (busy) quietSince = now;
            else if (now - quietSince >= QUIET_MS) return;
            Thread.sleep(STEP_MS);
        }
    }

    /**
     * Prints the toasts, dialogs, activities and permission requests since the last report
     * (UnityPlayer prints its messages). This app's activities are created as Android would, and
     * closed once they finish.
     */
    private void report() throws Exception {
        while (screens.size() > 1 && top().isFinishing()) {
            ActivityController<? extends Activity> finished = screens.remove(screens.size() - 1);
            System.out.println("Finished: " + finished.get().getClass().getName());
            finished.pause();
            screens.get(screens.size() - 1).restart().resume();
            finished.stop().destroy();
        }
        boolean opened = false;
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        List<Intent> started = new ArrayList<>();
        for (Intent intent; (intent = application.getNextStartedActivity()) != null; ) {
            started.add(0, intent);
        }
        for (Intent intent : started) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                permissionRequest = intent;
                System.out.println("Permission request: "
                        + String.join(" ", intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
                continue;
            }
            // a chooser shows what it offers to send
            Intent shown = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
            String what = shown.getAction() != null ? shown.getAction() : shown.getComponent().getClassName();
            System.out.println("Activity: " + what + (shown.getData() == null ? "" : " " + shown.getData())
                    + (shown.hasExtra(Intent.EXTRA_TEXT) ? " " + shown.getStringExtra(Intent.EXTRA_TEXT) : ""));
            if (shown.getComponent() != null && activity.getPackageName().equals(shown.getComponent().getPackageName())) {
                open(shown);
                opened = true;
            }
        }
        if (opened) {
            // what the new activity does on its own start
            settle();
            report();
            return;
        }
        List<Toast> toasts = application.getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            Object text = ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text");
            System.out.println("Toast: " + text);
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
            Dialog dialog = dialogs.get(dialogsSeen);
            // a dialog shown again (hidden and redisplayed) is reported once
            if (dialogs.indexOf(dialog) < dialogsSeen) continue;
            CharSequence title = ((ShadowDialog) Shadow.extract(dialog)).getTitle();
            List<String> texts = new ArrayList<>();
            if (dialog.getWindow() != null) texts(dialog.getWindow().getDecorView(), texts);
            if (title != null) texts.remove(title.toString().trim());
            System.out.println("Dialog: " + (title != null && title.length() > 0 ? title : dialog.getClass().getSimpleName())
                    + (texts.isEmpty() ? "" : " " + texts));
        }
    }

    /** Creates this app's activity from its intent over the top one; a WebView page loads as it would. */
    private void open(Intent intent) throws Exception {
        ActivityController<? extends Activity> below = screens.get(screens.size() - 1);
        below.pause();
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        below.stop();
        screens.add(screen);
        if (screen.get() instanceof SdkActivity) {
            WebView webView = ((SdkActivity) screen.get()).getWebView();
            String url = shadowOf(webView).getLastLoadedUrl();
            System.out.println("Page: " + url);
            // the page loads: its client hears of it as from the renderer
            WebViewClient client = shadowOf(webView).getWebViewClient();
            client.onPageStarted(webView, url, null);
            client.onPageFinished(webView, url);
        }
    }

    private static void texts(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            String text = String.valueOf(((TextView) view).getText()).trim();
            if (!text.isEmpty()) texts.add(text);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), texts);
        }
    }
}
