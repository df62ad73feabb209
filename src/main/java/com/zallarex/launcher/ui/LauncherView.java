/*
 * Builds the launcher window's Swing panel in its constructor: a title bar with minimise and close
 * buttons, a heading whose accent glow pulses, a stacked body of status text, progress bar and two
 * buttons, and a footer with version and Java status. The caller supplies the four listeners and
 * the footer text and colour. The controls are package-visible fields, so same-package code can
 * change their text, progress and visibility after construction. A Swing Timer drives the pulse by
 * advancing phase and repainting the heading, and setAnimationsEnabled starts or stops it.
 */
package com.zallarex.launcher.ui;

import com.zallarex.launcher.core.LauncherConfig;
import com.zallarex.launcher.ui.components.ZallarexButton;
import com.zallarex.launcher.ui.components.ZallarexProgressBar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/** The launcher window's content: title bar, heading, status, progress, buttons and footer. */
public class LauncherView extends JPanel {

    /**
     * Package-visible and final, so code in this package can reach each control but cannot swap it
     * for another.
     */
    final JPanel titleBar = new JPanel(new BorderLayout());
    final WrappingStatusLabel statusLabel = new WrappingStatusLabel("Checking...");
    final JLabel subLabel = label(" ", 13, Palette.TEXT_SEC);
    final ZallarexProgressBar progressBar = new ZallarexProgressBar();
    final JLabel progressLabel = label(" ", 12, Palette.TEXT_SEC);
    final ZallarexButton actionBtn = new ZallarexButton("CHECKING...");
    final JButton recoveryBtn = new JButton("CLOSE GAME CLIENTS");
    /**
     * Assigned in the constructor because its text and colour come from the constructor arguments.
     */
    final JLabel javaStatusLabel;

    /** The one animation: a slow pulse of the accent behind the heading. */
    private final Timer pulse;
    /**
     * Angle in radians for the pulse; only the timer changes it and only the heading's paint reads
     * it, both on the event thread.
     */
    private float phase;

    /**
     * Starts the pulse timer before returning, so the timer keeps ticking, shown or not, until
     * setAnimationsEnabled(false) stops it.
     */
    LauncherView(String version, String javaFooterText, Color javaFooterColor,
                 ActionListener action, ActionListener recovery,
                 ActionListener minimise, ActionListener close) {
        super(new BorderLayout());
        setBackground(Palette.BG_DEEP);
        setBorder(BorderFactory.createLineBorder(Palette.BORDER));
        setPreferredSize(new Dimension(680, 540));

        titleBar.setBackground(Palette.BG_PANEL);
        titleBar.setBorder(BorderFactory.createEmptyBorder(0, 14, 0, 4));
        titleBar.setPreferredSize(new Dimension(680, 34));
        titleBar.add(label(LauncherConfig.APP_NAME, 12, Palette.TEXT_SEC), BorderLayout.WEST);
        JPanel windowButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 2));
        windowButtons.setOpaque(false);
        windowButtons.add(titleButton("\u2013", minimise));
        windowButtons.add(titleButton("\u00d7", close));
        titleBar.add(windowButtons, BorderLayout.EAST);
        add(titleBar, BorderLayout.NORTH);

        JComponent heading = new JComponent() {
            @Override
            protected void paintComponent(Graphics graphics) {
                Graphics2D g = (Graphics2D) graphics.create();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // The sine keeps alpha between 20 and 120: phase 0 gives 70, and a quarter turn
                // (about 1.57) gives 120.
                int alpha = (int) (70 + 50 * Math.sin(phase));
                g.setColor(new Color(Palette.ACCENT2.getRed(), Palette.ACCENT2.getGreen(),
                        Palette.ACCENT2.getBlue(), alpha));
                // The oval is 340 wide and centred horizontally, leaving 8 pixels above and below
                // within the heading's height.
                g.fillOval(getWidth() / 2 - 170, 8, 340, getHeight() - 16);
                g.dispose();
            }
        };
        heading.setLayout(new GridBagLayout());
        heading.setPreferredSize(new Dimension(480, 130));
        GridBagConstraints line = new GridBagConstraints();
        line.gridx = 0;
        heading.add(label(LauncherConfig.APP_NAME, 46, Palette.ACCENT), line);
        heading.add(label(LauncherConfig.APP_SUBTITLE, 15, Palette.TEXT_SEC), line);
        // Ticks every 50 ms, 20 times a second, adding 0.06 radians each time; one full pulse of
        // 2π takes about 105 ticks, roughly 5.2 seconds.
        pulse = new Timer(50, e -> {
            phase += 0.06f;
            heading.repaint();
        });

        statusLabel.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
        statusLabel.setForeground(Palette.TEXT_PRI);
        // Hidden at the start; GridBagLayout gives hidden components no space, so the buttons sit
        // higher until these are shown.
        progressBar.setVisible(false);
        progressLabel.setVisible(false);
        actionBtn.addActionListener(action);
        recoveryBtn.addActionListener(recovery);
        recoveryBtn.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 11));
        recoveryBtn.setForeground(Palette.TEXT_SEC);
        recoveryBtn.setBackground(Palette.BG_PANEL);
        recoveryBtn.setFocusPainted(false);
        recoveryBtn.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Palette.BORDER),
                BorderFactory.createEmptyBorder(6, 14, 6, 14)));

        JPanel body = new JPanel(new GridBagLayout());
        body.setOpaque(false);
        GridBagConstraints row = new GridBagConstraints();
        // gridx 0 with the default relative gridy stacks each added component below the previous
        // one in a single column.
        row.gridx = 0;
        row.weightx = 1;
        row.fill = GridBagConstraints.HORIZONTAL;
        // add copies the constraints, so each later change to insets or fill affects only the
        // components added after that change.
        row.insets = new Insets(0, 50, 8, 50);
        body.add(heading, row);
        body.add(statusLabel, row);
        body.add(subLabel, row);
        row.insets = new Insets(10, 50, 4, 50);
        body.add(progressBar, row);
        row.insets = new Insets(0, 50, 8, 50);
        body.add(progressLabel, row);
        // The buttons keep their preferred size instead of stretching across the row.
        row.fill = GridBagConstraints.NONE;
        row.insets = new Insets(10, 50, 10, 50);
        body.add(actionBtn, row);
        body.add(recoveryBtn, row);
        add(body, BorderLayout.CENTER);

        JPanel footer = new JPanel(new BorderLayout());
        footer.setBackground(Palette.BG_PANEL);
        footer.setBorder(BorderFactory.createEmptyBorder(8, 14, 8, 14));
        footer.add(label("Launcher v" + version, 11, Palette.TEXT_SEC), BorderLayout.WEST);
        javaStatusLabel = label(javaFooterText, 11, javaFooterColor);
        footer.add(javaStatusLabel, BorderLayout.EAST);
        add(footer, BorderLayout.SOUTH);

        pulse.start();
    }

    /**
     * Stopping freezes phase where it is, and restarting continues from that angle rather than
     * from zero.
     */
    void setAnimationsEnabled(boolean enabled) {
        if (enabled) {
            pulse.start();
        } else {
            pulse.stop();
        }
    }

    private static JLabel label(String text, int size, Color color) {
        JLabel label = new JLabel(text, SwingConstants.CENTER);
        // Only sizes of 40 and above are bold, which here means the 46-point title.
        label.setFont(new Font(Font.SANS_SERIF, size >= 40 ? Font.BOLD : Font.PLAIN, size));
        label.setForeground(color);
        return label;
    }

    /**
     * A flat title-bar button with no fill, border or focus ring, showing just the glyph in the
     * secondary text colour.
     */
    private static JButton titleButton(String text, ActionListener listener) {
        JButton button = new JButton(text);
        button.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 16));
        button.setForeground(Palette.TEXT_SEC);
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        button.setFocusPainted(false);
        button.setMargin(new Insets(2, 10, 2, 10));
        button.addActionListener(listener);
        return button;
    }
}
