package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader2
{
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
            InputStream stream = baos.getClass().getResourceAsStream("/" + resourceName);
            DataInputStream in = new DataInputStream(stream);
            int bytesRead;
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
