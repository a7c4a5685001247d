/*
 * The start: hosts the app as Android would, with Robolectric as the host. It starts the CMS
 * stand-in (unless nsignage.api_base_url already points at a server), registers the platform
 * stand-in, lets Robolectric create the application from the manifest and launch the manifest's
 * launcher activity, then runs the main looper in real time. It prints the app's log, and the
 * front activity's name and texts a second after the front activity changes or when a line "screen" is read
 * on standard input, writing the screen to a PNG file each time.
 *
 *   mvn -q -B test-compile exec:exec@start [-Dstart.seconds=N] [-Dstart.png=screen.png] [-Dstart.displays=2]
 */
package stubs.start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import stubs.platform.PlatformServiceStandIn;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppHost {
    private static final ConcurrentLinkedQueue<String> requests = new ConcurrentLinkedQueue<>();

    public static void main(String[] args) throws Exception {
        Process cms = null;
        if (System.getProperty("nsignage.api_base_url") == null) {
            cms = new ProcessBuilder("node", "stubs/cms/server.js", "--port", System.getProperty("cms.port", "0"))
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            String line = new BufferedReader(new InputStreamReader(cms.getInputStream())).readLine();
            System.out.println(line);
            String url = "http://" + line.substring(line.lastIndexOf(' ') + 1);
            System.setProperty("nsignage.api_base_url", url);
            System.setProperty("nsignage.socket_host", url);
        }
        Result result = JUnitCore.runClasses(AppHost.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        if (cms != null) cms.destroy();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    @Test
    public void run() throws Exception {
        ShadowLog.stream = appLog(System.out);
        // Typed lines are read here, in Robolectric's sandbox, whose own AppHost class holds the queue that the loop reads.
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) requests.add(line.trim());
            } catch (Exception ignored) {
            }
        });
        input.setDaemon(true);
        input.start();
        PlatformServiceStandIn.register().serialNumber = System.getProperty("start.serial", "NSG-0001");
        // Further displays (-Dstart.displays=2) are there before the app is created, as the device's hardware is.
        for (int i = 1; i < Integer.getInteger("start.displays", 1); i++) ShadowDisplayManager.addDisplay("w1280dp-h720dp");
        Application app = RuntimeEnvironment.getApplication();
        // The device's storage: the app's directories report this machine's real free space.
        for (File dir : new File[] {app.getFilesDir(), app.getExternalFilesDir(null), Environment.getDataDirectory()}) {
            int blocks = (int) Math.min(dir.getTotalSpace() / ShadowStatFs.BLOCK_SIZE, Integer.MAX_VALUE);
            int free = (int) Math.min(dir.getUsableSpace() / ShadowStatFs.BLOCK_SIZE, Integer.MAX_VALUE);
            ShadowStatFs.registerStats(dir, blocks, free, free);
        }
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        long seconds = Long.getLong("start.seconds", 0);
        long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
        Activity front = null;
        long drawAt = Long.MAX_VALUE, real = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && !requests.contains("quit")) {
            Thread.sleep(50);
            long now = System.currentTimeMillis();
            // The looper's clock follows real time, so delayed work runs when it would on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - real));
            real = now;
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) launch(next);
            activities.removeIf(c -> c.get().isFinishing() && destroy(c));
            Activity top = activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
            if (top != front) {
                front = top;
                // The new front activity is drawn once it has run for a second, when it shows its first picture.
                drawAt = SystemClock.uptimeMillis() + 1000;
            }
            if (requests.remove("screen") || SystemClock.uptimeMillis() >= drawAt) {
                drawAt = Long.MAX_VALUE;
                show(top);
            }
        }
        for (ActivityController<? extends Activity> c : activities) destroy(c);
    }

    /**
     * The app's log as the host writes it: to {@code console} when one is given, and, for the logcat stand-in
     * (stubs/bin/logcat), to the file that NSIGNAGE_LOGCAT_FILE names, begun afresh as a device's log is at boot.
     */
    public static PrintStream appLog(PrintStream console) throws IOException {
        String file = System.getenv("NSIGNAGE_LOGCAT_FILE");
        OutputStream log = file == null ? OutputStream.nullOutputStream() : new FileOutputStream(file);
        return new PrintStream(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (console != null) console.write(b, off, len);
                log.write(b, off, len);
            }
        }, true);
    }

    /** Starts an activity as the activity manager would, clearing the task when the intent asks. */
    @SuppressWarnings("unchecked")
    private void launch(Intent intent) throws Exception {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> c : activities) destroy(c);
            activities.clear();
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!activities.isEmpty()) activities.get(activities.size() - 1).pause().stop();
        activities.add(Robolectric.buildActivity(type, intent).setup());
    }

    private boolean destroy(ActivityController<? extends Activity> controller) {
        try {
            controller.pause().stop().destroy();
        } catch (RuntimeException ignored) {
            // Already paused or destroyed.
        }
        return true;
    }

    private void show(Activity activity) throws Exception {
        if (activity == null) {
            System.out.println("== no activity in front");
            return;
        }
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("== front activity: " + activity.getClass().getSimpleName() + " texts: " + texts);
        int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = System.getProperty("start.png", "screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to " + file);
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
