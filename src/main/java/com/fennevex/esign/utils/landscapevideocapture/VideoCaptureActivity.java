/*
 * Records video from the chosen camera while the script is shown, then returns the file's content
 * to the caller. onCreate reads the configuration, language bean and output name from the intent,
 * shows the script and opens the camera, and surfaceCreated starts the preview. One button toggles
 * startRecording and stopRecording, and reaching the maximum duration also stops. releaseRecorder
 * clears the recorder and timer and relocks the shared camera, which onDestroy releases. The
 * result carries languageBean.getUpload_btn_utl() and the Base64 video.
 */
package com.fennevex.esign.utils.landscapevideocapture;

import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fennevex.esign.Constants;
import com.fennevex.esign.R;
import com.fennevex.esign.ipv.LanguageBean;
import com.fennevex.esign.utils.landscapevideocapture.configuration.CaptureConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Records the IPV video: the camera preview, the script to read aloud and a record/stop button.
 * When recording stops it returns the bean's upload function and the video in Base64.
 */
public class VideoCaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback,
        MediaRecorder.OnInfoListener, View.OnClickListener {

    /**
     * Intent extra keys read in onCreate. Callers must supply a CaptureConfiguration under the
     * first, because startRecording reads it.
     */
    public static final String EXTRA_CAPTURE_CONFIGURATION = "com.fennevex.esign.extracaptureconfiguration";
    public static final String EXTRA_OUTPUT_FILENAME = "com.fennevex.esign.extraoutputfilename";
    public static final String EXTRA_FRONT_FACING_CAMERA = "com.fennevex.esign.extracamerafacing";
    private static final String TAG = "VideoCaptureActivity";

    private CaptureConfiguration configuration;
    private LanguageBean languageBean;
    private File videoFile;
    private Camera camera;
    private MediaRecorder recorder;
    private SurfaceView preview;
    private TextView timerView;
    private Button recordButton;
    private final Handler handler = new Handler();
    /**
     * The elapsedRealtime value when recording began. It is set only when the timer is shown.
     */
    private long startTime;

    /**
     * Reposts itself each second until releaseRecorder removes it. For example, 125 s elapsed
     * gives 125/60 = 2 and 125%60 = 5, shown as 02:05.
     */
    private final Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            long seconds = (SystemClock.elapsedRealtime() - startTime) / 1000;
            timerView.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_capture);
        configuration = (CaptureConfiguration) getIntent().getSerializableExtra(EXTRA_CAPTURE_CONFIGURATION);
        languageBean = (LanguageBean) getIntent().getSerializableExtra(Constants.LANGUAGE_BEAN);
        // Stored in the app's own external Movies folder, named from the output-name extra plus
        // .mp4.
        videoFile = new File(getExternalFilesDir(Environment.DIRECTORY_MOVIES),
                getIntent().getStringExtra(EXTRA_OUTPUT_FILENAME) + ".mp4");

        StringBuilder script = new StringBuilder();
        // Each entry adds its language line, its script and a blank line, and trim drops the
        // trailing blank lines. A null list leaves the view empty.
        if (languageBean.getScriptData() != null) {
            for (LanguageBean.ScriptData data : languageBean.getScriptData()) {
                script.append(data.getLanguage()).append('\n').append(data.getScript()).append("\n\n");
            }
        }
        ((TextView) findViewById(R.id.videocapture_script_tv)).setText(script.toString().trim());
        timerView = findViewById(R.id.videocapture_timer_tv);
        recordButton = findViewById(R.id.videocapture_record_btn);
        recordButton.setOnClickListener(this);
        preview = findViewById(R.id.videocapture_preview_sv);
        preview.getHolder().addCallback(this);
        // The camera is opened here, before the surface exists. surfaceCreated attaches the
        // preview once the holder is ready.
        camera = Camera.open(findCamera(getIntent().getBooleanExtra(EXTRA_FRONT_FACING_CAMERA, false)));
    }

    /**
     * Returns the first camera with the requested facing, or id 0 when none matches. For example,
     * a device with only a back camera records from it even when front was asked for.
     */
    private int findCamera(boolean frontFacing) {
        int facing = frontFacing ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        return 0;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "Unable to show the camera preview", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onClick(View v) {
        // A non-null recorder means a recording is running, so the same button both starts and
        // stops.
        if (recorder == null) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    private void startRecording() {
        // The camera must be unlocked before MediaRecorder can take it over. releaseRecorder locks
        // it again.
        camera.unlock();
        recorder = new MediaRecorder();
        recorder.setCamera(camera);
        // The sources must be set before the output format, and the format before the encoders,
        // size and bit rate. MediaRecorder throws IllegalStateException if this order changes.
        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setVideoSize(configuration.getVideoWidth(), configuration.getVideoHeight());
        recorder.setVideoEncodingBitRate(configuration.getVideoBitRate());
        // Converts seconds to milliseconds, so 60 gives 60000. Zero or a negative value leaves the
        // length unlimited.
        recorder.setMaxDuration(configuration.getMaxDurationSeconds() * 1000);
        recorder.setOnInfoListener(this);
        recorder.setOutputFile(videoFile.getAbsolutePath());
        recorder.setPreviewDisplay(preview.getHolder().getSurface());
        try {
            // If prepare fails, the recorder is released and the camera relocked. The button keeps
            // its start label, so the user can try again.
            recorder.prepare();
        } catch (IOException e) {
            Log.e(TAG, "Unable to prepare the recorder", e);
            releaseRecorder();
            return;
        }
        recorder.start();
        recordButton.setText(R.string.stop_recording);
        if (configuration.isShowRecordingTime()) {
            startTime = SystemClock.elapsedRealtime();
            timerView.setVisibility(View.VISIBLE);
            handler.post(timerTick);
        }
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Reaching the configured limit ends the recording the same way as pressing the button.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            stopRecording();
        }
    }

    private void stopRecording() {
        // stop finalises the MP4 file, and the file is read only after the recorder is released.
        recorder.stop();
        releaseRecorder();
        try {
            String video = Base64.encodeToString(readFile(videoFile), Base64.NO_WRAP);
            setResult(RESULT_OK, new Intent()
                    .putExtra(Constants.UPLOAD_URL, languageBean.getUpload_btn_utl())
                    .putExtra(Constants.MEDIA_DATA, "('" + video + "')"));
        } catch (IOException e) {
            Log.e(TAG, "Unable to read the recorded video", e);
            // If the file cannot be read, the caller gets RESULT_CANCELED with no data.
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private void releaseRecorder() {
        // Always stops the timer. The recorder part is skipped when nothing is recording, so a
        // second call, as back followed by onDestroy makes, has no further effect.
        handler.removeCallbacks(timerTick);
        if (recorder != null) {
            recorder.release();
            recorder = null;
            camera.lock();
        }
    }

    private static byte[] readFile(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            // Reads until read returns -1, so the whole file ends up in memory.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        }
        return out.toByteArray();
    }

    @Override
    public void onBackPressed() {
        // A running recording is dropped: the recorder is released without stop, and the caller
        // gets RESULT_CANCELED.
        releaseRecorder();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseRecorder();
        // The camera opened in onCreate is released only here, after releaseRecorder has relocked
        // it.
        camera.release();
    }
}
