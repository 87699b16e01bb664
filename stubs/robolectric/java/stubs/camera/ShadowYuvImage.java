/*
 * Encodes the NV21 bytes of the YuvImage as JPEG by converting each pixel of the rectangle to RGB
 * for ImageIO.
 */
package stubs.camera;

import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Robolectric shadow of YuvImage (part of the camera stand-in): Robolectric has no JPEG encoder for
 * it, so this one turns the NV21 frame into RGB and writes the JPEG with javax.imageio.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage yuvImage;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        byte[] nv21 = yuvImage.getYuvData();
        int width = yuvImage.getWidth();
        BufferedImage image = new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                int luma = nv21[y * width + x] & 0xFF;
                int chroma = yuvImage.getHeight() * width + (y / 2) * width + (x / 2) * 2;
                int v = (nv21[chroma] & 0xFF) - 128;
                int u = (nv21[chroma + 1] & 0xFF) - 128;
                int r = clamp(luma + 1.402f * v);
                int g = clamp(luma - 0.344f * u - 0.714f * v);
                int b = clamp(luma + 1.772f * u);
                image.setRGB(x - rectangle.left, y - rectangle.top, (r << 16) | (g << 8) | b);
            }
        }
        try {
            // The quality argument is ignored, so ImageIO's default applies, unlike Android, which
            // encodes at the requested quality.
            return ImageIO.write(image, "jpeg", stream);
        } catch (IOException e) {
            return false;
        }
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
