/*
 * Robolectric tests of the editor screen as a user sees it. They cover the start chooser and
 * loading progress, error toasts and the memory dialog, timed hints, the permission and folder
 * requests around saving, legacy migration, and the back press while busy. Tests press the
 * toolbar's forward item, read the progress view, the toaster's first child and the result intent,
 * and answer started activities through shadow results. The last test also checks
 * ActivityResultDispatcher and Signal directly.
 */
package valdero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import config.*;
import documents.FileDocumentsProvider;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import photo.PhotoLandscapeHelper;
import result.ActivityResultDispatcher;
import rs.lib.mp.event.Signal;
import yo.app.R;
import yo.valdero.activity.ValdeRoActivity;

import static testing.AppDriver.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorScreenTest {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    Uri photo(String name, int w) throws Exception {
        // Makes a solid blue JPEG that is 20 pixels high and w wide, stored in the cache.
        Bitmap b = Bitmap.createBitmap(w, 20, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        return Uri.fromFile(write(b, Bitmap.CompressFormat.JPEG, new File(app.getCacheDir(), name)));
    }

    ValdeRoActivity start(SaveMode mode, boolean skip) throws Exception {
        // AppConfig is static, so each test sets both flags before it starts.
        AppConfig.saveMode = mode;
        AppConfig.skipPermissionRequest = skip;
        return startWithPhoto(photo("p.jpg", 40));
    }

    ValdeRoActivity pick(Uri uri) {
        ValdeRoActivity a = launch(null).get();
        answer(a, 100, Activity.RESULT_OK, new Intent().setData(uri));
        return a;
    }

    static void next(Activity a) {
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.forward, 0);
    }

    static boolean busy(Activity a) {
        // The test treats the progress view's visibility as the sign that work is in progress.
        return a.findViewById(R.id.progress_view).getVisibility() == View.VISIBLE;
    }

    static boolean saved(Activity a) {
        Intent r = shadowOf(a).getResultIntent();
        return r != null && r.getBooleanExtra("param_landscape_updated", false);
    }

    static void answerTree(Activity a, int code, Uri tree) {
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, r.intent.getAction());
        // Replies to a folder-tree request with the given code and tree; RESULT_CANCELED with a
        // null tree plays a refusal.
        shadowOf(a).receiveResult(r.intent, code, new Intent().setData(tree));
    }

    Uri docs() {
        // Serves the app's files/docs folder as a document tree and returns the tree's uri.
        return FileDocumentsProvider.install(new File(app.getFilesDir(), "docs"));
    }

    String hint(Activity a) {
        // The hint is read from the toaster's first child, and is null while that child is hidden.
        View v = ((ViewGroup) a.findViewById(R.id.toaster)).getChildAt(0);
        return v.getVisibility() == View.VISIBLE ? ((TextView) v.findViewById(R.id.message)).getText().toString() : null;
    }

    @Test
    public void startsWithChooserAndShowsPickedPhoto() throws Exception {
        ValdeRoActivity a = launch(null).get();
        ShadowActivity.IntentForResult c = shadowOf(a).getNextStartedActivityForResult();
        // The chooser wraps a gallery ACTION_PICK as its EXTRA_INTENT.
        assertEquals(Intent.ACTION_PICK, ((Intent) c.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(a).receiveResult(c.intent, Activity.RESULT_OK, new Intent().setData(photo("p.jpg", 40)));
        // Runs one task at a time, at most 50, and only until the fragment has a view, so the
        // progress view can be seen while the photo is still loading.
        for (int i = 0; i < 50 && (eraser(a) == null || eraser(a).getView() == null); i++) looper.runOneTask();
        assertTrue(busy(a));
        awaitPhoto(a);
        assertFalse(busy(a));
        assertEquals("Sky eraser", a.getSupportActionBar().getTitle());
        View v = a.findViewById(R.id.drawing_view);
        Bitmap shot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(shot));
        int p = shot.getPixel(v.getWidth() / 2, v.getHeight() / 2);
        // The centre pixel of the drawn view must be opaque blue, the photo's colour.
        assertTrue(Color.alpha(p) == 255 && Color.blue(p) > 200 && Color.red(p) < 60);
    }

    @Test
    public void badPhotoToastsAndHugePhotoShowsMemoryDialog() throws Exception {
        File bad = new File(app.getCacheDir(), "bad.jpg");
        // Text bytes under a .jpg name cannot decode, so loading must show a toast and hide the
        // progress view.
        Files.write(bad.toPath(), "no photo".getBytes());
        ValdeRoActivity a = pick(Uri.fromFile(bad));
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Can't load the photo", ShadowToast.getTextOfLatestToast());
        assertFalse(busy(a));
        // A 16000x20 photo must instead bring up the memory dialog, again with the progress view
        // hidden.
        ValdeRoActivity b = pick(photo("big.jpg", 16000));
        await(() -> ShadowDialog.getLatestDialog() != null);
        TextView m = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Not enough memory.\nEditing is not available.", m.getText().toString());
        assertFalse(busy(b));
    }

    @Test
    public void hintShowsAndTimedHintHidesAfterItsTime() throws Exception {
        ValdeRoActivity a = start(SaveMode.DIRECT, true);
        a.findViewById(R.id.sky_color).performClick();
        // The sky-colour hint is still shown five seconds later, so it must not hide on a timer.
        looper.idleFor(Duration.ofSeconds(5));
        assertEquals("Tap the sky", hint(a));
        a.findViewById(R.id.red_pen).performClick();
        View v = a.findViewById(R.id.drawing_view);
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Touching with the red pen before any sky colour is picked shows a timed hint. It must
        // still be there at 2.9 s and gone by 3.7 s.
        looper.idleFor(Duration.ofMillis(2900));
        assertEquals("Pick the sky colour first", hint(a));
        looper.idleFor(Duration.ofMillis(800));
        assertNull(hint(a));
    }

    void permit(Activity a, int result) {
        Intent r = shadowOf(a).getNextStartedActivityForResult().intent;
        // Result 0 (PERMISSION_GRANTED) also grants the requested permissions in the shadow app,
        // while -1 only reports a denial. The reply is RESULT_OK (-1) carrying the permission
        // results.
        if (result == 0) shadowOf(app).grantPermissions(r.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        shadowOf(a).receiveResult(r, -1, new Intent(r).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    @Test
    public void permissionGrantedSavesRefusedAsksAgain() throws Exception {
        ValdeRoActivity a = start(SaveMode.DIRECT, false);
        next(a);
        permit(a, -1);
        // After a denial a dialog appears, and its positive button must ask for the permission
        // again; the next permit call answers that request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(saved(a));
        permit(a, 0);
        await(() -> saved(a));
        // DIRECT saving writes p.yla into directory 1.
        assertTrue(new File(new PhotoLandscapeHelper(app).getDirectory(1), "p.yla").exists());
        ValdeRoActivity b = start(SaveMode.DOCUMENT, false);
        // In DOCUMENT mode the save asks for a folder instead of a permission, even though the
        // prompt is not skipped.
        next(b);
        answerTree(b, Activity.RESULT_OK, docs());
        await(() -> saved(b));
    }

    @Test
    public void documentModeAsksForFolderAndSavesThere() throws Exception {
        Uri tree = docs();
        ValdeRoActivity a = start(SaveMode.DOCUMENT, true);
        next(a);
        answerTree(a, Activity.RESULT_OK, tree);
        await(() -> saved(a));
        // The archive must land in the My landscapes folder under the tree.
        assertTrue(new File(app.getFilesDir(), "docs/My landscapes/p.yla").exists());
    }

    @Test
    public void documentModeMovesLegacyLandscapesFirst() throws Exception {
        ValdeRoActivity a = start(SaveMode.DIRECT, true);
        next(a);
        await(() -> saved(a));
        File old = new File(new PhotoLandscapeHelper(app).getDirectory(1), "p.yla");
        Uri tree = docs();
        AppConfig.saveMode = SaveMode.DOCUMENT;
        // This opens the legacy p.yla that the DIRECT save wrote.
        ValdeRoActivity b = launch(new Intent().setData(Uri.fromFile(old))).get();
        awaitPhoto(b);
        next(b);
        answerTree(b, Activity.RESULT_OK, tree);
        // Progress must not show right after the folder grant, and must appear after one more
        // looper task.
        assertFalse(busy(b));
        looper.runOneTask();
        assertTrue(busy(b));
        await(() -> saved(b));
        assertFalse(old.exists());
        DocumentFile my = DocumentFile.fromTreeUri(app, tree).findFile("My landscapes");
        assertEquals(1, my.listFiles().length);
        // Afterwards the legacy file is gone, the folder holds one archive, and PhotoData's
        // documentUri points to it.
        assertEquals(my.findFile("p.yla").getUri(), b.getPhotoData().documentUri);
    }

    @Test
    public void backIsSwallowedWhileBusy() throws Exception {
        ValdeRoActivity a = start(SaveMode.DIRECT, true);
        next(a);
        assertTrue(busy(a));
        // While a save runs, back must not finish the activity; once the save is done, back does
        // finish it.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        await(() -> saved(a));
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void refusedFolderResultCodesAndSignals() throws Exception {
        ValdeRoActivity a = start(SaveMode.DOCUMENT, true);
        next(a);
        answerTree(a, Activity.RESULT_CANCELED, null);
        idle();
        // A refused folder must leave no progress, no result and no toast.
        assertFalse(busy(a) || saved(a) || ShadowToast.getLatestToast() != null);
        List<Integer> heard = new ArrayList<>();
        ActivityResultDispatcher d = new ActivityResultDispatcher(7);
        d.start(eraser(a), new Intent("x"), (code, data) -> {
            heard.add(code);
            return Unit.INSTANCE;
        });
        // The dispatcher is registered for code 7. Code 8 is ignored, the first code-7 result (2)
        // is delivered, and the second one (3) is not.
        d.onActivityResult(8, 1, null, null);
        d.onActivityResult(7, 2, null, null);
        d.onActivityResult(7, 3, null, null);
        Signal<Integer> s = new Signal<>();
        s.addOnce(heard::add);
        // addOnce hears only the first dispatch, while add hears both, negated; so 5, -5 and -6
        // follow the 2.
        s.add(v -> heard.add(-v));
        s.dispatch(5);
        s.dispatch(6);
        assertEquals(List.of(2, 5, -5, -6), heard);
    }
}
