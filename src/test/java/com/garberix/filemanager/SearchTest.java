/*
 * Exercises search from MainActivity into SearchActivity. files builds a fixed tree with
 * mixed-case and hidden names. searchFrom submits a query, builds the SearchActivity intent that
 * MainActivity started and waits for its fragment to stop loading. Later queries reach the same
 * activity through controller.newIntent, and saved queries are read back from the suggestion
 * provider. Rename, delete and cut are driven from the results' action mode, and the last test
 * hands a cut back to MainActivity by running its lifecycle by hand.
 */
package com.garberix.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.garberix.filemanager.activities.SearchActivity;
import com.garberix.filemanager.fragments.SearchFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    File root;

    @Before
    public void files() throws Exception {
        // A fresh tree for each test: a.txt and report.pdf at the top, b.TXT and .hidden.txt in
        // sub, and c.txt in sub/deeper, each holding one byte.
        root = tmp.newFolder("home");
        new File(root, "sub/deeper").mkdirs();
        Files.write(new File(root, "a.txt").toPath(), "x".getBytes());
        Files.write(new File(root, "sub/b.TXT").toPath(), "y".getBytes());
        Files.write(new File(root, "sub/deeper/c.txt").toPath(), "z".getBytes());
        Files.write(new File(root, "sub/.hidden.txt").toPath(), "h".getBytes());
        Files.write(new File(root, "report.pdf").toPath(), "p".getBytes());
    }

    /** MainActivity's search box on the folder shown, as the user submits it; the results screen opened. */
    ActivityController<SearchActivity> searchFromMain(String query) {
        return searchFrom(Host.startMain(root.getPath()), query);
    }

    ActivityController<SearchActivity> searchFrom(MainActivity main, String query) {
        // search only starts an activity. The intent it starts is taken here and built into a real
        // SearchActivity.
        main.search(query);
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        // Clears the services started so far, so a later runServices sees only those the test
        // triggers.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, intent).setup().visible();
        waitForResults(controller.get());
        return controller;
    }

    static SearchFragment fragment(SearchActivity activity) {
        return (SearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.search_fragment);
    }

    static void waitForResults(SearchActivity activity) {
        // Uses Host's reflective read of the loading field, here on the search fragment.
        Host.waitFor(() -> !Host.isLoading(fragment(activity)));
    }

    static void selectionAction(SearchActivity activity, String name, int action) throws Exception {
        SearchFragment fragment = fragment(activity);
        // Calls the fragment's long-click handler with the row index, which starts the action mode
        // whose menu then picks the action.
        fragment.onItemLongClick(null, null, Host.rows(activity).indexOf(name), 0);
        Host.actionMode(fragment).getMenu().performIdentifierAction(action, 0);
        Host.idle();
    }

    static AlertDialog dialog(SearchActivity activity, String tag) {
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    static List<String> savedQueries(String typed) {
        // Queries the suggestion provider with a LIKE prefix, newest first, so an empty prefix
        // returns every saved query in reverse order of submission.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.garberix.filemanager.providers.SuggestionProvider/suggestions"),
                null, "query like ?", new String[]{typed + "%"}, "date DESC");
        List<String> queries = new ArrayList<>();
        while (c.moveToNext()) queries.add(c.getString(c.getColumnIndex("query")));
        c.close();
        return queries;
    }

    @Test
    public void searchListsTheMatchesBelowTheFolderAndAMissShowsTheEmptyState() throws Exception {
        ActivityController<SearchActivity> controller = searchFromMain("*.txt");
        SearchActivity search = controller.get();
        // Wildcards and case as the walk takes them; the hidden file stays out (the setting hides it).
        assertEquals(Arrays.asList("a.txt", "b.TXT", "c.txt"), Host.rows(search));
        // The action bar title quotes the query.
        assertEquals("Searching \"*.txt\"", search.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, search.findViewById(R.id.file_list_holder).getVisibility());

        // A result opens like any file.
        ListView list = (ListView) search.findViewById(android.R.id.list);
        // A result opens through an ACTION_VIEW intent on the file's full path, even for a file
        // two folders down.
        list.performItemClick(null, Host.rows(search).indexOf("c.txt"), 0);
        Intent view = Shadows.shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().getPath().endsWith("sub/deeper/c.txt"));

        // A second search reaches the same SearchActivity through newIntent, with the path and
        // query extras.
        controller.newIntent(new Intent(search, SearchActivity.class).setAction(Intent.ACTION_SEARCH)
                .putExtra("com.garberix.filemanager.activities.EXTRA_PATH", root.getPath()).putExtra("query", "nothing-like-it"));
        waitForResults(search);
        assertEquals(Arrays.asList(), Host.rows(search));
        // With no match the list is empty and the empty layout is shown.
        assertEquals(View.VISIBLE, search.findViewById(R.id.empty_layout).getVisibility());
    }

    @Test
    public void earlierQueriesAreSuggestedAndPickingOneSearchesAgain() throws Exception {
        ActivityController<SearchActivity> controller = searchFromMain("report");
        SearchActivity search = controller.get();
        controller.newIntent(new Intent(search, SearchActivity.class).setAction(Intent.ACTION_SEARCH)
                .putExtra("com.garberix.filemanager.activities.EXTRA_PATH", root.getPath()).putExtra("query", "*.txt"));
        waitForResults(search);
        // Both submitted queries are stored, newest first.
        assertEquals(Arrays.asList("*.txt", "report"), savedQueries(""));

        // The user opens the search box and types "re".
        Field item = SearchActivity.class.getDeclaredField("searchMenuItem");
        // searchMenuItem is private, so it is read by reflection to expand the search box as a tap
        // would.
        item.setAccessible(true);
        MenuItemCompat.expandActionView((android.view.MenuItem) item.get(search));
        SearchView searchView = (SearchView) MenuItemCompat.getActionView((android.view.MenuItem) item.get(search));
        searchView.setQuery("re", false);
        // Suggestions arrive after the query is set, so the looper is turned until the adapter has
        // rows.
        Host.waitFor(() -> searchView.getSuggestionsAdapter().getCount() > 0);
        Cursor first = (Cursor) searchView.getSuggestionsAdapter().getItem(0);
        // Only report starts with re, so *.txt is left out.
        assertEquals(1, searchView.getSuggestionsAdapter().getCount());
        assertEquals("report", first.getString(first.getColumnIndex("query")));

        AutoCompleteTextView text = (AutoCompleteTextView) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        // Picking the first suggestion starts a new search intent with that query, which is then
        // delivered to the same activity.
        text.getOnItemClickListener().onItemClick(null, null, 0, 0);
        Intent again = Shadows.shadowOf(search).getNextStartedActivity();
        assertEquals("report", again.getStringExtra("query"));
        controller.newIntent(again);
        waitForResults(search);
        assertEquals(Arrays.asList("report.pdf"), Host.rows(search));
    }

    @Test
    public void renameAndDeleteFromTheResultsRefreshThem() throws Exception {
        SearchActivity search = searchFromMain("*.txt").get();

        selectionAction(search, "a.txt", R.id.rename);
        // The rename dialog's name field becomes visible only once it is ready, so the test waits
        // for that before typing.
        Host.waitFor(() -> dialog(search, "rename_dialog").findViewById(R.id.name).getVisibility() == View.VISIBLE);
        ((EditText) dialog(search, "rename_dialog").findViewById(R.id.name)).setText("z.txt");
        dialog(search, "rename_dialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> Host.rows(search).contains("z.txt"));
        assertTrue(new File(root, "z.txt").exists());
        // Rows stay sorted by name, so z.txt moves to the end.
        assertEquals(Arrays.asList("b.TXT", "c.txt", "z.txt"), Host.rows(search));

        selectionAction(search, "b.TXT", R.id.delete);
        dialog(search, "delete_files_dialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Delete runs as a started service; the results reload after it.
        Host.runServices();
        waitForResults(search);
        assertFalse(new File(root, "sub/b.TXT").exists());
        assertEquals(Arrays.asList("c.txt", "z.txt"), Host.rows(search));
    }

    @Test
    public void aFileCutInTheResultsIsPastedInTheFolderBackInMain() throws Exception {
        MainActivity main = Host.startMain(root.getPath());
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // MainActivity stays alive behind the results: it is paused and stopped by hand, as the
        // system does when another activity covers it.
        ActivityController<SearchActivity> controller = searchFrom(main, "c.txt");
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        selectionAction(controller.get(), "c.txt", R.id.cut);

        // Back closes the results; main is then restarted and resumed and shows the paste bar for
        // the cut made in search, because the clipboard is held by the application.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        instrumentation.callActivityOnRestart(main);
        instrumentation.callActivityOnStart(main);
        instrumentation.callActivityOnResume(main);
        Host.idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.paste_mode).getVisibility());
        main.findViewById(R.id.paste_bar_button).performClick();
        // The paste queues its service only after the tap is handled, so the test waits until one
        // is queued before running it.
        Host.waitFor(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Host.runServices();
        Host.waitForList(main);
        assertTrue(new File(root, "c.txt").exists());
        assertFalse(new File(root, "sub/deeper/c.txt").exists());
        // c.txt now sits in the top folder between a.txt and report.pdf, with the sub folder
        // listed first.
        assertEquals(Arrays.asList("sub", "a.txt", "c.txt", "report.pdf"), Host.rows(main));
    }
}
