/*
 * Hosts a registration flow launched by another screen with intent extras. onCreate asks for
 * camera and microphone access when camera access is missing, adds a PreInstallationFragment or
 * WebRegisterFragment to content_frame with arguments copied from the extras, and posts device
 * details to the BASE_URL extra through HttpReqRes, using cookies rebuilt from a JSON extra.
 * HttpReqRes is given this activity through setParentActivity, and onResponse parses a JSON status
 * that can raise a non-cancelable dialog. Back presses are routed by the view name in
 * Common.getCurrentview(), and activity and permission results are passed on to the attached
 * fragments.
 */
package com.fennevex.esign;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.fennevex.esign.registration.PreInstallationFragment;
import com.fennevex.esign.registration.WebRegisterFragment;
import com.fennevex.esign.utils.HttpReqRes;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends ParentActivity {

    /**
     * Taken from the BASE_URL extra in onCreate before sendDeviceDetails runs, because that method
     * posts to it.
     */
    private String baseURL;
    /**
     * From the USER_ID extra; it is sent as the userId parameter and is null when the extra is
     * missing.
     */
    private String userID;

    /**
     * Both permissions are requested together, but onCreate tests only CAMERA, so with camera
     * granted and audio denied no request is made.
     */
    String[] cameraPermission = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };
    /**
     * Request code for that permission prompt; the answer reaches onRequestPermissionsResult,
     * which forwards it to the fragments unchanged.
     */
    private static int CAMERA_PERMISSION_CODE = 1888;
    /**
     * Back stack size just before the fragment is added, used as that entry's name; on a fresh
     * start it is 0, so the entry is named "0".
     */
    public int count;

    /**
     * The launching intent, kept in a field so sendDeviceDetails can read the cookie extra after
     * onCreate has checked it.
     */
    Intent mIntentResponse;

    @SuppressLint("HardwareIds")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, cameraPermission, CAMERA_PERMISSION_CODE);
        }
        mIntentResponse = getIntent();
        // Without any extras nothing is added to content_frame and only a toast is shown.
        if (mIntentResponse != null && mIntentResponse.getExtras() != null) {
            Fragment fragment;
            // Matched case-insensitively against the literal PRE_INSTALLATION; a missing or
            // different value selects WebRegisterFragment.
            if (mIntentResponse.getStringExtra("SEL_FRAGMENT") != null && mIntentResponse.getStringExtra("SEL_FRAGMENT").equalsIgnoreCase("PRE_INSTALLATION")) {
                fragment = new PreInstallationFragment();
            } else {
                fragment = new WebRegisterFragment();
            }
            baseURL = mIntentResponse.getStringExtra("BASE_URL");
            userID = mIntentResponse.getStringExtra("USER_ID");
            // Any failure while building or starting the device-details request is printed and
            // ignored, so the fragment is still shown.
            try {
                sendDeviceDetails();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Bundle data = new Bundle();
            data.putString("INTENT_URL", mIntentResponse.getStringExtra("moduleUrl"));
            // SHARED_COOKIES_MAP is a JSON string; putSerializable accepts it because String is
            // Serializable, and the fragment receives the same text that sendDeviceDetails
            // decodes.
            data.putSerializable("COOKIES", mIntentResponse.getSerializableExtra("SHARED_COOKIES"));
            data.putSerializable("SHARED_COOKIES_MAP",mIntentResponse.getStringExtra("SHARED_COOKIES_MAP"));
            fragment.setArguments(data);
            FragmentManager fragmentManager = getSupportFragmentManager();
            count = fragmentManager.getBackStackEntryCount();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // The fragment is added rather than replaced and placed on the back stack, which is
            // what lets the default back handling in onBackPressed pop it.
            fragmentTransaction.add(R.id.content_frame, fragment).addToBackStack(String.valueOf(count)).commit();
        } else {
            Toast.makeText(this, "This is not a correct way to open Application", Toast.LENGTH_LONG).show();
        }
    }

    private void sendDeviceDetails() {

        String cookies = mIntentResponse.getStringExtra("SHARED_COOKIES_MAP");
        // The TypeToken keeps the generic element type so Gson builds BasicClientCookie objects
        // rather than plain maps.
        Type listType = new TypeToken<List<BasicClientCookie>>(){}.getType();
        List<BasicClientCookie> allCookies = new Gson().fromJson(cookies,listType);

        // Each decoded cookie goes into a store handed to HttpReqRes, so the request carries the
        // caller's session cookies.
        BasicCookieStore bcs = new BasicCookieStore();
        for(int i = 0; i < allCookies.size(); i++){
            bcs.addCookie(allCookies.get(i));
        }

        HttpReqRes httpReqRes = new HttpReqRes();
        httpReqRes.setContext(this);
        httpReqRes.setUrl(baseURL);
        httpReqRes.setParams(getDeviceParams());
        httpReqRes.setCookieStore(bcs);
        httpReqRes.setParentActivity(this);
        httpReqRes.execute();
    }

    @SuppressLint("HardwareIds")
    private ArrayList<NameValuePair> getDeviceParams() {
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        // Fixed command value that names the server action for this post.
        nameValuePairs.add(new BasicNameValuePair(Constants.ACTION, "addETadaEntry"));
        // ANDROID_ID, the per-device secure setting, serves as the device id, which is why the
        // hardware-id lint warning is suppressed.
        nameValuePairs.add(new BasicNameValuePair(Constants.DEVICE_ID, Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)));
        // Session id and server registration id are sent as the literal NA.
        nameValuePairs.add(new BasicNameValuePair(Constants.SESSION_ID, "NA"));
        nameValuePairs.add(new BasicNameValuePair(Constants.APP_VERSION, Common.getAppVersion(this)));
        nameValuePairs.add(new BasicNameValuePair(Constants.USER_ID, userID));
        nameValuePairs.add(new BasicNameValuePair(Constants.OS_VERSION, android.os.Build.VERSION.RELEASE));
        nameValuePairs.add(new BasicNameValuePair(Constants.SERVER_REG_ID, "NA"));
        return nameValuePairs;
    }

    private void parseAppData(JSONObject joStatus) throws JSONException {
        // getBoolean and getString throw JSONException on a missing key, which onResponse catches,
        // so a reply lacking any of these four keys shows nothing.
        boolean bIsBlock = joStatus.getBoolean("isBlock");
        String msg = joStatus.getString("msg");
        // The version value is read only for that key check and then dropped.
        joStatus.getString("version");
        String playStoreUrl = joStatus.getString("url");

        // The dialog appears only when the reply marks the build blocked and supplies a non-empty
        // message.
        if (bIsBlock && !TextUtils.isEmpty(msg)) {
            playStoreAlert(msg, playStoreUrl);
        }
    }

    private void playStoreAlert(String msg, final String url) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(msg);
        // Not cancelable, so back presses and outside taps do not close it; with a url, OK opens
        // the browser and leaves the dialog showing.
        alert.setCancelable(false);

        alert.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {

                        if (!TextUtils.isEmpty(url)) {
                            Common.openInBrowser(BaseActivity.this, url);
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    public Fragment getVisibleFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        // Returns the first visible fragment in the manager's list order, or null when none is
        // visible or the list is empty.
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.isVisible())
                return fragment;
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        // The current view name held by Common picks the handling; names other than the three
        // below make back do nothing.
        if (Common.getCurrentview().equalsIgnoreCase(Constants.REGISTRATION_WEB)) {
            // When the web view's history is exhausted, its cache, history, form data, matches and
            // SSL choices are cleared before the app exits; if the visible fragment is not a
            // WebRegisterFragment the press is ignored.
            if (getVisibleFragment() instanceof WebRegisterFragment) {
                WebRegisterFragment visibleFragment = (WebRegisterFragment) getVisibleFragment();
                if (visibleFragment.webView.canGoBack()) {
                    visibleFragment.webView.goBack();
                } else {
                    // webView is static, so the instance and class spellings reach the same
                    // WebView.
                    WebRegisterFragment.webView.clearCache(true);
                    WebRegisterFragment.webView.clearHistory();
                    WebRegisterFragment.webView.clearFormData();
                    WebRegisterFragment.webView.clearMatches();
                    WebRegisterFragment.webView.clearSslPreferences();
                    ExitApplication.exitApplication(this);
                }
            }
        } else if (Common.getCurrentview().equalsIgnoreCase(Constants.REGISTRATION)) {
            // Default handling pops the fragment back stack, or finishes the activity once it is
            // empty.
            super.onBackPressed();
        } else if (Common.getCurrentview().equalsIgnoreCase(Constants.PRE_INSTALLATION)) {
            ExitApplication.exitApplication(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        // Each attached fragment receives the result with the original request code.
        for (Fragment fragment : fragments) {
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            } else {
                WebRegisterFragment webRegister = new WebRegisterFragment();
                webRegister.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        // Forwarded to every non-null fragment, including the answer to the camera request made in
        // onCreate.
        for (Fragment fragment : fragments) {
            if (fragment != null) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onResponse(String response, String agent) {
        try {
            // Any parse error, including a non-JSON body, is printed and swallowed, leaving the
            // screen unchanged.
            JSONObject joStatus = new JSONObject(response);
            parseAppData(joStatus);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(int responseCode, String agent) {
        // Failures are only logged; nothing on screen changes.
        Log.e("onFailure", "Error Received is: ----> " + responseCode);
    }
}
