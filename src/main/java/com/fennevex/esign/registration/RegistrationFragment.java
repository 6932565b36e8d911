/*
 * Finds a supported fingerprint scanner on USB, gets permission to use it, and drives the vendor's
 * RD service app through intents. Request 1 fetches device info and request 2 captures a
 * fingerprint. vendor_id is the shared state that picks both the app package and the PID options.
 * It is set either by scanning the devices already connected when the view is created or by a
 * granted permission broadcast. Each reply is XML, and parseXMLResponse reads the Resp error code
 * to show a failure or, after a successful capture, leave the screen two seconds later.
 */
package com.fennevex.esign.registration;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennevex.esign.BaseFragment;
import com.fennevex.esign.Common;
import com.fennevex.esign.Constants;
import com.fennevex.esign.R;
import com.fennevex.esign.registration.dialogutils.DeviceAttachDialog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/*
 * This fragment includes all the finger print device
 * operations.
 */

public class RegistrationFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Obtained in initViews and used both to list connected devices and to request permission.
     */
    private UsbManager mUsbManager;
    /**
     * Keeps its default until a supported device is found or permission is granted. While it
     * matches neither vendor constant, checkManagementClient returns false and no RD intent is
     * sent.
     */
    private int vendor_id;
    DeviceAttachDialog deviceAttachDialog;
    /**
     * Kept across onCreateView calls, so the layout is inflated and the receiver registered only
     * on the first call.
     */
    private View rootView;
    protected Button captureBtn, deviceInfoBtn;
    private TextView dataTextView, messageTextView;
    protected ImageView fingerPrintImage;
    PendingIntent mPermissionIntent;
    /**
     * The same string is the PendingIntent's action and an action in the receiver's filter, which
     * is what routes the permission answer back here.
     */
    String ACTION_USB_PERMISSION = "getUsbPermission";

    /**
     * One receiver handles three broadcasts. A scanner's attach event requests permission. The answer
     * returns as ACTION_USB_PERMISSION through mPermissionIntent, and only a granted answer sets
     * vendor_id, which then selects the RD service package.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Read for every action, but only the permission and attach branches use it.
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks on the anonymous receiver, because this inside it refers to the receiver,
                // not the fragment.
                synchronized (this) {
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // Only a granted answer changes vendor_id, and device info is then
                        // requested right away.
                        vendor_id = usbDevice.getVendorId();
                        setDeviceDetails(usbDevice);
                        captureBtn.setEnabled(true);
                        getDeviceInfo();
                    } else {
                        // A denial keeps whatever vendor_id was set before.
                        dataTextView.setText("Please allow to access the USB Device!");
                        captureBtn.setEnabled(false);
                    }
                }
            }

            // A detach only disables capture and resets the text. vendor_id keeps the old vendor,
            // so Device Info still targets that vendor's app.
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                synchronized (this) {
                    dataTextView.setText("Please attach the USB Device!");
                    captureBtn.setEnabled(false);
                }
            }

            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                synchronized (this) {
                    // Devices from other vendors get no permission request, but the attach dialog
                    // is still dismissed.
                    if (usbDevice.getVendorId() == Constants.MANTRA_VENDOR_ID || usbDevice.getVendorId() == Constants.MORPHO_VENDOR_ID) {
                        mUsbManager.requestPermission(usbDevice, mPermissionIntent);
                    }
                    dismissDeviceAttachDialog();
                }
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Common.setCurrentview("Registration");
        // The first call builds the view, registers the USB receiver and looks for a scanner that
        // is already plugged in.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_registration, container, false);
            initViews(rootView);
            setListeners();
            checkAttachedDevice();
        } else {
            // A reused view still belongs to its old container, and Android will not add a view
            // that already has a parent, so it is detached first.
            try {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            } catch (Exception e) {
                // If the old parent is gone, getParent returns null and the call throws; the
                // exception is printed and the view is returned as it is.
                e.printStackTrace();
            }
        }
        return rootView;
    }

    private void initViews(View rootView) {
        Common.getCurrentview();
        dataTextView = rootView.findViewById(R.id.dataTextView);
        messageTextView = rootView.findViewById(R.id.messageTextView);
        messageTextView.setVisibility(View.GONE);
        fingerPrintImage = rootView.findViewById(R.id.fingerPrintImageView);
        deviceInfoBtn = rootView.findViewById(R.id.deviceInfoBtn);
        captureBtn = rootView.findViewById(R.id.captureBtn);
        deviceAttachDialog = new DeviceAttachDialog(getActivity());
        // Capture stays disabled until a supported scanner is found or permission is granted.
        captureBtn.setEnabled(false);
        dataTextView.setText("Please attach the USB Device!");

        // Must be set before checkAttachedDevice runs, because that method calls getDeviceList on
        // it.
        mUsbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
        // The broadcast carries ACTION_USB_PERMISSION, so the permission result reaches
        // usbReceiver through this filter.
        mPermissionIntent = PendingIntent.getBroadcast(getActivity(), 0, new Intent(
                ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.EXTRA_PERMISSION_GRANTED);
        filter.addAction(ACTION_USB_PERMISSION);
        // Registered on the activity, so it must be unregistered there too; onDestroy does that.
        getActivity().registerReceiver(usbReceiver, filter);
    }

    private void setListeners() {
        deviceInfoBtn.setOnClickListener(this);
        captureBtn.setOnClickListener(this);
    }

    @SuppressLint("NewApi")
    private void checkAttachedDevice() {
        // Catches scanners that were plugged in before this receiver was registered, whose attach
        // broadcast has already passed.
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        // No permission is requested here. If several supported devices are connected, the last
        // one the map yields wins.
        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            if (device.getVendorId() == Constants.MANTRA_VENDOR_ID || device.getVendorId() == Constants.MORPHO_VENDOR_ID) {
                vendor_id = device.getVendorId();
                setDeviceDetails(device);
                // Unlike the permission path, this does not call getDeviceInfo.
                captureBtn.setEnabled(true);
            }
        }
    }

    /**
     * vendor_id must be set before this call. Any value other than MANTRA_VENDOR_ID is shown as MORPHO and
     * leaves Common.isMantra false.
     */
    private void setDeviceDetails(UsbDevice device) {
        Common.isMantra = vendor_id == Constants.MANTRA_VENDOR_ID;
        final String device_data = vendor_id == Constants.MANTRA_VENDOR_ID ? "MANTRA" : "MORPHO";
        // The product id shown is the raw USB value from the device.
        dataTextView.setText(" The attached device is " + device_data + " Product Id is " + device.getProductId());
    }

    private void getDeviceInfo() {
        // Hides any earlier scan message and resets the image before querying.
        messageTextView.setVisibility(View.GONE);
        fingerPrintImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.fingerprint));
        // If the vendor's app is missing, checkManagementClient has already shown the install
        // dialog and nothing is sent.
        if (checkManagementClient()) {
            try {
                Intent intent = new Intent();
                intent.setAction("in.gov.uidai.rdservice.fp.INFO");
                // The package pins the INFO action to the attached vendor's app. With neither
                // vendor set this line is not reached, because checkManagementClient returned
                // false.
                if (vendor_id == Constants.MORPHO_VENDOR_ID) {
                    intent.setPackage("com.scl.rdservice");
                } else if (vendor_id == Constants.MANTRA_VENDOR_ID) {
                    intent.setPackage("com.mantra.rdservice");
                }
                // Request code 1 routes the reply to case 1 of onActivityResult.
                startActivityForResult(intent, 1);
            } catch (Exception e) {
                // Reached when no activity handles the intent, because startActivityForResult then
                // throws ActivityNotFoundException.
                Common.showalert(String.format(getActivity().getString(R.string.rdService_error_msg), getActivity().getString(R.string.note_contain_1)), getActivity());
            }
        }
    }

    private void captureFingerPrint() {
        messageTextView.setVisibility(View.VISIBLE);
        if (checkManagementClient()) {
            try {
                // Any vendor other than Mantra gets the Morpho PID options.
                String pidOptions = vendor_id == Constants.MANTRA_VENDOR_ID ? Common.MANTRA_PID_DATA : Common.MORPHO_PID_DATA;
                // With null options nothing is sent, and the message view made visible above stays
                // visible.
                if (pidOptions != null) {
                    Intent intent = new Intent();
                    if (vendor_id == Constants.MORPHO_VENDOR_ID) {
                        intent.setPackage("com.scl.rdservice");
                    } else if (vendor_id == Constants.MANTRA_VENDOR_ID) {
                        intent.setPackage("com.mantra.rdservice");
                    }
                    intent.setAction("in.gov.uidai.rdservice.fp.CAPTURE");
                    intent.putExtra("PID_OPTIONS", pidOptions);
                    // Request code 2 routes the PID XML to case 2 of onActivityResult.
                    startActivityForResult(intent, 2);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The message view shown at the start is hidden again before the alert appears.
                messageTextView.setVisibility(View.GONE);
                Common.showalert(String.format(getActivity().getString(R.string.rdService_error_msg), getActivity().getString(R.string.note_contain_1)), getActivity());
            }
        }
    }

    private void showDeviceAttachDialog() {
        // The guard stops a second scan error from showing the dialog twice.
        if (!deviceAttachDialog.isShowing())
            deviceAttachDialog.show();
    }

    private void dismissDeviceAttachDialog() {
        // Called on every attach broadcast, so it must cope with the dialog not being shown.
        if (deviceAttachDialog != null && deviceAttachDialog.isShowing())
            deviceAttachDialog.dismiss();
    }

    private boolean checkManagementClient() {
        // Maps vendor_id to its RD app package and its install message.
        if (vendor_id == Constants.MANTRA_VENDOR_ID) {
            return checkManagementClient("com.mantra.rdservice", getString(R.string.register_matra_client_msg));
        } else if (vendor_id == Constants.MORPHO_VENDOR_ID) {
            return checkManagementClient("com.scl.rdservice", getString(R.string.register_morpho_client_msg));
        }
        // An unknown vendor returns false with no dialog, so Device Info and Capture do nothing.
        return false;
    }

    private boolean checkManagementClient(final String clientName, String errorMsg) {
        // clientName is the RD app's package name, passed to Common.isAppInstalled.
        boolean isInstalled = Common.isAppInstalled(getActivity(), clientName);
        if (isInstalled) {
            return isInstalled;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(errorMsg);
        // Not cancelable, so the user must pick Install or Cancel.
        builder.setCancelable(false);
        builder.setPositiveButton("Install", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // Opens the store for the same package that was checked.
                Common.redirectToStore(getActivity(), clientName);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }
        });
        builder.create();
        builder.show();
        // Returns before the user answers, so after installing the user must tap the button again.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in initViews, made on this instance's first
        // onCreateView.
        getActivity().unregisterReceiver(usbReceiver);
    }

    private void parseXMLResponse(String pidData, int requestCode) throws SAXException, IOException, ParserConfigurationException {
        // Encodes the string as UTF-8 bytes for the parser.
        InputStream is = new ByteArrayInputStream(pidData.getBytes(Charset.forName("UTF-8")));
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // The XML comes from another app; do not expand entity references
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.parse(is);
        doc.getDocumentElement().normalize();
        // Takes the first Resp element and reads its first attribute as the error code. If there
        // is no Resp, eElement is null and the exception reaches the catch in onActivityResult.
        NodeList nList = doc.getElementsByTagName("Resp");
        Node nNode = nList.item(0);
        Element eElement = (Element) nNode;
        NamedNodeMap attributes = eElement.getAttributes();
        Node n = attributes.item(0);
        String errCode = n.getNodeValue();
        // Any code other than the exact string 0 counts as an error, whichever request made the
        // call.
        if (!errCode.equals("0")) {
            messageTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.nj_red));
            messageTextView.setText(getActivity().getString(R.string.scanning_error));
            showDeviceAttachDialog();
            // The second attribute of Resp is shown as the toast text.
            Toast.makeText(getActivity(), attributes.item(1).getNodeValue(), Toast.LENGTH_LONG).show();
        } else if (requestCode == 2) {
            fingerPrintImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.fingerprintblue));
            messageTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.green_500));
            messageTextView.setText(getActivity().getString(R.string.scanning_success));
            // The Handler uses the calling thread's looper, so the back press runs on the UI
            // thread after 2000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The fragment may be detached during the delay; then getActivity is null and
                    // nothing happens.
                    if (getActivity() != null) {
                        Common.setCurrentview("Registration");
                        getActivity().onBackPressed();
                    }
                }
            }, 2 * 1000);
        }
    }

    @Override
    public void onClick(View v) {
        // Both buttons go through the same vendor checks, via getDeviceInfo or captureFingerPrint.
        switch (v.getId()) {
            case R.id.deviceInfoBtn:
                getDeviceInfo();
                break;

            case R.id.captureBtn:
                captureFingerPrint();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            case 1:
                // Needs both RESULT_OK and data; otherwise the reply is dropped without a message.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    try {
                        String result = data.getStringExtra("DEVICE_INFO");
                        String rdService = data.getStringExtra("RD_SERVICE_INFO");
                        String display = "";
                        if (rdService != null) {
                            display += "RD Service Info :\n" + rdService + "\n\n";
                        }
                        if (result != null) {
                            display += "Device Info :\n" + result;
                            // Capture is enabled only if parsing does not throw; a parse failure
                            // is logged instead.
                            parseXMLResponse(result, requestCode);
                            captureBtn.setEnabled(true);
                        }

                    } catch (Exception e) {
                        Log.e("Error", "Error while deserialze device info", e);
                    }
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // PID_DATA is read from the extras bundle. A missing bundle or key leaves
                        // the screen unchanged.
                        Bundle returnedParams = data.getExtras();
                        if (returnedParams != null) {
                            String result = returnedParams.getString("PID_DATA");
                            if (result != null) {
                                // Stored before parsing, so Common.XMLData holds the PID XML even
                                // when Resp reports an error.
                                Common.XMLData = result;
                                parseXMLResponse(result, requestCode);
                            }
                        }
                    } catch (Exception e) {
                        // Any parse failure shows pid_error rather than the scan error text.
                        messageTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.nj_red));
                        messageTextView.setText(getActivity().getString(R.string.pid_error));
                    }
                } else {
                    // A cancelled or failed capture shows the scanning error but does not open the
                    // attach dialog.
                    messageTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.nj_red));
                    messageTextView.setText(getActivity().getString(R.string.scanning_error));
                }

                break;
        }
    }

    /**
     * Both of these overrides are empty, so any response passed to this fragment is ignored.
     */
    @Override
    public void onFailure(int statusCode, String url) {

    }

    @Override
    public void onResponse(String url, String response) throws Exception {

    }
}
