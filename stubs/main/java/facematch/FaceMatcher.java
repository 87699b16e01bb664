/*
 * Two images whose mean cell brightness differs by 25.5 on average score round(100 - 10) = 90.
 * Cells that an image narrower or shorter than 16 pixels leaves empty count as 0.
 */
package facematch;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Stand-in for a face-matching engine (none is served here): it scores how alike two images are from
 * their pixels alone, finding no face in them. Each image is cut into a grid and the brightness of
 * each cell is compared.
 */
public final class FaceMatcher {

    private static final int GRID = 16;

    private FaceMatcher() {
    }

    /**
     * @return 100 for images whose cells are equally bright, down to 0 for the widest difference;
     * 0 where either image cannot be decoded
     */
    public static int score(byte[] image, byte[] otherImage) {
        float[] cells = cells(image);
        float[] otherCells = cells(otherImage);
        if (cells == null || otherCells == null) {
            return 0;
        }
        float difference = 0;
        for (int i = 0; i < cells.length; i++) {
            difference += Math.abs(cells[i] - otherCells[i]);
        }
        return Math.round(100 - 100 * difference / cells.length / 255);
    }

    /** The mean brightness of each grid cell, row by row. */
    private static float[] cells(byte[] image) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        float[] sums = new float[GRID * GRID];
        int[] counts = new int[GRID * GRID];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                int cell = (y * GRID / height) * GRID + x * GRID / width;
                sums[cell] += 0.299f * ((pixel >> 16) & 0xFF) + 0.587f * ((pixel >> 8) & 0xFF) + 0.114f * (pixel & 0xFF);
                counts[cell]++;
            }
        }
        for (int i = 0; i < sums.length; i++) {
            sums[i] /= Math.max(1, counts[i]);
        }
        return sums;
    }
}
