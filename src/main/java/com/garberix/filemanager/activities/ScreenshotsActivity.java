/*
 * Shows the images in one folder as a swipeable full-screen pager that opens at the image whose
 * path arrives in the launch intent. onNewIntent installs a fresh adapter and starts
 * ListFilesTask, which resolves the path to its folder off the main thread, keeps the children
 * whose MIME type contains "image", sorts them and finds the start index; its main-thread half
 * copies them into the shared files list, refreshes the adapter and jumps to that page. The
 * adapter inflates each page and loadImage fills it through Glide. Menu actions work on the file
 * at the pager's current item, and EventBus events from the delete and wallpaper services show
 * messages or reload the list after a delete.
 */
package com.garberix.filemanager.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.garberix.filemanager.CleanApp;
import com.garberix.filemanager.R;
import com.garberix.filemanager.fragments.DialogCutInfoFragment;
import com.garberix.filemanager.fragments.DialogDeleteFilesFragment;
import com.garberix.filemanager.services.DeleteService;
import com.garberix.filemanager.services.SetWallpaperService;
import com.garberix.filemanager.storage.FileComparatorFactory;
import com.garberix.filemanager.storage.FileTools;
import com.garberix.filemanager.storage.IFile;
import com.garberix.filemanager.utils.Prefs;
import com.garberix.filemanager.utils.Tools;
import com.garberix.filemanager.view.TouchImageView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.HiddenFileFilter;

/**
 * Implements the page-change listener so the action bar title can follow the page the user swipes
 * to.
 */
public class ScreenshotsActivity extends AbstractFragmentActivity implements ViewPager.OnPageChangeListener {

    /**
     * Key for the image path, used both in the launch intent and in the saved instance state
     * bundle.
     */
    public static final String EXTRA_FILE = "com.garberix.filemanager.activities.ScreenshotsActivity.EXTRA_FILE";

    ViewPager viewPager;
    View emptyView;
    TextView emptyText;
    /**
     * Path from the latest intent, either a file or a folder; after a delete it is moved to a
     * neighbouring image, and it is matched against the listed paths to find the start page.
     */
    String filePath;

    LinearLayout loadingLayout;

    /**
     * The folder being listed, written by the background task.
     */
    IFile currentFile = null;
    /**
     * Start page found by the background task and read by showResults; it is not reset per load,
     * so it keeps its previous value when no listed path matches filePath.
     */
    int currentIndex = 0;
    /**
     * Volatile because the background task sets it; true from onPreExecute until showResults
     * finishes, and loadFiles ignores requests while it is set.
     */
    volatile boolean loading = false;

    /**
     * Backs the pager adapter; showResults replaces its contents in place only when a listing
     * succeeds, so a failed reload keeps the old pages.
     */
    protected ArrayList<IFile> files = new ArrayList<>();

    ScreenshotPagerAdapter pagerAdapter;

    /**
     * Launches the viewer for a path and applies an opening transition; finish applies the
     * matching closing pair.
     */
    public static void start(String path, Activity activity) {
        Intent intent = new Intent(activity, ScreenshotsActivity.class);
        intent.putExtra(EXTRA_FILE, path);
        activity.startActivity(intent);
        activity.overridePendingTransition(2130968595, 2130968596);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate and setContentView, because window features cannot be
        // requested once content exists; the overlay lets the action bar float over the image.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        // From Lollipop on, the layout also extends behind the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        // Registered with priority 1001 so this activity receives the wallpaper events before
        // lower-priority subscribers and can cancel their delivery.
        EventBus.getDefault().register(this, 1001);

        setContentView(2130903066);

        getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this, 2130837505));
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(2131165418));
        getSupportActionBar().setElevation(0);

        viewPager = (ViewPager) findViewById(R.id.screenshot_pager);
        viewPager.setPageMargin(getResources().getDimensionPixelSize(2131296400));
        // Keeps one page on each side of the current one, so at most three pages and their Glide
        // loads exist at a time.
        viewPager.setOffscreenPageLimit(1);

        loadingLayout = (LinearLayout) findViewById(R.id.screenshot_loading_layout);
        emptyView = findViewById(R.id.screenshot_empty);
        emptyText = (TextView) findViewById(R.id.screenshot_empty_text);

        // After recreation, the path of the page that was on screen overwrites the intent extra,
        // so the reload reopens that page instead of the originally launched image.
        if (savedInstanceState != null) {
            Intent intent = getIntent();

            if (intent != null && savedInstanceState.getString(EXTRA_FILE) != null) {
                intent.putExtra(EXTRA_FILE, savedInstanceState.getString(EXTRA_FILE));
            }
        }

        // Initialisation goes through onNewIntent so first launch and later intents share one code
        // path.
        onNewIntent(getIntent());

        // Prepares the interstitial that the home and back handlers show when it is loaded.
        loadInterstitial();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // With an empty list the get throws and the key is simply not saved, so restore falls back
        // to the original intent extra.
        try {
            outState.putString(EXTRA_FILE, files.get(viewPager.getCurrentItem()).getPath());
        } catch (Exception ignored) {
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        filePath = intent.getStringExtra(EXTRA_FILE);

        // Without a path there is nothing to list, so the screen closes.
        if (TextUtils.isEmpty(filePath)) {
            finish();
        } else {
            // A new adapter per intent drops every page built for the previous list.
            pagerAdapter = new ScreenshotPagerAdapter();
            viewPager.setAdapter(pagerAdapter);
            viewPager.addOnPageChangeListener(this);

            loadFiles(filePath);
        }
    }

    /**
     * View-taking signature suits an onClick handler; it reloads the same folder from filePath.
     */
    public void refreshFolder(View view) {
        loadFiles(filePath);
    }

    /**
     * Ignored while a listing runs, so repeated taps start at most one task.
     */
    public void loadFiles(String path) {
        if (!loading) {
            new ListFilesTask(this, path).execute();
        }
    }

    /**
     * Expects the page root view; it first shows the page's spinner and hides the image, and the
     * Glide listener then reveals either the image or the placeholder.
     */
    public void loadImage(final IFile file, View view) {
        final TouchImageView imageView = (TouchImageView) view.findViewById(R.id.screenshot_image);
        final LinearLayout layout = (LinearLayout) view.findViewById(R.id.screenshot_loading);
        final View placeholder = view.findViewById(R.id.screenshot_empty);
        placeholder.setVisibility(View.GONE);
        layout.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.INVISIBLE);

        RequestListener<IFile, GlideDrawable> listener = new RequestListener<IFile, GlideDrawable>() {
            @Override
            public boolean onResourceReady(GlideDrawable resource, IFile model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                Tools.logMessage("Glide: onResourceReady");
                placeholder.setVisibility(View.GONE);
                layout.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                // Returning false leaves Glide's normal handling in place, so the target still
                // receives the drawable.
                return false;
            }

            @Override
            public boolean onException(Exception e, IFile model, Target<GlideDrawable> target, boolean isFirstResource) {
                Tools.logMessage("Glide: onException");
                placeholder.setVisibility(View.VISIBLE);
                layout.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
                return false;
            }
        };

        // Local files skip Glide's disk cache, while remote files cache their source data, so
        // revisiting a remote image does not fetch it again.
        if (file.isLocal()) {
            Glide.with(this).load(file).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(2130837731).dontAnimate().listener(listener).into(imageView);
        } else {
            Glide.with(this).load(file).diskCacheStrategy(DiskCacheStrategy.SOURCE).placeholder(2130837731).dontAnimate().listener(listener).into(imageView);
        }

        // Tapping the image toggles the action bar
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (getSupportActionBar().isShowing()) {
                        getSupportActionBar().hide();
                    } else {
                        getSupportActionBar().show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * An out-of-range position is ignored, leaving the previous title.
     */
    @Override
    public void onPageSelected(int position) {
        try {
            getSupportActionBar().setTitle(files.get(position).getName());
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        // Unregistering stops events from being delivered to a destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {

            // The interstitial is shown only when it is enabled, loaded and the activity is not
            // already finishing. Otherwise the screen closes at once.
            if (Prefs.isInterstitialEnabled(this) && interstitialAd != null && interstitialAd.isLoaded() && !isFinishing()) {
                interstitialAd.show();
            } else {
                finish();
            }

        } else if (item.getItemId() == R.id.menu_share) {

            try {
                // Every action reads the file at the current page; with an empty list the get
                // throws, the catch ignores it and the action does nothing.
                IFile file = files.get(viewPager.getCurrentItem());

                // A cached copy is shared at once; otherwise FileTools downloads the file first,
                // using its parent path.
                if (file.isCached(this)) {
                    Tools.shareFile(file.getCacheFile(this), this);
                } else {
                    FileTools.downloadForSharing(this, file, file.getParentPath(this));
                }

                trackEvent("ScreenshotsActivity", "Share", "Share", 1L);
            } catch (Exception ignored) {
            }

        } else if (item.getItemId() == R.id.menu_set_wallpaper) {

            try {
                IFile file = files.get(viewPager.getCurrentItem());

                // The service receives the cached file's path; its result comes back as the
                // SetWallpaperService events handled below.
                if (file.isCached(this)) {
                    Intent service = new Intent(this, SetWallpaperService.class);
                    service.putExtra("com.garberix.filemanager.services.EXTRA_FILE", file.getCacheFile(this).getPath());
                    startService(service);
                } else {
                    FileTools.downloadAsWallpaper(this, file, file.getParentPath(this));
                }

                trackEvent("ScreenshotsActivity", "SetAsWallpaper", "SetAsWallpaper", 1L);
            } catch (Exception ignored) {
            }

        } else if (item.getItemId() == R.id.menu_open_with) {

            try {
                IFile file = files.get(viewPager.getCurrentItem());

                if (file.isCached(this)) {
                    FileTools.openFileDirectly(file.getCacheFile(this), this);
                } else {
                    FileTools.downloadForOtherApps(this, file, file.getParentPath(this));
                }

                trackEvent("ScreenshotsActivity", "OpenWith", "OpenWith", 1L);
            } catch (Exception ignored) {
            }

        } else if (item.getItemId() == R.id.menu_delete) {

            try {
                IFile file = files.get(viewPager.getCurrentItem());

                // Delete asks for confirmation only for a file that exists and is readable. Each
                // refusal shows a toast and logs its own event label.
                if (!file.exists()) {
                    Toast.makeText(this, 2131165399, Toast.LENGTH_SHORT).show();
                    trackEvent("ScreenshotsActivity", "Delete", "NotExists", 1L);
                } else if (!file.canRead()) {
                    Toast.makeText(this, 2131165425, Toast.LENGTH_SHORT).show();
                    trackEvent("ScreenshotsActivity", "Delete", "NoPermissions", 1L);
                } else {
                    ArrayList<IFile> deletingFiles = new ArrayList<>();
                    deletingFiles.add(file);

                    // The dialog receives a one-item list together with the file's path.
                    DialogDeleteFilesFragment.newInstance(deletingFiles, file.getPath()).show(getSupportFragmentManager(), "delete_files_dialog");

                    trackEvent("ScreenshotsActivity", "Delete", "Delete", 1L);
                }
            } catch (Exception ignored) {
            }

        } else if (item.getItemId() == R.id.menu_cut) {

            try {
                IFile file = files.get(viewPager.getCurrentItem());

                // Cut needs the path to pass Tools.isReadableFile and the file to be both readable
                // and writable, because the move later removes the source.
                if (!Tools.isReadableFile(file.getPath()) || !file.canRead() || !file.canWrite()) {
                    Toast.makeText(this, 2131165425, Toast.LENGTH_SHORT).show();
                    return true;
                }

                CleanApp application = (CleanApp) getApplicationContext();

                // The application-wide clipboard is cleared and then replaced by a list holding
                // only this path, and the cut flag marks it as a move for the later paste.
                if (application.getClipboardFiles() != null) {
                    application.getClipboardFiles().clear();
                }

                ArrayList<String> cutFiles = new ArrayList<>();
                cutFiles.add(file.getPath());

                application.setClipboardFiles(cutFiles);
                application.setCut(true);

                // The preference is switched off before the dialog shows, so the hint appears at
                // most once.
                if (Prefs.shouldShowCutInfo(this)) {
                    Prefs.setShowCutInfo(false, this);
                    DialogCutInfoFragment.newInstance().show(getSupportFragmentManager(), "cut_info_dialog");
                }
            } catch (Exception ignored) {
            }
            return true;

        } else if (item.getItemId() == R.id.menu_copy) {

            try {
                IFile file = files.get(viewPager.getCurrentItem());

                // Copy needs only read permission and stores the single path with the cut flag
                // false.
                if (!file.canRead()) {
                    Toast.makeText(this, 2131165425, Toast.LENGTH_SHORT).show();
                    return true;
                }

                CleanApp application = (CleanApp) getApplicationContext();

                if (application.getClipboardFiles() != null) {
                    application.getClipboardFiles().clear();
                }

                ArrayList<String> copyingFiles = new ArrayList<>();
                copyingFiles.add(file.getPath());

                application.setClipboardFiles(copyingFiles);
                application.setCut(false);
                return true;
            } catch (Exception ignored) {
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Overridden so every way of closing plays the closing transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(2130968593, 2130968594);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(2131689473, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // While loading or with no images, share, delete and wallpaper are hidden; the other items
        // keep their visibility from the menu resource.
        if (loading || files == null || (files != null && files.size() == 0)) {
            MenuItem item1, item2, item3;
            item1 = menu.findItem(R.id.menu_share);

            if (item1 != null) {
                item1.setVisible(false);
            }

            item2 = menu.findItem(R.id.menu_delete);

            if (item2 != null) {
                item2.setVisible(false);
            }

            item3 = menu.findItem(R.id.menu_set_wallpaper);

            if (item3 != null) {
                item3.setVisible(false);
            }
        } else {
            MenuItem item1, item2;

            // Read-only status is checked on the IFile for filePath, not on the file at the
            // current page.
            IFile file = IFile.fromPath(filePath);

            // When the IFile for filePath reports isReadOnly, cut and delete are hidden.
            if (file != null && file.isReadOnly()) {
                item1 = menu.findItem(R.id.menu_cut);
                item2 = menu.findItem(R.id.menu_delete);

                if (item1 != null) {
                    item1.setVisible(false);
                }

                if (item2 != null) {
                    item2.setVisible(false);
                }
            } else {
                item1 = menu.findItem(R.id.menu_cut);
                item2 = menu.findItem(R.id.menu_delete);

                if (item1 != null) {
                    item1.setVisible(true);
                }

                if (item2 != null) {
                    item2.setVisible(true);
                }
            }

            MenuItem item3 = menu.findItem(R.id.menu_share);

            if (item3 != null) {
                item3.setVisible(true);
            }

            MenuItem item4 = menu.findItem(R.id.menu_set_wallpaper);

            if (item4 != null) {
                item4.setVisible(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds each page from the shared files list, so that list must only change on the main
     * thread before notifyDataSetChanged.
     */
    class ScreenshotPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
        }

        @Override
        public int getCount() {
            return files != null ? files.size() : 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            IFile file = files.get(position);

            // Inflated without a parent; addView then supplies MATCH_PARENT layout params.
            View view = LayoutInflater.from(ScreenshotsActivity.this).inflate(2130903111, null);

            loadImage(file, view);

            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

        /**
         * POSITION_NONE makes notifyDataSetChanged destroy and rebuild every live page, so each
         * reload runs loadImage again for them.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Click handler for a view inside a page; it reloads the current file into that page.
     */
    public void refreshCurrentFragment(View view) {
        try {
            IFile file = files.get(viewPager.getCurrentItem());

            // The page root sits three levels above the clicked view
            View page = (View) view.getParent().getParent().getParent();

            loadImage(file, page);
        } catch (Exception ignored) {
        }
    }

    public void onEventMainThread(DeleteService.EventFinished ev) {
        Tools.logMessage("EventFinished in ScreenshotsActivity");
        // Compares folder parts only: for example "/sdcard/Pictures/a.png" and a destination of
        // "/sdcard/Pictures/b.png" both give "/sdcard/Pictures/", so a delete in this folder
        // triggers the update.
        if (TextUtils.equals(FilenameUtils.getFullPath(filePath), FilenameUtils.getFullPath(ev.destinationFolder))) {
            if (files.size() == 1) {
                finish();
            } else {
                // The deleted image is still in the list, so neighbour indexes are valid: with 5
                // images, page 4 picks 3 and page 2 picks 3.
                int nextIndex = viewPager.getCurrentItem() == files.size() - 1 ? viewPager.getCurrentItem() - 1 : viewPager.getCurrentItem() + 1;

                IFile nextFile = files.get(nextIndex);

                if (nextFile.exists()) {
                    // Reloading at the neighbour's path re-reads the folder and opens on that
                    // image.
                    filePath = nextFile.getPath();
                    loadFiles(filePath);
                } else {
                    finish();
                }
            }
        }
    }

    /**
     * Delete failures are reported in a snackbar.
     */
    public void onEventMainThread(DeleteService.EventError ev) {
        Tools.logMessage("EventError in ScreenshotsActivity");
        showMessage(getString(2131165399), null);
    }

    /**
     * onEvent runs on the posting thread, where EventBus allows cancelEventDelivery, so the
     * lower-priority subscribers never see these wallpaper events.
     */
    public void onEvent(SetWallpaperService.EventFinished ev) {
        Tools.logMessage("EventFinished in ScreenshotsActivity");
        showMessage(getString(2131165444), null);
        EventBus.getDefault().cancelEventDelivery(ev);
    }

    public void onEvent(SetWallpaperService.EventError ev) {
        Tools.logMessage("EventError in ScreenshotsActivity");
        showMessage(getString(2131165407), null);
        EventBus.getDefault().cancelEventDelivery(ev);
    }

    /**
     * Starts whatever intent the wallpaper service sends back, then consumes the event.
     */
    public void onEvent(SetWallpaperService.EventIntent event) {
        Tools.logMessage("EventIntent in ScreenshotsActivity");
        startActivity(event.intent);
        EventBus.getDefault().cancelEventDelivery(event);
    }

    /**
     * Same interstitial rule as the home button; otherwise the default back handling closes the
     * screen.
     */
    @Override
    public void onBackPressed() {
        if (Prefs.isInterstitialEnabled(this) && interstitialAd != null && interstitialAd.isLoaded() && !isFinishing()) {
            interstitialAd.show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The path argument is not used; the snackbar is skipped once the activity is finishing.
     */
    @Override
    public void showMessage(String message, String path) {
        if (!isFinishing()) {
            Snackbar.make(findViewById(R.id.screenshot_coordinator), message, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the requested path, which may be an image file rather than its folder.
     */
    @Override
    public String getCurrentPath() {
        return filePath;
    }

    /**
     * Runs the folder listing; it writes the activity's fields directly, so only the loading flag
     * keeps two tasks from overlapping.
     */
    class ListFilesTask extends AsyncTask<Void, Void, ArrayList<IFile>> {

        final ScreenshotsActivity activity;
        String path;
        /**
         * Message shown when listing fails; doInBackground may replace it before returning null.
         */
        int errorRes = 2131165407;

        public ListFilesTask(ScreenshotsActivity activity, String path) {
            this.activity = activity;
            this.path = path;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the listing; invalidating the menu lets
            // onPrepareOptionsMenu hide the file actions while loading.
            try {
                activity.loading = true;
                activity.loadingLayout.setVisibility(View.VISIBLE);
                activity.emptyView.setVisibility(View.GONE);
                activity.getSupportActionBar().setTitle(2131165418);
                activity.supportInvalidateOptionsMenu();
            } catch (Exception ignored) {
            }
        }

        @Override
        protected ArrayList<IFile> doInBackground(Void... params) {
            try {
                // refresh(activity) is called before isFile, exists and isDirectory, so those
                // checks read the state it loads.
                activity.currentFile = IFile.fromPath(path);

                activity.currentFile.refresh(activity);

                // A path to a file is replaced by the folder that holds it.
                if (activity.currentFile.isFile()) {
                    activity.currentFile = IFile.fromPath(activity.currentFile.getParentPath(activity));
                    activity.currentFile.refresh(activity);
                }

                if (activity.currentFile != null && activity.currentFile.exists() && activity.currentFile.isDirectory()) {

                    IFile[] children = null;

                    // Hidden entries are listed only when the preference allows them.
                    if (Prefs.showHiddenFiles(activity)) {
                        children = activity.currentFile.listFiles(activity);
                    } else {
                        children = activity.currentFile.listFilesFiltered(activity, HiddenFileFilter.VISIBLE);
                    }

                    ArrayList<IFile> imageFiles = null;

                    if (children != null) {
                        imageFiles = new ArrayList<>();

                        // A child is kept when its MIME type contains "image", such as
                        // "image/png"; a child that throws, for example on a null MIME type, is
                        // skipped without stopping the loop.
                        for (int i = 0; i < children.length; i++) {
                            try {
                                if (children[i].exists()) {
                                    String mime = children[i].getMimeType();

                                    if (mime.contains("image")) {
                                        imageFiles.add(children[i]);
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }

                    // The list is sorted with the comparator of the folder, as the folder's list is,
                    // only when there are at least two entries.
                    if (imageFiles != null && imageFiles.size() > 1) {
                        Collections.sort(imageFiles, FileComparatorFactory.createComparator(activity, activity.currentFile.getPath()));
                    }

                    // Matching uses the requested filePath; when it names the folder itself,
                    // nothing matches and currentIndex keeps its value.
                    for (int i = 0; i < imageFiles.size(); i++) {
                        if (imageFiles.get(i).exists() && activity.filePath.equals(imageFiles.get(i).getPath())) {
                            activity.currentIndex = i;
                            break;
                        }
                    }

                    return imageFiles;
                }
            } catch (java.net.UnknownHostException ex) {
                errorRes = 2131165423;
                ex.printStackTrace();
            } catch (Exception ex) {
                errorRes = 2131165407;
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<IFile> files) {
            showResults(files);
        }

        /**
         * A null result leaves the old list in place and shows the empty view with the chosen
         * error text.
         */
        protected void showResults(ArrayList<IFile> files) {
            try {
                if (files != null) {
                    activity.files.clear();
                    activity.files.addAll(files);
                }

                // Called in both cases, so the pages are rebuilt from whatever the list now holds.
                activity.pagerAdapter.notifyDataSetChanged();

                if (files == null) {
                    activity.emptyView.setVisibility(View.VISIBLE);
                    activity.emptyText.setText(errorRes);
                    activity.getSupportActionBar().setTitle(2131165409);
                } else {
                    activity.emptyView.setVisibility(View.GONE);

                    try {
                        activity.getSupportActionBar().setTitle(activity.files.get(activity.currentIndex).getName());
                    } catch (Exception ignored) {
                    }

                    // Jumps straight to the start page without a smooth scroll.
                    activity.viewPager.setCurrentItem(activity.currentIndex, false);
                }

                activity.loadingLayout.setVisibility(View.GONE);
                // The flag is cleared before invalidating the menu, so onPrepareOptionsMenu shows
                // the file actions again.
                activity.loading = false;

                activity.supportInvalidateOptionsMenu();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
