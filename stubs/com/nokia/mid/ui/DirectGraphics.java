package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone's Nokia UI API, which no package serves: fills a polygon in an ARGB
 * colour, alpha included, by drawing a translucent image of it through the Graphics.
 */
public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int count, int argb) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < count; i++) {
            minX = Math.min(minX, xs[xOffset + i]);
            maxX = Math.max(maxX, xs[xOffset + i]);
            minY = Math.min(minY, ys[yOffset + i]);
            maxY = Math.max(maxY, ys[yOffset + i]);
        }
        int width = maxX - minX;
        int height = maxY - minY;
        if (count < 3 || width <= 0 || height <= 0) {
            return;
        }
        int[] rgb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (inside(xs, xOffset, ys, yOffset, count, minX + x + 0.5, minY + y + 0.5)) {
                    rgb[y * width + x] = argb;
                }
            }
        }
        g.drawImage(Image.createRGBImage(rgb, width, height, true), minX, minY, Graphics.TOP | Graphics.LEFT);
    }

    // even-odd rule, tested at the pixel's centre
    private static boolean inside(int[] xs, int xOffset, int[] ys, int yOffset, int count, double px, double py) {
        boolean in = false;
        for (int i = 0, j = count - 1; i < count; j = i++) {
            double xi = xs[xOffset + i], yi = ys[yOffset + i], xj = xs[xOffset + j], yj = ys[yOffset + j];
            if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi) + xi) {
                in = !in;
            }
        }
        return in;
    }
}
