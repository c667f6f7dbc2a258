package com.shockad.view;

/**
 * Stand-in for the maker's ad-click callback.
 */
public interface DXClickListener {
    void onDXClick();
}
