/*
 * Holds app-wide state as the Application object: the loaded movie lists and their id lookups,
 * favorites and search history. It also checks whether the loaded list is over three hours old and
 * writes favorites to the default shared preferences.
 */
package info.torlalin.ndr;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import info.torlalin.ndr.model.Movie;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class GlobalClass extends Application {
    public ArrayList<Movie>        movies             = null;
    public ArrayList<Movie>        searchResults      = null;
    public ArrayList<Movie>        topMovies          = null;
    public ArrayList<String>       favorites          = new ArrayList<>(); //сохраняется в настройках через запятую
    public ArrayList<String>       searchHistory      = new ArrayList<>();
    public HashMap<String, Movie>  moviesByFilmId     = null;
    public HashMap<String, Movie>  searchResultsByFilmId = null;
    public Date                    moviesLoadedAt     = null;
    public Integer                 pageIndex;

    // список устаревает через 3 часа после загрузки
    public Boolean isCacheExpired() {
        // Having no list or no load time counts as not expired, so a cache that was never filled
        // is never reported stale.
        if(movies == null) return false;
        if(moviesLoadedAt == null) return false;

        long duration  = Math.abs((new Date()).getTime() - moviesLoadedAt.getTime());
        // Truncates to whole hours: 2 h 59 min gives 2 and stays fresh, while exactly 3 h expires.
        long diffInHours = TimeUnit.HOURS.convert(duration, TimeUnit.MILLISECONDS);
        if(diffInHours >= 3) return true;
        return false;
    }

    public void saveFavorites() {
        SharedPreferences prefs =   PreferenceManager.getDefaultSharedPreferences(this);
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        // Puts a separator before every element except the first: ["12","40"] becomes "12,40", and
        // an empty list stores "".
        for(String s : favorites) {
            if(first == false)
                sb.append(",");
            sb.append(s);
            first = false;
        }
        SharedPreferences.Editor editor =   prefs.edit();
        editor.putString("favorites", sb.toString());
        // apply updates memory at once and writes to disk in the background, returning no result.
        editor.apply();
    }
}
