package com.shockad.base;

/**
 * Stand-in for the maker's ad SDK constants: where an ad view is placed.
 */
public final class AdConstants {
    private AdConstants() {
    }

    public enum AdPosition {
        RESULTCARD
    }
}
