/*
 * Reuses the registration screen and its USB handling. On each start it hides the capture and
 * device-info buttons and shows a centered attach-device image instead.
 */
package com.fennevex.esign.registration;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RelativeLayout;

import com.fennevex.esign.Common;
import com.fennevex.esign.R;

/**
 * This fragment has been written for showing attach device screen.
 */
public class PreInstallationFragment extends RegistrationFragment implements View.OnClickListener {

    @Override
    public void onStart() {
        super.onStart();
        Common.setCurrentview("preInstallation");
        // These views already exist, because the parent's onCreateView runs before onStart.
        captureBtn.setVisibility(View.GONE);
        deviceInfoBtn.setVisibility(View.GONE);
        // The 280 height is in pixels, not dp, so its size on screen varies with display density.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 280);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        fingerPrintImage.setLayoutParams(params);
        fingerPrintImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.attachdevice));
    }

}
