// Stand-in (merged into leanback 1.0.0's SearchOrbView.Colors by stubs/leanback/LeanbackPatch.java): the constructor of
// the patched leanback that the search screen (search/SearchFragment) calls.
package androidx.leanback.widget;

class SearchOrbViewColorsPatch extends SearchOrbView.Colors {

    /** The orb's colours; the flag of the patched leanback (a search orb drawn with its bright colour) is not kept. */
    public SearchOrbViewColorsPatch(int color, int brightColor, int iconColor, boolean bright) {
        super(color, brightColor, iconColor);
    }
}
