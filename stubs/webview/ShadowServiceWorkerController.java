// Stand-in (tests and the start only) for the device's WebView provider: Robolectric has none, so
// ServiceWorkerController.getInstance(), which Capacitor's Bridge calls, would throw. Named in
// robolectric.properties.
package webview;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                throw new UnsupportedOperationException("no WebView provider");
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
                // No service workers run without a WebView provider.
            }
        };
    }
}
