/*
 * Static helpers that drive ValdeRoActivity under Robolectric. launch builds the activity and sets
 * it up, and answer replies to the next activity it started for a result. idle and await advance
 * the main looper in 20 ms steps, so that work posted back from background threads runs.
 * startWithPhoto chains launch, answer with request code 100, and awaitPhoto. The other helpers
 * find the editor fragment and write bitmaps to files.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import valdero.fragment.SkyEraserFragment;
import yo.app.R;
import yo.valdero.activity.ValdeRoActivity;
import yo.valdero.core.DrawingView;

/** Runs the app as a user does: starts ValdeRoActivity and answers what it asks the system for. */
public final class AppDriver {
    private AppDriver() {
    }

    public static ActivityController<ValdeRoActivity> launch(Intent intent) {
        // setup takes the activity through create, start and resume, so it may already have
        // started its chooser when this returns.
        return Robolectric.buildActivity(ValdeRoActivity.class, intent).setup();
    }

    /** Starts the app and answers its camera/gallery chooser with the picked photo's uri. */
    public static ValdeRoActivity startWithPhoto(Uri photo) {
        ValdeRoActivity activity = launch(null).get();
        answer(activity, 100, Activity.RESULT_OK, new Intent().setData(photo));
        awaitPhoto(activity);
        return activity;
    }

    /** Answers the activity that the app started for the given request code. */
    public static void answer(Activity activity, int requestCode, int resultCode, Intent data) {
        ShadowActivity shadow = shadowOf(activity);
        // getNextStartedActivityForResult removes the entry, so each started activity can be
        // answered only once, and answers must follow the order in which the app started them.
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        if (started == null || started.requestCode != requestCode) {
            throw new AssertionError("No activity started for request " + requestCode);
        }
        shadow.receiveResult(started.intent, resultCode, data);
        // This runs the result's follow-up work before returning.
        idle();
    }

    public static void idle() {
        // Advances the simulated clock by 20 ms and runs every task due by then, including delayed
        // ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    public static void await(BooleanSupplier condition) {
        // At most 500 rounds, which is 10 s of looper time and at least 5 s of real sleep; the
        // sleep gives background threads time before the condition is checked again.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("Timed out");
    }

    public static void awaitPhoto(ValdeRoActivity activity) {
        // Waits until the fragment, its view and the drawing view's photo all exist; the extra
        // idle then runs what was posted when the photo arrived.
        await(() -> eraser(activity) != null && eraser(activity).getView() != null
                && ((DrawingView) eraser(activity).getView().findViewById(R.id.drawing_view)).hasPhoto());
        idle();
    }

    public static SkyEraserFragment eraser(ValdeRoActivity activity) {
        // This is null until the eraser fragment has been added to the container.
        return (SkyEraserFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    public static File write(Bitmap bitmap, Bitmap.CompressFormat format, File file) throws IOException {
        // Missing parent folders are created first, and the bitmap is compressed at quality 100.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 100, out);
        }
        return file;
    }
}
