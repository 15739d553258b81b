package com.ralvinix.gympass;

/**
 * The feature switchboard — one place to toggle whole capabilities.
 */
public final class Features {

    /**
     * Not instantiable. The flags are compile-time constants, so code behind a false flag is left
     * out of the build, and changing one needs a rebuild.
     */
    private Features() {
    }

    /** Printing a member card and printing a receipt. */
    public static final boolean PRINT = true;

    /** Backups. */
    public static final boolean BACKUP = true;

    /** Camera capture and scanning. */
    public static final boolean CAMERA_SCAN = true;

    /** The renew flow. */
    public static final boolean RENEW = true;

    /** Guest passes. */
    public static final boolean GUESTS = true;

    /** The "forgotten card" recovery. */
    public static final boolean FORGOTTEN_CARD = true;

    /** Sharing. */
    public static final boolean SHARE = true;
}
