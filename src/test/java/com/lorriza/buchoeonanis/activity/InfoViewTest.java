/*
 * Checks how InfoView turns its "URL" extra into the page its WebView loads. A relative path is
 * joined to the info server's address, while a full URL is loaded as given; the two calls use
 * InfoType 0 and -1.
 */
package com.lorriza.buchoeonanis.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.lorriza.buchoeonanis.AppTest;
import com.lorriza.buchoeonanis.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InfoViewTest extends AppTest {
    /**
     * Builds and starts the screen, then reads the last URL handed to its WebView from the
     * Robolectric shadow.
     */
    private static String opened(int type, String url) {
        Intent i = new Intent(app(), InfoView.class).putExtra("InfoType", type).putExtra("URL", url);
        InfoView a = Robolectric.buildActivity(InfoView.class, i).setup().get();
        return shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void opensARelativePageOnTheInfoServerAndAnAbsoluteOneAsGiven() {
        assertEquals("http://dbserver1.schoolinfo.example/m/paymessage.php?iid=1", opened(0, "m/paymessage.php?iid=1"));
        assertEquals("https://view.hyosungcms.co.kr/adjustment/view?custKey=", opened(-1, "https://view.hyosungcms.co.kr/adjustment/view?custKey="));
    }
}
