/*
 * Robolectric tests of saving an edited landscape as a .yla archive. In DIRECT mode the archive
 * goes into the helper's directory 1; in DOCUMENT mode it goes into "My landscapes" under a
 * document tree served from the app's files. Each test picks or opens a photo through AppDriver
 * and triggers the eraser fragment's forward item. The activity's result extra
 * param_landscape_updated is taken as the sign that the save ended, and check then opens the zip
 * to compare the manifest name, the photo bytes and the mask. Reopening and replacing, moving
 * legacy files during DOCUMENT saves, failure, cancellation and name overrides are covered too.
 */
package saving;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.provider.DocumentsContract;
import androidx.lifecycle.ViewModelProviders;
import config.*;
import documents.FileDocumentsProvider;
import files.DocumentStorage;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import photo.PhotoLandscapeHelper;
import photo.storage.*;
import testing.AppDriver;
import viewmodel.PhotoViewModel;
import yo.app.R;
import yo.lib.mp.model.landscape.LandscapeManifest;
import yo.valdero.activity.ValdeRoActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LandscapeSaveTest {
    private final android.content.Context app = RuntimeEnvironment.getApplication();
    private final File root = new File(app.getFilesDir(), "docs"), my = new File(root, "My landscapes"), png = new File(app.getCacheDir(), "p.png");
    private final File dir = new File(new PhotoLandscapeHelper(app).getDirectory(1));
    private Uri tree;

    @Before
    public void setUp() throws Exception {
        // AppConfig fields are static, so each test starts from no permission prompt and DIRECT
        // saving; DOCUMENT tests switch the mode themselves.
        AppConfig.skipPermissionRequest = true;
        AppConfig.saveMode = SaveMode.DIRECT;
        // The tree uri points at root, and DOCUMENT saves are expected to land in its "My
        // landscapes" folder.
        tree = FileDocumentsProvider.install(root);
        Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        // The 320 zeros cover 40 columns by 8 rows, so the top 8 rows become fully transparent and
        // the rest stay blue; this gives the mask its content.
        b.setPixels(new int[320], 0, 40, 0, 0, 40, 8);
        AppDriver.write(b, Bitmap.CompressFormat.PNG, png);
    }

    private ValdeRoActivity pick() {
        return AppDriver.startWithPhoto(Uri.fromFile(png));
    }

    private ValdeRoActivity open(File f) {
        // DIRECT mode opens the file by file uri; DOCUMENT mode addresses the same file as a
        // document under the granted tree.
        Uri u = AppConfig.saveMode.isDirect() ? Uri.fromFile(f) : DocumentsContract.buildDocumentUriUsingTree(tree, "docs/My landscapes/" + f.getName());
        ValdeRoActivity a = AppDriver.launch(new Intent().setData(u)).get();
        AppDriver.awaitPhoto(a);
        return a;
    }

    private static void forward(ValdeRoActivity a) {
        // Selecting forward in the eraser fragment starts the save, and idle lets its first steps
        // run.
        AppDriver.eraser(a).onOptionsItemSelected(new RoboMenuItem(R.id.forward));
        AppDriver.idle();
    }

    private static boolean updated(Activity a) {
        Intent r = shadowOf(a).getResultIntent();
        // A save ends by setting this boolean extra on the activity's result intent.
        return r != null && r.getBooleanExtra("param_landscape_updated", false);
    }

    private static void save(ValdeRoActivity a) {
        forward(a);
        AppDriver.await(() -> updated(a));
    }

    private static void grant(Activity a, Uri tree) {
        ShadowActivity s = shadowOf(a);
        // The save first asks the user for a document tree; replying with the given tree grants
        // it.
        Intent i = s.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, i.getAction());
        s.receiveResult(i, Activity.RESULT_OK, new Intent().setData(tree));
    }

    private void check(File f, ValdeRoActivity a) throws Exception {
        try (ZipFile z = new ZipFile(f)) {
            assertEquals("p", LandscapeManifest.parse(new String(z.getInputStream(z.getEntry("landscape.ywlj")).readAllBytes(), "UTF-8")).getName());
            // The photo entry must hold the picked file's bytes unchanged, even though the source
            // is a PNG and the entry is named photo.jpg.
            assertArrayEquals(Files.readAllBytes(png.toPath()), z.getInputStream(z.getEntry("photo.jpg")).readAllBytes());
            Bitmap m = BitmapFactory.decodeStream(z.getInputStream(z.getEntry("mask.png")));
            // The mask must be non-empty at the transparent top-left corner and must equal the
            // editor's mask.
            assertTrue(m.getPixel(0, 0) != 0 && m.sameAs(a.getPhotoData().mask));
        }
    }

    @Test
    public void directSavesNewSecondAndReopened() throws Exception {
        ValdeRoActivity a = pick();
        save(a);
        File f = new File(dir, "p.yla");
        check(f, a);
        save(pick());
        // The first pick gave p.yla and the second pick of the same photo gave p_2.yla. Reopening
        // p.yla and saving must overwrite it in place, delete this stale file in directory 3, and
        // add no third archive.
        File thumb = new File(new PhotoLandscapeHelper(app).getDirectory(3), "p.yla.thumb_new2");
        thumb.getParentFile().mkdirs();
        assertTrue(thumb.createNewFile());
        ValdeRoActivity b = open(f);
        save(b);
        check(f, b);
        assertFalse(thumb.exists());
        assertEquals(java.util.Set.of("p.yla", "p_2.yla"), java.util.Set.of(dir.list()));
    }

    @Test
    public void documentGrantedSavesNewAndReplacesOpened() throws Exception {
        AppConfig.saveMode = SaveMode.DOCUMENT;
        ValdeRoActivity a = pick();
        forward(a);
        // With no stored tree, the first DOCUMENT save waits for the folder grant before it
        // writes.
        grant(a, tree);
        AppDriver.await(() -> updated(a));
        File f = new File(my, "p.yla");
        check(f, a);
        ValdeRoActivity b = open(f);
        save(b);
        check(f, b);
        // Saving the reopened file replaces it, leaving a single archive.
        assertArrayEquals(new String[]{"p.yla"}, my.list());
    }

    @Test
    public void failedSaveShowsErrorAndUpdatesNothing() {
        AppConfig.saveMode = SaveMode.DOCUMENT;
        ValdeRoActivity a = pick();
        forward(a);
        // A tree uri for an authority no provider serves makes the write fail. A toast must then
        // appear, and neither the result extra nor the fragment's flag may be set.
        grant(a, DocumentsContract.buildTreeDocumentUri("none", "x"));
        AppDriver.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Failed to save the landscape", ShadowToast.getTextOfLatestToast());
        assertFalse(updated(a) || AppDriver.eraser(a).isLandscapeUpdated());
    }

    @Test
    public void documentSaveOfLegacyFileReplacesItsMigratedCopy() throws Exception {
        save(pick());
        ValdeRoActivity b = open(new File(dir, "p.yla"));
        AppConfig.saveMode = SaveMode.DOCUMENT;
        // The file was opened from the legacy directory and is now saved in DOCUMENT mode with a
        // tree already set. It must end up in My landscapes as p.yla only, with the legacy
        // directory left empty.
        DocumentStorage.getInstance().setTreeUri(tree);
        save(b);
        check(new File(my, "p.yla"), b);
        assertArrayEquals(new String[]{"p.yla"}, my.list());
        assertEquals(0, dir.list().length);
    }

    @Test
    public void eachSaveWhileMigratingRunsOnce() throws Exception {
        save(pick());
        // The copy kept aside lets the second round place a new legacy file, q.yla, just before it
        // saves.
        File copy = new File(app.getCacheDir(), "c.yla");
        Files.copy(new File(dir, "p.yla").toPath(), copy.toPath());
        AppConfig.saveMode = SaveMode.DOCUMENT;
        DocumentStorage.getInstance().setTreeUri(tree);
        ValdeRoActivity a = pick();
        PhotoViewModel vm = ViewModelProviders.of(a).get(PhotoViewModel.class);
        int[] n = {0};
        // This counts progress-on events, which is one per save that starts.
        vm.progressEvent.add(on -> n[0] += on ? 1 : 0);
        for (int i = 1; i <= 2; i++) {
            if (i == 2) Files.copy(copy.toPath(), new File(dir, "q.yla").toPath());
            forward(a);
            int saves = i;
            // Each round waits until its own save has started and isCancellable has turned false.
            AppDriver.await(() -> n[0] >= saves && !vm.isCancellable());
        }
        AppDriver.idle();
        // Two forwards must give exactly two saves, and both legacy files must have been moved
        // out.
        assertEquals(2, n[0]);
        assertEquals(0, dir.list().length);
    }

    @Test
    public void openedLandscapeWithoutBytesTakesItsOldPhoto() throws Exception {
        for (SaveMode m : SaveMode.values()) {
            AppConfig.saveMode = m;
            ValdeRoActivity a = pick();
            DocumentStorage.getInstance().setTreeUri(tree);
            save(a);
            File f = m.isDirect() ? new File(dir, "p.yla") : new File(my, "p.yla");
            ValdeRoActivity b = open(f);
            // Dropping the bytes still yields the original PNG bytes in the archive, as check
            // confirms, so the photo must come from the opened archive.
            b.getPhotoData().bytes = null;
            save(b);
            check(f, b);
            // The file is deleted so the next mode's round starts without an existing p.yla.
            assertTrue(f.delete());
        }
    }

    @Test
    public void nameOverrideIsMadeSafeAndCancelDropsResult() throws Exception {
        ValdeRoActivity a = pick();
        DocumentStorage.getInstance().setTreeUri(tree);
        // Both savers must store the override name "a/b:c" as a_b_c.yla.
        new FileStorageSaver(a.getPhotoData(), "a/b:c").save();
        new DocumentStorageSaver(a.getPhotoData(), "a/b:c").save();
        assertTrue(new File(dir, "a_b_c.yla").exists() && new File(my, "a_b_c.yla").exists());
        PhotoViewModel vm = ViewModelProviders.of(a).get(PhotoViewModel.class);
        int[] n = {0};
        // The callback is a Kotlin function returning Unit, so the Java lambda returns null.
        vm.onLandscapeUpdated = u -> {
            n[0]++;
            return null;
        };
        AppDriver.eraser(a).onOptionsItemSelected(new RoboMenuItem(R.id.forward));
        // The first save is cancelled just after it starts and must drop its result, so only the
        // second forward reaches onLandscapeUpdated and the count is exactly 1.
        vm.cancel();
        assertFalse(vm.isCancellable());
        forward(a);
        AppDriver.await(() -> n[0] > 0);
        assertEquals(1, n[0]);
    }
}
