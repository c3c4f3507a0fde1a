/*
 * Supplies a ViewPager2 with three pages: instant, average and maximum live pedal data, at
 * positions 0, 1 and 2. createFragment builds a new fragment on every call. getItemCount must stay
 * at 3 to match the positions that createFragment handles.
 */
package de.elvivan.XPower.helper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import de.elvivan.XPower.controller.PedalLiveAverageData;
import de.elvivan.XPower.controller.PedalLiveInstantData;
import de.elvivan.XPower.controller.PedalLiveMaxData;

public class LiveDataViewPagerAdapter extends FragmentStateAdapter {
    private Fragment instantFrag;
    private Fragment averageFrag;
    private Fragment maxFrag;
    private int[] colorArray;

    public LiveDataViewPagerAdapter(FragmentActivity fragmentActivity) {
        super(fragmentActivity);
        instantFrag = new PedalLiveInstantData();
        averageFrag = new PedalLiveAverageData();
        maxFrag = new PedalLiveMaxData();
        colorArray = new int[]{
                android.R.color.black,
                android.R.color.holo_blue_dark,
                android.R.color.holo_green_dark,
                android.R.color.holo_red_dark,
        };
    }


    @Override
    public Fragment createFragment(int position) {
        // Each call creates a new fragment, as the pager may drop a page and ask for it again.
        if (position == 0)
            return new PedalLiveInstantData();
        else if (position == 1)
            return new PedalLiveAverageData();
        else if (position == 2)
            return new PedalLiveMaxData();

        // Reached only for a position outside 0 to 2, which the count of 3 keeps the pager from
        // asking for.
        return null;
    }

    @Override
    public int getItemCount() {
        return 3;
    }
}
