/*
 * Base fragment for screens that edit a photo held by the host activity. It fetches or reuses the
 * photo data, shows progress while work runs, and drives the landscape save flow. Saving runs from
 * saveLandscapeWithMode, optionally through the storage permission request and its result
 * callback, into saveLandscape; that either notifies the view model at once or runs
 * LandscapeSaver, whose OK result may first trigger a storage migration. Progress follows the view
 * model's progressEvent and the loader's live data, using the activity's progress view or else a
 * ProgressDialog. onCreate must run before most methods, because it creates the view model
 * binding, the handler and the loader.
 */
package valdero.fragment;

import landscape.LandscapeSaver;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import toast.ToastLength;

import photostate.PhotoDataError;
import photostate.PhotoDataState;
import holder.PhotoDataHolder;
import logging.Logger;
import photo.PhotoData;
import viewmodel.PhotoViewModel;
import checks.Preconditions;

import java.util.Map;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import yo.app.R;
import yo.lib.android.view.ProgressView;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.valdero.activity.ValdeRoActivity;
import yo.valdero.ui.view.TransientNotification;

/**
 * Subclasses supply the toolbar title and the cache choice for photo requests. The constructor
 * argument becomes the log tag.
 */
public abstract class ValdeRoFragment extends Fragment {
    /**
     * Created in onCreate and nulled in onDestroy. The migration steps dereference it, so a save
     * must finish within that span.
     */
    private loader.PhotoDataLoader photoDataLoader;
    protected final String logTag;
    private PhotoViewModel viewModel;
    /**
     * The loader publishes its state here; each state's loading flag shows or hides progress.
     */
    private androidx.lifecycle.MutableLiveData<PhotoDataState> photoDataLiveData;
    /**
     * Shared with landscapeSaver, which receives activity results through the onActivityResult
     * forwarding below.
     */
    private result.ActivityResultDispatcher activityResultDispatcher;
    private final LandscapeSaver landscapeSaver;
    private boolean saveOnExit;
    private boolean landscapeUpdated;
    /**
     * Kept as a field so the same listener instance can be removed in onHiddenChanged and
     * onDestroy.
     */
    private rs.lib.mp.event.EventListener<Boolean> progressListener = inProgress -> {
        ValdeRoFragment.this.onProgressChanged(inProgress);
    };
    private ProgressView progressView;
    private View hintView;
    /**
     * Time the latest hint was shown, reset to 0 by hideHint. HideHintTask compares against it to
     * skip outdated hides.
     */
    private long hintShownTime;
    private Handler handler;
    private boolean finishOnExit;
    /**
     * Only one request is tracked; a second requestPermission before a result replaces it, and the
     * first callback is then never called.
     */
    private PermissionRequest pendingPermission;
    /**
     * Non-null only while a dialog is showing, which keeps showProgressDialog from stacking
     * dialogs.
     */
    private ProgressDialog progressDialog;
    private boolean restored;
    /**
     * The three Kotlin function fields are created once, so each bindViewModel call hands the view
     * model the same instances.
     */
    private final Function0<Unit> saveAction = () -> ValdeRoFragment.this.saveLandscapeAction();
    private final Function1<PhotoDataError, Unit> errorListener = error -> {
        return ValdeRoFragment.this.onPhotoDataErrorAction(error);
    };
    private final Function1<Boolean, Unit> landscapeChangedListener = updated -> {
        return ValdeRoFragment.this.onLandscapeUpdated(updated);
    };

    /**
     * Non-cancelable notice; the OK button's handler is empty, so the click only dismisses the
     * dialog.
     */
    public static void showNotEnoughMemoryDialog(Activity activity) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        builder.setMessage(i18n.Translator.get("Not enough memory.")
                + "\n"
                + i18n.Translator.get("Editing is not available."));

        builder.setCancelable(false);
        builder.setPositiveButton("OK", (dialog, which) -> onOkClicked(dialog, which));
        builder.show();
    }

    private void showPhotoDataError(PhotoDataError e) {
        // Maps the error's length to a Toast duration constant.
        int duration = ToastLength.toDuration(e.length);
        Toast.makeText(getLifecycleActivity(), e.text, duration).show();
    }

    /**
     * Looks up the migrated entry keyed by the landscape id. Without an entry the photo data is
     * left unchanged; with one, documentUri points at the migrated target. getPhotoData must not
     * be null here, since its landscapeInfo is read directly.
     */
    private void updatePhotoUriAfterMigration() {
        PhotoData photoData = getPhotoData();
        Map<String, storage.StorageMigration.Entry> srcMap = photoDataLoader.getMigratedEntries();
        String landscapeId = photoData.landscapeInfo.getId();
        if (!srcMap.containsKey(landscapeId)) return;
        Uri uri = srcMap.get(landscapeId).target.getUri();
        Logger.log(this.logTag, "updatePhotoDataUriAfterMigration: setting document path to %s", uri.toString());
        photoData.documentUri = uri;
    }

    public ValdeRoFragment(String name) {
        this.logTag = name;
        this.activityResultDispatcher = new result.ActivityResultDispatcher(11);
        this.landscapeSaver = new LandscapeSaver(this, this.activityResultDispatcher);
    }

    private static void onOkClicked(DialogInterface dialog, int which) {
    }

    private static void onCancelClicked(DialogInterface dialog, int which) {
    }
    /**
     * Retry restarts the same permission request; the dialog arguments are not used.
     */
    private void onPermissionRetry(final boolean edit, DialogInterface dialog, int which) {
        requestStoragePermission(edit);
    }

    private Unit saveLandscapeAction() {
        this.saveLandscape(true);
        return null;
    }

    private Unit onPhotoDataErrorAction(PhotoDataError err) {

        showPhotoDataError(err);
        return null;
    }

    /**
     * Only a true update has an effect: it sets the host parameter and the local flag, then ends
     * progress. A false value is ignored.
     */
    private Unit onLandscapeUpdated(Boolean updated) {
        if (updated) {

            getCallbacks().setParam("param_landscape_updated", true);
            this.setLandscapeUpdated(true);
            this.finishProgress();
        }
        return null;
    }

    private void onProgressChanged(Boolean inProgress) {
        if(inProgress) {
            this.showProgress();
        } else {
            this.hideProgress();
        }
    }

    /**
     * Mirrors the loader's loading flag onto the progress UI.
     */
    private void onPhotoDataStateChanged(PhotoDataState dataState) {
        if(dataState.loading) {
            this.showProgress();
        } else {
            this.hideProgress();
        }
    }

    /**
     * The URI is updated before notifying, so the view model sees the migrated document location.
     */
    private void onMigrationFinished(final boolean edit, Object result) {
        updatePhotoUriAfterMigration();
        notifyLandscapeSaved(edit);
    }

    /**
     * Posted to the handler from onViewCreated, so it runs after view setup returns.
     */
    private void loadPhotoDataLater() {
        this.loadPhotoData();
    }

    /**
     * Keeps the code, permission and callback of the request awaiting a system result.
     */
    private class PermissionRequest {
        private int requestCode;
        private PermissionCallback callback;
        private final String permission;

        public PermissionRequest(int requestCode, PermissionCallback callback, String permission) {
            this.callback = callback;
            this.requestCode = requestCode;
            this.permission = permission;
        }
    }

    private void onPhotoRequestFinished(PhotoData photoData) {
        Logger.log(logTag, "onRequestFinished");
        onPhotoDataLoaded(photoData);
    }

    /**
     * Only Result.OK counts as success; any other result ends the save without feedback.
     */
    private void onSaveResult(final boolean edit, LandscapeSaver.Result result) {
        boolean success = result == LandscapeSaver.Result.OK;
        this.saveLandscapeIfAllowed(success, edit);
    }

    /**
     * A denial shows the explanation dialog, whose Retry loops back to requestStoragePermission. A
     * grant continues to saveLandscape.
     */
    private void onPermissionResult(final boolean edit, boolean success) {
        if (!success) {
            this.showPermissionDialog(edit);

            return;
        }

        saveLandscape(edit);
    }


    /**
     * Hides only the hint it was scheduled for. Example: hint A is shown at t=1000 with a 3000 ms
     * duration, then hint B at t=2000. When A's task runs at t=4000, hintShownTime is 2000, not
     * 1000, so B stays visible.
     */
    private class HideHintTask implements Runnable {
        private long time;

        private HideHintTask(long time) {
            this.time = time;
        }

        @Override
        public void run() {
            if (hintShownTime != time) return;
            if (hintView == null) return;

            hideHint();
        }
    }

    /**
     * Does nothing when the host holds no photo data; otherwise it reports the held data as
     * loaded.
     */
    private void loadPhotoData() {
        PhotoData photoData = getPhotoData();
        if(photoData == null) return;
        onPhotoDataLoaded(photoData);
    }

    /**
     * Nothing happens when not granted. When migration is needed, the one-shot listener is added
     * before startMigration so the finish event is not missed.
     */
    private void saveLandscapeIfAllowed(boolean granted, boolean edit) {
        if (!granted) return;
        if (storage.StorageMigration.isMigrationNeeded(getLifecycleActivity())) {
            photoDataLoader.onMigrationFinished.addOnce(it -> onMigrationFinished(edit, it));
            photoDataLoader.startMigration();
        } else {
            notifyLandscapeSaved(edit);
        }
    }

    /**
     * In direct save mode the saver is skipped. Otherwise the one-shot result listener is added
     * before start, so a result delivered during start still arrives.
     */
    private void saveLandscape(final boolean edit) {
        if (config.AppConfig.saveMode.isDirect()) {
            notifyLandscapeSaved(edit);
            return;
        }
        this.landscapeSaver
                .onResult
                .addOnce(it -> {
                    onSaveResult(edit, it);
                });
        this.landscapeSaver.start(LandscapeSaver.Action.SAVE_LANDSCAPE);
    }

    /**
     * Last step of every save path; the view model decides what follows.
     */
    private void notifyLandscapeSaved(boolean edit) {
        viewModel.onLandscapeSaved();
    }

    /**
     * Uses request code 11 for the write-storage permission.
     */
    private void requestStoragePermission(final boolean edit) {
        this.requestPermission(
                (granted) -> this.onPermissionResult(edit, granted),
                "android.permission.WRITE_EXTERNAL_STORAGE",
                11);
    }

    /**
     * Needs getView() to be non-null and an AppCompatActivity host, so it runs at the end of
     * onViewCreated. It also enables the options menu.
     */
    private void setupToolbar() {
        Toolbar toolbar = getView().findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getLifecycleActivity();
        activity.setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new navigation.BackClickListener(getLifecycleActivity()));
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        this.setHasOptionsMenu(true);
    }

    protected boolean isSaveOnExit() {
        return this.saveOnExit;
    }

    /**
     * Cancel only closes the dialog, which ends the save flow. Retry restarts the permission
     * request with the same edit flag.
     */
    public void showPermissionDialog(final boolean edit) {
        AlertDialog.Builder adb = new AlertDialog.Builder(getLifecycleActivity());
        String title = i18n.Translator.get(i18n.Translator.get("New landscape"));
        adb.setMessage(i18n.Translator.get("YoWindow requires a permission to store the landscape before using it."))
                .setCancelable(true)
                .setTitle(title)
                .setNegativeButton(i18n.Translator.get("Cancel"), (dialog, which) ->  onCancelClicked(dialog, which))
                .setPositiveButton(i18n.Translator.get("Retry"), (dialog, which) ->  onPermissionRetry(edit, dialog, which));

        AlertDialog alertDialog = adb.create();
        alertDialog.show();
    }

    /**
     * A duration of -1 means the hint is never hidden by a timer, because only positive durations
     * schedule HideHintTask.
     */
    protected void showHint(ViewGroup toaster, final String message) {
        showHintInternal(toaster, message, false, -1);
    }

    protected LandscapeInfo getLandscapeInfo() {
        // Throws NullPointerException if the host holds no photo data, or if landscapeInfo is
        // null.
        return Objects.requireNonNull(getPhotoData().landscapeInfo);
    }

    protected void showHintWithDuration(ViewGroup toaster, final String message, long durationMs) {
        showHintInternal(toaster, message, false, durationMs);
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Replaces any current hint and reuses the toaster's first child as the notification view,
     * inflating one only when the toaster is empty. The style follows error at animation start,
     * and the view becomes visible when the fade-in ends.
     */
    protected void showHintInternal(ViewGroup toaster, final String message, boolean error, long durationMs) {
        Logger.debug(logTag, "showHint: message=%s", message);
        if (hintView != null) {
            hideHint();
        }

        Activity activity = getLifecycleActivity();
        // Checked after hideHint, so a detached fragment still clears the old hint but shows
        // nothing new.
        if (activity == null) return;

        TransientNotification hintView = null;
        if (toaster.getChildCount() == 0) {
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            hintView = (TransientNotification) inflater.inflate(R.layout.view_transient_notification, toaster, false);
            toaster.addView(hintView);
        } else {
            hintView = (TransientNotification) toaster.getChildAt(0);
        }

        TextView textView = hintView.findViewById(R.id.message);
        textView.setText(message);
        // Assigns the field; the local variable of the same name shadows it above.
        this.hintView = hintView;
        Animation animation = AnimationUtils.loadAnimation(hintView.getContext(), R.anim.fade_in);
        animation.setDuration(500);
        animation.setInterpolator(new LinearInterpolator());
        TransientNotification finalHintView = hintView;
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                if (error) {
                    finalHintView.applyErrorStyle();
                } else {
                    finalHintView.applyNormalStyle();
                }
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                finalHintView.setVisibility(View.VISIBLE);
            }

        });
        hintView.startAnimation(animation);
        hintShownTime = System.currentTimeMillis();
        if (durationMs > 0) {
            // Relies on the handler created in onCreate. The captured timestamp lets later hints
            // cancel this hide.
            handler.postDelayed(new HideHintTask(hintShownTime), durationMs);
        }
    }

    /**
     * Returns null when the host does not implement Callbacks. onLandscapeUpdated calls it without
     * a check, so a host sending landscape updates must implement it.
     */
    public Callbacks getCallbacks() {
        if (getLifecycleActivity() instanceof Callbacks) {
            return (Callbacks) getLifecycleActivity();
        }
        return null;
    }

    /**
     * Returns null when the fragment is detached or the host is not a PhotoDataHolder.
     */
    protected PhotoData getPhotoData() {
        Activity activity = getLifecycleActivity();
        if (activity == null) return null;
        if (!(activity instanceof PhotoDataHolder)) return null;
        return ((PhotoDataHolder) activity).getPhotoData();
    }

    /**
     * Prefers the activity's progress view; the dialog is used only when no progress view was
     * found in onAttach.
     */
    protected void showProgress() {
        Logger.log(logTag, "showProgress");
        if(progressView != null) {
            showProgressView();
        } else {
            showProgressDialog();
        }
    }

    protected ValdeRoActivity getValdeRoActivity() {
        return (ValdeRoActivity) getLifecycleActivity();
    }

    /**
     * No-op when detached or when a dialog is already showing.
     */
    protected void showProgressDialog() {
        Context context = getLifecycleActivity();
        if (context == null || progressDialog != null) {
            return;
        }

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(i18n.Translator.get("Please wait..."));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    /**
     * A null activity casts without error and returns null. A host of the wrong type rethrows the
     * ClassCastException with the host's class name.
     */
    public synchronized PhotoDataHolder getDataHolder() {
        try {
            return (PhotoDataHolder) getLifecycleActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getLifecycleActivity().getClass().getName() + " must implement ValdeRoDataHolder");
        }
    }

    protected void showProgressView() {
        if (progressView == null) {
            return;
        }

        progressView.setVisibility(View.VISIBLE);
        ProgressBar bar = progressView.findViewById(R.id.progress_bar);
        bar.setIndeterminate(true);
        TextView messageTextView = progressView.findViewById(R.id.progress_text);
        messageTextView.setText(i18n.Translator.get("Please wait..."));
    }

    protected abstract String getToolbarTitle();

    protected PhotoViewModel getViewModel() {
        return this.viewModel;
    }

    protected void updateToolbarTitle() {
        AppCompatActivity activity = (AppCompatActivity) getLifecycleActivity();
        if (activity == null || activity.getSupportActionBar() == null) {
            return;
        }

        activity.getSupportActionBar().setTitle(getToolbarTitle());
    }

    /**
     * Returns true, consuming back, while the progress view is visible. A cancellable view model
     * is cancelled but false is still returned, so back proceeds as normal.
     */
    public boolean handleBack() {
        if (isProgressViewVisible()) return true;
        if (viewModel.isCancellable()) {
            viewModel.cancel();
            return false;
        }
        return false;
    }

    protected boolean useDarkStatusBar() {
        return false;
    }

    public boolean isLandscapeUpdated() {
        return this.landscapeUpdated;
    }

    public abstract boolean useCachedPhotoData();

    /**
     * The timestamp is reset first, so pending HideHintTasks do nothing even when no hint is
     * present. The field is cleared at once while the fade-out runs on the local reference.
     */
    protected void hideHint() {
        hintShownTime = 0;
        if (hintView == null) {
            return;
        }

        Logger.debug(logTag, "hideToast");
        View view = hintView;
        Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_out);
        animation.setDuration(500);
        animation.setInterpolator(new LinearInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.INVISIBLE);
            }
        });
        view.startAnimation(animation);
        hintView = null;
    }

    /**
     * The dialog is dismissed in both branches, so a dialog shown while progressView was null
     * still closes.
     */
    protected void hideProgress() {
        Logger.log(logTag, "hideProgress");
        if (progressView != null) {
            hideProgressView();
        }

        dismissProgressDialog();
    }

    protected void dismissProgressDialog() {
        if (progressDialog == null) {
            return;
        }

        // Clearing the field lets the next showProgressDialog create a new dialog.
        progressDialog.cancel();
        progressDialog = null;
    }

    protected void hideProgressView() {
        if (progressView == null) {
            return;
        }
        progressView.setVisibility(View.GONE);
    }

    protected boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    protected boolean isProgressViewVisible() {
        if (progressView == null) {
            return false;
        }

        return progressView.getVisibility() == View.VISIBLE;
    }

    public boolean isRestored() {
        return restored;
    }

    /**
     * Rerun on each unhide. The three assignments simply overwrite; the listener is added again
     * after onHiddenChanged removed it.
     */
    protected void bindViewModel() {
        this.viewModel.progressEvent.add(this.progressListener);
        this.viewModel.onError = this.errorListener;
        this.viewModel.onLandscapeUpdated = this.landscapeChangedListener;
        this.viewModel.onSaveLandscape = this.saveAction;
    }

    protected void finishProgress() {
        this.hideProgress();
    }

    public void onPhotoDataLoaded(PhotoData photoData) {
        Logger.log(logTag, "onPhotoDataLoaded");
        this.hideProgress();
    }

    /**
     * Does nothing unless the subclass opts in through useDarkStatusBar; the argument then picks
     * the style.
     */
    public void updateStatusBar(boolean useDarkStatusBar) {
        if (!this.useDarkStatusBar()) {
            return;
        }

        FragmentActivity activity = this.getLifecycleActivity();
        statusbar.StatusBarHelper.apply(activity, (ViewGroup)activity.getWindow().getDecorView(), useDarkStatusBar, false);
    }

    /**
     * Below API 23 permissions are granted at install, and an already granted permission also
     * reports true at once. Otherwise the request is stored and the answer comes back through
     * onRequestPermissionsResult.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestPermission(PermissionCallback callback, String permission, int code) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // permission already granted at install time
            callback.onResult(true);
            return;
        }
        Activity activity = getLifecycleActivity();
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onResult(true);
            return;
        }
        pendingPermission = new PermissionRequest(code, callback, permission);
        requestPermissions(new String[]{permission}, code);
    }

    /**
     * Hook for subclasses, called from onDestroyView before progress is hidden.
     */
    protected void recycleResources() {
        Logger.debug(this.logTag, "recycle");
    }

    public final void requestPhotoDataDefault() {
        // Orientation 0 is passed as the default value.
        this.requestPhotoData(0);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Routes results to the dispatcher, and through it to LandscapeSaver.
        this.activityResultDispatcher.onActivityResult(requestCode, resultCode, data, null);
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a ValdeRoActivity. A null progress view makes progress fall back to a
        // dialog.
        this.progressView = ((ValdeRoActivity)this.requireActivity()).getProgressView();
    }

    /**
     * The view model is scoped to the activity, so fragments of one host share it. It must exist
     * before bindViewModel. restored is true only when an earlier onSaveInstanceState stored
     * extra_restored.
     */
    public void onCreate(Bundle state) {
        super.onCreate(state);
        Logger.debug(this.logTag, "onCreate: state=%s", state);
        this.viewModel = ViewModelProviders.of(this.requireActivity()).get(PhotoViewModel.class);
        this.bindViewModel();
        this.handler = new Handler();
        Bundle args = getArguments();
        if (args != null) {
            this.saveOnExit = args.getBoolean("arg_save_on_exit", false);
            this.finishOnExit = args.getBoolean("arg_finish_on_exit", false);
        }
        this.restored = state != null && state.getBoolean("extra_restored", false);
        this.photoDataLiveData = new livedata.EventLiveData<>();
        // Observed with the fragment as lifecycle owner, so updates stop once the fragment is
        // destroyed.
        this.photoDataLiveData.observe(this, dataState -> {
            onPhotoDataStateChanged(dataState);
        });
        this.photoDataLoader = new loader.PhotoDataLoader();
        this.photoDataLoader.setStateLiveData(this.photoDataLiveData);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.sky_eraser_forward, menu);
    }

    /**
     * Disposes the dispatcher and loader, and removes the listener added in bindViewModel.
     */
    public void onDestroy() {
        Logger.debug(this.logTag, "onDestroy");
        this.activityResultDispatcher.dispose();
        this.photoDataLoader.dispose();
        this.photoDataLoader = null;
        this.viewModel.progressEvent.remove(this.progressListener);
        super.onDestroy();
    }

    public void onDestroyView() {
        Logger.debug(this.logTag, "onDestroyView");
        this.recycleResources();
        this.hideProgress();
        super.onDestroyView();
    }

    public void onHiddenChanged(boolean hidden) {
        Logger.debug(this.logTag, "onHiddenChanged: hidden=%s", hidden);
        super.onHiddenChanged(hidden);
        // Hidden fragments stop reacting to progress; unhiding rebinds and refreshes the title.
        if (hidden) {
            this.viewModel.progressEvent.remove(this.progressListener);
        } else {
            this.bindViewModel();
            this.updateToolbarTitle();
        }
    }

    /**
     * Results for another permission or request code are ignored. Only the first grant result is
     * read, because one permission is requested at a time. The pending request is cleared after
     * its callback runs.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (pendingPermission == null) return;
        if (!Preconditions.contains(permissions, pendingPermission.permission)) return;
        if (pendingPermission.requestCode != requestCode) return;

        boolean isGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
        pendingPermission.callback.onResult(isGranted);
        pendingPermission = null;
    }

    public void onResume() {
        super.onResume();
        Logger.log(this.logTag, "onResume");
    }

    public void onSaveInstanceState(Bundle outState) {
        Logger.debug(this.logTag, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        outState.putBoolean("extra_restored", true);
    }

    public void onStart() {
        super.onStart();
        Logger.log(this.logTag, "onStart");
        this.updateToolbarTitle();
    }

    public void onStop() {
        Logger.log(this.logTag, "onStop");
        super.onStop();
    }

    /**
     * Missing or stale data triggers a fresh request with progress. Otherwise the held data is
     * handled in a posted task after this method returns. The status bar and toolbar are set up in
     * both cases.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        boolean needsData = this.isPhotoDataMissing();
        Logger.log(this.logTag, "onViewCreated: requiresPhotoData=%b", needsData);
        if (needsData) {
            this.requestPhotoDataDefault();
        } else {
            handler.post(this::loadPhotoDataLater);
        }

        FragmentActivity activity = this.getLifecycleActivity();

        statusbar.StatusBarHelper.apply(activity,
                ((ViewGroup) activity.getWindow().getDecorView()),
                this.useDarkStatusBar(),
                false);

        this.setupToolbar();
    }

    /**
     * Shows progress before asking the holder. onPhotoRequestFinished then hides it through
     * onPhotoDataLoaded.
     */
    public void requestPhotoData(int forcedOrientation) {
        Logger.log(logTag, "requestPhotoData");
        this.showProgress();
        final boolean useCache = this.useCachedPhotoData();
        PhotoDataHolder photoDataHolder = this.getDataHolder();
        photoDataHolder.requestPhotoData(forcedOrientation, useCache, photoData -> onPhotoRequestFinished(photoData));
    }

    /**
     * True when there is no data, the data is stale, or it has no photo.
     */
    protected boolean isPhotoDataMissing() {
        PhotoData photoData = this.getPhotoData();
        return photoData == null || photoData.isStale() || photoData.photo == null;
    }

    /**
     * When skipPermissionRequest is set, the save goes straight to saveLandscape without asking
     * for storage permission.
     */
    protected void saveLandscapeWithMode(final boolean edit) {
        boolean allowOldWay = config.AppConfig.skipPermissionRequest;
        if (allowOldWay) {
            this.saveLandscape(edit);
            return;
        }
        this.requestStoragePermission(edit);
    }

    protected void setLandscapeUpdated(boolean isUpdated) {
        this.landscapeUpdated = isUpdated;
    }

    protected boolean isFinishOnExit() {
        return this.finishOnExit;
    }

    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    /**
     * Receives whether the requested permission was granted.
     */
    public interface PermissionCallback {
        void onResult(boolean success);
    }

}
