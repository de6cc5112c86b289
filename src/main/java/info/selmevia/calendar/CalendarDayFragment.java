/*
 * Shows a single day inside a fragment. create puts the date in the arguments bundle, so it
 * survives when the fragment is recreated. onCreateView reads the date back and hands it to the
 * tile and to the info panel.
 */
package info.selmevia.calendar;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rili.kankan.R;

/** One day: its tile (MiniDayView) over its lunar, almanac and sun-time panel (DayExtraInfoView). */
public class CalendarDayFragment extends Fragment {

    /** month is 0-based. */
    public static CalendarDayFragment create(int day, int month, int year) {
        CalendarDayFragment fragment = new CalendarDayFragment();
        Bundle args = new Bundle();
        args.putInt("day", day);
        args.putInt("month", month);
        args.putInt("year", year);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_calendar_day, container, false);
        int day = getArguments().getInt("day");
        // create stores a 0-based month, but both views take a 1-based one, so January arrives as
        // 0 and becomes 1.
        int month = getArguments().getInt("month") + 1;
        int year = getArguments().getInt("year");
        ((MiniDayView) root.findViewById(R.id.miniDayView)).setDate(getActivity(), day, month, year);
        ((DayExtraInfoView) root.findViewById(R.id.dayExtraInfoView)).bindDay(getActivity(), year, month, day);
        return root;
    }
}
