/*
 * Background job that turns the loaded lyric into display-ready lines for its LyricsScreen. It
 * puts the screen in mode 4, then wraps each header and row to the screen width, or keeps each
 * whole when flag 0x10 is set. It then measures each wrapped row part. Finally, under the screen
 * lock, it hands the arrays to the screen and sets mode 5. The cancelled flag is checked between
 * steps, and once it is set nothing is published.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

final class LyricScroller extends Thread
{
    private LyricsScreen owner;

    /**
     * Checked before each header, row and measuring step; once true, the remaining work is
     * skipped.
     */
    boolean cancelled;

    LyricScroller( LyricsScreen owner)
    {
        this.owner = owner;
        cancelled = false;
    }

    public final void run()
    {
        String lines[][] = null;
        String rows[][] = null;
        int[][] widths = null;

        LyricsScreen.setMode(owner, 4);
        owner.requestRepaint();

        // Without a loader in status 3 the screen goes to mode -1, whereas a lyric that is not
        // loaded returns with mode 4 left in place.
        if(LyricsScreen.loader == null || LyricsScreen.loader.status != 3)
        {
            LyricsScreen.setMode(owner, -1);
            return;
        }

        Lyric syncInfo = LyricsScreen.loader.lyricFile;

        if(!syncInfo.isLoaded())
        {
            return;
        }

        Logger.log("INIT LYRIC STRING...", true);

        // With transitions on, the work starts one second later.
        if (Settings.transitions == true)
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (Exception e)
            {
            }
        }

        Thread.yield();

        Font font;
        if ((font = owner.getFont()) == null)
        {
            font = Font.getDefaultFont();
        }

        lines = new String[syncInfo.getHeaderCount()][];
        rows = new String[syncInfo.getRowCount()][];

        // available text width, minus the border
        int width = owner.getWidth() - 2;

        // Flag 0x10 selects one unwrapped line per header and row; otherwise StringDecoder.wrap
        // splits each to the width, which is two pixels less than the screen.
        if ((LyricsScreen.getFlags(owner) & 0x10) == 0)
        {
            for (int i = 0; i < lines.length; ++i)
            {
                if (this.cancelled)
                {
                    break;
                }

                Thread.yield();

                lines[i] = StringDecoder.wrap(syncInfo.getHeader(i), font, width);
            }

            if (!this.cancelled)
            {
                Vector wrappedRows = new Vector();

                for (int j = 0; j < syncInfo.getRowCount(); ++j)
                {
                    if (this.cancelled)
                    {
                        break;
                    }

                    Thread.yield();

                    wrappedRows.addElement(StringDecoder.wrap(syncInfo.getRow(j), font, width));
                }

                if (!this.cancelled)
                {
                    // Rows are copied only after all were wrapped, so a cancelled pass leaves rows
                    // full of nulls, and the checks below then skip measuring.
                    wrappedRows.copyInto(rows);
                }
            }
        }
        else
        {
            // raw lines, no wrapping
            for (int i = 0; i < lines.length; ++i)
            {
                if (this.cancelled)
                {
                    break;
                }

                Thread.yield();

                lines[i] = new String[] { syncInfo.getHeader(i) };
            }

            if (!this.cancelled)
            {
                for (int j = 0; j < syncInfo.getRowCount(); ++j)
                {
                    if (this.cancelled)
                    {
                        break;
                    }

                    Thread.yield();

                    rows[j] = new String[] { syncInfo.getRow(j) };
                }
            }
        }

        // measure the width of every wrapped row part
        if (!this.cancelled)
        {
            // widths[i][j] is the pixel width of part j of row i in the chosen font.
            widths = new int[rows.length][];

            for (int i = 0; i < rows.length; ++i)
            {
                if (this.cancelled)
                {
                    break;
                }

                widths[i] = new int[rows[i].length];

                for (int j = 0; j < rows[i].length; ++j)
                {
                    widths[i][j] = StringDecoder.getWidth(rows[i][j], font);
                }
            }
        }

        if (!this.cancelled)
        {
            synchronized(LyricsScreen.getLock())
            {
                // Results are kept only while the mode is still 4 and this thread is
                // still the scroller; otherwise they are dropped.
                if (LyricsScreen.getMode(owner) == 4
                    && LyricsScreen.getScroller(owner) == this)
                {
                    // The selection is reset before the new arrays replace the old ones, all while
                    // the lock is held.
                    LyricsScreen.resetSelected(owner,-1);
                    owner.lyric = syncInfo;
                    owner.headerLines = lines;
                    owner.rowLines = rows;
                    owner.lineWidths = widths;

                    // mark as ready to display lyric
                    LyricsScreen.setMode(owner,5);

                    LyricsScreen.clearScroller(owner,null);
                }
            }
            // Runs whenever the work was not cancelled, even when the results were dropped.
            LyricsScreen.markDirty(owner,true);
        }
    }
}
