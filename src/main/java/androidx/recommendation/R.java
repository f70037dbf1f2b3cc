package androidx.recommendation;

public final class R {
    private R() {}
}
