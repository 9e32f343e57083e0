/*
 * Tests the web page screen opened from the main menu's tariff info entry. The ServedWebView
 * shadow really requests the URL, so the progress bar hides only when the stub answered 200. The
 * page's client is then asked directly about links. A PDF link is always taken away from the view:
 * it shows a toast when no viewer resolves, or it starts the viewer once one is registered. An
 * HTML link stays in the view.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The web page screen (Navigator.openUrl, here the tariff's info entry of the main menu) with
 * PDF links handed to a viewer, and the info web dialog behind the header's help button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp", shadows = ServedWebView.class)
public class WebViewFragmentTest {

    @Test
    public void infoEntryShowsTheServedPageAndHandsPdfsToAViewer() throws Exception {
        AppDriver.startServer();
        AppDriver app = AppDriver.launch();
        app.tap("Verkehrsverbund Nordtal");
        app.tap("Tarifinfo");

        WebViewFragment page = (WebViewFragment) app.activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        WebView web = page.webView;
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/info/tarif.html"));
        // ServedWebView reports progress 100 only on a 200 answer, so a hidden progress bar shows
        // that the page was really served.
        assertEquals("the page was served", View.GONE, page.progressBar.getVisibility());

        // Only the file name is swapped, so ".../info/tarif.html" becomes ".../info/abo_agb.pdf"
        // on the same server.
        String pdf = url.replace("tarif.html", "abo_agb.pdf");
        // With activity checking on, startActivity fails when nothing resolves the intent, which
        // is what leads to the no-viewer toast.
        shadowOf(app.activity.getApplication()).checkActivities(true);
        // True means the view does not load the PDF itself, even when no viewer exists.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, pdf));
        assertEquals(app.activity.getString(R.string.err_kein_pdf_viewer), ShadowToast.getTextOfLatestToast());

        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.parse(pdf), "application/pdf");
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "pdf.viewer";
        viewer.activityInfo.name = "pdf.viewer.Main";
        // The viewer is registered for exactly the ACTION_VIEW intent with PDF type that the
        // client builds, so the second call resolves.
        shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(view, viewer);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, pdf));
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("application/pdf", started.getType());
        assertEquals(pdf, started.getDataString());

        // False lets the WebView load the HTML page itself.
        assertTrue("a web link stays in the page", !shadowOf(web).getWebViewClient()
                .shouldOverrideUrlLoading(web, url.replace("tarif.html", "abo_agb.html")));
    }
}
