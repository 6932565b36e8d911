/*
 * Decodes the Base64 image from the intent into a bitmap and shows it in CropImageView. The crop
 * button cuts out the selected area, encodes it as PNG in Base64, stores it in Common and closes
 * the screen. Input that decodes to no image ends the screen with a message.
 */
package com.fennevex.esign.utils.cropper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import com.fennevex.esign.Common;
import com.fennevex.esign.R;

import java.io.ByteArrayOutputStream;

/**
 * Crops the image that the page sent (extra ReqCropImage, in Base64). Crop puts the part inside
 * the rectangle, in Base64, into Common.CropImageResponseData; back leaves it empty.
 */
public class CropMainActivity extends AppCompatActivity {

    private Bitmap image;
    private CropImageView cropImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_main);
        cropImageView = findViewById(R.id.cropImageView);
        // A malformed Base64 string throws IllegalArgumentException here. Valid Base64 that is not
        // an image reaches the null check below.
        byte[] bytes = Base64.decode(getIntent().getStringExtra("ReqCropImage"), Base64.DEFAULT);
        image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (image == null) {
            Toast.makeText(this, R.string.crop_image_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // one image pixel a drawable pixel, whatever the screen's density
        image.setDensity(Bitmap.DENSITY_NONE);
        cropImageView.setImageBitmap(image);
        findViewById(R.id.cropBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crop();
            }
        });
    }

    private void crop() {
        Rect rect = cropImageView.getCropRect();
        if (rect.isEmpty()) {
            Toast.makeText(this, R.string.crop_select_area, Toast.LENGTH_SHORT).show();
            return;
        }
        // getCropRect has already clipped the rectangle to the image, so these bounds stay inside
        // the bitmap.
        Bitmap part = Bitmap.createBitmap(image, rect.left, rect.top, rect.width(), rect.height());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 has no effect.
        part.compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP keeps the string on one line, without the line breaks that DEFAULT inserts every
        // 76 characters.
        Common.CropImageResponseData = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        finish();
    }
}
