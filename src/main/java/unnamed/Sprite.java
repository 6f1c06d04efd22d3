/*
 * Draws timed animations from one image. The constructor reads every frame's region, offset and
 * duration from the stream into frames and closes the stream. draw sums an animation's durations
 * to pick the frame for a given time.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image with animations of frames. The stream holds the animation count, then for each
 * animation its frame count and for each frame the region in the image, the offset of that region
 * from the drawing point and the duration in ms (shorts); last the PNG image's length (int) and
 * bytes.
 */
public final class Sprite
{
    private Image image;
    // per animation, per frame: region x, y, width, height, offset x, offset y, duration
    private short[][][] frames;

    public Sprite(DataInputStream in)
    {
        try
        {
            frames = new short[in.readByte()][][];
            for(int anim = 0; anim < frames.length; anim++)
            {
                frames[anim] = new short[in.readByte()][7];
                for(int frame = 0; frame < frames[anim].length; frame++)
                {
                    for(int i = 0; i < 7; i++)
                        frames[anim][frame][i] = in.readShort();
                }
            }
            byte[] png = new byte[in.readInt()];
            in.readFully(png);
            image = Image.createImage(png, 0, png.length);
            in.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public final int frameWidth(int anim)
    {
        // The first frame's region width stands for the whole animation.
        return frames[anim][0][2];
    }

    public final int frameHeight(int anim)
    {
        return frames[anim][0][3];
    }

    /**
     * Draws the frame of the animation shown at the given time. With loop the animation repeats,
     * without it the last frame stays once the time is past the end.
     */
    public final void draw(Graphics g, int anim, long time, int x, int y, boolean loop)
    {
        short[][] animFrames = frames[anim];
        long total = 0;
        for(int i = 0; i < animFrames.length; i++)
            total += animFrames[i][6];
        if(loop)
            time %= total;
        int frame = 0;
        // Time 150 passes frame 0 and lands in frame 1. The bound stops at the last frame, so any
        // later time without loop shows that frame.
        while(frame < animFrames.length - 1 && time >= animFrames[frame][6])
        {
            time -= animFrames[frame][6];
            frame++;
        }
        short[] f = animFrames[frame];
        // The frame's offset places the region relative to x and y, with no transform.
        g.drawRegion(image, f[0], f[1], f[2], f[3], 0, x + f[4], y + f[5], Graphics.TOP | Graphics.LEFT);
    }
}
