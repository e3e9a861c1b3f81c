package animation;

import android.animation.TimeInterpolator;

/**
 * Keeps each frame of FrameAnimator's run on screen for its own duration. ofInt turns a fraction f
 * into the index start + (int) (f * (end - start)), so frame slot i of frameCount shows while
 * (int) (f * (frameCount - 1)) == i, in a forward and in a reversed run alike.
 */
public final class FrameInterpolator implements TimeInterpolator {
    public int frameCount;
    // Frame durations in playback order, and their sum
    public int[] frameTimes;
    public int totalDuration;

    @Override
    public float getInterpolation(float input) {
        float elapsed = input * totalDuration;
        int frame = 0;
        // Steps past each frame whose time has run out. The last frame holds to the end.
        while (frame < frameCount - 1 && elapsed >= frameTimes[frame]) {
            elapsed -= frameTimes[frame];
            frame++;
        }
        // The middle of the frame's span of fractions keeps float rounding off its edges. A lone
        // frame gives 1 and no division by zero.
        return frame == frameCount - 1 ? 1f : (frame + 0.5f) / (frameCount - 1);
    }
}
