/*
 * Shows a web page inside a dialog fragment. The address travels from newInstance through the
 * fragment's arguments, is read in onCreate, and is loaded once onCreateView has inflated the
 * layout and setupWebView has configured the WebView. onCreate must therefore run before the view
 * is built.
 */
package teldevio.project.menutiumdelivery.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import project.iobird.menutium.delivery.R;

public class WebViewFragment extends androidx.fragment.app.DialogFragment {
    private String url;
    private WebView webView;

    /**
     * The address is kept in the arguments bundle, not only in a field, so the system can restore
     * it when it recreates the fragment.
     */
    public static WebViewFragment newInstance(String url) {
        WebViewFragment webViewFragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("KEY_URL", url);
        webViewFragment.setArguments(bundle);
        return webViewFragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without arguments, url stays null and that null is what loadUrl later receives.
        if (getArguments() != null) {
            this.url = getArguments().getString("KEY_URL");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);
        this.webView = view.findViewById(R.id.web_view);
        setupWebView();
        return view;
    }

    private void setupWebView() {
        WebSettings settings = this.webView.getSettings();
        // KitKat and newer draw the page with a hardware layer, and older releases fall back to a
        // software layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // Cached resources are used even when expired, and the network is used only when nothing
        // is cached.
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        this.webView.getSettings().setAppCacheEnabled(true);
        this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        settings.setDomStorageEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUseWideViewPort(true);
        this.webView.loadUrl(this.url);
        this.webView.setWebViewClient(new WebViewClient());
    }
}
