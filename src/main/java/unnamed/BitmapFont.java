/*
 * Draws text in a font of fixed-height glyphs cut side by side from one image, which the
 * constructor unpacks from bytes. Every width sum and draw finds a character's glyph by a linear
 * search of the character table. layoutText turns text into line ranges, and drawWrapped and
 * drawScrollingText pass these one at a time to drawChars. drawChars applies the anchor, then
 * draws the glyphs left to right.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font of glyphs cut from one image. The data holds height, spacing and the two margins (bytes),
 * the glyph count (short) and for each glyph its character, x in the image (short) and width
 * (byte); last the PNG image's length (int) and bytes. A character with no glyph is not drawn.
 */
public final class BitmapFont
{
    public int height;
    public int spacing;
    public int marginLeft;
    public int marginRight;
    private char[] chars;
    private short[] glyphX;
    private byte[] glyphWidth;
    private Image image;

    public BitmapFont(byte[] data)
    {
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Fields are read in the stream's order; the four single bytes are signed, so values
            // over 127 come out negative.
            height = in.readByte();
            spacing = in.readByte();
            marginLeft = in.readByte();
            marginRight = in.readByte();
            int count = in.readShort();
            chars = new char[count];
            glyphX = new short[count];
            glyphWidth = new byte[count];
            for(int i = 0; i < count; i++)
            {
                chars[i] = in.readChar();
                glyphX[i] = in.readShort();
                glyphWidth[i] = in.readByte();
            }
            byte[] png = new byte[in.readInt()];
            in.readFully(png);
            image = Image.createImage(png, 0, png.length);
        }
        catch(Exception e)
        {
            // A failure leaves the fields read so far and no image, and the constructor still
            // returns.
            e.printStackTrace();
        }
    }

    private int glyph(char c)
    {
        for(int i = 0; i < chars.length; i++)
        {
            if(chars[i] == c)
                return i;
        }
        return -1;
    }

    private int charWidth(char c)
    {
        int i = glyph(c);
        // A character without a glyph has width 0, so it adds no space when measured or drawn.
        return i == -1 ? 0 : glyphWidth[i];
    }

    private int charsWidth(char[] text, int start, int end)
    {
        int width = 0;
        for(int i = start; i < end; i++)
            width += charWidth(text[i]);
        return width;
    }

    public final int stringWidth(char[] text)
    {
        return charsWidth(text, 0, text.length);
    }

    public final void drawString(Graphics g, char[] text, int x, int y, int anchor)
    {
        drawChars(g, text, 0, text.length, x, y, anchor);
    }

    /**
     * Draws text[start..end) on one line. Anchors as in MIDP: HCENTER or RIGHT move the line
     * left by all or half its width, VCENTER or BOTTOM move it up by half or all the height.
     */
    private void drawChars(Graphics g, char[] text, int start, int end, int x, int y, int anchor)
    {
        if((anchor & Graphics.HCENTER) != 0)
            x -= charsWidth(text, start, end) / 2;
        else if((anchor & Graphics.RIGHT) != 0)
            x -= charsWidth(text, start, end);
        if((anchor & Graphics.VCENTER) != 0)
            y -= height / 2;
        else if((anchor & Graphics.BOTTOM) != 0)
            y -= height;
        for(int i = start; i < end; i++)
        {
            int glyph = glyph(text[i]);
            if(glyph != -1)
            {
                // Each glyph is the image strip starting at glyphX, as wide as the glyph and as
                // tall as the font, taken from the image's top row.
                g.drawRegion(image, glyphX[glyph], 0, glyphWidth[glyph], height, 0, x, y, Graphics.TOP | Graphics.LEFT);
                x += glyphWidth[glyph];
            }
        }
    }

    /**
     * Breaks the text into lines no wider than width: at \n, else at the last space that fits,
     * else inside a word. Each line is {start, end} into the text.
     */
    public final short[][] layoutText(char[] text, int width)
    {
        Vector lines = new Vector();
        int start = 0;
        while(true)
        {
            int end = start;
            int lineWidth = 0;
            int lastSpace = -1;
            while(end < text.length && text[end] != '\n')
            {
                int w = charWidth(text[end]);
                // The end > start test lets each line take at least one character even when a
                // glyph is wider than width, so the outer loop always moves on.
                if(lineWidth + w > width && end > start)
                    break;
                if(text[end] == ' ')
                    lastSpace = end;
                lineWidth += w;
                end++;
            }
            // When the scan stops at \n or at a space, that character is skipped for the next
            // line.
            int next = end + 1;
            // Stopped mid-word: back up to the last space after start and skip it, else break
            // inside the word. With width 8 and glyphs 2 wide, "ab cde" stops at d, so the line is
            // "ab" and the next starts at c.
            if(end < text.length && text[end] != '\n' && text[end] != ' ')
            {
                if(lastSpace > start)
                {
                    end = lastSpace;
                    next = end + 1;
                }
                else
                {
                    next = end;
                }
            }
            lines.addElement(new short[]{(short)start, (short)end});
            // Empty text still gives one empty line, and text ending in \n gives a last empty
            // line.
            if(end >= text.length)
                break;
            start = next;
        }
        short[][] result = new short[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    /**
     * Draws the text wrapped to the box. Anchor 17 centres each line in the box from its top;
     * anchor 6 sets the lines at the left and centres them in the box's height.
     */
    public final void drawWrapped(Graphics g, char[] text, int x, int y, int width, int boxHeight, int anchor)
    {
        short[][] lines = layoutText(text, width);
        if((anchor & Graphics.VCENTER) != 0)
        {
            // Three lines of height 10 and spacing 2 in a box 60 high start 12 lower.
            y += (boxHeight - lines.length * (height + spacing)) / 2;
            // VCENTER is swapped for TOP so drawChars does not also move each line up by half the
            // height.
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
        }
        drawScrollingText(g, text, lines, x, y, width, anchor, 0, lines.length);
    }

    /**
     * Draws count lines from line first, one under the other from y, each placed in the width
     * from x by the anchor's LEFT, HCENTER or RIGHT.
     */
    public final void drawScrollingText(Graphics g, char[] text, short[][] lines, int x, int y, int width, int anchor, int first, int count)
    {
        // x moves to the box's centre or right edge, where drawChars' own HCENTER or RIGHT shift
        // then aligns each line.
        if((anchor & Graphics.HCENTER) != 0)
            x += width / 2;
        else if((anchor & Graphics.RIGHT) != 0)
            x += width;
        for(int i = first; i < lines.length && i < first + count; i++)
        {
            drawChars(g, text, lines[i][0], lines[i][1], x, y, anchor);
            y += height + spacing;
        }
    }
}
