package welrevan.webkit;

import android.webkit.WebViewClient;

/**
 * The WebViewClient that the app's web views extend; it keeps WebViewClient's own behaviour.
 */
public class WebViewClientImpl extends WebViewClient {
}
