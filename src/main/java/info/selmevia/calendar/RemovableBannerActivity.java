package info.selmevia.calendar;

import android.view.View;
import android.view.ViewGroup;

import com.rili.kankan.R;

/** Base of the nine-star year screen: the banner of BannerActivity, which the screen may take away. */
public class RemovableBannerActivity extends BannerActivity {

    /** Takes the banner container out of the layout. */
    void removeExtras() {
        View container = findViewById(R.id.adRelativeLayout);
        if (container != null) {
            ((ViewGroup) container.getParent()).removeView(container);
        }
        adContainer = null;
    }
}
