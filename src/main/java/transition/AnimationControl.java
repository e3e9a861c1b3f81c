package transition;

/** Starts and stops one animation of a transition. */
public abstract class AnimationControl {

    public abstract void start();

    public abstract void stop();

    /** Plays the animation backwards; does nothing unless the animation supports it. */
    public void reverse() {
    }

    public boolean isMirrored() {
        return false;
    }
}
