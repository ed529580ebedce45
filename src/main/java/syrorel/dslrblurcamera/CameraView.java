/*
 * Renders a blurred image with OpenGL ES 2.0, from either a still bitmap or the live camera
 * preview. Each frame draws the source into bufferA (copy shader for the bitmap, conversion shader
 * on the camera's external texture) and runs eight blur passes that alternate between bufferA and
 * bufferB. It then reads the result back for a one-shot capture listener if one is set, and draws
 * bufferA letterboxed to the screen through a contrast shader. The UI thread drives it through
 * setBitmap, setCaptureListener, createCamera and destroyCamera; the first two share the view's
 * lock with onDrawFrame. Rendering runs continuously while the camera previews and on demand
 * otherwise.
 */
package syrorel.dslrblurcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.AttributeSet;
import android.util.Log;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import unnamed.FrameBuffer;
import unnamed.Quad;
import unnamed.ShaderProgram;

import static android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
import static android.opengl.GLES20.*;

public class CameraView extends GLSurfaceView
        implements GLSurfaceView.Renderer
{
    final String TAG = "CameraView";

    Camera camera;
    /**
     * Stays -1 until onSurfaceCreated generates the texture.
     */
    int bitmapTexture = -1;
    int cameraTexture;
    SurfaceTexture surfaceTexture;
    Quad pipeline;
    FrameBuffer bufferA;
    FrameBuffer bufferB;

    /**
     * Size of the current source, bitmap or camera preview, set each frame; the framebuffers, blur
     * offsets, read-back and letterbox all use it.
     */
    int frameWidth;
    int frameHeight;
    public Bitmap pendingBitmap = null;
    BitmapCaptureListener captureListener;

    ShaderProgram convProgram;
    ShaderProgram finalProgram;
    ShaderProgram copyProgram;
    ShaderProgram blurProgram;

    /**
     * Read on every frame: zDepth and yOffset go to the blur shader as "z" and "y", contrast to
     * the final shader as "c", and blurRadius scales the blur offsets, so a radius of 0 gives zero
     * offsets.
     */
    public float zDepth;
    public float yOffset;
    public float contrast;
    public float blurRadius;

    /**
     * surfaceReady turns true once the GL objects exist; bitmapDirty marks that pendingBitmap
     * still needs uploading to bitmapTexture.
     */
    boolean surfaceReady = false;
    boolean bitmapDirty = false;

    public CameraView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        pipeline = new Quad();

        // ES 2.0 context; in on-demand mode frames are drawn only after requestRender, until
        // createCamera switches to continuous rendering.
        setEGLContextClientVersion(2);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        requestRender();
        
    }

    public static interface BitmapCaptureListener {
        public void onBitmapCaptured(Bitmap bmp);
    }

    /**
     * The listener is used once: the next drawn frame reads back the blurred image, hands it over
     * and clears the field.
     */
    public synchronized void setCaptureListener(BitmapCaptureListener listener) {
        captureListener = listener;
        requestRender();
    }

    /**
     * tmp holds y+h rows read from row 0, and the loop copies its first h rows into out; as called
     * here, with x and y at 0, those are the whole read area.
     */
    static Bitmap readPixels(int x, int y, int w, int h)
    {
        int tmp[] = new int[(y+h) * w];
        int out[] = new int[w * h];

        IntBuffer ib = IntBuffer.wrap(tmp);
        ib.position(0);

        glReadPixels(x, 0, w, y+h, GL_RGBA, GL_UNSIGNED_BYTE, ib);

        // Swap red and blue and flip the rows vertically
        for (int i = 0, k = 0; i < h; i++, k++)
        {
            for (int j = 0; j < w; j++)
            {
                int p = tmp[i * w + j];
                // Keeps bytes 4 and 2 and swaps bytes 1 and 3, so 0xAABBCCDD becomes 0xAADDCCBB;
                // the value is masked before >> 16, so no sign bits shift in.
                p = (p & 0xFF00FF00) | ((p & 0x00FF0000) >> 16) | ((p & 0x000000FF) << 16);
                // GL rows start at the bottom and Bitmap rows at the top, so row i goes to row
                // h-1-i.
                out[(h - k - 1) * w + j] = p;
            }
        }

        return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * One blur pass from in's texture into out at the frame size, with (dx, dy) passed to the
     * shader as the offset "o".
     */
    void applyBlurPass(FrameBuffer in, FrameBuffer out, float dx, float dy)
    {
        out.bind(frameWidth, frameHeight);

        blurProgram.use();

        blurProgram.setTexture("s", in.getTexture());
        blurProgram.setUniform("o", dx, dy);
        blurProgram.setUniform("y", yOffset);
        blurProgram.setUniform("z", zDepth);

        pipeline.draw();
    }

    void applyBlurPasses()
    {
        // The horizontal step is scaled by height/width; with blurRadius 8 and a 1920x1080 frame,
        // by = 1 and bx = 0.5625.
        float bx = blurRadius / 8 / frameWidth * frameHeight;
        float by = blurRadius / 8;

        // Eight passes alternate A to B and B to A, each pair using an eighth of the step and then
        // the full step, so the result ends in bufferA, which the read-back and the final program
        // use.
        applyBlurPass(bufferA, bufferB, bx / 8, 0);
        applyBlurPass(bufferB, bufferA, bx / 1, 0);

        applyBlurPass(bufferA, bufferB, 0, by / 8);
        applyBlurPass(bufferB, bufferA, 0, by / 1);
        
        applyBlurPass(bufferA, bufferB, bx / 8, 0);
        applyBlurPass(bufferB, bufferA, bx / 1, 0);

        applyBlurPass(bufferA, bufferB, 0, by / 8);
        applyBlurPass(bufferB, bufferA, 0, by / 1);
    }

    /**
     * Holds the view's lock, so setBitmap and setCaptureListener on the UI thread wait for the
     * frame being drawn.
     */
    @Override
    public synchronized void onDrawFrame(GL10 unused) {

        // Clear the screen.
        glClear(GL_COLOR_BUFFER_BIT);

        // With blending, depth test and culling off, every quad draw overwrites its target.
        glDisable(GL_DEPTH_TEST);
        glDisable(GL_CULL_FACE);
        glDisable(GL_BLEND);

        glEnableVertexAttribArray(0);

        // A pending bitmap takes precedence; the camera preview is drawn only while pendingBitmap
        // is null.
        if (pendingBitmap != null)
        {
            frameWidth = pendingBitmap.getWidth();
            frameHeight = pendingBitmap.getHeight();

            // Uploads only after setBitmap or a new GL context has marked the bitmap dirty, not on
            // every frame.
            if (bitmapDirty)
            {
                uploadBitmap();
                bitmapDirty = false;
            }

            bufferA.bind(frameWidth, frameHeight);

            copyProgram.use();
            copyProgram.setTexture("s", bitmapTexture);
            pipeline.draw();
        }
        else
        {
            // Without a camera or surface texture the frame ends right after the clear, drawing
            // nothing.
            if (camera == null || surfaceTexture == null)
                return;

            Camera.Size previewSize = null;

            try
            {
                // The preview texture is reattached and the latest camera frame latched on every
                // draw; any failure leaves previewSize null, and the check below ends the frame.
                camera.setPreviewTexture(surfaceTexture);
                surfaceTexture.updateTexImage();
                previewSize = camera.getParameters().getPreviewSize();
            }
            catch (Exception e)
            {
            }

            if (camera == null || previewSize == null || surfaceTexture == null)
                return;

            frameWidth = previewSize.width;
            frameHeight = previewSize.height;

            bufferA.bind(frameWidth, frameHeight);

            convProgram.use();
            convProgram.setTexture("s", cameraTexture, 0, GL_TEXTURE_EXTERNAL_OES);

            pipeline.draw();
        }

        applyBlurPasses();

        // Read and cleared together under the view's lock, so each listener gets exactly one
        // frame.
        BitmapCaptureListener listener = captureListener;
        captureListener = null;

        if (listener != null)
        {
            Bitmap bmp = readPixels(0, 0, frameWidth, frameHeight);
            listener.onBitmapCaptured(bmp);
            // The bitmap is recycled as soon as the listener returns, so a listener must copy any
            // pixels it needs; requestRender makes sure the next frame is drawn in on-demand mode.
            bmp.recycle();
            requestRender();
        }

        FrameBuffer.bindScreen(getWidth(), getHeight());

        glClear(GL_COLOR_BUFFER_BIT);

        // Letterboxes the frame inside the view, keeping its aspect ratio. A 1920x1080 frame in a
        // 1080x1920 view is wider, so its height becomes 1080*1080/1920 = 607 and the viewport
        // starts at y = (1920-607)/2 = 656.
        if (frameWidth * 1.0 / frameHeight > getWidth() * 1.0 / getHeight())
        {
            int frameHeight2 = this.frameHeight * getWidth() / this.frameWidth;
            glViewport(0, (getHeight() - frameHeight2)/2, getWidth(), frameHeight2);
        }
        else
        {
            int frameWidth2 = this.frameWidth * getHeight() / this.frameHeight;
            glViewport((getWidth() - frameWidth2)/2, 0, frameWidth2, getHeight());
        }

        finalProgram.use();
        finalProgram.setTexture("s", bufferA.getTexture());
        finalProgram.setUniform("c", contrast);

        pipeline.draw();
    }

    /**
     * onDrawFrame sets the viewport each frame from getWidth and getHeight, so size changes need
     * nothing here.
     */
    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
    }

    int createTexture()
    {
        int[] textures = new int[1];

        glGenTextures(1, textures, 0);

        return textures[0];
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config)
    {
        // Runs for every new GL context. All GL objects are rebuilt, the old surface texture is
        // released, and bitmapDirty forces the pending bitmap into the new texture.
        bufferA = new FrameBuffer();
        bufferB = new FrameBuffer();

        convProgram = new ShaderProgram(getContext(), R.raw.flip, R.raw.conv);
        blurProgram = new ShaderProgram(getContext(), R.raw.btex, R.raw.blur);
        finalProgram = new ShaderProgram(getContext(), R.raw.quad, R.raw.fina);
        copyProgram = new ShaderProgram(getContext(), R.raw.flip, R.raw.copy);

        cameraTexture = createTexture();
        if (surfaceTexture != null)
            surfaceTexture.release();
        surfaceTexture = new SurfaceTexture(cameraTexture);

        bitmapTexture = createTexture();

        surfaceReady = true;
        bitmapDirty = true;
    }

    /**
     * Opens the default camera only when none is open. It picks continuous-picture focus if
     * supported and the largest preview size by area, e.g. 1920x1080 (2,073,600 pixels) over
     * 1280x720, then starts the preview and switches to continuous rendering.
     */
    public void createCamera()
    {
        Log.i(TAG, "createCamera");

        requestRender();

        if (camera == null)
        {
            try
            {
                camera = Camera.open();

                Camera.Parameters parameters = camera.getParameters();

                parameters.setRecordingHint(true);

                if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

                Camera.Size previewSize = null;

                // Pick the largest supported preview size
                for (Camera.Size size : parameters.getSupportedPreviewSizes())
                {
                    if (previewSize == null || size.width * size.height > previewSize.width * previewSize.height)
                    {
                        previewSize = size;
                    }
                }

                if (previewSize != null)
                {
                    Log.i("Size", previewSize.width + " " + previewSize.height);
                    parameters.setPreviewSize(previewSize.width, previewSize.height);
                }

                camera.setDisplayOrientation(90);

                camera.setParameters(parameters);
                camera.startPreview();
                setRenderMode(RENDERMODE_CONTINUOUSLY);
            }
            catch (final Throwable e)
            {
                // A camera that opened but failed to start is released, so Retry opens it again.
                destroyCamera();
                ((Activity)getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle("Error");
                        builder.setMessage("Failed to connect to camera." + "\n" + e.getClass().getName());
                        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                createCamera();
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Cancel rethrows the original failure, wrapped in a
                                // RuntimeException, on the UI thread.
                                throw new RuntimeException(e);
                            }
                        });
                        AlertDialog dlg = builder.create();
                        dlg.show();
                    }
                });
            }
        }
    }

    /**
     * Works with no camera open; returning to on-demand rendering and requesting one frame still
     * lets a pending bitmap draw.
     */
    void destroyCamera()
    {
        Log.i(TAG, "destroyCamera");

        if (camera != null)
        {
            camera.stopPreview();
            camera.release();
        }
        camera = null;

        setRenderMode(RENDERMODE_WHEN_DIRTY);
        requestRender();
    }

    /**
     * Recycles the previous pending bitmap, stores the new one and marks it for upload on the next
     * frame; null switches drawing back to the camera. Synchronized with onDrawFrame, so the swap
     * cannot happen while a frame is being drawn.
     */
    public synchronized void setBitmap(Bitmap bmp)
    {
        if (pendingBitmap != null)
        {
            pendingBitmap.recycle();
        }

        // Limit the longer side to 1280 pixels
        if (bmp != null && (bmp.getWidth() > 1280 || bmp.getHeight() > 1280))
        {
            // Scales by the longer side: 2560x1920 gives r = 2560, hence 1280x960, and 1280L keeps
            // the products in long arithmetic; the caller's bitmap is left as is.
            long r = Math.max(bmp.getWidth(), bmp.getHeight());
            bmp = createScaledBitmap(bmp, (int) (bmp.getWidth() * 1280L / r), (int) (bmp.getHeight() * 1280L / r), true);
        }

        pendingBitmap = bmp;
        bitmapDirty = true;
        requestRender();
    }

    /**
     * Draws src through a scale matrix onto a new ARGB_8888 bitmap of the requested size; filter
     * turns on bitmap filtering for smoother scaling.
     */
    static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, boolean filter)
    {
        Log.i("createScaledBitmap2", dstWidth + " " + dstHeight);

        Matrix m = new Matrix();
        m.setScale((dstWidth + 0.0f) / src.getWidth(), (dstHeight + 0.0f) / src.getHeight());

        Bitmap out = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint();
        paint.setFilterBitmap(filter);
        canvas.drawBitmap(src, m, paint);

        return out;
    }

    /**
     * Called on the GL thread from onDrawFrame; nearest filtering and edge clamping are set before
     * GLUtils copies the bitmap into bitmapTexture.
     */
    void uploadBitmap()
    {
        Bitmap bmp = pendingBitmap;

        if (bmp == null || !surfaceReady)
            return;

        glBindTexture(GL_TEXTURE_2D, bitmapTexture);

        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);

        GLUtils.texImage2D(GL_TEXTURE_2D, 0, bmp, 0);

        bitmapDirty = false;
    }
}
