/*
 * run reads the calls file, plays the lines before `launch`, starts DevelopActivity and then plays
 * the rest. play hands each line to call, tap or back and then settles. settle moves Robolectric's
 * looper along with the wall clock and polls printMessages, startActivities and returnResults
 * until nothing changes for a while. Two lists are shared throughout: activities holds every live
 * activity in launch order with DevelopActivity first, and launched holds the children this run
 * started, which play closes and returnResults answers.
 */
package api.pwrd.start;

import android.app.Activity;
import android.app.Dialog;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import api.pwrd.core.main.MainActivity;
import api.pwrd.develop.DevelopActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start in its host: Robolectric launches DevelopActivity, then this plays the engine's part
 * from a text file of calls (system property "calls"), one call a line, on the UI thread. It prints
 * each message that reaches CallFunction and each activity the app starts, launches the app's own
 * started activities and hands their results back (the activity manager's part).
 *
 * A line is `object.method(args)`, where object is one MainActivity exposes (getObject()), or
 * `full.ClassName.method(args)` for a static method, or `full.ClassName.INSTANCE.method(args)`.
 * Arguments: "strings", numbers, true, false, null, `activity` for the current activity, and `handler`
 * for an object of the parameter's interface type that prints each callback with its arguments.
 * `tap("text")` and `back()` play the user: a tap on what shows that text on the top screen, Back there.
 * The lines before a line `launch` run before DevelopActivity starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Quiet time after which settle returns: 300 ms with nothing printed, started or finished.
     */
    private static final long SETTLE_MS = 300;
    /**
     * Upper bound on one settle, so a screen that keeps changing cannot hold up a line forever.
     */
    private static final long MAX_WAIT_MS = 20000;
    /** The argument `handler` in a calls line, until it becomes an object of the parameter's type. */
    private static final Object HANDLER = new Object();

    /** An activity this run launched, with who started it and for which request. */
    private static class Launched {
        /**
         * The activity that was on top when the start was recorded; it is the one that receives
         * the result.
         */
        Activity activity;
        Activity starter;
        Intent intent;
        /**
         * Only a non-negative code sends a result back to starter.
         */
        int requestCode;
    }

    /**
     * Index 0 is DevelopActivity. Children are appended as they launch and removed when they
     * finish, so the last unfinished one is on top.
     */
    private final List<Activity> activities = new ArrayList<Activity>();
    /**
     * Holds only this run's children, never DevelopActivity, so the back loop in play leaves the
     * main screen open.
     */
    private final List<Launched> launched = new ArrayList<Launched>();
    /**
     * Number of DevelopActivity log lines already printed; ShadowLog returns the whole list each
     * time.
     */
    private int printedMessages = 0;
    /**
     * The list dialog already answered, so the same dialog is never clicked twice.
     */
    private AlertDialog answered;
    /** The real time up to which Robolectric's clock has been moved. */
    private long clock = System.currentTimeMillis();

    @Test
    public void run() throws Exception {
        // The tone source is installed before anything can open the microphone.
        microphone();
        List<String> lines = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new FileReader(System.getProperty("calls")));
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            // Blank lines and lines starting with # are dropped, and the text is trimmed, so an
            // indented `launch` still counts.
            if (!line.isEmpty() && !line.startsWith("#")) {
                lines.add(line);
            }
        }
        reader.close();
        // Lines before a `launch` line (the stand-in servers) run before the program starts.
        int launchAt = Math.max(lines.indexOf("launch"), 0);
        for (String before : lines.subList(0, launchAt)) {
            // There is no activity yet, so these lines must use the static or INSTANCE forms. An
            // object form fails on the null main, and play prints the error.
            play(null, before);
        }
        System.out.println("> launch " + DevelopActivity.class.getName());
        // setup takes the activity through create, start and resume and makes it visible.
        DevelopActivity main = Robolectric.buildActivity(DevelopActivity.class).setup().get();
        activities.add(main);
        // Lets the first screen finish its startup work, and start any activities it wants, before
        // the first call.
        settle();
        for (String after : lines.subList(lines.indexOf("launch") + 1, lines.size())) {
            play(main, after);
        }
    }

    private void play(Activity main, String line) throws Exception {
        // Only these two forms play the user; every other line is a call on the app.
        boolean user = line.startsWith("tap(") || line.equals("back()");
        // The user's part: before the game's next call, the screens left open are closed with back.
        for (int i = launched.size() - 1; i >= 0 && !user; i--) {
            // Each open child gets Back and is finished if Back did not finish it; the following
            // settle hands its result back and drops it from launched.
            Activity open = launched.get(i).activity;
            System.out.println("  back: " + open.getClass().getName());
            open.onBackPressed();
            if (!open.isFinishing()) {
                open.finish();
            }
            settle();
        }
        System.out.println("> " + line);
        try {
            // For `tap("OK")` the text between the parentheses goes through parseArgs, so quotes
            // and escapes are read as for any string argument.
            Object result = !user ? call(main, line) : line.startsWith("tap(") ? tap(parseArgs(line.substring(4, line.length() - 1)).get(0).toString())
                    : back();
            if (result != null) {
                System.out.println("  = " + result);
            }
        } catch (Exception e) {
            // Reflection wraps the app's own exception in InvocationTargetException, so its cause
            // is what gets printed.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            System.out.println("  ! " + cause);
        }
        // Runs after errors too, so whatever a failed call left behind still gets printed.
        settle();
    }

    /** The device's microphone: it hears a 440 Hz tone, in real time (16-bit samples, as bytes or shorts). */
    private static void microphone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // One counter serves both read kinds, so the tone continues without a jump.
            private long sample = 0;

            private short next() {
                // A 440 Hz sine sampled 8000 times a second, with a peak of 8000, about a quarter
                // of the 16-bit range.
                return (short) (8000 * Math.sin(2 * Math.PI * 440 * sample++ / 8000.0));
            }

            @Override
            public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                try {
                    // size bytes hold size/2 samples, which last size/16 ms at 8 kHz. 320 bytes
                    // wait 20 ms, so data arrives at real-time pace.
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    return 0;
                }
                // An odd trailing byte is left untouched; each sample is written low byte first.
                for (int i = 0; i + 1 < size; i += 2) {
                    short s = next();
                    buf[offset + i] = (byte) s;
                    buf[offset + i + 1] = (byte) (s >> 8);
                }
                return size;
            }

            @Override
            public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                try {
                    // size samples last size/8 ms, so 160 samples wait 20 ms.
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < size; i++) {
                    buf[offset + i] = next();
                }
                return size;
            }
        });
    }

    /**
     * Runs the UI thread's work, prints what arrived, and plays the activity manager. Robolectric's
     * clock moves with real time: each step idles the main looper for the time that passed.
     */
    private void settle() throws Exception {
        long start = System.currentTimeMillis();
        long quietSince = start;
        while (System.currentTimeMillis() - start < MAX_WAIT_MS) {
            // passed is the real time since the previous step; adding it to clock keeps the
            // looper's time equal to the wall clock, so delayed posts fire when they would on a
            // device.
            long passed = System.currentTimeMillis() - clock;
            clock += passed;
            shadowOf(Looper.getMainLooper()).idleFor(passed, TimeUnit.MILLISECONDS);
            // The non-short-circuit | runs all three checks on every step; with || a printed
            // message would skip starting and finishing activities for that round.
            boolean changed = printMessages() | startActivities() | returnResults();
            long now = System.currentTimeMillis();
            // Any change restarts the quiet period, so settle returns 300 ms after the last event,
            // or after 20 s in all.
            if (changed) {
                quietSince = now;
            } else if (now - quietSince >= SETTLE_MS) {
                return;
            }
            // Lets real time pass and other threads run between steps.
            Thread.sleep(20);
        }
    }

    private boolean printMessages() {
        // Only messages logged under the DevelopActivity tag count as reaching the engine.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("DevelopActivity");
        boolean changed = false;
        // The counter picks up where the last call stopped, so each log line prints once.
        for (; printedMessages < logs.size(); printedMessages++) {
            System.out.println("  engine <- " + logs.get(printedMessages).msg);
            changed = true;
        }
        return changed;
    }

    private boolean startActivities() throws Exception {
        // A list dialog answered here counts as a change, just like a started activity.
        boolean changed = chooseInListDialog();
        // Robolectric records every start in one list: the activity on top at the time started it.
        for (Activity first : new ArrayList<Activity>(activities.subList(0, Math.min(1, activities.size())))) {
            ShadowActivity.IntentForResult started;
            while ((started = shadowOf(first).getNextStartedActivityForResult()) != null) {
                // The starter is whatever is on top now, which is the last entry of activities.
                Activity starter = activities.get(activities.size() - 1);
                changed = true;
                Intent intent = started.intent;
                ComponentName component = intent.getComponent();
                System.out.println("  started: " + (component != null ? component.getClassName() : intent.toString())
                        + (started.requestCode >= 0 ? " for request " + started.requestCode : ""));
                // Permission requests show up here as a start with this action.
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                    // The user's part: the prompt of the top activity is answered yes, and the answer
                    // comes back as the system's, through the activity's result for that request.
                    String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                    shadowOf(starter.getApplication()).grantPermissions(names);
                    // new int[names.length] is all zeros, which is PERMISSION_GRANTED for every
                    // name.
                    shadowOf(starter).receiveResult(intent, Activity.RESULT_OK, new Intent()
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
                    continue;
                }
                // Only activities of the app's own package are launched; other starts, such as
                // implicit intents or other apps' screens, are only printed.
                if (component == null || !component.getPackageName().equals(starter.getPackageName())) {
                    continue;
                }
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
                Launched child = new Launched();
                // The child gets the very intent it was started with, so it reads the same extras.
                child.activity = Robolectric.buildActivity(cls, intent).setup().get();
                child.starter = starter;
                child.intent = intent;
                child.requestCode = started.requestCode;
                // Appended last, the child becomes the top for taps, Back and its own starts.
                activities.add(child.activity);
                launched.add(child);
            }
        }
        return changed;
    }

    /** The user's part: a list dialog (e.g. the login's provider choice) gets its first item chosen, once. */
    private boolean chooseInListDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Skips when there is no dialog, when it was already answered, when it is closed, or when
        // it has no list, as with a plain message box.
        if (dialog == null || dialog == answered || !dialog.isShowing() || dialog.getListView() == null) {
            return false;
        }
        // Remembered before clicking, so a later poll leaves this dialog alone even if it still
        // shows.
        answered = dialog;
        System.out.println("  chosen in the dialog: " + shadowOf(dialog).getItems()[0]);
        shadowOf(dialog).clickOnItem(0);
        return true;
    }

    private boolean returnResults() {
        boolean changed = false;
        // Iterates a copy, since finished children are removed from launched inside the loop.
        for (Launched child : new ArrayList<Launched>(launched)) {
            // isFinishing turns true once finish is called, which is how a child shows it is done.
            if (!child.activity.isFinishing()) {
                continue;
            }
            changed = true;
            launched.remove(child);
            activities.remove(child.activity);
            ShadowActivity shadow = shadowOf(child.activity);
            System.out.println("  finished: " + child.activity.getClass().getName() + " result " + shadow.getResultCode());
            // The code and intent the child set with setResult go back to its starter together
            // with the original intent.
            if (child.requestCode >= 0) {
                shadowOf(child.starter).receiveResult(child.intent, shadow.getResultCode(), shadow.getResultIntent());
            }
        }
        return changed;
    }

    private Object call(Activity main, String line) throws Exception {
        int open = line.indexOf('(');
        if (open < 0 || !line.endsWith(")")) {
            throw new IllegalArgumentException("not a call: " + line);
        }
        // For `a.b.C.INSTANCE.m(1, "x")` the path is a.b.C.INSTANCE.m, the target is
        // a.b.C.INSTANCE and the method is m.
        String path = line.substring(0, open);
        int dot = path.lastIndexOf('.');
        // A path with no dot gives lastIndexOf -1, so substring throws and play prints the error.
        String targetName = path.substring(0, dot);
        String methodName = path.substring(dot + 1);
        List<Object> args = parseArgs(line.substring(open + 1, line.length() - 1));

        Object target;
        Class<?> cls;
        // A bare name is an object from a getter on main: `abc.m()` reads it through
        // main.getAbc().
        if (targetName.indexOf('.') < 0) {
            String getter = "get" + Character.toUpperCase(targetName.charAt(0)) + targetName.substring(1);
            target = main.getClass().getMethod(getter).invoke(main);
            cls = target.getClass();
        } else {
            // A loadable class name calls only static methods. If loading fails, the last part is
            // read as a static field of the class before it, such as INSTANCE.
            try {
                cls = Class.forName(targetName);
                target = null;
            } catch (ClassNotFoundException e) {
                int last = targetName.lastIndexOf('.');
                Class<?> owner = Class.forName(targetName.substring(0, last));
                target = owner.getField(targetName.substring(last + 1)).get(null);
                cls = target.getClass();
            }
        }
        // getMethods lists the public methods, inherited ones included. The first whose name,
        // parameter count and argument types all fit is invoked, so among overloads the order
        // getMethods returns decides.
        for (Method method : cls.getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterTypes().length != args.size()) {
                continue;
            }
            // With no object, only static methods qualify.
            if (target == null && !Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            Object[] converted = convert(method.getParameterTypes(), args);
            if (converted != null) {
                return method.invoke(target, converted);
            }
        }
        // Reached when no public method fits, for example when a number is given for a String
        // parameter.
        throw new NoSuchMethodException(line);
    }

    private static Object[] convert(Class<?>[] types, List<Object> args) {
        // Returns null at the first argument that cannot fit, which makes call try the next
        // method.
        Object[] out = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object arg = args.get(i);
            Class<?> type = types[i];
            if (arg == null) {
                // null fits any reference type but no primitive.
                if (type.isPrimitive()) return null;
                out[i] = null;
            } else if (arg == HANDLER) {
                if (!type.isInterface()) return null;
                out[i] = handler(type);
            } else if (arg instanceof Number) {
                Number n = (Number) arg;
                // Numbers arrive as Long or Double and are converted to the parameter's number
                // type; short, byte, char and non-number types do not take them.
                if (type == int.class || type == Integer.class) out[i] = n.intValue();
                else if (type == long.class || type == Long.class) out[i] = n.longValue();
                else if (type == float.class || type == Float.class) out[i] = n.floatValue();
                else if (type == double.class || type == Double.class) out[i] = n.doubleValue();
                else return null;
            } else if (arg instanceof Boolean) {
                if (type != boolean.class && type != Boolean.class) return null;
                out[i] = arg;
            } else if (type.isInstance(arg)) {
                out[i] = arg;
            } else {
                return null;
            }
        }
        return out;
    }

    /** An object of the interface type that prints each callback with its arguments. */
    private static Object handler(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // equals, hashCode and toString run on the handler object itself, so the proxy can
                // be printed or compared without printing a callback line.
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                StringBuilder shown = new StringBuilder();
                for (int i = 0; args != null && i < args.length; i++) {
                    shown.append(i > 0 ? ", " : "").append(args[i]);
                }
                System.out.println("  handler <- " + method.getName() + "(" + shown + ")");
                return null;
            }
        });
    }

    private static List<Object> parseArgs(String text) {
        List<Object> args = new ArrayList<Object>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // Spaces and commas between arguments are skipped one character at a time.
            if (c == ' ' || c == ',') {
                i++;
            } else if (c == '"') {
                StringBuilder sb = new StringBuilder();
                i++;
                // An unterminated string runs past the end and charAt throws, which play prints.
                while (text.charAt(i) != '"') {
                    // A backslash keeps the next character as it is, so \" puts a quote inside the
                    // string.
                    if (text.charAt(i) == '\\') i++;
                    sb.append(text.charAt(i++));
                }
                i++;
                args.add(sb.toString());
            } else {
                // A bare word runs to the next comma. `1.5` becomes a Double and `3` a Long; any
                // other word makes Long.valueOf throw.
                int end = text.indexOf(',', i);
                if (end < 0) end = text.length();
                String word = text.substring(i, end).trim();
                i = end;
                // `activity` is read when the line is parsed, so it is whatever
                // MainActivity.currentActivity names at that moment.
                if (word.equals("true") || word.equals("false")) args.add(Boolean.valueOf(word));
                else if (word.equals("null")) args.add(null);
                else if (word.equals("activity")) args.add(MainActivity.currentActivity);
                else if (word.equals("handler")) args.add(HANDLER);
                else if (word.contains(".")) args.add(Double.valueOf(word));
                else args.add(Long.valueOf(word));
            }
        }
        return args;
    }

    /**
     * The user's part: `tap("text")` taps the view showing text (or text and more) in the top
     * activity's open dialog, else in the activity itself, laid out on a 1080x1920 screen.
     */
    private Object tap(String text) {
        Activity top = top();
        List<View> roots = new ArrayList<View>();
        // The latest dialog is searched first, so text on a showing dialog wins over the same text
        // behind it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        roots.add(top.getWindow().getDecorView());
        for (View root : roots) {
            // The layout pass runs on every tap, so views added since the last tap have a size
            // before the search.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            // The first match in depth-first child order wins, and since find matches by prefix,
            // `tap("Sign")` also hits a view showing "Sign in".
            View view = find(root, text);
            if (view != null) {
                String shown = ((TextView) view).getText().toString();
                // A label inside a clickable row is not clickable itself, so the click goes to the
                // nearest clickable ancestor, or to the root if none is.
                while (!view.isClickable() && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                view.performClick();
                return "tapped " + shown;
            }
        }
        throw new IllegalArgumentException("nothing shows " + text);
    }

    /** The last launched activity that is not finishing. */
    private Activity top() {
        // Stops before index 0, so when every child is finishing, DevelopActivity counts as the
        // top even if it is finishing too.
        for (int i = activities.size() - 1; i > 0; i--) {
            if (!activities.get(i).isFinishing()) {
                return activities.get(i);
            }
        }
        return activities.get(0);
    }

    private Object back() {
        Activity top = top();
        // If Back finishes the top activity, the settle in play hands its result back.
        top.onBackPressed();
        return "back from " + top.getClass().getName();
    }

    private static View find(View view, String text) {
        // isShown excludes views that are gone or invisible, and views inside such a parent.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().startsWith(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
