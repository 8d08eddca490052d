package com.seldevan.peakhour.ui.home;

/**
 * Click holder of Home's category row (OrderAdapter kind 1). A tapped category opens the search
 * on it through ChipClickListener kind 3, which reads the fragment from f$0.
 */
public final class CategoryClick {
    public final HomeFragment f$0;

    public CategoryClick(HomeFragment fragment) {
        this.f$0 = fragment;
    }
}
