/*
 * Screen container that hosts the menu bar, the child layers and the popups of one menu, and
 * paints a background of cover art and a color tint. applyModel drives setup: buildMenu makes a
 * new MenuBar with a left and a right item, and prepareLayers loads the root and footer models
 * into it. Each child that holds a model then loads and applies it, and applyBackground loads the
 * body model and chooses the cover and tint. Popups become the current child and can slide in or
 * out. Events from child layers go to the MusicPlayer.
 */
import com.nokia.mid.ui.DeviceControl;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen extends Container implements ModelHolder, EventListener
{

    /**
     * Models loaded by ResourceLoader: body for the background, header for popups, footer for the
     * menu bar items, root for the bar itself.
     */
    private AnimationData bodyData;
    private AnimationData headerData;
    private AnimationData footerData;
    private AnimationData rootData;
    private MenuBar menuBar = new MenuBar();
    private boolean mainMenu = false;
    /**
     * ARGB value; an alpha below 255 makes paintBackground tint the screen with tileImage, which
     * is built once and dropped when the color becomes opaque.
     */
    private int backgroundColor = 0xFF000000;

    private Image tileImage = null;
    private Rect bodyBounds = null;
    /** The cover shown behind the widgets, its copy scaled to the screen, its layout and tile flag. */
    private Image cover = null;
    private Image scaledCover = null;
    private int coverLayout = 0;
    private int coverTile = 0;

    public MenuScreen(String title)
    {
        setTitle(title);
    }


    public final AnimationData getModel()
    {
        return bodyData;
    }

    public final void setBodyData(AnimationData body)
    {
        bodyData = body;
    }

    public final void setFooterData(AnimationData foot)
    {
        footerData = foot;
    }

    public final void setRootData(AnimationData root)
    {
        rootData = root;
    }

    public final boolean isIdle()
    {
        // Idle when the menu bar is not busy and no popup or other child is current.
        return (!menuBar.isBusy() && getCurrent() == null);
    }


    public final void setHeaderData(AnimationData head)
    {
        headerData = head;
    }


    public void applyModel()
    {
        // The cache is trimmed before the rebuild and again after all models are loaded.
        ImageCache.trimCache(1);

        // rebuild the menu bar and transfer model to dynamic layers
        buildMenu();
        // The order matters, because prepareLayers loads footer data into the items that buildMenu
        // has just created.
        prepareLayers();

        Enumeration e = getChildren();
        while (e.hasMoreElements())
        {
            BaseCanvas layer = (BaseCanvas)e.nextElement();
            if (layer instanceof ModelHolder)
            {
                ModelHolder holder = (ModelHolder)layer;
                // Each holder gets its own model loaded into it before it applies it.
                ResourceLoader.load(holder.getModel(), layer);
                holder.applyModel();
            }
        }

        applyBackground();

        ImageCache.trimCache(2);
    }

    public final void applyBackground()
    {
        backgroundColor = 0xFF000000;

        // A cover is used only while a track is current and the cover mode is not negative;
        // otherwise the body model is loaded as is.
        if (MusicPlayer.getInstance().getCurrentTrack() != null && Settings.coverMode >= 0)
        {
            // Slot 0 of the body images is cleared, and its cached image evicted, so the load runs
            // without it; the spec is put back afterwards.
            ImageSpec savedImage = bodyData.images[0];
            if (bodyData.images[0] != null)
            {
                ImageCache.evict(bodyData.images[0].getImageName());
                bodyData.images[0] = null;
            }

            ResourceLoader.load(bodyData, this);

            setCover(MusicPlayer.getInstance().getCurrentTrack());

            setCoverLayout(Settings.coverMode);

            if (bodyData.params != null && bodyData.params[0] != null)
            {
                setCoverTile(bodyData.params[0][0]);
                // params[0] holds the tile flag, an alpha and a color: alpha 0x80 with color
                // 0x102030 gives 0x80102030, while alpha 0 takes params[0][2] as the full ARGB
                // value.
                backgroundColor = (bodyData.params[0][1] & 0xff) << 24;
                if (backgroundColor != 0)
                {
                    backgroundColor |= bodyData.params[0][2] & 0xffffff;
                }
                else
                {
                    backgroundColor = bodyData.params[0][2];
                }
            }

            bodyData.images[0] = savedImage;
        }
        else
        {
            ResourceLoader.load(bodyData, this);
        }

        // bodyBounds is read after the load, from bounds slot 0.
        bodyBounds = bodyData.bounds[0];

        setVisible(true);
    }

    public final Rect getBodyBounds()
    {
        return bodyBounds;
    }

    /** Shows the cover of the track (or none) behind the widgets. */
    public final void setCover(TrackEntry track)
    {
        // The track's own icon wins over the player's artwork.
        setCover(track == null ? null : track.icon != null ? track.icon : MusicPlayer.getInstance().getArtwork());
    }

    public final void setCover(Image image)
    {
        cover = image;
        // The scaled copy is discarded so that paintCover rebuilds it for the new image.
        scaledCover = null;
        requestRepaint();
    }

    /** Cover layout (Settings.coverMode, as InfoScreen names it): 0 top, 1 centred, 2 tiled, 3 fills the screen. */
    public final void setCoverLayout(int mode)
    {
        coverLayout = mode;
    }

    /** A non-zero flag tiles the cover whatever the layout. */
    public final void setCoverTile(int tile)
    {
        coverTile = tile;
    }

    /** Repaints the whole screen. */
    public final void refresh()
    {
        requestRepaint();
    }

    /** Puts the texts of the current language back into the labels. */
    public final void reloadStrings()
    {
        MusicPlayer.getInstance().updateLabels();
    }

    /**
     * Draws the cover tiled when the tile flag is set or the layout is 2, and stretched to the
     * screen for layout 3. Otherwise it is centered horizontally, at the top for 0 and centered
     * vertically for any other value.
     */
    private void paintCover(Graphics g)
    {
        int w = getWidth();
        int h = getHeight();
        if (coverTile != 0 || coverLayout == 2)
        {
            for (int y = 0; y < h; y += cover.getHeight())
            {
                for (int x = 0; x < w; x += cover.getWidth())
                {
                    g.drawImage(cover, x, y, 0);
                }
            }
        }
        else if (coverLayout == 3)
        {
            // The stretched copy is reused until the screen size changes.
            if (scaledCover == null || scaledCover.getWidth() != w || scaledCover.getHeight() != h)
            {
                scaledCover = ColorUtil.scaleImage(cover, w, h);
            }
            g.drawImage(scaledCover, 0, 0, 0);
        }
        else
        {
            g.drawImage(cover, w / 2, coverLayout == 0 ? 0 : h / 2,
                        Graphics.HCENTER | (coverLayout == 0 ? Graphics.TOP : Graphics.VCENTER));
        }
    }

    public final void dispatchKeyPress(int keycode)
    {
        // Only on device types 3 and 6 does input restart the backlight timer and turn the
        // lights on, before the event is dispatched.
        if (Navigator.getDeviceType() == 3 || Navigator.getDeviceType() == 6)
        {
            MusicPlayer.lightCycle = Settings.backlightTimeout;
            DeviceControl.setLights(0, Settings.lightLevel);
        }
        super.dispatchKeyPress(keycode);
    }

    public final void dispatchPointerPress(int x, int y)
    {
        // Same backlight refresh as for key presses.
        if (Navigator.getDeviceType() == 3 || Navigator.getDeviceType() == 6)
        {
            MusicPlayer.lightCycle = Settings.backlightTimeout;
            DeviceControl.setLights(0, Settings.lightLevel);
        }
        super.dispatchPointerPress(x, y);
    }

    protected void paintBackground(Graphics g)
    {
        super.paintBackground(g);
        if (cover != null)
        {
            paintCover(g);
        }

        // An alpha below 255 tints the screen in strips; for example, a 320-pixel-high screen gets
        // strips of 320 >> 4 = 20 pixels, drawn 16 times.
        if (backgroundColor >>> 24 < 255)
        {
            // translucent background color: tint the screen with stacked strips
            int stripHeight;

            // The strip image keeps the size and color of its first build until the color turns
            // opaque.
            if (tileImage == null)
            {
                stripHeight = getHeight() >> 4;
                tileImage = ColorUtil.createSolidImage(getWidth(), stripHeight, backgroundColor);
            }
            else
            {
                stripHeight = tileImage.getHeight();
            }

            for (int i = 0; i < getHeight(); i += stripHeight)
            {
                g.drawImage(tileImage, 0, i, 0);
            }
        }
        else
        {
            tileImage = null;
        }
    }


    public final boolean isMainMenu()
    {
        return mainMenu;
    }

    public final void setMainMenu(boolean main)
    {
        mainMenu = main;
    }


    /**
     * Clears the cover, the image trees of both bar items and the bar's left item, then asks every
     * child that holds a model to reset.
     */
    public void reset()
    {
        setCover((Image)null);

        releaseLayers();

        menuBar.setLeftItem(null);
        menuBar.setImage(null);
        menuBar.setTransition(null);

        Enumeration e = getChildren();
        while (e.hasMoreElements())
        {
            BaseCanvas layer = (BaseCanvas)e.nextElement();
            if (layer instanceof ModelHolder)
            {
                ((ModelHolder)layer).reset();
            }
        }
    }

    /**
     * Clears the images and badges of both bar items and of every submenu reached through their
     * children; the items themselves stay in place.
     */
    public final void releaseLayers()
    {
        if (menuBar.getLeftItem() != null)
        {
            clearLayer(menuBar.getLeftItem());
        }

        if (menuBar.getRightItem() != null)
        {
            clearLayer(menuBar.getRightItem());
        }

        menuBar.setTransition(null);
    }

    /**
     * Recursive: children whose owner is a menu are cleared the same way.
     */
    private void clearLayer(Menu layer)
    {
        layer.setImage(null);
        layer.setBadge(null);

        Enumeration e = layer.getChildren();
        while (e.hasMoreElements())
        {
            ChildItem child = (ChildItem)e.nextElement();
            Menu submenu = child.getOwner();

            if (submenu != null)
            {
                clearLayer(submenu);
            }
        }
    }

    /**
     * Root data also turns on bar effects when its first effect is set. Footer data is applied to
     * both items, with its layout forced to Settings.footerLayout. A slide transition is set only
     * when transitions are enabled.
     */
    public final void prepareLayers()
    {
        // set animation data of root menu item and enable effects for root item
        if (rootData != null)
        {
            ResourceLoader.load(rootData, menuBar);
            if (rootData.effects[0] != null)
            {
                menuBar.setEffects(true);
            }
            menuBar.setAnimatedSelection(true);
        }

        // apply the footer model to both menu bar items
        if (footerData != null)
        {
            footerData.layout = Settings.footerLayout;

            Menu[] items = new Menu[2];
            items[0] = menuBar.getLeftItem();
            items[1] = menuBar.getRightItem();

            for (int i = 0; i < items.length; ++i)
            {
                copyLayerState(footerData, items[i]);
            }
        }

        if (Settings.transitions == true)
        {
            menuBar.setTransition(new SlideTransition());
        }
    }

    /**
     * Does nothing when either argument is null. The footer model is loaded into the item while
     * its width is -1, and the old width is restored afterwards.
     */
    private static void copyLayerState(AnimationData footer, Menu menuItem)
    {
        if (menuItem == null || footer == null)
        {
            return;
        }

        int w = menuItem.getWidth();

        menuItem.setWidth(-1);
        // apply footer data to popup border and label
        ResourceLoader.load(footer, menuItem);

        menuItem.setWidth(w);

        // Each call gives the item a new LayerState, applied at the end when the footer has
        // params.
        LayerState state = new LayerState();

        menuItem.setLayerState(state);

        if (footer.params != null)
        {
            AnimationData passive = new AnimationData();

            if (footer.params != null && footer.params[0] != null)
            {
                menuItem.setTileIndex(footer.params[0][0]);

                if (footer.params.length > 1 && footer.params[1] != null)
                {
                    menuItem.setBorderIndex(footer.params[1][0]);
                    // Two ints are packed into one long: params[1][1] goes in the low 32 bits,
                    // masked so its sign does not spread, and params[1][2] in the high ones; 1 and
                    // 2 give 0x0000000200000001.
                    menuItem.setBorderColors((footer.params[1][1] & 0xFFFFFFFFL) | ((long)footer.params[1][2]) << 32);
                }

                if (footer.params.length > 2)
                {
                    passive.colors[0] = footer.params[2];
                }

                if (footer.params.length > 3)
                {
                    passive.colors[1] = footer.params[3];
                }

                if (footer.params.length > 4)
                {
                    passive.colors[2] = footer.params[4];
                }

                if (footer.params.length > 5)
                {
                    passive.colors[3] = footer.params[5];
                }

                passive.params = new int[2][];

                if (footer.params.length > 6)
                {
                    passive.params[0] = footer.params[6];
                }

                if (footer.params.length > 7)
                {
                    passive.params[1] = footer.params[7];
                }
            }

            if (footer.colors[1] != null)
            {
                // Text colors are packed the same way, from colors[1][1] and colors[1][2].
                menuItem.setTextColors((footer.colors[1][1] & 0xFFFFFFFFL) | ((long)footer.colors[1][2] << 32));
            }

            if (footer.styleImages != null && footer.styleImages[0] != null)
            {
                menuItem.setImage(footer.styleImages[0].getImage());

                passive.styleImages = new ImageSpec[3];

                if (footer.styleImages.length > 1 && footer.styleImages[1] != null)
                {
                    passive.styleImages[0] = footer.styleImages[1];
                }

                if (footer.styleImages.length > 2 && footer.styleImages[2] != null)
                {
                    passive.styleImages[1] = footer.styleImages[2];
                }

                if (footer.styleImages.length > 3 && footer.styleImages[3] != null)
                {
                    passive.styleImages[2] = footer.styleImages[3];
                }
            }

            // spacing[0] goes to the item and the next four entries are copied, so spacing needs
            // at least five entries.
            if (footer.spacing != null)
            {
                menuItem.setSpacing(footer.spacing[0]);

                passive.spacing = new int[4];

                for (int i = 0; i < 4; ++i)
                {
                    passive.spacing[i] = footer.spacing[i + 1];
                }
            }

            state.applyModel();
            // Items given footer params start hidden.
            menuItem.setVisible(false);
        }
    }

    /**
     * Sets the left item, as showLayer does for the right one; both then load the footer model
     * into the item.
     */
    private void pushLayer(Menu layer)
    {
        menuBar.setLeftItem(layer);
        copyLayerState(footerData, layer);
    }

    public final void showLayer(Menu layer)
    {
        menuBar.setRightItem(layer);
        copyLayerState(footerData, layer);
    }

    protected final void clear() {}

    public final void showPopup(Popup popup, boolean animate)
    {
        if (popup != getCurrent())
        {

            // The available width is four fifths of the screen (240 / 5 << 2 = 192), and the
            // height is half of it.
            popup.setAvailableSize(getWidth() / 5 << 2, getHeight() / 2);
            ResourceLoader.load(headerData, popup);
            popup.setModel(headerData);
            popup.applyModel();

            int x = popup.getOffsetX();
            int y = popup.getOffsetY();

            // An offset at or beyond minus the popup size counts as unset, and the popup is then
            // centered on that axis.
            if (x <= -popup.getWidth())
            {
                x = (getWidth() - popup.getWidth()) >> 1;
            }

            if (y <= -popup.getHeight())
            {
                y = (getHeight() - popup.getHeight()) >> 1;
            }

            popup.setLocation(x, y);

            popup.attachTo(this);

            if (animate)
            {
                // Animation runs only while this screen is the one the Navigator shows.
                if (Navigator.getInstance().getCurrent() == this)
                {
                    Transition t = new SlideTransition();
                    int startX = getX();
                    int startY = getY();
                    int endX = popup.getX();
                    int endY = popup.getY();
                    int targetY = 0;
                    // A popup whose bottom lies below the screen's middle slides in from under the
                    // bottom edge, otherwise from above the top. The last argument is a quarter of
                    // the travel: on a 320-high screen, a popup at 200 gives 120 >> 2 = 30.
                    if (endY + popup.getHeight() > startY + (getHeight() / 2))
                    {
                        targetY = startY + getHeight(); // slide in from bottom
                    }
                    else
                    {
                        targetY = startY - popup.getHeight(); // slide in from top
                    }

                    t.setStartBounds(this);

                    Transition.start(t, this, startY, startX, startY,
                                     popup, endX, targetY, endX, endY, 0, Math.abs(endY - targetY) >> 2);
                }
            }

            // The popup becomes the current child after any animation has been started.
            setCurrent(popup);
            popup.setVisible(true);
            requestRepaint();
        }
    }

    public final void hidePopup(boolean animate)
    {
        if (getCurrent() instanceof Popup)
        {
            Popup popup = (Popup)getCurrent();
            // The popup stops being current before its slide-out starts, and it is hidden and
            // closed right after the transition is started.
            setCurrent(null);
            if (animate)
            {
                if (Navigator.getInstance().getCurrent() == this)
                {
                    Transition t = new SlideTransition();
                    int startX = getX();
                    int startY = getY();
                    int endX = popup.getX();
                    int endY = popup.getY();
                    int targetY = 0;

                    // Here the popup's top, not its bottom, decides which edge it leaves by.
                    if (endY > startY + (getHeight() / 2))
                    {
                        targetY = startY + getHeight(); // slide out to bottom
                    }
                    else
                    {
                        targetY = startY - popup.getHeight(); // slide out to top
                    }

                    t.setEndBounds(popup);

                    Transition.start(t, this, startY, startX, startY,
                            popup, endX, endY, endX, targetY, 0, Math.abs(endY - targetY) >> 2);
                }
            }
            popup.setVisible(false);
            popup.close();
            requestRepaint();
        }
    }

    /**
     * Does the same as hidePopup without animation and without a repaint.
     */
    public final void dismissPopup()
    {
        if (getCurrent() instanceof Popup)
        {
            Popup popup = (Popup)getCurrent();
            setCurrent(null);
            popup.setVisible(false);
            popup.close();
        }
    }

    /**
     * The previous right item is rebuilt from its name and keeps its listener, so the context menu
     * survives a rebuild; without one the right slot gets EXIT.
     */
    public final void buildMenu()
    {
        Widget previousRight = null;
        if (menuBar != null)
        {
            // The old right item is kept only for its name and listener, and a new bar replaces
            // the old one.
            previousRight = menuBar.getRightItem();
            menuBar = null;
        }

        menuBar = new MenuBar();
        menuBar.setLabels(new String[] {StringResources.strings[2], StringResources.strings[3]});

        if (mainMenu)
        {
            Menu menu = MenuBuilder.getMenu("MAIN");
            menu.setListener(MusicPlayer.getInstance());
            pushLayer(menu);
        }
        else
        {
            pushLayer(MenuBuilder.getMenu("RETN"));
        }

        if (previousRight != null)
        {
            Menu menu = MenuBuilder.getMenu(previousRight.getName());
            menu.setListener(previousRight.getListener());
            showLayer(menu);
        }
        else
        {
            showLayer(MenuBuilder.getMenu("EXIT"));
        }

        menuBar.setListener(MusicPlayer.getInstance());
        // The new bar becomes the page only after both of its items are set.
        setPage(menuBar);
    }

    public final void addComponent(String key, Object layer)
    {
        // Layers added here report their events to this screen, which passes them on to the player
        // in handleEvent.
        if (layer instanceof BaseCanvas)
        {
            ((BaseCanvas)layer).setListener(this);
        }
        super.addComponent(key, layer);
    }

    public final void handleEvent(Event event)
    {
        MusicPlayer.getInstance().dispatch(event);
    }
}
