/*
 * Shows one movie from a shared list as a full-screen card and lets the user step through the list
 * with the D-pad up and down keys. The card has a title, rating badge, subtitle chips, a key/value
 * table with the description, a trailer button, up to four torrent buttons and a menu button.
 * showMovie rebuilds every view from the movie, prevMovie and nextMovie fields, which onCreate,
 * onKeyDown and onMenuItemClick must set first. Posters are kept in a three-slot cache (previous,
 * current, next) that those handlers shift before calling showMovie, which then starts
 * PosterLoadTask downloads only for empty slots. Favorites, pageIndex, searchHistory and the movie
 * list itself live in GlobalClass and are changed from here.
 */
package info.torlalin.ndr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import info.torlalin.ndr.model.Movie;
import info.torlalin.ndr.model.Movie.Torrent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class MovieActivity extends Activity
        implements OnClickListener, OnLongClickListener, OnMenuItemClickListener {
    /**
     * Downloads one poster on a background thread and hands it to the activity. Every task for the
     * card gets the same ImageView, so onPostExecute decides which cache slot to fill by comparing
     * its own movie with the activity's movie, prevMovie and nextMovie at the moment it finishes,
     * not when it started.
     */
    public class PosterLoadTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Held weakly so a pending download does not keep the card's ImageView alive after the
         * activity is gone.
         */
        public WeakReference<ImageView> imageRef;
        public Movie movie;

        public PosterLoadTask(ImageView imageView, int index, Movie movie) {
            imageRef = new WeakReference<>(imageView);
            this.movie = movie;
        }

        /**
         * Reads the whole response into memory in 8 KB chunks and decodes it only after the stream
         * ends, because BitmapFactory needs the complete image. It stops copying as soon as the
         * task is cancelled and then skips decoding. Any exception (bad URL, network error) is
         * swallowed and yields null, as does data that BitmapFactory cannot decode.
         */
        @Override
        public Bitmap doInBackground(String... params) {
            if (isCancelled()) return null;
            String imageURL = params[0];
            Bitmap bitmap = null;
            try (InputStream in = new URL(imageURL).openStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    if (isCancelled()) break;
                    out.write(buffer, 0, bytesRead);
                }
                if (!isCancelled())
                    bitmap = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
                out.close();
            } catch (Exception ignored) {
            }
            return bitmap;
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            // The match uses object identity, so a prefetch of the next poster that finishes after
            // the user has already moved down to that movie is shown at once instead of being
            // stored in a stale slot. A bitmap whose movie matches none of the three is dropped.
            if (!isCancelled() && bitmap != null)
                if (MovieActivity.this.movie == movie) {
                    posterBitmap = bitmap;
                    if (imageRef != null) {
                        ImageView imageView = imageRef.get();
                        imageView.setImageBitmap(bitmap);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                } else if (prevMovie == movie) {
                    prevBitmap = bitmap;
                } else if (nextMovie == movie) {
                    nextBitmap = bitmap;
                }
        }
    }

    /**
     * A TextView that cuts its own line count so the text ends at the bottom of the space the
     * table row gives it, with the ellipsis set in showMovie marking the cut.
     */
    public class FittedTextView extends TextView {

        public FittedTextView(Context context) {
            super(context, null);
        }

        @Override
        public void onLayout(boolean changed, int left, int top, int right, int bottom) {
            Layout layout = getLayout();
            if (layout == null) {
                super.onLayout(changed, left, top, right, bottom);
                return;
            }
            // limit the line count to what fits into the view height
            int fittingLines = 0;
            int textHeight = layout.getHeight();
            if (textHeight > getHeight()) {
                fittingLines = layout.getLineForVertical(getHeight());
            }
            if (fittingLines > 0) {
                setMaxLines(fittingLines);
            }
            CharSequence tx = getText();
            // Setting the same text again after changing maxLines makes the view build its layout
            // again under the new line limit before the parent layout pass runs.
            setText(tx);
            super.onLayout(changed, left, top, right, bottom);
        }
    }

    /**
     * The movie on screen and its list neighbours; prevMovie is null on the first item and
     * nextMovie on the last. showMovie reads all three, so every handler that changes index must
     * reassign them first.
     */
    public Movie movie;
    public Movie prevMovie;
    public Movie nextMovie;
    public SharedPreferences prefs;
    /**
     * Position of movie in movies; the badge shows it one-based.
     */
    public int index;
    /**
     * Assigned from GlobalClass.topMovies in onCreate, so removals made here also change the
     * application-wide list.
     */
    public ArrayList<Movie> movies;
    /**
     * The three bitmaps match movie, prevMovie and nextMovie one to one. Navigation moves them
     * between slots instead of downloading again, and a null slot means showMovie must fetch that
     * poster.
     */
    public Bitmap posterBitmap = null; // текущая картинка
    public Bitmap prevBitmap = null;   // предыдущая
    public Bitmap nextBitmap = null;   // следующая
    /**
     * At most one task per slot; showMovie cancels all three before it starts new ones, so old
     * downloads are not left running next to new ones.
     */
    public PosterLoadTask posterTask = null, prevPosterTask = null, nextPosterTask = null;
    public FirebaseAnalytics analytics;

    /**
     * Rebuilds the whole card for the current movie and starts the missing poster downloads. It
     * clears the table and subtitle containers first, so it can be called again on every
     * navigation step without adding duplicate rows.
     */
    public void showMovie() {
        TextView willUHDBadge = findViewById(R.id.mWillUHD);
        if (movie.getWillUHD())
            willUHDBadge.setVisibility(View.VISIBLE);
        else
            willUHDBadge.setVisibility(View.INVISIBLE);
        TextView mTitleTextView = findViewById(R.id.mTitleTextView); // заголовок
        mTitleTextView.setText(movie.getNameRU());
        TextView mPositionTextView = findViewById(R.id.mPositionTextView); // позиция в списке
        mPositionTextView.setText("" + (index + 1));
        TextView mRatingTextView = findViewById(R.id.mRatingTextView);
        // A non-empty rating is shown on a gray badge, switched to green at 7.0 or above and red
        // below 5.5, and hidden below 1.0. Example: 6.3 stays gray, 4.8 is red, 0.0 is hidden.
        if (movie.getRating().length() > 0) {
            mRatingTextView.setVisibility(View.VISIBLE);
            mRatingTextView.setText(movie.getRating());
            mRatingTextView.setBackgroundResource(R.drawable.rating_gray);
            if (movie.getRatingFloat() >= 7.0)
                mRatingTextView.setBackgroundResource(R.drawable.rating_green);
            else if (movie.getRatingFloat() < 5.5)
                mRatingTextView.setBackgroundResource(R.drawable.rating_red);
            if (movie.getRatingFloat() < 1.0)
                mRatingTextView.setVisibility(View.INVISIBLE);
        } else {
            mRatingTextView.setVisibility(View.INVISIBLE);
        }

        TableLayout mTableLayout = findViewById(R.id.mTableLayout); // таблица
        mTableLayout.removeAllViews();
        LinearLayout mSubTitleLayout = findViewById(R.id.mSubTitleLayout);
        mSubTitleLayout.removeAllViews();
        // Chips shown under the title in this order: original name if there is one, year, country,
        // genre, age label and running time.
        ArrayList<String> subtitle = new ArrayList<>(); // строка под заголовком
        StringBuilder subTitleStr = new StringBuilder();
        StringBuilder searchString = new StringBuilder();

        if (movie.getNameOriginal() != null && movie.getNameOriginal().length() > 0)
            subtitle.add(movie.getNameOriginal());
        subtitle.add(movie.getYear());
        subtitle.add(movie.getCountry());
        subtitle.add(movie.getGenre());
        if (movie.getDirectors().length() != 0)
            addInfoRow("режиссёр", movie.getDirectors());
        searchString.append(movie.getDirectors()).append("режиссёр");
        if (movie.getActors().length() != 0)
            addInfoRow("актёры", movie.getActors());
        searchString.append(movie.getActors()).append("актёры");
        // A numeric age limit takes priority over the MPAA rating. Text that does not parse
        // becomes 99 and so gets the 18+ label. Example: "13" is at least 6 and below 16, giving
        // the 12+ label; "0" or "3" gives the any-age label.
        if (movie.getRatingAgeLimits().length() > 0) {
            int a;
            try {
                a = Integer.parseInt(movie.getRatingAgeLimits());
            } catch (Exception ignored) {
                a = 99;
            }
            if (a >= 6) {
                if (a < 12)
                    subtitle.add("от 6 лет");
                else if (a < 16)
                    subtitle.add("от 12 лет");
                else if (a < 18)
                    subtitle.add("от 16 лет");
                else
                    subtitle.add("от 18 лет");
            } else
                subtitle.add("любой возраст");
        } else if (movie.getRatingMPAA().length() > 0) {
            // Maps G to any age, PG to 6+, PG-13 to 12+, R to 16+; any other value, such as NC-17,
            // falls through to 18+.
            if (movie.getRatingMPAA().equals("G"))
                subtitle.add("любой возраст");
            else if (movie.getRatingMPAA().equals("PG"))
                subtitle.add("от 6 лет");
            else if (movie.getRatingMPAA().equals("PG-13"))
                subtitle.add("от 12 лет");
            else if (movie.getRatingMPAA().equals("R"))
                subtitle.add("от 16 лет");
            else
                subtitle.add("от 18 лет");
        }
        // A length of "0:00" means the running time is unknown, so no chip is added.
        if (!movie.getFilmLength().equals("0:00"))
            subtitle.add(movie.getFilmLength());

        for (String elem : subtitle) {
            subTitleStr.append(elem);
        }

        // Picks one font size for all chips: it tries 16 sp down to 10 sp and keeps the first size
        // at which the joined chip text, plus 48 dp and 20 dp per chip for padding and margins,
        // fits the screen width. Example: with 5 chips the reserve is 148 dp. If even 10 sp is too
        // wide, 14 sp is used.
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int Xmax = point.x;
        int Ymax = point.y;
        TextView textView = new TextView(this);
        textView.setLayoutParams(new ViewGroup.LayoutParams(Xmax * 2, Ymax));
        textView.setMaxLines(1);
        int estimatedFontSize = 14;
        for (int i = 16; i >= 10; i--) {
            Paint cur_paint = new Paint();
            cur_paint.setTypeface(Typeface.DEFAULT);
            cur_paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    i, getResources().getDisplayMetrics()));
            Rect rect = new Rect();
            cur_paint.getTextBounds(subTitleStr.toString(), 0, subTitleStr.length(), rect);
            int length = rect.width();
            if (length + dpToPx(48 + 20 * subtitle.size()) <= Xmax) {
                estimatedFontSize = i;
                break;
            }
        }
        for (String elem : subtitle) {
            TextView subTitleTextView = new TextView(this);
            LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margins here are raw pixels, unlike the dp-based padding below, so the 10 px gap
            // between chips varies with screen density.
            childParams.setMargins(0, 0, 10, 0);
            subTitleTextView.setBackgroundResource(R.drawable.subtitle);
            subTitleTextView.setLayoutParams(childParams);
            subTitleTextView.setPadding(dpToPx(5), dpToPx(3), dpToPx(5), dpToPx(3));
            subTitleTextView.setMaxLines(1);
            subTitleTextView.setTextColor(Color.WHITE);
            subTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, estimatedFontSize);
            subTitleTextView.setText(elem);
            mSubTitleLayout.addView(subTitleTextView, mSubTitleLayout.getChildCount());
        }

        String ratingKP, ratingImdb;
        // A non-empty rating string is shown as is. Otherwise a vote count of 0, or of 500 and
        // more, shows "none", and a count of 1 to 499 shows "few votes". Example: an empty rating
        // with 120 votes reads as few votes.
        if (movie.getRatingKP().length() > 0) {
            ratingKP = movie.getRatingKP();
            addInfoRow("рейтинг КиноПоиск", ratingKP);
        } else {
            if ((movie.getRatingKPCount() == 0) || (movie.getRatingKPCount() >= 500)) {
                ratingKP = "нет";
                addInfoRow("рейтинг КиноПоиск", ratingKP);
            } else {
                ratingKP = "мало голосов";
                addInfoRow("рейтинг КиноПоиск", ratingKP);
            }
        }

        searchString.append("0.12345678").append("рейтинг КиноПоиск");
        if (movie.getRatingIMDb().length() > 0) {
            ratingImdb = movie.getRatingIMDb();
            addInfoRow("рейтинг IMDb", ratingImdb);
        } else {
            // Same rule as the first rating with a threshold of 1500: an empty rating with 900
            // votes shows "few votes", with 0 or 2000 votes "none".
            if ((movie.getRatingIMDbCount() == 0) || (movie.getRatingIMDbCount() >= 1500)) {
                ratingImdb = "нет";
                addInfoRow("рейтинг IMDb", ratingImdb);
            } else {
                ratingImdb = "мало голосов";
                addInfoRow("рейтинг IMDb", ratingImdb);
            }
        }

        searchString.append("рейтинг IMDb");
        String subtitleString;
        @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
        // All three branches format the same premiere date as day.month.year; only the row label
        // changes with the premiere type, "digital", "ru" or anything else.
        if (movie.getPremierType().equals("digital")) {
            subtitleString = simpleDateFormat.format(movie.getPremierDateAsDate());
            addInfoRow("цифровая премьера", subtitleString);
        } else if (movie.getPremierType().equals("ru")) {
            subtitleString = simpleDateFormat.format(movie.getPremierDateAsDate());
            addInfoRow("премьера в России", subtitleString);
        } else {
            subtitleString = simpleDateFormat.format(movie.getPremierDateAsDate());
            addInfoRow("премьера", subtitleString);
        }
        searchString.append("премьера в России цифровая");
        // The torrent-release row is added only when the date type is not the "not set" marker.
        if (!movie.getTorrentsDateType().equals("Не задано")) {
            subtitleString = simpleDateFormat.format(movie.getTorrentsDateAsDate());
            addInfoRow("торрент-релиз", subtitleString);
        }
        searchString.append("тип торрент-релиза").append(movie.getTorrentsDateType());
        // The description goes in a last full-width row after all key/value rows; FittedTextView
        // trims it to the height left in the table.
        TableRow tableRow = new TableRow(this);
        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FittedTextView textForTable = new FittedTextView(this);
        textForTable.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT, 1.0f));
        textForTable.setPadding(dpToPx(0), dpToPx(4), dpToPx(0), dpToPx(0));
        textForTable.setEllipsize(TextUtils.TruncateAt.END);
        textForTable.setHorizontallyScrolling(false);
        textForTable.setTextColor(Color.WHITE);
        textForTable.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        textForTable.setText(movie.getDescription());
        tableRow.addView(textForTable, 0);
        mTableLayout.addView(tableRow, mTableLayout.getChildCount());

        // Torrent buttons 2 to 5 are hidden first and then shown one per torrent in list order, so
        // a movie with fewer torrents than the one before does not keep old buttons. Torrents past
        // the fourth get no button.
        ArrayList<Torrent> torrents = movie.getTorrents();
        Button mButton1 = findViewById(R.id.mButton1);
        mButton1.requestFocus();
        Button mButton2 = findViewById(R.id.mButton2);
        mButton2.setVisibility(View.GONE);
        Button mButton3 = findViewById(R.id.mButton3);
        mButton3.setVisibility(View.GONE);
        Button mButton4 = findViewById(R.id.mButton4);
        mButton4.setVisibility(View.GONE);
        Button mButton5 = findViewById(R.id.mButton5);
        mButton5.setVisibility(View.GONE);
        Button mButton6 = findViewById(R.id.mButton6);
        Button button;
        // Builds the D-pad focus chain trailer, torrent buttons, menu: each shown button points
        // left to the one before it, and the last one shown points right to mButton6, which points
        // back. Example: with two torrents, mButton2 goes right to mButton3, mButton3 to mButton6,
        // and mButton6 left to mButton3.
        for (int i = 0; i < torrents.size(); i++) {
            button = null;
            switch (i) {
                case 0:
                    mButton2.setVisibility(View.VISIBLE);
                    mButton2.setNextFocusLeftId(R.id.mButton1);
                    if ((i + 1) < torrents.size())
                        mButton2.setNextFocusRightId(R.id.mButton3);
                    else {
                        mButton2.setNextFocusRightId(R.id.mButton6);
                        mButton6.setNextFocusLeftId(R.id.mButton2);
                    }
                    button = mButton2;
                    break;
                case 1:
                    mButton3.setVisibility(View.VISIBLE);
                    mButton3.setNextFocusLeftId(R.id.mButton2);
                    if ((i + 1) < torrents.size())
                        mButton3.setNextFocusRightId(R.id.mButton4);
                    else {
                        mButton3.setNextFocusRightId(R.id.mButton6);
                        mButton6.setNextFocusLeftId(R.id.mButton3);
                    }
                    button = mButton3;
                    break;
                case 2:
                    mButton4.setVisibility(View.VISIBLE);
                    mButton4.setNextFocusLeftId(R.id.mButton3);
                    if ((i + 1) < torrents.size())
                        mButton4.setNextFocusRightId(R.id.mButton5);
                    else {
                        mButton4.setNextFocusRightId(R.id.mButton6);
                        mButton6.setNextFocusLeftId(R.id.mButton4);
                    }
                    button = mButton4;
                    break;
                case 3:
                    mButton5.setVisibility(View.VISIBLE);
                    mButton5.setNextFocusLeftId(R.id.mButton4);
                    mButton5.setNextFocusRightId(R.id.mButton6);
                    mButton6.setNextFocusLeftId(R.id.mButton5);
                    button = mButton5;
                    break;
            }
            if (button != null) {
                String buttonTxt;
                // A licensed release gets a star suffix, which takes priority over the warning
                // sign for few seeders.
                if (torrents.get(i).getLicense())
                    buttonTxt = torrents.get(i).getType() + " ★";
                else if (torrents.get(i).getLowSeeders())
                    buttonTxt = torrents.get(i).getType() + " ⚠";
                else buttonTxt = torrents.get(i).getType();
                button.setText(buttonTxt);
            }
        }

        // A cached bitmap is shown cropped right away; otherwise the placeholder is shown fitted
        // until the current-poster task fills it.
        ImageView mImageView = findViewById(R.id.mImageView);
        if (this.posterBitmap != null) {
            mImageView.setImageBitmap(this.posterBitmap);
            mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            mImageView.setImageResource(R.drawable.ic_placeholder);
            mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        // Each movie prefers the big poster and falls back to the normal one; a null or empty URL
        // for both means no download for that slot.
        String curURL, nextURL, prevURL;
        if ((movie.getBigPosterURL() != null) && (movie.getBigPosterURL().length() > 0))
            curURL = movie.getBigPosterURL();
        else if ((movie.getPosterURL() != null) && (movie.getPosterURL().length() > 0))
            curURL = movie.getPosterURL();
        else curURL = null;
        if (nextMovie != null)
            if ((nextMovie.getBigPosterURL() != null) && (nextMovie.getBigPosterURL().length() > 0))
                nextURL = nextMovie.getBigPosterURL();
            else if ((nextMovie.getPosterURL() != null) && (nextMovie.getPosterURL().length() > 0))
                nextURL = nextMovie.getPosterURL();
            else nextURL = null;
        else nextURL = null;
        if (prevMovie != null)
            if ((prevMovie.getBigPosterURL() != null) && (prevMovie.getBigPosterURL().length() > 0))
                prevURL = prevMovie.getBigPosterURL();
            else if ((prevMovie.getPosterURL() != null) && (prevMovie.getPosterURL().length() > 0))
                prevURL = prevMovie.getPosterURL();
            else prevURL = null;
        else prevURL = null;

        // cancel(true) interrupts a running download, and a cancelled AsyncTask does not call
        // onPostExecute, so only the tasks started below can write to the cache.
        if (this.posterTask != null) {
            this.posterTask.cancel(true);
            this.posterTask = null;
        }
        if (this.prevPosterTask != null) {
            this.prevPosterTask.cancel(true);
            this.prevPosterTask = null;
        }
        if (this.nextPosterTask != null) {
            this.nextPosterTask.cancel(true);
            this.nextPosterTask = null;
        }
        // Downloads start only for empty slots, so after navigation just the new neighbour is
        // fetched. Example: moving down reuses the old current and next bitmaps and fetches only
        // the new next poster.
        if ((curURL != null) && (this.posterBitmap == null)) {
            this.posterTask = new PosterLoadTask(findViewById(R.id.mImageView),
                    this.index, this.movie);
            this.posterTask.execute(curURL);
        }
        if ((prevURL != null) && (this.prevBitmap == null)) {
            this.prevPosterTask = new PosterLoadTask(findViewById(R.id.mImageView),
                    this.index - 1, this.prevMovie);
            this.prevPosterTask.execute(prevURL);
        }
        if ((nextURL != null) && (this.nextBitmap == null)) {
            this.nextPosterTask = new PosterLoadTask(findViewById(R.id.mImageView),
                    this.index + 1, this.nextMovie);
            this.nextPosterTask.execute(nextURL);
        }

        // On page 4 the shown movie's id is saved under "legendsLastMovie" each time the card
        // changes.
        if (((GlobalClass) getApplicationContext()).pageIndex == 4) {
            SharedPreferences.Editor editor = this.prefs.edit();
            editor.putString("legendsLastMovie", this.movie.getFilmID());
            editor.apply();
        }
    }

    /**
     * Button 1 plays the trailer, buttons 2 to 5 open the magnet link of torrents 0 to 3, and
     * button 6 opens the favorites menu. Each action is logged to analytics as select_content with
     * its content type.
     */
    @Override
    public void onClick(View v) {
        String magnetURL = null;
        ArrayList<Torrent> torrents = movie.getTorrents();
        Bundle params = new Bundle();
        switch (v.getId()) {
            case R.id.mButton1:
                params.putString(FirebaseAnalytics.Param.ITEM_ID, movie.getFilmID());
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, movie.getNameRU());
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "trailer");
                analytics.logEvent("select_content", params);
                String trailerURL = null;
                if ((movie.getTrailerURL() != null) && (movie.getTrailerURL().length() > 0)) {
                    trailerURL = movie.getTrailerURL();
                    Uri uriURL = Uri.parse(trailerURL).normalizeScheme();
                    Intent launchTrailerIntent = new Intent(Intent.ACTION_VIEW);
                    launchTrailerIntent.setDataAndType(uriURL, "video/*");
                    launchTrailerIntent.putExtra("android.intent.extra.finishOnCompletion", true);
                    PackageManager manager = getPackageManager();
                    boolean isIntentSafe = manager.queryIntentActivities(launchTrailerIntent, 0).size() > 0;
                    if (isIntentSafe) {
                        startActivity(launchTrailerIntent);
                    } else {
                        launchTrailerIntent = new Intent(Intent.ACTION_VIEW, uriURL);
                        launchTrailerIntent.putExtra("android.intent.extra.finishOnCompletion", true);
                        isIntentSafe = manager.queryIntentActivities(launchTrailerIntent, 0).size() > 0;
                        if (isIntentSafe)
                            startActivity(launchTrailerIntent);
                        else
                            Toast.makeText(getApplicationContext(), getString(R.string.noPlayerForTrailer), Toast.LENGTH_SHORT).show();
                    }
                } else
                    Toast.makeText(getApplicationContext(), getString(R.string.noTrailer), Toast.LENGTH_SHORT).show();
                break;
            case R.id.mButton2:
                magnetURL = torrents.get(0).getMagnet();
                break;
            case R.id.mButton3:
                magnetURL = torrents.get(1).getMagnet();
                break;
            case R.id.mButton4:
                magnetURL = torrents.get(2).getMagnet();
                break;
            case R.id.mButton5:
                magnetURL = torrents.get(3).getMagnet();
                break;
            case R.id.mButton6:
                showMenu(v);
                break;
        }
        // magnetURL stays null for the trailer and menu buttons, so only torrent buttons reach
        // this block.
        if (magnetURL != null) {
            params.putString(FirebaseAnalytics.Param.ITEM_ID, movie.getFilmID());
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, movie.getNameRU());
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "torrent");
            analytics.logEvent("select_content", params);
            Uri uriUrl = Uri.parse(magnetURL).normalizeScheme();
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
            // queryIntentActivities checks that some app handles the magnet link before anything
            // changes, so history is updated only when a client will actually open.
            boolean isIntentSafe = getPackageManager().queryIntentActivities(launchBrowser, 0).size() > 0;
            if (isIntentSafe) {
                GlobalClass global = (GlobalClass) getApplicationContext();
                String id = movie.getFilmID();
                // Moves the film id to the front of the history, removing an earlier entry, then
                // cuts the list to five. Example: [a,b,c,d,e] and c gives [c,a,b,d,e]; f gives
                // [f,a,b,c,d].
                for (int i = 0; i < global.searchHistory.size(); i++)
                    if (id.equals(global.searchHistory.get(i))) {
                        global.searchHistory.remove(i);
                        break;
                    }
                global.searchHistory.add(0, id);
                while (global.searchHistory.size() > 5)
                    global.searchHistory.remove(global.searchHistory.size() - 1);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(global);
                StringBuilder history = new StringBuilder();
                int count = 0;
                // Stores the history as one comma-joined string under "history", newest first.
                for (String h : global.searchHistory) {
                    if (count++ > 0) history.append(",");
                    history.append(h);
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("history", history.toString());
                editor.apply();

                startActivity(launchBrowser);
            } else
                Toast.makeText(getApplicationContext(), getString(R.string.noAppForMagnet), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets immersive mode, loads the list and position passed by the caller, renders the card and
     * only then registers listeners. The "index" extra must be present and within the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        setContentView(R.layout.activity_movie);

        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.index = getIntent().getExtras().getInt("index");
        this.movies = ((GlobalClass) this.getApplicationContext()).topMovies;
        // A card recreated in a new process has no list yet; the list screen loads it again.
        if (this.movies == null) {
            finish();
            return;
        }
        this.movie = this.movies.get(this.index);
        if (this.index - 1 >= 0)
            this.prevMovie = this.movies.get(this.index - 1);
        else
            this.prevMovie = null;
        if (this.index + 1 < this.movies.size())
            this.nextMovie = this.movies.get(this.index + 1);
        else this.nextMovie = null;
        showMovie();
        Button mButton1 = findViewById(R.id.mButton1);
        Button mButton2 = findViewById(R.id.mButton2);
        Button mButton3 = findViewById(R.id.mButton3);
        Button mButton4 = findViewById(R.id.mButton4);
        Button mButton5 = findViewById(R.id.mButton5);
        Button mButton6 = findViewById(R.id.mButton6);
        mButton1.setOnClickListener(this);
        mButton2.setOnClickListener(this);
        mButton3.setOnClickListener(this);
        mButton4.setOnClickListener(this);
        mButton5.setOnClickListener(this);
        // Only the torrent buttons get a long-click listener; the trailer and menu buttons react
        // to normal clicks only.
        mButton2.setOnLongClickListener(this);
        mButton3.setOnLongClickListener(this);
        mButton4.setOnLongClickListener(this);
        mButton5.setOnLongClickListener(this);
        mButton6.setOnClickListener(this);
        // Assigned after showMovie; the click handlers that use it can only run after onCreate
        // returns.
        this.analytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Moves one item up or down in the list and shifts the three bitmap slots the same way, so
     * neighbour posters already loaded show without a new download. Any other key goes to the
     * default handling, and each handled step ends with showMovie.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        GlobalClass global = (GlobalClass) getApplicationContext();
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // Moving up: the old current poster becomes next, the old previous becomes
                // current, and the previous slot is emptied so showMovie fetches the new previous
                // poster.
                if (this.index - 1 >= 0) {
                    View v = getWindow().getDecorView().findViewById(android.R.id.content);
                    v.playSoundEffect(SoundEffectConstants.NAVIGATION_UP);
                    this.index--;
                    this.movie = this.movies.get(this.index);
                    this.nextBitmap = this.posterBitmap;
                    this.posterBitmap = this.prevBitmap;
                    this.prevBitmap = null;
                    this.nextMovie = this.movies.get(this.index + 1);
                    if (this.index - 1 < 0)
                        this.prevMovie = null;
                    else
                        this.prevMovie = this.movies.get(this.index - 1);
                } else {
                    // At the first item the list wraps to the last one only on page 4. All slots
                    // are cleared because the cached neighbours do not belong to the new position,
                    // and nextMovie stays null. On other pages the key is consumed with no change.
                    if (global.pageIndex == 4) {
                        View v = getWindow().getDecorView().findViewById(android.R.id.content);
                        v.playSoundEffect(SoundEffectConstants.NAVIGATION_UP);
                        this.index = this.movies.size() - 1;
                        this.movie = this.movies.get(this.index);
                        this.prevBitmap = null;
                        this.posterBitmap = null;
                        this.nextBitmap = null;
                        this.nextMovie = null;
                        if (this.index - 1 < 0)
                            this.prevMovie = null;
                        else
                            this.prevMovie = this.movies.get(this.index - 1);
                    } else
                        return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (this.index + 1 < this.movies.size()) {
                    View v = getWindow().getDecorView().findViewById(android.R.id.content);
                    v.playSoundEffect(SoundEffectConstants.NAVIGATION_DOWN);
                    this.index++;
                    this.movie = this.movies.get(this.index);
                    // Moving down mirrors moving up: current becomes previous, next becomes
                    // current, and the next slot is emptied for showMovie to fetch.
                    this.prevBitmap = this.posterBitmap;
                    this.posterBitmap = this.nextBitmap;
                    this.nextBitmap = null;
                    this.prevMovie = this.movies.get(this.index - 1);
                    if (this.index + 1 >= this.movies.size())
                        this.nextMovie = null;
                    else
                        this.nextMovie = this.movies.get(this.index + 1);
                } else {
                    // Past the last item page 4 wraps to index 0 with all slots cleared. Example:
                    // 10 movies at index 9 go to index 0 with prevMovie null and nextMovie the
                    // second movie.
                    if (global.pageIndex == 4) {
                        View v = getWindow().getDecorView().findViewById(android.R.id.content);
                        v.playSoundEffect(SoundEffectConstants.NAVIGATION_DOWN);
                        this.index = 0;
                        this.movie = this.movies.get(this.index);
                        this.prevBitmap = null;
                        this.posterBitmap = null;
                        this.nextBitmap = null;
                        this.prevMovie = null;
                        if (this.index + 1 >= this.movies.size())
                            this.nextMovie = null;
                        else
                            this.nextMovie = this.movies.get(this.index + 1);
                    } else
                        return true;
                }
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        showMovie();
        return true;
    }

    /**
     * Handles the two items that showMenu adds: id 1 adds the movie to favorites, id 2 removes it.
     * Both persist through saveFavorites.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        GlobalClass global = (GlobalClass) getApplicationContext();
        String id;
        Boolean isFavorite;
        switch (item.getItemId()) {
            // Removes the first matching id. On page 3 the shown list is also updated: the movie
            // is taken out of movies and the card moves to a neighbour.
            case 2:
                id = movie.getFilmID();
                for (int i = 0; i < global.favorites.size(); i++)
                    if (id.equals(global.favorites.get(i))) {
                        global.favorites.remove(i);
                        break;
                    }
                global.saveFavorites();
                if (global.pageIndex == 3) {
                    this.movies.remove(this.index);
                    // Once the last movie is removed the card closes, since no movie is left to
                    // show.
                    if (this.movies.size() == 0) {
                        finish();
                        return true;
                    }
                    // If the removed movie was the last item, the card steps back and the previous
                    // poster becomes current. Otherwise the following movie slides into the same
                    // index and the next poster becomes current. Example: 3 movies, removing index
                    // 2 leaves index 1; removing index 0 keeps index 0.
                    if (this.index >= this.movies.size()) {
                        this.index = this.movies.size() - 1;
                        this.posterBitmap = this.prevBitmap;
                        this.nextBitmap = null;
                        this.prevBitmap = null;
                    } else {
                        this.prevBitmap = null;
                        this.posterBitmap = this.nextBitmap;
                        this.nextBitmap = null;
                    }
                    this.movie = this.movies.get(this.index);

                    if (this.index - 1 >= 0)
                        this.prevMovie = this.movies.get(this.index - 1);
                    else
                        this.prevMovie = null;
                    if (this.index + 1 < this.movies.size())
                        this.nextMovie = this.movies.get(this.index + 1);
                    else
                        this.nextMovie = null;
                    showMovie();
                }
                return true;
            // A movie is added at the front of favorites only if its id is not there yet, so
            // repeated taps do not make duplicates.
            case 1:
                id = movie.getFilmID();
                isFavorite = false;
                for (String f : global.favorites) {
                    if (id.equals(f)) {
                        isFavorite = true;
                        break;
                    }
                }
                if (!isFavorite) {
                    global.favorites.add(0, id);
                    global.saveFavorites();
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Builds a one-item menu anchored at the menu button: "add favorite" with id 1 if the movie is
     * not in favorites, else "remove favorite" with id 2. These ids must match the cases in
     * onMenuItemClick.
     */
    public void showMenu(View anchor) {
        GlobalClass global = (GlobalClass) getApplicationContext();
        PopupMenu popup = new PopupMenu(MovieActivity.this, anchor);
        String id = movie.getFilmID();
        Boolean isFavorite = false;
        for (String f : global.favorites) {
            if (id.equals(f)) {
                isFavorite = true;
                break;
            }
        }
        if (!isFavorite)
            popup.getMenu().add(1, 1, 1, getString(R.string.addFavorite));
        else
            popup.getMenu().add(1, 2, 1, getString(R.string.removeFavorite));
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    /**
     * Appends one key/value row at the end of the table, so rows appear in the order showMovie
     * calls this method.
     */
    public void addInfoRow(final String key, final String value) {
        TableLayout mTableLayout = findViewById(R.id.mTableLayout); // таблица

        TableRow tableRow = new TableRow(this);
        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setBackgroundResource(R.drawable.bottom_border);

        TextView keyTextView = new TextView(this);
        // A width of 0 lets the weights alone set the split: 30% key and 70% value, each a single
        // line cut with an ellipsis.
        keyTextView.setLayoutParams(new TableRow.LayoutParams(dpToPx(0), TableRow.LayoutParams.WRAP_CONTENT, 0.3f));
        keyTextView.setPadding(dpToPx(16), dpToPx(4), dpToPx(16), dpToPx(4));
        keyTextView.setEllipsize(TextUtils.TruncateAt.END);
        keyTextView.setHorizontallyScrolling(false);
        keyTextView.setMaxLines(1);
        keyTextView.setTextColor(0xffcc7832);
        keyTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        keyTextView.setText(key);
        tableRow.addView(keyTextView, 0);

        TextView valueTextView = new TextView(this);
        TableRow.LayoutParams params = new TableRow.LayoutParams(dpToPx(0), TableRow.LayoutParams.WRAP_CONTENT, 0.7f);
        valueTextView.setLayoutParams(params);
        valueTextView.setPadding(dpToPx(0), dpToPx(4), dpToPx(16), dpToPx(4));
        valueTextView.setEllipsize(TextUtils.TruncateAt.END);
        valueTextView.setHorizontallyScrolling(false);
        valueTextView.setMaxLines(1);
        valueTextView.setLayoutParams(params);
        valueTextView.setTextColor(Color.WHITE);
        valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        valueTextView.setText(value);
        tableRow.addView(valueTextView, 1);

        mTableLayout.addView(tableRow, mTableLayout.getChildCount());
    }

    /**
     * Converts dp to pixels for the current density and truncates. Example: at density 1.5, 5 dp
     * gives 7.5 and becomes 7 px.
     */
    public int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Long-press on a torrent button opens the magnet link through a system chooser, so the user
     * can pick the torrent app each time. Unlike a normal click it does not touch the search
     * history and logs "download_torrent".
     */
    @Override
    public boolean onLongClick(View v) {
        String magnetURL = null;
        LinearLayout mSubTitleLayout = findViewById(R.id.mSubTitleLayout); // строка под заголовком
        ArrayList<Torrent> torrents = movie.getTorrents();
        switch (v.getId()) {
            case R.id.mButton2:
                magnetURL = torrents.get(0).getMagnet();
                break;
            case R.id.mButton3:
                magnetURL = torrents.get(1).getMagnet();
                break;
            case R.id.mButton4:
                magnetURL = torrents.get(2).getMagnet();
                break;
            case R.id.mButton5:
                magnetURL = torrents.get(3).getMagnet();
                break;
        }
        if (magnetURL != null) {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, movie.getFilmID());
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, movie.getNameRU());
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "download_torrent");
            analytics.logEvent("select_content", params);
            Uri uriUrl = Uri.parse(magnetURL).normalizeScheme();
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
            boolean isIntentSafe = getPackageManager().queryIntentActivities(launchBrowser, 0).size() > 0;
            if (isIntentSafe) {
                launchBrowser = Intent.createChooser(launchBrowser, getString(R.string.chooseTorrentClient));
                if (launchBrowser != null)
                    startActivity(launchBrowser);
            } else
                Toast.makeText(getApplicationContext(), getString(R.string.noTorrentClient), Toast.LENGTH_SHORT).show();
        }
        // Returns true for every view, so a long press is consumed and the normal click handler
        // does not also run.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Zero resources for both animations turn off the transition animation when the card is
        // left.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The immersive flags set in onCreate can be cleared by the system while the window is out of
     * focus, so they are applied again each time it regains focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        }
    }
}
