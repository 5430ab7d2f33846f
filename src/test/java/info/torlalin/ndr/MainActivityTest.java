/*
 * Starts the launcher against the stub server and checks what MainActivity leaves in GlobalClass:
 * both catalogs in order, the ID map, the fields set by prepare, the favorites and history read
 * from preferences, and the page switches of its buttons. shown and ids are shared with the other
 * test classes, one reading the titles the ListView displays, the other reducing films to their
 * IDs.
 */
package info.torlalin.ndr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;

import info.torlalin.ndr.model.Movie;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static List<String> shown(MainActivity main) {
        ListView list = main.findViewById(R.id.mListView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            titles.add((String) list.getItemAtPosition(i));
        return titles;
    }

    static List<String> ids(List<Movie> movies) {
        List<String> ids = new ArrayList<>();
        for (Movie m : movies)
            ids.add(m.getFilmID());
        return ids;
    }

    @Test
    public void launcherLoadsBothListsAndRowOpensTheCard() {
        MainActivity main = Launch.start();
        GlobalClass app = Launch.app();
        assertEquals(Arrays.asList("101", "102", "103", "104", "105", "106", "107"), ids(app.topMovies));
        assertEquals(Arrays.asList("201", "202", "203"), ids(app.searchResults));
        // The map must hold the very same objects as the list, so a film changed through one is
        // seen through the other.
        assertSame(app.movies.get(2), app.moviesByFilmId.get("103"));
        assertEquals(Integer.valueOf(1), app.pageIndex);
        // prepared on load: list position, age from MPAA G, torrents cut to four
        Movie film = app.movies.get(2);
        assertEquals(Integer.valueOf(2), film.getIndexHelper());
        assertEquals(Integer.valueOf(0), film.getAge());
        assertEquals(4, app.movies.get(0).getTorrents().size());
        assertEquals("Снежная сказка", shown(main).get(2));

        ListView list = main.findViewById(R.id.mListView);
        list.performItemClick(null, 2, 0);
        MovieActivity card = Launch.next(main, MovieActivity.class);
        // The card receives only the row position and must still end on the same object as the
        // list.
        assertSame(film, card.movie);
    }

    @Test
    public void favoritesAndHistoryAreRestored() {
        PreferenceManager.getDefaultSharedPreferences(Launch.app()).edit()
                .putString("favorites", "203,101").putString("history", "").commit();
        Launch.start();
        assertEquals(Arrays.asList("203", "101"), Launch.app().favorites);
        assertEquals(0, Launch.app().searchHistory.size());
    }

    @Test
    public void favoritesPageListsFavoritesOfBothCatalogsInOrder() {
        // 999 is in neither catalog and is dropped; 203 comes from the legends and 101 from the
        // new releases, in saved order.
        PreferenceManager.getDefaultSharedPreferences(Launch.app()).edit()
                .putString("favorites", "203,999,101").commit();
        MainActivity main = Launch.start();
        main.findViewById(R.id.mFavoritesButton).performClick();
        assertEquals(Arrays.asList("Иван-музыкант", "Тихий берег"), shown(main));
        assertEquals(Integer.valueOf(3), Launch.app().pageIndex);
    }

    @Test
    public void legendsPageSelectsTheLastLegendShown() {
        PreferenceManager.getDefaultSharedPreferences(Launch.app()).edit()
                .putString("legendsLastMovie", "202").commit();
        MainActivity main = Launch.start();
        main.findViewById(R.id.mLegendsButton).performClick();
        assertSame(Launch.app().searchResults, Launch.app().topMovies);
        assertEquals(Integer.valueOf(4), Launch.app().pageIndex);
        assertEquals(3, shown(main).size());
        // "202" is the second legend, so position 1 is selected.
        assertEquals(1, ((ListView) main.findViewById(R.id.mListView)).getSelectedItemPosition());
    }

    @Test
    public void unreachableServerShowsToastAndKeepsTheLists() throws Exception {
        MainActivity main = Launch.start();
        ArrayList<Movie> loaded = Launch.app().movies;
        int port;
        // Binding port 0 gets a free port; closing the socket leaves nothing listening there, so
        // the load fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String dead = "http://" + Uri.parse(main.getString(R.string.server_url)).getHost() + ":" + port + "/";
        main.new ListLoadTask().execute(dead + "movies.json", dead + "legends.json");
        Launch.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.loadError), ShadowToast.getTextOfLatestToast());
        // A failed load must not replace the lists already on screen.
        assertSame(loaded, Launch.app().movies);
        assertEquals(7, shown(main).size());
    }
}
