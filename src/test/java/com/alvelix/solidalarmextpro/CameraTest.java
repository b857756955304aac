/*
 * Robolectric tests of the picture-based alarm disabler. MainActivity takes a reference picture
 * from camera preview frames and then tests live frames against it, while the alarm screen
 * compares frames with the stored picture before stopping the alarm. Frames are synthetic NV21
 * images. The preview's surface creation is triggered by hand, and its camera is read by
 * reflection. The progress bar serves as the measured match, and both screens share the picture
 * file tmp.tmp in app storage.
 */
package com.alvelix.solidalarmextpro;

import static com.alvelix.TestSupport.click;
import static com.alvelix.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.alvelix.solidalarmextpro.view.main.MainActivity;
import com.alvelix.widgets.CameraPreview;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private final AlarmRun run = new AlarmRun();

    @After
    public void tearDown() {
        run.stop();
    }

    /** A 640 x 480 NV21 preview frame: bright on the left half, or on the top half. */
    private static byte[] frame(boolean left) {
        // NV21 holds a full luma plane followed by half as many chroma bytes: 640 × 480 × 3 / 2 =
        // 460800.
        byte[] data = new byte[640 * 480 * 3 / 2];
        // 128 is neutral chroma, so the frame is grey; the loop then overwrites only the luma
        // plane.
        Arrays.fill(data, (byte) 128);
        for (int i = 0; i < 640 * 480; i++) {
            // Luma is 220 or 30 depending on the pixel's position. Index i sits at column i % 640
            // and row i / 640, so i = 700 (row 1, column 60) is bright in both variants.
            data[i] = (byte) ((left ? i % 640 < 320 : i / 640 < 240) ? 220 : 30);
        }
        return data;
    }

    /** The system creates the preview's surface; gives the camera that the preview opened. */
    private static Camera openPreview(Activity activity) {
        CameraPreview preview = (CameraPreview) activity.findViewById(R.id.viewCameraPreview);
        preview.surfaceCreated(preview.getHolder());
        // Reads the preview's private camera field, which surfaceCreated opened.
        return ReflectionHelpers.getField(preview, "camera");
    }

    private static int progress(Activity activity) {
        return ((ProgressBar) activity.findViewById(R.id.prgBar)).getProgress();
    }

    @Test
    public void pictureIsTakenThenTestedAgainstFrames() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutHint).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layoutBottom).getVisibility());
        // Launching the activity asks for the camera permission.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);

        click(main, R.id.btnTakePicture);
        // Save stays disabled until a preview frame arrives.
        assertFalse(main.findViewById(R.id.btnSave).isEnabled());
        Camera camera = openPreview(main);
        shadowOf(camera).invokePreviewCallback(frame(true));
        click(main, R.id.btnSave);
        // Saving ends with the bottom layout shown; by then the camera is released and tmp.tmp
        // holds a 640-pixel-wide image.
        waitFor(() -> main.findViewById(R.id.layoutBottom) != null
                && main.findViewById(R.id.layoutBottom).getVisibility() == View.VISIBLE);
        assertTrue(shadowOf(camera).isReleased());
        try (InputStream in = main.openFileInput("tmp.tmp")) {
            assertEquals(640, BitmapFactory.decodeStream(in).getWidth());
        }

        click(main, R.id.btnTest);
        camera = openPreview(main);
        shadowOf(camera).invokePreviewCallback(frame(true));
        // The saved frame scores above 90. The top-bright frame, which agrees with it in only half
        // its pixels, drops below 70.
        waitFor(() -> progress(main) > 90);
        shadowOf(camera).invokePreviewCallback(frame(false));
        waitFor(() -> progress(main) < 70);

        main.popFragment();
        shadowOf(Looper.getMainLooper()).idle();
        click(main, R.id.btnOk);
        assertTrue(main.isFinishing());
    }

    @Test
    public void cancellingTheCameraReasonClosesThePictureScreen() {
        // The app is made to explain the camera permission first, and cancelling that dialog
        // closes MainActivity.
        shadowOf(run.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    private void storePicture() throws Exception {
        // Writes a quality-100 JPEG of the left-bright frame as tmp.tmp, the picture the disabler
        // compares against.
        try (FileOutputStream out = run.app.openFileOutput("tmp.tmp", Context.MODE_PRIVATE)) {
            new YuvImage(frame(true), ImageFormat.NV21, 640, 480, null)
                    .compressToJpeg(new Rect(0, 0, 640, 480), 100, out);
        }
    }

    @Test
    public void cameraDisablerStopsTheAlarmOnAMatchingFrameOnly() throws Exception {
        storePicture();
        // With turnoff 3, the stop button opens the camera check instead of stopping the alarm.
        long id = run.insert(0, 3, "0000000", 0);
        run.ring(id, 0).click(R.id.btnStopAlarm);
        Activity screen = run.screen.get();
        Camera camera = openPreview(screen);
        // A frame that does not match moves the progress, but the screen stays open.
        shadowOf(camera).invokePreviewCallback(frame(false));
        waitFor(() -> progress(screen) > 0);
        assertFalse(screen.isFinishing());

        shadowOf(camera).invokePreviewCallback(frame(true));
        waitFor(screen::isFinishing);
        // A matching frame finishes the screen and sends message 1 to the service; deliver passes
        // it on, and the alarm stops ringing.
        assertEquals(1, shadowOf(run.app).peekNextStartedService().getIntExtra("EXTRA_MSG", -1));
        run.deliver();
        assertEquals(0, run.column(id, "isringing"));
    }

    @Test
    public void cameraDisablerFallsBackToMath() throws Exception {
        run.ring(run.insert(0, 3, "0000000", 0), 0).click(R.id.btnStopAlarm);
        // Without a stored picture, the math problem is shown instead.
        assertNotNull("no picture stored", run.screen.get().findViewById(R.id.txtProblem));

        storePicture();
        // Once a picture exists, showing the disable step again brings up the camera, and the math
        // button still switches to the problem.
        run.screen.get().showDisableFragment();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(run.screen.get().findViewById(R.id.txtProblem));
        run.click(R.id.btnMath);
        assertNotNull(run.screen.get().findViewById(R.id.txtProblem));
    }
}
