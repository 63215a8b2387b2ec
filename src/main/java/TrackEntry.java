import javax.microedition.lcdui.Image;

/**
* represents an entry in a list of tracks
*
*/
public final class TrackEntry
{
    int order;

    int duration = 0;

    int bitRate = -2;
    int sampleRate = -2;

    int index;

    /**
    * track data (i.e. title, album, etc.)
    */
    String[] fields = new String[10];

    Image icon;

    int[] colors = null;

    boolean tagsRead;

    /** A task (deleting the file) runs on the entry. */
    boolean running;

    /**
    * compare two track entries on a field, or on their order
    * when the key is out of range
    * @param left left operand
    * @param right right operand
    * @param key field index
    * @return comparison value
    */
    public static int compareField(TrackEntry left, TrackEntry right, int key)
    {
        String value1, value2;

        // Nulls sort first; two nulls, or the same entry twice, are equal.
        if (left == right)
        {
            return 0;
        }

        if (left == null)
        {
            return -1;
        }

        if (right == null)
        {
            return 1;
        }

        // Keys below 0 or above 9 sort by order instead of by field.
        if (key < 0 || key > 9)
        {
            return left.order - right.order;
        }

        value1 = left.fields[key];
        value2 = right.fields[key];

        // an empty title falls back to field 1
        if (key == 2)
        {
            if (value1 == null || value1.trim().length() == 0)
            {
                value1 = left.fields[1];
            }

            if (value2 == null || value2.trim().length() == 0)
            {
                value2 = right.fields[1];
            }
        }

        if (value1 == null ? value2 == null : value1.equals(value2))
        {
            return 0;
        }

        if (value1 == null)
        {
            return -1;
        }

        if (value2 == null)
        {
            return 1;
        }

        // Case-sensitive comparison by UTF-16 code unit, so "Z" sorts before "a".
        return value1.compareTo(value2);
    }
}
