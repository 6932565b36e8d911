/*
 * Covers the in-person video flow. requestForIPV receives a JSON config, and once the needed
 * permissions are held the host starts the capture activity with a configuration whose maximum
 * duration comes from maxVideo. That activity opens the front camera, shows each script text, and
 * finishes on the second record click. The host then base64-encodes the recorded file into a call
 * to the page function named in upload_btn_utl. Leaving early sends nothing, and without
 * permissions an alert leads to a permission request.
 */
package com.fennevex.esign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.widget.TextView;

import com.fennevex.esign.utils.landscapevideocapture.VideoCaptureActivity;
import com.fennevex.esign.utils.landscapevideocapture.configuration.CaptureConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

public class VideoCaptureTest extends AppTest {

    /**
     * maxVideo 30000 becomes a 30 second limit, so it is read as milliseconds; upload_btn_utl
     * names the page function that receives the video.
     */
    private static final String IPV = "{\"maxVideo\":\"30000\",\"stopInterval\":\"5000\",\"trxnno\":\"IPV-9\","
            + "\"upload_btn_utl\":\"javascript:uploadVideo\",\"scriptData\":[{\"language\":\"English\","
            + "\"script\":\"I agree to sign this document.\"},{\"language\":\"Hindi\",\"script\":\"Main sahmat hoon.\"}]}";

    /**
     * Grants audio and storage permission before the request, so the host starts the capture
     * instead of showing the permission alert.
     */
    private ShadowActivity.IntentForResult requestIpv() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch(hostIntent());
        page().requestForIPV(IPV);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void theRecordedVideoGoesToThePagesUploadFunction() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera 0 faces back and camera 1 faces front; the activity is expected to open id 1.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        ShadowActivity.IntentForResult request = requestIpv();
        // Only the low 16 bits are compared, because a request started through a support fragment
        // carries the fragment index in the bits above them.
        assertEquals(2911, request.requestCode & 0xffff);
        assertEquals(30, ((CaptureConfiguration) request.intent.getSerializableExtra(VideoCaptureActivity.EXTRA_CAPTURE_CONFIGURATION)).getMaxDurationSeconds());

        Activity capture = Robolectric.buildActivity(VideoCaptureActivity.class, request.intent).setup().get();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        String script = ((TextView) capture.findViewById(R.id.videocapture_script_tv)).getText().toString();
        assertTrue(script.contains("I agree to sign this document.") && script.contains("Main sahmat hoon."));
        capture.findViewById(R.id.videocapture_record_btn).performClick();
        // Written between the two clicks under the output name the host chose plus .mp4, in the
        // activity's movies folder; the host must send back exactly these bytes.
        byte[] video = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', -7, 3};
        Files.write(new File(capture.getExternalFilesDir(Environment.DIRECTORY_MOVIES),
                request.intent.getStringExtra(VideoCaptureActivity.EXTRA_OUTPUT_FILENAME) + ".mp4").toPath(), video);
        capture.findViewById(R.id.videocapture_record_btn).performClick();

        assertTrue(capture.isFinishing());
        shadowOf(activity).receiveResult(request.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertEquals("javascript:uploadVideo('" + Base64.encodeToString(video, Base64.NO_WRAP) + "')", web().getLastLoadedUrl());
    }

    @Test
    public void backBeforeTheEndSendsNothing() {
        ShadowActivity.IntentForResult request = requestIpv();
        String loaded = web().getLastLoadedUrl();
        Activity capture = Robolectric.buildActivity(VideoCaptureActivity.class, request.intent).setup().get();
        capture.findViewById(R.id.videocapture_record_btn).performClick();
        // Back while recording is expected to cancel, and the host must load nothing new for a
        // cancelled result.
        capture.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
        shadowOf(activity).receiveResult(request.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertEquals(loaded, web().getLastLoadedUrl());
    }

    @Test
    public void withoutPermissionsTheAlertAsksForThem() {
        launch(hostIntent());
        page().requestForIPV(IPV);
        // Without permissions no capture starts; the positive button of the shown alert asks for
        // permissions, camera and audio among them.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        ((AlertDialog) shownDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)));
    }
}
