/*
 * Adds dark navigation-bar icons to LegacyController's dark status-bar icons by OR-ing one more
 * flag into the decor view.
 */
package insets;

import android.view.View;
import android.view.Window;

/** API 26–29: dark icons in the navigation bar too. */
public class Api26Controller extends LegacyController {

    public Api26Controller(Window window) {
        super(window);
    }

    @Override
    public void apply() {
        // Without it only the navigation bar would get dark icons.
        super.apply();
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(
                decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }
}
