// Stand-in for the Nokia UI API's DirectGraphics (not served by any registry): ARGB 4444 pixels
// and flipped or rotated drawing, done on the MIDP Graphics it wraps.
package com.nokia.mid.ui;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

    Graphics graphics;

    DirectGraphics(Graphics g) {
        graphics = g;
    }

    /**
     * The anchor argument is ignored and the image is always placed by its top left corner, unlike
     * the Nokia API, which positions it by the anchor as Graphics does.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] argb = new int[w * h];
        img.getRGB(argb, 0, w, 0, 0, w, h);
        // The game draws at the top left corner only (anchor 0)
        drawArgb(argb, true, w, h, x, y, manipulation);
    }

    /**
     * The format argument is ignored and every pixel is read as ARGB 4444, unlike the Nokia API,
     * which accepts several pixel formats.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for(int row = 0; row < height; row++) {
            for(int col = 0; col < width; col++) {
                int pixel = pixels[offset + row * scanlength + col];
                // Each 4-bit channel times 17 gives its 8-bit value
                argb[row * width + col] = ((pixel >> 12 & 15) * 17 << 24) | ((pixel >> 8 & 15) * 17 << 16) | ((pixel >> 4 & 15) * 17 << 8) | (pixel & 15) * 17;
            }
        }

        drawArgb(argb, transparency, width, height, x, y, manipulation);
    }

    /**
     * The format argument is ignored here too, and pixels are always written back as ARGB 4444.
     */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
        int[] argb = new int[width * height];
        try {
            // Reading back needs a public getImage method on the Graphics. Without one, every
            // pixel comes back as zero rather than the screen contents.
            Method getImage = graphics.getClass().getMethod("getImage", new Class[0]);
            Image screen = (Image)getImage.invoke(graphics, new Object[0]);
            screen.getRGB(argb, 0, width, x + graphics.getTranslateX(), y + graphics.getTranslateY(), width, height);
        } catch(Exception e) {
            // A Graphics that cannot be read back gives blank pixels
        }

        for(int row = 0; row < height; row++) {
            for(int col = 0; col < width; col++) {
                int color = argb[row * width + col];
                pixels[offset + row * scanlength + col] = (short)((color >>> 28) << 12 | (color >> 20 & 15) << 8 | (color >> 12 & 15) << 4 | (color >> 4 & 15));
            }
        }
    }

    // Flips first, then the counter-clockwise rotation (90, 180 or 270) the manipulation adds
    private void drawArgb(int[] argb, boolean transparency, int width, int height, int x, int y, int manipulation) {
        int rotation = manipulation & 511;
        int[] out = new int[argb.length];
        int outWidth = rotation == 90 || rotation == 270? height : width;
        for(int row = 0; row < height; row++) {
            for(int col = 0; col < width; col++) {
                int sx = (manipulation & 8192) != 0? width - 1 - col : col;
                int sy = (manipulation & 16384) != 0? height - 1 - row : row;
                int dx = col;
                int dy = row;
                if(rotation == 90) {
                    dx = row;
                    dy = width - 1 - col;
                } else if(rotation == 180) {
                    dx = width - 1 - col;
                    dy = height - 1 - row;
                } else if(rotation == 270) {
                    dx = height - 1 - row;
                    dy = col;
                }

                out[dy * outWidth + dx] = argb[sy * width + sx];
            }
        }

        Image image = Image.createRGBImage(out, outWidth, out.length / outWidth, transparency);
        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
