/*
 * Creates intro slide fragments that carry their layout resource id in the argument bundle, so
 * onCreateView can inflate that same layout again when the system recreates the fragment.
 */
package info.selmevia.calendar;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** One intro slide showing the layout it was created with. */
public class IntroSlides extends Fragment {
    private static final String ARG_LAYOUT = "layoutResId";

    public static IntroSlides newInstance(int layoutResId) {
        IntroSlides slide = new IntroSlides();
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT, layoutResId);
        slide.setArguments(args);
        return slide;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needs the arguments set by newInstance; passing false leaves attaching the view to the
        // fragment's container.
        return inflater.inflate(getArguments().getInt(ARG_LAYOUT), container, false);
    }
}
