/*
 * Shows a server-hosted registration page in a WebView and connects that page to native screens
 * for file picking, eSign, video capture, image cropping and file downloads. onCreateView builds
 * the view only once: initViews configures the WebView, copies cookies from the fragment arguments
 * into CookieManager, loads the start URL, and installs the JavaScript bridge, the WebView clients
 * and the download handling. The page calls WebAppInterface methods to open other activities.
 * Their results come back through onActivityResult, or through Common statics read in onResume,
 * and are pushed into the page with javascript: URLs or postUrl. Fields such as downloadURL,
 * downloadedFileName, responseURL and myRequest hold state between a request and the callback that
 * completes it, for example while a permission dialog is showing.
 */
package com.fennevex.esign.registration;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.fennevex.esign.Common;
import com.fennevex.esign.ConnectionManager;
import com.fennevex.esign.Constants;
import com.fennevex.esign.ParentActivity;
import com.fennevex.esign.R;
import com.fennevex.esign.ipv.LanguageBean;
import com.fennevex.esign.utils.HttpReqRes;
import com.fennevex.esign.utils.cropper.CropMainActivity;
import com.fennevex.esign.utils.landscapevideocapture.VideoCaptureActivity;
import com.fennevex.esign.utils.landscapevideocapture.configuration.CaptureConfiguration;
import com.fennevex.esign.utils.landscapevideocapture.configuration.PredefinedCaptureConfigurations;
import com.fennevex.esign.utils.storage.Storage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nsdl.egov.esignaar.NsdlEsignActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class WebRegisterFragment extends Fragment {
    /**
     * Static, so it is shared by every instance of this fragment and always points at the WebView
     * from the most recent initViews call.
     */
    public static WebView webView;
    private static final String TAG = "WebRegisterFragment";
    private String eSignResponse;
    /**
     * Set from the responseUrl attribute of the XML passed to requestForNsdlEsign. When the NSDL
     * result arrives, onActivityResult posts the signed response to this URL.
     */
    public static String responseURL;
    private Activity baseActivity;
    private static final int INPUT_FILE_REQUEST_CODE = 1;
    /**
     * Holds the callback of the chooser request that is still open. onShowFileChooser answers any
     * older callback with an empty array before it stores a new one, and onActivityResult answers
     * this one and then clears it.
     */
    private ValueCallback<Uri[]> mUploadMessage;
    private ValueCallback<Uri> mUploadMessageForNormal;
    /**
     * Reused for the chooser result. Each INPUT_FILE_REQUEST_CODE result resets it to a single
     * null slot before any URI is filled in.
     */
    Uri[] results = new Uri[1];
    /**
     * Keys have the form "<url>#-#-<suffix>" and values are cookie strings. initViews installs
     * them per URL, and DownloadFile joins all the values into one Cookie header.
     */
    HashMap<String, String> cookiesMap;
    /**
     * Replaced in initViews by the scheme, authority and path of INTENT_URL. sendData posts the
     * eSign data to this URL.
     */
    String pdeskURL = "http://www.portal.example/pdesk/";
    /**
     * A JSON array of BasicClientCookie objects from the SHARED_COOKIES_MAP argument. It is parsed
     * twice: once to seed the WebView and again in sendData for the HTTP cookie store.
     */
    String cookiesJson = "";
    /**
     * The camera output path with a "file:" prefix. onActivityResult removes the prefix to check
     * the file size and uses the prefixed form as the URI it returns.
     */
    private String mCameraPhotoPath = null;
    private View rootView;
    private SwipeRefreshLayout mySwipeRefreshLayout;
    private View parentLayout;
    private LanguageBean languageBean;
    ProgressDialog mProgressDialog;
    DownloadFile downloadTask;
    /**
     * 1024 × 1024 = 1,048,576 bytes, the size of DownloadFile's read buffer.
     */
    private static final int MEGABYTE = 1024 * 1024;
    private DownloadManager.Request request;
    /**
     * Stored before a permission request so onRequestPermissionsResult can start the download
     * after the user decides, and later used as the Snackbar label.
     */
    private String downloadedFileName;
    private String downloadURL;
    private DownloadManager downloadManager;
    /**
     * Length in bytes of the camera output file, read in onActivityResult. A nonzero value means
     * the camera wrote a photo, so the camera URI is chosen over any picker result.
     */
    private long size = 0;

    /**
     * Audio and camera requests share one branch in onRequestPermissionsResult. Both grant the
     * pending WebView PermissionRequest.
     */
    private static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 102;
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 103;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 101;
    Storage storage;
    /**
     * The most recent WebView media permission request. It is granted in full, with all of its
     * resources, once the matching OS permission is held.
     */
    private PermissionRequest myRequest;


    /**
     * Takes the extension from the URL and maps it through MimeTypeMap. For a path ending in
     * ".pdf" this gives "application/pdf". It returns null when the extension has no known
     * mapping.
     */
    public static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String type = null;
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is kept. The later code uses baseActivity without null checks,
        // so it assumes the fragment is attached to an Activity.
        if (context instanceof Activity) {
            this.baseActivity = (Activity) context;
        }
    }

    /**
     * The view is inflated and configured only once per fragment instance, so the loaded page and
     * the WebView state survive when the fragment comes back from the back stack.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Common.setCurrentview("Registration_web");
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_registrationweb, container, false);
            // The activity's content view, used as the anchor for the download Snackbar.
            parentLayout = baseActivity.findViewById(android.R.id.content);
            initViews(rootView);
        } else {
            // A View can have only one parent, so a reused rootView is detached from its old
            // container first. When it has no parent, the cast yields null, removeView throws, and
            // the catch absorbs it.
            try {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rootView;
    }

    /**
     * Configures the WebView and its cookies, loads the start URL, and wires up every callback
     * this fragment uses: file chooser, media permissions, swipe refresh, download progress cancel
     * and download start.
     */
    @SuppressLint("NewApi")
    private void initViews(View view) {
        webView = view.findViewById(R.id.registration_webView);
        mySwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        // Shared by DownloadFile. The dialog starts indeterminate and switches to a 0–100 bar on
        // the first progress update.
        mProgressDialog = new ProgressDialog(baseActivity);
        mProgressDialog.setMessage("Downloading...");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(true);
        // An AsyncTask can execute only once. shouldOverrideUrlLoading creates a new DownloadFile
        // before each download it starts.
        downloadTask = new DownloadFile(baseActivity);
        storage=new Storage(baseActivity);

        /**************Web View  Parameters ************************/
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        // LOAD_NO_CACHE makes every load go to the network instead of using cached copies.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        // Pages loaded from file URLs may read other file URLs but not content from other origins.
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        CookieManager cookieManager = CookieManager.getInstance();
        // On Lollipop and later, third-party cookies are enabled per WebView. Older versions only
        // have the global accept flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }
        cookieManager.setAcceptCookie(true);
        // This block runs after the first Lollipop check, so MIXED_CONTENT_NEVER_ALLOW is the mode
        // that remains set. Hardware layers are used from KitKat upward and software layers below
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        /***Load Web URL and set Cookies**/
        if (getArguments() != null) {
            // Expected arguments: INTENT_URL (start page), COOKIES (HashMap of URL-keyed cookie
            // strings) and SHARED_COOKIES_MAP (JSON cookie list).
            Bundle args = getArguments();
            /*******Load the URL in webView Code *********/
            String registrationURL = args.getString("INTENT_URL");
            try {
                Uri uri = Uri.parse(registrationURL);
                pdeskURL = uri.getScheme() + "://" + uri.getAuthority() + uri.getPath();
                Log.i("pdeskURL", pdeskURL);
            } catch (Exception e) {
                e.printStackTrace();
            }
            cookiesMap = (HashMap<String, String>) args.getSerializable("COOKIES");
            // Clears every stored cookie first, so only the cookies passed to this fragment are
            // present when the page loads.
            cookieManager.removeAllCookie();
            if (cookiesMap != null) {
                for (Map.Entry<String, String> entry : cookiesMap.entrySet()) {
                    String key = entry.getKey();
                    // The text before the first "#-#-" is the cookie's URL. The key "U#-#-sid"
                    // stores its value under U, so several cookies can share one URL through
                    // different suffixes.
                    String url = key.split("#-#-")[0];
                    cookieManager.setCookie(url, cookiesMap.get(key));
                }
            }
            // Flushes the cookie changes to persistent storage on older platform versions, before
            // loadUrl runs.
            CookieSyncManager.createInstance(baseActivity);
            CookieSyncManager.getInstance().sync();
            // The version code is joined with "&", so INTENT_URL is expected to already contain a
            // query string.
            String updatedURL = registrationURL + "&versionCode=" + Common.getAppVersion(baseActivity);
            webView.loadUrl(updatedURL);
            cookiesJson = args.getString("SHARED_COOKIES_MAP");
            Type cookieListType = new TypeToken<List<BasicClientCookie>>() {
            }.getType();
            // Gson returns null for null input, and the loop below then calls size() on it, so
            // SHARED_COOKIES_MAP must hold a JSON array, which may be empty.
            List<BasicClientCookie> cookies = new Gson().fromJson(cookiesJson, cookieListType);
            // hand the shared cookies over to the WebView's cookie manager
            for (int i = 0; i < cookies.size(); i++) {
                BasicClientCookie basicClientCookie = cookies.get(i);
                Log.e("basicgetDomain", basicClientCookie.getDomain());
                // For name "sid", value "v", domain "d", path "/", version 0 and no expiry, this
                // builds "sid=v; domain=d; path=/; version=0; expiry=null;". The string is then
                // stored under the cookie's domain.
                String cookieString = basicClientCookie.getName() + "=" + basicClientCookie.getValue()
                        + "; domain=" + basicClientCookie.getDomain()
                        + "; path=" + basicClientCookie.getPath()
                        + "; version=" + basicClientCookie.getVersion()
                        + "; expiry=" + basicClientCookie.getExpiryDate()
                        + ";";
                cookieManager.setCookie(basicClientCookie.getDomain(), cookieString);
            }
        }
        webView.setWebViewClient(new Callback());
        // Exposes WebAppInterface to page scripts as window.android. onPageFinished depends on
        // this to call showHTML.
        webView.addJavascriptInterface(new WebAppInterface(baseActivity), "android");
        webView.setWebChromeClient(new WebChromeClient() {
            // For Lollipop 5.0+ Devices
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePath, WebChromeClient.FileChooserParams fileChooserParams) {
                // The storage permission request does not block, so the chooser opens at once
                // whatever the user answers. An unanswered earlier callback is settled with an
                // empty array so the page's previous request completes.
                if (!checkStoragePermission()) {
                    ActivityCompat.requestPermissions(baseActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 120);
                }
                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(new Uri[]{});
                }
                mUploadMessage = filePath;

                // The camera option is offered only when a camera app resolves and a temp file is
                // created. The photo is written to that file through EXTRA_OUTPUT, which is why
                // onActivityResult checks the file length.
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(baseActivity.getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        ex.printStackTrace();
                        Log.e(TAG, "Unable to create Image File", ex);
                    }

                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                        takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    } else {
                        takePictureIntent = null;
                    }
                }

                //Open file chooser for remaining selected input files
                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                contentSelectionIntent.setType("*/*");


                Intent[] intentArray;
                if (takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    intentArray = new Intent[0];
                }

                // The picker is the main intent and the camera intent, if there is one, is added
                // as an extra option. The chooser is wrapped once more by createChooser.
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                startActivityForResult(Intent.createChooser(chooserIntent, "Select file"), INPUT_FILE_REQUEST_CODE);

                // Returning true tells the WebView that this code will invoke filePath itself.
                return true;
            }

            // Handles the page's request for microphone or camera access. Each requested resource
            // maps to an OS permission through askForPermission. The WebView request is granted
            // either at once there or later in onRequestPermissionsResult. Resources other than
            // audio and video capture are not handled.
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public void onPermissionRequest(final PermissionRequest request) {
                Log.d(TAG, "onPermissionRequest");
                myRequest = request;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (String permission : request.getResources()) {
                            switch (permission) {
                                case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                                    String[] permissionrequest = {Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS};
                                    askForPermission(request.getOrigin().toString(), Manifest.permission.RECORD_AUDIO, permissionrequest, MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
                                    break;

                                case PermissionRequest.RESOURCE_VIDEO_CAPTURE:
                                    askForPermission(request.getOrigin().toString(), Manifest.permission.CAMERA, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
                                    break;
                            }
                        }
                    }
                });
            }
        });
        webView.setWebViewClient(new MyWebViewClient());

        // Reloads only when ConnectionManager reports a connection, otherwise shows an alert. The
        // spinner is stopped in both cases.
        mySwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        ConnectionManager conMgr = new ConnectionManager(getActivity());
                        if (conMgr.isConnectingToInternet()) {
                            webView.reload();
                        } else {
                            Common.showalert(getString(R.string.internet_error), getActivity());
                        }
                        mySwipeRefreshLayout.setRefreshing(false);
                    }
                }
        );

        // Cancelling the dialog cancels the AsyncTask. doInBackground checks isCancelled between
        // chunks and stops with "Download Cancelled".
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                downloadTask.cancel(true); //cancel the task
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The name is first guessed from the URL and MIME type, then replaced by the
                // Content-Disposition filename if there is one. For 'attachment;
                // filename="a/b.pdf"', the regex captures a/b.pdf and baseFileName reduces it to
                // b.pdf.
                String fileName = URLUtil.guessFileName(url, null, mimetype);
                if (contentDisposition != null && contentDisposition.matches("(?i)^.*filename=\"?([^\"]+)\"?.*$")) {
                    fileName = baseFileName(contentDisposition.replaceFirst("(?i)^.*filename=\"?([^\"]+)\"?.*$", "$1"));
                }
                downloadedFileName = fileName;
                downloadURL = url;
                // With storage permission, the system DownloadManager handles the download.
                // Without it, the saved downloadURL is downloaded by DownloadFile once
                // onRequestPermissionsResult receives the grant.
                if (checkStoragePermission()) {
                    new DownloadManagerFile(url, fileName).execute();
                } else {
                    ActivityCompat.requestPermissions(baseActivity, new String[]{
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE,}, MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
                }
            }
        });
    }

    /**
     * Delivers results that other screens leave in Common statics. XMLData goes to Mob_Resp_Mantra
     * or Mob_Resp_Morpho depending on Common.isMantra, and CropImageResponseData goes to
     * responseMobileCropImage. Each value is inserted inside single quotes in the script and
     * cleared afterwards, so it is delivered only once.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onResume() {
        super.onResume();
        if (!TextUtils.isEmpty(Common.XMLData)) {
            Log.e("SENT_XML", "XML DATA IS: " + Common.XMLData);
            if (Common.isMantra) {
                webView.loadUrl("javascript:(function() {Mob_Resp_Mantra('" + Common.XMLData + "');})()");
            } else {
                webView.loadUrl("javascript:(function() {Mob_Resp_Morpho('" + Common.XMLData + "');})()");
            }
            Common.XMLData = "";
        }
        if (!TextUtils.isEmpty(Common.CropImageResponseData)) {
            webView.loadUrl("javascript:(function() {responseMobileCropImage('" + Common.CropImageResponseData + "');})()");
            Common.CropImageResponseData = "";
        }
    }

    /**
     * Returns true if either the write or the read storage permission is granted.
     */
    private boolean checkStoragePermission() {
        return (ContextCompat.checkSelfPermission(baseActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(baseActivity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Backslashes become slashes, then File.getName keeps the last segment. "..\\x\\y.pdf" gives
     * "y.pdf", a trailing-slash name like "a/" gives "a", and "." or ".." gives "", which
     * DownloadFile treats as a download error.
     */
    private static String baseFileName(String name) {
        String base = new File(name.replace('\\', '/')).getName();
        if (base.equals(".") || base.equals("..")) {
            return "";
        }
        return base;
    }

    /**
     * Creates img_yyyyMMdd_HHmmss_<random digits>.jpg in the external cache directory. If that
     * directory is null, createTempFile uses the default temp directory instead.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        File storageDir = baseActivity.getExternalCacheDir();
        return File.createTempFile(imageFileName,  /* prefix */".jpg",  /* suffix */storageDir      /* directory */);
    }

    /***
     * Clear the WebView cache and history and restart the navigation activity.
     */
    private void reloadActivity() {
        // History and cache are cleared before the restart, so the new task does not show the
        // expired pages.
        webView.clearCache(true);
        webView.clearHistory();
        // An implicit intent resolved by its action name. NEW_TASK together with CLEAR_TASK starts
        // the target in a fresh task with all earlier activities removed.
        Intent i = new Intent("com.fennevex.mpartnerdesk.NavigationActivity.RELOAD");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        // finishAndRemoveTask, available from Lollipop, also removes the task from the recents
        // list. Older versions only finish the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().finishAndRemoveTask();
        } else {
            getActivity().finish();
        }

    }

    /**
     * Routes results by request code. File chooser results go back to the WebView callback, the
     * NSDL signed response is posted to the page and to pdeskURL, and the video capture result
     * (2911) is loaded into the WebView.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case INPUT_FILE_REQUEST_CODE:
                results = new Uri[1];
                try {
                    // If no camera photo path exists, the replace call throws and the error is
                    // only logged.
                    String filePath = mCameraPhotoPath.replace("file:", "");
                    File file = new File(filePath);
                    size = file.length();
                } catch (Exception e) {
                    Log.e("Error!", "Error while opening image file" + e.getLocalizedMessage());
                }
                // With neither intent data nor a camera path there is nothing to deliver, so the
                // method returns before touching mUploadMessage.
                if (null == data && null == mCameraPhotoPath) return;
                ClipData clipD;
                try {
                    clipD = data.getClipData();
                } catch (Exception e) {
                    clipD = null;
                    Log.e("Error!", e.getLocalizedMessage());
                }
                // Source order: a nonzero camera file wins, then a single picked URI from
                // getDataString, then the first clip item. Picking three files returns only clip
                // item 0.
                if (resultCode == Activity.RESULT_OK) {
                    if (size != 0) {
                        if (null != mCameraPhotoPath) {
                            results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                        }
                    } else if (data.getClipData() == null) {
                        results = new Uri[]{Uri.parse(data.getDataString())};
                    } else {
                        if (clipD != null) {
                            results[0] = clipD.getItemAt(0).getUri();
                        }
                    }
                    if (results[0] != null) {
                        mUploadMessage.onReceiveValue(results);
                    }
                    mUploadMessage = null;

                } else {
                    if (results[0] != null) {
                        mUploadMessage.onReceiveValue(results);
                    } else {
                        mUploadMessage.onReceiveValue(new Uri[]{});
                    }
                    mUploadMessage = null;
                }
                break;
            case Constants.NSDL_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    eSignResponse = data.getStringExtra("signedResponse");
                    try {
                        // Builds a form body. A response "a b" becomes "msg=a+b&type=M", posted as
                        // UTF-8 bytes to responseURL.
                        String postData = "msg=" + URLEncoder.encode(eSignResponse, "UTF-8") + "&type=M";
                        webView.postUrl(responseURL, postData.getBytes("UTF-8"));
                        Common.startProgressDialouge(baseActivity);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try {
                        // Sends the same signed response to pdeskURL with the shared cookies.
                        // Failures are only logged.
                        sendData();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

            case Constants.CROP_IMAGE_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    data.getStringExtra("reponseCropImage");
                }
                break;

            // The request code used by startVideoCaptureActivity. The returned UPLOAD_URL and
            // MEDIA_DATA strings are joined and loaded as a single URL.
            case 2911:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String uploadURL = data.getStringExtra("UPLOAD_URL");
                    String mediaData = data.getStringExtra("MEDIA_DATA");
                    String jsMethod = uploadURL + mediaData;
                    webView.loadUrl(jsMethod);
                }
                break;
        }
    }

    /**
     * Returns the public Downloads directory plus "/NJESIGN", creating that folder through Storage
     * when needed. DownloadFile writes its files here.
     */
    private String getDirectoryPath() {
        String path = storage.getExternalStorageDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + "NJESIGN";
        storage.createDirectory(path);
        return path;
    }

    /**
     * A storage grant runs downloadTask on the downloadURL saved before the request. An audio or
     * camera grant approves every resource of the pending WebView request. Only the first grant
     * result is checked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_STORAGE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadTask.execute(downloadURL, getDirectoryPath());
                } else {
                    Toast.makeText(baseActivity, baseActivity.getString(R.string.allow_storage), Toast.LENGTH_LONG).show();
                }
                break;
            case MY_PERMISSIONS_REQUEST_RECORD_AUDIO:
            case MY_PERMISSIONS_REQUEST_CAMERA:
                Log.d("WebView", "PERMISSION FOR AUDIO");
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    myRequest.grant(myRequest.getResources());
                }
                break;
        }
    }

    /**
     * The OPEN action builds a URI from the Downloads directory plus the file name, guesses its
     * MIME type from the extension, and lets the user choose a viewer.
     */
    private void showSnackBar(final String fileName) {
        Snackbar snackbar = Snackbar.make(parentLayout, fileName, Snackbar.LENGTH_LONG)
                .setAction("OPEN", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                        Uri uri = Uri.parse(storage.getExternalStorageDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + fileName);
                        String mimeType = getMimeType(uri.getPath());
                        intent.setDataAndType(uri, mimeType);
                        startActivity(Intent.createChooser(intent, "Open folder"));
                    }
                });

        snackbar.setActionTextColor(getResources().getColor(android.R.color.white));
        snackbar.show();
    }

    /***
     * Post the signed eSign response to the pdesk URL using the shared cookies.
     */
    private void sendData() throws UnsupportedEncodingException {
        // Rebuilds a BasicCookieStore from cookiesJson and sends cmdAction=insertEsignData with
        // the URL-encoded eSignResponse to pdeskURL through HttpReqRes. eSignResponse must already
        // be set, which the NSDL branch of onActivityResult does.
        Type cookieListType = new TypeToken<List<BasicClientCookie>>() {
        }.getType();
        List<BasicClientCookie> cookies = new Gson().fromJson(cookiesJson, cookieListType);
        BasicCookieStore cookieStore = new BasicCookieStore();
        for (int i = 0; i < cookies.size(); i++) {
            cookieStore.addCookie(cookies.get(i));
        }
        HttpReqRes httpTask = new HttpReqRes();
        httpTask.setContext(getActivity());
        httpTask.setUrl(pdeskURL);
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("cmdAction", "insertEsignData"));
        nameValuePairs.add(new BasicNameValuePair("esignxmlData", URLEncoder.encode(eSignResponse, "UTF-8")));
        httpTask.setParams(nameValuePairs);
        httpTask.setCookieStore(cookieStore);
        httpTask.setParentActivity((ParentActivity) getActivity());
        httpTask.execute();
    }

    /**
     * If the permission is missing and no rationale is due, it requests the permissions and
     * onRequestPermissionsResult grants later. If a rationale is due, nothing happens. If the
     * permission is already held, the stored WebView request is granted immediately.
     */
    public void askForPermission(String origin, String permission, String[] permissions, int requestCode) {
        Log.d("WebView", "inside askForPermission for" + origin + "with" + permission);

        if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {

                ActivityCompat.requestPermissions(getActivity(), permissions, requestCode);
            }
        } else {
            myRequest.grant(myRequest.getResources());
        }
    }

    /**
     * languageBean must already be set by requestForIPV. It is sent to VideoCaptureActivity
     * together with the capture settings and a timestamp file name, and the result returns under
     * request code 2911.
     */
    private void startVideoCaptureActivity() {

        CaptureConfiguration captureConfiguration = createCaptureConfiguration();
        String outputFileName = Common.getCurrentTimeStamp();

        Intent startCaptureIntent = new Intent(getActivity(), VideoCaptureActivity.class);

        startCaptureIntent.putExtra("com.fennevex.esign.extracaptureconfiguration", captureConfiguration);
        startCaptureIntent.putExtra("com.fennevex.esign.extraoutputfilename", outputFileName);
        startCaptureIntent.putExtra("com.fennevex.esign.extracamerafacing", true);
        startCaptureIntent.putExtra("LANGUAGE_BEAN", languageBean);
        startActivityForResult(startCaptureIntent, 2911);
    }

    /**
     * Uses 360p at HIGH quality. getMaxVideo is in milliseconds and integer division turns it into
     * whole seconds: "30000" gives 30 and "1500" gives 1. A non-numeric value throws
     * NumberFormatException.
     */
    private CaptureConfiguration createCaptureConfiguration() {
        PredefinedCaptureConfigurations.CaptureResolution captureResolution = PredefinedCaptureConfigurations.CaptureResolution.RES_360P;
        PredefinedCaptureConfigurations.CaptureQuality captureQuality = PredefinedCaptureConfigurations.CaptureQuality.HIGH;

        CaptureConfiguration.Builder captureConfigurationBuilder = new CaptureConfiguration.Builder(captureResolution, captureQuality);

        int duration = Integer.parseInt(languageBean.getMaxVideo()) / 1000;
        captureConfigurationBuilder.maxDuration(duration);
        captureConfigurationBuilder.showRecordingTime();
        return captureConfigurationBuilder.build();
    }

    private String getImageByteString() {
        StringBuilder buf = new StringBuilder();
        try {
            InputStream stream = getActivity().getAssets().open("byte.txt");
            int size = stream.available();
            byte[] buffer = new byte[size];
            stream.read(buffer);
            stream.close();
            buf = new StringBuilder(new String(buffer));
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        return buf.toString();
    }

    public class WebAppInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * Stores both PID strings in Common statics, then replaces content_frame with
         * RegistrationFragment and pushes the transaction onto the back stack as "crmHome".
         */
        @JavascriptInterface
        public void redirectToRegister(String decodedMantraData, String decodedMorphoData) {
            Common.MANTRA_PID_DATA = decodedMantraData;
            Common.MORPHO_PID_DATA = decodedMorphoData;

                RegistrationFragment registrationFragment = new RegistrationFragment();
                FragmentManager fragmentManager = getFragmentManager();

                Common.setCurrentview("Registration");
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, registrationFragment, "Registration")
                        .addToBackStack("crmHome")
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
        }

        /**
         * Reads the responseUrl from the request XML first. NsdlEsignActivity starts only when
         * that URL is non-empty, because the signed result will later be posted there. The result
         * returns with Constants.NSDL_REQUEST_CODE.
         */
        @JavascriptInterface
        public void requestForNsdlEsign(final String env, final String xml) {

            baseActivity.runOnUiThread(new Runnable() {
                @Override
                @TargetApi(Build.VERSION_CODES.KITKAT)
                public void run() {
                    responseURL = parseXml(xml);
                    Log.d(TAG, "run: " + xml);
                    if (!TextUtils.isEmpty(responseURL)) {
                        Intent i = new Intent(baseActivity, NsdlEsignActivity.class);
                        i.putExtra("msg", xml);
                        i.putExtra("env", env);
                        i.putExtra("returnUrl", "com.fennevex.esign");
                        baseActivity.startActivityForResult(i, Constants.NSDL_REQUEST_CODE);
                    }
                }
            });

        }

        /**
         * Parses the JSON into languageBean, saves its video limits to local storage, and starts
         * video capture if Common.checkPermissions succeeds. Otherwise a confirmation dialog runs
         * Common.askPermissions when accepted.
         */
        @JavascriptInterface
        public void requestForIPV(final String jsonString) {
            baseActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Gson gson = new Gson();
                    Log.e("requestForIPV", jsonString);
                    languageBean = gson.fromJson(jsonString.trim(), LanguageBean.class);
                    Common.setLocalStorage("MAX_DURATION", languageBean.getMaxVideo(), getActivity());
                    Common.setLocalStorage("STOP_INTERVAL", languageBean.getStopInterval(), getActivity());
                    if (Common.checkPermissions(getActivity())) {
                        startVideoCaptureActivity();
                    } else {
                        new Common().showConfirmationAlert(getActivity(), "To access this service you'll have to allow the application to access some resources. Do you want to allow?", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Common.askPermissions(getActivity());
                            }
                        });
                    }
                }
            });
        }

        /**
         * Clears cache, history, form data and find-in-page matches on the UI thread, then behaves
         * as if Back was pressed.
         */
        @JavascriptInterface
        public void logouteTada() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.clearCache(true);
                    webView.clearHistory();
                    webView.clearFormData();
                    webView.clearMatches();
                    getActivity().onBackPressed();

                }
            });

        }

        /**
         * Called by the script that onPageFinished injects, with the page body. Any body that
         * contains "sesexp" in any letter case, such as "SesExp", restarts the navigation activity
         * through reloadActivity.
         */
        @JavascriptInterface
        public void showHTML(String html) {
            if (html.toLowerCase(Locale.getDefault()).trim().contains("sesexp")) {
                baseActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reloadActivity();
                    }
                });
            }
        }

        /**
         * Opens CropMainActivity with the Base64 image but does not wait for a result. onResume
         * forwards Common.CropImageResponseData to the page when it is set.
         */
        @JavascriptInterface
        public void cropMobileImage(final String resBase64Value) {
            Log.e(TAG, "cropMobileImage: " + resBase64Value);
            baseActivity.runOnUiThread(new Runnable() {
                @Override
                @TargetApi(Build.VERSION_CODES.KITKAT)
                public void run() {
                    Intent intent = new Intent(getActivity(), CropMainActivity.class);
                    intent.putExtra("ReqCropImage", resBase64Value);
                    startActivity(intent);
                }
            });
        }

        /**
         * Measures the WebView with unspecified sizes so it takes its full content size, lays it
         * out at that size, draws it into an ARGB_8888 bitmap, and writes the bitmap as aaaa.png
         * in the external storage root. Nothing is drawn when either dimension is 0.
         */
        @JavascriptInterface
        public void saveInsScreenshot(String data) {
            baseActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED));
                    int w = webView.getMeasuredWidth();
                    int h = webView.getMeasuredHeight();
                    if (w > 0 && h > 0) {
                        webView.layout(0, 0, w, h);
                        webView.setDrawingCacheEnabled(true);
                        webView.buildDrawingCache();
                        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

                        Canvas bigcanvas = new Canvas(bm);
                        Paint paint = new Paint();
                        int iHeight = bm.getHeight();
                        bigcanvas.drawBitmap(bm, 0, iHeight, paint);
                        webView.draw(bigcanvas);

                        try {
                            String extr = Environment.getExternalStorageDirectory().toString();
                            File screenshotFile = new File(extr, "/aaaa.png");
                            OutputStream fOut = new FileOutputStream(screenshotFile);
                            bm.compress(Bitmap.CompressFormat.PNG, 50, fOut);
                            fOut.flush();
                            fOut.close();
                            bm.recycle();
                            Log.e("FILE", "File saved");
                        } catch (Exception e2) {
                            Log.e("FILE", "File not saved");
                            e2.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Controls navigation. Marked URLs become file downloads, every other URL is loaded again with
     * an extra parameter, and page start and finish drive the progress dialog and the session
     * check.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // "p=browser" marks a download. The marker is removed, so "...?id=5&p=browser" becomes
            // "...?id=5&". With permission, DownloadFile fetches it. Otherwise a
            // redirectToPlayStore=true URL opens the store listing, and any other URL triggers the
            // storage permission request.
            if (url.contains("p=browser")) {
                String newURL = url.replace("p=browser", "");
                downloadURL = newURL;
                Log.d(TAG, "shouldOverrideUrlLoading: " + downloadURL);
                downloadTask = new DownloadFile(baseActivity);
                if (checkStoragePermission()) {
                    downloadTask.execute(newURL, getDirectoryPath());
                } else if (newURL.contains("redirectToPlayStore=true")) {
                    Common.redirectToStore(baseActivity, baseActivity.getPackageName());
                } else {
                    ActivityCompat.requestPermissions(baseActivity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE,}, MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
                }
            } else {
                // "x?a=1" is loaded as "x?a=1&openFromMobile=true". Returning true stops the
                // WebView from also loading the original URL.
                view.loadUrl(url + "&openFromMobile=true");
            }
            return true;
        }

        /**
         * The progress dialog appears only when ConnectionManager reports a connection. Otherwise
         * an alert is shown and super is not called.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            ConnectionManager conMgr = new ConnectionManager(baseActivity);
            if (conMgr.isConnectingToInternet()) {
                super.onPageStarted(view, url, favicon);
                Common.startProgressDialouge(baseActivity);
            } else {
                Common.showalert(getString(R.string.internet_error), baseActivity);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Common.stopProgressDialouge();
            // Sends the body HTML to WebAppInterface.showHTML after every page load so expired
            // sessions are detected.
            webView.loadUrl("javascript:window.android.showHTML(document.getElementsByTagName('body')[0].innerHTML);");
        }
    }


    public class Callback extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Toast.makeText(baseActivity, "Failed loading app!", Toast.LENGTH_SHORT).show();
        }

    }

    private void startDownload(String fileURL, String fileName) {
        Uri source = Uri.parse(fileURL);
        DownloadManager.Request request = new DownloadManager.Request(source);
        request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(fileURL));

        request.allowScanningByMediaScanner();
        request.setAllowedNetworkTypes(
                DownloadManager.Request.NETWORK_WIFI |
                        DownloadManager.Request.NETWORK_MOBILE);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDescription("Downloading file...");
        request.setTitle(fileName);
        request.setVisibleInDownloadsUi(true);

        // set destination
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

        ((DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }
    /**
     * Downloads a file over HttpURLConnection into the directory given as the second parameter and
     * returns a status string. onPostExecute shows a Snackbar for "SUCCESS" and a Toast with the
     * message otherwise.
     */
    private class DownloadFile extends AsyncTask<String, Integer, String> {
        private Context mContext;

        public DownloadFile(Context context) {
            this.mContext = context;
        }

        /**
         * Shows the shared progress dialog before the background work starts.
         */
        @Override
        protected void onPreExecute() {
            mProgressDialog.show();
            super.onPreExecute();
        }

        /**
         * values[0] is the percentage computed in doInBackground. The first update switches the
         * dialog to a 0–100 bar.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(values[0]);
        }

        /**
         * Tries up to five times. An IOException moves on to the next attempt, and a response
         * without a Content-Disposition containing "=" closes the stream and also retries. After
         * five failed attempts the result is "File Download Error".
         */
        @Override
        protected String doInBackground(String... strings) {
            String fileUrl = strings[0];
            String path = strings[1];
            for (int i = 0; i < 5; i++) {
                try {
                    HttpURLConnection huc = (HttpURLConnection) (new URL(fileUrl).openConnection());
                    String cookie = "";
                    // Joins all cookiesMap values with ";". The values "a=1" and "b=2" give
                    // "a=1;b=2;".
                    if (cookiesMap != null) {
                        for (Map.Entry<String, String> entry : cookiesMap.entrySet()) {
                            String key = entry.getKey();
                            cookie += cookiesMap.get(key) + ";";
                        }
                    }
                    huc.addRequestProperty("Cookie", cookie);
                    huc.connect();
                    int size = huc.getContentLength();
                    InputStream input = huc.getInputStream();
                    String disposition = huc.getHeaderField("Content-Disposition");
                    if (disposition != null) {
                        if (disposition.indexOf("=") != -1) {
                            // Takes the text after the first "=", with quotes and semicolons
                            // removed. 'attachment; filename="r.pdf"' gives r.pdf, and
                            // baseFileName then strips any directories.
                            String fName = baseFileName(disposition.split("=")[1].replace("\"", "").replace(";", ""));
                            if (fName.isEmpty()) {
                                input.close();
                                huc.disconnect();
                                return "File Download Error";
                            }
                            downloadedFileName = fName;
                            File file = storage.createNewFile(path, fName);
                            FileOutputStream output = new FileOutputStream(file.getAbsoluteFile());
                            byte data[] = new byte[MEGABYTE];
                            long total = 0;
                            int count;
                            while ((count = input.read(data)) > 0) {
                                if (isCancelled()) {
                                    input.close();
                                    output.close();
                                    huc.disconnect();
                                    return "Download Cancelled";
                                }
                                total += count;
                                // Content length is -1 when unknown, so no progress is published
                                // then. 512 KB read of a 2 MB total gives 524288 × 100 / 2097152 =
                                // 25.
                                if (size > 0)
                                    publishProgress((int) (total * 100 / size));
                                output.write(data, 0, count);
                            }
                            output.close();
                            huc.disconnect();
                            return "SUCCESS";
                        }
                    }
                    input.close();
                    huc.disconnect();

                } catch (IOException e) {
                    e.printStackTrace();
                    continue;
                }
            }
            return "File Download Error";
        }

        /**
         * Always dismisses the dialog. "SUCCESS" shows the saved file name with an OPEN action,
         * and any other string is shown as a Toast.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mProgressDialog.dismiss();
            if (s.equalsIgnoreCase("SUCCESS")) {
                showSnackBar(downloadedFileName);
            } else {
                Toast.makeText(baseActivity, s, Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Sends the download to the system DownloadManager with the WebView's cookies for that URL and
     * saves it in the public Downloads directory, then polls until it finishes.
     */
    private class DownloadManagerFile extends AsyncTask<String, String, Boolean> {

        private String downloadPath;
        private String fileName;

        public DownloadManagerFile(String downloadPath, String fileName) {
            this.downloadPath = downloadPath;
            this.fileName = fileName;
        }

        /**
         * Uses the URL and file name given to the constructor, not the execute parameters. The
         * result is true on success and false on failure or on any exception.
         */
        @Override
        protected Boolean doInBackground(String... strings) {
            boolean isDownloaded=true;
            try
            {
                DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Activity.DOWNLOAD_SERVICE);
                Uri source = Uri.parse(downloadPath);
                DownloadManager.Request request = new DownloadManager.Request(source);
                request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(downloadPath));
                request.allowScanningByMediaScanner();
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDescription("Downloading file...");
                request.setTitle(fileName);
                request.setVisibleInDownloadsUi(true);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                long id = downloadManager.enqueue(request);
                DownloadManager.Query query = new DownloadManager.Query();

                if (query != null) {
                    query.setFilterById(id);
                    // The status filter combines every download state, so the row is returned
                    // whatever state it is in.
                    query.setFilterByStatus(DownloadManager.STATUS_FAILED | DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_SUCCESSFUL | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PENDING);
                } else {
                    return true;
                }
                Cursor cursor = downloadManager.query(query);
                if (cursor.moveToFirst()) {
                    // Re-queries until the status is successful or failed, or until the row
                    // disappears. The progress dialog is stopped when a final state is reached.
                    while (true) {
                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        Log.i("FLAG", "Downloading");
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            Common.stopProgressDialouge();
                            isDownloaded = true;
                            Log.i("FLAG", "done");
                            break;
                        } else if (status == DownloadManager.STATUS_FAILED) {
                            Common.stopProgressDialouge();
                            isDownloaded = false;
                            Log.i("FLAG", "Fail");
                            break;
                        }
                        // the cursor is a snapshot, so query again for the current status
                        cursor.close();
                        cursor = downloadManager.query(query);
                        if (!cursor.moveToFirst()) {
                            break;
                        }
                    }
                }
                cursor.close();
                return isDownloaded;
            }
            catch (Exception e){
                Common.stopProgressDialouge();
                return false;
            }
        }
    }

    /**
     * Function to Parse Xml and get the response URL
     *
     * @param xml - Response XML
     * @return - Response URL
     */
    private String parseXml(String xml) {
        // Walks every parser event and keeps the last non-null unprefixed responseUrl attribute.
        // An XML or IO error stops the walk and returns whatever was found so far, or an empty
        // string, which makes requestForNsdlEsign skip launching the eSign activity.
        String responseURL = "";
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(xml));
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String temp = parser.getAttributeValue("", "responseUrl");
                if (temp != null) {
                    responseURL = temp;
                }
                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return responseURL;
    }
}
