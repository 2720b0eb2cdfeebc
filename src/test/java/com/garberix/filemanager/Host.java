package com.garberix.filemanager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.support.v7.view.ActionMode;
import android.widget.ListView;

import com.garberix.filemanager.fragments.AbstractFilesListFragment;
import com.garberix.filemanager.storage.IFile;
import com.garberix.filemanager.stubs.UnpaidBillingService;
import com.google.api.services.drive.DriveScopes;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The host's part in tests, as a device would do it: the billing service bound, the started
 * services run, the main looper turned while background work ends.
 */
public final class Host {

    public static UnpaidBillingService billing;

    private Host() {
    }

    /**
     * MainActivity opened on a folder (or apps://installed), with its list loaded.
     */
    public static MainActivity startMain(String path) {
        billing = new UnpaidBillingService();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
                billing);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("com.garberix.filemanager.activities.EXTRA_PATH", path);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();
        waitForList(activity);
        return activity;
    }

    /**
     * The device's Google account, with the Drive token its account manager holds for it.
     */
    public static void addGoogleAccount() {
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = new Account("user@localhost", "com.google");
        accounts.addAccountExplicitly(account, null, null);
        accounts.setAuthToken(account, "oauth2:" + DriveScopes.DRIVE, "local-token");
    }

    /**
     * Turns the main looper until the condition holds (background tasks post their results to it).
     */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) break;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the list fragment shown has ended its load.
     */
    public static void waitForList(MainActivity activity) {
        waitFor(() -> {
            AbstractFilesListFragment fragment = activity.getListFragment();
            return fragment != null && fragment.getView() != null && !isLoading(fragment);
        });
    }

    static boolean isLoading(AbstractFilesListFragment fragment) {
        return (Boolean) field(fragment, "loading");
    }

    /**
     * The action mode of the fragment's selection.
     */
    public static ActionMode actionMode(AbstractFilesListFragment fragment) {
        return (ActionMode) field(fragment, "actionMode");
    }

    static Object field(AbstractFilesListFragment fragment, String name) {
        try {
            java.lang.reflect.Field field = AbstractFilesListFragment.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(fragment);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The names of the files the list shows, in order.
     */
    public static List<String> rows(Activity activity) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof IFile) names.add(((IFile) item).getName());
        }
        return names;
    }

    /**
     * The toolbar's menu, as the activity last prepared it.
     */
    public static Menu menu(MainActivity activity) {
        idle();
        return ((Toolbar) activity.findViewById(R.id.my_awesome_toolbar)).getMenu();
    }

    /**
     * Picks an order from the toolbar's sort menu, then turns ascending on or off, as a user would.
     */
    public static void sortBy(MainActivity activity, int item, boolean ascending) {
        menu(activity).performIdentifierAction(item, 0);
        waitForList(activity);
        if (menu(activity).findItem(R.id.action_sort_ascending).isChecked() != ascending) {
            menu(activity).performIdentifierAction(R.id.action_sort_ascending, 0);
            waitForList(activity);
        }
    }

    /**
     * Runs every service started so far, and those they start, to the end, as the system would.
     * Returns the intents they were started with.
     */
    @SuppressWarnings("unchecked")
    public static List<Intent> runServices() {
        List<Intent> started = new ArrayList<>();
        Intent intent;
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // bindService records its intent here too; only started services have a component.
            if (intent.getComponent() == null) continue;
            started.add(intent);
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent().destroy();
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
        return started;
    }
}
