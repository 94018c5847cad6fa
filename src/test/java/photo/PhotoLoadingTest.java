/*
 * Robolectric tests of how a picked or opened photo becomes PhotoData. Each test writes a small
 * photo: a JPEG with an EXIF turn, a PNG with transparent rows, or a zipped .yla landscape. It
 * feeds that photo in through the gallery chooser's result, the camera's output file, a view
 * intent or PhotoLandscapeHelper directly. It then waits on PhotoViewModel for the loaded data and
 * checks its size, orientation, mask and manifest. Because the test image is red on the left and
 * blue on the right, two pixels are enough to see a turn. The last test checks the helper's
 * sampling, naming and manifest-copy rules on their own.
 */
package photo;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import androidx.lifecycle.ViewModelProviders;
import documents.FileDocumentsProvider;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import testing.AppDriver;
import viewmodel.PhotoViewModel;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeManifest;
import yo.valdero.activity.ValdeRoActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoLoadingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every test file goes into the app's cache directory, so the tests share one folder and use
     * distinct file names.
     */
    private final File dir = app.getCacheDir();

    private static LandscapeManifest manifest() throws Exception {
        // The shared manifest has name Hill, default horizon level 7 and rotation 90; the tests
        // below check these values after loading or round-tripping.
        return LandscapeManifest.parse("{name:Hill,defaultView:{horizonLevel:7,rotation:90}}");
    }

    /** Left half red, right half blue. */
    private static Bitmap two(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The whole bitmap is made blue first. The clip then limits the red fill to the left half,
        // for example columns 0 to 19 of a 40-wide image.
        b.eraseColor(Color.BLUE);
        Canvas c = new Canvas(b);
        c.clipRect(0, 0, w / 2, h);
        c.drawColor(Color.RED);
        return b;
    }

    private static File jpeg(File f, int w, int h) throws Exception {
        AppDriver.write(two(w, h), Bitmap.CompressFormat.JPEG, f);
        ExifInterface e = new ExifInterface(f.getPath());
        // EXIF orientation 6 marks the stored image as needing a 90° clockwise turn, which loading
        // is expected to apply.
        e.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        e.saveAttributes();
        return f;
    }

    /** Turned 90° clockwise: the red left half is on top. */
    private static void assertTurned(Bitmap b, int w, int h) {
        // Comparing as a "WxH" string makes a failure show both sizes at once.
        assertEquals(w + "x" + h, b.getWidth() + "x" + b.getHeight());
        // After the turn the red half sits above the blue one. The middle pixel of row 1 must be
        // strongly red, and the middle pixel of row h - 2 must be weakly red.
        assertTrue(Color.red(b.getPixel(w / 2, 1)) > 200 && Color.red(b.getPixel(w / 2, h - 2)) < 60);
    }

    private Uri yla(File f) throws Exception {
        // The .yla is a zip holding the manifest, an 80x40 photo and a 40x20 mask.
        // Try-with-resources closes the zip, which writes its central directory before the uri is
        // used.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            z.putNextEntry(new ZipEntry("landscape.ywlj"));
            z.write(manifest().serializeToString().getBytes("UTF-8"));
            z.putNextEntry(new ZipEntry("photo.jpg"));
            two(80, 40).compress(Bitmap.CompressFormat.JPEG, 100, z);
            z.putNextEntry(new ZipEntry("mask.png"));
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, z);
        }
        return Uri.fromFile(f);
    }

    private static ValdeRoActivity pick(Uri uri, int resultCode) {
        // Launching with no intent makes the activity start its chooser, and answer then replies
        // to it under request code 100.
        ValdeRoActivity a = AppDriver.launch(null).get();
        AppDriver.answer(a, 100, resultCode, new Intent().setData(uri));
        return a;
    }

    /** What the activity delivered once loading ended. */
    private static PhotoData loaded(ValdeRoActivity a) {
        // The view model is scoped to the activity, so this is the instance the activity fills;
        // await runs the looper until loading posts photoData back.
        PhotoViewModel vm = ViewModelProviders.of(a).get(PhotoViewModel.class);
        AppDriver.await(() -> vm.photoData != null);
        return vm.photoData;
    }

    @Test
    public void galleryJpegLoadsTurnedByExif() throws Exception {
        // A 40x20 JPEG with orientation 6 must load as 20x40.
        PhotoData d = loaded(pick(Uri.fromFile(jpeg(new File(dir, "g.jpg"), 40, 20)), RESULT_OK));
        assertTurned(d.photo, 20, 40);
    }

    @Test
    public void cameraAnswerLoadsSampledAndTurned() throws Exception {
        // Registering a resolver for image capture makes a camera available, so the chooser the
        // activity starts carries a camera intent in EXTRA_INITIAL_INTENTS.
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "cam";
        ri.activityInfo.name = "cam.Shot";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), ri);
        ValdeRoActivity a = AppDriver.launch(null).get();
        Intent cam = (Intent) shadowOf(a).peekNextStartedActivityForResult().intent
                .getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // The test plays the camera: it writes the photo where the camera intent's EXTRA_OUTPUT
        // points, and its answer then carries no data.
        jpeg(new File(((Uri) cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 1280, 640);
        AppDriver.answer(a, 100, RESULT_OK, null);
        PhotoData d = loaded(a);
        // Sampling 1280x640 by 4 gives 320x160, and the EXIF turn makes it 160x320.
        assertEquals(4, d.sampleSize);
        assertTurned(d.photo, 160, 320);
    }

    @Test
    public void pngTransparentRowsGiveMaskAndHorizon() throws Exception {
        Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.GREEN);
        for (int x = 0; x < 40; x++) {
            // Row 2 is fully transparent and row 5 is half-transparent red; every other pixel is
            // opaque green.
            b.setPixel(x, 2, 0);
            b.setPixel(x, 5, 0x80FF0000);
        }
        PhotoData d = loaded(pick(Uri.fromFile(AppDriver.write(b, Bitmap.CompressFormat.PNG, new File(dir, "t.png"))), RESULT_OK));
        for (int y = 0; y < 20; y++) {
            // The mask must mark in red exactly the rows with any transparency, here rows 2 and 5,
            // and leave every other pixel 0.
            for (int x = 0; x < 40; x++) assertEquals(y == 2 || y == 5 ? Color.RED : 0, d.mask.getPixel(x, y));
        }
        // The expected horizon level is 5, the lower of the two transparent rows.
        assertEquals(5, d.landscapeInfo.getManifest().getDefaultView().getHorizonLevel());
    }

    @Test
    public void invalidCaptureFinishesWithoutLoading() throws Exception {
        Uri jpg = Uri.fromFile(jpeg(new File(dir, "x.jpg"), 40, 20));
        // Two cases must end the activity without loading: a .yla returned from the chooser, and a
        // cancelled pick of a valid JPEG.
        for (ValdeRoActivity a : new ValdeRoActivity[] {pick(yla(new File(dir, "p.yla")), RESULT_OK), pick(jpg, RESULT_CANCELED)}) {
            assertTrue(a.isFinishing());
            assertNull(a.getPhotoData());
            assertNull(AppDriver.eraser(a));
        }
        PhotoLandscapeHelper h = new PhotoLandscapeHelper(app);
        // The helper must reject a result under request code 101, and also a result whose intent
        // has no data uri, even though both use RESULT_OK.
        assertFalse(h.handleActivityResult(101, RESULT_OK, new Intent().setData(jpg)).isValid());
        assertFalse(h.handleActivityResult(100, RESULT_OK, new Intent(Intent.ACTION_PICK)).isValid());
    }

    @Test
    public void savedLandscapeOpensByFileAndContentUri() throws Exception {
        File root = new File(dir, "docs");
        Uri tree = FileDocumentsProvider.install(root);
        Uri file = yla(new File(root, "h.yla"));
        // The same archive is opened once as a file uri and once as a document uri inside the tree
        // that FileDocumentsProvider serves; both must give the same data.
        for (Uri u : new Uri[] {file, DocumentsContract.buildDocumentUriUsingTree(tree, "docs/h.yla")}) {
            PhotoData d = loaded(AppDriver.launch(new Intent(Intent.ACTION_VIEW, u)).get());
            // The zip's photo is 80x40, yet the loaded photo is expected at the mask's size of
            // 40x20.
            assertEquals("40x20", d.mask.getWidth() + "x" + d.mask.getHeight());
            assertEquals("40x20", d.photo.getWidth() + "x" + d.photo.getHeight());
            assertEquals("Hill", d.landscapeInfo.getManifest().getName());
            assertEquals(7, d.landscapeInfo.getManifest().getDefaultView().getHorizonLevel());
        }
    }

    @Test
    public void sourceLandscapeGivesPhotoTurnedByItsView() throws Exception {
        // No activity is involved here. PhotoData's source carries the landscape with the
        // rotation-90 manifest, so loadPhotoOrLandscape must return the 80x40 zip photo turned to
        // 40x80.
        LandscapeInfo li = new LandscapeInfo(yla(new File(dir, "s.yla")).toString());
        li.setManifest(manifest());
        PhotoData source = new PhotoData();
        source.landscapeInfo = li;
        PhotoData d = new PhotoData();
        d.source = source;
        assertTurned(new PhotoLandscapeHelper(app).loadPhotoOrLandscape(d).photo, 40, 80);
    }

    @Test
    public void rulesUnderLoading() throws Exception {
        PhotoLandscapeHelper.Companion c = PhotoLandscapeHelper.Companion;
        // These are the expected sample sizes for input 6 with the flag off and on, and 1 for
        // input 0.
        assertEquals(4, c.computeSampleSize(6, false));
        assertEquals(8, c.computeSampleSize(6, true));
        assertEquals(1, c.computeSampleSize(0, true));
        // Each of /, : and ? becomes _, and the .yla extension is appended.
        assertEquals("a_b_c_.yla", c.toSafeName("a/b:c?"));
        PhotoLandscapeHelper h = new PhotoLandscapeHelper(app);
        // mkdirs creates the folder at the path getDirectory(3) returns, so the test can put
        // clashing files in it.
        File folder = new File(h.getDirectory(3));
        folder.mkdirs();
        assertTrue(new File(folder, "n.yla").createNewFile() && new File(folder, "n_2.yla").createNewFile());
        // With n.yla and n_2.yla taken, the next free name is n_3; a free name such as m is kept
        // as it is.
        assertEquals("n_3", h.findAvailableName("n", 3));
        assertEquals("m", h.findAvailableName("m", 3));
        LandscapeManifest m = manifest();
        // Editing the copy must leave the original untouched. A serialize-and-parse round trip
        // must keep the edited name and horizon and the unedited rotation 90.
        LandscapeManifest copy = m.copy();
        copy.setName("x");
        copy.getDefaultView().setHorizonLevel(3);
        assertEquals("Hill", m.getName());
        assertEquals(7, m.getDefaultView().getHorizonLevel());
        LandscapeManifest back = LandscapeManifest.parse(copy.serializeToString());
        assertEquals("x", back.getName());
        assertEquals(3, back.getDefaultView().getHorizonLevel());
        assertEquals(90, back.getDefaultView().getRotation());
    }
}
