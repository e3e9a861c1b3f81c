/*
 * Starts MainActivity through AppHost and checks what startup leaves in place: the plugin
 * registration, the WebView's zoom and scrollbar settings, and the edge-to-edge window. It then
 * checks that back steps through the WebView's history before the activity finishes.
 */
package id.ac.fenvitor.idss.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsThePluginAndSetsTheWindowAndWebViewUp() {
        AppHost app = new AppHost(new byte[]{1});
        assertNotNull(app.activity.getBridge().getPlugin("IdssSecurity"));
        assertFalse(app.webView.getSettings().supportZoom());
        assertFalse(app.webView.getSettings().getBuiltInZoomControls());
        assertFalse(app.webView.isVerticalScrollBarEnabled());
        assertFalse(app.webView.isHorizontalScrollBarEnabled());

        Window window = app.activity.getWindow();
        // Content is drawn behind the bars, which are fully transparent: color 0 has zero alpha.
        assertFalse(window.decorFitsSystemWindows());
        assertEquals(0, window.getStatusBarColor());
        assertEquals(0, window.getNavigationBarColor());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                window.getAttributes().layoutInDisplayCutoutMode);
        // getInsetsController exists only from API 30, so these checks need an SDK of 30 or
        // higher.
        WindowInsetsController insets = window.getInsetsController();
        int lightBars = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        // The mask checks only the two light-bar bits, whatever other appearance bits are set.
        assertEquals(lightBars, insets.getSystemBarsAppearance() & lightBars);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                insets.getSystemBarsBehavior());
    }

    @Test
    public void backGoesBackInTheWebViewThenLeaves() {
        AppHost app = new AppHost(new byte[]{1});
        shadowOf(app.webView).setCanGoBack(true);
        app.activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(app.webView).getGoBackInvocations());
        // The first press is used by the WebView's history, so the activity stays.
        assertFalse(app.activity.isFinishing());

        shadowOf(app.webView).setCanGoBack(false);
        app.activity.getOnBackPressedDispatcher().onBackPressed();
        // With no history the count stays 1 and the press reaches the activity's own back, which
        // finishes it.
        assertEquals(1, shadowOf(app.webView).getGoBackInvocations());
        assertTrue(app.activity.isFinishing());
    }
}
