/*
 * Plays a three-frame AnimationDrawable through FrameAnimator on Robolectric's main looper,
 * stepping the clock by hand and checking the shown frame index for forward, reversed and stopped
 * runs, then counts AnimatableControl's start and stop calls. Each frame check adds to the time
 * already run, so the times within a test add up.
 */
package animation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;

import androidx.vectordrawable.graphics.drawable.CountingVectorDrawable;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class AnimationTest {

    /** Frames of 100, 100 and 200 ms, played as the main looper's clock runs. */
    private static AnimationDrawable frames() {
        ShadowChoreographer.setPaused(true);
        AnimationDrawable drawable = new AnimationDrawable();
        for (int duration : new int[]{100, 100, 200}) {
            // The duration doubles as the ColorDrawable's color; the assertions read only the
            // frame index.
            drawable.addFrame(new ColorDrawable(duration), duration);
        }
        return drawable;
    }

    /** Runs the main looper's clock on by ms, a millisecond at a time, and asserts which frame shows. */
    private static void assertFrameAfter(AnimationDrawable drawable, long ms, int frame) {
        // Small steps let each step's due callbacks run before the clock moves on, rather than one
        // jump over them all.
        for (long i = 0; i < ms; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        }
        assertEquals("frame at " + SystemClock.uptimeMillis(), frame, drawable.getCurrentIndex());
    }

    @Test
    public void frameAnimatorShowsEachFrameForItsOwnDuration() {
        AnimationDrawable drawable = frames();
        new FrameAnimator(drawable, false, false).start();
        assertFrameAfter(drawable, 60, 0);
        // Totals are 60, 150, 250 and 550 ms: frame 1 spans 100 to 200 ms, frame 2 runs from 200
        // ms, and the last frame holds once the run ends.
        assertFrameAfter(drawable, 90, 1);
        assertFrameAfter(drawable, 100, 2);
        assertFrameAfter(drawable, 300, 2);
    }

    @Test
    public void reversedAndReverseRunsStepBackFromTheLastFrame() {
        // A reversed animator started forward and a forward one played by reverse must both show
        // the 200 ms, 100 ms and 100 ms frames from index 2 down: index 2 at 160 ms, 1 at 250 ms,
        // 0 at 350 ms.
        for (boolean reversed : new boolean[]{true, false}) {
            AnimationDrawable drawable = frames();
            FrameAnimator animator = new FrameAnimator(drawable, reversed, false);
            if (reversed) {
                animator.start();
            } else {
                animator.reverse();
            }
            assertFrameAfter(drawable, 160, 2);
            assertFrameAfter(drawable, 90, 1);
            assertFrameAfter(drawable, 100, 0);
        }
    }

    @Test
    public void stopCancelsTheRun() {
        AnimationDrawable drawable = frames();
        FrameAnimator animator = new FrameAnimator(drawable, false, false);
        animator.start();
        assertFrameAfter(drawable, 150, 1);
        animator.stop();
        // Frame 1 still shows at 450 ms, well past where frame 2 would have started.
        assertFrameAfter(drawable, 300, 1);
    }

    @Test
    public void animatableControlStartsAndStopsPlainAndVectorAnimations() {
        // Kinds 0 and 1 must each pass exactly one start and one stop to the drawable.
        for (int kind = 0; kind < 2; kind++) {
            CountingVectorDrawable animatable = new CountingVectorDrawable();
            AnimatableControl control = new AnimatableControl(animatable, kind);
            control.start();
            control.stop();
            assertEquals(1, animatable.starts);
            assertEquals(1, animatable.stops);
        }
    }
}
