/*
 * Decodes a byte stream into characters for the Reader API, using UTF-16 LE, UTF-16 BE, UTF-8 or a
 * table-driven GB decoding. The one-argument constructor reads the first block into the buffer and
 * chooses the encoding. It uses a byte-order mark when there is one, and otherwise checks whether
 * the bytes form valid multibyte UTF-8, skipping any mark. The two-argument constructor takes the
 * mode as given. Every per-character reader pulls bytes through readRawByte, which refills the
 * shared buffer from the stream. GB decoding needs the static table, which is loaded from a
 * resource and shared by all instances and by decodeGb.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public final class GbReader extends Reader
{
	/**
	 * Mode values; any other value passed to the two-argument constructor makes reads return raw
	 * bytes, one per char.
	 */
	private static final int MODE_UTF16_LE = 1;
	private static final int MODE_UTF16_BE = 2;
	private static final int MODE_UTF8 = 3;
	private static final int MODE_GBK = 4;

	/**
	 * Shared by every instance; it holds two bytes per entry, low byte first, indexed by the row
	 * and column derived from a GB byte pair.
	 */
	private static byte[] gbTable = null;

	private int mode;
    private InputStream input;
    /**
     * Bytes from bufferPos up to bufferLen are still unread; bufferLen becomes -1 once the stream
     * ends.
     */
    private byte[] buffer;
    private int bufferPos = 0;
    private int bufferLen = 0;

	public GbReader(InputStream is)
	{
        this.input = is;
        buffer = new byte[4095];
        try
        {
            // A failed read is ignored, leaving bufferLen at 0, so the first readRawByte call asks
            // the stream again.
            bufferLen = is.read(buffer);
        }
        catch(Exception e)
        {
        }

        // The marks are compared as signed bytes: -1,-2 is FF FE and -2,-1 is FE FF. bufferPos is
        // moved past the mark so it is never returned as a character.
        if(buffer[0] == -1 && buffer[1] == -2)
        {
            // UTF-16 LE
            mode = MODE_UTF16_LE;
            bufferPos = 2;
        }
        else if(buffer[0] == -2 && buffer[1] == -1)
        {
            // UTF-16 BE
            mode = MODE_UTF16_BE;
            bufferPos = 2;
        }
        else if(buffer[0] == -17 && buffer[1] == -69 && buffer[2] == -65)
        {
            // UTF-8 with BOM
            mode = MODE_UTF8;
            bufferPos = 3;
        }
        else
        {
            // Without a mark, text that is pure 7-bit or is not well-formed UTF-8 is treated as
            // GB.
            if(isUtf8(buffer))
                mode = MODE_UTF8;
            else
                mode = MODE_GBK;
        }

        if (mode == MODE_GBK)
		loadTable();
	}

	/**
	 * No bytes are pre-read here, so the first read fills the buffer and no byte-order mark is
	 * skipped.
	 */
	public GbReader(InputStream is, int mode)
	{
        this.input = is;
        this.mode = mode;
        if(mode == MODE_GBK) loadTable();
        buffer = new byte[4095];
	}

	public final void close() throws IOException
	{
        input.close();
        buffer = null;
	}

	/**
	 * Fills buffer from off until len chars are stored or the reader for the mode returns a
	 * negative value; i then marks how far it got.
	 */
	public final int read(char[] buffer, int off, int len) throws IOException
	{
		int num = 0;
		int i = off;
		int end = off + len;

		switch (this.mode)
		{

		case MODE_UTF16_LE:

			for (i = off; i < end; i++)
			{
				int b = this.readUtf16LeChar();
				if (b < 0)
					break;
				buffer[i] = (char) b;
			}
			break;

		case MODE_UTF16_BE:

			for (i = off; i < end; i++)
			{
				int b = this.readUtf16BeChar();
				if (b < 0)
					break;
				buffer[i] = (char) b;
			}
			break;

		case MODE_UTF8 :

			for (i = off; i < end; i++)
			{
				int b = this.readUtf8Char();
				if (b < 0)
					break;
				buffer[i] = (char) b;
			}
			break;

		case MODE_GBK:

			for (i = off; i < end; i++)
			{
				int b = this.readGbChar();
				if (b < 0)
					break;
				buffer[i] = (char) b;
			}
			break;

		default:

			for (i = off; i < end; i++)
			{
				int b = this.readRawByte();
				if (b < 0)
					break;
				buffer[i] = (char) b;

			}

		}

		num = i - off;
		// Nothing read at the end of the stream gives -1.
		return num == 0 && len > 0 ? -1 : num;

	}

    /**
     * Counts characters, not bytes: each one is decoded through read(), so the count can stop
     * short of n at the end of the stream.
     */
    public final long skip(long n) throws IOException
    {
        long skipped = 0;
        for(; skipped < n; ++skipped)
        {
            if(read() < 0)
                break;
        }
        return skipped;
    }

	public final int read() throws IOException
	{
		switch (this.mode)
		{

			case MODE_UTF16_LE:
				return this.readUtf16LeChar();

			case MODE_UTF16_BE:
				return this.readUtf16BeChar();

			case MODE_UTF8:
				return this.readUtf8Char();

			case MODE_GBK:
				return this.readGbChar();

		}

		return this.readRawByte();
	}

	/**
	 * Decodes two- and three-byte sequences; any other byte, including a four-byte lead, comes
	 * back as its raw value. The mask (1 << 6) - 1 is 0x3F because subtraction binds tighter than
	 * &.
	 */
	private int readUtf8Char() throws IOException
	{
		int b1 = this.readRawByte();
		if (b1 >= 0)
			if ((b1 >> 5) == 0x06)
			{//110xxxxx,10xxxxxx
				int b2 = this.readRawByte();
				b1 = ((b1 & 0x1f) << 6) | (b2 & ( 1 << 6) - 1);
			}
            else if ((b1 >> 4) == 0x0E)
			{//1110xxxx,10xxxxxx,10xxxxxx
				int b2 = this.readRawByte();
				int b3 = this.readRawByte();

				// Example: E4 B8 AD gives (4 << 12) | (0x38 << 6) | 0x2D = 0x4E2D.
				b1 = ((b1 & 0x0f) << 12) | ((b2 & ( 1 << 6) - 1) << 6) | (b3 & ( 1 << 6) - 1);
			}
		return b1;
	}

	/**
	 * Bytes below 0xA1 pass through unchanged; a lead byte from 0xA1 up is combined with the next
	 * byte and looked up in the table.
	 */
	private int readGbChar() throws IOException
	{
		int b1 = this.readRawByte();
		if (b1 >= 0 && b1 >= 0xa1)
		{
			b1 -= 0xa1;
			// Lead indexes above 8 are moved down by 6, so lead 0xB0 (index 15) becomes row 9.
			if (b1 > 8)
			{
                b1 -= 6;
            }
            int row = b1;
            b1 <<= 8;
			b1 |= this.readRawByte();

			// turn the row/column pair into a byte offset in the table
			b1 -= row * (94 + 68) + 0xa1;
			// Because 256 - (94 + 68) = 94, the subtraction leaves row * 94 + (trail - 0xA1), and
			// the shift doubles it into a byte offset. Lead B0 with trail A1 gives 9 * 94 = 846,
			// offset 1692.
			b1 <<= 1;
			// An offset outside the table leaves the computed value as the result; inside, the
			// entry is read low byte first.
			if (b1 > -1 && b1 < gbTable.length - 1)
			{
				int b2 = gbTable[b1++] & 0xFF;
				b1 = b2 | ((gbTable[b1] & 0xFF) << 8);
			}

		}
		return b1;
	}

	/**
	 * Reads the low byte, then the high byte. If the stream ends between them, OR-ing in -1 << 8
	 * makes the result negative.
	 */
	private int readUtf16LeChar() throws IOException
	{
		int b1 = this.readRawByte();
		if (b1 >= 0)
			b1 |= this.readRawByte() << 8;
		return b1;
	}

	/**
	 * The high byte comes first; if the second byte is missing, OR-ing in -1 makes the result -1.
	 */
	private int readUtf16BeChar() throws IOException
	{
		int b1 = this.readRawByte();
		if (b1 >= 0)
		{
			int b2 = this.readRawByte();
			b1 = (b1 << 8) |b2;
		}
		return b1;
	}

	/**
	 * Returns 0..255, or -1 when the stream is exhausted; every call after the end asks the stream
	 * again.
	 */
	private int readRawByte() throws IOException
	{
		int b = -1;
        if(bufferPos < bufferLen)
        {
            b = buffer[bufferPos++] & 0xff;
        }
        else
        {
            bufferLen = input.read(buffer);
            bufferPos = 0;
            if(bufferPos < bufferLen)
            {
                b = buffer[bufferPos++] & 0xff;
            }
        }
        return b;
	}

	private static void loadTable()
	{
		InputStream in = GbReader.class.getResourceAsStream("/map/gb2uc.map");
		try
		{
			// The table is a fixed 15228 bytes, 7614 two-byte entries, read until full or the end
			// of the stream. A missing resource or a read error leaves it null.
			gbTable = new byte[15228];
			int n = 0, r;
			while(n < gbTable.length && (r = in.read(gbTable, n, gbTable.length - n)) > 0)
				n += r;
		}
		catch(Exception e)
		{
			Logger.log("gb2uc.map can not load: " + e.getMessage(), false);
			gbTable = null;
		}
		try
		{
			in.close();
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Returns true only when every multibyte sequence is complete and well formed and at least one
	 * byte has bit 7 set. Leads C0-DF open two-byte sequences, E0-EF three, F0-F7 four, and higher
	 * ones five or six.
	 */
	private static boolean isUtf8(byte[] buff)
	{
		boolean sevenBit = true;
		int multiByteCount = 0;

		for(int i = 0; i < buff.length; ++i)
		{
			int c = buff[i] & 0xff;

			//bit 7 is zero in 7 bit text
			if((c & 0x80) != 0)
				sevenBit = false;

			if(multiByteCount == 0)
			{
				//single byte char
				if((c < 0x80))
				{
					continue;
				}
				else if(c <= 0xBF)
				{
					//refuse 10xxxxxx as lead byte
					return false;
				}
				else if(c >= 0xFC && c <= 0xFD)
				{
					multiByteCount = 6;
				}
				else if(c >= 0xF8)
				{
					multiByteCount = 5;
				}
				else if(c >= 0xF0)
				{
					multiByteCount = 4;
				}
				else if(c >= 0xE0)
				{
					multiByteCount = 3;
				}
				else if(c >= 0xC0)
				{
					multiByteCount = 2;
				}
				else
				{
					return false;
				}
				// From here the count is the number of trail bytes still expected, for example 2
				// after an E0-EF lead.
				multiByteCount--;
			}
			else
			{
				//multibyte char(trail byte)
				if((c & 0xC0) != 0x80)
				{
					return false;
				}
				multiByteCount--;
			}
		}

		//unfinished char
		if(multiByteCount > 0)
		{
			return false;
		}

		//plain 7 bit text
		if(sevenBit)
		{
			return false;
		}

		return true;
	}

	/**
	 * Writes each char as two bytes, low byte first, so the array is twice len long.
	 */
	public static byte[] encodeUtf16(String s, int start, int len)
	{
		byte buffer[] = new byte[len << 1];
		int pos = 0;

		for(int i = 0; i < len; ++i)
		{
			char c = s.charAt(start + i);
			buffer[pos++] = (byte) c;
			buffer[pos++] = (byte) (c >> 8);
		}

		return buffer;
	}

	/**
	 * An odd len leaves the last byte unused, because max stops the loop before a pair that would
	 * run past start + len.
	 */
	public static String decodeUtf16Le(byte[] buff, int start, int len)
	{
		char[] buffer = new char[len >> 1];
		int pos = 0;

		int max = start + len - 1;

		for(int i = start; i < max; )
		{
			buffer[pos++] = (char)((buff[i++] & 0xff) | (buff[i++] << 8));
		}

		return new String(buffer);
	}

	/**
	 * Same pairing as decodeUtf16Le, but with the high byte first.
	 */
	public static String decodeUtf16Be(byte[] buff, int start, int len)
	{
		char[] buffer = new char[len >> 1];
		int pos = 0;

		int max = start + len - 1;

		for(int i = start; i < max; )
			buffer[pos++] = (char)((buff[i++] << 8) | (buff[i++] & 0xff));

		return new String(buffer);
	}

	/**
	 * Uses the shared table, loading it on demand. Bytes below 0xA1 are copied as chars and zero
	 * bytes are dropped, so the string can be shorter than len.
	 */
	public static String decodeGb( byte[] bytes, int start, int len)
	{
		if(gbTable == null)
			loadTable();
		if(gbTable != null)
		{
			char[] buff = new char[len];
			int pos = 0;

            int end = start + len;
            for(int j = start; j < end;)
			{
				int b = bytes[j] & 0xff;

				if(b < 0xa1)
				{
					buff[pos] = (char)(bytes[j++] & 0xff);
					if(buff[pos] != 0)
						pos++;
					continue;
				}

				//Last character?
				if(j >= bytes.length - 1)
					break;
				j++;
				b -= 0xa1;
				if (b > 8)
				{
					b -= 6;
				}
				// the trail byte is consumed only when it maps to a character
				b = (b << 8) | (bytes[j] & 0xff);
				b -= (b >> 8) * (94 + 68) + 0xa1;
				b <<= 1;
				// When the pair falls outside the table, j stays on the trail byte, which the next
				// pass then decodes on its own.
				if (b > -1 && b < gbTable.length - 1)
				{
					buff[pos++] = (char)((gbTable[b++] & 0xff) | ((gbTable[b] & 0xff) << 8));
					j++;
				}
			}
			return new String(buff,0,pos);
		}
		else
		{
			// Without the table the platform's gb2312 decoder is used, and on failure the bytes
			// are returned undecoded.
			try
			{
			    return new String( bytes, start, len, "gb2312");
			}
			catch( Exception e)
			{
			    return new String(bytes, start, len);
			}
		}
	}

}
