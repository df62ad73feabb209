/*
 * A 0 to 100 bar painted as a pill-shaped track, with a gradient fill whose width is proportional
 * to the value; setValue clamps the value and repaints.
 */
package com.zallarex.launcher.ui.components;

import com.zallarex.launcher.ui.Palette;

import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

/** A thin rounded progress bar from 0 to 100, painted in Palette colours. */
public class ZallarexProgressBar extends JComponent {

    private int value;

    public ZallarexProgressBar() {
        setPreferredSize(new Dimension(420, 10));
    }

    public void setValue(int value) {
        // Out-of-range input is clamped, so 150 shows a full bar and -5 an empty one.
        this.value = Math.max(0, Math.min(100, value));
        repaint();
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int arc = getHeight();
        g.setColor(Palette.BG_CARD);
        g.fillRoundRect(0, 0, getWidth(), getHeight(), arc, arc);
        // Multiplying before dividing keeps precision: width 420 at value 37 fills 155 pixels,
        // where 37 / 100 first would give zero.
        int filled = getWidth() * value / 100;
        if (filled > 0) {
            g.setPaint(new GradientPaint(0, 0, Palette.ACCENT2, getWidth(), 0, Palette.ACCENT));
            g.fillRoundRect(0, 0, filled, getHeight(), arc, arc);
        }
        g.dispose();
    }
}
