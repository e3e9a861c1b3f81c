/*
 * Main Capacitor activity that registers the security plugin, then makes the window draw edge to
 * edge. It chooses system-bar, cutout and insets handling by API level and turns off scrollbars
 * and zoom in the bridge WebView. Finally it routes back presses through WebViewBackCallback.
 */
package id.ac.fenvitor.idss.mobile;

import systembars.WindowSetup;

import cutout.CutoutMode;

import insets.LegacyController;
import insets.Api26Controller;
import insets.Api30Controller;
import insets.Api35Controller;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.WebViewBackCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The plugin has to be registered before super.onCreate, because the Capacitor bridge and
        // its plugin list are set up there.
        registerPlugin(IdssSecurityPlugin.class);
        super.onCreate(savedInstanceState);

        // Setup semua bars di sini
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowSetup.setupApi35(window);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowSetup.setupApi30(window);
        } else {
            // Below API 30 the legacy flags lay content out behind the status and navigation bars.
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // Transparent bars let content drawn behind them show through on every API level.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);

        // Apply cutout ke window
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            // Changes to the copied attributes take effect only once setAttributes writes them
            // back to the window.
            CutoutMode.applyCutoutMode(layoutParams);
            getWindow().setAttributes(layoutParams);
        }

        // Setup insets controller sesuai versi API
        // Uses the same API thresholds as above, plus a separate tier from API 26.
        int sdk = Build.VERSION.SDK_INT;
        (sdk >= Build.VERSION_CODES.VANILLA_ICE_CREAM ? new Api35Controller(window)
                : sdk >= Build.VERSION_CODES.R ? new Api30Controller(window)
                : sdk >= Build.VERSION_CODES.O ? new Api26Controller(window)
                : new LegacyController(window)).apply();

        // Guards against a bridge or WebView that is not available, which would otherwise throw a
        // NullPointerException here.
        if (getBridge() != null && getBridge().getWebView() != null) {
            WebView wv = getBridge().getWebView();

            // Scrollbar handling — WebView spesifik
            wv.setVerticalScrollBarEnabled(false);
            wv.setHorizontalScrollBarEnabled(false);

            WebSettings settings = wv.getSettings();
            // Zoom is turned off, along with its on-screen controls.
            settings.setSupportZoom(false);
            settings.setBuiltInZoomControls(false);
            settings.setDisplayZoomControls(false);
        }
        // Back handler
        getOnBackPressedDispatcher().addCallback(this,
                new WebViewBackCallback(this));
    }
}
