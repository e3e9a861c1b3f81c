package androidx.vectordrawable.graphics.drawable;

/** An animated vector drawable that counts its start and stop calls (its constructor is package-private). */
public class CountingVectorDrawable extends AnimatedVectorDrawableCompat {
    public int starts;
    public int stops;

    @Override
    public void start() {
        starts++;
    }

    @Override
    public void stop() {
        stops++;
    }
}
