package com.zallarex.launcher.ui;

import java.awt.Image;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

public final class Branding {

    private Branding() {
    }

    /** The packaged window icon, or null when the resource is missing or unreadable. */
    public static Image windowIcon() {
        URL resource = Branding.class.getResource("/branding/zallarex-icon.png");
        if (resource == null) return null;
        try {
            return ImageIO.read(resource);
        } catch (IOException unreadable) {
            return null;
        }
    }
}
