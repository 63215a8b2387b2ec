import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The skin loader. load(path) reads the skin file's information and lyric backgrounds;
 * loadScreens(id) builds the screens of one screen group with their widgets and models;
 * load(model, widget) applies a model to a widget. open(path) opens a resource: "resource:/..."
 * and "/..." from the jar, anything else (file:///...) through Connector.
 * <pre>
 * &lt;skin name author version email site&gt;
 *  &lt;lyricbg src clip alpha size/&gt;*
 *  &lt;screens id="0|5"&gt; &lt;screen name type="graphics"? nav="false"?&gt;
 *    &lt;body|header|footer|root ATTRS&gt;MODEL&lt;/...&gt; &lt;widget name type ATTRS&gt;MODEL&lt;/widget&gt;*
 * ATTRS: fg bg border (colours), font="face,style,size", visible="false"
 * MODEL: bounds text image styleimage params color effect layout spacing frames loop
 * </pre>
 * Numbers are decimal or 0x hex; "#RRGGBB" is an opaque colour. An image src is relative to the
 * skin file's folder unless it names a scheme or starts with "/".
 */
public final class ResourceLoader
{
    public static String skinName, skinAuthor, skinVersion, skinEmail, skinSite;
    /** The skin file last loaded and its lyric backgrounds (ImageSpec). */
    private static String skinFile;
    private static Vector lyricBackgrounds = new Vector();

    public ResourceLoader()
    {
    }

    /** Reads the skin file; false when it cannot be opened or read. */
    public static boolean load(String path)
    {
        if (path == null)
        {
            return false;
        }
        InputStream in = null;
        try
        {
            in = open(path);
            SimpleXmlParser p = parser(in);
            if (!p.findElement(2, null, "skin"))
            {
                return false;
            }
            String folder = path.substring(0, path.lastIndexOf('/') + 1);
            String[] info = {p.getAttribute(null, "name"), p.getAttribute(null, "author"),
                             p.getAttribute(null, "version"), p.getAttribute(null, "email"), p.getAttribute(null, "site")};
            Vector backgrounds = new Vector();
            while (p.next() != 1)
            {
                if (p.getEventType() == 2 && "lyricbg".equals(p.getName()))
                {
                    backgrounds.addElement(readImage(p, folder));
                }
            }
            skinName = info[0];
            skinAuthor = info[1];
            skinVersion = info[2];
            skinEmail = info[3];
            skinSite = info[4];
            skinFile = path;
            lyricBackgrounds = backgrounds;
            Settings.skinName = path;
            Settings.skinPath = folder;
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            close(in);
        }
    }

    /** Loads another skin and drops the old skin's images. */
    public static boolean selectSkin(String path)
    {
        if (load(path))
        {
            ImageCache.trimCache(0);
            return true;
        }
        return false;
    }

    /**
     * The screens of group skinId, in MusicPlayer.panelNames order (a missing panel leaves a null
     * slot; other screens follow), or null when the skin has no such group.
     */
    public MenuScreen[] loadScreens(int skinId) throws IOException
    {
        if (skinFile == null)
        {
            return null;
        }
        InputStream in = open(skinFile);
        try
        {
            SimpleXmlParser p = parser(in);
            String folder = skinFile.substring(0, skinFile.lastIndexOf('/') + 1);
            while (p.findElement(2, null, "screens"))
            {
                if (String.valueOf(skinId).equals(p.getAttribute(null, "id")))
                {
                    Vector screens = new Vector();
                    screens.setSize(MusicPlayer.panelNames.length);
                    while (p.next() != 1 && !(p.getEventType() == 3 && "screens".equals(p.getName())))
                    {
                        if (p.getEventType() == 2 && "screen".equals(p.getName()))
                        {
                            MenuScreen screen = readScreen(p, folder);
                            int i = 0;
                            while (i < MusicPlayer.panelNames.length && !MusicPlayer.panelNames[i].equals(screen.getName()))
                            {
                                i++;
                            }
                            if (i < MusicPlayer.panelNames.length)
                            {
                                screens.setElementAt(screen, i);
                            }
                            else
                            {
                                screens.addElement(screen);
                            }
                        }
                    }
                    MenuScreen[] result = new MenuScreen[screens.size()];
                    screens.copyInto(result);
                    return result;
                }
                p.next();
            }
            return null;
        }
        finally
        {
            close(in);
        }
    }

    private static MenuScreen readScreen(SimpleXmlParser p, String folder) throws IOException
    {
        String name = p.getAttribute(null, "name");
        MenuScreen screen = "graphics".equals(p.getAttribute(null, "type")) ? new LabelItem(name) : new MenuScreen(name);
        screen.setName(name);
        screen.setMainMenu(!"false".equals(p.getAttribute(null, "nav")));
        AnimationData body = new AnimationData();
        while (p.next() != 1 && !(p.getEventType() == 3 && "screen".equals(p.getName())))
        {
            if (p.getEventType() != 2)
            {
                continue;
            }
            String tag = p.getName();
            if ("widget".equals(tag))
            {
                String widgetName = p.getAttribute(null, "name");
                String type = p.getAttribute(null, "type");
                AnimationData model = readModel(p, folder);
                Widget w = createWidget(type, widgetName, model);
                w.setName(widgetName);
                // in the screen before any text is set: TextLabel needs its container
                screen.addComponent(widgetName, w);
                if (!(w instanceof ModelHolder))
                {
                    load(model, w);
                    if (w instanceof ItemList)
                    {
                        applyList(model, (ItemList) w);
                    }
                }
            }
            else if ("body".equals(tag))
            {
                body = readModel(p, folder);
            }
            else if ("header".equals(tag))
            {
                screen.setHeaderData(readModel(p, folder));
            }
            else if ("footer".equals(tag))
            {
                screen.setFooterData(readModel(p, folder));
            }
            else if ("root".equals(tag))
            {
                screen.setRootData(readModel(p, folder));
            }
        }
        screen.setBodyData(body);
        return screen;
    }

    /** The widget of a skin type, holding its model. */
    private static Widget createWidget(String type, String name, AnimationData model)
    {
        if ("text".equals(type))
        {
            TextLabel w = new TextLabel(name, null);
            w.setModel(model);
            return w;
        }
        if ("button".equals(type))
        {
            ImageButton w = new ImageButton(name);
            w.setModel(model);
            return w;
        }
        if ("icon".equals(type))
        {
            StateIcon w = new StateIcon(name);
            w.setModel(model);
            return w;
        }
        if ("slider".equals(type))
        {
            Slider w = new Slider(name);
            w.setModel(model);
            return w;
        }
        if ("analyzer".equals(type))
        {
            SpectrumAnalyzer w = new SpectrumAnalyzer(name);
            w.setConfig(model);
            return w;
        }
        if ("lyric".equals(type))
        {
            LyricsScreen w = new LyricsScreen(name);
            w.setModel(model);
            return w;
        }
        if ("equalizer".equals(type))
        {
            EqualizerHolder w = new EqualizerHolder(name);
            w.setModel(model);
            return w;
        }
        if ("anim".equals(type))
        {
            FrameAnimation w = new FrameAnimation();
            w.setData(model);
            return w;
        }
        if ("list".equals(type))
        {
            return new ItemListener(name);
        }
        // "image": a plain picture
        return new BaseCanvas();
    }

    /**
     * List model: colors[0][0] current row text, colors[1] {highlight, gradient end, gradient step};
     * images[1] highlight, images[2] focus icon, images[3] normal icon; params[0] {item spacing,
     * double height, labels, scroll bar, scroll speed, scroll interval ms, pause ms, scroll
     * direction, clip items}.
     */
    private static void applyList(AnimationData m, ItemList list)
    {
        if (m.colors[0] != null)
        {
            list.setTextColor(m.colors[0][0]);
        }
        int[] c = m.colors[1];
        if (c != null)
        {
            list.setHighlightColor(c[0]);
            if (c.length > 2)
            {
                list.setGradientColor(((long) c[2] << 32) | (c[1] & 0xFFFFFFFFL));
            }
        }
        if (m.images[1] != null)
        {
            list.setBackgroundImage(m.images[1].getImage());
        }
        if (m.images[2] != null)
        {
            list.setFocusIcon(m.images[2].getImage());
        }
        if (m.images[3] != null)
        {
            list.setNormalIcon(m.images[3].getImage());
        }
        int[] p = m.params != null ? m.params[0] : null;
        if (p != null && p.length >= 9)
        {
            list.setItemSpacing(p[0]);
            list.setDoubleHeight(p[1] != 0);
            list.setShowLabels(p[2] != 0);
            list.setScrollBarVisible(p[3] != 0);
            list.setScrollSpeed(p[4]);
            list.setScrollInterval(p[5]);
            list.setPauseDuration(p[6]);
            list.setScrollDirection(p[7]);
            list.setClipItems(p[8] != 0);
        }
    }

    /** Reads the model of the current element, up to its end tag. */
    private static AnimationData readModel(SimpleXmlParser p, String folder) throws IOException
    {
        AnimationData d = new AnimationData();
        String tag = p.getName();
        d.fg = color(p.getAttribute(null, "fg"));
        d.bg = color(p.getAttribute(null, "bg"));
        d.border = color(p.getAttribute(null, "border"));
        String font = p.getAttribute(null, "font");
        d.font = font != null ? numbers(font) : null;
        d.visible = !"false".equals(p.getAttribute(null, "visible"));
        Vector texts = new Vector();
        Vector images = new Vector();
        Vector styleImages = new Vector();
        Vector bounds = new Vector();
        Vector params = new Vector();
        Vector colors = new Vector();
        Vector effects = new Vector();
        while (p.next() != 1 && !(p.getEventType() == 3 && tag.equals(p.getName())))
        {
            if (p.getEventType() != 2)
            {
                continue;
            }
            String e = p.getName();
            if ("image".equals(e))
            {
                images.addElement(readImage(p, folder));
            }
            else if ("styleimage".equals(e))
            {
                styleImages.addElement(readImage(p, folder));
            }
            else if ("text".equals(e))
            {
                texts.addElement(new TextSpec(p.nextText()));
            }
            else if ("loop".equals(e))
            {
                String[] n = StringDecoder.split(p.nextText(), ',');
                d.loopFlags = new boolean[n.length];
                for (int i = 0; i < n.length; i++)
                {
                    d.loopFlags[i] = "true".equals(n[i].trim());
                }
            }
            else
            {
                int[] n = numbers(p.nextText());
                if ("bounds".equals(e))
                {
                    bounds.addElement(new Rect(n[0], n[1], n[2], n[3]));
                }
                else if ("params".equals(e))
                {
                    params.addElement(n);
                }
                else if ("color".equals(e))
                {
                    colors.addElement(n);
                }
                else if ("effect".equals(e))
                {
                    effects.addElement(n);
                }
                else if ("layout".equals(e))
                {
                    d.layout = n;
                }
                else if ("spacing".equals(e))
                {
                    d.spacing = n;
                }
                else if ("frames".equals(e))
                {
                    d.frameValues = n;
                }
            }
        }
        if (texts.size() > 0)
        {
            d.texts = new TextSpec[texts.size()];
            texts.copyInto(d.texts);
        }
        if (images.size() > 0)
        {
            d.images = new ImageSpec[Math.max(4, images.size())];
            images.copyInto(d.images);
        }
        if (styleImages.size() > 0)
        {
            d.styleImages = new ImageSpec[Math.max(4, styleImages.size())];
            styleImages.copyInto(d.styleImages);
        }
        if (bounds.size() > 0)
        {
            d.bounds = new Rect[bounds.size()];
            bounds.copyInto(d.bounds);
        }
        if (params.size() > 0)
        {
            d.params = new int[params.size()][];
            params.copyInto(d.params);
        }
        if (colors.size() > 0)
        {
            d.colors = new int[Math.max(4, colors.size())][];
            colors.copyInto(d.colors);
        }
        if (effects.size() > 0)
        {
            d.effects = new int[effects.size()][];
            effects.copyInto(d.effects);
        }
        return d;
    }

    /** An image description from the src, clip, alpha and size attributes. */
    private static ImageSpec readImage(SimpleXmlParser p, String folder)
    {
        ImageSpec s = new ImageSpec();
        String src = p.getAttribute(null, "src");
        s.setImageName(src == null || src.indexOf(':') >= 0 || src.startsWith("/") ? src : folder + src);
        String v = p.getAttribute(null, "clip");
        if (v != null)
        {
            int[] n = numbers(v);
            s.setClipRegion(new Rect(n[0], n[1], n[2], n[3]));
        }
        v = p.getAttribute(null, "alpha");
        if (v != null)
        {
            s.setAlpha(number(v));
        }
        v = p.getAttribute(null, "size");
        if (v != null)
        {
            int[] n = numbers(v);
            s.setScaled(true);
            s.setTargetWidth(n[0]);
            s.setTargetHeight(n[1]);
        }
        return s;
    }

    /** Applies a model to a widget: bounds, colours, font, visibility, first text and base image. */
    public static void load(AnimationData data, Widget target)
    {
        if (data == null)
        {
            return;
        }
        Rect b = data.bounds[0];
        // a screen is sized by the Navigator; its bounds[0] is its content rectangle
        if (b != null && !(target instanceof MenuScreen))
        {
            target.setBounds(b.getX(), b.getY(), b.getWidth(), b.getHeight());
        }
        if (data.fg != null)
        {
            target.setColor(data.fg.intValue());
        }
        if (data.bg != null)
        {
            target.setBackgroundColor(data.bg.intValue());
        }
        if (data.border != null)
        {
            target.setBorderColor(data.border.intValue());
        }
        if (data.font != null)
        {
            target.setFont(Font.getFont(data.font[0], data.font[1], data.font[2]));
        }
        if (!data.visible)
        {
            target.setVisible(false);
        }
        if (data.texts[0] != null && data.texts[0].getText() != null)
        {
            target.setText(data.texts[0].getText());
        }
        // these widgets draw images[0] themselves (frames, glyphs, thumb, track)
        if (!(target instanceof StateIcon || target instanceof Slider || target instanceof SpectrumAnalyzer
              || target instanceof ImageButton || target instanceof EqualizerHolder || target instanceof TextLabel))
        {
            applyStyle(data, target);
        }
    }

    /** Sets the base image from images[0] (none when it is null) and its clip region. */
    public static void applyStyle(AnimationData data, Widget target)
    {
        ImageSpec s = data.images[0];
        // getImage first: it may clear the clip once it has cropped
        target.setImage(s == null ? null : s.getImage());
        target.setRegion(s == null ? null : s.getClipRegion());
    }

    /** The image of the section-th lyric background, or null. */
    public static Image loadImage(int section)
    {
        return section >= 0 && section < lyricBackgrounds.size() ? ((ImageSpec) lyricBackgrounds.elementAt(section)).getImage() : null;
    }

    /** Opens a resource ("resource:/x" or "/x" from the jar) or any Connector URL; never null. */
    public static InputStream open(String path) throws IOException
    {
        if (path == null)
        {
            throw new IOException();
        }
        InputStream in;
        if (path.startsWith("resource:/") || path.startsWith("/"))
        {
            String name = path.startsWith("/") ? path : path.substring(10);
            in = ResourceLoader.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
        }
        else
        {
            in = Connector.openInputStream(path);
        }
        if (in == null)
        {
            throw new IOException(path);
        }
        return in;
    }

    private static SimpleXmlParser parser(InputStream in) throws IOException
    {
        SimpleXmlParser p = new SimpleXmlParser();
        p.setInput(new InputStreamReader(in, "UTF-8"));
        return p;
    }

    private static void close(InputStream in)
    {
        try
        {
            in.close();
        }
        catch (Exception e)
        {
        }
    }

    private static Integer color(String s)
    {
        return s == null ? null : new Integer(number(s));
    }

    /** A decimal or 0x hex number; "#RRGGBB" is an opaque colour. */
    private static int number(String s)
    {
        s = s.trim();
        if (s.startsWith("#"))
        {
            return 0xFF000000 | Integer.parseInt(s.substring(1), 16);
        }
        if (s.startsWith("0x") || s.startsWith("0X"))
        {
            return (int) Long.parseLong(s.substring(2), 16);
        }
        return Integer.parseInt(s);
    }

    /** Comma-separated numbers. */
    private static int[] numbers(String s)
    {
        String[] parts = StringDecoder.split(s, ',');
        int[] n = new int[parts.length];
        for (int i = 0; i < n.length; i++)
        {
            n[i] = number(parts[i]);
        }
        return n;
    }
}
