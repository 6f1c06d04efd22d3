/*
 * Loads bytes, images and streams from the MIDlet's jar resources and splits text resources into
 * string arrays. decode turns the bytes into a string and cuts it at each newline. It drops any
 * trailing carriage return and turns the escaped \n into real line breaks through replace.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Reads the MIDlet's resources, and turns the string tables and word lists into strings. Both are
 * UTF-8 text with one string a line; inside a line the two characters \n stand for a line break.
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
            // Falls back to the platform's default encoding if UTF-8 is not supported.
            text = new String(data);
        }
        Vector lines = new Vector();
        int start = 0;
        // A final newline adds no empty string, since start then equals the length. The text a,
        // backslash, n, b, CR, LF, c gives two strings: a and b with a line break between them,
        // then c.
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
            // Searching resumes after the replaced text, so a to that contains from is not
            // replaced again.
            start = found + from.length();
        }
        buffer.append(text.substring(start));
        return buffer.toString();
    }

    /**
     * Reads the whole resource in 64-byte chunks. Any failure, including a missing resource,
     * returns null.
     */
    public static byte[] readBytes(String resourceName)
    {
        byte[] data=null;
        byte[] buffer = new byte[64];
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The buffer's class is used only to reach getResourceAsStream; the leading / makes
            // the name absolute to the jar root.
            InputStream stream = baos.getClass().getResourceAsStream("/" + resourceName);
            DataInputStream in = new DataInputStream(stream);
            int bytesRead;
            // A missing resource gives a null stream, whose read throws inside the try, so null is
            // returned.
            while((bytesRead = in.read(buffer)) != -1)
            {
                baos.write(buffer, 0, bytesRead);
            }
            data = baos.toByteArray();
            in.close();
            baos.close();
            return data;

        }catch(Exception e)
        {
        }

        return null;
    }

    /**
     * Returns null only on IOException; other exceptions propagate.
     */
    public static Image loadImage(String path)
    {
        try
        {
            return Image.createImage("/" + path);
        }catch(IOException e)
        {
            return null;
        }
    }

    /**
     * A missing resource still yields a wrapper here, and the failure only shows on the first
     * read.
     */
    public final DataInputStream openStream(String path)
    {
        DataInputStream is;
        try
        {
            is = new DataInputStream(getClass().getResourceAsStream("/" + path));
        }
        catch(Exception e)
        {
            return null;
        }
        return is;
    }
}
