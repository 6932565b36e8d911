/*
 * Holds static state that the screens read and write (the current view name, a connectivity flag,
 * the isMantra flag, the PID data strings, XMLData and the cropped-image reply) and the small
 * helpers they call for dialogs, permissions, package checks, store links and preferences. The
 * progress dialog is one static instance tied to the context that opened it, so a start on one
 * screen and a stop on another act on the same dialog. Checking and requesting permissions both
 * use the same three-entry array, and the request goes out under one fixed request code.
 */
package com.fennevex.esign;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * State that the screens share, and the small helpers that they call.
 */
public class Common {

    /**
     * Starts as the empty string, so getCurrentview returns "" rather than null until a caller
     * sets it.
     */
    private static String currentview = "";
    public static boolean isNetworkConnected = true;
    public static boolean isMantra;
    public static String MANTRA_PID_DATA;
    public static String MORPHO_PID_DATA;
    public static String XMLData;
    /**
     * CropMainActivity writes the Base64 PNG of the selected area here when the crop succeeds.
     */
    public static String CropImageResponseData;

    /**
     * Sent with the request in askPermissions, so the activity can match the reply to this
     * request.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 1889;
    private static final String[] CAPTURE_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private static ProgressDialog progressDialog;
    /**
     * The context that opened progressDialog. A second start from the same screen keeps the dialog
     * already showing instead of stacking another one.
     */
    private static Context progressOwner;

    public static String getCurrentview() {
        return currentview;
    }

    public static void setCurrentview(String currentview) {
        Common.currentview = currentview;
    }

    public static String getAppVersion(Context context) {
        try {
            // A package name that is not found gives the empty string, so callers never see the
            // exception.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static void openInBrowser(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void showalert(String message, Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void redirectToStore(Context context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static void startProgressDialouge(Context context) {
        // The dialog is kept only when it is still showing for the same context. Any other case,
        // such as another screen or a dismissed dialog, tears the old one down first, so only one
        // dialog is tracked at a time.
        if (progressDialog != null && progressDialog.isShowing() && progressOwner == context) {
            return;
        }
        stopProgressDialouge();
        progressOwner = context;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Please wait...");
        // Back cannot dismiss it, so only stopProgressDialouge closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public static void stopProgressDialouge() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The fields are cleared even when the dialog was not showing, so the next start always
        // builds a new dialog.
        progressDialog = null;
        progressOwner = null;
    }

    public static void setLocalStorage(String key, String value, Context context) {
        // Writes to the private preferences file named by Constants.PACKAGE_NAME. apply commits in
        // memory at once and writes to disk in the background.
        context.getSharedPreferences(Constants.PACKAGE_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static boolean checkPermissions(Activity activity) {
        // Returns false at the first permission not granted. For example, CAMERA granted but
        // RECORD_AUDIO denied gives false.
        for (String permission : CAPTURE_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void askPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, CAPTURE_PERMISSIONS, PERMISSIONS_REQUEST_CODE);
    }

    /**
     * Unlike the other helpers this is an instance method, so a caller needs a Common object. Back
     * cannot dismiss the dialog: No only closes it, and Yes runs onYes.
     */
    public void showConfirmationAlert(Context context, String message, DialogInterface.OnClickListener onYes) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Yes", onYes)
                .setNegativeButton("No", null)
                .show();
    }

    public static String getCurrentTimeStamp() {
        // Locale.US keeps the digits ASCII whatever the device language. The fields run from year
        // down to second, so the strings sort in time order.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }
}
