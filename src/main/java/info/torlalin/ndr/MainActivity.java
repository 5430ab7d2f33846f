/*
 * Fetches two catalogs from the server on a background task, stores them in the shared
 * GlobalClass, and shows the titles of whichever list app.topMovies holds at the moment. onCreate
 * restores favorites and search history from preferences; onResume redraws the list and starts
 * ListLoadTask when nothing is loaded or the cache has expired; onPostExecute fills the app fields
 * and resets topMovies to the first catalog. The buttons swap topMovies for the filter screen's
 * result, the favorites found in either catalog, or the second catalog, each with its own
 * pageIndex. A row tap passes only the position, so the opened screen reads the film from
 * app.topMovies.
 */
package info.torlalin.ndr;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;

import info.torlalin.ndr.model.JSONData;
import info.torlalin.ndr.model.Movie;

import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * The launcher: loads the new releases and the legends from the server and lists app.topMovies.
 */
public class MainActivity extends Activity implements OnClickListener, OnItemClickListener {
    /**
     * Reads each URL as JSONData. A network error or an unreadable response yields null.
     */
    public class ListLoadTask extends AsyncTask<String, Void, JSONData[]> {
        @Override
        public JSONData[] doInBackground(String... params) {
            // The array is sized to the URL count and filled in the same order, so onPostExecute
            // reads the first URL's data at index 0 and the second at index 1.
            JSONData[] result = new JSONData[params.length];
            try {
                for (int i = 0; i < params.length; i++) {
                    InputStreamReader in = new InputStreamReader(new URL(params[i]).openStream(), "UTF-8");
                    result[i] = new Gson().fromJson(in, JSONData.class);
                    in.close();
                    // One missing response, or one without a movie list, discards every result
                    // already read, so the caller gets either all lists or none.
                    if (result[i] == null || result[i].getMovies() == null)
                        return null;
                }
            } catch (Exception ignored) {
                // Any exception on any URL, from opening the connection to parsing the JSON, ends
                // in the same null as a missing list.
                return null;
            }
            return result;
        }

        /**
         * Runs on the UI thread. On failure what was loaded before stays.
         */
        @Override
        public void onPostExecute(JSONData[] result) {
            // Returning before the assignments leaves app.movies and the other lists as they were,
            // so the screen keeps the last good data.
            if (result == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.loadError), Toast.LENGTH_SHORT).show();
                return;
            }
            // Assumes two URLs in the order onResume passes them: new releases at index 0, legends
            // at index 1.
            app.movies = prepare(result[0].getMovies());
            app.moviesByFilmId = byFilmId(app.movies);
            app.searchResults = prepare(result[1].getMovies());
            app.searchResultsByFilmId = byFilmId(app.searchResults);
            // The load time feeds isCacheExpired, which decides in onResume whether to fetch
            // again.
            app.moviesLoadedAt = new Date();
            // A fresh load always puts the first catalog on screen and drops any filtered or
            // favorites view.
            app.topMovies = app.movies;
            app.pageIndex = 1;
            showList();
        }
    }

    public GlobalClass app;
    public SharedPreferences prefs;
    public ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The application object holds the lists that the other screens read and change.
        this.app = (GlobalClass) getApplicationContext();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // сохранены через запятую в GlobalClass.saveFavorites и MovieActivity
        this.app.favorites = splitList(this.prefs.getString("favorites", ""));
        // splitList turns a missing preference into an empty list rather than a list with one
        // blank element.
        this.app.searchHistory = splitList(this.prefs.getString("history", ""));
        this.listView = findViewById(R.id.mListView);
        this.listView.setOnItemClickListener(this);
        findViewById(R.id.mFilterButton).setOnClickListener(this);
        findViewById(R.id.mFavoritesButton).setOnClickListener(this);
        findViewById(R.id.mLegendsButton).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Filter's Apply and a favorite removed in MovieActivity change topMovies while away.
        showList();
        // showList runs first so the current list stays visible while a load runs; a load starts
        // only when nothing is loaded yet or the cached lists are stale.
        if (this.app.movies == null || this.app.isCacheExpired())
            new ListLoadTask().execute(getString(R.string.server_url) + "movies.json",
                    getString(R.string.server_url) + "legends.json");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mFilterButton:
                startActivity(new Intent(this, FilterActivity.class));
                break;
            case R.id.mFavoritesButton:
                ArrayList<Movie> favorites = new ArrayList<>();
                // Walks favorites in their saved order, so the page keeps that order; an ID is
                // looked up in the first catalog before the legends, and an ID found in neither is
                // skipped, e.g. "203,999,101" shows two films.
                for (String id : this.app.favorites) {
                    Movie m = this.app.moviesByFilmId != null ? this.app.moviesByFilmId.get(id) : null;
                    if (m == null && this.app.searchResultsByFilmId != null)
                        m = this.app.searchResultsByFilmId.get(id);
                    if (m != null)
                        favorites.add(m);
                }
                this.app.topMovies = favorites;
                this.app.pageIndex = 3;
                showList();
                break;
            case R.id.mLegendsButton:
                this.app.topMovies = this.app.searchResults;
                this.app.pageIndex = 4;
                showList();
                // MovieActivity stores the last legend shown
                String lastId = this.prefs.getString("legendsLastMovie", "");
                // Matching by film ID rather than by position keeps the selection right after the
                // legends reload; when the stored ID belongs to no film, nothing is selected.
                for (int i = 0; this.app.topMovies != null && i < this.app.topMovies.size(); i++)
                    if (lastId.equals(this.app.topMovies.get(i).getFilmID()))
                        this.listView.setSelection(i);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the row position travels in the intent, so topMovies must not change between this
        // tap and MovieActivity reading it.
        Intent intent = new Intent(this, MovieActivity.class);
        intent.putExtra("index", position);
        startActivity(intent);
    }

    /**
     * A new adapter is built on each call, so the rows always follow the current topMovies; a null
     * list shows an empty screen.
     */
    public void showList() {
        ArrayList<String> titles = new ArrayList<>();
        if (this.app.topMovies != null)
            for (Movie m : this.app.topMovies)
                titles.add(m.getNameRU());
        this.listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    /**
     * indexHelper keeps the server's order for FilterActivity's sorts.
     */
    public static ArrayList<Movie> prepare(ArrayList<Movie> movies) {
        // Changes the films in place and returns the same list; the position stored by
        // setIndexHelper is what the sorts fall back on for equal keys.
        for (int i = 0; i < movies.size(); i++) {
            movies.get(i).setIndexHelper(i);
            movies.get(i).updateDates();
            movies.get(i).updateAge();
        }
        return movies;
    }

    public static HashMap<String, Movie> byFilmId(ArrayList<Movie> movies) {
        // When two films share an ID, the later one in the list wins.
        HashMap<String, Movie> map = new HashMap<>();
        for (Movie m : movies)
            map.put(m.getFilmID(), m);
        return map;
    }

    public static ArrayList<String> splitList(String joined) {
        // Splitting an empty string would yield one empty element, hence the early return;
        // "203,101" gives ["203", "101"], copied into an ArrayList so callers can add and remove.
        if (joined.length() == 0)
            return new ArrayList<>();
        return new ArrayList<>(Arrays.asList(joined.split(",")));
    }
}
