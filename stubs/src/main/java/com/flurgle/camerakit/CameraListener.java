// Stand-in for CameraKit's CameraListener (com.flurgle:camerakit is not served): the camera's
// callbacks, each doing nothing until overridden.
package com.flurgle.camerakit;

import java.io.File;

public abstract class CameraListener {

    public void onCameraOpened() {
    }

    public void onCameraClosed() {
    }

    public void onPictureTaken(byte[] jpeg) {
    }

    public void onVideoTaken(File video) {
    }
}
