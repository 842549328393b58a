package com.evdelia;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView loads no page: this one reports the page as started and finished right
 * after loadUrl, as a WebView does once a page has loaded (Cordova ends its splash screen then),
 * and prints the script that reaches the page.
 */
@Implements(WebView.class)
public class ShadowLoadingWebView extends ShadowWebView {
  @RealObject private WebView webView;

  @Implementation
  @Override
  protected void loadUrl(String url) {
    super.loadUrl(url);
    new Handler(Looper.getMainLooper()).post(() -> {
      WebViewClient client = getWebViewClient();
      if (client != null) {
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
      }
    });
  }

  @Implementation
  @Override
  protected void evaluateJavascript(String script, android.webkit.ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    System.out.println("[page] " + script);
  }
}
