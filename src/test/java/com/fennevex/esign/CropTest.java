/*
 * Checks the crop round trip. The page hands a base64 PNG to the bridge, and the app starts the
 * crop screen with it. A drag on the image selects a region, and the crop button stores the
 * cut-out as base64 in Common.CropImageResponseData. On resume the host replays that value into
 * the page once, as a javascript: URL, and does not send it again after the page has moved on.
 */
package com.fennevex.esign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.fennevex.esign.registration.WebRegisterFragment;
import com.fennevex.esign.utils.cropper.CropMainActivity;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CropTest extends AppTest {

    /**
     * Sends one touch at the x,y pair stored at points[index] and points[index + 1], so the flat
     * array holds pairs; both event times are the current uptime because only the action and
     * position matter here.
     */
    private static void touch(ImageView view, int action, float[] points, int index) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, points[index], points[index + 1], 0));
    }

    @Test
    public void theDraggedPartGoesBackToThePage() {
        // A solid 200x100 image, so a 100 by 60 selection must come back exactly 100x60.
        Bitmap image = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        String base64 = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        launch(hostIntent());
        page().cropMobileImage(base64);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CropMainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(base64, started.getStringExtra("ReqCropImage"));

        Activity crop = Robolectric.buildActivity(CropMainActivity.class, started).setup().get();
        ImageView view = crop.findViewById(R.id.cropImageView);
        // Bitmap coordinates of the drag, from (20,10) to (120,70), which is a 100 by 60 region;
        // mapPoints rewrites them in place into view coordinates using the matrix the view draws
        // with.
        float[] corners = {20, 10, 120, 70};
        Matrix onScreen = view.getImageMatrix();
        onScreen.mapPoints(corners);
        touch(view, MotionEvent.ACTION_DOWN, corners, 0);
        touch(view, MotionEvent.ACTION_MOVE, corners, 2);
        touch(view, MotionEvent.ACTION_UP, corners, 2);
        crop.findViewById(R.id.cropBtn).performClick();
        assertTrue(crop.isFinishing());
        String part = Common.CropImageResponseData;
        byte[] bytes = Base64.decode(part, Base64.DEFAULT);
        Bitmap cropped = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(100, cropped.getWidth());
        assertEquals(60, cropped.getHeight());

        // The crop result reaches the page only on resume; after the page loads about:blank a
        // second resume must not resend it, so the stored result is delivered once.
        controller.pause().resume();
        assertEquals("javascript:(function() {responseMobileCropImage('" + part + "');})()", web().getLastLoadedUrl());
        WebRegisterFragment.webView.loadUrl("about:blank");
        controller.pause().resume();
        assertEquals("about:blank", web().getLastLoadedUrl());
    }
}
