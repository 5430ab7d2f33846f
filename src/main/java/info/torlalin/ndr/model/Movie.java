/*
 * Holds one film record as plain strings filled through setters, plus fields derived from them by
 * two methods. updateAge turns the numeric age limit or the MPAA code into an age bracket.
 * updateDates parses the premiere and torrent dates into Date objects and cuts the torrent list to
 * four entries. The setters never touch the derived fields, so both methods have to run after the
 * source strings and the torrent list are set, or the derived values keep their defaults. The
 * nested Torrent class describes one download entry of a film.
 */
package info.torlalin.ndr.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * актеры, режисеря, возраст, IMDB
 */
public class Movie {
    private String    actors          = null; //список актеров
    private String    country         = null; //список стран
    private String    description     = null; //описание
    private String    directors       = null; //список режисеров
    private String    filmID          = null; //ИД фильма
    private String    filmLength      = null; //продолжительность фильма
    private String    genre           = null; //жанры
    private String    nameOriginal    = null; //оригинальное название фильма
    private String    nameRU          = null; //русское название фильма
    private String    posterURL       = null; //URL постера
    private String    bigPosterURL    = null; //URL большой версии постера
    private String    premierDate     = null; //дата премьеры
    /**
     * Set only by updateDates: null until then, and also null when premierDate does not parse.
     */
    private Date      premierDateAsDate = null; //дата премьеры как объект Date
    private String    premierType     = null;
    private String    rating          = null;
    private String    ratingKP        = null; //рейтинг Кинопоиска
    private String    ratingIMDb      = null; //рейтинг IMDb
    /**
     * Numeric rating kept beside the string ratings; it starts at 0.0 and nothing in this class
     * derives it from them.
     */
    private Double    ratingFloat     = 0.0;
    /**
     * The vote counts start at 0 rather than null, so unboxing them before any setter call does
     * not throw.
     */
    private Integer   ratingKPCount   = 0;
    private Integer   ratingIMDbCount = 0;
    private String    ratingMPAA      = null; //возрастной рейтинг
    private String    torrentsDate    = null; //дата раздачи торрента в формате yyyy-MM-dd
    /**
     * Derived from torrentsDate by updateDates, with the same lifecycle as premierDateAsDate.
     */
    private Date      torrentsDateAsDate = null; //дата раздачи торрента как объект Date
    private String    torrentsDateType = null;
    private String    trailerURL      = null; //URL трейлера
    private String    webURL          = null;
    private String    year            = null; //год
    private Integer   indexHelper     = 0;
    private ArrayList<Torrent> torrents = null; //список торрентов
    /**
     * Numeric age limit held as a string; whenever it is non-empty, updateAge uses it in
     * preference to ratingMPAA.
     */
    private String ratingAgeLimits;
    /**
     * Age bracket of 0, 6, 12, 16 or 18 written by updateAge; null until that method runs.
     */
    private Integer age;
    /**
     * Defaults to false, not null.
     */
    private Boolean willUHD = false;

    public String getActors() {
        return actors;
    }

    public Integer getAge() {
        return age;
    }

    public String getBigPosterURL() {
        return bigPosterURL;
    }

    public String getCountry() {
        return country;
    }

    public String getDescription() {
        return description;
    }

    public String getDirectors() {
        return directors;
    }

    public String getFilmID() {
        return filmID;
    }

    public String getFilmLength() {
        return filmLength;
    }

    public String getGenre() {
        return genre;
    }

    public Integer getIndexHelper() {
        return indexHelper;
    }

    public String getNameOriginal() {
        return nameOriginal;
    }

    public String getNameRU() {
        return nameRU;
    }

    public String getPosterURL() {
        return posterURL;
    }

    public String getPremierDate() {
        return premierDate;
    }

    public Date getPremierDateAsDate() {
        return premierDateAsDate;
    }

    public String getPremierType() {
        return premierType;
    }

    public String getRating() {
        return rating;
    }

    public String getRatingAgeLimits() {
        return ratingAgeLimits;
    }

    public Double getRatingFloat() {
        return ratingFloat;
    }

    public String getRatingIMDb() {
        return ratingIMDb;
    }

    public Integer getRatingIMDbCount() {
        return ratingIMDbCount;
    }

    public String getRatingKP() {
        return ratingKP;
    }

    public Integer getRatingKPCount() {
        return ratingKPCount;
    }

    public String getRatingMPAA() {
        return ratingMPAA;
    }

    public ArrayList<Torrent> getTorrents() {
        return torrents;
    }

    public String getTorrentsDate() {
        return torrentsDate;
    }

    public Date getTorrentsDateAsDate() {
        return torrentsDateAsDate;
    }

    public String getTorrentsDateType() {
        return torrentsDateType;
    }

    public String getTrailerURL() {
        return trailerURL;
    }

    public String getWebURL() {
        return webURL;
    }

    public Boolean getWillUHD() {
        return willUHD;
    }

    public String getYear() {
        return year;
    }

    public void setActors(String actors) {
        this.actors = actors;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    public void setBigPosterURL(String bigPosterURL) {
        this.bigPosterURL = bigPosterURL;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDirectors(String directors) {
        this.directors = directors;
    }

    public void setFilmID(String filmID) {
        this.filmID = filmID;
    }

    public void setFilmLength(String filmLength) {
        this.filmLength = filmLength;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public void setIndexHelper(Integer indexHelper) {
        this.indexHelper = indexHelper;
    }

    public void setNameOriginal(String nameOriginal) {
        this.nameOriginal = nameOriginal;
    }

    public void setNameRU(String nameRU) {
        this.nameRU = nameRU;
    }

    public void setPosterURL(String posterURL) {
        this.posterURL = posterURL;
    }

    public void setPremierDate(String premierDate) {
        this.premierDate = premierDate;
    }

    public void setPremierDateAsDate(Date premierDateAsDate) {
        this.premierDateAsDate = premierDateAsDate;
    }

    public void setPremierType(String premierType) {
        this.premierType = premierType;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public void setRatingAgeLimits(String ratingAgeLimits) {
        this.ratingAgeLimits = ratingAgeLimits;
    }

    public void setRatingFloat(Double ratingFloat) {
        this.ratingFloat = ratingFloat;
    }

    public void setRatingIMDb(String ratingIMDb) {
        this.ratingIMDb = ratingIMDb;
    }

    public void setRatingIMDbCount(Integer ratingIMDbCount) {
        this.ratingIMDbCount = ratingIMDbCount;
    }

    public void setRatingKP(String ratingKP) {
        this.ratingKP = ratingKP;
    }

    public void setRatingKPCount(Integer ratingKPCount) {
        this.ratingKPCount = ratingKPCount;
    }

    public void setRatingMPAA(String ratingMPAA) {
        this.ratingMPAA = ratingMPAA;
    }

    public void setTorrents(ArrayList<Torrent> torrents) {
        this.torrents = torrents;
    }

    public void setTorrentsDate(String torrentsDate) {
        this.torrentsDate = torrentsDate;
    }

    public void setTorrentsDateAsDate(Date torrentsDateAsDate) {
        this.torrentsDateAsDate = torrentsDateAsDate;
    }

    public void setTorrentsDateType(String torrentsDateType) {
        this.torrentsDateType = torrentsDateType;
    }

    public void setTrailerURL(String trailerURL) {
        this.trailerURL = trailerURL;
    }

    public void setWebURL(String webURL) {
        this.webURL = webURL;
    }

    public void setWillUHD(Boolean willUHD) {
        this.willUHD = willUHD;
    }

    public void setYear(String year) {
        this.year = year;
    }

    @Override
    public String toString() {
        // The Date fields print through Date.toString inside the quotes, and the torrents list
        // prints each Torrent through its own toString, so one call dumps the whole record.
        return "Movie{" +
                "actors='" + actors + '\'' +
                ", country='" + country + '\'' +
                ", description='" + description + '\'' +
                ", directors='" + directors + '\'' +
                ", filmID='" + filmID + '\'' +
                ", filmLength='" + filmLength + '\'' +
                ", genre='" + genre + '\'' +
                ", nameOriginal='" + nameOriginal + '\'' +
                ", nameRU='" + nameRU + '\'' +
                ", posterURL='" + posterURL + '\'' +
                ", bigPosterURL='" + bigPosterURL + '\'' +
                ", premierDate='" + premierDate + '\'' +
                ", premierDateAsDate='" + premierDateAsDate + '\'' +
                ", premierType='" + premierType + '\'' +
                ", rating='" + rating + '\'' +
                ", ratingAgeLimits='" + ratingAgeLimits + '\'' +
                ", ratingFloat=" + ratingFloat +
                ", ratingIMDb='" + ratingIMDb + '\'' +
                ", ratingIMDbCount=" + ratingIMDbCount +
                ", ratingKP='" + ratingKP + '\'' +
                ", ratingKPCount=" + ratingKPCount +
                ", ratingMPAA='" + ratingMPAA + '\'' +
                ", torrentsDate='" + torrentsDate + '\'' +
                ", torrentsDateAsDate='" + torrentsDateAsDate + '\'' +
                ", torrentsDateType='" + torrentsDateType + '\'' +
                ", trailerURL='" + trailerURL + '\'' +
                ", webURL='" + webURL + '\'' +
                ", year='" + year + '\'' +
                ", indexHelper='" + indexHelper + '\'' +
                ", torrents=" + torrents +
                '}';
    }

    // возраст по числовому ограничению, иначе по рейтингу MPAA, по умолчанию 18
    public void updateAge() {
        // A non-empty limit wins even when it fails to parse; ratingMPAA is then not consulted at
        // all.
        if (getRatingAgeLimits().length() > 0) {
            // 99 is the fallback for an unparseable limit: it passes every bracket test below and
            // ends at age 18.
            int ratingAgeLimitInt = 99;

            try {
                // Surrounding spaces or a suffix such as "16+" make parseInt throw, which leaves
                // the 99 fallback.
                ratingAgeLimitInt = Integer.parseInt(getRatingAgeLimits());
            } catch (Exception e) {
            }

            // Values round down to the nearest step: "5" gives 0, "14" gives 12 and "17" gives 16,
            // while "18" or more skips every branch and reaches 18.
            if (ratingAgeLimitInt < 6) {
                age = 0;
                return;
            } else if (ratingAgeLimitInt < 12) {
                age = 6;
                return;
            } else if (ratingAgeLimitInt < 16) {
                age = 12;
                return;
            } else if (ratingAgeLimitInt < 18) {
                age = 16;
                return;
            }
        } else if (getRatingMPAA().length() > 0) {
            // Only the four exact, case-sensitive codes map to a lower age; "NC-17" or "pg" falls
            // through to 18.
            if (getRatingMPAA().equals("G")) {
                age = 0;
                return;
            } else if (getRatingMPAA().equals("PG")) {
                age = 6;
                return;
            } else if (getRatingMPAA().equals("PG-13")) {
                age = 12;
                return;
            } else if (getRatingMPAA().equals("R")) {
                age = 16;
                return;
            }
        }

        // Reached by every case not returned above: a limit of 18 or more, an unknown MPAA code,
        // or both fields empty.
        age = 18;
    }

    public void updateDates() {
        // The pattern reads a year-month-day string as midnight of that day in the default time
        // zone; parse stops once the pattern is matched, so any trailing text is ignored.
        SimpleDateFormat df  = new SimpleDateFormat("yyyy-MM-dd");

        // A null source string leaves its Date field as it was; only a present but unparseable
        // string resets the field to null.
        if (premierDate != null) {
            try {
                premierDateAsDate   = df.parse(premierDate);
            } catch (Exception ex) {
                // Clearing the field on failure stops a Date from an earlier successful parse from
                // outliving a changed string.
                premierDateAsDate = null;
            }
        }

        if (torrentsDate != null) {
            try {
                torrentsDateAsDate  = df.parse(torrentsDate);
            } catch (Exception ex) {
                torrentsDateAsDate = null;
            }
        }

        // оставляем только первые четыре торрента
        if (torrents.size() > 4) {
            // Lists of five or more keep only indexes 0 to 3 in their original order; lists of
            // four or fewer are left untouched.
            ArrayList<Torrent> newTorrents  = new ArrayList<>();
            newTorrents.add(torrents.get(0));
            newTorrents.add(torrents.get(1));
            newTorrents.add(torrents.get(2));
            newTorrents.add(torrents.get(3));
            // The field now points to a new list, so any holder of the old list reference still
            // sees every entry.
            torrents    = newTorrents;
        }
    }

    /**
     * Because the class is inner rather than static, each Torrent instance belongs to an enclosing
     * Movie instance and is created through one.
     */
    public class Torrent {
        private String      date;
        private Boolean     license;
        /**
         * Only lowSeeders has a default; license starts null, and its getter returns that null as
         * is.
         */
        private Boolean     lowSeeders          = false;
        private String      link;
        private String      magnet;
        private String      type;

        public String getDate() {
            return date;
        }

        public Boolean getLicense() {
            return license;
        }

        public String getLink() {
            return link;
        }

        public Boolean getLowSeeders() {
            // A null passed to setLowSeeders reads back as false, so this getter never returns
            // null.
            return lowSeeders == null ? false : lowSeeders;
        }

        public String getMagnet() {
            return magnet;
        }

        public String getType() {
            return type;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public void setLicense(Boolean license) {
            this.license = license;
        }

        public void setLink(String link) {
            this.link = link;
        }

        public void setLowSeeders(Boolean lowSeeders) {
            this.lowSeeders = lowSeeders;
        }

        public void setMagnet(String magnet) {
            this.magnet = magnet;
        }

        public void setType(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            // Includes the full magnet and link strings.
            return "Torrent{" +
                    "date='" + date + '\'' +
                    ", license=" + license +
                    ", lowSeeders=" + lowSeeders +
                    ", link='" + link + '\'' +
                    ", magnet='" + magnet + '\'' +
                    ", type='" + type + '\'' +
                    '}';
        }
    }
}
