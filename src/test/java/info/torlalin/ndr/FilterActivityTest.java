/*
 * Drives FilterActivity's guided-step list under Robolectric, tapping rows by their visible titles
 * and checking the group summaries, the saved preferences and the films that Apply leaves in
 * app.topMovies. Each test reaches the filter as a user does, through Launch.start and the filter
 * button, so both catalogs are loaded from the stub server first. apply writes settings straight
 * into the default preferences before opening the screen, so most tests set a filter without
 * clicking and pin matching and ordering down through the expected ID lists. Settings written by
 * one apply call are still there for the next within the same test.
 */
package info.torlalin.ndr;

import static info.torlalin.ndr.MainActivityTest.ids;
import static info.torlalin.ndr.MainActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import a.b.d.a.e.GuidedAction;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest {
    /**
     * Uses the intent MainActivity actually started, so a change in how the button opens the
     * filter shows up here.
     */
    private static FilterActivity open() {
        MainActivity main = Launch.start();
        main.findViewById(R.id.mFilterButton).performClick();
        return Launch.next(main, FilterActivity.class);
    }

    private static ListView list(FilterActivity filter) {
        // Relies on the fragment's tag and on the list being the second child of its root view; a
        // layout change moves it.
        return (ListView) ((ViewGroup) filter.getSupportFragmentManager()
                .findFragmentByTag("leanBackGuidedStepSupportFragment").getView()).getChildAt(1);
    }

    /**
     * Returns -1 when no row has the title, which is how choose tells that a group is still
     * collapsed.
     */
    private static int row(ListView list, String title) {
        for (int i = 0; i < list.getCount(); i++)
            if (((GuidedAction) list.getItemAtPosition(i)).title.toString().equals(title))
                return i;
        return -1;
    }

    /** Chooses the row with this title, opening its group first when it is not shown. */
    private static void choose(FilterActivity filter, String group, String title) {
        ListView list = list(filter);
        // A child row is only in the list after its group has been clicked open; group may be null
        // only for rows that are always shown, such as "Применить".
        if (row(list, title) < 0)
            list.performItemClick(null, row(list, group), 0);
        list.performItemClick(null, row(list, title), 0);
    }

    private static GuidedAction action(FilterActivity filter, String title) {
        return (GuidedAction) list(filter).getItemAtPosition(row(list(filter), title));
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Launch.app());
    }

    /** Opens the filter with these settings saved, applies it and gives the films shown. */
    private static List<String> apply(Object... settings) {
        SharedPreferences.Editor editor = prefs().edit();
        // Arguments alternate key and value; an Integer is stored with putInt, anything else must
        // be a String[] and is stored as a set.
        for (int i = 0; i < settings.length; i += 2)
            if (settings[i + 1] instanceof Integer)
                editor.putInt((String) settings[i], (Integer) settings[i + 1]);
            else
                editor.putStringSet((String) settings[i], new HashSet<>(Arrays.asList((String[]) settings[i + 1])));
        // commit writes synchronously, so the settings are in place before FilterActivity reads
        // them on creation.
        editor.commit();
        choose(open(), null, "Применить");
        // Reads topMovies rather than the screen, so the result is the filtered order itself.
        return ids(Launch.app().topMovies);
    }

    @Test
    public void applyFiltersTheListAndIsRemembered() {
        FilterActivity filter = open();
        choose(filter, "Жанры", "драма");
        choose(filter, "Рейтинг", "от 7");
        choose(filter, null, "Применить");
        // Apply closes the filter and leaves the list on the shared app object; going back redraws
        // the launcher from it.
        assertTrue(filter.isFinishing());
        assertEquals(Arrays.asList("101", "105"), ids(Launch.app().topMovies));
        assertEquals(Integer.valueOf(1), Launch.app().pageIndex);
        assertEquals(Arrays.asList("Тихий берег", "Дорога домой"), shown(Launch.back()));
        assertEquals(new HashSet<>(Arrays.asList("драма")), prefs().getStringSet("filterGentres", null));
        assertEquals(7, prefs().getInt("filterRating", 0));

        // A fresh screen must read the choices back from preferences and show them as the group
        // summaries.
        filter = open();
        assertEquals("драма", action(filter, "Жанры").description);
        assertEquals("от 7", action(filter, "Рейтинг").description);
    }

    @Test
    public void eachGroupSummaryFollowsTheChoice() {
        FilterActivity filter = open();
        // Each triple is group, item to pick and expected summary; a second pick in the same
        // multi-choice group turns the summary into "несколько".
        String[][] choices = {
                {"Каталог", "Легенды", "Легенды"},
                {"Жанры в фильтре", "исключить", "исключить"},
                {"Жанры", "драма", "драма"},
                {"Жанры", "комедия", "несколько"},
                {"Возраст", "от 6 лет", "от 6 лет"},
                {"Рейтинг", "от 5", "от 5"},
                {"Страны", "Россия и СССР", "Россия и СССР"},
                {"Качество", "BDRip", "BDRip"},
                {"Качество", "WEB-DL", "несколько"},
                {"Сортировка", "по дате релиза", "по дате релиза"}};
        for (String[] choice : choices) {
            choose(filter, choice[0], choice[1]);
            assertEquals(choice[1], choice[2], action(filter, choice[0]).description.toString());
        }
        // Opens the catalog group again to check that only the last pick stays checked.
        choose(filter, null, "Каталог");
        assertTrue(action(filter, "Легенды").isChecked());
        assertFalse(action(filter, "Новинки").isChecked());
        ListView list = list(filter);
        // With the legends catalog chosen the sort row is disabled, and picking the new releases
        // enables it again.
        assertFalse(list.getAdapter().isEnabled(row(list, "Сортировка")));
        choose(filter, "Каталог", "Новинки");
        assertTrue(list.getAdapter().isEnabled(row(list, "Сортировка")));
    }

    @Test
    public void savedSettingsAreReadBack() {
        // The stored rating 4 reads back as "любой" and the two genres as "несколько", and the
        // sort row starts disabled because catalog 1 is the legends.
        prefs().edit().putStringSet("filterGentres", new HashSet<>(Arrays.asList("драма", "ужасы")))
                .putInt("filterAge", 12).putInt("filterRating", 4).putInt("filterSortType", 1)
                .putInt("filterGenresActionType", 1).putInt("filterCatalog", 1).putInt("filterCountry", 1)
                .putStringSet("filterQuality", new HashSet<>(Arrays.asList("BDRip"))).commit();
        FilterActivity filter = open();
        String[][] summaries = {{"Каталог", "Легенды"}, {"Жанры в фильтре", "исключить"}, {"Жанры", "несколько"},
                {"Возраст", "от 12 лет"}, {"Рейтинг", "любой"}, {"Страны", "Россия и СССР"},
                {"Качество", "BDRip"}, {"Сортировка", "по дате релиза"}};
        for (String[] summary : summaries)
            assertEquals(summary[0], summary[1], action(filter, summary[0]).description.toString());
        choose(filter, null, "Жанры");
        assertTrue(action(filter, "ужасы").isChecked());
        assertFalse(action(filter, "комедия").isChecked());
        ListView list = list(filter);
        assertFalse(list.getAdapter().isEnabled(row(list, "Сортировка")));
    }

    @Test
    public void genresAreIncludedOrExcluded() {
        // a genre counts when the film's genres contain its name, so "мелодрама" holds "драма"
        assertEquals(Arrays.asList("101", "105", "107", "106"), apply("filterGentres", new String[] {"драма", "комедия"}));
        // Film 106 is in both results: the include run takes it for comedy, and the exclude run
        // keeps it because none of its genres contains "драма".
        assertEquals(Arrays.asList("103", "102", "104", "106"),
                apply("filterGentres", new String[] {"драма"}, "filterGenresActionType", 1));
    }

    @Test
    public void ageRatingAndCountryLimits() {
        // Each call changes one limit and sets the previous one back to 0, because settings from
        // earlier apply calls stay in preferences.
        assertEquals(Arrays.asList("103", "105"), apply("filterAge", 6));
        // 6.9 stays below "from 7"
        assertEquals(Arrays.asList("103", "101", "105"), apply("filterAge", 0, "filterRating", 7));
        assertEquals(Arrays.asList("103", "101", "105"), apply("filterRating", 0, "filterCountry", 1));
    }

    @Test
    public void qualityComesFromTorrentTypesUhdFirst() {
        // The plain label and its UHD variant select different sets, so matching tells the two
        // types apart; film 101 carries both.
        assertEquals(Arrays.asList("103", "101", "106"), apply("filterQuality", new String[] {"BDRemux / Blu-ray"}));
        assertEquals(Arrays.asList("101", "105", "104"), apply("filterQuality", new String[] {"UHD BDRemux / Blu-ray"}));
    }

    @Test
    public void sortsBreakTiesByServerOrder() {
        // With no sort chosen the films come in the default order; sort type 1, shown as "по дате
        // релиза", gives another, and equal keys keep the server order held in indexHelper.
        assertEquals(Arrays.asList("103", "101", "105", "102", "104", "107", "106"), apply());
        assertEquals(Arrays.asList("101", "104", "106", "102", "103", "105", "107"), apply("filterSortType", 1));
    }

    @Test
    public void legendsKeepTheirServerOrder() {
        // Catalog 1 filters the legends, which come back in the order they were loaded.
        assertEquals(Arrays.asList("201", "202", "203"), apply("filterCatalog", 1));
    }

    @Test
    public void restoredAfterProcessDeathAppliesWithNoListLoaded() {
        // This first instance only supplies a saved-state bundle for the restore below.
        ActivityController<FilterActivity> before = Robolectric.buildActivity(FilterActivity.class).setup();
        Bundle state = new Bundle();
        before.saveInstanceState(state);
        // a new process: the static fields are unset, and no list is loaded yet
        FilterActivity.preferences = null;
        FilterActivity.app = null;
        FilterActivity.appContext = null;
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class).setup(state).get();
        choose(filter, null, "Применить");
        // With nothing loaded the filter finds no films and reports it instead of closing.
        assertEquals(filter.getString(R.string.noResultsFilter), ShadowToast.getTextOfLatestToast());
        assertFalse(filter.isFinishing());
    }

    @Test
    public void filterMatchingNothingStaysOpen() {
        FilterActivity filter = open();
        ArrayList<?> before = Launch.app().topMovies;
        // No loaded film has this genre, so Apply must leave the screen open and the previous list
        // object untouched.
        choose(filter, "Жанры", "вестерн");
        choose(filter, null, "Применить");
        assertEquals(filter.getString(R.string.noResultsFilter), ShadowToast.getTextOfLatestToast());
        assertFalse(filter.isFinishing());
        assertSame(before, Launch.app().topMovies);
    }
}
