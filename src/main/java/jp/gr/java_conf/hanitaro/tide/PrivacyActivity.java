/*
 * Shows the privacy policy in a WebView and returns the user's choice as the activity result: the
 * accept button sets RESULT_ACCEPT and the close button sets RESULT_REJECT, and both finish the
 * activity. The page comes from a string resource, links leading elsewhere open in an external
 * app, and a load error swaps in a bundled asset copy. A swipe-to-refresh gesture reloads the
 * page.
 */
package jp.gr.java_conf.hanitaro.tide;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class PrivacyActivity extends AppCompatActivity {
    private static final String TAG = "PrivacyPolicy";

    /**
     * Callers compare the result code with these values; leaving by Back sets no result, so
     * Android returns RESULT_CANCELED (0).
     */
    public static final int RESULT_ACCEPT = 1;
    public static final int RESULT_REJECT = 9;

    private Button acceptButton;
    private Button closeButton;
    private SwipeRefreshLayout swipeRefreshLayout;

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        acceptButton = findViewById(R.id.acceptButton);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_ACCEPT);
                finish();
            }
        });

        closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_REJECT);
                finish();
            }
        });

        webView = findViewById(R.id.webView);
        // Passing true also drops disk-cached files, so each opening fetches the policy again.
        webView.clearCache(true);
        webView.loadUrl(getResources().getString(R.string.link_privacy));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load policy pages itself. Any other link goes
                // to an external viewer, and returning true keeps the WebView from loading it.
                if (url == null || url.contains("app.example/privacy")) {
                    return false;
                }
                try {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    // No app opens this link, so the policy page stays as it is.
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // エラー時はアセットのプライバシーポリシーを表示
                if (request.isForMainFrame()) {
                    webView.loadUrl(getResources().getString(R.string.asset_privacy));
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // エラー時はアセットのプライバシーポリシーを表示
                webView.loadUrl(getResources().getString(R.string.asset_privacy));
            }
        });

        swipeRefreshLayout = findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d(TAG, "onRefresh");
                // The spinner is hidden at once, so the reload runs without a progress indicator.
                swipeRefreshLayout.setRefreshing(false);
                webView.reload();
            }
        });
    }
}
