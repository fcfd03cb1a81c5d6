/*
 * Robolectric tests that call CommonUlWebView.ulWebView with a JSON object holding a url and an
 * optional isForcePortrait string, then inspect the overlay it adds as the last child of the
 * Activity's content view. In that overlay, child 0 is the WebView and child 1 is the close
 * button. The tests check the loaded page, the close button's size, side and background, link and
 * download handling, and how orientation is forced on opening and restored on closing.
 */
package com.mirolia.ul;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.eclipsesource.json.Json;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonUlWebViewTest {

    /** The game's Activity; it keeps the intent it is asked to start. */
    public static class GameActivity extends Activity {
        /**
         * Holds the last intent passed to startActivity, so a test can read the intent a download
         * produced.
         */
        Intent started;

        @Override
        public void startActivity(Intent intent) {
            // No super call, so nothing is launched; the intent is only recorded.
            started = intent;
        }
    }

    /**
     * Appended after the url member, hence the leading comma; the value is the string "true", not
     * a JSON boolean.
     */
    private static final String FORCE = ",\"isForcePortrait\":\"true\"";
    // CommonUlWebView copies CommonBaseSdk.sActivity once, so every test shares this Activity.
    private static GameActivity activity;
    private final DisplayMetrics metric = new DisplayMetrics();

    @Before
    public void setUp() {
        // Only the first test builds the Activity; later tests reuse it along with whatever
        // overlays earlier tests left on it.
        if (activity == null) {
            activity = Robolectric.setupActivity(GameActivity.class);
            CommonBaseSdk.sActivity = activity;
        }
        // Refilled before each test because the expected button sizes are derived from these pixel
        // counts.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
    }

    private static RelativeLayout open(boolean landscape, int orientation, String extra) {
        // The channel flag and the prior orientation are set before the call because the
        // orientation checks compare against them.
        CommonChannel.isLandscape = landscape;
        activity.setRequestedOrientation(orientation);
        CommonUlWebView.ulWebView(Json.parse("{\"url\":\"https://example.com/\"" + extra + "}"));
        // Runs the work queued on the main looper before the content view is searched for the
        // overlay.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (RelativeLayout) content.getChildAt(content.getChildCount() - 1);
    }

    private static void close(RelativeLayout overlay) {
        // Child 1 is the close button; clicking it runs the close path, and the idle lets that
        // work finish.
        overlay.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensUrlWithCloseButtonAndForcesPortrait() {
        RelativeLayout overlay = open(true, SCREEN_ORIENTATION_LANDSCAPE, FORCE);
        WebView web = (WebView) overlay.getChildAt(0);
        assertEquals("https://example.com/", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(web).getWebViewClient() instanceof CommonUlWebView);
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) overlay.getChildAt(1).getLayoutParams();
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
        // Integer division in this order: a 480 px width gives 480*3/8/10 = 18.
        assertEquals(metric.widthPixels * 3 / 8 / 10, params.width);
        // A missing drawable gives id 0 and no background.
        int id = activity.getResources().getIdentifier("webview_back", "drawable", "com.mirolia.ul");
        assertEquals(id, shadowOf(overlay.getChildAt(1).getBackground()).getCreatedFromResId());
        // The landscape channel was turned to portrait because isForcePortrait is "true".
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void closeEmptiesOverlayAndRestoresLandscape() {
        RelativeLayout overlay = open(true, SCREEN_ORIENTATION_LANDSCAPE, FORCE);
        RelativeLayout second = open(true, SCREEN_ORIENTATION_PORTRAIT, FORCE);
        // Closing the first overlay must leave the second one intact.
        close(overlay);
        assertEquals(0, overlay.getChildCount());
        assertEquals(2, second.getChildCount());
        // Portrait was requested just before the second opening, so the landscape restored here is
        // not that value.
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void linksLoadInSameWebView() {
        WebView web = (WebView) open(false, SCREEN_ORIENTATION_UNSPECIFIED, "").getChildAt(0);
        // Every method called on this proxy returns the Uri, which suits getUrl, the call the
        // client needs.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> Uri.parse("https://example.com/next"));
        // True means the client took the link itself, and the next assertion shows it loaded in
        // the same WebView.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request));
        assertEquals("https://example.com/next", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void downloadsGoToViewIntent() {
        WebView web = (WebView) open(false, SCREEN_ORIENTATION_UNSPECIFIED, "").getChildAt(0);
        // The user agent, disposition, MIME type and length are placeholders; only the URL should
        // reach the intent.
        shadowOf(web).getDownloadListener().onDownloadStart("https://example.com/a.apk", "", "", "", 1);
        assertEquals(Intent.ACTION_VIEW, activity.started.getAction());
        assertEquals(Uri.parse("https://example.com/a.apk"), activity.started.getData());
    }

    @Test
    public void orientationLeftAloneUnlessPortraitForced() {
        // Key missing on a landscape channel: neither opening nor closing turns the Activity.
        close(open(true, SCREEN_ORIENTATION_UNSPECIFIED, ""));
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        // Another value on a portrait channel; the button's side comes from half the height.
        RelativeLayout overlay = open(false, SCREEN_ORIENTATION_UNSPECIFIED,
                ",\"isForcePortrait\":\"false\"");
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        // Half the height, then tenths: an 800 px height gives 800/2/10 = 40.
        assertEquals(metric.heightPixels / 2 / 10, overlay.getChildAt(1).getLayoutParams().width);
    }
}
