import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A skinned button with a value (e.g. play 0 / pause 1) and a pressed state. Its model's
 * images[0] is a horizontal strip of frames [value 0 up, value 0 down, value 1 up, ...] and
 * images[1] an optional disabled image; params[0][0] is the number of values. Without images it
 * draws a box with the value's label from the comma-separated texts[0].
 */
public class ImageButton extends BaseCanvas implements ModelHolder
{
    private AnimationData model;
    private int value;
    private boolean pressed;
    private int valueCount = 1;
    private Image strip;
    private Rect stripRegion;
    private Image disabledImage;
    private String[] labels;

    public ImageButton(String name)
    {
        setName(name);
    }

    public AnimationData getModel()
    {
        return model;
    }

    public void setModel(AnimationData model)
    {
        this.model = model;
    }

    public void applyModel()
    {
        if (model.params != null && model.params[0] != null)
        {
            valueCount = Math.max(1, model.params[0][0]);
        }
        if (model.images[0] != null)
        {
            strip = model.images[0].getImage();
            stripRegion = model.images[0].getClipRegion();
        }
        if (model.images[1] != null)
        {
            disabledImage = model.images[1].getImage();
        }
        String text = model.texts[0].getText();
        if (text != null)
        {
            // "a,b" gives the labels of values 0 and 1
            labels = new String[valueCount];
            for (int i = 0; i < valueCount; i++)
            {
                int comma = text.indexOf(',');
                labels[i] = comma < 0 ? text : text.substring(0, comma);
                text = comma < 0 ? text : text.substring(comma + 1);
            }
        }
    }

    public void reset()
    {
        setImage(null);
        strip = null;
        disabledImage = null;
    }

    public void setValue(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    public void setPressed(boolean pressed)
    {
        this.pressed = pressed;
    }

    public boolean isPressed()
    {
        return pressed;
    }

    protected void paintContent(Graphics g)
    {
        int w = getWidth();
        int h = getHeight();
        int v = Math.max(0, Math.min(value, valueCount - 1));
        if (!isEnabled() && disabledImage != null)
        {
            g.drawImage(disabledImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        else if (strip != null)
        {
            int sx = stripRegion != null ? stripRegion.getX() : 0;
            int sy = stripRegion != null ? stripRegion.getY() : 0;
            int sw = stripRegion != null ? stripRegion.getWidth() : strip.getWidth();
            int sh = stripRegion != null ? stripRegion.getHeight() : strip.getHeight();
            int fw = sw / (2 * valueCount);
            g.drawRegion(strip, sx + (v * 2 + (pressed ? 1 : 0)) * fw, sy, fw, sh, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            // a disabled button is grey; a pressed one is filled
            int color = isEnabled() ? getForeground() : getUnfocusedColor();
            g.setColor(color);
            if (pressed)
            {
                g.fillRect(0, 0, w, h);
                g.setColor(getBackgroundColor());
            }
            else
            {
                g.drawRect(0, 0, w - 1, h - 1);
            }
            Font font = getFont() != null ? getFont() : Font.getDefaultFont();
            g.setFont(font);
            String label = labels != null && labels[v] != null ? labels[v] : "";
            g.drawString(label, w / 2, (h - font.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
        }
    }
}
