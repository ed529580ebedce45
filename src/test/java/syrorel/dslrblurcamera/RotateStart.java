package syrorel.dslrblurcamera;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command, not a test: Robolectric, the app's host, launches Activity_rotate on
 * the photo given as -Dphoto, taps the views named in -Dtaps and writes what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RotateStart {

    @Test
    public void start() throws Exception {
        String photo = new File(System.getProperty("photo")).getAbsolutePath();
        // What the app's earlier screen does: it stores the photo's path under "filepath".
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("filepath", photo).commit();
        Activity_rotate activity = Robolectric.buildActivity(Activity_rotate.class).setup().get();

        Resources res = activity.getResources();
        View screen = activity.getWindow().getDecorView();
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (!tap.isEmpty()) {
                activity.findViewById(res.getIdentifier(tap, "id", activity.getPackageName())).performClick();
            }
        }

        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        write(shot, "target/rotate-screen.png");

        String saved = activity.prefs.getString("rotatebmp", "");
        if (!saved.equals("")) {
            write(editor_activity.decodeBase64Bitmap(saved), "target/rotatebmp.png");
        }
    }

    static void write(Bitmap bmp, String path) throws Exception {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + new File(path).getAbsolutePath());
    }
}
