/*
 * The start: the host app's part, with Robolectric as the app's host. It starts the portal
 * stand-in (stubs/portal) on 127.0.0.1, opens BaseActivity with the extras that the host app
 * sends, and prints what the screen then shows and what the portal received and answered.
 * Run it with: mvn -q test -Dtest=Start
 */
package com.fennevex.esign;

import android.app.Dialog;

import org.junit.Test;

import portal.PortalServer;

public class Start extends AppTest {

    @Test
    public void start() {
        launch(hostIntent());
        System.out.println("Visible fragment: " + visible().getClass().getSimpleName());
        System.out.println("WebView loaded:   " + web().getLastLoadedUrl());
        Dialog dialog = shownDialog();
        System.out.println("Dialog:           " + (dialog == null ? "none" : message(dialog)));
        for (PortalServer.Received request : portal.received) {
            System.out.println("Portal received:  " + request);
        }
    }
}
