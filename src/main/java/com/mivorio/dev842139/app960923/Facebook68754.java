/*
 * Hosts one web page in a WebView inside a toolbar activity. The page comes from a bundled asset
 * named by an intent extra, from saved state, or from a URL string resource. AppWebViewClient
 * tracks the current and last URL and keeps the refresh menu item expanded while a page loads. It
 * also shows a retry dialog when the current page fails and hands special URL schemes to other
 * apps through intents. AppWebChromeClient answers geolocation prompts, sometimes through a
 * runtime permission request whose result comes back in onRequestPermissionsResult via the shared
 * geoCallback and geoOrigin fields. Lifecycle callbacks pause and resume the WebView and cookie
 * syncing, and they set the resumed flag that gates the retry dialog.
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Facebook68754 extends MivorioActivity
{
    /**
     * Request code for the location permission request. onRequestPermissionsResult matches it to
     * tell that request apart from others, which go to the superclass.
     */
    private static final int REQUEST_PERMISSION = 1;
    /**
     * Both entries must be granted before a page gets location; index 0 is checked first, then
     * index 1.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * -1 means not yet resolved; onCreate fills it from AppTitles.indexOf only while it is still
     * -1.
     */
    int pageId = -1;
    WebView webView;
    /**
     * Assigned in onCreateOptionsMenu, so it is null until the menu exists; every use checks for
     * null.
     */
    MenuItem refreshItem;

    /**
     * Last non-blank URL that started loading. Retry and refresh reload it, and showRetryDialog
     * uses it to pick which errors to act on. about:blank is never stored, so the blank page
     * loaded after an error cannot replace it.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; showRetryDialog skips its dialog while this is false.
     */
    private boolean resumed;
    private int pendingRequestCode = -1;
    /**
     * When true, sms links skip their own branch and every non-internal URL goes to another app
     * through the external branch of routeUrl.
     */
    private boolean handleExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created in the middle of a
     * load can restart the refresh animation.
     */
    private boolean loading = false;
    /**
     * When false, onCreate leaves WebView geolocation off and every geolocation prompt is denied
     * at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds a pending geolocation prompt while the rationale dialog or the system permission
     * request is open; onRequestPermissionsResult answers it and clears both fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable uses it.
     */
    private static MivorioActivity.ReachabilityChecker sharedHelper = new MivorioActivity.ReachabilityChecker();

    /**
     * Looks up a public no-argument WebView method by name and calls it. Nothing happens when
     * webView is null, and lookup, access and invocation failures are ignored. onPause and
     * onResume call it.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    final class AppWebChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // grant twice the estimated database size
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2L);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Denies without retaining the answer (third argument false), so the next prompt asks
            // again.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }
            // checkResult carries over: the second permission is checked only if the first is
            // granted, so the result is granted only when both are.
            int checkResult = ActivityCompat.checkSelfPermission(Facebook68754.this, locationPermissions[0]);
            if (checkResult == PackageManager.PERMISSION_GRANTED) {
                checkResult = ActivityCompat.checkSelfPermission(Facebook68754.this, locationPermissions[1]);
            }
            if (checkResult == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }
            // Stored before any dialog or request because the answer arrives later, in a listener
            // or in onRequestPermissionsResult.
            geoCallback = callback;
            geoOrigin = origin;
            // If the system asks for a rationale for either permission, a dialog explains first:
            // OK requests the permissions, while Cancel or dismissing the dialog denies. Otherwise
            // the permissions are requested directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook68754.this, locationPermissions[0]) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Facebook68754.this, locationPermissions[1])) {
                String prompt = Facebook68754.this.getString(R.string.location_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the two buttons set on the builder can arrive here; any other value
                        // does nothing.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Facebook68754.this, locationPermissions, REQUEST_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                geoCallback.invoke(geoOrigin, false, false);
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        geoCallback.invoke(geoOrigin, false, false);
                    }
                };
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Facebook68754.this)
                        .setMessage(prompt)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener);
                builder.create().show();
                return;
            }
            ActivityCompat.requestPermissions(Facebook68754.this, locationPermissions, REQUEST_PERMISSION);
        }
    }

    final class AppWebViewClient extends WebViewClient {
        /**
         * URL last routed, loaded or handed to another app. The about:blank branch of routeUrl
         * uses it to recover. It starts empty.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView webView, String url) {
        }

        @Override
        public void onPageFinished(WebView webview, String url) {
            // Collapsing the refresh item ends the loading animation started in onPageStarted.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            // about:blank is what showRetryDialog loads to cancel a failed page. Clearing history
            // afterward keeps Back from returning to that blank page.
            if (url.equals("about:blank")) {
                webview.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView webview, String url, Bitmap bitmap) {
            // Records the URL before the WebView navigates anywhere else, so a later error can be
            // matched against it.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            startRefreshAnimation();
        }

        /**
         * Both error overloads end in showRetryDialog with the failing URL as a string.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N) 
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            showRetryDialog(view, request.getUrl().toString());
            return;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showRetryDialog(view,failingUrl);
        }

        /**
         * Acts only when the failing URL equals currentUrl. For example, a failed image inside a
         * page reports the image URL, which differs, so it is ignored. On a match the WebView is
         * blanked even when no dialog follows.
         */
        private void showRetryDialog(final WebView webview, String failingUrl) {
            if (currentUrl == null || !currentUrl.equals(failingUrl)) {
                // Only errors of the current page are handled
                return;
            }
            // Cancel whatever failed
            webview.loadUrl("about:blank");
            // In the background or while finishing, the page stays blank with no dialog; Refresh
            // can reload it later.
            if (!resumed || isFinishing()) {
                return;
            }
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Facebook68754.this);
            builder.setTitle("No Internet connection");
            builder.setMessage("Please check your connection and try again.");
            builder.setPositiveButton("Retry",  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Retry reloads currentUrl as it is when the button is pressed, not as it was
                    // when the error came in.
                    if (currentUrl != null) {
                        webview.loadUrl(currentUrl);
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }

        /**
         * Newer overload; the Uri goes straight to routeUrl, which both overloads share.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N) 
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) 
        {
            Uri uri = request.getUrl();
            return routeUrl(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded and blocked rather than parsed.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return routeUrl(view, uri);
        }

        /**
         * Returns true when the app has handled the URL and the web view must not load it, and
         * false to let the web view load it. Checks run in order, so Mivorio links win over every
         * scheme test.
         */
        private boolean routeUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String strUrl = uri.toString();
            // URIs accepted by this UrlUtils check are opened through IntentHelper and always
            // blocked in the WebView; a failure only shows a toast with the display URL.
            if (UrlUtils.isMivorioUri(uri)) {
                if (!IntentHelper.openUri(Facebook68754.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            // tel links are turned into a dial URI and opened with ACTION_DIAL, so the user still
            // confirms the call.
            if ("tel".equals(scheme)) {
                startActionIntent(Intent.ACTION_DIAL, UriIntentFactory.buildUri(UrlUtils.toDialUri(uri), UriIntentFactory.KIND_ACTION), R.string.dialer_not_available);
                return true;
            }
            // With handleExternally set, sms links skip this branch and reach the external branch
            // below.
            if (!handleExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openUriWithIntent(UriIntentFactory.buildUri(uri, UriIntentFactory.KIND_ACTION), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                // mailto and geo links build their URI with the same kind argument and differ only
                // in the error toast.
                startActionIntent(Intent.ACTION_VIEW, UriIntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                startActionIntent(Intent.ACTION_VIEW, UriIntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                startActionIntent(Intent.ACTION_VIEW, UriIntentFactory.buildUri(uri, UriIntentFactory.KIND_ACTION), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                startActionIntent(Intent.ACTION_VIEW, UriIntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // Internal URLs still load in the WebView. Any other URL is normalized and opened in
            // another app. When no app matches, a toast is shown but the URL stays blocked. Any
            // other exception from normalizing or opening falls through to the fallback toasts
            // below.
            if (handleExternally) {
                Uri externalUri = null;
                String externalUrl = null;
                try {
                    if (UrlUtils.isInternal(uri)) {
                        // let the web view load it
                        lastUrl = strUrl;
                        return false;
                    }
                    externalUri = UriIntentFactory.normalizeUri(uri);
                    externalUrl = externalUri.toString();
                    try {
                        try {
                            IntentHelper.openUrl(view.getContext(), externalUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = externalUrl;
                        return true;
                    }  catch (Exception ex) {
                    }
                } catch (Exception e) {
                }
                // Fallback after a failure: internal URLs show an escaped display URL, and a URI
                // normalized before the failure is shown and recorded. Every branch ends by
                // blocking the load.
                if (UrlUtils.isInternal(uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UrlUtils.escapeForDisplay(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                }  else if (externalUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = externalUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = strUrl;
                return true;
            }
            // The bundled webkit asset directory loads as is and leaves lastUrl unchanged.
            if ("file:///android_asset/webkit/".equals(strUrl)) {
                return false;
            }
            // about:blank here is reached when the page blanked by showRetryDialog is navigated.
            // If lastUrl has one of the listed special schemes, it is routed again; for example
            // "tel:123" opens the dialer again. Any other lastUrl is loaded back into the WebView.
            if ("about:blank".equalsIgnoreCase(strUrl)) {
                boolean reload = false;
                Uri actionUri = Uri.parse(lastUrl);
                if (actionUri != null) {
                    String actionScheme = actionUri.getScheme();
                    if ("mivorio".equals(actionScheme) ||
                            "tel".equals(actionScheme) || "mailto".equals(actionScheme) || "geo".equals(actionScheme) || "market".equals(actionScheme) || "vnd.youtube".equals(actionScheme) || "sms".equals(actionScheme) || "smsto".equals(actionScheme))
                        reload = true;
                }
                if (reload) {
                    routeUrl(view, actionUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }
            // Ordinary URLs are recorded and left for the WebView to load.
            lastUrl = strUrl;
            return false;
        }

        /**
         * lastUrl is set before trying, so about:blank recovery can route the link again even if
         * no app opened it. routeUrl ignores the returned flag.
         */
        private boolean openUriWithIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * A messageId of 0 suppresses the toast when no activity handles the intent.
         */
        private boolean startActionIntent(String action, Uri uri, int messageId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (messageId != 0) {
                    Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, final String url)
        {
            return super.shouldInterceptRequest(view,url);
        }

        /**
         * Destroys the WebView and clears the field; the back key, refresh, save and reflection
         * calls all check for null. Returning true tells the system the loss was handled, so the
         * app process is not killed.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The renderer is gone; clean up webview
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            // Don't crash the whole app
            return true;
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static checker, given this activity and the
        // "material" key.
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Facebook68754_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (pageId == -1) pageId = AppTitles.indexOf(this);
        setToolbarTitle(R.string.Facebook68754_activity_title);

        // Create CookieSyncManager with current Context
        CookieSyncManager.createInstance(this);

        // The CookieSyncManager created just above must exist before onResume and onPageFinished
        // call getInstance.
        webView = findViewById(R.id.webView1);

        webView.setWebChromeClient(new AppWebChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }



        // Both clients are set before any loadUrl below, so the first page already goes through
        // routing and error handling.
        webView.setWebViewClient(new AppWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database path built from the package name, under the app's own data directory.
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, mixed content follows compatibility mode and third-party
            // cookies are accepted for this WebView.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads open through a VIEW intent typed with the server MIME type. If no app handles
        // that type, the bare URL is passed to IntentHelper.openUrl.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                intent.setDataAndType(uri, mimetype);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // Load order: a navigation extra wins, then saved state, then the default URL string. The
        // extra is appended to the asset prefix with no separator added, so it must supply any
        // slash itself.
        String page = "";
        String extra = "";
        Intent intent = getIntent();
        if (intent != null) extra = intent.getStringExtra("com.mivorio.dev842139.app960923.NAVIGATION_PAGE");
        if (extra != null && !extra.equals("")) {
            page = "file:///android_asset/" + "Facebook68754" + extra;
            webView.loadUrl(page);
        }
        else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            page = getString(R.string.Facebook68754_webview_content);
            webView.loadUrl(page);
        }

        // The content ad is loaded here and again in onDelayedAdLoad, into the same layout slot.
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout, AdSize.Slot.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        this.getMenuInflater().inflate(R.menu.webview_options_menu,menu);
        refreshItem = menu.findItem(R.id.refresh);

        // Covers a menu created while a page is already loading, after onPageStarted found
        // refreshItem still null.
        if (loading) startRefreshAnimation();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout, AdSize.Slot.CONTENT);
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first; only with no history left does it reach the
        // activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reloads currentUrl rather than calling reload. After an error the WebView shows
        // about:blank, and reload would only reload that. reload is used only when no page has
        // started yet.
        if (item.getItemId() == R.id.refresh) {
            if (webView!=null) {
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                }  else {
                    webView.reload();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView, stops cookie syncing and clears resumed, which turns off retry
        // dialogs until onResume.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;

    }


    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = true;
        // Answers only a pending geolocation prompt. It is granted only if every result is
        // granted, and empty results deny. The fields are then cleared, so a later result with
        // this code goes to the superclass.
        if (requestCode == REQUEST_PERMISSION && geoCallback != null && geoOrigin != null) {
            if (grantResults.length > 0) {
                for (int r : grantResults) {
                    if (r != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            } else granted = false;
            geoCallback.invoke(geoOrigin, granted, false);
            geoCallback = null;
            geoOrigin = null;
        } else super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only WebView state is saved; onCreate restores it when no navigation extra is present.
        if(webView != null)webView.saveState(savedInstanceState);
    }

    @Override
    public void onStart() //[ACTIVITY START]
    {
        super.onStart();
    }

    @Override
    public void onStop() //[ACTIVITY STOP]
    {
        super.onStop();
    }

    /**
     * Expanding the refresh item's action view serves as the loading indicator; onPageFinished
     * collapses it.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }
}
