/*
 * Shared string and number constants: intent extra keys, HTTP parameter names, view names and
 * request codes used across the app. BaseActivity sends the names from ACTION through
 * SERVER_REG_ID as request parameters and compares the view names with Common.getCurrentview() on
 * back press.
 */
package com.fennevex.esign;

public class Constants {

    public static final String PACKAGE_NAME = "com.fennevex.esign";
    public static final String APP_DIR_NAME = "NJESIGN";
    public static final String UTF_8_CODE = "UTF-8";

    /**
     * Compared case-insensitively with Common.getCurrentview() in BaseActivity.onBackPressed;
     * REGISTRATION falls back to default back handling and REGISTRATION_WEB drives the web view
     * history.
     */
    public static final String REGISTRATION = "Registration";
    public static final String REGISTRATION_WEB = "Registration_web";

    /**
     * Also a view name for back handling, where it exits the app; the SEL_FRAGMENT extra is
     * checked against the literal PRE_INSTALLATION, not this value.
     */
    public static final String PRE_INSTALLATION = "preInstallation";
    public static final String UPLOAD_URL = "UPLOAD_URL";
    public static final String USER_ID = "userId";


    public static final String STATUS = "status";
    /**
     * Status values are held as strings, so they must be compared as text, not as numbers.
     */
    public static final String SUCCESS_CODE = "0";

    public static final String LANGUAGE_BEAN = "LANGUAGE_BEAN";

    public static final String LANGUAGE_HINDI = "LANGUAGE_HINDI";
    public static final String LANGUAGE_ENGLISH = "LANGUAGE_ENGLISH";

    public static final String RESP_KEY = "Resp";
    public static final String FACE_MATCHER = "facematchper";
    public static final String STOP_INTERVAL = "STOP_INTERVAL";
    public static final String COUNT = "count";
    public static final String VERIFYIPV = "VERIFYIPV";
    public static final String LANGUAGE = "consentlang";
    public static final String RESPONSE_JSON = "responseJson";
    public static final String MAX_DURATION = "MAX_DURATION";
    /**
     * Numeric vendor ids kept next to the matching device label strings below.
     */
    public static final int MANTRA_VENDOR_ID = 11279;
    public static final int MORPHO_VENDOR_ID = 1947;
    public static final String MANTRA_DEVICE = "MANTRA";
    public static final String MORPHO_DEVICE = "MORPHO";

    public static final String SCRIPT = "script";
    public static final String SCRIPT_RESULT = "scriptresult";

    /**
     * Request codes should stay distinct from each other and from the camera permission code 1888
     * in BaseActivity so that results can be told apart.
     */
    public static final int NSDL_REQUEST_CODE = 100;
    public static final String PID_OPTIONS = "PID_OPTIONS";
    public static final String DEVICE_NOT_READY = "720";
    public static final String OPEN_FROM_MOB = "openFromMobile";
    public static final String TRXN_NO = "trxnno";

    public static final String NSDL_PACKAGE_NAME = "com.nsdl.egov.sdkEsignAuth";
    public static final String ACTION_ESIGN_RESP = "com.nsdl.egov.esign.rdservice.fp.CAPTURE";
    public static final String CAPTURE_ACTION = "in.gov.uidai.rdservice.fp.CAPTURE";
    public static final String MORPHO_RDSERVICE = "com.scl.rdservice";
    public static final String MANTRA_RDSERVICE = "com.mantra.rdservice";
    public static final String IS_MANTRA_REGISTERED = "isMantraRegistered";
    public static final String IS_MORPHO_REGISTERED = "isMorphoRegistered";
    public static final String DEVICE_INFO_ACTION = "in.gov.uidai.rdservice.fp.INFO";

    /**
     * Parameter names of the device-details post built in BaseActivity.getDeviceParams, together
     * with USER_ID.
     */
    public static final String ACTION = "cmdAction";
    public static final String DEVICE_ID = "deviceId";
    public static final String SESSION_ID = "sessionId";
    public static final String APP_VERSION = "appVersion";
    public static final String OS_VERSION = "osVersion";
    public static final String SERVER_REG_ID = "serverRegID";


    public static final String VIDEO ="video";
    public static final String MEDIA_DATA = "MEDIA_DATA";


    public static final int CROP_IMAGE_REQUEST_CODE = 112;

    public static final String LANG_SPOKEN = "lang";

    // Production and Pre-production
    public static final String PRODUCTION = "_PROD";
    public static final String PRE_PRODUCTION = "_PREPROD";


}
