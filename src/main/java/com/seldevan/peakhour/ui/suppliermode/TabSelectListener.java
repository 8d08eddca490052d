/*
 * Forwards tab selections to one of two targets: the inbox, which records the chosen tab and
 * redraws its list, or a ViewPager that pages to the same position.
 */
package com.seldevan.peakhour.ui.suppliermode;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/** Tab changed: mode 0 re-slices the inbox, otherwise the ViewPager follows the tab. */
public final class TabSelectListener implements TabLayout.OnTabSelectedListener {
    private final int mode;
    private final Object target;

    public TabSelectListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onTabSelected(TabLayout.Tab tab) {
        switch (mode) {
            default:
                ((ViewPager)target).setCurrentItem(tab.getPosition());
                return;
            case 0:
                IncomingOrdersFragment fragment = (IncomingOrdersFragment)target;
                fragment.tab = tab.getPosition();
                // render() reads tab to pick which filtered list fills the adapter.
                fragment.tabChosen = true;
                fragment.render();
                break;
        }


    }

    @Override
    public final void onTabUnselected(TabLayout.Tab tab) {
    }

    /**
     * Reselecting the current tab does nothing, so the list is not redrawn.
     */
    @Override
    public final void onTabReselected(TabLayout.Tab tab) {
    }
}
