package id.ac.fenvitor.idss.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity under Robolectric with the device parts Robolectric lacks (the WebView
 * package, the AndroidKeyStore, the APK's signing certificate), and passes plugin calls to the
 * bridge's androidBridge interface as the web page does.
 */
final class AppHost {
    private static final String REPLY = "window.Capacitor.fromNative(";
    final MainActivity activity;
    final WebView webView;
    private int callbackId;

    AppHost(byte[] signingCertificate) {
        AndroidKeyStoreProvider.install();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);

        SigningInfo signingInfo = new SigningInfo();
        shadowOf(signingInfo).setSignatures(new Signature[]{new Signature(signingCertificate)});
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(packageName).signingInfo = signingInfo;

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    /** Calls one IdssSecurity method and returns the reply that the page's fromNative gets. */
    JSONObject call(String methodName, JSONObject options) throws Exception {
        return post(new JSONObject().put("callbackId", String.valueOf(++callbackId))
                .put("pluginId", "IdssSecurity").put("methodName", methodName).put("options", options).toString());
    }

    /** Posts one message as the page does and waits for the reply with its callbackId. */
    JSONObject post(String message) throws Exception {
        String id = new JSONObject(message).getString("callbackId");
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message);
        for (int i = 0; i < 1000; i++, Thread.sleep(1)) {
            // The call runs on Capacitor's plugin thread; the reply is evaluated on the main one.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(REPLY)) {
                JSONObject reply = new JSONObject(script.substring(REPLY.length(), script.length() - 1));
                if (id.equals(reply.getString("callbackId"))) {
                    return reply;
                }
            }
        }
        throw new AssertionError("no reply to " + message);
    }
}
