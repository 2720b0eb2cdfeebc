/*
 * Shows the device's launchable installed apps in a list where rows can be checked, loads that
 * list off the UI thread, and reloads it whenever a package is added, removed or replaced.
 * createLoadTask starts LoadAppsTask, which fetches and sorts the apps in the background. The task
 * then refills the static list behind the adapter and reapplies any checked positions saved across
 * recreation. A long click, or a tap on a row's content area, starts a contextual action mode
 * whose menu follows the checked count. From that mode the checked apps can be opened in settings,
 * launched, shared, backed up or uninstalled, and uninstalls of several apps are queued and issued
 * one per onResume.
 */
package com.garberix.filemanager.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.garberix.filemanager.MainActivity;
import com.garberix.filemanager.R;
import com.garberix.filemanager.storage.IFile;
import com.garberix.filemanager.utils.AppsComparatorFactory;
import com.garberix.filemanager.utils.Prefs;
import com.garberix.filemanager.utils.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InstalledAppsFragment extends DirFragment implements AdapterView.OnItemLongClickListener {

    /**
     * Static, so every instance of this fragment and its adapter share one list. LoadAppsTask
     * clears and refills it in place, so the adapter built over it shows the new contents after
     * notifyDataSetChanged without being replaced.
     */
    static final List<ApplicationInfo> installedApps = new ArrayList<>();
    InstalledAppsAdapter adapter2;
    private boolean selectionMode2 = false;
    /**
     * Checked positions restored from saved state; restoreSelection reapplies them after each
     * load, and onDestroyActionMode sets this to null.
     */
    private ArrayList<Integer> selectedIndexes2;
    ActionMode actionMode2;
    private BroadcastReceiver packageReceiver;
    /**
     * Package names still to uninstall after the first; onResume takes one from the front on each
     * call, and the list is saved and restored with the instance state.
     */
    ArrayList<String> appsToUninstall = new ArrayList<>();
    /**
     * Written by the adapter from the theme preference; chooses the placeholder icon and the
     * selected-row background.
     */
    boolean darkTheme2 = true;
    /**
     * Written by the adapter from the thumbnail preference; when false, rows keep the default
     * launcher icon and Glide is not called.
     */
    boolean loadIcons = true;

    public InstalledAppsFragment() {
        super();
        // The retained instance keeps its fields across activity recreation, and setHasOptionsMenu
        // lets it add to the options menu.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    public static InstalledAppsFragment newInstance() {
        return new InstalledAppsFragment();
    }

    @Override
    protected int getListLayout() {
        return R.layout.apps_fragment;
    }

    @Override
    protected int getFooterLayout() {
        return R.layout.apps_footer;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = initView(inflater, container);
        // The adapter wraps the static list directly, so rows reflect whatever the last load wrote
        // into it.
        adapter2 = new InstalledAppsAdapter(this, installedApps);
        listView.setAdapter(adapter2);
        // The receiver is registered with the hosting activity here and unregistered in onDetach.
        registerPackageReceiver();
        return v;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The reload waits until the activity exists, because the loading task reads getActivity()
        // for both the app list and the sort comparator.
        refresh();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            // These keys must match the ones onSaveInstanceState writes.
            selectedIndexes2 = savedInstanceState.getIntegerArrayList("com.garberix.filemanager.activities.SELECTED_INDEXES");
            appsToUninstall = savedInstanceState.getStringArrayList("AppsToUninstall");
        }
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Called by showApps after every load. If saved positions exist, it reopens the action mode,
     * checks those rows again and sets the title and menu for that count. For example, saved
     * positions [0, 3] give the title "  2  " and hide the single-app actions. An exception stops
     * the restore wherever it got to.
     */
    @Override
    protected void restoreSelection() {
        if (listView != null && selectedIndexes2 != null && selectedIndexes2.size() > 0) {
            try {
                selectionMode2 = true;
                actionMode2 = ((AppCompatActivity) getActivity()).startSupportActionMode(new ModeAppSelected());
                for (int index : selectedIndexes2) {
                    listView.setItemChecked(index, true);
                }
                actionMode2.setTitle("  " + selectedIndexes2.size() + "  ");
                updateAppsMenu(selectedIndexes2.size());
            } catch (Exception e) {
                // ignore
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (listView != null) {
            // ListView returns null here when it has no choice mode set, so nothing is saved then.
            SparseBooleanArray checked = listView.getCheckedItemPositions();
            if (checked != null) {
                outState.putIntegerArrayList("com.garberix.filemanager.activities.SELECTED_INDEXES", Tools.getCheckedPositions(checked));
            }
        }
        // Saving the queue lets the remaining uninstalls continue after the activity is recreated.
        outState.putStringArrayList("AppsToUninstall", appsToUninstall);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected AsyncTask createLoadTask() {
        // The task starts at once and the running task is handed back to the caller.
        LoadAppsTask task = new LoadAppsTask(this);
        task.execute();
        return task;
    }

    @Override
    public String getCurrentPath() {
        return "apps://installed";
    }

    public int getAppCount() {
        return installedApps != null ? installedApps.size() : 0;
    }

    @Override
    public String getTitle() {
        return getString(R.string.applications);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        try {
            // Positions at or past the adapter's count belong to no app row, so they are unchecked
            // and ignored.
            if (position >= adapter2.getCount()) {
                listView.setItemChecked(position, false);
                return;
            }
            final ApplicationInfo app = adapter2.getItem(position);
            // In selection mode a click only recounts the checked rows and updates the menu.
            // Otherwise the row is unchecked, any action mode is closed, and the app's details
            // screen is opened.
            if (selectionMode2) {
                updateSelection();
            } else {
                listView.setItemChecked(position, false);
                if (actionMode2 != null) {
                    actionMode2.finish();
                }
                openAppDetails(app);
                trackEvent("AppsFragment", "AppClick", app.packageName, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * From API 9 on, it uses the standard application details settings action with a package URI,
     * so an app named a.b gives the URI package:a.b. Older releases target the settings details
     * class directly and pass the package name in an extra. Any failure to start the activity is
     * swallowed.
     */
    private void openAppDetails(ApplicationInfo app) {
        try {
            String SCHEME = "package";
            String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";
            String APP_PKG_NAME_22 = "pkg";
            String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
            String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";
            // Used only in the pre-Gingerbread branch: FROYO takes the short extra key and earlier
            // releases take the long one.
            String pkgName = (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO ? APP_PKG_NAME_22 : APP_PKG_NAME_21);
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                intent = new Intent();
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                final Uri uri = Uri.fromParts(SCHEME, app.packageName, null);
                intent.setData(uri);
                getActivity().startActivity(intent);
            } else {
                // older releases open the settings' details screen directly
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setClassName(APP_DETAILS_PACKAGE_NAME, APP_DETAILS_CLASS_NAME);
                intent.putExtra(pkgName, app.packageName);
                getActivity().startActivity(intent);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Only true entries are counted, because the sparse array also keeps false entries for rows
     * that were unchecked. For example, rows 1 and 4 checked and row 2 unchecked give size 3 but a
     * count of 2. The adapter is then notified so check icons redraw.
     */
    private void updateSelection() {
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        int selectCount = 0;
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) selectCount++;
        }
        updateAppsMenu(selectCount);
        updateSelectionCount();
    }

    @Override
    public boolean isItemSelected(int position) {
        // Outside selection mode no row reports as selected, even if the list still holds checks.
        if (selectionMode2) {
            SparseBooleanArray checked = listView.getCheckedItemPositions();
            return checked.get(position, false);
        }
        return false;
    }

    @Override
    public void selectAll() {
        if (listView != null && installedApps != null) {
            if (actionMode2 == null) {
                actionMode2 = ((AppCompatActivity) getActivity()).startSupportActionMode(new ModeAppSelected());
                selectionMode2 = true;
            }
            final int size = installedApps.size();
            for (int i = 0; i < size; i++) {
                listView.setItemChecked(i, true);
            }
            updateAppsMenu(size);
        }
    }

    @Override
    public void updateSelectionCount() {
        if (adapter2 != null) adapter2.notifyDataSetChanged();
    }

    /**
     * A count of 0 ends the selection. A count of 1 shows the actions that work on a single app
     * (store, launch, info). A larger count hides them and shows the count in the title.
     * invalidate makes the action mode run onPrepareActionMode again.
     */
    private void updateAppsMenu(int size) {
        switch (size) {
            case 0:
                if (actionMode2 != null) {
                    finishSelection();
                }
                break;
            case 1:
                if (actionMode2 != null) {
                    actionMode2.setTitle("  1  ");
                    actionMode2.getMenu().findItem(R.id.action_open_in_play_store).setVisible(true);
                    actionMode2.getMenu().findItem(R.id.action_launch).setVisible(true);
                    actionMode2.getMenu().findItem(R.id.action_info).setVisible(true);
                    actionMode2.invalidate();
                }
                break;
            default:
                if (actionMode2 != null) {
                    actionMode2.setTitle("  " + size + "  ");
                    actionMode2.getMenu().findItem(R.id.action_open_in_play_store).setVisible(false);
                    actionMode2.getMenu().findItem(R.id.action_launch).setVisible(false);
                    actionMode2.getMenu().findItem(R.id.action_info).setVisible(false);
                    actionMode2.invalidate();
                }
                break;
        }
    }

    @Override
    public int getSelectedCount() {
        try {
            return getSelectedApps().size();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Maps each true entry's position to its list item and skips null items. SparseBooleanArray
     * keeps its keys in ascending order, so the first element is the lowest checked row. The
     * single-app actions and the immediate uninstall use that first element.
     */
    public ArrayList<ApplicationInfo> getSelectedApps() {
        ArrayList<ApplicationInfo> list = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                ApplicationInfo app = (ApplicationInfo) listView.getItemAtPosition(checked.keyAt(i));
                if (app != null) {
                    list.add(app);
                }
            }
        }
        return list;
    }

    /**
     * Does nothing while the fragment is being removed. Otherwise it unchecks every list row, so
     * entering or leaving selection always starts from no checks.
     */
    private void setSelectionMode2(boolean selection) {
        if (isRemoving()) return;
        selectionMode2 = selection;
        if (listView != null) {
            for (int i = 0; i < listView.getCount(); i++) {
                listView.setItemChecked(i, false);
            }
        }
    }

    @Override
    public void finishSelection() {
        setSelectionMode2(false);
        if (actionMode2 != null) {
            actionMode2.finish();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return handleLongClick(position);
    }

    /**
     * In selection mode it toggles the row and recounts. Otherwise it enters selection mode, which
     * clears all checks, starts the action mode, checks only this row and sets the title to one.
     * It returns true even for positions past the app count, so the long click is always consumed.
     */
    final boolean handleLongClick(int position) {
        if (position < adapter2.getCount()) {
            if (selectionMode2) {
                if (isItemSelected(position)) {
                    listView.setItemChecked(position, false);
                } else {
                    listView.setItemChecked(position, true);
                }
                updateSelection();
            } else {
                setSelectionMode2(true);
                actionMode2 = ((AppCompatActivity) getActivity()).startSupportActionMode(new ModeAppSelected());
                listView.setItemChecked(position, true);
                actionMode2.setTitle("  1  ");
            }
        }
        return true;
    }

    private void registerPackageReceiver() {
        if (packageReceiver == null) {
            // Any package change ends the current selection before reloading, because checked
            // positions refer to the old list order.
            packageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    setSelectionMode2(false);
                    if (actionMode2 != null) {
                        actionMode2.finish();
                    }
                    refresh();
                }
            };
        }

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package: data URI, and a filter with actions but no matching
        // data scheme would not receive them.
        intentFilter.addDataScheme("package");
        getActivity().registerReceiver(packageReceiver, intentFilter);
    }

    @Override
    public void onDetach() {
        // Errors from unregistering, for example when the receiver is not registered, are ignored.
        if (packageReceiver != null) {
            try {
                getActivity().unregisterReceiver(packageReceiver);
            } catch (Exception e) {
                // ignore
            }
        }
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // uninstall the queued apps one at a time, each time the fragment comes back
        if (appsToUninstall != null && appsToUninstall.size() > 0) {
            // For example, uninstalling A, B and C starts A from the action and queues [B, C]; the
            // next resume starts B and leaves [C], and the resume after that starts C.
            Tools.uninstallApp(appsToUninstall.get(0), getActivity());
            appsToUninstall.remove(0);
        }
    }

    /**
     * Static nested task that holds its fragment. onPreExecute shows the loading state on the UI
     * thread, doInBackground fetches and sorts the apps, and onPostExecute publishes them.
     */
    public static class LoadAppsTask extends AsyncTask<Void, Void, List<ApplicationInfo>> {

        final InstalledAppsFragment fragment;

        public LoadAppsTask(InstalledAppsFragment fragment) {
            super();
            this.fragment = fragment;
        }

        @Override
        protected void onPreExecute() {
            fragment.showLoading();
        }

        @Override
        protected List<ApplicationInfo> doInBackground(Void... params) {
            final List<ApplicationInfo> apps = Tools.getLaunchableApps(fragment.getActivity(), true);
            try {
                // If sorting fails, the apps keep the order in which they were fetched.
                Collections.sort(apps, AppsComparatorFactory.getComparator(fragment.getActivity()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return apps;
        }

        @Override
        protected void onPostExecute(List<ApplicationInfo> result) {
            showApps(result);
        }

        /**
         * The shared list is cleared and then refilled, so a null result leaves it empty and shows
         * the empty view. restoreSelection runs last so the saved checks land on the new rows. An
         * exception is printed and the remaining steps are skipped.
         */
        protected void showApps(List<ApplicationInfo> apps) {
            try {
                fragment.installedApps.clear();
                if (apps != null) {
                    fragment.installedApps.addAll(apps);
                }
                fragment.adapter2.notifyDataSetChanged();
                if (fragment.installedApps.size() == 0) {
                    fragment.showEmpty();
                } else {
                    fragment.showContent();
                }
                if (fragment.getActivity() instanceof MainActivity) {
                    ((MainActivity) fragment.getActivity()).onFragmentLoaded();
                }
                fragment.restoreSelection();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Looks up a row's child views once per inflated row and is stored as that row's tag, so
     * recycled rows skip findViewById.
     */
    public static class AppViewHolder {

        final ImageView icon;
        final ImageView checkIcon;
        final TextView nameView;
        final TextView sizeView;
        final View container;

        public AppViewHolder(View view) {
            super();
            icon = (ImageView) view.findViewById(R.id.icon);
            checkIcon = (ImageView) view.findViewById(R.id.check);
            nameView = (TextView) view.findViewById(R.id.name);
            sizeView = (TextView) view.findViewById(R.id.size);
            container = view.findViewById(R.id.content_holder);
        }

    }

    /**
     * Inner adapter that writes the fragment's darkTheme2 and loadIcons fields and keeps its own
     * wrapping and language settings. All of these are read again from preferences on each
     * notifyDataSetChanged.
     */
    public class InstalledAppsAdapter extends ArrayAdapter<ApplicationInfo> {

        private Context context;
        private InstalledAppsFragment hostFragment;
        private boolean wrapNames = false;
        private String language = "default";

        public InstalledAppsAdapter(InstalledAppsFragment fragment, List<ApplicationInfo> objects) {
            super(fragment.getActivity(), 0, objects);
            this.context = fragment.getActivity();
            this.hostFragment = fragment;
            darkTheme2 = Prefs.isDarkTheme(context);
            loadIcons = Prefs.showThumbnails(context);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public View getView(final int position, View view, ViewGroup parent) {
            final AppViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.apps_list_item, parent, false);
                holder = new AppViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (AppViewHolder) view.getTag();
            }

            final ApplicationInfo app = getItem(position);

            try {
                // The row's name is nonLocalizedLabel, the same field the share action uses for
                // each app's label.
                final String label = app.nonLocalizedLabel.toString();
                holder.checkIcon.setVisibility(View.GONE);
                holder.icon.setVisibility(View.VISIBLE);
                int defaultIcon = (darkTheme2 ? R.drawable.ic_launcher_dark : R.drawable.ic_launcher_light);
                holder.icon.setImageResource(defaultIcon);
                if (loadIcons) {
                    // Loads the app's icon at IFile.THUMBNAIL_SIZE on both sides with low priority,
                    // replacing the default icon set above.
                    Glide.with(InstalledAppsFragment.this).load(app).placeholder(defaultIcon).override(IFile.THUMBNAIL_SIZE, IFile.THUMBNAIL_SIZE).centerCrop().dontAnimate().priority(Priority.LOW).into(holder.icon);
                }
                // A new listener is set on every bind, so a recycled row toggles its current
                // position; a tap on the content area acts like a long click.
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleLongClick(position);
                    }
                });
                // Wrapped names use several lines. For the arabic and hebrew language strings the
                // name is kept to one line without single-line mode. All other names use one line
                // with a middle ellipsis.
                if (wrapNames) {
                    holder.nameView.setSingleLine(false);
                } else {
                    if ("arabic".equalsIgnoreCase(language) || "hebrew".equalsIgnoreCase(language)) {
                        holder.nameView.setSingleLine(false);
                        holder.nameView.setLines(1);
                    } else {
                        holder.nameView.setSingleLine(true);
                        holder.nameView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                    }
                }
                holder.nameView.setText(label);
                try {
                    // The size shown is the length of the file at sourceDir. File.length returns 0
                    // for an unreadable file, so only an exception shows the unknown text.
                    final String size = Tools.formatFileSize(new File(app.sourceDir).length(), false);
                    holder.sizeView.setText(size);
                } catch (Exception e) {
                    holder.sizeView.setText(R.string.unknown);
                }
                // Selected rows swap the app icon for the check icon and use the selected
                // background for the current theme.
                if (hostFragment.isItemSelected(position)) {
                    holder.icon.setVisibility(View.GONE);
                    holder.checkIcon.setVisibility(View.VISIBLE);
                    holder.checkIcon.setImageResource(R.drawable.ic_accept);
                    if (darkTheme2) {
                        view.setBackgroundColor(getResources().getColor(R.color.holo_dark_list_bg_selected));
                    } else {
                        view.setBackgroundColor(getResources().getColor(R.color.holo_light_list_bg_selected));
                    }
                } else {
                    view.setBackgroundColor(Color.TRANSPARENT);
                }
            } catch (IllegalStateException e) {
                // ignore
            }
            return view;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            darkTheme2 = Prefs.isDarkTheme(context);
            wrapNames = Prefs.wrapFileNames(context);
            loadIcons = Prefs.showThumbnails(context);
            language = getString(R.string.lang);
        }

    }

    /**
     * Callback for the selection action mode. Creating the mode inflates the app actions and turns
     * the status bar, action bar and toolbar blue. Destroying it clears the selection and restores
     * the dark colors.
     */
    private class ModeAppSelected implements ActionMode.Callback {

        ModeAppSelected() {
            super();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.actions_apps, menu);
            Activity act = getActivity();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.holo_blue_status_bar));
            }
            ActionBar ab = ((AppCompatActivity) act).getSupportActionBar();
            if (ab != null) {
                ab.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(act, R.color.holo_blue)));
            }
            if (swipeRefresh != null) {
                // Pull-to-refresh stays disabled while rows are checked; onDestroyActionMode turns
                // it back on.
                swipeRefresh.setEnabled(false);
            }

            if (act instanceof MainActivity) {
                ((MainActivity) act).setToolbarColor(R.color.holo_blue);
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false means the menu needs no update here; visibility is set in
            // updateAppsMenu.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            ApplicationInfo app;
            try {
                ArrayList<ApplicationInfo> selection = getSelectedApps();
                appsToUninstall.clear();
                if (selection != null && selection.size() > 0) {
                    switch (item.getItemId()) {
                        case R.id.action_select_all:
                            selectAll();
                            return true;
                        case R.id.action_delete:
                            // The first checked app is uninstalled now and the rest are queued for
                            // onResume. For example, three checked apps start one uninstall and
                            // queue two.
                            String app2Uninstall = null;
                            for (int i = 0; i < selection.size(); i++) {
                                if (i == 0) {
                                    app2Uninstall = selection.get(i).packageName;
                                } else {
                                    appsToUninstall.add(selection.get(i).packageName);
                                }
                            }
                            Tools.uninstallApp(app2Uninstall, getActivity());
                            mode.finish();
                            trackEvent("AppsFragment", "Delete", "Delete", selection.size());
                            return true;
                        // Builds a plain-text message with each app's label and store link,
                        // followed by a closing message, and offers it through a chooser.
                        case R.id.action_share:
                            try {
                                Intent i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_apk));
                                String emailText = "";
                                for (ApplicationInfo selectedApp : selection) {
                                    emailText += selectedApp.nonLocalizedLabel.toString() + "\n"
                                            + "https://market.android.com/details?id=" + selectedApp.packageName + "\n\n";
                                }
                                emailText += getString(R.string.share_play_store_message) + "\n" + "https://market.android.com/details?id=com.example.filemanager" + "\n\n";
                                i.putExtra(Intent.EXTRA_TEXT, emailText);
                                getActivity().startActivity(Intent.createChooser(i, getString(R.string.email)));
                                trackEvent("AppsFragment", "Share", "Share", selection.size());
                            } catch (Exception e) {
                                // ignore
                            }
                            return true;
                        case R.id.action_open_in_play_store:
                            // These single-app actions use only the first selected app;
                            // updateAppsMenu shows them only when exactly one app is selected.
                            app = selection.get(0);
                            Tools.openAppInMarket(app.packageName, getActivity());
                            mode.finish();
                            trackEvent("AppsFragment", "OpenPlay", app.packageName, 1);
                            return true;
                        case R.id.action_launch:
                            app = selection.get(0);
                            Tools.launchApp(app.packageName, getActivity());
                            mode.finish();
                            trackEvent("AppsFragment", "Launch", app.packageName, 1);
                            return true;
                        case R.id.action_backup:
                            // The backup dialog receives this fragment and the checked apps, and
                            // the action mode stays open while it shows.
                            final DialogBackupFragment dialog = DialogBackupFragment.newInstance(InstalledAppsFragment.this, selection);
                            dialog.show(getActivity().getSupportFragmentManager(), "backup_apps_dialog");
                            trackEvent("AppsFragment", "Backup", "BackupDialog", selection.size());
                            return true;
                        case R.id.action_info:
                            try {
                                app = selection.get(0);
                                openAppDetails(app);
                                trackEvent("AppsFragment", "Info", app.packageName, 1);
                            } catch (Exception e) {
                                // ignore
                            }
                            return true;
                    }
                }
            } catch (Exception e) {
                // ignore
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears checks and the mode reference so later clicks open details again and a new
            // mode can be started.
            setSelectionMode2(false);
            actionMode2 = null;
            // The positions saved before a recreation end with the selection, so a reload does
            // not check them again.
            selectedIndexes2 = null;
            if (swipeRefresh != null) {
                swipeRefresh.setEnabled(true);
            }
            Activity act = getActivity();
            if (act instanceof MainActivity) {
                ((MainActivity) act).setToolbarColor(R.color.holo_blue_dark);
            }

            // Restores the dark blue action bar, hides the paste-mode view if the activity has
            // one, and on API 21+ restores the dark status bar color.
            ActionBar ab = ((AppCompatActivity) act).getSupportActionBar();
            if (ab != null) {
                ab.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(act, R.color.holo_blue_dark)));
            }
            if (act.findViewById(R.id.paste_mode) != null) {
                act.findViewById(R.id.paste_mode).setVisibility(View.INVISIBLE);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                act.getWindow().setStatusBarColor(getResources().getColor(R.color.holo_blue_dark_status_bar));
            }
        }

    }

}
