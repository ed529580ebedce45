/*
 * Drives CameraView directly under Robolectric. Each test builds a view whose onSurfaceCreated has
 * already run, then calls createCamera, setBitmap and onDrawFrame as the app and the GL thread
 * would. Together the tests pin down how a still bitmap replaces the camera feed and its size
 * limit, how the preview starts and is released, the retry dialog after a camera failure, waiting
 * out an upload in progress, one-shot capture, and the row and colour order of read-back pixels.
 */
package syrorel.dslrblurcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Calls onSurfaceCreated and onDrawFrame as the GL thread would; GLES20 is Robolectric's fake. */
@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {

    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Calling onSurfaceCreated here does the GL setup that onDrawFrame expects to find.
     */
    CameraView surfaceView() {
        CameraView view = new CameraView(activity, null);
        view.onSurfaceCreated(null, null);
        return view;
    }

    @Test
    public void setBitmapKeepsSmallScalesLargeAndNullReturnsToCamera() {
        CameraView view = surfaceView();
        view.createCamera();
        Bitmap small = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        view.setBitmap(small);
        // A bitmap this small is kept as the same object, neither copied nor scaled.
        assertSame(small, view.pendingBitmap);

        view.setBitmap(Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888));
        // Replacing a pending bitmap recycles the previous one.
        assertTrue(small.isRecycled());
        view.onDrawFrame(null);
        // 4000x3000 comes out as 1280x960, a factor of 0.32 that keeps the 4:3 shape.
        assertEquals(1280, view.frameWidth);
        assertEquals(960, view.frameHeight);

        view.setBitmap(null);
        view.onDrawFrame(null);
        // With no bitmap, the frame size follows the camera preview, which is 640x480 here.
        assertEquals(640, view.frameWidth);
        assertEquals(480, view.frameHeight);
    }

    @Test
    public void createCameraStartsLargestPreviewAndDestroyReleasesIt() {
        CameraView view = surfaceView();
        view.createCamera();
        Camera camera = view.camera;
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Comparing areas lets the check pass whichever way round the preview's width and height
        // are reported.
        assertEquals(640 * 480, size.width * size.height);
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        assertTrue(shadowOf(camera).isPreviewing());
        // Rendering runs continuously while the camera streams, and only on demand after the
        // camera is released.
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, view.getRenderMode());

        view.destroyCamera();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(view.camera);
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, view.getRenderMode());
    }

    @Implements(Camera.class)
    public static class ShadowMissingCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("no camera");
        }
    }

    @Test
    @Config(shadows = ShadowMissingCamera.class)
    public void failedCameraOffersRetryAndCancel() {
        CameraView view = surfaceView();
        view.createCamera();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Failed to connect to camera"));
        assertEquals("Retry", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());

        // Retry tries the camera again, and because it still fails, a new dialog replaces the old
        // one.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A camera that opens, but whose first preview fails to start. */
    @Implements(Camera.class)
    public static class ShadowFirstPreviewFails extends ShadowCamera {
        /**
         * This field is static, so it holds the first instance whose preview failed. The test
         * clears it first because a static outlives a single test.
         */
        static ShadowFirstPreviewFails failed;

        @Implementation
        protected void startPreview() {
            if (failed == null) {
                failed = this;
                throw new RuntimeException("no preview");
            }
            super.startPreview();
        }
    }

    @Test
    @Config(shadows = ShadowFirstPreviewFails.class)
    public void retryAfterAFailedPreviewReleasesAndOpensTheCameraAgain() {
        ShadowFirstPreviewFails.failed = null;
        CameraView view = surfaceView();
        view.createCamera();
        // The camera whose preview failed has already been released by the time the dialog offers
        // Retry.
        assertTrue(ShadowFirstPreviewFails.failed.isReleased());

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf(view.camera).isPreviewing());
    }

    /** An upload that takes a while, as on a device, and notes what it was given. */
    @Implements(GLUtils.class)
    public static class ShadowSlowUpload {
        /**
         * Counted down when an upload starts, so the test can call setBitmap while that upload is
         * still sleeping.
         */
        static CountDownLatch started = new CountDownLatch(1);
        static List<String> uploads = new ArrayList<>();

        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) throws InterruptedException {
            started.countDown();
            Thread.sleep(300);
            // Records "recycled" if the bitmap had been recycled by the time the upload finished,
            // and its size otherwise.
            uploads.add(bitmap.isRecycled() ? "recycled" : bitmap.getWidth() + "x" + bitmap.getHeight());
        }
    }

    @Test
    @Config(shadows = ShadowSlowUpload.class)
    public void setBitmapDuringAnUploadWaitsAndTheNewBitmapIsUploaded() throws Exception {
        final CameraView view = surfaceView();
        view.setBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        // Runs the frame on a second thread, as the GL thread does, so that the main thread's
        // setBitmap overlaps the upload.
        Thread glThread = new Thread(() -> view.onDrawFrame(null));
        glThread.start();
        ShadowSlowUpload.started.await();
        view.setBitmap(Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888));
        glThread.join();
        view.onDrawFrame(null);
        // The first upload still saw an intact 100x50 bitmap, so setBitmap waited for it to
        // finish, and the next frame uploaded the 60x40 one.
        assertEquals(List.of("100x50", "60x40"), ShadowSlowUpload.uploads);
    }

    @Test
    public void captureListenerGetsTheNextFrameOnce() {
        CameraView view = surfaceView();
        view.setBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        final List<String> captured = new ArrayList<>();
        view.setCaptureListener(new CameraView.BitmapCaptureListener() {
            @Override
            public void onBitmapCaptured(Bitmap bmp) {
                captured.add(bmp.getWidth() + "x" + bmp.getHeight());
            }
        });
        view.onDrawFrame(null);
        view.onDrawFrame(null);
        // Only the first frame after the listener is set gets captured.
        assertEquals(List.of("100x50"), captured);
    }

    /** Fills the read-back: the bottom row (read first) 0xFF0000FF, the top row 0xFF00FF00. */
    @Implements(GLES20.class)
    public static class ShadowFilledReadPixels {
        @Implementation
        protected static void glReadPixels(int x, int y, int w, int h, int format, int type, Buffer pixels) {
            ((IntBuffer) pixels).put(new int[] { 0xFF0000FF, 0xFF00FF00 });
        }
    }

    @Test
    @Config(shadows = ShadowFilledReadPixels.class)
    public void readPixelsSwapsRedAndBlueAndFlipsRows() {
        // The first int read, 0xFF0000FF, is the bottom row and lands at y 1; swapping its red and
        // blue bytes gives 0xFFFF0000, red. 0xFF00FF00 stays green at y 0, since the swap leaves
        // it unchanged.
        Bitmap bmp = CameraView.readPixels(0, 0, 1, 2);
        assertEquals(Color.GREEN, bmp.getPixel(0, 0));
        assertEquals(Color.RED, bmp.getPixel(0, 1));
    }
}
