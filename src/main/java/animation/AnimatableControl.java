package animation;

import android.graphics.drawable.Animatable;

import transition.AnimationControl;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

/**
 * Lets a transition start and stop either a plain Animatable or an AnimatedVectorDrawableCompat.
 * The kind value picks which path each call takes.
 */
public final class AnimatableControl extends AnimationControl {

    // 0: plain Animatable; any other value: the animatable is an AnimatedVectorDrawableCompat
    public final int kind;
    public final Animatable animatable;

    public AnimatableControl(Animatable animatable, int kind) {
        this.kind = kind;
        this.animatable = animatable;
    }

    @Override
    public void start() {
        switch (kind) {
            case 0:
                animatable.start();
                return;
            // Any non-zero kind casts to AnimatedVectorDrawableCompat, so a plain Animatable passed
            // with such a kind throws ClassCastException here.
            default:
                ((AnimatedVectorDrawableCompat) animatable).start();
                return;
        }
    }

    @Override
    public void stop() {
        switch (kind) {
            case 0:
                animatable.stop();
                return;
            default:
                ((AnimatedVectorDrawableCompat) animatable).stop();
                return;
        }
    }
}
