/*
 * The start, a stand-in for Android and for the web page: not part of the app. Robolectric hosts
 * the real MainActivity as the launcher would, then this reads commands from standard input and
 * prints what comes back (README). It does only the system's and the page's part: it posts the
 * page's bridge messages, places widgets, fires their PendingIntents, advances the clock, presses
 * dialog buttons, delivers speech results and screen captures, keeps a small media store, and
 * gives the installed app the release signer. The app's own code does the rest.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;

import im.nextmove.app.DailyFangcunWidget;
import im.nextmove.app.FangcunAskWidget;
import im.nextmove.app.HomeWidgetProvider;
import im.nextmove.app.MainActivity;
import im.nextmove.app.MolingWidget;
import im.nextmove.app.PersonalTodayWidget;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class Host {
    /** Every script that the app hands to the page, in order. */
    static final List<String> page = new ArrayList<>();
    static final Map<String, Integer> widgets = new LinkedHashMap<>();
    public static ActivityController<MainActivity> main;
    private static int callbacks;
    private static long waited;

    @Test
    public void run() throws Exception {
        PrintStream out = System.out;
        out.print(start());
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null; ) {
            if (line.isBlank()) continue;
            try { out.print(command(line.trim())); }
            catch (Exception error) { out.println("error: " + error); }
        }
    }

    /** Launches MainActivity as the launcher would, once the system's setup is done. */
    public static String start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        page.clear();
        widgets.clear();
        waited = 0;
        ShadowAlarmManager.setAutoSchedule(true);
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Intent recognizer = new Intent(RecognitionService.SERVICE_INTERFACE);
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "host";
        service.serviceInfo.name = "host.Recognizer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(recognizer, service);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // Android creates the providers that the manifest declares as the app starts. One that
        // sets up static state once per process refuses a second start in this JVM; its first stays.
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            try { Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider); }
            catch (IllegalStateException startedBefore) {}
        }
        installSigner(app);
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.102";
        org.robolectric.shadows.ShadowWebView.setCurrentWebViewPackage(webView);
        int mark = page.size();
        main = Robolectric.buildActivity(MainActivity.class, launcher(app)).setup().windowFocusChanged(true);
        return settle(mark);
    }

    /** The installed app carries the release signer, as the store-installed build would. */
    private static void installSigner(Application app) {
        File apk = new File(System.getProperty("host.release", "target/update-server/release.apk"));
        PackageInfo release = app.getPackageManager()
            .getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
        if (release == null) return;
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
            .signingInfo = release.signingInfo;
    }

    private static Intent launcher(Application app) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(app, MainActivity.class);
    }

    public static String command(String line) throws Exception {
        int mark = page.size();
        String[] words = line.split(" ", 3);
        StringBuilder out = new StringBuilder();
        switch (words[0]) {
            case "widgets" -> placeWidgets();
            case "tap" -> tap(words[1], words[2]);
            case "wait" -> {
                long millis = (long) (Double.parseDouble(words[1]) * 1000);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
                waited += millis;
                fireWallClockAlarms();
            }
            case "dialog" -> out.append(describe(ShadowAlertDialog.getLatestAlertDialog()));
            case "press" -> ShadowAlertDialog.getLatestAlertDialog().getButton(
                "positive".equals(words[1]) ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            case "locale" -> {
                configure("+b+" + words[1].replace('-', '+'));
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
            }
            case "night" -> configure("on".equals(words[1]) ? "+night" : "+notnight");
            case "say" -> say(line.substring(4));
            case "screenshot" -> {
                Object handler = ReflectionHelpers.getField(main.get(), "mScreenCaptureCallbackHandler");
                if (handler != null) ReflectionHelpers.callInstanceMethod(
                    ReflectionHelpers.getField(handler, "mObserver"), "onScreenCaptured");
            }
            default -> post(line);
        }
        out.append(settle(mark));
        if (words[0].equals("widgets") || words[0].equals("tap")) out.append(showWidgets());
        return out.toString();
    }

    /**
     * Robolectric runs alarms by the elapsed clock only, so an RTC alarm never falls due there. The
     * wall clock here is the real one moved on by every wait; the alarms due by it are fired.
     */
    private static void fireWallClockAlarms() {
        AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            if ((alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP)
                    && alarm.triggerAtTime <= System.currentTimeMillis() + waited) shadowOf(alarms).fireAlarm(alarm);
    }

    /**
     * The settings app changes the device's configuration, and the running MainActivity gets the
     * change as its manifest's configChanges declare. A change with a bit that they leave out (a
     * new locale also changes the layout direction) relaunches it, and its new window is shown and
     * focused, as on Android.
     */
    private static void configure(String qualifiers) {
        MainActivity before = main.get();
        RuntimeEnvironment.setQualifiers(qualifiers);
        main.configurationChange();
        if (main.get() != before) main.visible().windowFocusChanged(true);
    }

    /** What the page's JavaScript does for a plugin call: a message with a fresh callback id. */
    private static void post(String json) throws Exception {
        JSONObject message = new JSONObject(json).put("type", "message")
            .put("callbackId", String.valueOf(++callbacks));
        WebView webView = main.get().getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge"))
            .postMessage(message.toString());
    }

    private static void say(String text) {
        Bundle results = new Bundle();
        ArrayList<String> values = new ArrayList<>(List.of(text));
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, values);
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    }

    /** Places one of each widget and sends its first update, as a home screen does. */
    private static void placeWidgets() {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        List<Class<?>> kinds = List.of(DailyFangcunWidget.class, FangcunAskWidget.class, MolingWidget.class, PersonalTodayWidget.class);
        String[] names = {"daily", "ask", "moling", "today"};
        for (int i = 0; i < names.length; i++) {
            if (widgets.containsKey(names[i])) continue;
            int id = 100 + i;
            ComponentName provider = new ComponentName(app, kinds.get(i));
            shadowOf(manager).bindAppWidgetId(id, provider);
            widgets.put(names[i], id);
            Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id});
            // Only the named receiver gets it, as Android delivers an explicit broadcast.
            for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(update)) {
                if (receiver.getClass() != kinds.get(i)) continue;
                receiver.setPendingResult(ReflectionHelpers.callStaticMethod(ShadowBroadcastPendingResult.class, "create",
                    ClassParameter.from(int.class, 0), ClassParameter.from(String.class, null),
                    ClassParameter.from(Bundle.class, null), ClassParameter.from(boolean.class, false)));
                receiver.onReceive(app, update);
            }
        }
    }

    /** The texts and descriptions of each widget, and a PNG of it where host.widgets names a folder. */
    static String showWidgets() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        StringBuilder out = new StringBuilder();
        String folder = System.getProperty("host.widgets");
        for (Map.Entry<String, Integer> widget : widgets.entrySet()) {
            View view = shadowOf(manager).getViewFor(widget.getValue());
            out.append("widget ").append(widget.getKey()).append(':');
            texts(view, out);
            out.append('\n');
            if (folder == null) continue;
            view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 720, 720);
            Bitmap bitmap = Bitmap.createBitmap(720, 720, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            new File(folder).mkdirs();
            try (FileOutputStream file = new FileOutputStream(new File(folder, widget.getKey() + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
            }
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView text && text.getText().length() > 0) out.append(" \"").append(text.getText()).append('"');
        if (view.getContentDescription() != null) out.append(" [").append(view.getContentDescription()).append(']');
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
    }

    /** Fires the PendingIntent that the widget set on the view, as a tap on the home screen does. */
    private static void tap(String widget, String id) throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        View root = shadowOf(manager).getViewFor(widgets.get(widget));
        int viewId = RuntimeEnvironment.getApplication().getResources()
            .getIdentifier(id, "id", RuntimeEnvironment.getApplication().getPackageName());
        root.findViewById(viewId).performClick();
    }

    /**
     * Runs the main looper, the app's workers and the bridge's thread until nothing more happens;
     * starts each activity the app asked for; returns what the page was handed since mark.
     */
    static String settle(int mark) throws Exception {
        StringBuilder out = new StringBuilder();
        Application app = RuntimeEnvironment.getApplication();
        for (int quiet = 0; quiet < 5; ) {
            int before = page.size();
            drain(ReflectionHelpers.getStaticField(HomeWidgetProvider.class, "WORKER"));
            Object updater = main == null ? null : ReflectionHelpers.getField(main.get(), "updater");
            if (updater != null) drain(ReflectionHelpers.getField(updater, "worker"));
            // Plugin calls, and the work that they hand on with bridge.execute, run on its thread.
            if (main != null) drain(main.get().getBridge()::execute);
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                out.append("started: ").append(started.toUri(0)).append('\n');
                launch(started);
                quiet = 0;
            } else if (page.size() == before && shadowOf(Looper.getMainLooper()).isIdle()) {
                quiet++;
                Thread.sleep(60);
            } else quiet = 0;
        }
        for (String script : page.subList(mark, page.size())) out.append("page: ").append(script).append('\n');
        return out.toString();
    }

    /** Waits until the app's worker thread has run what it was handed so far. */
    private static void drain(Executor worker) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        try { worker.execute(done::countDown); } catch (java.util.concurrent.RejectedExecutionException shutDown) { return; }
        done.await(30, TimeUnit.SECONDS);
    }

    /** Starts an activity of this app as Android would; others are only printed. */
    private static void launch(Intent intent) {
        if (intent.getComponent() == null
            || !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) return;
        String name = intent.getComponent().getClassName();
        if (name.equals(MainActivity.class.getName())) {
            main.pause().windowFocusChanged(false).newIntent(intent).resume().windowFocusChanged(true);
        } else {
            try {
                Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
            } catch (ClassNotFoundException error) { throw new IllegalStateException(error); }
        }
    }

    private static String describe(AlertDialog dialog) {
        if (dialog == null || !dialog.isShowing()) return "no dialog\n";
        return "dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage() + " | "
            + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + " / "
            + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + '\n';
    }

    /** The page: it records each script that the app hands it; it has no elements to answer with. */
    @Implements(WebView.class)
    public static class PageWebView extends org.robolectric.shadows.ShadowWebView {
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            page.add(script);
            if (callback != null) callback.onReceiveValue("null");
        }
    }

    /** No WebView provider serves service workers here. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** APK signatures are read with plain file reads, as Android does for incremental files, since
     *  the JVM cannot map them the way Android's reader expects. */
    @Implements(value = android.os.incremental.IncrementalManager.class, isInAndroidSdk = false)
    public static class PlainApkReads {
        @Implementation
        protected static boolean isIncrementalFileFd(java.io.FileDescriptor fd) { return true; }
    }

    /** Signers are read from the APK's signing block, as on Android, not from a test's setting. */
    @Implements(android.content.pm.SigningInfo.class)
    public static class ApkSigners {}

    /** The media store: rows in memory, files in a folder (host.media, or a temporary one). */
    public static class MediaProvider extends ContentProvider {
        final Map<Uri, ContentValues> rows = new LinkedHashMap<>();
        File folder;

        @Override public boolean onCreate() {
            folder = new File(System.getProperty("host.media", System.getProperty("java.io.tmpdir") + "/host-media"));
            folder.mkdirs();
            return true;
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            Uri row = uri.buildUpon().appendPath(String.valueOf(rows.size() + 1)).build();
            rows.put(row, new ContentValues(values));
            return row;
        }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) {
            ContentValues row = rows.get(uri);
            if (row == null) return 0;
            row.putAll(values);
            return 1;
        }
        @Override public int delete(Uri uri, String where, String[] args) {
            new File(folder, uri.getLastPathSegment()).delete();
            return rows.remove(uri) == null ? 0 : 1;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            ContentValues row = rows.get(uri);
            if (row == null) throw new FileNotFoundException(uri.toString());
            File file = new File(folder, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
        @Override public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
    }
}
