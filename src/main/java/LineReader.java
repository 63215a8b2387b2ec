import java.io.IOException;
import java.io.Reader;

/** Reads text lines from a Reader. */
public final class LineReader {
    private final Reader reader;
    /** A char read ahead after a '\r', or -2 for none. */
    private int next = -2;

    public LineReader(Reader reader) {
        this.reader = reader;
    }

    /** The next line without its "\n", "\r\n" or "\r"; null at the end of the text. */
    public String readLine() throws IOException {
        StringBuffer sb = new StringBuffer();
        int c = next != -2 ? next : reader.read();
        next = -2;
        if (c < 0) {
            return null;
        }
        while (c >= 0 && c != '\n') {
            if (c == '\r') {
                c = reader.read();
                if (c != '\n') {
                    next = c;
                }
                break;
            }
            sb.append((char) c);
            c = reader.read();
        }
        return sb.toString();
    }

    public void close() throws IOException {
        reader.close();
    }
}
