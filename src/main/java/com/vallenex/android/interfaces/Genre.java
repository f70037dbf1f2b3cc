package com.vallenex.android.interfaces;

/** Content that has genres. */
public interface Genre {
    GenreUnit getGenreUnit();

    void setGenreUnit(GenreUnit unit);

    /** The genres as one text. */
    default String getGenre() {
        return String.join(", ", getGenreUnit().getGenres());
    }
}
