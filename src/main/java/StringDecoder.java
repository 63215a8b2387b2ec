import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/** Text helpers: time and duration formats, URL encoding, tag text repair and line wrapping. */
public final class StringDecoder {

    private StringDecoder() {
    }

    /** Hidden strings are not decoded. */
    public static String decode(int[] data) {
        return "";
    }

    /** Hidden strings are not decoded. */
    public static String decodeString(int[] data) {
        return "";
    }

    /** Hidden strings are not decoded. */
    public static String encodeParam(int[] data) {
        return "";
    }

    /** Makes a device name safe to put into a URL. */
    public static String decode(String s) {
        return urlEncode(s);
    }

    public static String encodeParam(String s) {
        return urlEncode(s);
    }

    /** Percent-encodes the UTF-8 bytes of s, keeping A-Z a-z 0-9 - _ . ~; null gives "". */
    public static String urlEncode(String s) {
        if (s == null) {
            return "";
        }
        byte[] bytes;
        try {
            bytes = s.getBytes("UTF-8");
        } catch (Exception e) {
            bytes = s.getBytes();
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-' || b == '_' || b == '.' || b == '~') {
                sb.append((char) b);
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return sb.toString();
    }

    /**
     * Tag text that came as raw bytes (every char below 0x100, some above 0x7F) is decoded as
     * UTF-8 when valid, else as GB2312; other text is returned unchanged.
     */
    public static String fixEncoding(String s) {
        if (s == null) {
            return null;
        }
        boolean high = false;
        byte[] bytes = new byte[s.length()];
        for (int i = 0; i < bytes.length; i++) {
            char c = s.charAt(i);
            if (c > 0xFF) {
                return s;
            }
            if (c >= 0x80) {
                high = true;
            }
            bytes[i] = (byte) c;
        }
        if (!high) {
            return s;
        }
        if (isUtf8(bytes)) {
            try {
                return new String(bytes, "UTF-8");
            } catch (Exception e) {
            }
        }
        return GbReader.decodeGb(bytes, 0, bytes.length);
    }

    private static boolean isUtf8(byte[] b) {
        for (int i = 0; i < b.length; ) {
            int c = b[i++] & 0xFF;
            int more = c < 0x80 ? 0 : c >= 0xE0 && c < 0xF0 ? 2 : c >= 0xC0 && c < 0xE0 ? 1 : -1;
            if (more < 0) {
                return false;
            }
            for (; more > 0; more--) {
                if (i >= b.length || (b[i++] & 0xC0) != 0x80) {
                    return false;
                }
            }
        }
        return true;
    }

    /** "m:ss", or "h:mm:ss" from one hour; negative values count as 0. */
    public static String formatDuration(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        StringBuffer sb = new StringBuffer();
        int h = seconds / 3600;
        int m = seconds / 60 % 60;
        if (h > 0) {
            sb.append(h).append(':');
            pad(sb, m);
        } else {
            sb.append(m);
        }
        sb.append(':');
        pad(sb, seconds % 60);
        return sb.toString();
    }

    /** "HH:MM" of a time of day in seconds; without padHour the hour has no leading zero. */
    public static String formatTime(int secondsOfDay, boolean padHour) {
        StringBuffer sb = new StringBuffer();
        int h = secondsOfDay / 3600 % 24;
        if (padHour) {
            pad(sb, h);
        } else {
            sb.append(h);
        }
        sb.append(':');
        pad(sb, secondsOfDay / 60 % 60);
        return sb.toString();
    }

    /** The wall-clock time in the format of formatTime. */
    public static String currentTime(boolean padHour) {
        Calendar cal = Calendar.getInstance();
        return formatTime(cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60, padHour);
    }

    /** Today as "DD<sep>MM", with "<sep>YYYY" appended when withYear. */
    public static String currentDate(String sep, boolean withYear) {
        Calendar cal = Calendar.getInstance();
        StringBuffer sb = new StringBuffer();
        pad(sb, cal.get(Calendar.DAY_OF_MONTH));
        sb.append(sep);
        pad(sb, cal.get(Calendar.MONTH) + 1);
        if (withYear) {
            sb.append(sep).append(cal.get(Calendar.YEAR));
        }
        return sb.toString();
    }

    private static void pad(StringBuffer sb, int n) {
        if (n < 10) {
            sb.append('0');
        }
        sb.append(n);
    }

    public static int getWidth(String s, Font font) {
        return s == null ? 0 : font.stringWidth(s);
    }

    /**
     * Breaks text into lines no wider than width: at '\n', at the last space that fits, or inside
     * a word that is too long. Gives at least one line.
     */
    public static String[] wrap(String text, Font font, int width) {
        Vector lines = new Vector();
        if (text != null) {
            int start = 0;
            int len = text.length();
            while (start <= len) {
                int nl = text.indexOf('\n', start);
                int end = nl < 0 ? len : nl;
                String para = text.substring(start, end);
                if (para.length() > 0 && para.charAt(para.length() - 1) == '\r') {
                    para = para.substring(0, para.length() - 1);
                }
                wrapLine(para, font, width, lines);
                if (nl < 0) {
                    break;
                }
                start = nl + 1;
            }
        }
        if (lines.size() == 0) {
            lines.addElement("");
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static void wrapLine(String s, Font font, int width, Vector lines) {
        while (font.stringWidth(s) > width && s.length() > 1) {
            // The longest head that fits, at least one char.
            int n = 1;
            while (n < s.length() && font.substringWidth(s, 0, n + 1) <= width) {
                n++;
            }
            int space = s.lastIndexOf(' ', n);
            int cut = space > 0 ? space : n;
            lines.addElement(s.substring(0, cut));
            s = s.substring(space > 0 ? cut + 1 : cut);
        }
        lines.addElement(s);
    }

    /** The parts of s between the separators. */
    public static String[] split(String s, char sep) {
        Vector v = new Vector();
        int start = 0;
        int end;
        while ((end = s.indexOf(sep, start)) >= 0) {
            v.addElement(s.substring(start, end));
            start = end + 1;
        }
        v.addElement(s.substring(start));
        String[] parts = new String[v.size()];
        v.copyInto(parts);
        return parts;
    }
}
