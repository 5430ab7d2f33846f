/*
 * Opens MovieActivity from launcher rows and checks the card's fields, its rating badge, D-pad
 * moves through app.topMovies, the trailer and torrent intents, the search history and the
 * favorites menu. Apps that handle video or magnet links are registered in Robolectric's package
 * manager, so a test can check both the toast shown when nothing resolves and the intent started
 * once something does. Images load in the background, so tests that need them wait through
 * Launch.waitFor.
 */
package info.torlalin.ndr;

import static info.torlalin.ndr.MainActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MovieActivityTest {
    /**
     * Taps the row as a user would and builds the card from the intent MainActivity started, so
     * the card gets only the position.
     */
    private static MovieActivity open(MainActivity main, int row) {
        ((ListView) main.findViewById(R.id.mListView)).performItemClick(null, row, 0);
        return Launch.next(main, MovieActivity.class);
    }

    private static String text(MovieActivity card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /** The texts of a layout's children, each row of a table joined by "=". */
    private static List<String> texts(MovieActivity card, int id) {
        // Two-cell rows come out as "label=value", other TextViews as their text; any other child
        // view is skipped.
        List<String> texts = new ArrayList<>();
        ViewGroup group = card.findViewById(id);
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TableRow && ((TableRow) child).getChildCount() == 2)
                texts.add(((TextView) ((TableRow) child).getChildAt(0)).getText() + "="
                        + ((TextView) ((TableRow) child).getChildAt(1)).getText());
            else if (child instanceof TextView)
                texts.add(((TextView) child).getText().toString());
        }
        return texts;
    }

    private static int badge(MovieActivity card) {
        View rating = card.findViewById(R.id.mRatingTextView);
        // 0 stands for a hidden badge; otherwise the background's resource ID names the colour,
        // e.g. R.drawable.rating_green.
        return rating.getVisibility() != View.VISIBLE ? 0
                : shadowOf(rating.getBackground()).getCreatedFromResId();
    }

    private static void press(MovieActivity card, int keyCode) {
        // Only the down event is sent, so the card must react without an up event.
        card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /** An installed app whose activity views this MIME type or URI scheme. */
    private static void install(String name, String type, String scheme) throws Exception {
        // The component exists only in the shadow package manager; the filter lets ACTION_VIEW
        // intents with this type and scheme resolve to it.
        ComponentName app = new ComponentName("org.example." + name, "org.example." + name + ".View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        if (type != null)
            filter.addDataType(type);
        filter.addDataScheme(scheme);
        shadowOf(Launch.app().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(Launch.app().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    private static String favoriteMenu(MovieActivity card) {
        card.findViewById(R.id.mButton6).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The title is read before the item is handled, so it tells which action the menu was
        // offering.
        String title = popup.getMenu().getItem(0).getTitle().toString();
        // The listener is called directly with the first item, as a tap on it would.
        card.onMenuItemClick(popup.getMenu().getItem(0));
        return title;
    }

    @Test
    public void cardShowsTheFilmAndItsPoster() {
        MovieActivity card = open(Launch.start(), 0);
        assertEquals("Тихий берег", text(card, R.id.mTitleTextView));
        // Positions count from 1, so row 0 reads "1".
        assertEquals("1", text(card, R.id.mPositionTextView));
        assertEquals("7.4", text(card, R.id.mRatingTextView));
        assertEquals(R.drawable.rating_green, badge(card));
        assertEquals(View.VISIBLE, card.findViewById(R.id.mWillUHD).getVisibility());
        assertEquals(Arrays.asList("Quiet Shore", "2026", "Россия", "драма, мелодрама", "от 12 лет", "1:52"),
                texts(card, R.id.mSubTitleLayout));
        assertEquals(Arrays.asList("режиссёр=Анна Соколова", "актёры=Мария Лебедева, Илья Орлов",
                "рейтинг КиноПоиск=7.4", "рейтинг IMDb=мало голосов", "цифровая премьера=20.11.2026",
                "торрент-релиз=01.12.2026"), texts(card, R.id.mTableLayout));
        // Buttons 2 to 5 carry the card's four torrents.
        assertEquals(Arrays.asList("WEB-DL 1080p ★", "BDRip 1080p", "BDRemux 1080p", "UHD BDRemux 2160p"), Arrays.asList(
                text(card, R.id.mButton2), text(card, R.id.mButton3), text(card, R.id.mButton4), text(card, R.id.mButton5)));
        // The poster and the next film's image load in the background; both must arrive before the
        // checks.
        Launch.waitFor(() -> card.posterBitmap != null && card.nextBitmap != null);
        assertSame(card.posterBitmap, ((BitmapDrawable) ((ImageView) card.findViewById(R.id.mImageView)).getDrawable()).getBitmap());
        // There is no film before row 0, so no previous image is loaded.
        assertNull(card.prevBitmap);
    }

    @Test
    public void ratingBadgeAndVoteCountCases() {
        // Row 1 is film 102; the two DPAD_DOWN presses below step to 104, and each later press to
        // the next film in list order.
        MovieActivity card = open(Launch.start(), 1);
        assertEquals(R.drawable.rating_gray, badge(card));
        assertEquals("рейтинг IMDb=6.5", texts(card, R.id.mTableLayout).get(3));
        assertEquals("премьера в России=15.10.2026", texts(card, R.id.mTableLayout).get(4));
        assertEquals("WEB-DL 1080p ⚠", text(card, R.id.mButton2));
        assertEquals(View.GONE, card.findViewById(R.id.mButton3).getVisibility());
        press(card, KeyEvent.KEYCODE_DPAD_DOWN);
        press(card, KeyEvent.KEYCODE_DPAD_DOWN);
        // 104: 5.2 is red; no KP rating from 500 votes is "нет"; no torrent release row
        assertEquals(R.drawable.rating_red, badge(card));
        assertEquals(Arrays.asList("режиссёр=Питер Грей", "актёры=Эмма Вуд", "рейтинг КиноПоиск=нет",
                "рейтинг IMDb=5.4", "цифровая премьера=01.09.2026"), texts(card, R.id.mTableLayout));
        press(card, KeyEvent.KEYCODE_DPAD_DOWN);
        // 105: a length of 0:00 is not shown
        assertEquals(Arrays.asList("The Road Home", "2026", "Россия, Франция", "драма, история", "от 6 лет"),
                texts(card, R.id.mSubTitleLayout));
        press(card, KeyEvent.KEYCODE_DPAD_DOWN);
        // 106: empty rating, no votes
        assertEquals(0, badge(card));
        assertEquals("рейтинг КиноПоиск=нет", texts(card, R.id.mTableLayout).get(2));
        assertEquals("рейтинг IMDb=нет", texts(card, R.id.mTableLayout).get(3));
        press(card, KeyEvent.KEYCODE_DPAD_DOWN);
        // 107: 0.8 hides the badge; under 500 KP votes is too few, 1500 IMDb votes are not
        assertEquals(0, badge(card));
        assertEquals("рейтинг КиноПоиск=мало голосов", texts(card, R.id.mTableLayout).get(2));
        assertEquals("рейтинг IMDb=нет", texts(card, R.id.mTableLayout).get(3));
        assertEquals("премьера=14.06.2025", texts(card, R.id.mTableLayout).get(4));
    }

    @Test
    public void dpadStopsAtTheEndsAndWrapsOnLegends() {
        MainActivity main = Launch.start();
        MovieActivity card = open(main, 0);
        // On the new releases, up on the first film does nothing and the position stays "1".
        press(card, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("1", text(card, R.id.mPositionTextView));
        press(card, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Последний рейс", text(card, R.id.mTitleTextView));
        assertEquals("2", text(card, R.id.mPositionTextView));

        // The legends replace topMovies; row 2 is the last of three, so down wraps to the first
        // and up wraps back.
        main.findViewById(R.id.mLegendsButton).performClick();
        card = open(main, 2);
        press(card, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Белое солнце степи", text(card, R.id.mTitleTextView));
        press(card, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("Иван-музыкант", text(card, R.id.mTitleTextView));
        // Each legend shown is stored, and the launcher selects it the next time the legends open.
        assertEquals("203", PreferenceManager.getDefaultSharedPreferences(card).getString("legendsLastMovie", null));
    }

    @Test
    public void trailerOpensInAVideoApp() throws Exception {
        MainActivity main = Launch.start();
        MovieActivity card = open(main, 0);
        card.findViewById(R.id.mButton1).performClick();
        assertEquals(card.getString(R.string.noPlayerForTrailer), ShadowToast.getTextOfLatestToast());
        install("player", "video/*", "http");
        card.findViewById(R.id.mButton1).performClick();
        Intent started = shadowOf(card).getNextStartedActivity();
        assertEquals("video/*", started.getType());
        // the path and the query keep their case
        assertEquals("http://127.0.0.1:8765/trailers/QuietShore.mp4?v=Tr101B", started.getDataString());

        // Row 3 is film 104, which has no trailer and gets its own toast.
        card = open(main, 3);
        card.findViewById(R.id.mButton1).performClick();
        assertEquals(card.getString(R.string.noTrailer), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void torrentOpensTheMagnetAndGoesToHistory() throws Exception {
        MovieActivity card = open(Launch.start(), 0);
        card.findViewById(R.id.mButton3).performClick();
        // Without a magnet handler neither the click nor the long click starts anything, and the
        // history stays empty.
        assertEquals(card.getString(R.string.noAppForMagnet), ShadowToast.getTextOfLatestToast());
        card.findViewById(R.id.mButton3).performLongClick();
        assertEquals(card.getString(R.string.noTorrentClient), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Launch.app().searchHistory.size());

        install("torrent", null, "magnet");
        card.findViewById(R.id.mButton3).performClick();
        Intent started = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // Button 3 opens the torrent at index 1, so button 2 holds the one at index 0.
        String magnet = Launch.app().movies.get(0).getTorrents().get(1).getMagnet();
        assertEquals(magnet, started.getDataString());
        // A started download puts the film ID in the history and saves it.
        assertEquals("101", PreferenceManager.getDefaultSharedPreferences(card).getString("history", null));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.contains("content_type=torrent"));

        // A long click wraps the same view intent in a chooser.
        card.findViewById(R.id.mButton3).performLongClick();
        started = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        assertEquals(magnet, ((Intent) started.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }

    @Test
    public void cardRecreatedInANewProcessCloses() {
        // the system brings the card back with its intent after ending the process: no list is loaded
        Intent intent = new Intent(Launch.app(), MovieActivity.class).putExtra("index", 2);
        // Index 2 points into a list that a new process has not loaded, so the card finishes
        // during create instead of showing a film.
        assertTrue(Robolectric.buildActivity(MovieActivity.class, intent).create().get().isFinishing());
    }

    @Test
    public void historyKeepsFiveWithoutRepeats() throws Exception {
        install("torrent", null, "magnet");
        MovieActivity card = open(Launch.start(), 0);
        // 101, already in the middle of the history, moves to the front with no duplicate left
        // behind.
        Launch.app().searchHistory = new ArrayList<>(Arrays.asList("102", "103", "101", "104", "105"));
        card.findViewById(R.id.mButton2).performClick();
        assertEquals(Arrays.asList("101", "102", "103", "104", "105"), Launch.app().searchHistory);
        // A full history of other IDs gets 101 in front and drops the last entry, keeping five:
        // "101,1,2,3,4".
        Launch.app().searchHistory = new ArrayList<>(Arrays.asList("1", "2", "3", "4", "5"));
        card.findViewById(R.id.mButton2).performClick();
        assertEquals("101,1,2,3,4", PreferenceManager.getDefaultSharedPreferences(card).getString("history", null));
    }

    @Test
    public void menuAddsAndRemovesTheFavorite() {
        MovieActivity card = open(Launch.start(), 1);
        // The first use adds the film and the second removes it, after which the stored favorites
        // are empty.
        assertEquals(card.getString(R.string.addFavorite), favoriteMenu(card));
        assertEquals(Arrays.asList("102"), Launch.app().favorites);
        assertEquals(card.getString(R.string.removeFavorite), favoriteMenu(card));
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(card).getString("favorites", null));
    }

    @Test
    public void removingOnFavoritesPageShowsNeighbourAndClosesWhenEmpty() {
        PreferenceManager.getDefaultSharedPreferences(Launch.app()).edit().putString("favorites", "101,102,103").commit();
        MainActivity main = Launch.start();
        main.findViewById(R.id.mFavoritesButton).performClick();
        // Row 1 on the favorites page is film 102.
        MovieActivity card = open(main, 1);
        favoriteMenu(card);
        // Removing 102 shows 103, which moved into its place.
        assertEquals("Снежная сказка", text(card, R.id.mTitleTextView));
        favoriteMenu(card);
        // Removing the last entry steps back to the one remaining film, now at position 1.
        assertEquals("Тихий берег", text(card, R.id.mTitleTextView));
        assertEquals("1", text(card, R.id.mPositionTextView));
        favoriteMenu(card);
        // With no favorites left the card closes and the page behind it is empty.
        assertTrue(card.isFinishing());
        assertEquals(0, shown(Launch.back()).size());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(card).getString("favorites", null));
    }
}
