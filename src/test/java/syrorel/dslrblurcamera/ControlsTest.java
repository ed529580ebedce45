/*
 * Checks three custom views on their own. It covers the edit action bar's tap forwarding, its
 * enable switch and its title; the adjust item's icon, label and selection colours; and
 * TypefaceTextView's asset font loading and reuse.
 */
package syrorel.dslrblurcamera;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTypeface;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    Context context = RuntimeEnvironment.getApplication();

    @Test
    public void actionBarHandsTapsToTheListenerAndSwitchesButtons() {
        // Built with a null attribute set, as when a view is made in code rather than from a
        // layout.
        final ProEidtActionBottomView bar = new ProEidtActionBottomView(context, null);
        // Taps before a listener is set do nothing.
        bar.acceptView.performClick();
        bar.previousView.performClick();

        final List<String> taps = new ArrayList<>();
        bar.setOnAcceptListener(new ProEidtActionBottomView.OnAcceptListener() {
            @Override
            public void onAccept() {
                // Records whether accept is still enabled during its own callback. The expected
                // false shows it is disabled while onAccept runs, and the later check shows it is
                // enabled again afterwards.
                taps.add("accept, enabled " + bar.acceptView.isEnabled());
            }

            @Override
            public void onPrevious() {
                taps.add("previous");
            }
        });
        bar.acceptView.performClick();
        bar.previousView.performClick();
        assertEquals(List.of("accept, enabled false", "previous"), taps);
        assertTrue(bar.acceptView.isEnabled());

        // One switch enables or disables both buttons together.
        bar.setBtnCanEnaable(false);
        assertFalse(bar.acceptView.isEnabled());
        assertFalse(bar.previousView.isEnabled());
        bar.setBtnCanEnaable(true);
        assertTrue(bar.previousView.isEnabled());

        bar.setActionBarTitle("Blur");
        bar.setActionBarTitleTypeface(Typeface.MONOSPACE);
        assertEquals("Blur", bar.getActionBarTitle());
        assertEquals(Typeface.MONOSPACE, bar.titleView.getTypeface());
    }

    @Test
    public void adjustItemShowsSelectionInIconTintAndLabelColour() {
        AdjustButtomItemView item = new AdjustButtomItemView(context);
        // Takes resource ids for both the icon and the label text.
        item.setIconAndLabel(R.drawable.hori, R.string.flip_horizontal);
        ImageView icon = item.findViewById(R.id.imageview);
        TextView label = item.findViewById(R.id.textview);
        assertEquals(R.drawable.hori, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("Flip horizontal", label.getText().toString());

        item.setSelected(true);
        int tint = context.getResources().getColor(R.color.unselected_bg2);
        // When selected, the icon gets an SRC_ATOP tint of unselected_bg2 and the label takes the
        // colour unselected_bg.
        assertEquals(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_ATOP), icon.getColorFilter());
        assertEquals(context.getResources().getColor(R.color.unselected_bg), label.getCurrentTextColor());

        item.setSelected(false);
        assertNull(icon.getColorFilter());
        // Deselecting clears the tint and sets the text colour value to 0, which is fully
        // transparent.
        assertEquals(0, label.getCurrentTextColor());
    }

    @Test
    public void typefaceTextViewLoadsItsAssetFontOnceOrKeepsTheDefault() {
        String path = "fonts/DejaVuSans.ttf";
        Typeface first = new TypefaceTextView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.typeface, path).build()).getTypeface();
        // The font is read from the asset path given in the typeface attribute.
        assertEquals(path, ((ShadowTypeface) Shadow.extract(first)).getFontDescription().getFamilyName());
        // A second view with the same path gets the identical Typeface object, so the font is
        // loaded once and reused.
        assertSame(first, new TypefaceTextView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.typeface, path).build()).getTypeface());

        // Without the attribute, the view keeps the platform's default typeface.
        assertEquals(new TextView(context).getTypeface(), new TypefaceTextView(context).getTypeface());
    }
}
