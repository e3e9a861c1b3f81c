package androidx.fragment.app;

import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

/**
 * MainActivity's back handling: back steps the WebView back through its history when it can;
 * otherwise the activity's default back runs.
 */
public final class WebViewBackCallback extends OnBackPressedCallback {
    private final BridgeActivity activity;

    public WebViewBackCallback(BridgeActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        WebView webView = activity.getBridge() == null ? null : activity.getBridge().getWebView();
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        // Out of the way for one press, so the dispatcher falls back to the activity's own back.
        setEnabled(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        setEnabled(true);
    }
}
