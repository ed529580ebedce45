/*
 * Lets the user rotate an image in 90-degree steps and mirror it on either axis, then saves the
 * on-screen result back to shared preferences. onCreate reads the image source keys from the
 * default preferences, loads the first non-empty one into the ImageView, and wires the buttons.
 * Rotation and flips change only the view's transform properties, not the bitmap. The Next button
 * takes a snapshot of the whole frame from its drawing cache, stores it Base64-encoded under
 * "rotatebmp" and closes. When the screen opens again, that saved result is shown in place of the
 * source image.
 */
package syrorel.dslrblurcamera;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;

import java.io.ByteArrayOutputStream;

public class Activity_rotate extends Activity {

    /**
     * Preference values read once in onCreate; an empty string means the key was absent or empty,
     * and that source is skipped.
     */
    String filePath, editBmpPath, mosaicPath, cropFilePath;
    ImageView originalImage, backButton, nextButton, rightIcon, leftIcon, hFlipIcon, vFlipIcon;
    LinearLayout rotateRightButton, rotateLeftButton, hFlipButton, vFlipButton;
    FrameLayout mainFrame;
    SharedPreferences prefs;
    int hFlipState = 1; // hFlipState = 1 means hFlipping normal, hFlipState = 2 means hFlipping 180
    int vFlipState = 1; // vFlipState = 1 means vFlipping normal, vFlipState = 2 means vFlipping 180
    int counter = 0;

    /**
     * Compresses the bitmap to PNG bytes and returns them as Base64 text, the form the stored
     * "rotatebmp" value takes; Base64.DEFAULT inserts line breaks, and the full string is also
     * written to the log.
     */
    public static String encodeToBase64(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        String imageEncoded = Base64.encodeToString(b, Base64.DEFAULT);

        Log.d("Image Log:", imageEncoded);
        return imageEncoded;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rotate);

        originalImage = (ImageView) findViewById(R.id.rotate_iv_Original_Image);
        hFlipButton = (LinearLayout) findViewById(R.id.lll_H_Flip);
        nextButton = (ImageView) findViewById(R.id.rotate_Next);
        vFlipButton = (LinearLayout) findViewById(R.id.lll_V_Flip);
        mainFrame = (FrameLayout) findViewById(R.id.rotate_fl_Main);
        rotateRightButton = (LinearLayout) findViewById(R.id.lll_Rotate);
        rotateLeftButton = (LinearLayout) findViewById(R.id.lll_Rotatel);
        backButton = (ImageView) findViewById(R.id.rotate_Back);
        rightIcon = (ImageView) findViewById(R.id.ll_Rotate);
        leftIcon = (ImageView) findViewById(R.id.ll_Rotatel);
        hFlipIcon = (ImageView) findViewById(R.id.ll_H_Flip);
        vFlipIcon = (ImageView) findViewById(R.id.ll_V_Flip);


        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        filePath = prefs.getString("filepath", "");
        cropFilePath = prefs.getString("filepathcrop", "");
        editBmpPath = prefs.getString("editbmp", "");
        mosaicPath = prefs.getString("Mosaic", "");
        Log.d("filepath", "filepathrotate" + filePath);

        // The drawing cache is what Next reads, so it captures the frame as drawn, with the
        // ImageView's rotation and flips applied, rather than the loaded source bitmap.
        mainFrame.setDrawingCacheEnabled(true);
        mainFrame.buildDrawingCache();

        rotateLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tool button marks its own icon as selected and resets the other three.
                rightIcon.setImageResource(R.drawable.right);
                leftIcon.setImageResource(R.drawable.left_sele);
                hFlipIcon.setImageResource(R.drawable.hori);
                vFlipIcon.setImageResource(R.drawable.vertical);
                // Rotation builds on the current angle, so three left taps from 0 give -270, which
                // draws the same as +90.
                originalImage.setRotation(originalImage.getRotation() - 90);
            }
        });

        rotateRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rightIcon.setImageResource(R.drawable.right_sele);
                leftIcon.setImageResource(R.drawable.left);
                hFlipIcon.setImageResource(R.drawable.hori);
                vFlipIcon.setImageResource(R.drawable.vertical);
                originalImage.setRotation(originalImage.getRotation() + 90);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit writes synchronously, so the value is stored before onBackPressed closes
                // the screen.
                Bitmap rotateImage = mainFrame.getDrawingCache();
                SharedPreferences.Editor e = prefs.edit();
                e.putString("rotatebmp", encodeToBase64(rotateImage));
                e.commit();
                onBackPressed();
            }
        });

        // Sources are tried in a fixed order: cropped file path, then "editbmp", then "Mosaic",
        // then the plain file path, and only the first non-empty one is loaded. The first three
        // reset rotation to 360, a full turn that draws like 0.
        if (!cropFilePath.equals("")) {
            originalImage.setRotation(360);
            Glide.with(getApplicationContext())
                    .load(cropFilePath)
                    .placeholder(R.mipmap.ic_launcher)
                    .into(originalImage);
        } else if (!editBmpPath.equals("")) {
            Log.d("editbmp", "editbmprotate" + editBmpPath);
            originalImage.setRotation(360);
            originalImage.setImageBitmap(editor_activity.decodeBase64Bitmap(editBmpPath));
        } else if (!mosaicPath.equals("")) {
            originalImage.setRotation(360);
            originalImage.setImageBitmap(editor_activity.decodeBase64Bitmap(mosaicPath));
        } else if (!filePath.equals("")) {
            // Decodes the file at full size; this branch does not reset the rotation.
            Bitmap myBitmap = BitmapFactory.decodeFile(filePath);
            originalImage.setImageBitmap(myBitmap);
        }

        // This runs after the source chain, so a saved rotation result replaces whichever image
        // was loaded above; clearing cancels Glide's load, which would otherwise land later.
        if (!prefs.getString("rotatebmp", "").equals("")) {
            Glide.clear(originalImage);
            originalImage.setImageBitmap(editor_activity.decodeBase64Bitmap(prefs.getString("rotatebmp", "")));
        }

        vFlipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rightIcon.setImageResource(R.drawable.right);
                leftIcon.setImageResource(R.drawable.left);
                hFlipIcon.setImageResource(R.drawable.hori);
                vFlipIcon.setImageResource(R.drawable.vertical_sele);
                // Alternates between 180 (mirrored top to bottom) and 360 (unmirrored), starting
                // unmirrored in state 1, so the first tap mirrors.
                if (vFlipState == 1) {
                    originalImage.setRotationX(180);
                    vFlipState = 2;
                } else {
                    originalImage.setRotationX(360);
                    vFlipState = 1;

                }
            }
        });

        hFlipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rightIcon.setImageResource(R.drawable.right);
                leftIcon.setImageResource(R.drawable.left);
                hFlipIcon.setImageResource(R.drawable.hori_sele);
                vFlipIcon.setImageResource(R.drawable.vertical);
                // Same toggle as the vertical flip but around the vertical axis via rotationY, so
                // the first tap mirrors left to right.
                if (hFlipState == 1) {
                    originalImage.setRotationY(180);
                    hFlipState = 2;
                } else {
                    originalImage.setRotationY(360);
                    hFlipState = 1;
                }
            }
        });


    }

    /**
     * Both Back and Next end here; finish closes the activity after the default back handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();

    }


}
