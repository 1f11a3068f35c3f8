// Stand-in for the WebRTC Android SDK (org.webrtc), used in tests: plain Java that runs on the JVM
// (the real SDK is native code). It holds only the classes and members the app calls.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/** Lists the cameras the platform's CameraManager reports (under Robolectric: its shadow's cameras). */
public class Camera2Enumerator implements CameraEnumerator {
    private final Context context;
    private final CameraManager cameraManager;

    public Camera2Enumerator(Context context) {
        this.context = context;
        this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    @Override
    public String[] getDeviceNames() {
        try {
            return cameraManager.getCameraIdList();
        } catch (CameraAccessException | RuntimeException e) {
            return new String[0];
        }
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return lensFacing(deviceName) == CameraCharacteristics.LENS_FACING_FRONT;
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return lensFacing(deviceName) == CameraCharacteristics.LENS_FACING_BACK;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Camera2Capturer(context, deviceName, eventsHandler);
    }

    private int lensFacing(String deviceName) {
        try {
            Integer facing = cameraManager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
            return facing == null ? -1 : facing;
        } catch (CameraAccessException | RuntimeException e) {
            return -1;
        }
    }
}
