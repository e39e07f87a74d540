/*
 * Robolectric tests that drive SearchActivity through its views and check three kinds of outcome:
 * which intent it starts for a result, what it writes to default shared preferences, and which
 * views it shows or hides. Every test begins with openSearch, which logs in and starts the
 * activity with fixed extras. Most tests then go through assertSearched, which checks that the
 * launch went to SearchResultActivity. Data that loads asynchronously (suggestions, trending rows,
 * categories) is waited for with await before any assertion. Recent searches are read back as the
 * JSON-array string stored under "recent_searches".
 */
package com.valmerix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valmerix.AppTest;
import com.valmerix.commerce.R;
import com.valmerix.customViews.LoadingDialog;
import com.wefika.flowlayout.FlowLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest extends AppTest {

    /**
     * Runs the login helper first, then starts SearchActivity with the same extras each time, so
     * every test sees the same starting screen.
     */
    private SearchActivity openSearch() throws Exception {
        loginAsha();
        Intent intent = intent(SearchActivity.class).putExtra("default_selection", false)
                .putExtra("show_all_courses", true).putExtra("show_category_courses", true)
                .setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return start(SearchActivity.class, intent);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Takes the next pending start-for-result from the shadow and checks three things: that it
     * targets SearchResultActivity, that it carries the query in the "query" extra, and that it
     * uses request code 9000.
     */
    private static void assertSearched(Activity activity, String query) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SearchResultActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(query, started.intent.getStringExtra("query"));
        assertEquals(9000, started.requestCode);
    }

    /** Typing a query and tapping the search icon opens the results and stores the query. */
    @Test
    public void searchIconOpensResultsAndStoresRecentQuery() throws Exception {
        SearchActivity search = openSearch();
        ((EditText) search.findViewById(R.id.etSearch)).setText("Cost accounting");
        search.findViewById(R.id.ivSearch).performClick();
        assertSearched(search, "Cost accounting");
        // A single search is stored as a one-element JSON array.
        assertEquals("[\"Cost accounting\"]", prefs().getString("recent_searches", ""));
    }

    /** A 4+ letter word and a space lists course titles; a tap searches the title. */
    @Test
    public void finishedWordShowsSuggestionsAndTapSearchesIt() throws Exception {
        SearchActivity search = openSearch();
        RecyclerView suggestions = search.findViewById(R.id.rvAutoComplete);
        ((EditText) search.findViewById(R.id.etSearch)).setText("java ");
        // Suggestions arrive asynchronously, so the test polls until the adapter has rows before
        // it checks visibility.
        await(() -> suggestions.getAdapter().getItemCount() > 0);
        assertEquals(View.VISIBLE, search.findViewById(R.id.rlAutoComplete).getVisibility());
        // Measure and layout make the RecyclerView create its view holders; without them
        // findViewHolderForAdapterPosition(0) would have no row to return.
        suggestions.measure(0, 0);
        suggestions.layout(0, 0, 1000, 2000);
        RecyclerView.ViewHolder row = suggestions.findViewHolderForAdapterPosition(0);
        assertTrue(AppTest.shownText(row.itemView).contains("Java Programming for Beginners"));
        row.itemView.performClick();
        assertSearched(search, "Java Programming for Beginners");
    }

    /** Stored recent searches show as chips (at most 5); a chip searches again; clear empties them. */
    @Test
    public void recentChipsSearchAgainKeepFiveAndClear() throws Exception {
        // Seeds five recent searches with the newest first, so the chips start as e, d, c, b, a.
        prefs().edit().putString("recent_searches", "[\"e\",\"d\",\"c\",\"b\",\"a\"]").apply();
        SearchActivity search = openSearch();
        FlowLayout chips = search.findViewById(R.id.flRecent);
        assertEquals(View.VISIBLE, search.findViewById(R.id.llRecentSearches).getVisibility());
        assertEquals(5, chips.getChildCount());
        // Child index 2 is the third chip, "c".
        chips.getChildAt(2).performClick();
        assertSearched(search, "c");
        ((EditText) search.findViewById(R.id.etSearch)).setText("f");
        search.findViewById(R.id.ivSearch).performClick();
        // Searching "f" puts it in front and drops the oldest entry "a", so the list stays at
        // five. The order e, d, c is unchanged, which shows that tapping the "c" chip did not move
        // it to the front.
        assertEquals("[\"f\",\"e\",\"d\",\"c\",\"b\"]", prefs().getString("recent_searches", ""));
        search.findViewById(R.id.ivClearRecent).performClick();
        assertEquals(View.GONE, search.findViewById(R.id.llRecentSearches).getVisibility());
        // Clearing removes the key itself rather than storing an empty list.
        assertFalse(prefs().contains("recent_searches"));
    }

    /** Trending searches are listed; a tap searches with isTrending and is not stored as recent. */
    @Test
    public void trendingRowSearchesWithTrendingFlag() throws Exception {
        SearchActivity search = openSearch();
        ListView trending = search.findViewById(R.id.lvTrendingSearches);
        await(() -> trending.getAdapter() != null);
        assertEquals(View.VISIBLE, search.findViewById(R.id.llTrending).getVisibility());
        assertEquals(5, trending.getAdapter().getCount());
        // Builds the row for position 1 straight from the adapter, without waiting for the list to
        // lay it out.
        View row = trending.getAdapter().getView(1, null, trending);
        row.findViewById(R.id.text1).performClick();
        ShadowActivity.IntentForResult started = shadowOf(search).getNextStartedActivityForResult();
        assertEquals("Journal entries", started.intent.getStringExtra("query"));
        assertTrue(started.intent.getBooleanExtra("isTrending", false));
        assertEquals(9000, started.requestCode);
        // A trending tap leaves the recent-searches key unwritten.
        assertFalse(prefs().contains("recent_searches"));
    }

    /** An OK result from the results screen closes search; a cancelled one does not. */
    @Test
    public void okResultFromResultsClosesSearch() throws Exception {
        SearchActivity search = openSearch();
        ((EditText) search.findViewById(R.id.etSearch)).setText("Economics");
        search.findViewById(R.id.ivSearch).performClick();
        Intent started = shadowOf(search).getNextStartedActivityForResult().intent;
        // Delivers a cancelled result for the first launch; the activity must stay open. The
        // second click reuses the "Economics" text still in the field.
        shadowOf(search).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertFalse(search.isFinishing());
        search.findViewById(R.id.ivSearch).performClick();
        started = shadowOf(search).getNextStartedActivityForResult().intent;
        shadowOf(search).receiveResult(started, Activity.RESULT_OK, null);
        assertTrue(search.isFinishing());
    }

    /** An exam tapped in the sectioned list fills the sub-category strip once; a strip tap keeps it. */
    @Test
    public void sectionExamTapFillsTheStripOnce() throws Exception {
        SearchActivity search = openSearch();
        // The placeholder disappearing marks the point where the category data has loaded and the
        // containers can be tapped.
        await(() -> search.findViewById(R.id.rlPlaceholder).getVisibility() == View.GONE);
        search.findViewById(R.id.llContainer1).performClick();
        ExpandableListView exams = search.findViewById(R.id.elvEntranceExams1);
        await(() -> exams.getVisibility() == View.VISIBLE);
        // Builds the first child row of the first group and takes its nested sub-category list.
        // The cell is then created and bound by hand, because that nested list is never laid out.
        RecyclerView section = exams.getExpandableListAdapter().getChildView(0, 0, true, null, exams).findViewById(R.id.rvSubCategories);
        RecyclerView.ViewHolder cell = section.getAdapter().createViewHolder(section, 0);
        section.getAdapter().bindViewHolder(cell, 0);
        cell.itemView.findViewById(R.id.tvSubCategoryName).performClick();
        int size = section.getAdapter().getItemCount();
        // After the tap, the activity's subCategories matches the section's item count.
        assertEquals(size, search.subCategories.size());
        JoinNewCourseActivityTest.tapText(search, R.id.rvSubCategories, "Commerce", R.id.tvSubCategoryName);
        // A second tap, this time on the strip, must leave the count unchanged, so the entries are
        // not appended again.
        assertEquals(size, search.subCategories.size());
        // The test returns only once LoadingDialog reports that no dialog is showing.
        await(() -> !LoadingDialog.isShowing());
    }

    /** A category without courses says that its courses have not been added yet. */
    @Test
    public void emptyCategorySaysCoursesNotAddedYet() throws Exception {
        SearchActivity search = openSearch();
        await(() -> search.findViewById(R.id.rlPlaceholder).getVisibility() == View.GONE);
        search.findViewById(R.id.llContainer3).performClick();
        JoinNewCourseActivityTest.tapText(search, R.id.rvMainCategories, "Foreign Languages", R.id.llContainer);
        // Waits until the category's sub-category list holds exactly two rows, then taps
        // "Mandarin".
        await(() -> JoinNewCourseActivityTest.rows(search, R.id.rvSubCategories) == 2);
        JoinNewCourseActivityTest.tapText(search, R.id.rvSubCategories, "Mandarin", R.id.tvSubCategoryName);
        await(() -> search.findViewById(R.id.llEmptyView).getVisibility() == View.VISIBLE);
        // The empty-view text names the tapped sub-category.
        assertEquals("Courses for Mandarin have not been added yet", ((TextView) search.findViewById(R.id.tvEmptyView)).getText().toString());
    }
}
