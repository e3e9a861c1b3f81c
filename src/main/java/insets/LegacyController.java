package insets;

import android.view.View;
import android.view.Window;

/**
 * Sets the appearance of the transparent system bars: dark icons over the light web content.
 * Each later API tier extends this class and uses its own API for the same outcome.
 */
public class LegacyController {
    protected final Window window;

    public LegacyController(Window window) {
        this.window = window;
    }

    /** Below API 26 only the status bar can have dark icons. */
    public void apply() {
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(
                decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
