/*
 * Starts the game: the first startApp builds the canvas, shows it and hands its game loop to a new
 * thread. When that loop returns with running false, the thread ends the MIDlet.
 */
package com.lemonquest.juegohorca;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.HangmanCanvas;

/**
 * The MIDlet the phone starts. It creates the one canvas, runs its game loop in a thread of its
 * own and ends itself once the loop stops with running cleared.
 */
public final class GameMIDlet extends MIDlet implements Runnable
{
    public boolean running;
    private HangmanCanvas canvas = null;

    protected void startApp()
    {
        // startApp runs again after a pause; the game and its loop are made only once.
        if(canvas == null)
        {
            running = true;
            canvas = new HangmanCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(this).start();
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    public void run()
    {
        canvas.gameLoop();
        // If the loop returns with running still set, the MIDlet is not destroyed and stays open.
        if(!running)
        {
            notifyDestroyed();
        }
    }
}
