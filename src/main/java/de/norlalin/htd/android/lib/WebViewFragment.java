/*
 * Shows one web page inside the app. setTitle and setUrl only store values: onCreateView keeps the
 * progress bar and web view, onActivityCreated configures the view and loads the URL, and onResume
 * puts the title into the header, so both setters must be called before those steps. A chrome
 * client passes load progress to the bar, which hides itself at completion, and links to PDFs or
 * to non-HTTP schemes are handed to other apps.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.StringUtils;

/**
 * Fragment to display a web page in a web view.
 */
public class WebViewFragment extends BaseFragment2
{
    public String headerTitle = "";
    public String url = "";
    public ProgressBar progressBar = null;
    public WebView webView = null;
    public WebViewClient webClient = null;

    public class ProgressChromeClient extends WebChromeClient
    {
        @Override
        public void onProgressChanged(WebView view, int progress)
        {
            // progressBar must already exist, so this relies on onCreateView having run before any
            // page loads.
            updateProgress(progress);

            super.onProgressChanged(view, progress);
        }
    }

    /**
     * Update the progress bar.
     * 
     * @param progress
     *      Progress value (0-100)
     */
    public void updateProgress(final int progress)
    {
        progressBar.setProgress(progress);

        // The bar is hidden once it reaches the maximum of 100 set in onCreateView and shown
        // again while a later page of this view loads.
        if (progress >= progressBar.getMax())
        {
            progressBar.setVisibility(View.GONE);
        }
        else
        {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set the title of the Fragment. This value will be shown in the header.
     * 
     * @param title
     *      Header title
     */
    public void setTitle(String title)
    {
        headerTitle = title;
    }

    /**
     * Set url (to load in the WebView).
     * 
     * @param url
     *      URL to load
     */
    public void setUrl(String url)
    {
        this.url = url;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // Needs webView and progressBar from onCreateView, which runs earlier in the lifecycle.
        super.onActivityCreated(savedInstanceState);

        LogHelper.logInfo("WebView", "onActivityCreated");

        webClient = new WebViewClient();
        webView.setWebChromeClient(new ProgressChromeClient());
        webView.setWebViewClient(webClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDefaultTextEncodingName("");

        // WebViewClient
        WebViewClient linkClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Matches ".pdf" anywhere in the URL, including a query string.
                boolean isPdfLink = url.contains(".pdf");

                // Open PDF files and non-HTTP links externally
                if (!url.startsWith("http:") && !url.startsWith("https:") || isPdfLink)
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                    try
                    {
                        if (isPdfLink)
                        {
                            intent.setDataAndType(Uri.parse(url), "application/pdf");
                        }

                        // Goes through BaseFragment2.startActivity, which does nothing when
                        // detached; returning true stops the web view from loading the URL itself.
                        startActivity(intent);

                        return true;
                    }
                    catch (ActivityNotFoundException e)
                    {
                        if (isPdfLink)
                        {
                            Toast.makeText(getActivity(), getText(R.string.err_kein_pdf_viewer),
                                Toast.LENGTH_LONG)
                                .show();
                        }
                        // The link is consumed either way, and only PDF links show a toast when no
                        // app can open them; other unhandled schemes fail silently.
                        return true;
                    }
                }

                // false lets the web view load http and https pages itself.
                return false;
            }
        };

        // Replaces the client set above, so from here on linkClient receives the WebViewClient
        // callbacks.
        webView.setWebViewClient(linkClient);

        progressBar.setProgress(0);

        progressBar.setProgressDrawable(getResources()
            .getDrawable(R.drawable.progressbar_webview));

        // An empty url leaves the web view blank, and calling setUrl after this point has no
        // effect until this method runs again.
        if (StringUtils.isNotEmpty(url))
        {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        LogHelper.logInfo("WebView", "onAttach()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.frag_webview, container, false);

        progressBar = view.findViewById(R.id.progressBar);
        progressBar.setMax(100);
        progressBar.setVisibility(View.VISIBLE);

        webView = view.findViewById(R.id.webView1);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        LogHelper.logTraceSilent("WebView", "onResume");
        // Runs on every resume, so a title changed with setTitle appears the next time the
        // fragment resumes.
        updateHeader(headerTitle);
    }

    @Override
    public String getScreenName()
    {
        return "WebView";
    }
}
