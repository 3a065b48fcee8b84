/*
 * Records a short front-camera clip by handing the legacy Camera to MediaRecorder, trying MP4 with
 * H.264/AAC first and WebM with VP8/Vorbis second. start opens the camera, sets orientation and a
 * size near 480, attaches the preview target given earlier, unlocks the camera and starts a
 * recorder, then reports the file or an error through Callback. stop keeps the file and cancel
 * deletes it. Both end in releaseQuiet, which takes the camera back from the recorder and releases
 * it.
 */
package ru.cyrero.chat7ya;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Circular video recording: Camera1 + MediaRecorder. */
public class CircleRecorder {
    /**
     * Receives the outcome of start, called synchronously from inside it: onStarted with the
     * output file and whether WebM was used, or onError with a short reason or an exception
     * message.
     */
    public interface Callback {
        void onStarted(File file, boolean webm);

        void onError(String message);
    }

    private Camera camera;
    private MediaRecorder recorder;
    /**
     * Id of the opened camera; -1 until start picks one.
     */
    private int cameraId = -1;
    private SurfaceHolder previewHolder;
    private SurfaceTexture previewTexture;
    private File outFile;
    private boolean recording;
    private boolean webm;
    private int previewWidth;
    private int previewHeight;
    /**
     * Degrees last passed to setDisplayOrientation, exposed for callers that draw the preview.
     */
    private int displayOrientationDeg;

    public boolean isRecording() {
        return recording;
    }

    public File getOutFile() {
        return outFile;
    }

    public boolean isWebm() {
        return webm;
    }

    /**
     * Preview targets must be set before start; when both are set, attachPreview uses the texture.
     */
    public void setPreviewHolder(SurfaceHolder holder) {
        previewHolder = holder;
    }

    public void setPreviewTexture(SurfaceTexture texture) {
        previewTexture = texture;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public int getDisplayOrientation() {
        return displayOrientationDeg;
    }

    /**
     * Does nothing while already recording. Otherwise it drops any leftover camera, opens the
     * front camera (or camera 0 if none faces front), and tries each output format in turn. Every
     * failure path releases the camera and calls cb.onError once; success calls cb.onStarted once.
     */
    public void start(Context ctx, File dir, Callback cb) {
        if (recording) return;
        releaseQuiet();
        try {
            dir.mkdirs();
            cameraId = findFrontCameraId();
            if (cameraId < 0) cameraId = 0;
            camera = Camera.open(cameraId);
            if (camera == null) {
                cb.onError("camera");
                return;
            }
            int displayOrientation = cameraDisplayOrientation(ctx, cameraId);
            camera.setDisplayOrientation(displayOrientation);
            displayOrientationDeg = displayOrientation;
            // Rotation stored in the file so players show the frames upright.
            int hint = recordingOrientationHint(ctx, cameraId);

            Camera.Parameters params = camera.getParameters();
            // The preview is set to the chosen recording size so preview and recording share an
            // aspect ratio; rejected parameters are ignored.
            Camera.Size vSize = pickVideoSize(params, 480);
            if (vSize != null) {
                try {
                    params.setPreviewSize(vSize.width, vSize.height);
                    camera.setParameters(params);
                } catch (Exception ignored) {
                }
            }
            try {
                // The size is read back from the camera rather than from vSize, since
                // setParameters may have been refused.
                Camera.Size ps = camera.getParameters().getPreviewSize();
                if (ps != null) {
                    previewWidth = ps.width;
                    previewHeight = ps.height;
                }
            } catch (Exception ignored) {
            }

            // Without a preview target, recording proceeds with no preview started.
            if (previewTexture != null || previewHolder != null) {
                try {
                    attachPreview();
                    camera.startPreview();
                } catch (IOException e) {
                    releaseQuiet();
                    cb.onError("preview");
                    return;
                }
            }
            // The camera must be unlocked from this process before MediaRecorder can use it.
            camera.unlock();

            // One timestamp names both attempts, so they share a base name and differ only by
            // extension.
            long ts = System.currentTimeMillis();
            Exception last = null;
            // MP4 first, WebM as a fallback
            for (boolean tryWebm : new boolean[]{false, true}) {
                try {
                    String ext = tryWebm ? ".webm" : ".mp4";
                    File out = new File(dir, "circle_" + ts + ext);
                    MediaRecorder mr = buildRecorder(tryWebm, out, vSize, hint);
                    mr.prepare();
                    mr.start();
                    recorder = mr;
                    outFile = out;
                    webm = tryWebm;
                    recording = true;
                    cb.onStarted(out, tryWebm);
                    return;
                } catch (Exception e) {
                    last = e;
                    releaseRecorderOnly();
                    try {
                        camera.reconnect();
                        camera.unlock();
                        continue;
                    } catch (Exception ignored) {
                    }
                    try {
                        camera.release();
                    } catch (Exception ignored) {
                    }
                    camera = Camera.open(cameraId);
                    if (camera == null) {
                        break;
                    }
                    camera.setDisplayOrientation(displayOrientation);
                    if (previewTexture != null || previewHolder != null) {
                        try {
                            attachPreview();
                            camera.startPreview();
                        } catch (IOException ignored) {
                        }
                    }
                    camera.unlock();
                }
            }
            // Reached when both formats failed or the camera could not be reopened.
            releaseQuiet();
            cb.onError(last != null ? last.getMessage() : "recorder");
        } catch (Exception e) {
            releaseQuiet();
            cb.onError(e.getMessage() != null ? e.getMessage() : "start");
        }
    }

    /**
     * Configures a recorder in the order MediaRecorder requires: sources, then output format, then
     * encoders and parameters, then the output file. Video runs at 1.2 Mbit/s and 24 fps and is
     * capped at 60 s. The size is vSize, else the camera's 480p profile, else 640x480.
     */
    private MediaRecorder buildRecorder(boolean tryWebm, File out, Camera.Size vSize, int hint)
            throws IOException {
        MediaRecorder mr = new MediaRecorder();
        // Kept at once, so releaseRecorderOnly frees it when a setter, prepare or start throws.
        recorder = mr;
        mr.setCamera(camera);
        mr.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mr.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        if (tryWebm) {
            mr.setOutputFormat(MediaRecorder.OutputFormat.WEBM);
            mr.setVideoEncoder(MediaRecorder.VideoEncoder.VP8);
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.VORBIS);
        } else {
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mr.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mr.setAudioEncodingBitRate(128_000);
            mr.setAudioSamplingRate(44_100);
        }
        mr.setVideoEncodingBitRate(1_200_000);
        mr.setVideoFrameRate(24);
        if (vSize != null) {
            mr.setVideoSize(vSize.width, vSize.height);
        } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)) {
            CamcorderProfile p = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_480P);
            mr.setVideoSize(p.videoFrameWidth, p.videoFrameHeight);
        } else {
            mr.setVideoSize(640, 480);
        }
        mr.setOrientationHint(hint);
        mr.setOutputFile(out.getAbsolutePath());
        mr.setMaxDuration(60_000);
        // Only a SurfaceHolder preview is passed to the recorder; a texture preview stays attached
        // to the camera alone.
        if (previewTexture == null && previewHolder != null) {
            Surface s = previewHolder.getSurface();
            if (s != null && s.isValid()) {
                mr.setPreviewDisplay(s);
            }
        }
        return mr;
    }

    /**
     * Finalizes the recording and returns its file, or null when not recording. MediaRecorder.stop
     * throws when no valid data was written, for example right after start; in that case the
     * partial file is deleted and null is returned.
     */
    public File stop() {
        if (!recording) {
            releaseQuiet();
            return null;
        }
        recording = false;
        File out = outFile;
        outFile = null;
        try {
            if (recorder != null) recorder.stop();
        } catch (Exception e) {
            releaseQuiet();
            if (out != null) out.delete();
            return null;
        }
        releaseQuiet();
        return out;
    }

    /**
     * Discards the recording: stop failures are ignored and the output file is always deleted.
     */
    public void cancel() {
        recording = false;
        File out = outFile;
        outFile = null;
        try {
            if (recorder != null) recorder.stop();
        } catch (Exception ignored) {
        }
        releaseQuiet();
        if (out != null) out.delete();
    }

    /**
     * Resets and releases the recorder but leaves the camera open, so the next format attempt can
     * reuse it.
     */
    private void releaseRecorderOnly() {
        if (recorder != null) {
            try {
                recorder.reset();
            } catch (Exception ignored) {
            }
            try {
                recorder.release();
            } catch (Exception ignored) {
            }
            recorder = null;
        }
    }

    /**
     * Tears down in a fixed order: the recorder first, then reconnect to regain the camera from
     * MediaRecorder, stop the preview, lock and release. Each step is guarded so a camera in an
     * unexpected state still gets released. It is public so callers can abort without a recording.
     */
    public void releaseQuiet() {
        recording = false;
        releaseRecorderOnly();
        if (camera != null) {
            try {
                camera.reconnect();
            } catch (Exception ignored) {
            }
            try {
                camera.stopPreview();
            } catch (Exception ignored) {
            }
            try {
                camera.lock();
            } catch (Exception ignored) {
            }
            try {
                camera.release();
            } catch (Exception ignored) {
            }
            camera = null;
        }
    }

    /**
     * Returns the first front-facing camera id, or -1 when none exists.
     */
    private static int findFrontCameraId() {
        int n = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < n; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) return i;
        }
        return -1;
    }

    private void attachPreview() throws IOException {
        if (previewTexture != null) {
            camera.setPreviewTexture(previewTexture);
        } else if (previewHolder != null) {
            camera.setPreviewDisplay(previewHolder);
        }
    }

    private static int displayRotationDegrees(Context ctx) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        int rot = wm != null ? wm.getDefaultDisplay().getRotation() : Surface.ROTATION_0;
        switch (rot) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Rotation for the recorded file: front cameras add the display rotation and back cameras
     * subtract it. For example, a front sensor at 270 with the display at 0 gives 270, and a back
     * sensor at 90 with the display at 90 gives 0.
     */
    static int recordingOrientationHint(Context ctx, int camId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(camId, info);
        int degrees = displayRotationDegrees(ctx);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation + degrees) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Rotation for the on-screen preview. For front cameras the sum is negated to undo the
     * mirrored preview: a sensor at 270 with display rotation 0 gives 270, then (360 - 270) % 360
     * = 90. Back cameras use orientation minus rotation, for example 90 - 0 = 90.
     */
    private static int cameraDisplayOrientation(Context ctx, int camId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(camId, info);
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        int rot = wm != null ? wm.getDefaultDisplay().getRotation() : Surface.ROTATION_0;
        int degrees;
        switch (rot) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
        }
        int out;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            int mirr = (info.orientation + degrees) % 360;
            out = (360 - mirr) % 360;
        } else {
            out = (info.orientation - degrees + 360) % 360;
        }
        return out;
    }

    /**
     * Picks the size with the smallest |width - target| + |height - target|, using preview sizes
     * when no video sizes are listed. For target 480, 640x480 scores 160, 720x480 scores 240 and
     * 352x288 scores 320, so 640x480 wins. The list is sorted in place, and ties keep list order
     * because Collections.sort is stable.
     */
    private static Camera.Size pickVideoSize(Camera.Parameters params, final int target) {
        if (params == null) return null;
        List<Camera.Size> sizes = params.getSupportedVideoSizes();
        if (sizes == null || sizes.isEmpty()) {
            sizes = params.getSupportedPreviewSizes();
        }
        if (sizes == null || sizes.isEmpty()) return null;
        Collections.sort(sizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size a, Camera.Size b) {
                int da = Math.abs(a.width - target) + Math.abs(a.height - target);
                int db = Math.abs(b.width - target) + Math.abs(b.height - target);
                return Integer.compare(da, db);
            }
        });
        return sizes.get(0);
    }
}
