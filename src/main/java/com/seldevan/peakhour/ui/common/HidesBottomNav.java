package com.seldevan.peakhour.ui.common;

/**
 * Marker: a fragment implementing this wants the bottom tab bar hidden.
 */
public interface HidesBottomNav {}
