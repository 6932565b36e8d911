/*
 * Base for Robolectric tests of BaseActivity. Before each test it starts a new PortalServer,
 * grants the camera permission and resets Common's shared fields. Helpers launch the activity,
 * drain the main looper and reach the visible fragment, the latest showing dialog and the page's
 * JavaScript interface. Through @Config, HostWebView replaces the WebView shadow for every
 * subclass and records what the code posts.
 */
package com.fennevex.esign;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.fennevex.esign.registration.WebRegisterFragment;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import portal.PortalServer;

/** Starts the portal stand-in and opens BaseActivity with the extras that the host app sends. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.HostWebView.class)
public abstract class AppTest {

    /** The WebView as a device renders it: it keeps what it was asked to POST, its page has a size, and it measures on the UI thread alone. */
    @Implements(WebView.class)
    public static class HostWebView extends ShadowWebView {
        /**
         * Static, so tests can read the last POST without holding the shadow. The values carry
         * over between tests until the next postUrl.
         */
        static String url;
        static String data;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            HostWebView.url = url;
            // Kept as UTF-8 text so tests can compare form bodies as strings.
            HostWebView.data = new String(postData, StandardCharsets.UTF_8);
        }

        @Implementation
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Any measure pass off the main looper fails, which exposes code that touches the
            // WebView from a background thread.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new IllegalStateException("A WebView method was called off the UI thread");
            }
            // setMeasuredDimension is protected on View, hence the reflection. The fixed 480x800
            // gives the page a non-zero size.
            ReflectionHelpers.callInstanceMethod(View.class, realView, "setMeasuredDimension",
                    ReflectionHelpers.ClassParameter.from(int.class, 480), ReflectionHelpers.ClassParameter.from(int.class, 800));
        }
    }

    protected PortalServer portal;
    protected ActivityController<BaseActivity> controller;
    protected BaseActivity activity;

    @Before
    public void startPortal() throws Exception {
        // The argument is the version the server reports. BaseActivityTest launches normally with
        // "1.0" and expects an update dialog with "2.3".
        portal = new PortalServer("1.0");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Common's static fields outlive a test, so they are reset before each one.
        Common.isNetworkConnected = true;
        Common.XMLData = null;
        // doInBackground runs where execute() is called; its result is posted to the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    protected Intent hostIntent() {
        HashMap<String, String> cookies = new HashMap<>();
        // The key joins the page URL and the cookie name with #-#-, and the value is the raw
        // name=value pair.
        cookies.put(portal.url("/pdesk/") + "#-#-JSESSIONID", "JSESSIONID=abc123");
        // SHARED_COOKIES_MAP carries the same session as a JSON list with one cookie.
        BasicClientCookie cookie = new BasicClientCookie("JSESSIONID", "abc123");
        cookie.setDomain("127.0.0.1");
        cookie.setPath("/");
        return new Intent(RuntimeEnvironment.getApplication(), BaseActivity.class)
                .putExtra("BASE_URL", portal.url("/mpartner/service"))
                .putExtra("USER_ID", "U1001")
                .putExtra("moduleUrl", portal.url("/pdesk/register.jsp") + "?module=esign")
                .putExtra("SHARED_COOKIES", cookies)
                .putExtra("SHARED_COOKIES_MAP", new Gson().toJson(Collections.singletonList(cookie)));
    }

    protected void launch(Intent intent) {
        // setup() drives the activity through create, start and resume. The idle afterwards
        // delivers the AsyncTask results posted to the main looper.
        controller = Robolectric.buildActivity(BaseActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Fragment visible() {
        // Idles first so pending fragment transactions and posted callbacks have run.
        idle();
        return activity.getVisibleFragment();
    }

    /** The dialog shown last, if it still shows. */
    protected static Dialog shownDialog() {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog still returns a dismissed dialog, so isShowing filters it out.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    protected static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected ShadowWebView web() {
        // webView is a static field on WebRegisterFragment, so this reads the WebView from
        // whichever fragment set it last.
        return shadowOf(WebRegisterFragment.webView);
    }

    protected WebRegisterFragment.WebAppInterface page() {
        // Looks up the interface registered under the name "android". The cast passes null through
        // when none was added.
        return (WebRegisterFragment.WebAppInterface) web().getJavascriptInterface("android");
    }
}
