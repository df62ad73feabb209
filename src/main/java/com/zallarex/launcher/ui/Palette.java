/*
 * Shared colour constants for the launcher's Swing UI, each built from a 24-bit RGB int whose
 * underscores only group the bytes, so 0xEF_44_44 has red 0xEF and green and blue 0x44. Status
 * messages use SUCCESS, WARNING, DANGER and the two text colours.
 */
package com.zallarex.launcher.ui;

import java.awt.Color;

public final class Palette {
    public static final Color BG_DEEP    = new Color(0x12_0C_1E);
    public static final Color BG_PANEL   = new Color(0x1B_11_29);
    public static final Color BG_CARD    = new Color(0x25_18_34);
    public static final Color ACCENT     = new Color(0xC5_A0_EE);
    public static final Color ACCENT2    = new Color(0x71_46_95);
    public static final Color BUTTON     = new Color(0x55_31_76);
    public static final Color HOVER      = new Color(0x71_46_95);
    public static final Color TEXT_PRI   = new Color(0xF0_E8_FA);
    public static final Color TEXT_SEC   = new Color(0xB9_A6_CB);
    public static final Color BORDER     = new Color(0x62_41_7F);
    public static final Color SUCCESS    = new Color(0x22_C5_5E);
    public static final Color DANGER     = new Color(0xEF_44_44);
    public static final Color WARNING    = new Color(0xF5_9E_0B);

    /**
     * No instances; only the static constants are used.
     */
    private Palette() {
    }
}
