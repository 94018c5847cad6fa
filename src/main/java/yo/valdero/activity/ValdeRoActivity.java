/*
 * Starts the editor from either a .yla archive named by the intent's data or a photo taken or
 * picked through PhotoLandscapeHelper's chooser, then adds SkyEraserFragment. The fragment calls
 * requestPhotoData, which reuses a loaded photo or loads one on a single background thread. The
 * result is posted back to the main thread, where deliver stores it here and in the shared
 * PhotoViewModel. Load failures hide the progress overlay and report through the view model's
 * onError or a memory dialog. setParam gathers extras into one result intent.
 */
package yo.valdero.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import capture.CaptureResult;
import holder.PhotoDataHolder;
import host.Host;
import logging.Logger;
import photo.PhotoData;
import photo.PhotoLandscapeHelper;
import photostate.PhotoDataError;
import rs.lib.mp.event.EventListener;
import toast.ToastLength;
import valdero.fragment.Callbacks;
import valdero.fragment.SkyEraserFragment;
import valdero.fragment.ValdeRoFragment;
import viewmodel.PhotoViewModel;
import yo.app.R;
import yo.lib.android.view.ProgressView;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeManifest;
import yo.valdero.mp.core.NotEnoughMemoryException;

/**
 * Hosts the editor screen: gets a photo (camera or picker) or opens the .yla landscape given as
 * the intent's data, loads it off the main thread for the fragment, and keeps the screen's result.
 */
public class ValdeRoActivity extends AppCompatActivity implements PhotoDataHolder, Callbacks {
    private static final String TAG = "ValdeRoActivity";
    /**
     * The chooser's request code. onActivityResult returns for any other code once super has
     * handled it.
     */
    private static final int REQUEST_CAPTURE = 100;

    /**
     * A single thread, so loads run one at a time in the order requested. It is shut down in
     * onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** One instance for the chooser and its result: it keeps the camera's output uri. */
    private PhotoLandscapeHelper helper;
    /**
     * Written only on the main thread; background loads post their result through mainHandler
     * before deliver stores it.
     */
    private PhotoData photoData;
    private ProgressView progressView;
    /**
     * Created by the first setParam and then reused, so every parameter set on this screen ends up
     * in one result.
     */
    private Intent resultIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Host.getInstance().setContext(this);
        setContentView(R.layout.activity_valdero);
        progressView = findViewById(R.id.progress_view);
        helper = new PhotoLandscapeHelper(this);

        Uri data = getIntent().getData();
        // Only a path ending in .yla opens as a landscape; any other data, or none, goes to the
        // chooser. The check runs again on recreation, because photoData is not kept in the
        // bundle.
        if (data != null && data.getPath() != null && data.getPath().endsWith(".yla")) {
            try {
                photoData = openLandscape(data);
            } catch (IOException e) {
                Logger.error(TAG, "onCreate: can't open %s: %s", data, e);
                finish();
                return;
            }
            // On recreation, the fragment manager restores the existing fragment, so adding one
            // here would stack a second editor.
            if (savedInstanceState == null) showEditor();
        } else if (savedInstanceState == null) {
            try {
                startActivityForResult(helper.createCameraChooserIntent(), REQUEST_CAPTURE);
            } catch (Exception e) {
                Logger.error(TAG, "onCreate: can't start the chooser: %s", e);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    private PhotoData openLandscape(Uri uri) throws IOException {
        LandscapeInfo li = new LandscapeInfo(uri.toString());
        li.setManifest(LandscapeManifest.parse(readManifestJson(uri)));
        PhotoData data = new PhotoData();
        data.landscapeInfo = li;
        data.isReadOnly = false;
        // Only a content uri gets documentUri; a file uri stays reachable through
        // LandscapeInfo.getLocalPath.
        if ("content".equals(uri.getScheme())) {
            data.documentUri = uri;
        }
        Logger.log(TAG, "openLandscape: %s", data);
        return data;
    }

    private String readManifestJson(Uri uri) throws IOException {
        // A file uri opens as a ZipFile with direct entry lookup. Any other scheme is streamed
        // through the content resolver and scanned entry by entry.
        if ("file".equals(uri.getScheme())) {
            try (ZipFile zip = new ZipFile(uri.getPath())) {
                ZipEntry entry = zip.getEntry("landscape.ywlj");
                if (entry == null) throw new IOException("No landscape.ywlj in " + uri);
                return readText(zip.getInputStream(entry));
            }
        }
        InputStream input = getContentResolver().openInputStream(uri);
        if (input == null) throw new IOException("Can't open " + uri);
        try (ZipInputStream zis = new ZipInputStream(input)) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // readText leaves zis open, so the try block closes it along with the underlying
                // input.
                if ("landscape.ywlj".equals(entry.getName())) return readText(zis);
            }
        }
        // Reached when the stream ends without that entry; a stream that is not a zip yields no
        // entries and also lands here.
        throw new IOException("No landscape.ywlj in " + uri);
    }

    /** Reads to the end of the stream (of a zip entry), leaving it open. */
    private static String readText(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = input.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private void showEditor() {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, new SkyEraserFragment())
                .commit();
    }

    /**
     * Super runs first for every code: it hands fragments their own results and lets the
     * fragment transaction below be committed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) return;

        // A null data intent, as a camera result may give, is replaced with an empty capture
        // intent, so the helper always receives an Intent.
        CaptureResult result = helper.handleActivityResult(requestCode, resultCode,
                data != null ? data : new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        Uri uri = result.getUri();
        if (!result.isValid() || uri == null) {
            Logger.log(TAG, "onActivityResult: no photo, finishing");
            finish();
            return;
        }

        LandscapeInfo li = result.getLandscapeInfo();
        if (li == null) {
            // A camera result: the same new landscape as a picked photo gets.
            li = new LandscapeInfo("#temp");
            LandscapeManifest manifest = new LandscapeManifest();
            manifest.setType("picture");
            manifest.getDefaultView().setOutlineBlurRequired(true);
            li.setManifest(manifest);
        }
        // Drops the last extension: the segment sky.photo.jpg gives sky.photo. A name like .jpg
        // has dot 0 and is kept whole.
        String name = uri.getLastPathSegment();
        if (name != null) {
            int dot = name.lastIndexOf('.');
            li.getManifest().setName(dot > 0 ? name.substring(0, dot) : name);
        }

        // Replaces any earlier data with only the uri and the landscape; the photo itself is
        // loaded through requestPhotoData.
        PhotoData picked = new PhotoData();
        picked.uri = uri;
        picked.landscapeInfo = li;
        photoData = picked;
        Logger.log(TAG, "onActivityResult: %s", photoData);
        showEditor();
    }

    @Override
    public PhotoData getPhotoData() {
        return photoData;
    }

    @Override
    public void requestPhotoData(int forcedOrientation, boolean useCache, EventListener<PhotoData> callback) {
        PhotoData data = photoData;
        // The cache is used only when it is asked for and a photo is present and not stale.
        // Otherwise the current photoData, possibly null, goes to the helper to load.
        if (useCache && data != null && data.photo != null && !data.isStale()) {
            deliver(data, callback);
            return;
        }
        // Results and errors are posted through mainHandler, so the callback, the fields and the
        // views are touched only on the main thread.
        executor.execute(() -> {
            try {
                PhotoData loaded = helper.loadPhotoOrLandscape(data);
                mainHandler.post(() -> deliver(loaded, callback));
            } catch (NotEnoughMemoryException e) {
                Logger.error(TAG, "requestPhotoData: %s", e);
                mainHandler.post(() -> {
                    hideProgress();
                    ValdeRoFragment.showNotEnoughMemoryDialog(this);
                });
            } catch (Throwable e) {
                Logger.error(TAG, "requestPhotoData: %s", e);
                mainHandler.post(() -> onLoadError());
            }
        });
    }

    private void deliver(PhotoData data, EventListener<PhotoData> callback) {
        photoData = data;
        // PhotoViewModel.onLandscapeSaved needs this data, so a save started before the first
        // delivery fails its null check.
        getViewModel().photoData = data;
        callback.onEvent(data);
    }

    /** A failed load ends the progress the fragment showed for it; else it stays and swallows back. */
    private void hideProgress() {
        progressView.setVisibility(View.GONE);
    }

    private void onLoadError() {
        hideProgress();
        PhotoViewModel viewModel = getViewModel();
        // No message is shown when no fragment has set onError.
        if (viewModel.onError != null) {
            viewModel.onError.invoke(new PhotoDataError(i18n.Translator.get("Can't load the photo"), ToastLength.LONG));
        }
    }

    private PhotoViewModel getViewModel() {
        // ViewModelProviders.of(this) scopes the instance to this activity, so it survives
        // configuration changes and every call returns the same one.
        return ViewModelProviders.of(this).get(PhotoViewModel.class);
    }

    public ProgressView getProgressView() {
        return progressView;
    }

    @Override
    public void setParam(String name, Object value) {
        if (resultIntent == null) resultIntent = new Intent();
        // Booleans and integers keep their type. Any other value, null included, is stored as its
        // String.valueOf text, so null becomes "null".
        if (value instanceof Boolean) {
            resultIntent.putExtra(name, (Boolean) value);
        } else if (value instanceof Integer) {
            resultIntent.putExtra(name, (Integer) value);
        } else {
            resultIntent.putExtra(name, String.valueOf(value));
        }
        // Set again after every change, so the result always carries every parameter set so far.
        setResult(RESULT_OK, resultIntent);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The fragment handles back first; default handling runs only when the fragment does not
        // consume it.
        if (fragment instanceof ValdeRoFragment && ((ValdeRoFragment) fragment).handleBack()) return;
        super.onBackPressed();
    }
}
