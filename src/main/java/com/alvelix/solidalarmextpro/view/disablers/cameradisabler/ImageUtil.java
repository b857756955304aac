package com.alvelix.solidalarmextpro.view.disablers.cameradisabler;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.widget.ProgressBar;

import java.io.ByteArrayOutputStream;

/**
 * Compares camera frames with the stored picture. A picture is reduced to the mean grey of each
 * square of an 8 x 8 grid; its hash marks the squares brighter than the mean of all of them, and
 * two pictures score the share of squares whose marks agree, from 0 to 100.
 */
public class ImageUtil {

    private static final int GRID = 8;

    public interface ImageCompareCallback {
        void onImageCompared(int score);
    }

    /**
     * The mean grey, 0 to 255, of each square of the grid, row by row.
     */
    public static int[] processImage(Bitmap bmp) {
        int width = bmp.getWidth(), height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        long[] sums = new long[GRID * GRID];
        int[] counts = new int[GRID * GRID];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = pixels[y * width + x];
                int square = (y * GRID / height) * GRID + x * GRID / width;
                sums[square] += (299 * Color.red(p) + 587 * Color.green(p) + 114 * Color.blue(p)) / 1000;
                counts[square]++;
            }
        }
        int[] greys = new int[GRID * GRID];
        for (int i = 0; i < greys.length; i++) {
            greys[i] = counts[i] == 0 ? 0 : (int) (sums[i] / counts[i]);
        }
        return greys;
    }

    /**
     * The hash of a grid of greys: 1 for a square brighter than the mean, else 0.
     */
    public static byte[] calculateScore(int[] greys) {
        long total = 0;
        for (int grey : greys) {
            total += grey;
        }
        byte[] hash = new byte[greys.length];
        for (int i = 0; i < greys.length; i++) {
            hash[i] = (byte) ((long) greys[i] * greys.length > total ? 1 : 0);
        }
        return hash;
    }

    private static int compare(byte[] hash, byte[] other) {
        int same = 0;
        for (int i = 0; i < hash.length; i++) {
            if (hash[i] == other[i]) {
                same++;
            }
        }
        return same * 100 / hash.length;
    }

    /**
     * Scores one NV21 preview frame against the stored hash, shows the score on the progress bar
     * and hands it to the callback. A frame in another format, or one that cannot be decoded,
     * scores 0.
     */
    public static class ImageComparerTask extends AsyncTask<byte[], Void, Integer> {

        private final Camera camera;
        private final ProgressBar progressBar;
        private final byte[] hash;
        private final ImageCompareCallback callback;

        public ImageComparerTask(Camera camera, ProgressBar progressBar, byte[] hash,
                                 ImageCompareCallback callback) {
            this.camera = camera;
            this.progressBar = progressBar;
            this.hash = hash;
            this.callback = callback;
        }

        @Override
        protected Integer doInBackground(byte[]... params) {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getPreviewFormat() != ImageFormat.NV21) {
                return 0;
            }
            Camera.Size size = parameters.getPreviewSize();
            YuvImage img = new YuvImage(params[0], ImageFormat.NV21, size.width, size.height, null);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            img.compressToJpeg(new Rect(0, 0, size.width, size.height), 100, jpeg);
            Bitmap bmp = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
            if (bmp == null) {
                return 0;
            }
            return compare(hash, calculateScore(processImage(bmp)));
        }

        @Override
        protected void onPostExecute(Integer score) {
            progressBar.setProgress(score);
            callback.onImageCompared(score);
        }
    }
}
