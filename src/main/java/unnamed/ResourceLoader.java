package unnamed;

import java.util.Vector;

/**
 * Turns the string tables and word lists into strings. Both are UTF-8 text with one string a
 * line; inside a line the two characters \n stand for a line break.
 */
public final class ResourceLoader
{
    /**
     * Splits the data into its first count strings, or into all of them when count is 0.
     */
    public static String[] decode(byte[] data, int count)
    {
        String text;
        try
        {
            text = new String(data, "UTF-8");
        }
        catch(Exception e)
        {
            text = new String(data);
        }
        Vector lines = new Vector();
        int start = 0;
        while(start < text.length() && (count == 0 || lines.size() < count))
        {
            int end = text.indexOf('\n', start);
            if(end == -1)
                end = text.length();
            String line = text.substring(start, end);
            if(line.endsWith("\r"))
                line = line.substring(0, line.length() - 1);
            lines.addElement(replace(line, "\\n", "\n"));
            start = end + 1;
        }
        String[] strings = new String[lines.size()];
        lines.copyInto(strings);
        return strings;
    }

    /**
     * Replaces every occurrence of from in text with to.
     */
    public static String replace(String text, String from, String to)
    {
        StringBuffer buffer = new StringBuffer();
        int start = 0;
        int found;
        while((found = text.indexOf(from, start)) != -1)
        {
            buffer.append(text.substring(start, found)).append(to);
            start = found + from.length();
        }
        buffer.append(text.substring(start));
        return buffer.toString();
    }
}
