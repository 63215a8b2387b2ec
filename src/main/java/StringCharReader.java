/*
 * Reads characters from an in-memory String, with mark and reset. Every method that reads or
 * changes the position holds Reader.lock, so one instance can be shared between threads. close
 * drops the string, and after that every method except close and markSupported reports "Stream
 * closed". The private helper throws the checked IOException from methods that do not declare it.
 */
import java.io.IOException;
import java.io.Reader;

public final class StringCharReader
  extends Reader
{
  private String text;
  private int position;
  /**
   * Starting at 0 means a reset before any mark goes back to the start of the text.
   */
  private int markPosition;
  private int length;
  
  public StringCharReader(String text) {
    this.text = text;
    this.length = text.length();
    this.position = 0;
    this.markPosition = 0;
  }

  public final void close() {
    synchronized (this.lock) {
      this.text = null;
    } 
  }

  /**
   * readAheadLimit plays no part, because the whole text is in memory and any position can be
   * returned to.
   */
  public final void mark(int readAheadLimit) {
    synchronized (this.lock) {
      if (this.text == null) {
        throw StringCharReader.<RuntimeException>unchecked(new IOException("Stream closed"));
      }
      this.markPosition = this.position;
    } 
  }

  public final boolean markSupported() {
    return true;
  }

  public final int read() {
    synchronized (this.lock) {
      if (this.text == null) {
        throw StringCharReader.<RuntimeException>unchecked(new IOException("Stream closed"));
      }
      if (this.position < this.length)
        return this.text.charAt(this.position++) & 0xFFFF; 
      return -1;
    } 
  }

  public final int read(char[] buffer, int offset, int count) {
    synchronized (this.lock) {
      if (this.text == null) {
        throw StringCharReader.<RuntimeException>unchecked(new IOException("Stream closed"));
      }
      if (offset < 0 || count < 0 || offset + count > buffer.length) {
        throw new ArrayIndexOutOfBoundsException();
      }
      if (this.position >= this.length) {
        return -1;
      }
      // With length 10, position 8 and count 5, end is 10, two characters are copied and 2 is
      // returned. A count of 0 before the end copies nothing and returns 0.
      int end = Math.min(this.length, this.position + count);
      this.text.getChars(this.position, end, buffer, offset);

      int readCount = end - this.position;
      this.position = end;
      
      return readCount;
    } 
  }

  public final boolean ready() throws IOException {
    if (this.text == null) {
      throw new IOException("Stream closed");
    }
    return true;
  }

  public final void reset() {
    synchronized (this.lock) {
      if (this.text == null) {
        throw StringCharReader.<RuntimeException>unchecked(new IOException("Stream closed"));
      }
      this.position = this.markPosition;
    } 
  }

  public final long skip(long n) {
    synchronized (this.lock) {
      if (this.text == null) {
        throw StringCharReader.<RuntimeException>unchecked(new IOException("Stream closed"));
      }
      // A negative n skips nothing, and a large n stops at the end: with length 10, position 4 and
      // n 100, 6 is skipped.
      long skipped = Math.min((this.length - this.position), (n < 0L) ? 0L : n);
      this.position = (int)(this.position + skipped);
      
      return skipped;
    } 
  }

  // Lets a checked exception pass from methods that do not declare it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException unchecked(Throwable thrown) throws T {
    // The cast to T is erased at run time, so the original IOException is thrown unchanged. Its
    // RuntimeException return type lets callers write "throw" in front of the call.
    throw (T) thrown;
  }
}
