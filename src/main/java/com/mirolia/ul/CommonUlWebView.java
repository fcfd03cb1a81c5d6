/*
 * Shows a full-screen WebView over the host activity with a close button, opening the page named
 * by the "url" field of the JSON argument and optionally forcing portrait while it is open.
 * ulWebView builds the views on the main thread, and the close button passes them to
 * removeWebView, which tears them down and clears the shared static layout. The instance method
 * acts as the WebView client, keeping link navigation inside the same view. The static isportrait
 * flag is written when a page opens and read again when it closes, so it decides whether landscape
 * is restored.
 */
package com.mirolia.ul;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.eclipsesource.json.JsonValue;

/**
 * 打开内置浏览器，可设置强制竖屏打开，不影响主界面的横竖屏设置
 */
public class CommonUlWebView extends WebViewClient {

    private static RelativeLayout splashRelativeLayout = null;
    /**
     * Captured once when the class is initialised, so CommonBaseSdk.sActivity must already be set
     * by then.
     */
    private static Activity sActivity = CommonBaseSdk.sActivity;
    /**
     * Holds the last "isForcePortrait" value; only the exact string "true" forces portrait.
     */
    private static String isportrait="true";

    /**
     * Posts all work to the main looper, so it can be called from any thread.
     */
    public static void ulWebView(final JsonValue data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            public void run() {
                DisplayMetrics metric = new DisplayMetrics();
                sActivity.getWindowManager().getDefaultDisplay().getMetrics(metric);
                int height = metric.heightPixels;
                int width = metric.widthPixels;
                // This height only sizes the close button, which is a tenth of it: a
                // 1920-pixel-wide landscape screen gives 720, so a 72-pixel square, and a
                // 1920-pixel-tall portrait screen gives 960, so a 96-pixel square.
                if (CommonChannel.isLandscape) {
                    height = width * 3 / 8;
                } else {
                    height = height / 2;
                }

                splashRelativeLayout = new RelativeLayout(sActivity);
                FrameLayout.LayoutParams relLayoutParams = new FrameLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                RelativeLayout.LayoutParams paramsclose = new RelativeLayout.LayoutParams(
                        height / 10, height / 10);
                paramsclose.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
                        RelativeLayout.TRUE);

                WebView webview = new WebView(sActivity);
                ImageView imgClose = new ImageView(sActivity);
                imgClose.setBackgroundResource(CPResourceUtil.getDrawableId(sActivity, "webview_back"));
                imgClose.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        removeWebView((RelativeLayout) v.getParent(), webview);
                        // Landscape is restored only on a landscape channel whose last opened page
                        // forced portrait.
                        if (CommonChannel.isLandscape && isportrait.equals("true")) {
                            sActivity.setRequestedOrientation(
                                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        }
                    }
                });
                webview.getSettings().setJavaScriptEnabled(true);
                webview.setWebViewClient(new CommonUlWebView());
                // Downloads go to whatever activity handles ACTION_VIEW for the URL instead of
                // being fetched in the WebView.
                webview.setDownloadListener(new DownloadListener() {
                    public void onDownloadStart(String url, String userAgent,
                            String contentDisposition, String mimetype,
                            long contentLength) {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        sActivity.startActivity(intent);

                    }

                });
                String URL = CommonBaseSdk.GetJsonVal(data.asObject(), "url", "");
                // A missing key yields an empty string, which leaves the orientation untouched
                // both here and on close.
                isportrait=CommonBaseSdk.GetJsonVal(data.asObject(), "isForcePortrait", "");
                webview.loadUrl(URL);
                splashRelativeLayout.addView(webview, relLayoutParams);
                splashRelativeLayout.addView(imgClose, paramsclose);
                // Skips the request when portrait is already set.
                if (sActivity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
                    if (isportrait.equals("true")) {
                        sActivity.setRequestedOrientation(
                                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
                sActivity.addContentView(splashRelativeLayout, relLayoutParams);
            }

        });

    }

    /**
     * Loading the URL itself and returning true keeps every followed link inside this WebView.
     */
    public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP) {
            view.loadUrl(request.getUrl().toString());
        }else{
            view.loadUrl(request.toString());
        }
        return true;
    }

    private static void removeWebView(final RelativeLayout layout, final WebView webview) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            public void run() {
                // A null parent means the layout was already removed, so repeated clicks do
                // nothing.
                if (layout.getParent() != null) {
                    layout.removeAllViews();
                    layout.removeAllViewsInLayout();
                    ((ViewGroup) layout.getParent()).removeView(layout);
                    // The WebView is destroyed only after its layout has been detached from the
                    // hierarchy.
                    webview.destroy();
                    splashRelativeLayout = null;
                }
            }

        });
    }

}
