/*
 * Inflates a bar layout into this frame, finds a title text and two tap areas, and forwards taps
 * to one registered listener: the accept area calls onAccept and the previous area calls
 * onPrevious. The constructor also starts loading an interstitial ad, using the unit id from
 * string resources. The title can be read, set and given a typeface through the methods at the
 * end.
 */
package syrorel.dslrblurcamera;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class ProEidtActionBottomView extends FrameLayout {

    View acceptView, previousView;
    TextView titleView;
    private InterstitialAd interstitialAd;

    /**
     * Each call builds a new ad object that replaces the one held in the field, then starts an
     * asynchronous load with a default request.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(getContext());
        interstitialAd.setAdUnitId(getContext().getString(R.string.admob_full));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    public ProEidtActionBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this frame makes the inflated views its children, which is what lets the
        // findViewById calls below find them.
        inflater.inflate(R.layout.view_proedit_action_bar, this, true);
        loadInterstitialAd();
        titleView = (TextView) findViewById(R.id.tx_tip);
        acceptView = findViewById(R.id.layout_accept);
        acceptView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Block repeated taps while the listener handles the accept action
                acceptView.setEnabled(false);
                if (listener != null) listener.onAccept();
                // Accept is re-enabled as soon as the listener returns, so the block only covers
                // the time onAccept runs on this thread.
                acceptView.setEnabled(true);
            }
        });
        previousView = findViewById(R.id.layout_pre);
        previousView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The previous area has no such guard.
                if (listener != null) listener.onPrevious();
            }
        });
    }

    /**
     * Both tap areas are switched together; while disabled they deliver no clicks to the listener.
     */
    public void setBtnCanEnaable(boolean b) {
        acceptView.setEnabled(b);
        previousView.setEnabled(b);
    }

    /**
     * Only one listener is held, and it stays null until set, so taps before that point do
     * nothing.
     */
    OnAcceptListener listener;

    public void setOnAcceptListener(OnAcceptListener listener) {
        this.listener = listener;
    }

    public interface OnAcceptListener {
        void onAccept();

        void onPrevious();
    }

    /**
     * Returns the title's current text as a plain String.
     */
    public String getActionBarTitle() {
        return titleView.getText().toString();
    }

    public void setActionBarTitle(String title) {
        titleView.setText(title);
    }

    public void setActionBarTitleTypeface(Typeface tf) {
        titleView.setTypeface(tf);
    }
}
