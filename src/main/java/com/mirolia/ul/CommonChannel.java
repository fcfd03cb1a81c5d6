package com.mirolia.ul;

public class CommonChannel {

    /**
     * Whether the game runs in landscape; set by the caller.
     */
    public static boolean isLandscape;
}
