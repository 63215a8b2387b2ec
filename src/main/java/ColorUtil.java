import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static colour and image helpers. Colours are ARGB with the top byte as opacity (0xFF opaque).
 */
public final class ColorUtil
{
    private ColorUtil()
    {
    }

    /** Nearest-neighbour resize that keeps the alpha channel. */
    public static Image scaleImage(Image src, int w, int h)
    {
        int sw = src.getWidth();
        int sh = src.getHeight();
        int[] in = new int[sw * sh];
        src.getRGB(in, 0, sw, 0, 0, sw, sh);
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++)
        {
            int row = (y * sh / h) * sw;
            for (int x = 0; x < w; x++)
            {
                out[y * w + x] = in[row + x * sw / w];
            }
        }
        return Image.createRGBImage(out, w, h, true);
    }

    /** A w x h image filled with argb. */
    public static Image createSolidImage(int w, int h, int argb)
    {
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++)
        {
            px[i] = argb;
        }
        return Image.createRGBImage(px, w, h, true);
    }

    /**
     * ARGB pixels of a vertical gradient from c1 (top) to c2 (bottom), in bands of step pixels
     * (1 = smooth).
     */
    public static int[] createGradient(int w, int h, int c1, int c2, int step)
    {
        if (step < 1)
        {
            step = 1;
        }
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++)
        {
            int c = blend(c1, c2, h > 1 ? h - 1 : 1, y / step * step);
            for (int x = 0; x < w; x++)
            {
                px[y * w + x] = c;
            }
        }
        return px;
    }

    public static Image createGradientImage(int w, int h, int c1, int c2, int step)
    {
        return Image.createRGBImage(createGradient(w, h, c1, c2, step), w, h, true);
    }

    /** The ARGB pixels of src with their opacity scaled by alpha / 255. */
    public static int[] applyAlpha(Image src, int alpha)
    {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] px = new int[w * h];
        src.getRGB(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++)
        {
            px[i] = (px[i] & 0xFFFFFF) | (((px[i] >>> 24) * alpha / 255) << 24);
        }
        return px;
    }

    /** Draws s in the colour mixed from bgColor towards color by color's opacity byte. */
    public static void drawString(Graphics g, String s, int x, int y, int color, int bgColor, int anchor)
    {
        g.setColor(blend(bgColor, color, 255, color >>> 24) & 0xFFFFFF);
        g.drawString(s, x, y, anchor);
    }

    /** Per-channel mix from + (to - from) * step / steps; to once step reaches steps. */
    public static int blend(int from, int to, int steps, int step)
    {
        if (step >= steps)
        {
            return to;
        }
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8)
        {
            int a = (from >>> shift) & 0xFF;
            int b = (to >>> shift) & 0xFF;
            result |= (a + (b - a) * step / steps) << shift;
        }
        return result;
    }
}
