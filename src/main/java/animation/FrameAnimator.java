/*
 * Makes an AnimationDrawable play by animating its frame index with an ObjectAnimator, forwards or
 * backwards, instead of relying on the drawable's own timer. The constructor gathers each frame's
 * duration in playback order, hands these and their sum to a FrameInterpolator, and sizes the
 * animator to that sum. start, stop and reverse pass straight through to the animator, and
 * isMirrored reports the flag given at construction.
 */
package animation;

import android.animation.ObjectAnimator;
import android.graphics.drawable.AnimationDrawable;

import transition.AnimationControl;

public final class FrameAnimator extends AnimationControl {
    public final boolean mirrored;
    public final ObjectAnimator animator;

    public FrameAnimator(AnimationDrawable animationDrawable, boolean reversed, boolean mirrored) {
        this.mirrored = mirrored;

        // Reversed playback counts down from the last frame, so with 3 frames it runs from index 2
        // to 0.
        int start = reversed ? animationDrawable.getNumberOfFrames() - 1 : 0;
        int end = reversed ? 0 : animationDrawable.getNumberOfFrames() - 1;
        FrameInterpolator interpolator = new FrameInterpolator();
        // Frame durations in playback order, plus their total
        int frameCount = animationDrawable.getNumberOfFrames();
        interpolator.frameCount = frameCount;
        interpolator.frameTimes = new int[frameCount];
        int[] frameTimes = interpolator.frameTimes;
        int totalDuration = 0;
        for (int i = 0; i < frameCount; i++) {
            // When reversed, slot i takes frame frameCount-1-i, so durations 100, 200, 300 become
            // 300, 200, 100 with a total of 600.
            int duration = animationDrawable.getDuration(reversed ? frameCount - i - 1 : i);
            frameTimes[i] = duration;
            totalDuration += duration;
        }
        interpolator.totalDuration = totalDuration;
        // The animator sets the drawable's frame through the currentIndex property, stepping
        // between start and end.
        this.animator = ObjectAnimator.ofInt(
                animationDrawable,
                "currentIndex",
                start, end
        );
        animator.setAutoCancel(true);
        animator.setDuration(interpolator.totalDuration);
        animator.setInterpolator(interpolator);
    }

    @Override
    public void reverse() {
        animator.reverse();
    }

    @Override
    public void start() {
        animator.start();
    }

    @Override
    public void stop() {
        animator.cancel();
    }

    @Override
    public boolean isMirrored() {
        return mirrored;
    }
}
