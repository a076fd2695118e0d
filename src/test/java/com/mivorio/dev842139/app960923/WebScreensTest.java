/*
 * Opens the launcher's first two screens as a tap does and checks their web views: the action-bar
 * title, the start page, Up navigation, link handling, refresh, and Back after the renderer is
 * lost. open builds the launcher and clicks a position, and started builds the activity that the
 * click asked for, with the same intent. web finds the screen's WebView by id, and the tests read
 * its shadow for loaded URLs, the client and reload counts.
 */
package com.mivorio.dev842139.app960923;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    /**
     * Pages are loaded from the app's assets, so each expected URL is this prefix followed by the
     * asset path.
     */
    private static final String ASSETS = "file:///android_asset/";

    /** Opens the launcher's screen at position, as a tap on it does. */
    private static Activity open(int position) {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The click only records the intent it started; started then builds that activity, so its
        // onCreate runs with the intent.
        shadowOf(launcher.getListView()).performItemClick(position);
        return started(launcher);
    }

    private static Activity started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(screen, intent).setup().get();
        } catch (ClassNotFoundException e) {
            // Rethrown as an AssertionError so the helpers need no checked exception and a missing
            // class fails the test.
            throw new AssertionError(e);
        }
    }

    private static WebView web(Activity screen) {
        return (WebView) screen.findViewById(R.id.webView1);
    }

    @Test
    public void screensOpenFromTheLauncherWithTitleAndStartPageAndGoUpToIt() {
        // The start pages in launcher order: position 0 opens the first one and position 1 the
        // second.
        String[] pages = {"Website727160/index.html", "Facebook68754/index.html"};
        for (int i = 0; i < 2; i++) {
            Activity screen = open(i);
            assertEquals(MainActivity.SCREENS[i], screen.getClass());
            assertEquals(screen.getString(MainActivity.TITLES[i]), screen.getActionBar().getTitle().toString());
            assertEquals(ASSETS + pages[i], shadowOf(web(screen)).getLastLoadedUrl());

            // Up is handled (true), starts MainActivity, and finishes the screen it leaves.
            assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
            assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void linksOpenTheDialerMailAndInAppPagesOrSayNoApp() {
        for (int i = 0; i < 2; i++) {
            Activity screen = open(i);
            WebViewClient client = shadowOf(web(screen)).getWebViewClient();
            // A tel link is handled and becomes ACTION_DIAL with the number as the scheme-specific
            // part; a mailto link becomes ACTION_VIEW carrying the whole URI.
            assertTrue(client.shouldOverrideUrlLoading(web(screen), "tel:+15550100"));
            Intent dial = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("+15550100", dial.getData().getSchemeSpecificPart());
            assertTrue(client.shouldOverrideUrlLoading(web(screen), "mailto:info@localhost"));
            Intent mail = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, mail.getAction());
            assertEquals("mailto:info@localhost", mail.getDataString());
        }

        // An in-app link opens the page it names in the screen it names.
        Activity website = open(0);
        // In the app's own scheme the host names the screen and the path names the asset page, so
        // this link opens the other screen on its about page.
        shadowOf(web(website)).getWebViewClient().shouldOverrideUrlLoading(web(website), "mivorio://Facebook68754/about.html");
        assertEquals(ASSETS + "Facebook68754/about.html", shadowOf(web(started(website))).getLastLoadedUrl());

        // From here, starting an activity that nothing resolves throws; the next two links rely on
        // that to reach their failure paths, which still return true and show a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // One that names no screen of the app says so.
        assertTrue(shadowOf(web(website)).getWebViewClient().shouldOverrideUrlLoading(web(website), "mivorio://NoSuchScreen/page.html"));
        assertEquals("Failed to open mivorio://NoSuchScreen/page.html", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(web(website)).getWebViewClient().shouldOverrideUrlLoading(web(website), "geo:0,0?q=Main+Street+1"));
        assertEquals(website.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReloadsAndBackSurvivesALostRenderer() {
        for (int i = 0; i < 2; i++) {
            Activity screen = open(i);
            WebView webView = web(screen);
            Menu menu = shadowOf(screen).getOptionsMenu();
            assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.refresh)));
            // Refresh is handled and calls reload exactly once.
            assertEquals(1, shadowOf(webView).getReloadInvocations());

            // The renderer is gone: the screen drops its WebView, and Back still works.
            shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, null);
            assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        }
    }
}
