/*
 * A presentation window on a secondary display that shows web content in a full-size WebView.
 * onCreate builds the WebView and then calls loadContent. loadContent shows url if it is set,
 * otherwise html, and otherwise a blank page. Setting url or html afterwards changes nothing until
 * loadContent is called again.
 */
package app.device;

import kotlin.jvm.internal.Intrinsics;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class HtmlPresentation extends Presentation {
    public String html;
    public String url;
    public WebView webView;

    public HtmlPresentation(Context outerContext, Display display) {
        super(outerContext, display);
    }

    public final void loadContent() {
        String url = this.url;
        String html = this.html;
        // A non-empty url takes priority over html.
        if (url != null && url.length() != 0) {
            WebView webView = this.webView;
            if (webView == null) {
                // Calling loadContent before onCreate has created the WebView throws here.
                Intrinsics.throwUninitializedPropertyAccessException("webView");
                throw null;
            }
            webView.loadUrl(url);
            return;
        }
        if (html != null && html.length() != 0) {
            WebView webView = this.webView;
            if (webView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("webView");
                throw null;
            }
            // With a null base URL, relative links in the markup have nothing to resolve against.
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            return;
        }
        WebView webView = this.webView;
        if (webView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        webView.loadUrl("about:blank");
    }

    @Override // android.app.Dialog
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Caching is turned off and the existing cache is cleared, so each load fetches fresh
        // content.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.clearCache(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.webView = webView;
        setContentView(webView);
        loadContent();
    }
}
