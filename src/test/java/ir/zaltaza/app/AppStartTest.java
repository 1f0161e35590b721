/*
 * Checks that launching the app through the package's launcher intent builds MainActivity under
 * Robolectric, loads the site URL in its WebView and registers both JavaScript interfaces the page
 * calls. The shadow WebView records the last loaded URL and every registered interface, so the
 * test reads them there instead of from a real web engine.
 */
package ir.zaltaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** J1: the launcher starts MainActivity, which sends its WebView to the site with both bridges. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsTheSiteWithBothBridges() {
        // Taken from the package manager, so the activity starts with the action and category of a
        // launcher tap.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ir.zaltaza.app");
        // setup() runs create, start, resume and visible, so the WebView is configured and its
        // first load issued before anything is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        WebView webView = activity.getBridge().getWebView();
        ShadowWebView shadow = shadowOf(webView);
        // The printed lines only show the values in the test log; the asserts below decide pass or
        // fail.
        System.out.println("Activity : " + activity.getComponentName().flattenToShortString());
        System.out.println("WebView  : " + shadow.getLastLoadedUrl());
        System.out.println("ZaltazaNative  : " + shadow.getJavascriptInterface("ZaltazaNative"));
        System.out.println("ZaltazaBilling : " + shadow.getJavascriptInterface("ZaltazaBilling"));

        assertEquals("https://app.example", shadow.getLastLoadedUrl());
        assertNotNull(shadow.getJavascriptInterface("ZaltazaNative"));
        assertNotNull(shadow.getJavascriptInterface("ZaltazaBilling"));
    }
}
