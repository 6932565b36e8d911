/*
 * Tests the host's web screen built around WebRegisterFragment.webView: link handling with its
 * loading dialog, pull to refresh, session expiry, logout and the network receiver. Downloads take
 * two paths. Links marked p=browser are fetched by the app itself into Downloads/NJESIGN with the
 * session cookie once storage permission is given, and the web view's own downloads go to
 * DownloadManager. The file chooser, which offers a camera capture beside the content picker, the
 * page's media permission requests and the screenshot bridge are checked too. A local HttpServer
 * and a stub media provider answer the calls that go outside the app.
 */
package com.fennevex.esign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.fennevex.esign.registration.WebRegisterFragment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class WebScreenTest extends AppTest {

    /**
     * The fragment holds the web view in a static field, so tests read it from there.
     */
    private WebView view() {
        return WebRegisterFragment.webView;
    }

    @Test
    public void linksPageLoadsAndRefresh() {
        launch(hostIntent());
        WebViewClient client = web().getWebViewClient();
        String link = portal.url("/pdesk/next.jsp?a=1");
        // Returning true means the client loads the link itself, with openFromMobile=true
        // appended.
        assertTrue(client.shouldOverrideUrlLoading(view(), link));
        assertEquals(link + "&openFromMobile=true", web().getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view().getSettings().getMixedContentMode());
        assertFalse(view().getSettings().getAllowUniversalAccessFromFileURLs());

        // A page start shows a progress dialog; the finish hides it and loads a script that passes
        // the page HTML to showHTML.
        client.onPageStarted(view(), link, null);
        assertTrue(shownDialog() instanceof ProgressDialog);
        client.onPageFinished(view(), link);
        assertNull(shownDialog());
        assertTrue(web().getLastLoadedUrl().startsWith("javascript:window.android.showHTML("));

        // SwipeRefreshLayout keeps its listener in a private field, so it is read by reflection
        // and called directly.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(
                activity.findViewById(R.id.swipeRefreshLayout), "mListener");
        refresh.onRefresh();
        assertEquals(1, web().getReloadInvocations());

        // With no active network, a page start shows the internet error and refresh does not
        // reload, so the count stays at 1.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        client.onPageStarted(view(), link, null);
        assertEquals(activity.getString(R.string.internet_error), message(shownDialog()));
        refresh.onRefresh();
        assertEquals(1, web().getReloadInvocations());
    }

    @Test
    public void sessionExpiryReloadsTheHost() {
        launch(hostIntent());
        page().showHTML("<div>Welcome</div>");
        assertNull(shadowOf(activity).getNextStartedActivity());
        // HTML containing an element with id SesExp reloads the host: the cache is cleared, the
        // reload action is started and the activity finishes, while other HTML starts nothing.
        page().showHTML("<div id='SesExp'>Session expired</div>");
        assertEquals("com.fennevex.mpartnerdesk.NavigationActivity.RELOAD", shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(web().wasClearCacheCalled());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aBrowserLinkDownloadsIntoNjesign() throws Exception {
        // Port 0 lets the system pick a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        List<String> requests = new ArrayList<>();
        server.createContext("/files/", exchange -> {
            // Records the cookie and query of each request so the test can see what the app sent.
            requests.add(exchange.getRequestHeaders().getFirst("Cookie") + " " + exchange.getRequestURI().getQuery());
            // The dots path answers with a bare .. file name and every other path with one that
            // climbs two folders; the first must fail with a download error, and the second must
            // be saved as report.pdf inside NJESIGN.
            String name = exchange.getRequestURI().getPath().endsWith("dots") ? ".." : "../../report.pdf";
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
            byte[] body = "%PDF-1.4 report".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String files = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
            launch(hostIntent());
            WebViewClient client = web().getWebViewClient();
            // The p=browser marker sends the link through the app's own downloader, which first
            // asks for storage permission.
            client.shouldOverrideUrlLoading(view(), files + "report?id=7&p=browser");
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
            // With permission denied, a toast asks for storage and no request reaches the server.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
            assertEquals(activity.getString(R.string.allow_storage), ShadowToast.getTextOfLatestToast());
            assertTrue(requests.isEmpty());

            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            idle();
            File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "NJESIGN/report.pdf");
            assertEquals("%PDF-1.4 report", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
            assertEquals("JSESSIONID=abc123; id=7&", requests.get(0));
            // A snackbar names the saved file and offers an OPEN action.
            assertEquals("report.pdf", ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
            assertEquals("OPEN", ((TextView) activity.findViewById(android.support.design.R.id.snackbar_action)).getText().toString());

            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            client.shouldOverrideUrlLoading(view(), files + "dots?p=browser");
            idle();
            assertEquals("File Download Error", ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void theWebViewsOwnDownloadsGoToTheDownloadManager() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch(hostIntent());
        // The download runs as an AsyncTask on a real single-thread executor, off the test thread,
        // so the loop below polls every 10 ms for up to about 5 seconds until the request appears.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
        String url = portal.url("/pdesk/statement.pdf");
        web().getDownloadListener().onDownloadStart(url, "agent", "attachment; filename=\"../statement.pdf\"", "application/pdf", 10);
        ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        for (int i = 0; i < 500 && downloads.getRequestCount() == 0; i++) {
            Thread.sleep(10);
        }
        DownloadManager.Request request = downloads.getRequest(0);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(Uri.parse(url), shadowOf(request).getUri());
        assertTrue(shadowOf(request).getRequestHeaders().toString().contains("JSESSIONID=abc123"));
        // The suggested name starts with ../, yet the destination must be statement.pdf directly
        // inside Downloads.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "statement.pdf"),
                new File(shadowOf(request).getDestination().getPath()));
    }

    /** The media provider, which answers the scan that Android asks for a camera's file:// output. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Every call returns the same fixed content URI under EXTRA_STREAM, whatever the method or
         * arguments.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/1"));
            return out;
        }

        // @formatter:off
        @Override public boolean onCreate() { return true; }
        /**
         * The remaining methods return null or 0, so only call gives an answer.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        // @formatter:on
    }

    @Test
    public void fileInputsGetTheCameraAndThePicker() {
        // Registered under the MediaStore authority so that the scan of the camera's file output
        // gets an answer.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // A resolvable camera activity makes the host add a capture intent to the chooser.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        launch(hostIntent());
        Uri[][] received = new Uri[1][];

        web().getWebChromeClient().onShowFileChooser(view(), uris -> received[0] = uris, null);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser is nested twice: inner is itself a chooser that wraps the GET_CONTENT intent
        // and lists the camera capture as its first initial intent.
        Intent inner = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) inner.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Intent capture = (Intent) inner.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // PhotoPath holds a file: URI, and the photo file is expected in the external cache
        // directory.
        File photo = new File(capture.getStringExtra("PhotoPath").substring("file:".length()));
        assertEquals(activity.getExternalCacheDir(), photo.getParentFile());
        Uri picked = Uri.parse("content://media/external/images/7");
        // A result with data returns just the picked URI; a cancelled pick below returns an empty
        // array rather than null.
        shadowOf(activity).receiveResult(chooser.intent, android.app.Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received[0]);

        web().getWebChromeClient().onShowFileChooser(view(), uris -> received[0] = uris, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, android.app.Activity.RESULT_CANCELED, null);
        assertArrayEquals(new Uri[0], received[0]);
    }

    /**
     * Builds a page permission request for one resource that copies the first granted resource
     * into granted[0]; deny does nothing, so granted[0] keeps its previous value.
     */
    private PermissionRequest pageAsks(String resource, String[] granted) {
        return new PermissionRequest() {
            @Override
            public Uri getOrigin() {
                return Uri.parse(portal.url("/"));
            }

            @Override
            public String[] getResources() {
                return new String[]{resource};
            }

            @Override
            public void grant(String[] resources) {
                granted[0] = resources[0];
            }

            @Override
            public void deny() {
            }
        };
    }

    @Test
    public void thePagesMicrophoneRequestIsAskedOfAndroid() {
        launch(hostIntent());
        String[] granted = new String[1];
        // Audio capture first needs RECORD_AUDIO from Android, and the page is granted it only
        // once that result arrives.
        web().getWebChromeClient().onPermissionRequest(pageAsks(PermissionRequest.RESOURCE_AUDIO_CAPTURE, granted));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, granted[0]);
        // A video request is granted to the page within the call itself.
        web().getWebChromeClient().onPermissionRequest(pageAsks(PermissionRequest.RESOURCE_VIDEO_CAPTURE, granted));
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, granted[0]);
    }

    @Test
    public void logoutClearsTheWebViewAndLeaves() {
        launch(hostIntent());
        // logouteTada must clear the cache, history and form data and then finish the host.
        page().logouteTada();
        assertTrue(web().wasClearCacheCalled() && web().wasClearHistoryCalled() && web().wasClearFormDataCalled());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenshotIsSavedAsPng() throws Exception {
        launch(hostIntent());
        // saveInsScreenshot is called from its own thread, as bridge calls from a page arrive off
        // the main thread; idle then lets the queued main-thread work finish, and the PNG is
        // expected as aaaa.png in external storage.
        Thread bridge = new Thread(() -> page().saveInsScreenshot(""));
        bridge.start();
        bridge.join();
        idle();
        File png = new File(Environment.getExternalStorageDirectory(), "aaaa.png");
        assertTrue(png.length() > 0);
    }

    @Test
    public void aConnectivityBroadcastMarksTheNetworkState() {
        // The static flag is forced to false first, so the broadcast with a network present must
        // set it; the second broadcast, with no active network, must clear it.
        Common.isNetworkConnected = false;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(Common.isNetworkConnected);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertFalse(Common.isNetworkConnected);
    }
}
