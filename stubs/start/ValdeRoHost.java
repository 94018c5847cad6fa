package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import documents.FileDocumentsProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import yo.valdero.activity.ValdeRoActivity;

/**
 * The app's host under Robolectric, a stand-in for the device; not a test (its name does not end
 * in Test, so only -Dtest=ValdeRoHost runs it). It starts ValdeRoActivity, registers the stand-in
 * document provider (documents under target/documents), answers the camera/gallery chooser with
 * the photo given as -Dphoto (the gallery's answer), waits for the photo to show and writes a PNG
 * of the window (the decor view drawn into a bitmap) to target/valdero-window.png.
 *
 *   mvn -B test -Dtest=ValdeRoHost -Dsurefire.failIfNoSpecifiedTests=false -Dphoto=/path/to/photo.jpg
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ValdeRoHost {
    @Test
    public void run() throws Exception {
        String photo = System.getProperty("photo");
        if (photo == null) throw new IllegalArgumentException("Give the photo: -Dphoto=/path/to/photo.jpg");
        FileDocumentsProvider.install(new File("target/documents"));
        ValdeRoActivity activity = Robolectric.buildActivity(ValdeRoActivity.class).setup().get();

        ShadowActivity shadow = shadowOf(activity);
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(photo).getAbsoluteFile())));

        // The photo loads off the main thread and is handed over through the main looper.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 60_000;
        while (activity.getPhotoData() == null || activity.getPhotoData().photo == null) {
            if (activity.isFinishing() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("The photo did not load: " + photo);
            }
            looper.idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        looper.idleFor(Duration.ofSeconds(1));

        View decor = activity.getWindow().getDecorView();
        Bitmap window = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(window));
        File out = new File("target/valdero-window.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(out)) {
            window.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("ValdeRoHost: wrote " + out.getAbsolutePath());
    }
}
