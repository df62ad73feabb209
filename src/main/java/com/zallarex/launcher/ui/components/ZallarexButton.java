/*
 * A JButton whose whole look comes from its own paintComponent. The constructor turns off the
 * default fill, border and focus painting, and paint then draws a rounded card, an outline and the
 * centred label. Colours follow the button's state: a dim card when disabled, a hover colour under
 * the pointer, and the normal button colour otherwise.
 */
package com.zallarex.launcher.ui.components;

import com.zallarex.launcher.ui.Palette;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;

/** The launcher's main action button, painted in Palette colours; its label comes from setLabel. */
public class ZallarexButton extends JButton {

    public ZallarexButton(String label) {
        super(label);
        // Without these three calls the look-and-feel would paint its own background, border and
        // focus ring under or over the custom drawing.
        setContentAreaFilled(false);
        setBorderPainted(false);
        setFocusPainted(false);
        setRolloverEnabled(true);
        setFont(new Font(Font.SANS_SERIF, Font.BOLD, 15));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setPreferredSize(new Dimension(340, 50));
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        boolean enabled = isEnabled();
        // Disabled: a dim card with secondary text, so a waiting state reads at a glance.
        g.setColor(!enabled ? Palette.BG_CARD : getModel().isRollover() ? Palette.HOVER : Palette.BUTTON);
        g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 14, 14);
        g.setColor(enabled ? Palette.ACCENT : Palette.BORDER);
        g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 14, 14);
        g.setFont(getFont());
        FontMetrics metrics = g.getFontMetrics();
        String text = getText();
        g.setColor(enabled ? Palette.TEXT_PRI : Palette.TEXT_SEC);
        // Centres the text by width and places the baseline so the font's full height is centred:
        // with height 50, font height 20 and ascent 15, y is 15 + 15 = 30.
        g.drawString(text, (getWidth() - metrics.stringWidth(text)) / 2,
                (getHeight() - metrics.getHeight()) / 2 + metrics.getAscent());
        g.dispose();
    }
}
