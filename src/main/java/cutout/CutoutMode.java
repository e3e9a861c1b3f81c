package cutout;

import android.view.WindowManager;

/** Lets the content extend into the display cutout (API 28+). */
public final class CutoutMode {

    private CutoutMode() {
    }

    public static void applyCutoutMode(WindowManager.LayoutParams layoutParams) {
        layoutParams.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
