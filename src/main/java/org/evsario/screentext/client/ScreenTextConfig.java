package org.evsario.screentext.client;

/**
 * Client-side configuration for ScreenText.
 * Runtime-only — not persisted to disk.
 */
public class ScreenTextConfig {
    /**
     * Starts off on every launch, because nothing stores this flag.
     */
    private static boolean nameDisplayEnabled = false;

    public static boolean isNameDisplayEnabled() {
        return nameDisplayEnabled;
    }

    public static void setNameDisplayEnabled(boolean enabled) {
        nameDisplayEnabled = enabled;
    }
}
