/*
 * Carries one parsed response: a movie list, a count and a result code, which start as null, 0 and
 * -1 until the setters fill them.
 */
package info.torlalin.ndr.model;

import java.util.ArrayList;

public class JSONData {
private ArrayList<Movie>  movies      = null;
private Integer           count       = 0;
/**
 * -1 marks a code that was never set.
 */
private Integer           resultCode  = -1;

    public Integer getCount() {
        return count;
    }

    public ArrayList<Movie> getMovies() {
        return movies;
    }

    public Integer getResultCode() {
        return resultCode;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public void setMovies(ArrayList<Movie> movies) {
        this.movies = movies;
    }

    public void setResultCode(Integer resultCode) {
        this.resultCode = resultCode;
    }
}
