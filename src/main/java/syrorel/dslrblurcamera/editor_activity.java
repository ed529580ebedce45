package syrorel.dslrblurcamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class editor_activity {

    /**
     * The inverse of Activity_rotate.encodeToBase64: Base64 text of a PNG back to a Bitmap.
     */
    public static Bitmap decodeBase64Bitmap(String input) {
        byte[] decodedBytes = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }
}
