/*
 * Named presets for CaptureConfiguration.Builder: one resolution of 640 by 360 pixels and one
 * quality of 2,000,000 bits per second. The fields are package-private, so code outside this
 * package cannot read them.
 */
package com.fennevex.esign.utils.landscapevideocapture.configuration;

public class PredefinedCaptureConfigurations {

    public enum CaptureResolution {
        RES_360P(640, 360);

        final int width;
        final int height;

        CaptureResolution(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public enum CaptureQuality {
        HIGH(2000000);

        /** Video bit rate in bits per second. */
        final int bitRate;

        CaptureQuality(int bitRate) {
            this.bitRate = bitRate;
        }
    }
}
