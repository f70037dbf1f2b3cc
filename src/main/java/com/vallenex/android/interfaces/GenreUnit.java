package com.vallenex.android.interfaces;

import java.util.List;

/** The genres of a content, most relevant first. */
public interface GenreUnit {
    List<String> getGenres();
}
