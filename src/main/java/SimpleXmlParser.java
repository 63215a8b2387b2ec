import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

/**
 * A small XML pull parser in the style of XmlPull: events 0 start of document, 1 end of document,
 * 2 start tag, 3 end tag, 4 text. Comments, processing instructions and DOCTYPE are skipped,
 * CDATA joins the text, whitespace-only text is skipped and {@code <a/>} gives a start and an end tag.
 */
public class SimpleXmlParser
{
    private Reader in;
    private final int[] back = new int[10];
    private int backCount;
    private int type;
    private String name;
    private String text;
    private boolean emptyTag;
    /** Attribute names and values, alternating. */
    private final Vector attributes = new Vector();

    public SimpleXmlParser()
    {
    }

    public void setInput(Reader in)
    {
        this.in = in;
        backCount = 0;
        type = 0;
        emptyTag = false;
    }

    /** Skips the XML declaration, comments and DOCTYPE and stops on the first start tag. */
    public void readProlog() throws IOException
    {
        while (type != 2 && type != 1)
        {
            next();
        }
    }

    /** Moves on, from the current event, to the first event of that type and name; false at the end. */
    public boolean findElement(int type, String namespace, String name) throws IOException
    {
        while (true)
        {
            if (this.type == type && (name == null || name.equals(this.name)))
            {
                return true;
            }
            if (this.type == 1)
            {
                return false;
            }
            next();
        }
    }

    public String getAttribute(String namespace, String name)
    {
        for (int i = 0; i < attributes.size(); i += 2)
        {
            if (attributes.elementAt(i).equals(name))
            {
                return (String) attributes.elementAt(i + 1);
            }
        }
        return null;
    }

    public int getEventType()
    {
        return type;
    }

    public String getName()
    {
        return name;
    }

    public String getText()
    {
        return text;
    }

    /** On a start tag: the text up to the end tag, which becomes the current event. */
    public String nextText() throws IOException
    {
        String s = "";
        if (next() == 4)
        {
            s = text;
            next();
        }
        return s;
    }

    public int next() throws IOException
    {
        if (emptyTag)
        {
            emptyTag = false;
            return type = 3;
        }
        attributes.removeAllElements();
        StringBuffer sb = new StringBuffer();
        while (true)
        {
            int c = read();
            if (c == -1)
            {
                if (sb.toString().trim().length() > 0)
                {
                    text = sb.toString();
                    return type = 4;
                }
                return type = 1;
            }
            if (c != '<')
            {
                sb.append(c == '&' ? readEntity() : (char) c);
                continue;
            }
            c = read();
            if (c == '!')
            {
                c = read();
                if (c == '[')
                {
                    // <![CDATA[ ... ]]> joins the text
                    skip(6);
                    readUntil("]]>", sb);
                }
                else if (c == '-')
                {
                    readUntil("-->", null);
                }
                else
                {
                    skipDoctype();
                }
                continue;
            }
            if (c == '?')
            {
                readUntil("?>", null);
                continue;
            }
            if (sb.toString().trim().length() > 0)
            {
                // a tag ends the text; it is read on the next call
                unread(c);
                unread('<');
                text = sb.toString();
                return type = 4;
            }
            sb.setLength(0);
            if (c == '/')
            {
                name = readName(read());
                readUntil(">", null);
                return type = 3;
            }
            name = readName(c);
            readAttributes();
            return type = 2;
        }
    }

    private int read() throws IOException
    {
        return backCount > 0 ? back[--backCount] : in.read();
    }

    private void unread(int c)
    {
        back[backCount++] = c;
    }

    private void skip(int n) throws IOException
    {
        while (n-- > 0)
        {
            read();
        }
    }

    /** Reads up to and including end; the characters before it go to sb when it is not null. */
    private void readUntil(String end, StringBuffer sb) throws IOException
    {
        StringBuffer w = new StringBuffer();
        int n = end.length();
        int c;
        while ((c = read()) != -1)
        {
            w.append((char) c);
            int len = w.length();
            if (len >= n && c == end.charAt(n - 1) && w.toString().substring(len - n).equals(end))
            {
                w.setLength(len - n);
                break;
            }
        }
        if (sb != null)
        {
            sb.append(w.toString());
        }
    }

    private void skipDoctype() throws IOException
    {
        int nesting = 1;
        int c;
        while (nesting > 0 && (c = read()) != -1)
        {
            if (c == '<')
            {
                nesting++;
            }
            else if (c == '>')
            {
                nesting--;
            }
        }
    }

    private static boolean isNameChar(int c)
    {
        return c > ' ' && c != '>' && c != '/' && c != '=' && c != '"' && c != '\'';
    }

    /** A name starting with c; the character after it is pushed back. */
    private String readName(int c) throws IOException
    {
        StringBuffer sb = new StringBuffer();
        while (c != -1 && isNameChar(c))
        {
            sb.append((char) c);
            c = read();
        }
        unread(c);
        return sb.toString();
    }

    private void readAttributes() throws IOException
    {
        while (true)
        {
            int c = read();
            if (c == -1 || c == '>')
            {
                return;
            }
            if (c == '/')
            {
                emptyTag = true;
                continue;
            }
            if (!isNameChar(c))
            {
                continue;
            }
            String key = readName(c);
            do
            {
                c = read();
            }
            while (c != -1 && c <= ' ');
            String value = "";
            if (c == '=')
            {
                do
                {
                    c = read();
                }
                while (c != -1 && c <= ' ');
                StringBuffer sb = new StringBuffer();
                int quote = c;
                while ((c = read()) != -1 && c != quote)
                {
                    sb.append(c == '&' ? readEntity() : (char) c);
                }
                value = sb.toString();
            }
            else
            {
                unread(c);
            }
            attributes.addElement(key);
            attributes.addElement(value);
        }
    }

    /** Decodes the entity after '&'. */
    private char readEntity() throws IOException
    {
        StringBuffer sb = new StringBuffer();
        int c;
        while ((c = read()) != -1 && c != ';' && sb.length() < 8)
        {
            sb.append((char) c);
        }
        String e = sb.toString();
        if (e.startsWith("#x"))
        {
            return (char) Integer.parseInt(e.substring(2), 16);
        }
        if (e.startsWith("#"))
        {
            return (char) Integer.parseInt(e.substring(1));
        }
        if (e.equals("lt"))
        {
            return '<';
        }
        if (e.equals("gt"))
        {
            return '>';
        }
        if (e.equals("quot"))
        {
            return '"';
        }
        if (e.equals("apos"))
        {
            return '\'';
        }
        return '&';
    }
}
