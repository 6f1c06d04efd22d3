/*
 * Hands key events from the event thread to the game loop through a synchronized ring buffer of 32
 * slots. available is the flag the loop tests before taking an event.
 */
package unnamed;

/**
 * Key events queued by the event thread and taken by the game loop. Phone key codes become the
 * game's own: 0 left soft key, 1 right soft key, 2 select, 3 left, 4 right, 5 up, 6 down, and
 * the digits as '0' to '9'. Other keys are not queued.
 */
public final class InputQueue
{
    private static final int[] phoneCodes = {-6, -7, -5, -3, -4, -1, -2};
    private final char[] keys = new char[32];
    private final int[] kinds = new int[32];
    private int first = 0;
    private int count = 0;
    /**
     * Kind of the event last taken by next(): 0 a press, 1 a release.
     */
    public int kind;
    public boolean available = false;

    public final void press(int keyCode)
    {
        add(keyCode, 0);
    }

    public final void release(int keyCode)
    {
        add(keyCode, 1);
    }

    private synchronized void add(int keyCode, int eventKind)
    {
        // Digits keep their character code, so key 5 becomes '5'. Other codes become the index of
        // their match in phoneCodes, so -5 becomes 2.
        char key = (char)keyCode;
        if(keyCode < '0' || keyCode > '9')
        {
            key = 0xffff;
            for(int i = 0; i < phoneCodes.length; i++)
            {
                if(phoneCodes[i] == keyCode)
                    key = (char)i;
            }
        }
        // A full queue drops the newest event.
        if(key == 0xffff || count == keys.length)
            return;
        // The slot after the last event wraps: first 30 and count 3 give slot 1.
        int last = (first + count) % keys.length;
        keys[last] = key;
        kinds[last] = eventKind;
        count++;
        available = true;
    }

    /**
     * Does not check for an empty queue, so callers test available first.
     */
    public final synchronized char next()
    {
        char key = keys[first];
        kind = kinds[first];
        first = (first + 1) % keys.length;
        count--;
        available = count > 0;
        return key;
    }

    public final synchronized void clear()
    {
        // first need not be reset, as slots are counted from wherever it stands.
        count = 0;
        available = false;
    }
}
