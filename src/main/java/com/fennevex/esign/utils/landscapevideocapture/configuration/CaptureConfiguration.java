/*
 * Carries recording settings from the caller to VideoCaptureActivity inside an intent extra, which
 * is why it is Serializable. Values are set only through Builder. The resolution and quality enums
 * supply width, height and bit rate, while maxDuration and showRecordingTime are optional and
 * default to 0 and false.
 */
package com.fennevex.esign.utils.landscapevideocapture.configuration;

import java.io.Serializable;

/**
 * How VideoCaptureActivity records: video size, bit rate, maximum duration in seconds and whether
 * the recording time is shown.
 */
public class CaptureConfiguration implements Serializable {

    private int videoWidth;
    private int videoHeight;
    private int videoBitRate;
    private int maxDurationSeconds;
    private boolean showRecordingTime;

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoBitRate() {
        return videoBitRate;
    }

    public int getMaxDurationSeconds() {
        return maxDurationSeconds;
    }

    public boolean isShowRecordingTime() {
        return showRecordingTime;
    }

    public static class Builder {

        /**
         * The builder fills this one instance, and build returns that same object, so builder
         * calls made after build still change it.
         */
        private final CaptureConfiguration configuration = new CaptureConfiguration();

        public Builder(PredefinedCaptureConfigurations.CaptureResolution resolution,
                       PredefinedCaptureConfigurations.CaptureQuality quality) {
            configuration.videoWidth = resolution.width;
            configuration.videoHeight = resolution.height;
            configuration.videoBitRate = quality.bitRate;
        }

        /**
         * Seconds. VideoCaptureActivity multiplies this by 1000 for the recorder.
         */
        public Builder maxDuration(int seconds) {
            configuration.maxDurationSeconds = seconds;
            return this;
        }

        public Builder showRecordingTime() {
            configuration.showRecordingTime = true;
            return this;
        }

        public CaptureConfiguration build() {
            return configuration;
        }
    }
}
