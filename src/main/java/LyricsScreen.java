/*
 * Displays lyrics for the current track in several states chosen by mode: a prompt, status
 * messages while a shared static LyricLoader works, and, in mode 5, either a header view or a
 * scrolling row view. In the row view the current row is revealed left to right and the colors
 * fade. updatePosition, given a playback time, picks the row through the lyric and computes the
 * scroll offset, revealed widths and blended colors; it then requests a repaint, and paint draws
 * from those fields. loadSong starts or reuses the loader, and once the loader's status is 3,
 * startScroller launches a LyricScroller thread. Static accessors at the bottom expose private
 * state to other classes.
 */
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

// Lyrics display screen with scrolling text and karaoke highlighting
public final class LyricsScreen extends BaseCanvas implements ModelHolder, EventListener, CommandListener {

    /**
     * Static and shared by every instance: loadSong reuses it for the same song and replaces it
     * when the track differs.
     */
    public static LyricLoader loader = null;
    /**
     * Set when something visible changed; updatePosition consumes it at its end and requests a
     * single repaint.
     */
    private boolean dirty = false;
    private LyricScroller scroller = null;
    private AnimationData model;
    /**
     * Index into rowLines of the current row; -1 means no row has been reached yet, which makes
     * paint show the header view.
     */
    private int selected = -1;
    /**
     * The row shown before the current one; paint draws it in highlightColor so that it can fade
     * out.
     */
    private int previousSelected = -1;
    private int nextRow = -1;
    /**
     * Added to the font height in updateLayout and set from the model layout. updatePosition also
     * overwrites it with 1 or with the previous row's line count, and that value then feeds the
     * vertical centering.
     */
    private int padding = 0;
    private int normalColor = 0xff00;
    /**
     * Number of whole text lines that fit the screen height; it limits how many neighbouring rows
     * the full scroll view considers.
     */
    private int visibleRows = 0;
    /**
     * Vertical pixel shift added to every drawn row. It starts at scrollRange on a row change and
     * counts down to 0, so the new row slides into its centered place.
     */
    private int scrollOffset = 0;
    private int scrollStep = 1;
    /**
     * Time from a row change to the next row's start, as given by lyric.timeAt; divisions use
     * max(rowDuration, 1) so that zero never divides.
     */
    private int rowDuration = 1;
    private long rowStartTime = 0L;
    private int[] revealedWidths = null;
    /**
     * Sum of the current row's line widths; it maps elapsed time to revealed pixels.
     */
    private int totalWidth = 0;
    private int lastProgress = 0;
    /**
     * fadeCount grows by fadeIncrement each time more than fadeInterval has passed since
     * lastFadeTime, and both values go to ColorUtil.blend.
     */
    private int fadeCount = 0;
    private int fadeIncrement = 0;
    private long lastFadeTime = 0L;
    private int fadeInterval = 20;
    private int highlightColor = 0;
    private int activeColor = 0;
    public Lyric lyric;
    public String[][] headerLines = null;
    public String[][] rowLines = null;
    public int[][] lineWidths = null;
    /**
     * Display state: 0 shows the prompt, -1 and 1 show status strings, 2 and 4 show the two fixed
     * messages, 3 waits for the scroller and 5 shows lyrics; any other value leaves only the
     * background.
     */
    private int mode = 0;
    private int lineHeight = 0;
    /**
     * Static, so every instance shares this one monitor for resets of mode, lyric and scroller.
     */
    private static final Object lock = new Object();
    /**
     * Bit 0 selects the single-row view, bit 4 suppresses the labelled header view, and any bit at
     * position 8 or above disables auto-scroll.
     */
    private int flags = 1;
    /**
     * In the pre-playback view, label i is drawn above headerLines[i]. Only as many pairs as the
     * shorter of the two arrays are drawn.
     */
    private String[] headerLabels = {
        StringResources.strings[66],
        StringResources.strings[81],
        StringResources.strings[65],
        StringResources.strings[160]
    };
    /**
     * Pixel distance between the bottom of the previous row and the centered top of the new row;
     * it is computed once per row change.
     */
    private int scrollRange = 0;

    public LyricsScreen(String name) {
        this.setName(name);
    }

    public final AnimationData getModel() {
        return this.model;
    }

    /**
     * Copies the first color and the layout flags and padding from the model, clears the lyrics
     * when no track is playing, attaches the lyric menu when inside the lyric panel, and copies
     * the loader status into mode.
     */
    public final void applyModel() {
        if (this.model != null) {
            if (this.model.colors != null && this.model.colors[0] != null) {
                this.normalColor = this.model.colors[0][0];
            }
            if (this.model.layout != null) {
                this.flags = this.model.layout[0];
                if (this.model.layout.length > 1) {
                    this.padding = this.model.layout[1];
                }
            }
        }

        if (MusicPlayer.getInstance().getCurrentTrack() == null) {
            this.clearLyrics();
        }

        // Inside the lyric panel the flags are masked to the low byte, which clears the bits that
        // disable auto-scroll.
        if (this.getContainer() != null && MusicPlayer.panelNames[2].equals((this.getContainer()).getName())) {
            this.showSection(Settings.lyricsSection);
            Menu lyricMenu = MenuBuilder.getMenu("LYRC");
            lyricMenu.setListener(this);
            ((MenuScreen) this.getContainer()).showLayer(lyricMenu);
            this.flags &= 0xff;
        }

        // A finished loader (status 3) and mode 4 are not copied; loadSong and stopScroller handle
        // those transitions.
        if (loader != null && loader.status != 3 && this.mode != 4) {
            this.mode = loader.status;
        }

        // Forgets the previous row so that no stale row is drawn in highlightColor.
        this.previousSelected = -1;
    }

    public final void reset() {
        this.setImage(null);
    }

    // Full reset of lyrics state
    public final void clearLyrics() {
        // Holding the shared lock groups these resets with those made in loadSong, pause and
        // commandAction.
        synchronized (lock) {
            loader = null;
            this.lyric = null;
            this.mode = 0;
            this.headerLines = null;
            this.rowLines = null;
            this.lineWidths = null;
            this.scroller = null;
        }
    }

    public final void setModel(AnimationData model) {
        this.model = model;
    }

    // Main painting routine
    protected final void paint(Graphics g) {
        super.paint(g);
        Font font;
        if ((font = this.getFont()) == null) {
            font = Font.getDefaultFont();
        }
        g.setFont(font);
        // Settings.textAlign holds the chosen horizontal anchor.
        int cx = this.getWidth() >> 1;
        int startY = 0;
        g.setColor(this.normalColor);

        // Modes other than 5 draw one status line centered on the screen; >> binds looser than
        // minus, so y = (height - lineHeight)/2, for example (320-20)>>1 = 150.
        if (this.mode == 0) {
            String prompt = StringDecoder.decode(TTPod.appName);
            g.drawString(prompt, cx, this.getHeight() - this.lineHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (this.mode == -1) {
            g.drawString(StringResources.strings[162], cx, this.getHeight() - this.lineHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (this.mode == 1) {
            g.drawString(StringResources.strings[161], cx, this.getHeight() - this.lineHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (this.mode == 2) {
            // Searching
            g.drawString("\u041f\u043e\u0438\u0441\u043a \u0422\u0435\u043a\u0441\u0442\u043e\u0432...", cx, this.getHeight() - this.lineHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (this.mode == 4) {
            // Found
            g.drawString("\u0422\u0435\u043a\u0441\u0442 \u043d\u0430\u0439\u0434\u0435\u043d!", cx, this.getHeight() - this.lineHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        // Mode 3 and any unknown mode show only the background that super.paint drew.
        if (this.mode != 5) {
            return;
        }

        // Pre-playback view of the header lines
        if (this.selected < 0) {
            if (this.headerLines != null) {
                // With bit 0 set, only the first header entry is drawn, centered as a block. For
                // example, 3 lines of 20 px on a 320 px screen start at y 130.
                if ((this.flags & 1) > 0) {
                    String[] lines = this.headerLines[0];
                    int yPos = this.getHeight() - lines.length * this.lineHeight >> 1;
                    g.setColor(this.normalColor);
                    for (int i = 0; i < lines.length; i++) {
                        g.drawString(lines[i], cx, yPos + this.lineHeight * i, Graphics.TOP | Settings.textAlign);
                    }
                    return;
                }
                // With bit 4 set, nothing beyond the background is drawn before the first row.
                // Otherwise each label is drawn in the foreground color above its entry's lines;
                // the centering counts one line per label and per entry.
                if ((this.flags & 0x10) == 0) {
                    int totalHeight = this.headerLines.length + this.headerLabels.length;
                    int yPos = this.getHeight() - totalHeight * this.lineHeight >> 1;
                    int maxItems = this.headerLabels.length > this.headerLines.length
                            ? this.headerLines.length : this.headerLabels.length;
                    for (int i = 0; i < maxItems; i++) {
                        g.setColor(this.getForeground());
                        g.drawString(this.headerLabels[i], cx, yPos, Graphics.TOP | Graphics.HCENTER);
                        yPos += this.lineHeight;
                        g.setColor(this.normalColor);
                        String[] lines = this.headerLines[i];
                        for (int ln = 0; ln < lines.length; ln++) {
                            g.drawString(lines[ln], cx, yPos, Graphics.TOP | Graphics.HCENTER);
                            yPos += this.lineHeight;
                        }
                    }
                    return;
                }
            }
        } else if (this.rowLines != null) {
            // Playback mode - scrolling karaoke display
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipW = g.getClipWidth();
            int oldClipH = g.getClipHeight();
            int scroll = this.scrollOffset;

            // Resolve horizontal anchor
            if (Settings.textAlign == Graphics.LEFT) {
                cx = 0;
            } else if (Settings.textAlign == Graphics.RIGHT) {
                cx = this.getWidth();
            }

            String[] currentLines = this.rowLines[this.selected];
            // Centers the current row's block, nudged by padding. For example, 2 lines of 20 px on
            // a 320 px screen with padding 1 give (320-40+1)>>1 = 140.
            startY = this.getHeight() - currentLines.length * this.lineHeight + this.padding >> 1;

            if ((this.flags & 1) != 0) {
                // Standard highlight mode - current line only
                g.setColor(this.getForeground());
                // The row is first drawn in the foreground color and then drawn again in
                // activeColor clipped to revealedWidths, so only the revealed part shows the
                // active color.
                for (int i = 0; i < currentLines.length; i++) {
                    g.drawString(currentLines[i], cx, startY + scroll + this.lineHeight * i,
                            Graphics.TOP | Settings.textAlign);
                }
                g.setColor(this.activeColor);
                for (int i = 0; i < currentLines.length; i++) {
                    if (Settings.wordHighlight && this.revealedWidths != null) {
                        // sx is the left edge of the line for the chosen anchor: half its width
                        // left of cx when centered, its full width left of cx when right-aligned,
                        // and 0 when left-aligned.
                        int sx = 0;
                        if (Settings.textAlign == Graphics.HCENTER) {
                            sx = cx - (this.lineWidths[this.selected][i] >> 1);
                        } else if (Settings.textAlign == Graphics.RIGHT) {
                            sx = cx - this.lineWidths[this.selected][i];
                        }
                        // clipRect intersects with the saved clip, so only the first
                        // revealedWidths[i] pixels of the line change color; setClip below
                        // restores the full clip.
                        g.clipRect(sx, oldClipY, this.revealedWidths[i], oldClipH);
                    }
                    g.drawString(currentLines[i], cx, startY + scroll, Graphics.TOP | Settings.textAlign);
                    startY += this.lineHeight;
                    g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
                }
            } else {
                // Full scroll mode - render visible neighborhood
                int row = this.selected;
                // Limits the rows examined to half the visible rows plus two on each side, with
                // last exclusive. For example, row 10 and 14 visible rows give rows 3 to 18.
                int first = Math.max(0, row - (this.visibleRows >> 1) - 2);
                int last = Math.min(row + (this.visibleRows >> 1) + 2, this.rowLines.length);
                int yAfter = startY;

                // Draws the current row and the rows after it downward. A line that would start
                // below the screen sets i to last, which ends both loops.
                for (int i = row; i < last; i++) {
                    if (i == this.previousSelected) {
                        g.setColor(this.highlightColor);
                    } else {
                        g.setColor(this.getForeground());
                    }
                    String[] rl = this.rowLines[i];
                    for (int ln = 0; ln < rl.length; ln++) {
                        int yPos = yAfter + scroll + this.lineHeight * ln;
                        if (yPos >= this.getHeight()) {
                            i = last;
                            break;
                        }
                        g.drawString(rl[ln], cx, yPos, Graphics.TOP | Settings.textAlign);
                    }
                    yAfter += rl.length * this.lineHeight;
                }

                int yBefore = startY;
                // Earlier rows are drawn upward, each placed by its own height; lines that lie
                // fully above the top edge are skipped.
                for (int i = row - 1; i >= first; i--) {
                    if (i == this.previousSelected) {
                        g.setColor(this.highlightColor);
                    } else {
                        g.setColor(this.getForeground());
                    }
                    String[] rl = this.rowLines[i];
                    yBefore -= rl.length * this.lineHeight;
                    for (int ln = 0; ln < rl.length; ln++) {
                        int yPos = yBefore + scroll + this.lineHeight * ln;
                        if (yPos + this.lineHeight >= 0) {
                            g.drawString(rl[ln], cx, yPos, Graphics.TOP | Settings.textAlign);
                        }
                    }
                }

                // Draw active row at top with karaoke coloring
                g.setColor(this.activeColor);
                // The current row, already drawn in the foreground pass above, is overdrawn in
                // activeColor and clipped the same way as in the single-row view.
                for (int i = 0; i < currentLines.length; i++) {
                    if (Settings.wordHighlight && this.revealedWidths != null) {
                        int sx = 0;
                        if (Settings.textAlign == Graphics.HCENTER) {
                            sx = cx - (this.lineWidths[row][i] >> 1);
                        } else if (Settings.textAlign == Graphics.RIGHT) {
                            sx = cx - this.lineWidths[row][i];
                        }
                        g.clipRect(sx, oldClipY, this.revealedWidths[i], oldClipH);
                    }
                    g.drawString(currentLines[i], cx, startY + scroll, Graphics.TOP | Settings.textAlign);
                    startY += this.lineHeight;
                    g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
                }
            }
        }
    }

    // Advances the display to the given playback time
    public final void updatePosition(int currentTime) {
        // In mode 5 this maps the time to a row and animates it; in mode 3 it waits for the loader
        // to finish; in other modes it follows the loader's status.
        if (this.mode == 5) {
            int newRow;
            // A negative row (before the first row) or an unchanged row leads to the animation
            // branch instead.
            if ((newRow = this.lyric.rowAt(currentTime)) >= 0 && newRow != this.selected) {
                // Row changed - reset animation state
                this.previousSelected = this.selected;
                this.selected = newRow;
                // nextRow is capped at rowLines.length, so for the last row timeAt is asked for
                // the index one past it.
                this.nextRow = Math.min(this.selected + 1, this.rowLines.length);
                // For example, a next row starting at 12000 with a current time of 10000 gives a
                // duration of 2000.
                this.rowDuration = this.lyric.timeAt(this.nextRow) - currentTime;
                this.rowStartTime = currentTime;
                this.padding = 1;

                int startY;
                // startY is the bottom of where the previous row was centered. For example, height
                // 320, lineHeight 20 and a 2-line previous row with padding 1 give (320-40+1)>>1 =
                // 140, plus 40 = 180; padding then becomes 2.
                if (this.previousSelected < 0) {
                    startY = ((this.getHeight() - this.lineHeight + this.padding >> 1) + this.lineHeight);
                } else {
                    String[] prevRow = this.rowLines[this.previousSelected];
                    startY = (this.getHeight() - prevRow.length * this.lineHeight + this.padding
                            >> 1) + prevRow.length * this.lineHeight;
                    this.padding = prevRow.length;
                }
                String[] currentLines = this.rowLines[this.selected];
                // For example, a 1-line new row with padding 2 is centered at (320-20+2)>>1 = 151,
                // so scrollRange = 180-151 = 29 px.
                this.scrollRange = startY - (this.getHeight() - currentLines.length * this.lineHeight
                        + this.padding >> 1);
                this.scrollOffset = this.scrollRange;
                // Rows whose line counts differ from padding scroll faster when auto-scroll is
                // off. For example, counts 1 and 2 give 2, and a duration under 20 adds 2 more.
                this.scrollStep = 1 + Math.abs(currentLines.length - this.padding);
                if (this.rowDuration < 20) {
                    this.scrollStep += 2;
                }

                // Initialize karaoke word timings
                int[] widths = this.lineWidths[this.selected];
                // lineWidths[row][i] is the pixel width of line i of a row.
                // revealedWidths[i] is how much of that line is revealed, reset to zero per row.
                this.revealedWidths = new int[widths.length];
                this.totalWidth = 0;
                for (int i = 0; i < widths.length; i++) {
                    this.totalWidth += widths[i];
                }

                // Set up color fade
                if (Settings.colorFade) {
                    this.highlightColor = this.normalColor;
                    this.activeColor = this.getForeground();
                    this.fadeCount = 0;
                    this.lastFadeTime = currentTime;
                    this.fadeIncrement = 1;
                } else {
                    this.highlightColor = this.getForeground();
                    this.activeColor = this.normalColor;
                }
                this.dirty = true;
                this.requestRepaint();
            } else if (!MusicPlayer.getInstance().isSeeking()
                    && ((MenuScreen) this.getContainer()).isIdle()) {

                // Update karaoke word-level progress
                int wordPos;
                if (Settings.wordHighlight && this.selected >= 0
                        && (wordPos = (int) ((currentTime - this.rowStartTime) * this.totalWidth
                                / Math.max(this.rowDuration, 1))) != this.lastProgress) {
                    this.lastProgress = wordPos;
                    // Each line is filled completely before the next one gets any. Lines after the
                    // one reached keep their earlier value, which is zero after a row change.
                    for (int i = 0; i < this.lineWidths[this.selected].length; i++) {
                        if (wordPos <= this.lineWidths[this.selected][i]) {
                            this.revealedWidths[i] = wordPos;
                            break;
                        }
                        this.revealedWidths[i] = this.lineWidths[this.selected][i];
                        wordPos -= this.revealedWidths[i];
                    }
                    this.dirty = true;
                }

                // Color fade transition
                if (Settings.colorFade && currentTime - this.lastFadeTime > this.fadeInterval) {
                    this.fadeCount += this.fadeIncrement;
                    if (this.highlightColor != this.getForeground()) {
                        this.highlightColor = ColorUtil.blend(
                                this.normalColor, this.getForeground(),
                                this.fadeInterval, this.fadeCount);
                        if (this.highlightColor == this.normalColor) {
                            this.highlightColor = this.getForeground();
                        }
                    }
                    if (this.activeColor != this.normalColor) {
                        this.activeColor = ColorUtil.blend(
                                this.getForeground(), this.normalColor,
                                this.fadeInterval, this.fadeCount);
                        if (this.activeColor == this.getForeground()) {
                            this.activeColor = this.normalColor;
                        }
                    }
                    this.lastFadeTime = currentTime;
                }

                // Auto-scroll animation
                if (Settings.autoScroll && this.flags >> 8 == 0) {
                    int scrollPos;
                    if ((scrollPos = this.scrollRange - (int) ((currentTime - this.rowStartTime)
                            * this.scrollRange / Math.max(this.rowDuration, 1)))
                            != this.scrollOffset && scrollPos >= 0
                            && scrollPos <= this.scrollRange) {
                        this.scrollOffset = scrollPos;
                        this.dirty = true;
                    }
                } else if (this.scrollOffset > 0) {
                    this.scrollOffset = Math.max(0, this.scrollOffset - this.scrollStep);
                    this.dirty = true;
                }
            } else {
                // UI busy - reset to non-animating state
                this.scrollOffset = 0;
                this.highlightColor = this.getForeground();
                this.activeColor = this.normalColor;
            }

            // At most one repaint is requested per call, covering every change flagged above.
            if (this.dirty) {
                this.dirty = false;
                this.requestRepaint();
                return;
            }
        } else if (this.mode == 3) {
            // Start the scroller once the loader has finished
            if (loader != null && loader.status == 3) {
                this.startScroller();
                return;
            }
        } else if (this.mode != 4 && loader != null && this.mode != loader.status) {
            // Loader status transition - trigger repaint
            this.mode = loader.status;
            this.requestRepaint();
        }
    }

    // Key event handling
    public final void handleKey(int keyCode) {
        // In mode 5 these key codes become the same menu events as rewind, forward and delete; the
        // key is then still passed to the base class.
        if (this.mode == 5) {
            if (keyCode == -201) {
                this.handleEvent(new Event(MenuBuilder.items[68]));
            } else if (keyCode == -202) {
                this.handleEvent(new Event(MenuBuilder.items[69]));
            } else if (keyCode == -8) {
                this.handleEvent(new Event(MenuBuilder.items[73]));
            }
        }
        super.handleKey(keyCode);
    }

    protected final void updateLayout() {
        Font font;
        if ((font = this.getFont()) == null) {
            font = Font.getDefaultFont();
        }
        // lineHeight includes padding, so a change to padding takes effect at the next layout. For
        // example, a 16 px font with padding 2 on a 320 px screen gives 17 rows.
        this.lineHeight = font.getHeight() + this.padding;
        int rows = this.getHeight() / this.lineHeight;
        if (rows != this.visibleRows) {
            this.visibleRows = rows;
        }
        super.updateLayout();
    }

    // Switch to a different section image
    public final void showSection(int section) {
        // The background is reloaded only when the section changes. Dropping the lyric sends the
        // screen back to the prompt.
        if (this.model == null || this.model.sectionId != section) {
            this.setImage(ResourceLoader.loadImage(section));
            if (this.model != null) {
                this.model.sectionId = section;
            }
            if (this.lyric != null) {
                this.mode = 0;
                this.lyric = null;
            }
        }
    }

    public final void handleEvent(Event event) {
        // Only ChildItem sources are handled; each branch matches one menu item by identity, and a
        // repaint follows any of them.
        if (event.getSource() instanceof ChildItem) {
            Widget source;
            if ((source = (ChildItem) event.getSource()) == MenuBuilder.items[78]) {
                // The three alignment items act as a radio group, with exactly one marked
                // selected.
                Settings.textAlign = Graphics.LEFT;
                MenuBuilder.items[78].setSelected(true);
                MenuBuilder.items[79].setSelected(false);
                MenuBuilder.items[77].setSelected(false);
            } else if (source == MenuBuilder.items[79]) {
                Settings.textAlign = Graphics.RIGHT;
                MenuBuilder.items[78].setSelected(false);
                MenuBuilder.items[79].setSelected(true);
                MenuBuilder.items[77].setSelected(false);
            } else if (source == MenuBuilder.items[77]) {
                Settings.textAlign = Graphics.HCENTER;
                MenuBuilder.items[78].setSelected(false);
                MenuBuilder.items[79].setSelected(false);
                MenuBuilder.items[77].setSelected(true);
            } else if (source == MenuBuilder.items[75]) {
                Settings.autoScroll = source.isChecked();
            } else if (source == MenuBuilder.items[76]) {
                Settings.wordHighlight = source.isChecked();
            } else if (source == MenuBuilder.items[85]) {
                Settings.colorFade = source.isChecked();
            } else if (source == MenuBuilder.items[68]) {
                // 500ms rewind
                if (this.mode == 5 && this.lyric != null && this.lyric.isLoaded()) {
                    // The new offset is shown as a hint, and the scroll snaps back to rest.
                    this.lyric.setOffset(this.lyric.getOffset() - 500);
                    MusicPlayer.getInstance().setHint(this.lyric.getOffset() + " MS");
                    this.scrollOffset = 0;
                }
            } else if (source == MenuBuilder.items[69]) {
                // 500ms forward
                if (this.mode == 5 && this.lyric != null && this.lyric.isLoaded()) {
                    this.lyric.setOffset(this.lyric.getOffset() + 500);
                    MusicPlayer.getInstance().setHint(this.lyric.getOffset() + " MS");
                    this.scrollOffset = 0;
                }
            } else if (source == MenuBuilder.items[70]) {
                // Reset the offset and show it
                if (this.mode == 5) {
                    this.lyric.resetOffset();
                    MusicPlayer.getInstance().setHint(this.lyric.getOffset() + " MS");
                }
            } else if (source == MenuBuilder.items[74]) {
                // When enabled, retry loading if no lyrics are shown
                if (source.isChecked()) {
                    Settings.autoLoadLyrics = true;
                    if (this.mode == -1 || this.mode == 0) {
                        loader = null;
                        this.reloadLyrics();
                    }
                } else {
                    Settings.autoLoadLyrics = false;
                }
            } else if (source == MenuBuilder.items[73]) {
                // Delete lyrics file
                if (this.mode == 5) {
                    // If opening fails, conn stays null; the close below then throws, and that
                    // exception is caught.
                    Connection conn = null;
                    boolean deleted = false;
                    try {
                        FileConnection fc = (FileConnection) Connector.open(this.lyric.getPath());
                        conn = fc;
                        fc.delete();
                        deleted = true;
                    } catch (Exception e) {
                        Logger.showError(e);
                    }
                    try {
                        conn.close();
                    } catch (Exception e) {
                        // ignore
                    }
                    // The lyrics are cleared only when the file is gone; a failure is shown.
                    if (deleted) {
                        this.clearLyrics();
                    }
                }
            } else if (source == MenuBuilder.items[72]) {
                // Edit search metadata
                TrackEntry track;
                if ((track = MusicPlayer.getInstance().getCurrentTrack()) != null) {
                    Form dialog = new Form(StringResources.strings[72]);
                    String defaultArtist;
                    // The artist comes from fields[2]; when that is blank, fields[1] is used with
                    // everything from its last dot removed, so "song.mp3" becomes "song".
                    if ((defaultArtist = track.fields[2]) == null || defaultArtist.trim().length() == 0) {
                        defaultArtist = track.fields[1];
                        int dotIdx;
                        if (defaultArtist != null && (dotIdx = defaultArtist.lastIndexOf('.')) > 0) {
                            defaultArtist = defaultArtist.substring(0, dotIdx);
                        }
                    }
                    dialog.append(new TextField(StringResources.strings[164], defaultArtist,
                            1024, TextField.ANY));
                    dialog.append(new TextField(StringResources.strings[66],
                            track.fields[3], 1024, TextField.ANY));
                    dialog.addCommand(new Command(StringResources.strings[1], Command.OK, 0));
                    dialog.addCommand(new Command(StringResources.strings[3], Command.CANCEL, 3));
                    // The dialog's OK and Cancel commands come back to commandAction.
                    dialog.setCommandListener(this);
                    Navigator.getInstance().show(dialog);
                }
            }
            this.requestRepaint();
        }
    }

    public final void pause() {
        synchronized (lock) {
            // Mode 3 with no lyric shows only the background; the next updatePosition call starts
            // the scroller if the loader has finished.
            this.mode = 3;
            this.lyric = null;
        }
    }

    public final void reloadLyrics() {
        this.loadSong(MusicPlayer.getInstance().getCurrentTrack(), false);
    }

    private void loadSong(TrackEntry track, boolean forceSearch) {
        if (track != null) {
            synchronized (lock) {
                // The track counts as the loader's song if it is the same object or has an equal
                // non-null fields[0]. In that case the loader's result is applied; otherwise a new
                // loader is started.
                if (loader != null
                        && (track == loader.song
                        || (track != null && loader.song != null
                        && track.fields[0] != null
                        && track.fields[0].equals(loader.song.fields[0])))) {
                    // The switch happens only when the loaded lyric differs from the one shown, so
                    // repeated calls don't restart the scroller.
                    if (loader.status == 3 && loader.lyricFile != this.lyric) {
                        // Lyrics ready - save current offset and switch
                        if (this.lyric != null && this.lyric.isLoaded() &&
                                this.lyric.getOffset() != this.lyric.getSavedOffset()) {
                            try {
                                this.lyric.save();
                                Logger.log("time offset saved", true);
                            } catch (Exception e) {
                                // ignore
                            }
                        }
                        this.lyric = loader.lyricFile;
                        this.mode = 3;
                        this.startScroller();
                    } else if (loader.status == -1) {
                        // Not found
                        this.lyric = null;
                        this.headerLines = null;
                        this.rowLines = null;
                        this.lineWidths = null;
                        this.scroller = null;
                        this.mode = -1;
                    }
                } else {
                    // New song - start loading
                    this.mode = 0;
                    this.lyric = null;
                    // The old loader gets a chance to save changes and is interrupted before it is
                    // replaced.
                    if (loader != null) {
                        loader.saveIfChanged();
                        loader.interrupt();
                        loader = null;
                    }
                    (loader = new LyricLoader(track)).retry = forceSearch;
                    loader.start();
                }
            }
        }
    }

    public final int currentMode() {
        return this.mode;
    }

    private void startScroller() {
        // Acts only in mode 3; any previous scroller is flagged cancelled and dropped first.
        if (this.mode == 3) {
            this.stopScroller();
            this.scroller = new LyricScroller(this);
            this.scroller.setPriority(Thread.MIN_PRIORITY);
            this.scroller.start();
        }
    }

    public final void stopScroller() {
        if (this.scroller != null) {
            // The scroller is stopped through its cancelled flag, and mode 4 falls back to 3.
            this.scroller.cancelled = true;
            this.scroller = null;
            if (this.mode == 4) {
                this.mode = 3;
            }
        }
    }

    public final void commandAction(Command cmd, Displayable screen) {
        // Cancel only closes the dialog. form.get(0) and get(1) follow the order the fields were
        // appended.
        if (cmd.getCommandType() != Command.CANCEL) {
            TrackEntry track = MusicPlayer.getInstance().getCurrentTrack();
            Form form = (Form) screen;
            String artistStr = ((TextField) form.get(0)).getString();
            String titleStr = ((TextField) form.get(1)).getString();
            // Needs a track and a non-blank artist. It copies fields 0 and 1 and takes the edited
            // fields 2 and 3, with a null title becoming empty.
            if (track != null && artistStr != null && artistStr.trim().length() > 0) {
                TrackEntry edited = new TrackEntry();
                edited.fields[0] = track.fields[0];
                edited.fields[2] = artistStr;
                edited.fields[1] = track.fields[1];
                edited.fields[3] = titleStr == null ? "" : titleStr;
                synchronized (lock) {
                    this.mode = 0;
                    this.lyric = null;
                    this.scroller = null;
                }
                // Dropping the loader makes loadSong treat the edited entry as a new song and
                // start a forced search.
                if (loader != null) {
                    loader.interrupt();
                    loader = null;
                }
                this.loadSong(edited, true);
            }
        }
        // Both OK and Cancel end by leaving the dialog.
        Navigator.getInstance().goBack();
    }

    // Static accessors for other classes
    static void setMode(LyricsScreen screen, int mode) {
        screen.mode = mode;
    }

    static int getFlags(LyricsScreen screen) {
        return screen.flags;
    }

    static Object getLock() {
        return lock;
    }

    static int getMode(LyricsScreen screen) {
        return screen.mode;
    }

    static LyricScroller getScroller(LyricsScreen screen) {
        return screen.scroller;
    }

    static void resetSelected(LyricsScreen screen, int value) {
        // Sets selected to -1 whatever value is passed, which returns paint to the header view.
        screen.selected = -1;
    }

    static void clearScroller(LyricsScreen screen, LyricScroller value) {
        // Drops the reference whatever value is passed, without setting the cancelled flag.
        screen.scroller = null;
    }

    static void markDirty(LyricsScreen screen, boolean value) {
        // Sets the flag whatever value is passed; the next updatePosition call in mode 5 then
        // requests a repaint.
        screen.dirty = true;
    }
}
