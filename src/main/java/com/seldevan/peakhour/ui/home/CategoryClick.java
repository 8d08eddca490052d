package com.seldevan.peakhour.ui.home;

/**
 * Click holder of Home's category row (OrderAdapter kind 1). A tapped category opens the search
 * on it through ChipClickListener kind 3, which reads the owning fragment field.
 */
public final class CategoryClick {
    public final HomeFragment fragment;

    public CategoryClick(HomeFragment fragment) {
        this.fragment = fragment;
    }
}
