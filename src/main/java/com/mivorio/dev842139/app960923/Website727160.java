/*
 * Shows a WebView page that comes from one of three sources: a bundled asset named by an intent
 * extra, a restored saved state, or a start URL held in resources. The inner WebPageClient tracks
 * the current and last URLs and drives the refresh menu animation. It hands links with special
 * schemes to external activities, and it replaces a failed main page with a blank page and a retry
 * dialog. ChromeClient grows the web database quota and connects page geolocation prompts to
 * Android runtime permissions, keeping the pending callback and origin in fields until
 * onRequestPermissionsResult answers them under request code 1. The CookieSyncManager.getInstance
 * calls in onPause, onResume and onPageFinished depend on the instance that onCreate creates.
 */
package com.mivorio.dev842139.app960923;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website727160 extends MivorioActivity {
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means the page index has not been looked up yet; onCreate fills it once from
     * AppTitles.indexOf.
     */
    int pageId = -1;

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The URL of the last page load that started, skipping about:blank. refresh and the retry
     * dialog reload it, and handleLoadError uses it to tell a main-page failure from a failed
     * subresource.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause. handleLoadError checks it so the error dialog only
     * appears while the activity is in the foreground.
     */
    private boolean resumed;
    private int pendingId = -1;

    /**
     * When true, SMS links skip their own branch, and any non-internal link is opened outside the
     * WebView through the catch-all external branch of handleUrlOverride.
     */
    private boolean openExternally = false;

    /**
     * Set by onPageStarted and cleared by onPageFinished. This lets onCreateOptionsMenu start the
     * refresh animation if the menu is inflated while a page is already loading.
     */
    private boolean loading = false;
    /**
     * While false, the WebView geolocation setting stays off and ChromeClient denies every
     * location prompt at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Null until the options menu has been inflated, which is why every animation call checks it
     * first.
     */
    MenuItem refreshItem;

    /**
     * Both location permissions are requested together under request code 1, the code
     * onRequestPermissionsResult listens for.
     */
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * These fields hold a geolocation prompt that is still waiting for a runtime permission
     * answer. onRequestPermissionsResult resolves the prompt and then clears both fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Expanding the refresh item's action view shows the loading animation; onPageFinished
     * collapses it again.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it. If the
     * method is missing, inaccessible or throws, the exception is swallowed and the call does
     * nothing.
     */
    private void invokeWebViewMethod(String method) {
        if(webView != null) {
            try {
                WebView.class.getMethod(method).invoke(webView);
            }
            catch(NoSuchMethodException ignored) {
            }
            catch(IllegalAccessException ignored) {
            }
            catch(InvocationTargetException ignored) {
            }
        }
    }

    /**
     * A single static checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ReachabilityChecker helper = new MivorioActivity.ReachabilityChecker();
    WebView webView;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website727160_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The page is looked up only once, while pageId is still -1.
        if (pageId == -1) {
            pageId = AppTitles.indexOf(this);
        }

        setToolbarTitle(R.string.Website727160_activity_title);
        // The sync manager instance must be created here, before onPause, onResume or
        // onPageFinished call getInstance.
        CookieSyncManager.createInstance(this);
        webView = findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new WebPageClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name; for a package named a.b it becomes
        // "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // From Lollipop on, mixed HTTP and HTTPS content is allowed in compatibility mode, and
        // this WebView accepts third-party cookies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // With zoomEnabled true, pinch zoom works while the on-screen zoom buttons stay hidden,
        // and pages use a wide viewport zoomed out to fit the screen.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Download listener to open downloaded documents in an external app
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // If no app handles the typed intent, the plain URL is opened instead.
                Intent i = new Intent(Intent.ACTION_VIEW);
                // The intent carries both the URL and the MIME type, so only an activity that
                // accepts that type can match it.
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // getStringExtra returns null when the extra is absent, so the check below tests for both
        // null and empty.
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev842139.app960923.NAVIGATION_PAGE");
        }
        // If a specific page was requested then show that now, otherwise restore the
        // saved state or show the overview page.
        if (navigationPage != null && !navigationPage.equals("")) {
            String page = "file:///android_asset/Website727160" + navigationPage;
            webView.loadUrl(page);
        }
        else if (savedInstanceState != null) {
            // Saved state is used only when no specific page was requested.
            webView.restoreState(savedInstanceState);
        }
        else {
            webView.loadUrl(this.getString(R.string.Website727160_webview_content));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The WebView is paused through reflection, cookie syncing stops, and clearing resumed
        // suppresses error dialogs while the activity is paused.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only request code 1 with a pending geolocation prompt is handled here; every other
        // result goes to the superclass.
        if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Permission is granted only if the result array is non-empty and every entry is granted.
        // For example, {GRANTED, DENIED} gives false, and so does an empty array from a cancelled
        // request.
        boolean granted = grantResults.length > 0;
        for (int i : grantResults) {
            if (i != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        // The third argument is false, so the WebView does not retain the decision. Clearing the
        // fields afterwards stops a later result from answering the same prompt twice.
        geoCallback.invoke(geoOrigin, granted, false);
        geoCallback = null;
        geoOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (webView != null) {
            // Saves the WebView's navigation state so onCreate can restore it with restoreState.
            webView.saveState(outState);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // If a page was already loading before the menu existed, the animation starts as soon as
        // the item is found.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // This method is called with the menu ID when a menu item is selected.
        switch(item.getItemId()) {
            case R.id.refresh:
                refresh();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void refresh() {
        if (webView != null) {
            // If there is a current URL, load that again, otherwise reload the current page.
            if(currentUrl != null) {
                // currentUrl never holds about:blank, so after an error has blanked the page this
                // reloads the page that failed instead of the blank one.
                webView.loadUrl(currentUrl);
            }
            else {
                webView.reload();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first steps back through the WebView history. Only when there is no history
        // does it fall through to the activity's normal handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    final class WebPageClient extends WebViewClient {
        /**
         * The last URL routed by handleUrlOverride or handed to an external intent. When the
         * WebView navigates to about:blank, the client repeats it.
         */
        String lastUrl = "";

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so the blank error page cannot overwrite the URL that refresh
            // and retry depend on.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Cookies are flushed after each page. A finished about:blank page clears the history,
            // so back navigation never returns to the blank error page.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed and never loaded.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            // Both overrides pass their URL to the same handler. A true result consumes the link;
            // false lets the WebView load it.
            return handleUrlOverride(view, Uri.parse(url));
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlOverride(view, request.getUrl());
        }

        /**
         * The order of the checks matters: app URIs, tel, SMS (only while openExternally is
         * false), mailto, geo, market and the video scheme come first, then the external
         * catch-all, the webkit asset URL, about:blank, and finally ordinary loading.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();

            // If an mivorio URI cannot be opened, a toast shows its display form. The link is
            // consumed either way.
            if (UrlUtils.isMivorioUri(uri)) {
                if(!IntentHelper.openUri(Website727160.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme)) {
                // Try launching a phone activity.
                launchIntent(Intent.ACTION_DIAL, UriIntentFactory.buildUri(UrlUtils.toDialUri(uri), UriIntentFactory.KIND_ACTION),
                        R.string.dialer_not_available);
                return true;
            }
            else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // The boolean from launchIntentForUri is ignored, so the link counts as consumed
                // even if no app could open it.
                launchIntentForUri(UriIntentFactory.buildUri(uri, UriIntentFactory.KIND_ACTION), scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                // The mailto, geo, market and video branches all return true whether or not an
                // activity was found; launchIntent shows the given message when one was not.
                launchIntent(Intent.ACTION_VIEW, UriIntentFactory.buildUri(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriIntentFactory.buildUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriIntentFactory.buildUri(uri, UriIntentFactory.KIND_ACTION),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriIntentFactory.buildUri(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }
            else if(openExternally) {
                // These are declared outside the try so the catch can tell whether normalization
                // had already succeeded.
                String url = null;
                Uri normalizedUri = null;
                try {
                    if (UrlUtils.isInternal(uri)) {
                        // Internal URLs are loaded by the WebView itself.
                        lastUrl = uriString;
                        return false;
                    }
                    else {
                        // Only ActivityNotFoundException from opening the URL is caught here; any
                        // other exception reaches the outer catch.
                        normalizedUri = UriIntentFactory.normalizeUri(uri);
                        url = normalizedUri.toString();
                        try {
                            IntentHelper.openUrl(view.getContext(), url);
                        }
                        catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = url;
                        return true;
                    }
                }
                catch(Exception e) {
                    // Every path through this catch consumes the link. lastUrl becomes the
                    // normalized URL when one exists and the raw URI string otherwise.
                    if (UrlUtils.isInternal(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UrlUtils.escapeForDisplay(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    }
                    else if (normalizedUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UrlUtils.getDisplayUrl(normalizedUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    }
                    else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = uriString;
                    return true;
                }
            }
            else if ("file:///android_asset/webkit/".equals(uriString)) {
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(uriString)) {
                // If the last URL used a custom scheme, handle it again; otherwise reload
                // the last URL.
                Uri lastUri = Uri.parse(lastUrl);
                // For example, if lastUrl is "tel:123", navigating to about:blank sends the dial
                // intent again instead of loading anything.
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) || "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        // The recursion cannot reach this branch again, because lastUri has one of
                        // the listed schemes and so cannot equal about:blank.
                        handleUrlOverride(view, lastUri);
                        return true;
                    }
                }
                // For any other last URL, that page is loaded in place of the blank page.
                view.loadUrl(lastUrl);
                return true;
            }
            else {
                // Remember the URL and let the WebView load it.
                lastUrl = uriString;
                return false;
            }
        }

        /**
         * lastUrl is recorded before the attempt so a later about:blank navigation can repeat it.
         * Any exception from building or starting the intent shows a generic toast and returns
         * false.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch(Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * A msgId of 0 suppresses the failure toast; the result is false whenever startActivity
         * throws.
         */
        private boolean launchIntent(String action, Uri uri, int msgId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch(Exception e) {
                if(msgId != 0) {
                    Toast.makeText(getApplicationContext(), msgId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true tells the system the app has handled the lost renderer, so the app
            // keeps running. After webView is nulled, the null checks in refresh, onKeyDown,
            // onSaveInstanceState and invokeWebViewMethod skip it.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error overloads pass the failing URL as a string to handleLoadError.
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            handleLoadError(webView, request.getUrl().toString());
        }

        private void handleLoadError(final WebView webView, String url) {
            if(currentUrl != null && currentUrl.equals(url)) {
                // The attempt to load the requested page failed, most likely due to
                // a connectivity problem. So clear the current content.
                webView.loadUrl("about:blank");

                // Provide the user with some information about why the content could
                // not be loaded.
                if(resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website727160.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // currentUrl still holds the failed page, because the about:blank load
                            // is never recorded in it.
                            if(currentUrl != null) {
                                webView.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    android.support.v7.app.AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }

    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(
                String url,
                String databaseIdentifier,
                long currentQuota,
                long estimatedSize,
                long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
            // Double the estimated size every time the limit is exceeded.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissions.Callback callback) {
            // Prompts are denied without retaining the decision, so each new prompt lands here
            // again.
            if(!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // If both location permissions are already granted, the page gets access without any
            // dialog.
            if(android.support.v4.content.ContextCompat.checkSelfPermission(Website727160.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Website727160.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            // The prompt is stored before any request so onRequestPermissionsResult can answer it
            // later.
            geoCallback = callback;
            geoOrigin = origin;

            // When Android asks for a rationale, a dialog explains the request first. OK requests
            // the permissions under code 1; Cancel or dismissing the dialog denies the stored
            // prompt.
            if(ActivityCompat.shouldShowRequestPermissionRationale(Website727160.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Website727160.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                String message = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Website727160.this, locationPermissions, 1);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                geoCallback.invoke(geoOrigin, false, false);
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        geoCallback.invoke(geoOrigin, false, false);
                    }
                };
                new android.support.v7.app.AlertDialog.Builder(Website727160.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, click)
                        .setNegativeButton(android.R.string.cancel, click)
                        .setOnCancelListener(cancel)
                        .create().show();
            } else {
                // With no rationale needed, the permissions are requested at once and the answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Website727160.this, locationPermissions, 1);
            }
        }
    }
}
