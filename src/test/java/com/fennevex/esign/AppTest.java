package com.fennevex.esign;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;


import com.fennevex.esign.registration.WebRegisterFragment;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.HashMap;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import portal.PortalServer;

/** Starts the portal stand-in and opens BaseActivity with the extras that the host app sends. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected PortalServer portal;
    protected ActivityController<BaseActivity> controller;
    protected BaseActivity activity;

    @Before
    public void startPortal() throws Exception {
        portal = new PortalServer("1.0");
        // doInBackground runs where execute() is called; its result is posted to the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    protected Intent hostIntent() {
        HashMap<String, String> cookies = new HashMap<>();
        cookies.put(portal.url("/pdesk/") + "#-#-JSESSIONID", "JSESSIONID=abc123");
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

    protected BaseActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(BaseActivity.class, intent).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    protected Fragment visible() {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getVisibleFragment();
    }

    /** The dialog shown last, if it still shows. */
    protected static Dialog shownDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    protected static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected ShadowWebView web() {
        return shadowOf(WebRegisterFragment.webView);
    }

    protected WebRegisterFragment.WebAppInterface page() {
        return (WebRegisterFragment.WebAppInterface) web().getJavascriptInterface("android");
    }
}
