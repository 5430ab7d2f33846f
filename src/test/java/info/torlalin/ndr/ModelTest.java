/*
 * Checks the model rules that prepare and GlobalClass rely on: how Movie.updateAge maps an
 * age-limit text or an MPAA rating to one of the bands 0, 6, 12, 16 and 18, how updateDates parses
 * dates and trims torrents, when the cached lists count as stale, and how favorites are joined for
 * storage.
 */
package info.torlalin.ndr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import info.torlalin.ndr.model.Movie;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    /**
     * Builds a bare Movie so only the two fields updateAge reads are set.
     */
    private static int age(String limits, String mpaa) {
        Movie m = new Movie();
        m.setRatingAgeLimits(limits);
        m.setRatingMPAA(mpaa);
        m.updateAge();
        return m.getAge();
    }

    @Test
    public void ageLimitFallsIntoItsBand() {
        // A limit drops to the band at or below it: 13 gives 12, 17 gives 16, and anything under
        // 6, even -1, gives 0.
        assertEquals(0, age("-1", "R"));
        assertEquals(0, age("5", "R"));
        assertEquals(6, age("6", "R"));
        assertEquals(6, age("11", "G"));
        assertEquals(12, age("13", "G"));
        assertEquals(16, age("17", "G"));
        assertEquals(18, age("18", "G"));
    }

    @Test
    public void mpaaCountsOnlyWithoutAgeLimit() {
        // The MPAA rating is read only when the age limit is empty.
        assertEquals(0, age("", "G"));
        assertEquals(6, age("", "PG"));
        assertEquals(12, age("", "PG-13"));
        assertEquals(16, age("", "R"));
        assertEquals(18, age("", "NC-17"));
    }

    @Test
    public void unparseableOrEmptyTextGives18() {
        // Text that does not parse as a number, or no rating at all, falls to the strictest band.
        assertEquals(18, age("12+", "G"));
        assertEquals(18, age("", ""));
    }

    @Test
    public void updateDatesParsesAndCutsTorrentsToFour() throws Exception {
        Movie m = new Movie();
        m.setPremierDate("2026-11-20");
        m.setTorrentsDate("not a date");
        m.setTorrentsDateAsDate(new Date());
        ArrayList<Movie.Torrent> torrents = new ArrayList<>();
        for (int i = 0; i < 5; i++)
            torrents.add(m.new Torrent());
        m.setTorrents(torrents);
        m.updateDates();
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2026-11-20"), m.getPremierDateAsDate());
        // An unparseable torrent date resets the field to null instead of keeping the value set
        // earlier.
        assertNull(m.getTorrentsDateAsDate());
        assertEquals(torrents.subList(0, 4), m.getTorrents());
        // The trimmed list is the first four of the original, which itself keeps all five.
        assertEquals(5, torrents.size());
    }

    @Test
    public void cacheExpiresFromThreeFullHours() {
        GlobalClass app = Launch.app();
        app.moviesLoadedAt = new Date(0);
        // With no list loaded the cache never counts as expired, however old the load time.
        assertFalse(app.isCacheExpired());
        app.movies = new ArrayList<>();
        long now = System.currentTimeMillis();
        app.moviesLoadedAt = new Date(now - (3 * 60 - 1) * 60_000L);
        // One minute under three hours is still fresh; at exactly three hours it expires.
        assertFalse(app.isCacheExpired());
        app.moviesLoadedAt = new Date(now - 3 * 60 * 60_000L);
        assertTrue(app.isCacheExpired());
    }

    @Test
    public void saveFavoritesJoinsWithCommas() {
        GlobalClass app = Launch.app();
        app.saveFavorites();
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("favorites", null));
        app.favorites = new ArrayList<>(Arrays.asList("12", "40"));
        app.saveFavorites();
        assertEquals("12,40", PreferenceManager.getDefaultSharedPreferences(app).getString("favorites", null));
    }
}
