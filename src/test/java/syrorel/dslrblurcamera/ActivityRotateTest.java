/*
 * Checks Activity_rotate through the default preferences it reads and writes. The tests cover
 * which stored image it shows first, what it saves as "rotatebmp" after turning and mirroring,
 * that back saves nothing, and how the tool buttons set the view's rotation and icons. Each start
 * builds a fresh activity, so preference edits between starts change what it loads.
 */
package syrorel.dslrblurcamera;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode gives bitmaps real pixels, so PNG compression and getPixel return the
 * colours that were drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityRotateTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    static Bitmap solid(int color) {
        Bitmap bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        return bmp;
    }

    /**
     * Writes the bitmap as a PNG to a new temporary file and returns its path, the form that the
     * path keys take.
     */
    String file(Bitmap bmp) throws Exception {
        File f = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getPath();
    }

    static Activity_rotate start() {
        return Robolectric.buildActivity(Activity_rotate.class).setup().get();
    }

    /** The colour of the bitmap that the image view holds, once Glide has replaced its placeholder. */
    static int shown(Activity_rotate activity) throws Exception {
        Drawable d = activity.originalImage.getDrawable();
        // Polls until the launcher-icon placeholder is replaced, idling the main looper so that
        // Glide's result is delivered. It runs at most 1000 rounds of 10 ms, about ten seconds.
        for (int i = 0; i < 1000 && shadowOf(d).getCreatedFromResId() == R.mipmap.ic_launcher; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
            d = activity.originalImage.getDrawable();
        }
        // When the view holds a TransitionDrawable, its second layer holds the loaded bitmap.
        if (d instanceof TransitionDrawable) {
            return ((GlideBitmapDrawable) ((TransitionDrawable) d).getDrawable(1).getCurrent()).getBitmap().getPixel(0, 0);
        }
        return ((BitmapDrawable) d).getBitmap().getPixel(0, 0);
    }

    @Test
    public void loadsFirstNonEmptySourceThenSavedRotation() throws Exception {
        // Seeds all four sources at once. Removing them one at a time below shows the order of
        // preference: filepathcrop, editbmp, Mosaic, filepath.
        prefs.edit().putString("filepathcrop", file(solid(Color.RED)))
                .putString("editbmp", Activity_rotate.encodeToBase64(solid(Color.GREEN)))
                .putString("Mosaic", Activity_rotate.encodeToBase64(solid(Color.BLUE)))
                .putString("filepath", file(solid(Color.YELLOW))).commit();
        assertEquals(Color.RED, shown(start()));

        // A saved result stays, though Glide's load of the crop path would land later.
        prefs.edit().putString("rotatebmp", Activity_rotate.encodeToBase64(solid(Color.CYAN))).commit();
        Activity_rotate activity = start();
        // About half a second of idling gives any pending load time to overwrite the saved image
        // before the check.
        for (int i = 0; i < 50; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(Color.CYAN, shown(activity));

        prefs.edit().remove("rotatebmp").remove("filepathcrop").commit();
        assertEquals(Color.GREEN, shown(start()));
        prefs.edit().remove("editbmp").commit();
        assertEquals(Color.BLUE, shown(start()));
        prefs.edit().remove("Mosaic").commit();
        assertEquals(Color.YELLOW, shown(start()));
    }

    @Test
    public void nextStoresTheRotatedAndMirroredFrameAndCloses() throws Exception {
        // Quarters: red top left, green top right, blue bottom left, white bottom right.
        int[] quarters = { Color.RED, Color.GREEN, Color.BLUE, Color.WHITE };
        int[] pixels = new int[40 * 40];
        for (int i = 0; i < pixels.length; i++) {
            // i / 800 picks the top or bottom half, since 800 pixels is 20 rows of 40, and i % 40
            // / 20 picks the left or right half. For example, pixel 825 is row 20, column 25, so
            // its index is 1 * 2 + 1 = 3, white.
            pixels[i] = quarters[i / 800 * 2 + i % 40 / 20];
        }
        prefs.edit().putString("filepath", file(Bitmap.createBitmap(pixels, 40, 40, Bitmap.Config.ARGB_8888))).commit();
        Activity_rotate activity = start();

        activity.rotateRightButton.performClick();
        activity.hFlipButton.performClick();
        activity.nextButton.performClick();

        // A quarter turn right, then mirrored left to right: green lands bottom left.
        Bitmap saved = editor_activity.decodeBase64Bitmap(prefs.getString("rotatebmp", ""));
        // Sampling 40 pixels out from the centre along each diagonal reaches every quarter without
        // relying on the saved bitmap's corners.
        int x = saved.getWidth() / 2, y = saved.getHeight() / 2, d = 40;
        // Turning right moves red to the top right and blue to the top left. The mirror then swaps
        // left and right, putting red top left and blue top right.
        assertEquals(Color.RED, saved.getPixel(x - d, y - d));
        assertEquals(Color.BLUE, saved.getPixel(x + d, y - d));
        assertEquals(Color.GREEN, saved.getPixel(x - d, y + d));
        assertEquals(Color.WHITE, saved.getPixel(x + d, y + d));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesAndStoresNothing() {
        Activity_rotate activity = start();
        activity.backButton.performClick();
        assertTrue(activity.isFinishing());
        assertFalse(prefs.contains("rotatebmp"));
    }

    static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void toolsTurnAndFlipAndMarkTheTappedOne() {
        Activity_rotate activity = start();
        ImageView image = activity.originalImage;

        activity.rotateLeftButton.performClick();
        // Turns add up: left gives -90, and the following right brings the rotation back to 0.
        assertEquals(-90, image.getRotation(), 0);
        assertEquals(R.drawable.left_sele, icon(activity.leftIcon));
        assertEquals(R.drawable.right, icon(activity.rightIcon));

        activity.rotateRightButton.performClick();
        assertEquals(0, image.getRotation(), 0);
        assertEquals(R.drawable.right_sele, icon(activity.rightIcon));
        assertEquals(R.drawable.left, icon(activity.leftIcon));

        // The first tap of a flip mirrors; the next one takes it back.
        activity.vFlipButton.performClick();
        // Each flip tap adds 180, so the second tap reads 360 rather than 0.
        assertEquals(180, image.getRotationX(), 0);
        assertEquals(R.drawable.vertical_sele, icon(activity.vFlipIcon));
        activity.vFlipButton.performClick();
        assertEquals(360, image.getRotationX(), 0);

        activity.hFlipButton.performClick();
        assertEquals(180, image.getRotationY(), 0);
        assertEquals(R.drawable.hori_sele, icon(activity.hFlipIcon));
        // Marking one tool resets the other tools' icons to their unselected drawables.
        assertEquals(R.drawable.vertical, icon(activity.vFlipIcon));
        assertEquals(R.drawable.right, icon(activity.rightIcon));
        activity.hFlipButton.performClick();
        assertEquals(360, image.getRotationY(), 0);
    }
}
