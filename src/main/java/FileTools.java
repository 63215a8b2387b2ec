import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * A track list kept in a file (the library, the history or a user playlist; a null path keeps it
 * in memory only), with its current and pending index, and the directory helpers.
 * The file holds one line per entry: fields[0..9], duration, bit rate, sample rate and the
 * "tags read" flag, separated by tabs, in UTF-8; an empty field is null.
 */
public class FileTools
{
    private final String path;
    private Vector entries = new Vector();
    /** The entries from before a scan, by fields[0], so find() reuses their tags; null outside a scan. */
    private Hashtable snapshot;
    private int index = -1;
    private int pending = -1;
    private boolean modified;
    private boolean loaded;

    /** The file is read on first use; a missing file is an empty list. */
    public FileTools(String path)
    {
        this.path = path;
    }

    public String getPath()
    {
        return path;
    }

    private Vector list()
    {
        if (!loaded) {
            loaded = true;
            load();
        }
        return entries;
    }

    public synchronized int size()
    {
        return list().size();
    }

    /** Null when i is out of range. */
    public synchronized TrackEntry get(int i)
    {
        return i >= 0 && i < list().size() ? (TrackEntry) entries.elementAt(i) : null;
    }

    /** The entry at the index; null for no index or an index at or past the end. */
    public synchronized TrackEntry getCurrent()
    {
        return get(index);
    }

    public synchronized int getIndex()
    {
        return index;
    }

    public synchronized void setIndex(int index)
    {
        this.index = index;
    }

    /** The index to open next, -1 for none. */
    public synchronized int getPending()
    {
        return pending;
    }

    public synchronized void setPending(int pending)
    {
        this.pending = pending;
    }

    /** A modified list is written by close(). */
    public synchronized void setModified(boolean modified)
    {
        this.modified = modified;
    }

    /** The entry whose fields[0] is path; during a scan, the one from before it. */
    public synchronized TrackEntry find(String path)
    {
        if (snapshot != null) {
            return (TrackEntry) snapshot.get(path);
        }
        for (int i = 0; i < list().size(); i++) {
            TrackEntry e = (TrackEntry) entries.elementAt(i);
            if (path.equals(e.fields[0])) {
                return e;
            }
        }
        return null;
    }

    public synchronized int findIndex(TrackEntry e)
    {
        return list().indexOf(e);
    }

    public synchronized void add(TrackEntry e)
    {
        list().addElement(e);
        modified = true;
    }

    /** The current index stays on its entry. */
    public synchronized void insert(TrackEntry e, int i)
    {
        list().insertElementAt(e, i);
        if (i <= index) {
            index++;
        }
    }

    public synchronized void removeAt(int i)
    {
        list().removeElementAt(i);
        if (i < index) {
            index--;
        }
    }

    /** Removes the entries whose file name (fields[1]) is fileName. */
    public synchronized void remove(String fileName)
    {
        for (int i = list().size() - 1; i >= 0; i--) {
            if (fileName.equals(((TrackEntry) entries.elementAt(i)).fields[1])) {
                removeAt(i);
            }
        }
    }

    /** Starts a scan batch: the list shows empty and find() answers from the old entries. */
    public synchronized void beginUpdate()
    {
        snapshot = new Hashtable();
        for (int i = 0; i < list().size(); i++) {
            TrackEntry e = (TrackEntry) entries.elementAt(i);
            if (e.fields[0] != null) {
                snapshot.put(e.fields[0], e);
            }
        }
        entries = new Vector();
    }

    /** Ends a scan batch; the new list is saved by close(). */
    public synchronized void endUpdate()
    {
        snapshot = null;
        modified = true;
    }

    /** Marks the entries as complete, so the file is not read any more. */
    public synchronized void setLoaded(boolean loaded)
    {
        this.loaded = loaded;
    }

    /** Sorts by TrackEntry.compareField(key); the current index stays on its entry. */
    public synchronized void sort(int key)
    {
        TrackEntry current = getCurrent();
        TrackEntry[] a = new TrackEntry[list().size()];
        entries.copyInto(a);
        mergeSort(a, new TrackEntry[a.length], 0, a.length, key);
        for (int i = 0; i < a.length; i++) {
            entries.setElementAt(a[i], i);
        }
        if (current != null) {
            index = entries.indexOf(current);
        }
        modified = true;
    }

    private static void mergeSort(TrackEntry[] a, TrackEntry[] tmp, int from, int to, int key)
    {
        if (to - from < 2) {
            return;
        }
        int mid = (from + to) >>> 1;
        mergeSort(a, tmp, from, mid, key);
        mergeSort(a, tmp, mid, to, key);
        int i = from, j = mid, k = from;
        while (k < to) {
            tmp[k++] = j >= to || i < mid && TrackEntry.compareField(a[i], a[j], key) <= 0 ? a[i++] : a[j++];
        }
        System.arraycopy(tmp, from, a, from, to - from);
    }

    /** Sorts the scanned library by title (key 2, which falls back to the file name). */
    public static void sortEntries(FileTools list)
    {
        list.sort(2);
    }

    /** Saves a modified list; does nothing for null. The list stays usable. */
    public static void close(FileTools list)
    {
        if (list != null) {
            list.save();
        }
    }

    private synchronized void save()
    {
        if (!modified || path == null) {
            return;
        }
        modified = false;
        ensureDirectory(path.substring(0, path.lastIndexOf('/') + 1));
        FileConnection fc = null;
        DataOutputStream out = null;
        try {
            fc = (FileConnection) Connector.open(path, Connector.READ_WRITE);
            if (fc.exists()) {
                fc.truncate(0);
            } else {
                fc.create();
            }
            out = fc.openDataOutputStream();
            StringBuffer line = new StringBuffer();
            for (int i = 0; i < list().size(); i++) {
                TrackEntry e = (TrackEntry) entries.elementAt(i);
                line.setLength(0);
                for (int f = 0; f < e.fields.length; f++) {
                    if (e.fields[f] != null) {
                        line.append(e.fields[f].replace('\t', ' ').replace('\n', ' ').replace('\r', ' '));
                    }
                    line.append('\t');
                }
                line.append(e.duration).append('\t').append(e.bitRate).append('\t').append(e.sampleRate)
                    .append('\t').append(e.tagsRead ? '1' : '0').append('\n');
                out.write(line.toString().getBytes("UTF-8"));
            }
        } catch (Exception e) {
            Logger.log("SAVE ERROR:" + e.getMessage() + "----" + path, false);
        }
        try {
            out.close();
        } catch (Exception e) {
        }
        try {
            fc.close();
        } catch (Exception e) {
        }
    }

    private void load()
    {
        if (path == null) {
            return;
        }
        FileConnection fc = null;
        LineReader in = null;
        try {
            fc = (FileConnection) Connector.open(path, Connector.READ);
            if (fc.exists()) {
                in = new LineReader(new InputStreamReader(fc.openInputStream(), "UTF-8"));
                String line;
                while ((line = in.readLine()) != null) {
                    TrackEntry e = parse(line);
                    if (e != null) {
                        entries.addElement(e);
                    }
                }
            }
        } catch (Exception e) {
            Logger.log("LOAD ERROR:" + e.getMessage() + "----" + path, false);
        }
        try {
            in.close();
        } catch (Exception e) {
        }
        try {
            fc.close();
        } catch (Exception e) {
        }
    }

    /** One line of the file; null for a line without a path. */
    private static TrackEntry parse(String line)
    {
        TrackEntry e = new TrackEntry();
        String[] v = new String[e.fields.length + 4];
        int start = 0;
        for (int i = 0; i < v.length; i++) {
            int end = line.indexOf('\t', start);
            if (end < 0) {
                end = line.length();
            }
            if (start < end) {
                v[i] = line.substring(start, end);
            }
            start = Math.min(end + 1, line.length());
        }
        if (v[0] == null) {
            return null;
        }
        System.arraycopy(v, 0, e.fields, 0, e.fields.length);
        int n = e.fields.length;
        try {
            e.duration = Integer.parseInt(v[n]);
            e.bitRate = Integer.parseInt(v[n + 1]);
            e.sampleRate = Integer.parseInt(v[n + 2]);
        } catch (Exception ex) {
        }
        e.tagsRead = "1".equals(v[n + 3]);
        return e;
    }

    /** Creates each missing level of a directory URL ending in '/'; errors are swallowed. */
    public static void ensureDirectory(String dir)
    {
        // The first level after "file:///" is the root, which exists.
        int i = dir.indexOf('/', 8);
        while (i >= 0 && (i = dir.indexOf('/', i + 1)) > 0) {
            FileConnection fc = null;
            try {
                fc = (FileConnection) Connector.open(dir.substring(0, i + 1));
                if (!fc.exists()) {
                    fc.mkdir();
                }
            } catch (Exception e) {
            }
            try {
                fc.close();
            } catch (Exception e) {
            }
        }
    }
}
