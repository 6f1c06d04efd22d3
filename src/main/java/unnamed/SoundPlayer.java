/*
 * Keeps realized media players in a list whose index is the track number. It remembers the last
 * track started, so play can stop that one before starting another.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music tracks by number. Only one track sounds at a time: play stops the one that was playing.
 */
public final class SoundPlayer
{
    // content types by the kind given to load
    private static final String[] types = {"audio/midi"};
    private Vector players = new Vector();
    private int current = -1;

    /**
     * Makes a player for the data, of kind 0 (MIDI), and returns its track number.
     */
    public final int load(byte[] data, int kind)
    {
        Player player = null;
        try
        {
            player = Manager.createPlayer(new ByteArrayInputStream(data), types[kind]);
            player.realize();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // A player that failed still takes a track number. Calls on its null entry throw into the
        // catches of play, stop and isPlaying, so the track stays silent.
        players.addElement(player);
        return players.size() - 1;
    }

    public final void play(int track)
    {
        if(current != -1 && current != track)
            stop(current);
        current = track;
        try
        {
            ((Player)players.elementAt(track)).start();
        }
        catch(Exception e)
        {
        }
    }

    public final void stop(int track)
    {
        try
        {
            ((Player)players.elementAt(track)).stop();
        }
        catch(Exception e)
        {
        }
    }

    public final boolean isPlaying(int track)
    {
        try
        {
            return ((Player)players.elementAt(track)).getState() == Player.STARTED;
        }
        catch(Exception e)
        {
            return false;
        }
    }
}
