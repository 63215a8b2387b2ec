/**
 * The skin model of a widget or screen part, filled by ResourceLoader from the skin file.
 * Arrays that readers use without a null check are allocated here; the others stay null when the
 * skin does not give them.
 */
public class AnimationData
{
    public TextSpec[] texts = {new TextSpec()};
    public ImageSpec[] images = new ImageSpec[4];
    public Rect[] bounds = new Rect[1];
    public int[][] params;
    public int[][] colors = new int[4][];
    public int[][] effects = new int[1][];
    public int[] layout;
    /** {start frame, frame count, frames per second} */
    public int[] frameValues;
    public boolean[] loopFlags;
    public ImageSpec[] styleImages;
    public int[] spacing;
    /** The lyric background section shown; -1 = none yet. */
    public int sectionId = -1;
    /** Read by ResourceLoader only: colours (null = not given), font {face, style, size}, visibility. */
    public Integer fg, bg, border;
    public int[] font;
    public boolean visible = true;

    public AnimationData()
    {
    }
}
