/*
 * Supplies the two tab pages of IncomingCodesActivity and keeps a reference to each fragment it
 * creates, so the activity can reach the live tabs through the two getters.
 */
package com.prinevo.shtrihksamu.Fragment;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * Tabs of IncomingCodesActivity: 0 the scanned codes, 1 the document's codes.
 */
public class IncomingCodesPagerAdapter extends FragmentStateAdapter {

    private ScanCodesTabFragment firstFragment;
    private DocCodesTabFragment secondFragment;

    public IncomingCodesPagerAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Position 0 makes the scanned-codes tab; every other position, which with a count of 2
        // can only be 1, makes the document tab.
        if (position == 0) {
            firstFragment = ScanCodesTabFragment.newInstance();
            return firstFragment;
        }
        secondFragment = new DocCodesTabFragment();
        return secondFragment;
    }

    @Override
    public int getItemCount() {
        return 2;
    }

    /**
     * Both getters return null until ViewPager2 has created that page.
     */
    public ScanCodesTabFragment getFirstFragment() {
        return firstFragment;
    }

    public DocCodesTabFragment getSecondFragment() {
        return secondFragment;
    }
}
