/*
 * A TextView that applies a typeface loaded from an asset path named in a custom XML attribute.
 * Loaded typefaces go into a static map shared by all instances, so each path is read from assets
 * once per process. Views without the attribute keep the default typeface.
 */
package syrorel.dslrblurcamera;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class TypefaceTextView extends TextView {


    // Typefaces loaded from assets, shared by all instances and keyed by asset path
    private static Map<String, Typeface> typefaceCache = null;

    public TypefaceTextView(Context context) {
        this(context, null);
    }

    public TypefaceTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TypefaceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The cache is created on the first construction, before the edit-mode check, so it is
        // non-null from then on.
        if (typefaceCache == null) typefaceCache = new HashMap<String, Typeface>();
        // In the layout editor preview the asset typeface is skipped and the default one stays.
        if (isInEditMode()) {
            return;
        }

        final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.TypefaceTextView);
        if (styledAttrs != null) {
            // The typeface attribute holds the asset path; without it the default typeface stays.
            String typefaceName = styledAttrs.getString(R.styleable.TypefaceTextView_typeface);
            if (typefaceName != null) {
                Typeface tf;
                // If two views name the same path, only the first one reads the asset; both then
                // use the same Typeface object.
                if (typefaceCache.containsKey(typefaceName)) {
                    tf = typefaceCache.get(typefaceName);
                } else {
                    tf = Typeface.createFromAsset(context.getAssets(), typefaceName);
                    typefaceCache.put(typefaceName, tf);
                }
                setTypeface(tf);
            }
            // The TypedArray is recycled only after the attribute has been read.
            styledAttrs.recycle();
        }

    }

}
