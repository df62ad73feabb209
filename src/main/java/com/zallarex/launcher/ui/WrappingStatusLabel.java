/*
 * Paints its own text, word-wrapped to the current width and centred vertically as a block, where
 * a plain JLabel would paint a single line. paintComponent gets the line layouts from lines(),
 * sums each line's ascent, descent and leading to find the block height, then draws the lines
 * left-aligned downward from the centred top offset.
 */
package com.zallarex.launcher.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

final class WrappingStatusLabel extends JLabel {
    WrappingStatusLabel(String text) {
        super(text);
    }

    @Override
    public Dimension getPreferredSize() {
        // Width 0 leaves the width to the layout; the height reserves room for exactly two lines
        // of the font.
        return new Dimension(0, getFontMetrics(getFont()).getHeight() * 2);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        if (getWidth() <= 0 || getText() == null || getText().isEmpty()) return;
        // Drawing on a copy keeps the hint, font and colour out of the caller's Graphics; the copy
        // is disposed after painting.
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(getFont());
        g.setColor(getForeground());
        List<TextLayout> lines = lines(g);
        float height = 0;
        for (TextLayout line : lines) {
            height += line.getAscent()
                    + line.getDescent()
                    + line.getLeading();
        }
        // With a height of 40 and two lines of 16 each, drawing starts at 4; taller text clamps to
        // 0, so the first line stays at the top.
        float y = Math.max(0, (getHeight() - height) / 2);
        for (TextLayout line : lines) {
            y += line.getAscent();
            line.draw(g, 0, y);
            y += line.getDescent() + line.getLeading();
        }
        g.dispose();
    }

    private List<TextLayout> lines(Graphics2D g) {
        AttributedString styled = new AttributedString(getText());
        styled.addAttribute(TextAttribute.FONT, getFont());
        LineBreakMeasurer measurer =
                new LineBreakMeasurer(styled.getIterator(), g.getFontRenderContext());
        List<TextLayout> result = new ArrayList<>();
        while (measurer.getPosition() < getText().length()) {
            // Each call takes as much text as fits the width, with a minimum of 1 pixel, and
            // advances the measurer until the whole text is consumed.
            result.add(measurer.nextLayout(Math.max(1, getWidth())));
        }
        return result;
    }
}
