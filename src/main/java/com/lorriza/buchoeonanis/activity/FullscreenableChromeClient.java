/*
 * Adds the page's custom view over the whole window decor and sets the fullscreen flag, then
 * removes both when the page hides it; only one custom view is up at a time.
 */
package com.lorriza.buchoeonanis.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

// Lets a video in a WebView go full screen: the page's custom view covers the window until the
// page leaves it.
public class FullscreenableChromeClient extends WebChromeClient {
    private final Activity activity;
    private View customView;
    private CustomViewCallback callback;

    public FullscreenableChromeClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second request while one is showing is refused at once through its own callback, so
        // the page is not left waiting.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        this.callback = callback;
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onHideCustomView() {
        // Nothing to remove when no custom view is up, and callback may then never have been set.
        if (customView == null)
            return;
        ((ViewGroup) activity.getWindow().getDecorView()).removeView(customView);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        customView = null;
        // Cleared before the callback, so a new show request made from inside it is accepted.
        callback.onCustomViewHidden();
    }
}
