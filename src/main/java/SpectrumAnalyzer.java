/*
 * Animates and paints a bar spectrum display whose bar levels are random numbers, not measured
 * audio. A caller first passes an AnimationData to setConfig, then calls applyModel to size the
 * bars and build the track and bar images. step() draws new levels with falling peaks, decay()
 * lets the peaks sink until isFinished, and clearLevels() zeroes the levels. paintContent draws
 * the current array as clipped image columns or, in layout mode 1, as a white line graph.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpectrumAnalyzer extends BaseCanvas implements ModelHolder {
    private int[][] bars /* {level, peak, fall step} per bar */ =
            new int[18][3];
    private Random random = new Random(System.currentTimeMillis());
    /**
     * A value of 0 skips drawing the track image in paintContent; applyModel replaces it with the
     * configured or colour-derived alpha.
     */
    private int alphaA = 255;
    private int alphaB = 0;
    private int colorA = 0;
    private int colorB = 0xffffff;
    private Image imageA = null;
    private Image imageB = null;
    private Rect regionA = null;
    private Rect regionB = null;
    /**
     * The peak drop grows each frame by this factor times the bar's fall step, and the compound
     * subtraction truncates to int. From a peak of 40, steps 0, 1 and 2 give 40, 38 and 35.
     */
    private float decay = 1.2f;
    private int barWidth = 2;
    /**
     * Horizontal distance from one bar's left edge to the next, computed in applyModel from the
     * box width.
     */
    private int barSpacing = 0;
    private AnimationData config = null;
    private boolean finished = false;
    private boolean levelsCleared = false;
    /**
     * 1 selects the line graph and also skips building images from colours in applyModel; any
     * other value draws bars.
     */
    private int layoutMode = 0;

    public SpectrumAnalyzer(String name) {
        setName(name);
    }

    protected final void paintContent(Graphics g) {
        super.paintContent(g);
        int x = 0, y = 0;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // A background that is not fully opaque shifts the drawing origin by one pixel in x and y.
        if ((getBackgroundColor() & 0xFF000000) >>> 24 != 255) {
            x = 1;
            y = 1;
        }
        if (layoutMode != 1) {

            // Cropping is redone on every paint while a clip region is still set; applyModel
            // clears the region once it has pre-cropped an image with a valid alpha.
            Image ia = this.imageA;
            Image ib = this.imageB;
            if (ia != null) {
                if (regionA != null) {
                    ia = Image.createImage(ia, regionA.getX(), regionA.getY(), regionA.getWidth(), regionA.getHeight(), Sprite.TRANS_NONE);
                }
            } else {
                ia = ColorUtil.createSolidImage(barWidth, getBoxHeight(), colorA);
            }
            if (ib != null) {
                if (regionB != null) {
                    ib = Image.createImage(ib, regionB.getX(), regionB.getY(), regionB.getWidth(), regionB.getHeight(), Sprite.TRANS_NONE);
                }
            } else {
                ib = ColorUtil.createSolidImage(barWidth, getBoxHeight(), colorB);
            }
            for (int i = 0; i < bars.length; i++) {
                // The track image is drawn under a bar unless its alpha is 0 (fully transparent).
                if (alphaA != 0) {
                    g.drawImage(ia, x, y, 0);
                }
                // The bar image shows only in a band of the bar's level height, measured up from
                // the box bottom, so a level of 0 draws nothing.
                g.clipRect(x, getBoxHeight() - bars[i][0] - y, barWidth, bars[i][0]);
                g.drawImage(ib, x, y, 0);
                // The saved clip is restored before each new clip, because clipRect only
                // intersects with the current clip.
                g.setClip(cx, cy, cw, ch);
                // The peak marker is half the bar width high and sits at the peak position; the
                // image is drawn from that row so that its top strip fills the marker.
                g.clipRect(x, getBoxHeight() - bars[i][1] - y, barWidth, barWidth >> 1);
                g.drawImage(ib, x, getBoxHeight() - bars[i][1] - y, 0);
                g.setClip(cx, cy, cw, ch);
                x += barSpacing;
            }
        } else {
            g.setColor(0xffffff);
            // Levels above the midpoint are reduced by the box height, so they plot below the
            // midpoint line. With height 64 and midpoint 32, a level of 40 plots at 8.
            int midpoint = getBoxHeight() >> 1;
            for (int i = 0; i < bars.length - 1; i++) {
                // The first x argument is read before x += barSpacing runs, so each segment spans
                // exactly one spacing.
                g.drawLine(x, (bars[i][0] > midpoint ? bars[i][0] - getBoxHeight() : bars[i][0]) + midpoint, x += barSpacing, (bars[i + 1][0] > midpoint ? bars[i + 1][0] - getBoxHeight() : bars[i + 1][0]) + midpoint);
            }
        }
    }

    public final boolean isFinished() {
        return finished;
    }

    public final void reset() {
    }

    public final void clearLevels() {
        for (int i = 0; i < bars.length; i++) {
            bars[i][0] = 0;
        }
        // clearLevels zeroes the levels; levelsCleared stays true until the next step.
        levelsCleared = true;
        finished = false;
    }

    public final boolean isIdle() {
        return levelsCleared;
    }

    public final void step() {
        levelsCleared = false;
        int maxJump = getBoxHeight() >> 3;
        // Only the first bar is fully random, in the range 0 to box height minus 3.
        bars[0][0] = Math.abs(random.nextInt()) % (getBoxHeight() - 2);
        if (bars[0][1] - bars[0][0] > maxJump) {
            bars[0][0] = bars[0][1] - maxJump;
        }
        // Running sum of the levels set so far.
        int remaining = bars[0][0];
        // The fall step is used and then incremented, so a peak falls faster on each frame until a
        // level reaches it.
        bars[0][1] -= decay * bars[0][2]++;
        if (bars[0][1] < bars[0][0]) {
            bars[0][2] = 0;
            bars[0][1] = bars[0][0];
        }
        for (int i = 1; i < bars.length; i++) {
            // This is the average of the levels before bar i, so each bar draws below the mean of
            // its left neighbours. For example, levels 30 and 20 allow bar 2 a value from 0 to 24.
            int value = remaining / i;
            bars[i][0] = 0;
            // When the average is 0, the level stays 0 and only the clamps below can raise it.
            if (value > 0) {
                bars[i][0] = Math.abs(random.nextInt()) % value;
            }
            // Neighbouring bars differ by at most `maxJump`.
            if (bars[i - 1][0] - bars[i][0] > maxJump) {
                bars[i][0] = bars[i - 1][0] - maxJump;
            } else if (bars[i][0] - bars[i - 1][0] > maxJump) {
                bars[i][0] = bars[i - 1][0] + maxJump;
            }
            // A bar never drops more than `maxJump` below its own peak.
            if (bars[i][1] - bars[i][0] > maxJump) {
                bars[i][0] = bars[i][1] - maxJump;
            }
            remaining += bars[i][0];
            bars[i][1] -= decay * bars[i][2]++;
            if (bars[i][1] < bars[i][0]) {
                bars[i][2] = 0;
                bars[i][1] = bars[i][0];
            }
        }
    }

    public final void decay() {
        finished = true;
        for (int i = 0; i < bars.length; i++) {
            // Peaks keep falling while levels are frozen. A bar counts as settled once its peak
            // reaches its level, and its peak then rests at the marker height.
            bars[i][1] -= decay * bars[i][2]++;
            if (bars[i][1] > bars[i][0]) {
                finished = false;
            } else {
                bars[i][1] = barWidth >> 1;
            }
        }
    }

    public final AnimationData getModel() {
        return config;
    }

    /**
     * Must run after setConfig and once the box size is known, because image heights and the
     * spacing use getBoxHeight and getBoxWidth. It sets params row 0 as bar count, bar width and
     * layout mode, with counts or widths of 0 or less kept as they were.
     */
    public final void applyModel() {
        int[] colors;
        if (config != null) {
            if (config.params != null) {
                if (config.params[0][0] > 0) {
                    // Replacing the array discards all levels and peaks.
                    bars = new int[config.params[0][0]][3];
                }
                if (config.params[0][1] > 0) {
                    barWidth = config.params[0][1];
                }
                layoutMode = config.params[0][2];
            }
            if (config.images != null) {
                if (config.images[0] != null) {
                    imageA = config.images[0].getImage();
                    regionA = config.images[0].getClipRegion();
                    alphaA = config.images[0].getAlpha();
                }
                if (config.images.length > 1 && config.images[1] != null) {
                    imageB = config.images[1].getImage();
                    regionB = config.images[1].getClipRegion();
                    alphaB = config.images[1].getAlpha();
                }
            }
            if (imageA == null) {
                if (config.colors != null && config.colors[0] != null) {
                    colors = config.colors[0];
                    int bottom = colors[0];
                    int top = colors[1];
                    // Index 3 of the colour row is the alpha. A value from 0 to 255 is written
                    // into the top byte of both colours; any other value is read back from the
                    // bottom colour's top byte.
                    alphaA = colors[3];
                    if (layoutMode != 1) {
                        if (alphaA >= 0 && alphaA < 256) {
                            bottom |= alphaA << 24;
                            top |= alphaA << 24;
                        } else {
                            alphaA = bottom >>> 24;
                        }
                        // Different bottom and top colours give a vertical gradient; equal colours
                        // give a solid image, but only if the alpha is above 0.
                        if (bottom != top) {
                            imageA = Image.createRGBImage(ColorUtil.createGradient(barWidth, getBoxHeight(), top, bottom, 1), barWidth, getBoxHeight(), true);
                        } else if (alphaA > 0) {
                            imageA = ColorUtil.createSolidImage(barWidth, getBoxHeight(), bottom);
                        }
                    }
                    // Kept for paintContent, which builds a solid image from it when imageA is
                    // still null.
                    colorA = bottom;
                }
            } else if (alphaA >= 0 && alphaA < 256) {
                if (regionA != null) {
                    imageA = Image.createImage(imageA, regionA.getX(), regionA.getY(), regionA.getWidth(), regionA.getHeight(), Sprite.TRANS_NONE);
                    // The region is cleared so that paintContent does not crop the already cropped
                    // image a second time.
                    regionA = null;
                }
                int[] pixels = ColorUtil.applyAlpha(imageA, alphaA);
                int width = imageA.getWidth();
                int height = imageA.getHeight();
                imageA = null;
                imageA = Image.createRGBImage(pixels, width, height, true);
            }
            if (imageB == null) {
                if (config.colors != null && config.colors.length > 1 && config.colors[1] != null) {
                    colors = config.colors[1];
                    int bottom = colors[0];
                    int top = colors[1];
                    alphaB = colors[3];
                    if (layoutMode != 1) {
                        if (alphaB >= 0 && alphaB < 256) {
                            bottom |= alphaB << 24;
                            top |= alphaB << 24;
                        } else {
                            alphaB = bottom >>> 24;
                        }
                        if (bottom != top) {
                            imageB = Image.createRGBImage(ColorUtil.createGradient(barWidth, getBoxHeight(), top, bottom, 1), barWidth, getBoxHeight(), true);
                        } else if (alphaB > 0) {
                            imageB = ColorUtil.createSolidImage(barWidth, getBoxHeight(), bottom);
                        }
                    }
                    colorB = bottom;
                }
            } else if (alphaB >= 0 && alphaB < 256) {
                if (regionB != null) {
                    imageB = Image.createImage(imageB,
                            regionB.getX(),
                            regionB.getY(),
                            regionB.getWidth(),
                            regionB.getHeight(),
                            Sprite.TRANS_NONE);
                    regionB = null;
                }
                int[] pixels = ColorUtil.applyAlpha(imageB, alphaB);
                int width = imageB.getWidth();
                int height = imageB.getHeight();
                imageB = null;
                imageB = Image.createRGBImage(pixels, width, height, true);
            }
        }
        if (bars == null) {
            bars = new int[18][3];
        }
        barSpacing = barWidth * bars.length;
        // Each bar gets its width plus an equal share of the leftover width, rounded up. With a
        // box width of 176, 18 bars and width 2, this gives 2 + (140 + 16) / 17 = 11.
        barSpacing = barWidth + ((getBoxWidth() - barSpacing + bars.length - 2) / (bars.length - 1));
        for (int i = 0; i < bars.length; i++) {
            // Peaks start at the marker height so that the markers sit at the bottom.
            bars[i][1] = barWidth >> 1;
        }
    }

    public final void setConfig(AnimationData config) {
        this.config = config;
    }
}
