/*
 * Shows a full-screen filter screen whose settings narrow a movie list held by the application
 * object. onCreate fills three static fields, then adds one FilterGuidedStepFragment that reads
 * them. In that fragment, onCreateActions loads saved choices from shared preferences and builds
 * the grouped rows, and onSubGuidedActionClicked updates the filter fields and row summaries as
 * sub-items are picked. The Apply row (id 0) runs the filter in onGuidedActionClicked, which
 * filters the chosen catalog and may sort it. It then saves every setting back under the same
 * keys, and either shows a no-results toast or stores the results on the application object and
 * leaves the screen.
 */
package info.torlalin.ndr;

import a.b.d.a.c.GuidedStepSupportFragment;
import a.b.d.a.e.GuidanceStylist;
import a.b.d.a.e.GuidedAction;
import a.b.e.a.BackStackRecord;
import a.b.e.a.Fragment;
import a.b.e.a.FragmentActivity;
import a.b.e.a.FragmentManager;
import a.b.e.a.FragmentManagerImpl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.common.collect.ComparisonChain;

import info.torlalin.ndr.model.Movie;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Hosts the single filter step and keeps the window in immersive full-screen mode while it is
 * shown.
 */
public class FilterActivity extends FragmentActivity {

    /**
     * Assigned in every onCreate, before super.onCreate recreates a saved step;
     * FilterGuidedStepFragment reads all three through these static fields.
     */
    public static SharedPreferences preferences;
    public static GlobalClass app;
    public static Context appContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The cast requires the application object to be a GlobalClass; any other application
        // class throws ClassCastException here, before the fragment is built.
        app = ((GlobalClass) this.getApplicationContext());
        appContext = getApplicationContext();
        super.onCreate(savedInstanceState);

        // Hides the status and navigation bars and lays content out behind them; the sticky
        // immersive flag lets a swipe show the bars briefly without leaving the mode.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        final FragmentManager fm = getSupportFragmentManager();
        // The fragment constructor reads appContext and onCreateActions reads preferences, so the
        // static fields above must be set before this line runs.
        GuidedStepSupportFragment fragment = new FilterGuidedStepFragment();
        getWindow().getDecorView();
        // When the activity is recreated with saved state, the fragment manager has already
        // restored the step under this tag, so only a warning is logged and the fragment built
        // above is never attached.
        if (fm.findFragmentByTag("leanBackGuidedStepSupportFragment") != null) {
            Log.w("GuidedStepF", "Fragment is already exists, likely calling addAsRoot() "
                    + "when savedInstanceState is not null in Activity.onCreate().");
        } else {
            // The transaction adds the step over android.R.id.content under the same tag that the
            // check above and onGuidedActionClicked look up.
            final BackStackRecord tx = new BackStackRecord((FragmentManagerImpl) fm);
            fragment.setUiStyle(2);
            tx.doAddOp(android.R.id.content, fragment, "leanBackGuidedStepSupportFragment", 2);
            tx.commit();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing zero for both animation resources turns off the window animation for the
        // transition pending as the activity leaves the foreground.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Sets the same flags as onCreate each time focus returns, so full-screen mode is restored
        // after another window has held focus.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Holds the working filter state in public fields. onCreateActions seeds these fields from
     * preferences, sub-item clicks change them, and the Apply click reads them. Each group row is
     * kept here so that its summary text can be rewritten in place.
     */
    public static class FilterGuidedStepFragment extends GuidedStepSupportFragment {

        public GuidedAction catalogGroup = null;
        public GuidedAction genresGroup = null;
        public GuidedAction genresActionGroup = null;
        public GuidedAction ageGroup = null;
        public GuidedAction ratingGroup = null;
        public GuidedAction qualityGroup = null;
        public GuidedAction sortGroup = null;
        public GuidedAction countryGroup = null;
        public GuidedAction searchItem = null;
        /**
         * Genre titles parsed from a comma-separated string resource; their order fixes the genre
         * ids, and the list size defines when every genre counts as selected.
         */
        public ArrayList<String> genreList = null;
        /**
         * Titles of checked genres; this is also the exact set saved under filterGentres on Apply.
         */
        public HashSet<String> selectedGenres = null;
        /**
         * Holds up to four quality labels, the same strings used for item titles, for the saved
         * preference and for matching torrents.
         */
        public HashSet<String> selectedQualities = null;
        /**
         * Kept to 0, 6 or 12 by onCreateActions and by the age sub-items; 0 means no age limit.
         */
        public int ageLimit = 0;
        /**
         * Kept to 0, 5, 6, 7 or 8; 0 means no rating limit.
         */
        public int ratingLimit = 0;
        /**
         * sortType, genresActionType, catalogType and countryType each use only 0 and 1; loading
         * coerces any other stored value to 0.
         */
        public int sortType = 0;
        public int genresActionType = 0;
        public int catalogType = 0;
        public String searchText = "";
        public int countryType = 0;

        public FilterGuidedStepFragment() {
            super();
            // Example: a resource of "Drama,Comedy,Horror" gives three entries. split keeps any
            // spaces around the commas and drops trailing empty entries.
            genreList = new ArrayList<String>(Arrays.asList(appContext.getString(R.string.all_genres).split(",")));
            selectedGenres = new HashSet<String>();
            selectedQualities = new HashSet<String>();
        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            // Stored under "filterGentres"; onGuidedActionClicked writes the same key, and any other
            // spelling would lose saved selections.
            HashSet<String> preferenceGenres = (HashSet<String>) preferences.getStringSet("filterGentres", new HashSet<String>());
            // Unknown stored values are coerced to 0 here and for each setting below. This
            // guarantees that one branch of every summary if-chain runs, so no group row is null
            // when it is added. For example, a stored filterAge of 18 becomes 0 and checks the
            // first age item.
            ageLimit = preferences.getInt("filterAge", 0);
            Log.d("Age Load", "Age " + ageLimit);
            if (ageLimit != 6 && ageLimit != 12)
                ageLimit = 0;
            ratingLimit = preferences.getInt("filterRating", 0);
            if (ratingLimit != 5 && ratingLimit != 6 && ratingLimit != 7 && ratingLimit != 8)
                ratingLimit = 0;
            HashSet<String> preferenceQualities = (HashSet<String>) preferences.getStringSet("filterQuality", new HashSet<String>());
            sortType = preferences.getInt("filterSortType", 0);
            if (sortType != 1)
                sortType = 0;
            genresActionType = preferences.getInt("filterGenresActionType", 0);
            if (genresActionType != 1)
                genresActionType = 0;
            catalogType = preferences.getInt("filterCatalog", 0);
            if (catalogType != 1)
                catalogType = 0;
            searchText = preferences.getString("filterInput", "");
            countryType = preferences.getInt("filterCountry", 0);
            if (countryType != 1)
                countryType = 0;

            // Id 0 is the only id onGuidedActionClicked acts on; clicks on every other action are
            // ignored there.
            GuidedAction applyAction = new GuidedAction();
            applyAction.id = 0;
            applyAction.title = getString(R.string.apply);
            applyAction.f = null;
            applyAction.description = null;
            applyAction.g = null;
            applyAction.b = null;
            applyAction.h = 0;
            applyAction.i = 524289;
            applyAction.j = 524289;
            applyAction.k = 1;
            applyAction.l = 1;
            applyAction.flags = 118;
            applyAction.checkSetId = 0;
            applyAction.subActions = null;
            // The apply row is added first, so it leads the list. The group rows follow in the
            // order added: catalog, genre mode, genres, age, rating, country, quality and sorting.
            actions.add(applyAction);

            List<GuidedAction> catalogItems = new ArrayList<GuidedAction>();
            // Catalog radio ids 7001/7002 must match the branches in onSubGuidedActionClicked.
            catalogItems.add(createRadioItem(7001, getString(R.string.newCatalog), catalogType == 0));
            catalogItems.add(createRadioItem(7002, getString(R.string.legendsCatalog), catalogType == 1));

            if (catalogType == 0)
                catalogGroup = createGroupItem(7000, getString(R.string.catalog), getString(R.string.newCatalog), catalogItems);
            else if (catalogType == 1)
                catalogGroup = createGroupItem(7000, getString(R.string.catalog), getString(R.string.legendsCatalog), catalogItems);


            actions.add(catalogGroup);

            List<GuidedAction> genresActionGroupItems = new ArrayList<GuidedAction>();
            // Genre mode ids 6001 and 6002 map to include (0) and exclude (1) in
            // onSubGuidedActionClicked.
            genresActionGroupItems.add(createRadioItem(6001, getString(R.string.genresInclude), genresActionType == 0));
            genresActionGroupItems.add(createRadioItem(6002, getString(R.string.genresExclude), genresActionType == 1));

            if (genresActionType == 0)
                genresActionGroup = createGroupItem(6000,
                        getString(R.string.genresAction),
                        getString(R.string.genresInclude),
                        genresActionGroupItems);
            else if (genresActionType == 1)
                genresActionGroup = createGroupItem(6000,
                        getString(R.string.genresAction),
                        getString(R.string.genresExclude),
                        genresActionGroupItems);

            actions.add(genresActionGroup);

            List<GuidedAction> genreGroupItems = new ArrayList<GuidedAction>();
            int id = 1000;
            // Each stored genre that still appears in genreList is copied into selectedGenres.
            // Stored names no longer in the resource are not carried over, so they are not saved
            // back on the next Apply.
            for (String g : genreList) {
                boolean checked = false;
                if (preferenceGenres.contains(g)) {
                    selectedGenres.add(g);
                    checked = true;
                }
                // Genre ids start at 1001 (pre-increment from 1000), so three genres get 1001,
                // 1002 and 1003. onSubGuidedActionClicked treats only 1001–1999 as genres, which caps
                // the list at 999 entries.
                genreGroupItems.add(createCheckableItem(++id, g, checked));
            }
            // Summary rule: one selected genre shows its own name, none or all show "all",
            // anything else shows "several". onSubGuidedActionClicked repeats this rule and the two
            // must stay in step.
            if (selectedGenres.size() == 1)
                genresGroup = createGroupItem(1000, getString(R.string.genres), selectedGenres.iterator().next(), genreGroupItems);
            else if (selectedGenres.size() == 0 || selectedGenres.size() == genreList.size())
                genresGroup = createGroupItem(1000, getString(R.string.genres), getString(R.string.all), genreGroupItems);
            else
                genresGroup = createGroupItem(1000, getString(R.string.genres), getString(R.string.several), genreGroupItems);

            actions.add(genresGroup);

            List<GuidedAction> ageGroupItems = new ArrayList<GuidedAction>();
            // Age ids 2001–2003 map to limits 0, 6 and 12. onSubGuidedActionClicked repeats these
            // labels, so a label must be changed in both places.
            ageGroupItems.add(createRadioItem(2001, getString(R.string.any), ageLimit == 0));
            ageGroupItems.add(createRadioItem(2002, "от 6 лет", ageLimit == 6));
            ageGroupItems.add(createRadioItem(2003, "от 12 лет", ageLimit == 12));

            if (ageLimit == 0)
                ageGroup = createGroupItem(2000, getString(R.string.age), getString(R.string.any), ageGroupItems);
            else if (ageLimit == 6)
                ageGroup = createGroupItem(2000, getString(R.string.age), "от 6 лет", ageGroupItems);
            else if (ageLimit == 12)
                ageGroup = createGroupItem(2000, getString(R.string.age), "от 12 лет", ageGroupItems);

            actions.add(ageGroup);

            List<GuidedAction> ratingGroupItems = new ArrayList<GuidedAction>();
            // Rating ids 3001–3005 map to limits 0, 5, 6, 7 and 8. onSubGuidedActionClicked
            // repeats the labels, as it does for age.
            ratingGroupItems.add(createRadioItem(3001, getString(R.string.any), ratingLimit == 0));
            ratingGroupItems.add(createRadioItem(3002, "от 5", ratingLimit == 5));
            ratingGroupItems.add(createRadioItem(3003, "от 6", ratingLimit == 6));
            ratingGroupItems.add(createRadioItem(3004, "от 7", ratingLimit == 7));
            ratingGroupItems.add(createRadioItem(3005, "от 8", ratingLimit == 8));

            if (ratingLimit == 0)
                ratingGroup = createGroupItem(3000, getString(R.string.rating), getString(R.string.any), ratingGroupItems);
            else if (ratingLimit == 5)
                ratingGroup = createGroupItem(3000, getString(R.string.rating), "от 5", ratingGroupItems);
            else if (ratingLimit == 6)
                ratingGroup = createGroupItem(3000, getString(R.string.rating), "от 6", ratingGroupItems);
            else if (ratingLimit == 7)
                ratingGroup = createGroupItem(3000, getString(R.string.rating), "от 7", ratingGroupItems);
            else if (ratingLimit == 8)
                ratingGroup = createGroupItem(3000, getString(R.string.rating), "от 8", ratingGroupItems);

            actions.add(ratingGroup);

            List<GuidedAction> countryItems = new ArrayList<GuidedAction>();

            // Country radio ids 8001/8002 must match the branches in onSubGuidedActionClicked.
            countryItems.add(createRadioItem(8001, getString(R.string.all_countries), countryType == 0));
            countryItems.add(createRadioItem(8002, getString(R.string.Russia), countryType == 1));

            if (countryType == 0)
                countryGroup = createGroupItem(8000, getString(R.string.countries), getString(R.string.all_countries), countryItems);
            else if (countryType == 1)
                countryGroup = createGroupItem(8000, getString(R.string.countries), getString(R.string.Russia), countryItems);

            actions.add(countryGroup);

            List<GuidedAction> qualityGroupItems = new ArrayList<GuidedAction>();
            // Each quality is also copied into selectedQualities so that the summary and
            // onGuidedActionClicked start from the stored choice.
            qualityGroupItems.add(createCheckableItem(4001, "WEB-DL", preferenceQualities.contains("WEB-DL")));
            if (preferenceQualities.contains("WEB-DL"))
                selectedQualities.add("WEB-DL");
            qualityGroupItems.add(createCheckableItem(4002, "BDRip", preferenceQualities.contains("BDRip")));
            if (preferenceQualities.contains("BDRip"))
                selectedQualities.add("BDRip");
            qualityGroupItems.add(createCheckableItem(4003, "BDRemux / Blu-ray", preferenceQualities.contains("BDRemux / Blu-ray")));
            if (preferenceQualities.contains("BDRemux / Blu-ray"))
                selectedQualities.add("BDRemux / Blu-ray");
            qualityGroupItems.add(createCheckableItem(4004, "UHD BDRemux / Blu-ray", preferenceQualities.contains("UHD BDRemux / Blu-ray")));
            if (preferenceQualities.contains("UHD BDRemux / Blu-ray"))
                selectedQualities.add("UHD BDRemux / Blu-ray");

            // A size of 4 means every quality item is checked, which shows the same summary as an
            // empty set; two or three checked items show the several text.
            if (selectedQualities.size() == 1)
                qualityGroup = createGroupItem(4000, getString(R.string.quality), selectedQualities.iterator().next(), qualityGroupItems);
            else if (selectedQualities.size() == 0 || selectedQualities.size() == 4)
                qualityGroup = createGroupItem(4000, getString(R.string.quality), getString(R.string.all), qualityGroupItems);
            else
                qualityGroup = createGroupItem(4000, getString(R.string.quality), getString(R.string.several), qualityGroupItems);

            actions.add(qualityGroup);

            // onGuidedActionClicked reads and saves searchItem.description, so this item must
            // exist before any Apply click; it starts with the stored search text.
            searchItem = new GuidedAction();
            searchItem.id = 8000;
            searchItem.title = "Название содержит";
            searchItem.f = null;
            searchItem.description = searchText;
            searchItem.g = null;
            searchItem.b = null;
            searchItem.h = 2;
            searchItem.i = 524289;
            searchItem.j = 524289;
            searchItem.k = 1;
            searchItem.l = 1;
            searchItem.flags = 112;
            searchItem.checkSetId = 0;
            searchItem.subActions = null;


            List<GuidedAction> sortingItems = new ArrayList<GuidedAction>();
            // Sort ids 5001 and 5002 map to rating order (0) and release-date order (1).
            sortingItems.add(createRadioItem(5001, "по рейтингу", sortType == 0));
            sortingItems.add(createRadioItem(5002, "по дате релиза", sortType == 1));

            if (sortType == 0)
                sortGroup = createGroupItem(5000, getString(R.string.sorting), "по рейтингу", sortingItems);
            else if (sortType == 1)
                sortGroup = createGroupItem(5000, getString(R.string.sorting), "по дате релиза", sortingItems);

            // Catalog 1 is never sorted in onGuidedActionClicked, so the sorting row starts disabled
            // and unfocusable. This mirrors the 7002 branch in onSubGuidedActionClicked.
            if (catalogType == 1) {
                sortGroup.setEnabled(false);
                sortGroup.setFocusable(false);
            }

            actions.add(sortGroup);
        }

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            // Title and description come from string resources; no breadcrumb or icon is passed.
            return new GuidanceStylist.Guidance(getString(R.string.filter),
                    getString(R.string.filter_description),
                    null,
                    null);
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            int id = (int) action.id;
            if (id == 0) {
                ArrayList<Movie> filteredMovies = new ArrayList<Movie>();
                ArrayList<Movie> source = new ArrayList<Movie>();
                // Catalog 0 reads app.movies and any other value reads app.searchResults. Both are
                // copied into a new list first; a list not loaded yet counts as empty.
                if (catalogType == 0) {
                    if (app.movies != null)
                        source = new ArrayList<Movie>(app.movies);
                } else if (app.searchResults != null)
                    source = new ArrayList<Movie>(app.searchResults);

                // Reads the search row's current text, which onCreateActions seeded from the
                // stored filterInput value.
                searchText = searchItem.description.toString();
                if (searchText != null) {
                    Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
                    StringBuilder decomposed = new StringBuilder(Normalizer.normalize(searchText, Normalizer.Form.NFD));
                    for (int j = 0; j < decomposed.length(); ++j) {
                        if (decomposed.charAt(j) == 'Ł') {
                            decomposed.deleteCharAt(j);
                            decomposed.insert(j, 'L');
                        } else if (decomposed.charAt(j) == 'ł') {
                            decomposed.deleteCharAt(j);
                            decomposed.insert(j, 'l');
                        }
                    }

                    pattern.matcher(decomposed).replaceAll("");
                }

                // Tests run in the order genres, age, rating, country and quality, and a movie is
                // added only if it passes all of them.
                for (Movie m : source) {
                    // In include mode, an empty selection or a selection of every genre skips the
                    // genre test. In exclude mode that same case drops every movie, so Apply ends
                    // with the no-results toast.
                    if (selectedGenres.size() != 0 && selectedGenres.size() != genreList.size()) {
                        boolean contains = false;
                        for (String i : selectedGenres)
                            if (m.getGenre().contains(i)) {
                                contains = true;
                                break;
                            }
                        if (genresActionType == 0 && !contains)
                            continue;
                        if (genresActionType != 0 && contains)
                            continue;
                    } else if (genresActionType != 0) {
                        continue;
                    }

                    // Example: ageLimit 6 drops a movie whose age is 12 and keeps one whose age is
                    // 6. ratingLimit 7 drops a rating of 6.9 because intValue truncates it to 6,
                    // while 7.0 passes. Country mode 1 keeps only countries containing either of
                    // the two listed names.
                    if ((ageLimit != 0 && m.getAge() > ageLimit)
                            ||
                            (ratingLimit != 0 && m.getRatingFloat().intValue() < ratingLimit)
                            ||
                            (countryType != 0 && !m.getCountry().contains("Россия") && !m.getCountry().contains("СССР"))) {
                        continue;
                    }
                    // As with genres, having no quality or all four checked skips the quality
                    // test.
                    if (selectedQualities.size() != 0 && selectedQualities.size() != 4) {
                        ArrayList<Movie.Torrent> movieTorrents = m.getTorrents();
                        HashSet<String> movieQualities = new HashSet<String>();
                        for (Movie.Torrent t : movieTorrents) {
                            // Each torrent maps to at most one label. The UHD test must come first
                            // because a UHD type also contains "BDRemux" or "Blu-ray"; for
                            // example, "UHD BDRemux 2160p" yields only the UHD label. Types that
                            // match none of the strings add no label.
                            if (t.getType().contains("UHD BDRemux") || t.getType().contains("UHD Blu-ray"))
                                movieQualities.add("UHD BDRemux / Blu-ray");
                            else if (t.getType().contains("BDRemux") || t.getType().contains("Blu-ray"))
                                movieQualities.add("BDRemux / Blu-ray");
                            else if (t.getType().contains("BDRip"))
                                movieQualities.add("BDRip");
                            else if (t.getType().contains("WEB-DL"))
                                movieQualities.add("WEB-DL");
                        }
                        boolean result = false;
                        // The movie passes when any selected quality appears among the labels of
                        // its torrents.
                        for (String i : selectedQualities) {
                            if (movieQualities.contains(i)) {
                                result = true;
                                break;
                            }
                        }
                        if (!result)
                            continue;
                    }
                    filteredMovies.add(m);
                }

                // Only catalog 0 is sorted, and catalog 1 results keep the order of
                // app.searchResults. Rating order puts the highest rating first, with
                // getIndexHelper ascending as the tie-break.
                if (catalogType == 0)
                    if (sortType == 0) {
                        Collections.sort(filteredMovies,
                                (o1, o2) -> ComparisonChain.start()
                                        .compare(o2.getRatingFloat(), o1.getRatingFloat())
                                        .compare(o1.getIndexHelper(), o2.getIndexHelper())
                                        .result()
                        );
                    } else {
                        // Puts the newest torrent date first, with ties again broken by
                        // getIndexHelper ascending.
                        Collections.sort(filteredMovies,
                                (o1, o2) -> ComparisonChain.start()
                                        .compare(o2.getTorrentsDateAsDate(), o1.getTorrentsDateAsDate())
                                        .compare(o1.getIndexHelper(), o2.getIndexHelper())
                                        .result());
                    }

                // Settings are written before the empty check, so a filter that finds nothing is
                // still remembered. The keys must match the ones read in onCreateActions.
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                preferencesEditor.putStringSet("filterGentres", selectedGenres);
                preferencesEditor.putInt("filterAge", ageLimit);
                preferencesEditor.putInt("filterRating", ratingLimit);
                preferencesEditor.putStringSet("filterQuality", selectedQualities);
                preferencesEditor.putInt("filterSortType", sortType);
                preferencesEditor.putInt("filterGenresActionType", genresActionType);
                preferencesEditor.putInt("filterCatalog", catalogType);
                // Saves the search row's current description, the same text read into searchText
                // above.
                preferencesEditor.putString("filterInput", searchItem.description.toString());
                preferencesEditor.putInt("filterCountry", countryType);
                preferencesEditor.apply();
                if (filteredMovies.size() == 0) {
                    Toast.makeText(appContext, getString(R.string.noResultsFilter), Toast.LENGTH_SHORT).show();
                } else {
                    // The results replace app.topMovies, and paging restarts at page 1.
                    app.topMovies = filteredMovies;
                    app.pageIndex = 1;

                    FragmentManagerImpl fmi = this.fragmentManager;
                    // A null backStack counts as an empty stack.
                    int count = fmi.backStack != null ? fmi.backStack.size() : 0;
                    if (count > 0) {
                        // pop back to the entrance step if one is on the back stack
                        for (int i = count - 1; i >= 0; --i) {
                            FragmentManager.BackStackEntry entry = fmi.backStack.get(i);
                            final String tag = entry.getName();
                            if (tag != null && tag.startsWith("GuidedStepEntrance")) {
                                Fragment found = fmi.findFragmentByTag("leanBackGuidedStepSupportFragment");
                                GuidedStepSupportFragment backEntranceStep = found instanceof GuidedStepSupportFragment
                                        ? (GuidedStepSupportFragment) found : null;
                                if (backEntranceStep != null) {
                                    backEntranceStep.setUiStyle(1);
                                }
                                int entryId = entry.getId();
                                fmi.g();
                                fmi.P();
                                // An entry id below zero is rejected with IllegalArgumentException
                                // before anything is popped.
                                if (entryId < 0) {
                                    throw new IllegalArgumentException("Bad id: " + entryId);
                                }
                                fmi.popBackStackImmediate(null, entryId, 1);
                                return;
                            }
                        }
                    }
                    // If no entrance entry is found, or the stack is empty, the activity finishes
                    // instead.
                    getActivity().finishAfterTransition();
                }
            }
        }

        @Override
        public boolean onSubGuidedActionClicked(GuidedAction action) {
            int position;
            long actionId = action.id;
            // The ranges use strict bounds, so a click carrying a group row's own id (1000, 2000
            // and so on) falls through to the final else and changes nothing.
            if (actionId > 1000 && actionId < 2000) {
                // The item's checked state is read after the click, and its title is added or
                // removed accordingly. Example: with one genre selected, checking a second changes
                // the summary from that genre's name to the several text.
                if (action.isChecked())
                    selectedGenres.add(action.title.toString());
                else
                    selectedGenres.remove(action.title.toString());
                if (selectedGenres.size() == 1)
                    genresGroup.description = selectedGenres.iterator().next();
                else if (selectedGenres.size() == 0 || selectedGenres.size() == genreList.size())
                    genresGroup.description = getString(R.string.all);
                else
                    genresGroup.description = getString(R.string.several);
                position = findActionPositionById(1000);
            } else if (actionId > 2000 && actionId < 3000) {
                // An id inside the range but outside 2001–2003 leaves ageLimit unchanged, yet the
                // age row is still redrawn; the other single-choice ranges behave the same way.
                if (actionId == 2001) {
                    ageLimit = 0;
                    ageGroup.description = getString(R.string.any);
                } else if (actionId == 2002) {
                    ageLimit = 6;
                    ageGroup.description = "от 6 лет";
                } else if (actionId == 2003) {
                    ageLimit = 12;
                    ageGroup.description = "от 12 лет";
                }
                position = findActionPositionById(2000);
            } else if (actionId > 3000 && actionId < 4000) {
                if (actionId == 3001) {
                    ratingLimit = 0;
                    ratingGroup.description = getString(R.string.any);
                } else if (actionId == 3002) {
                    ratingLimit = 5;
                    ratingGroup.description = "от 5";
                } else if (actionId == 3003) {
                    ratingLimit = 6;
                    ratingGroup.description = "от 6";
                } else if (actionId == 3004) {
                    ratingLimit = 7;
                    ratingGroup.description = "от 7";
                } else if (actionId == 3005) {
                    ratingLimit = 8;
                    ratingGroup.description = "от 8";
                }
                position = findActionPositionById(3000);
            } else if (actionId > 4000 && actionId < 5000) {
                // Titles of quality items are the same strings stored in preferences and matched
                // in onGuidedActionClicked, so renaming a title changes what is saved and filtered.
                if (action.isChecked())
                    selectedQualities.add(action.title.toString());
                else
                    selectedQualities.remove(action.title.toString());
                if (selectedQualities.size() == 1)
                    qualityGroup.description = selectedQualities.iterator().next();
                else if (selectedQualities.size() == 0 || selectedQualities.size() == 4)
                    qualityGroup.description = getString(R.string.all);
                else
                    qualityGroup.description = getString(R.string.several);
                position = findActionPositionById(4000);
            } else if (actionId > 5000 && actionId < 6000) {
                if (actionId == 5001) {
                    sortType = 0;
                    sortGroup.description = "по рейтингу";
                } else if (actionId == 5002) {
                    sortType = 1;
                    sortGroup.description = "по дате релиза";
                }
                position = findActionPositionById(5000);
            } else if (actionId > 6000 && actionId < 7000) {
                if (actionId == 6001) {
                    genresActionType = 0;
                    genresActionGroup.description = getString(R.string.genresInclude);
                } else if (actionId == 6002) {
                    genresActionType = 1;
                    genresActionGroup.description = getString(R.string.genresExclude);
                }
                position = findActionPositionById(6000);
            } else if (actionId > 7000 && actionId < 8000) {
                if (actionId == 7001) {
                    catalogType = 0;
                    catalogGroup.description = getString(R.string.newCatalog);
                    // Sorting applies only to catalog 0 in onGuidedActionClicked, so choosing
                    // catalog 0 enables the sorting row again.
                    sortGroup.setEnabled(true);
                    sortGroup.setFocusable(true);
                } else if (actionId == 7002) {
                    catalogType = 1;
                    catalogGroup.description = getString(R.string.legendsCatalog);
                    sortGroup.setEnabled(false);
                    sortGroup.setFocusable(false);
                }
                // Switching catalog enables or disables sortGroup, so both the catalog row and the
                // sorting row are passed to notifyActionChanged.
                notifyActionChanged(findActionPositionById(7000));
                position = findActionPositionById(5000);
            } else if (actionId > 8000 && actionId < 9000) {
                // Country ids 8001 and 8002 map to all countries (0) and the country filter (1).
                if (actionId == 8001) {
                    countryType = 0;
                    countryGroup.description = getString(R.string.all_countries);
                } else if (actionId == 8002) {
                    countryType = 1;
                    countryGroup.description = getString(R.string.Russia);
                }
                position = findActionPositionById(8000);
            } else {
                // Ids outside these ranges, such as the apply row's 0, are ignored here.
                return false;
            }
            // The position comes from findActionPositionById, so each group row must still be in
            // the action list for its redraw to land on it.
            notifyActionChanged(position);
            // Returns false on every path, whether or not the click was handled.
            return false;
        }

        /**
         * Identical to createRadioItem except for checkSetId (-1 here, 1 there). A checked item ends
         * with flags = 113, an unchecked one with 112.
         */
        public GuidedAction createCheckableItem(int id, String title, boolean checked) {
            GuidedAction item = new GuidedAction();
            item.id = id;
            item.title = title;
            item.f = null;
            item.description = null;
            item.g = null;
            item.b = null;
            item.h = 0;
            item.i = 524289;
            item.j = 524289;
            item.k = 1;
            item.l = 1;
            item.flags = 112;
            item.checkSetId = -1;
            item.subActions = null;
            // set or clear the checked flag bit
            item.flags = (item.flags & ~1) | (checked ? 1 : 0);
            return item;
        }

        /**
         * Builds a single-choice sub-item for the catalog, genre mode, age, rating, country and
         * sorting groups. checkSetId is 1, and flags end as 113 when checked and 112 otherwise.
         */
        public GuidedAction createRadioItem(int id, String title, boolean checked) {
            GuidedAction item = new GuidedAction();
            item.id = id;
            item.title = title;
            item.f = null;
            item.description = null;
            item.g = null;
            item.b = null;
            item.h = 0;
            item.i = 524289;
            item.j = 524289;
            item.k = 1;
            item.l = 1;
            item.flags = 112;
            item.checkSetId = 1;
            item.subActions = null;
            // set or clear the checked flag bit
            item.flags = (item.flags & ~1) | (checked ? 1 : 0);
            return item;
        }

        /**
         * Unlike the leaf items, flags is 114, description carries the current summary text, and
         * subActions holds the sub-items.
         */
        public GuidedAction createGroupItem(int id, String title, String value, List<GuidedAction> subItems) {
            // The subItems list is assigned as given rather than copied. onSubGuidedActionClicked
            // later rewrites description on the returned object to update the summary shown for
            // the group.
            GuidedAction item = new GuidedAction();
            item.id = id;
            item.title = title;
            item.f = null;
            item.description = value;
            item.g = null;
            item.b = null;
            item.h = 0;
            item.i = 524289;
            item.j = 524289;
            item.k = 1;
            item.l = 1;
            item.flags = 114;
            item.checkSetId = 0;
            item.subActions = subItems;
            return item;
        }
    }
}
