/*
 * Exercises the fingerprint registration screen, which opens when the page calls
 * redirectToRegister with two option strings. The screen follows USB broadcasts and the permission
 * reply to show which device is attached and to enable the capture button. It asks the vendor's RD
 * service app for device info or a capture, and offers that app's store page when it is not
 * installed. It shows success or failure for the PID XML that comes back, and after a successful
 * capture it returns to the web screen after a delay and passes the PID XML to the page.
 */
package com.fennevex.esign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennevex.esign.registration.RegistrationFragment;
import com.fennevex.esign.registration.WebRegisterFragment;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class RegistrationTest extends AppTest {

    /**
     * First options string passed to redirectToRegister; aGoodCaptureGoesBackToThePage expects it
     * unchanged as the PID options extra of the capture intent.
     */
    private static final String MANTRA_OPTIONS = "<PidOptions ver=\"1.0\"><Opts fCount=\"1\" env=\"P\"/></PidOptions>";
    /**
     * Root view of the registration fragment, set by openRegistration; every helper below reads
     * from it, so each test must call openRegistration first.
     */
    private View screen;

    /**
     * UsbDevice has no public constructor, so a shadow instance is made and its private name,
     * vendor and product fields are set by reflection; the vendor ID decides which RD service
     * package the screen targets.
     */
    private static UsbDevice device(int vendorId, int productId) {
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(device, "mVendorId", vendorId);
        ReflectionHelpers.setField(device, "mProductId", productId);
        return device;
    }

    /**
     * Registers the device with the shadow UsbManager as already permitted, so it is present
     * before the screen opens.
     */
    private static void attach(UsbDevice device) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
    }

    /**
     * Installing a package with this name makes the RD service app present; without it, a capture
     * click shows the install dialog instead of starting an activity.
     */
    private static void installRdService(String packageName) {
        PackageInfo rdService = new PackageInfo();
        rdService.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(rdService);
    }

    private void openRegistration() {
        launch(hostIntent());
        page().redirectToRegister(MANTRA_OPTIONS, "<PidOptions morpho/>");
        RegistrationFragment fragment = (RegistrationFragment) visible();
        screen = fragment.getView();
    }

    private String data() {
        return ((TextView) screen.findViewById(R.id.dataTextView)).getText().toString().trim();
    }

    private TextView message() {
        return screen.findViewById(R.id.messageTextView);
    }

    private Button capture() {
        return screen.findViewById(R.id.captureBtn);
    }

    /**
     * Sends the action with the device and the permission flag as extras, as the system would,
     * then idles so the screen's receiver has updated the views before the asserts run.
     */
    private void broadcast(String action, UsbDevice device, boolean granted) {
        activity.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        idle();
    }

    @Test
    public void usbAttachPermissionAndDetach() {
        openRegistration();
        assertEquals("Please attach the USB Device!", data());
        assertFalse(capture().isEnabled());

        // 4101 is the product ID that the status text echoes back.
        UsbDevice mantra = device(Constants.MANTRA_VENDOR_ID, 4101);
        installRdService(Constants.MANTRA_RDSERVICE);
        // getUsbPermission is the app's own action for the permission reply; with false, capture
        // stays disabled.
        broadcast("getUsbPermission", mantra, false);
        assertEquals("Please allow to access the USB Device!", data());
        assertFalse(capture().isEnabled());

        broadcast("getUsbPermission", mantra, true);
        assertEquals("The attached device is MANTRA Product Id is 4101", data());
        assertTrue(capture().isEnabled());
        // Once permission is granted, the screen asks the RD service for device info straight
        // away.
        ShadowActivity.IntentForResult info = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Constants.DEVICE_INFO_ACTION, info.intent.getAction());
        assertEquals(Constants.MANTRA_RDSERVICE, info.intent.getPackage());

        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, mantra, false);
        assertEquals("Please attach the USB Device!", data());
        assertFalse(capture().isEnabled());
    }

    @Test
    public void aMissingRdServiceOffersItsStorePage() {
        // The device is attached and permitted before the screen opens, but no RD service is
        // installed, so capture must not start any activity.
        attach(device(Constants.MORPHO_VENDOR_ID, 71));
        openRegistration();
        assertEquals("The attached device is MORPHO Product Id is 71", data());
        capture().performClick();
        AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.register_morpho_client_msg), shadowOf(install).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The positive button opens the market page of the missing RD service.
        install.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=" + Constants.MORPHO_RDSERVICE, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aGoodCaptureGoesBackToThePage() {
        attach(device(Constants.MANTRA_VENDOR_ID, 4101));
        installRdService(Constants.MANTRA_RDSERVICE);
        openRegistration();
        capture().performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Constants.CAPTURE_ACTION, request.intent.getAction());
        assertEquals(Constants.MANTRA_RDSERVICE, request.intent.getPackage());
        assertEquals(MANTRA_OPTIONS, request.intent.getStringExtra(Constants.PID_OPTIONS));

        String pid = "<PidData><Resp errCode=\"0\" errInfo=\"Success\" fCount=\"1\"/><Data type=\"X\">c2lnbmVk</Data></PidData>";
        // errCode 0 is the success case, and the same PID XML must later reach the page unchanged.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("PID_DATA", pid));
        assertEquals(activity.getString(R.string.scanning_success), message().getText().toString());
        assertEquals(activity.getColor(R.color.green_500), message().getCurrentTextColor());
        ImageView image = screen.findViewById(R.id.fingerPrintImageView);
        assertEquals(R.drawable.fingerprintblue, shadowOf(image.getDrawable()).getCreatedFromResId());

        // Advancing the clock two seconds runs the delayed switch back to the web screen, after
        // which Common.XMLData is expected to be empty.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(visible() instanceof WebRegisterFragment);
        assertEquals("javascript:(function() {Mob_Resp_Mantra('" + pid + "');})()", web().getLastLoadedUrl());
        assertEquals("", Common.XMLData);
    }

    /**
     * Clicks capture and answers the started intent with the given result code and PID_DATA, which
     * may be null.
     */
    private void captureReply(int resultCode, String pid) {
        capture().performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, resultCode, new Intent().putExtra("PID_DATA", pid));
    }

    @Test
    public void failedCapturesSaySo() {
        UsbDevice mantra = device(Constants.MANTRA_VENDOR_ID, 4101);
        attach(mantra);
        installRdService(Constants.MANTRA_RDSERVICE);
        openRegistration();
        // A non-zero errCode shows the scanning error in red, toasts errInfo and opens a dialog
        // that a later attach broadcast dismisses.
        captureReply(Activity.RESULT_OK, "<PidData><Resp errCode=\"730\" errInfo=\"Capture timed out\"/></PidData>");
        assertEquals(activity.getString(R.string.scanning_error), message().getText().toString());
        assertEquals(activity.getColor(R.color.nj_red), message().getCurrentTextColor());
        assertEquals("Capture timed out", ShadowToast.getTextOfLatestToast());
        Dialog attachDevice = ShadowDialog.getLatestDialog();
        assertTrue(attachDevice.isShowing());
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, mantra, false);
        assertFalse(attachDevice.isShowing());

        // Truncated XML that cannot be parsed gives the PID error text instead of the scanning
        // error.
        captureReply(Activity.RESULT_OK, "<PidData><Resp");
        assertEquals(activity.getString(R.string.pid_error), message().getText().toString());
        // The text is cleared so the next assert proves that the cancelled reply set the message
        // itself.
        message().setText("");
        captureReply(Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.scanning_error), message().getText().toString());
    }

    @Test
    public void deviceInfoEnablesCapture() {
        UsbDevice mantra = device(Constants.MANTRA_VENDOR_ID, 4101);
        attach(mantra);
        installRdService(Constants.MANTRA_RDSERVICE);
        openRegistration();
        // Detaching first disables capture, so only the device info reply can enable it again.
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, mantra, false);
        screen.findViewById(R.id.deviceInfoBtn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Constants.DEVICE_INFO_ACTION, request.intent.getAction());
        // A device info reply with errCode 0 is what enables capture.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("DEVICE_INFO",
                "<DeviceInfo dpId=\"MANTRA.MSIPL\"><Resp errCode=\"0\" errInfo=\"Ready\"/></DeviceInfo>"));
        assertTrue(capture().isEnabled());
    }
}
