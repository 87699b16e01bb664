/*
 * Runs the face step after the chip read. onResume opens the front camera, surfaceCreated starts
 * its preview, and each frame then arrives in onPreviewFrame. There each frame becomes a JPEG in
 * the shared photo list, and its score against the chip photo in MyApplication.nfcPhotoBase64 is
 * added to a running sum. After PHOTO_COUNT frames the camera is released, and the integer average
 * picks the success or the failure screen. onPause always releases the camera, so it is held only
 * while the fragment is resumed.
 */
package com.aldarex.arkid.Fragments.Liveness;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.aldarex.arkid.Fragments.ResultSuccessFragment;
import com.aldarex.arkid.MainActivity;
import com.aldarex.arkid.MyApplication;
import com.aldarex.arkid.Structs.FragmentsEnum;
import com.aldarex.liveauth.face.ui.seekcircle.SeekCircle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import facematch.FaceMatcher;
import tr.com.welnolor.dijital.R;

/**
 * The video liveness step: shows the front camera's preview, keeps the first preview frames as JPEG
 * photos, scores each against the chip's photo and passes or fails on their average score.
 */
public class ScanVideoFragment extends Fragment implements Camera.PreviewCallback, SurfaceHolder.Callback {

    /** How many photos the step takes. */
    public static final int PHOTO_COUNT = 3;
    /** The lowest average face-match score that passes. */
    public static final int PASS_MARK = 80;

    private SeekCircle seekCircle;
    private Camera camera;
    /**
     * Sum of the face-match scores so far; the average is taken from it only after the last frame.
     */
    private int scoreSum;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        MyApplication.CurrentFragment = FragmentsEnum.ScanVideoFragment;
        // A fresh list for each view, so an earlier attempt's photos are not counted; its size
        // serves as the frame counter.
        MyApplication.livenessPhotosBase64 = new ArrayList<>();

        View view = inflater.inflate(R.layout.fragment_scan_video, container, false);
        seekCircle = view.findViewById(R.id.scan_video_seekcircle);
        SurfaceView preview = view.findViewById(R.id.scan_video_preview);
        preview.getHolder().addCallback(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        int frontCameraId = -1;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // The loop does not stop at a match, so with several front cameras the last id found is
        // used.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                frontCameraId = id;
            }
        }
        if (frontCameraId < 0) {
            showFailure(R.string.liveness_no_camera);
            return;
        }
        camera = Camera.open(frontCameraId);
        // Frames arrive here once the preview runs on the surface
        camera.setPreviewCallback(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Null when onResume found no front camera, and the preview is then never started.
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            showFailure(R.string.liveness_no_camera);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Once releaseCamera has cleared the field, any further frame is dropped, so no photo
        // beyond PHOTO_COUNT is added.
        if (this.camera == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        new YuvImage(data, ImageFormat.NV21, size.width, size.height, null)
                .compressToJpeg(new Rect(0, 0, size.width, size.height), 90, jpeg);
        byte[] photo = jpeg.toByteArray();

        MyApplication.livenessPhotosBase64.add(Base64.encodeToString(photo, Base64.NO_WRAP));
        scoreSum += FaceMatcher.score(photo, Base64.decode(MyApplication.nfcPhotoBase64, Base64.DEFAULT));
        int photoCount = MyApplication.livenessPhotosBase64.size();
        // Multiplying before dividing keeps integer progress: after photo 2 of 3 the position is 2
        // * INDICATOR_COUNT / 3, rounded down, and after photo 3 it is INDICATOR_COUNT.
        seekCircle.updatePosition(photoCount * SeekCircle.INDICATOR_COUNT / PHOTO_COUNT);
        if (photoCount < PHOTO_COUNT) {
            return;
        }

        releaseCamera();
        // Integer division truncates: scores 80, 79 and 80 sum to 239, the average is 79, and the
        // step fails against PASS_MARK 80.
        int averageScore = scoreSum / PHOTO_COUNT;
        MyApplication.livenessPhotos_AvgScore = String.valueOf(averageScore);
        if (averageScore >= PASS_MARK) {
            ((MainActivity) requireActivity()).ShowFragment(new ResultSuccessFragment(), false);
        } else {
            showFailure(R.string.liveness_failed);
        }
    }

    /**
     * The missing camera and a low score both land here; the failure screen gets the text of the
     * message id.
     */
    private void showFailure(int messageId) {
        ((MainActivity) requireActivity()).ShowFragment(new ScanVideoFailedFragment(getString(messageId), true), false);
    }

    /**
     * The callback is cleared first so the camera stops handing frames to this fragment; nulling
     * the field makes a second call do nothing.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
