/*
 * A bottom-bar item that inflates an icon and a label into itself and restyles them when its
 * selected state changes.
 */
package syrorel.dslrblurcamera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class AdjustButtomItemView extends FrameLayout {

    private ImageView icon;
    private TextView label;

    public AdjustButtomItemView(Context context) {
        super(context);

        initViews();
    }

    public AdjustButtomItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    /**
     * Inflated with attach set to true, so the layout's views become children of this FrameLayout
     * and findViewById finds them; both constructors run this, so icon and label exist before
     * setIconAndLabel is called.
     */
    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_adjust_bottom_item, this, true);

        icon = (ImageView) findViewById(R.id.imageview);
        label = (TextView) findViewById(R.id.textview);
    }

    public void setIconAndLabel(int iconResourceId, int textResourceId) {
        icon.setImageResource(iconResourceId);
        label.setText(textResourceId);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        // Deselecting clears the tint and makes the text transparent but leaves the label visible,
        // so it keeps its space in the layout.
        if (selected) {
            icon.setColorFilter(getResources().getColor(R.color.unselected_bg2));
            label.setVisibility(VISIBLE);
            label.setTextColor(getResources().getColor(R.color.unselected_bg));
        } else {
            icon.clearColorFilter();
            label.setTextColor(getResources().getColor(R.color.transparent));
        }

    }
}
