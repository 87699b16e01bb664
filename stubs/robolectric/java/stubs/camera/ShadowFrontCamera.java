/*
 * feed works only after a camera has been opened through open(int). The chroma is sampled at even
 * pixels without averaging, V before U as NV21 orders it. A 640x480 preview gives frames of 460800
 * bytes. addFrontCamera removes any camera already added.
 */
package stubs.camera;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric shadow of Camera (the camera stand-in): Robolectric's ShadowCamera, with one front
 * camera, whose preview frames are made from an image, as a front camera that sees that face would
 * deliver them.
 */
@Implements(Camera.class)
public class ShadowFrontCamera extends ShadowCamera {
    private static Camera lastOpened;

    @Implementation
    protected static Camera open(int cameraId) {
        lastOpened = ShadowCamera.open(cameraId);
        return lastOpened;
    }

    /** Makes the device's only camera a front camera. */
    public static void addFrontCamera() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, front);
    }

    /**
     * Hands the camera that was opened last the given number of preview frames showing the image,
     * stretched over the preview size, in NV21.
     */
    public static void feed(byte[] image, int frames) throws IOException {
        Camera camera = lastOpened;
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = scaled.createGraphics();
        graphics.drawImage(ImageIO.read(new ByteArrayInputStream(image)), 0, 0, width, height, null);
        graphics.dispose();

        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = scaled.getRGB(x, y);
                int r = (rgb >> 16) & 0xFF;
                int g = (rgb >> 8) & 0xFF;
                int b = rgb & 0xFF;
                nv21[y * width + x] = (byte) Math.round(0.299f * r + 0.587f * g + 0.114f * b);
                if (y % 2 == 0 && x % 2 == 0) {
                    int chroma = width * height + (y / 2) * width + x;
                    nv21[chroma] = (byte) Math.round(128 + 0.5f * r - 0.419f * g - 0.081f * b);
                    nv21[chroma + 1] = (byte) Math.round(128 - 0.169f * r - 0.331f * g + 0.5f * b);
                }
            }
        }
        for (int i = 0; i < frames; i++) {
            shadowOf(camera).invokePreviewCallback(nv21);
        }
    }
}
