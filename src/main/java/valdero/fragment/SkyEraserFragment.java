/*
 * Creating the view wires every tool button to one click handler and hands the DrawingView a
 * callback that shows or hides hints. Loaded photo data is shown once the view has a layout, and
 * the view gets a copy of the mask. Tool clicks and Next do nothing until the view has a photo.
 * Next commits any pending sky-colour selection, stores a copy of the result mask in the photo
 * data and saves the landscape.
 */
package valdero.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import bitmaps.BitmapUtils;
import i18n.Translator;
import logging.Logger;
import photo.PhotoData;
import yo.app.R;
import yo.valdero.core.DrawingView;

/**
 * The sky eraser screen: the photo in a DrawingView and a button for each of its tools. Next
 * saves the landscape with the erased sky as its mask.
 */
public class SkyEraserFragment extends ValdeRoFragment {
    /**
     * onButtonClick picks the tool by id, so a new button needs an id here and a case in that
     * switch.
     */
    private static final int[] BUTTON_IDS = {
            R.id.red_pen, R.id.blue_pen, R.id.sky_color, R.id.apply, R.id.undo, R.id.reset};

    private DrawingView drawingView;
    private ViewGroup toaster;

    public SkyEraserFragment() {
        super("SkyEraserFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sky_eraser, container, false);
        drawingView = view.findViewById(R.id.drawing_view);
        toaster = view.findViewById(R.id.toaster);
        drawingView.setColorKillerUiCallback(new UiCallback());
        for (int id : BUTTON_IDS) {
            // Every listed id must exist in the layout, because a missing view gives null here.
            view.findViewById(id).setOnClickListener(this::onButtonClick);
        }
        return view;
    }

    @Override
    protected String getToolbarTitle() {
        return Translator.get("Sky eraser");
    }

    @Override
    public boolean useCachedPhotoData() {
        // This tells the base class that this screen accepts cached photo data.
        return true;
    }

    /**
     * The view fits the photo to its own size, so the photo waits for the first layout.
     */
    @Override
    public void onPhotoDataLoaded(PhotoData photoData) {
        super.onPhotoDataLoaded(photoData);
        if (drawingView.isLaidOut()) {
            showPhoto(photoData);
            return;
        }
        drawingView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The listener is removed first, so later layout passes don't set the photo a
                // second time.
                v.removeOnLayoutChangeListener(this);
                showPhoto(photoData);
            }
        });
    }

    /**
     * setPhoto recycles the mask it is given, so it gets a copy.
     */
    private void showPhoto(PhotoData photoData) {
        Logger.log(logTag, "showPhoto: %s", photoData);
        drawingView.setContext(getLifecycleActivity());
        // A null mask stays null. Copying means photoData.mask stays usable after the view
        // recycles the bitmap it was given.
        Bitmap mask = photoData.mask == null ? null : BitmapUtils.copyBitmap(photoData.mask);
        drawingView.setPhoto(photoData.photo, mask);
    }

    private void onButtonClick(View button) {
        // Each tool needs the photo (the pens build the draw cache from it).
        if (!drawingView.hasPhoto()) return;

        switch (button.getId()) {
            case R.id.red_pen:
                drawingView.startRedPen();
                break;
            case R.id.blue_pen:
                drawingView.startBluePen();
                break;
            case R.id.sky_color:
                drawingView.startColorKillPixel();
                // Picking the colour needs a tap on the photo, so the hint tells the user where to
                // tap.
                showHint(toaster, Translator.get("Tap the sky"));
                break;
            case R.id.apply:
                // Apply does nothing while no sky colour has been picked.
                if (drawingView.hasColorKillMask()) {
                    drawingView.commitColorKill();
                    // The commit does not redraw; picking the pen it left on does.
                    drawingView.startRedPen();
                }
                break;
            case R.id.undo:
                drawingView.undo();
                break;
            case R.id.reset:
                drawingView.resetChanges();
                // The reset does not redraw; picking a pen does.
                drawingView.startRedPen();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item is left to the base class's handling.
        if (item.getItemId() != R.id.forward) {
            return super.onOptionsItemSelected(item);
        }
        // The click is consumed even without a photo, so no save starts while nothing is loaded.
        if (!drawingView.hasPhoto()) return true;

        // A picked but unapplied sky colour is committed first, so Next keeps it in the mask just
        // as Apply would.
        if (drawingView.hasColorKillMask()) {
            drawingView.commitColorKill();
        }
        // A new mutable copy with alpha is stored, and the view's own result bitmap stays with the
        // view.
        getPhotoData().mask = BitmapUtils.copyBitmap(drawingView.getResultMask());
        saveLandscapeWithMode(true);
        return true;
    }

    @Override
    protected void recycleResources() {
        super.recycleResources();
        // The view is recycled after the base class frees its resources.
        drawingView.recycle();
    }

    private class UiCallback implements DrawingView.ColorKillUiCallback {
        @Override
        public void onColorKillApplied() {
            // An applied colour ends the "Tap the sky" hint that was shown when the tool was
            // picked.
            hideHint();
        }

        /**
         * The remaining events need no reaction on this screen.
         */
        @Override
        public void onColorKillReset() {
        }

        @Override
        public void onMaskUpdated() {
        }

        @Override
        public void onPathCommitted() {
        }

        @Override
        public void onPathRejected() {
            // The hint depends on whether a colour mask exists. With one, the stroke should cover
            // the yellow sky; without one, a colour must be picked first.
            String hint = drawingView.hasColorKillMask()
                    ? "Draw over the yellow sky" : "Pick the sky colour first";
            showHintWithDuration(toaster, Translator.get(hint), 3000);
        }

        @Override
        public void onUndoStarted() {
        }

        @Override
        public void onUndoReset() {
        }

        @Override
        public void onUndoUnavailable() {
        }
    }
}
