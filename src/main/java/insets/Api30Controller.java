package insets;

import android.view.Window;
import android.view.WindowInsetsController;

/**
 * API 30+: the WindowInsetsController sets dark icons in both bars, and hidden bars show again for
 * a moment when swiped.
 */
public class Api30Controller extends Api26Controller {

    public Api30Controller(Window window) {
        super(window);
    }

    @Override
    public void apply() {
        int lightBars = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        WindowInsetsController controller = window.getInsetsController();
        controller.setSystemBarsAppearance(lightBars, lightBars);
        controller.setSystemBarsBehavior(
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
