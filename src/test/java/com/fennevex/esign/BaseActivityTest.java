/*
 * Checks BaseActivity against the portal server: the parameters and cookie of the first request,
 * the module URL and cookies handed to the WebView, the blocking update dialog when the server
 * reports a newer version, the toast for a launch without extras, back handling through web
 * history, and the pre-installation attach-device screen.
 */
package com.fennevex.esign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.webkit.CookieManager;


import com.fennevex.esign.registration.WebRegisterFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;

public class BaseActivityTest extends AppTest {

    @Test
    public void launchSendsDeviceDetailsAndLoadsTheModule() {
        launch(hostIntent());
        // The first recorded request is the device-details POST sent during launch.
        PortalServer.Received sent = portal.received.get(0);
        assertEquals("/mpartner/service", sent.path);
        assertEquals("addETadaEntry", sent.params.get("cmdAction"));
        assertEquals("U1001", sent.params.get("userId"));
        assertEquals("1.0", sent.params.get("appVersion"));
        // The intent supplies neither value, and the test expects "NA" for both sessionId and
        // serverRegID.
        assertEquals("NA", sent.params.get("sessionId"));
        assertEquals("NA", sent.params.get("serverRegID"));
        assertTrue(sent.params.containsKey("deviceId") && sent.params.containsKey("osVersion"));
        // The cookie from the intent reaches the POST's Cookie header as name=value.
        assertEquals("JSESSIONID=abc123", sent.cookie);
        assertTrue(visible() instanceof WebRegisterFragment);
        // The module URL gains &versionCode= and the app version after its existing query.
        assertEquals(portal.url("/pdesk/register.jsp") + "?module=esign&versionCode=1.0", web().getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(portal.url("/pdesk/register.jsp")).contains("JSESSIONID=abc123"));
        assertNull(shownDialog());
    }

    @Test
    public void anOutdatedVersionIsBlocked() throws Exception {
        // Swaps the default server for one reporting 2.3, which is higher than the 1.0 the app
        // sends as appVersion.
        portal.stop();
        portal = new PortalServer("2.3");
        launch(hostIntent());
        AlertDialog alert = (AlertDialog) shownDialog();
        assertEquals("Please update the app to version 2.3 or later.", message(alert));
        assertFalse(shadowOf(alert).isCancelable());
        // Pressing OK opens the portal's update link in a browser.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(portal.url("/update"), browser.getDataString());
    }

    @Test
    public void launchWithoutExtrasSaysSo() {
        launch(new Intent(RuntimeEnvironment.getApplication(), BaseActivity.class));
        assertEquals("This is not a correct way to open Application", ShadowToast.getTextOfLatestToast());
        // With no extras, no request reaches the server.
        assertTrue(portal.received.isEmpty());
    }

    @Test
    public void backGoesBackInTheWebHistoryThenClosesTheModule() {
        launch(hostIntent());
        // Two history entries make canGoBack true, so the first back steps back once and the
        // activity stays open.
        web().pushEntryToHistory(portal.url("/pdesk/a"));
        web().pushEntryToHistory(portal.url("/pdesk/b"));
        activity.onBackPressed();
        assertEquals(1, web().getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // With no history left, back clears the cache, history and form data and then finishes the
        // activity.
        web().setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(web().wasClearCacheCalled() && web().wasClearHistoryCalled() && web().wasClearFormDataCalled());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void preInstallationShowsTheAttachDeviceScreenAndBackCloses() {
        launch(hostIntent().putExtra("SEL_FRAGMENT", "PRE_INSTALLATION"));
        View screen = visible().getView();
        // Both the capture and device-info buttons are hidden on this screen.
        assertEquals(View.GONE, screen.findViewById(R.id.captureBtn).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.deviceInfoBtn).getVisibility());
        ImageView image = screen.findViewById(R.id.fingerPrintImageView);
        // Compares the resource the drawable was built from, since drawable objects cannot be
        // compared directly.
        assertEquals(R.drawable.attachdevice, shadowOf(image.getDrawable()).getCreatedFromResId());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
