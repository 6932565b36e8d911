/*
 * A dialog with no title bar whose content is built in code, not from a layout: a centred vertical
 * column with the attach-device picture above the attach-device text.
 */
package com.fennevex.esign.registration.dialogutils;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennevex.esign.R;

/**
 * Asks the user to attach the fingerprint device.
 */
public class DeviceAttachDialog extends Dialog {

    public DeviceAttachDialog(Context context) {
        super(context);
        // Must come before setContentView, because Android throws when a window feature is
        // requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // Padding is in raw pixels, not dp, so it looks smaller on denser screens.
        layout.setPadding(32, 32, 32, 32);
        ImageView image = new ImageView(context);
        image.setImageResource(R.drawable.attachdevice);
        layout.addView(image);
        TextView text = new TextView(context);
        text.setText(R.string.attach_device);
        text.setGravity(Gravity.CENTER);
        layout.addView(text);
        setContentView(layout);
    }
}
