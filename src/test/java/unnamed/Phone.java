/*
 * Drives the game through MicroEmulator's headless phone by reflection. start or restart loads the
 * MIDlet, attach finds its canvas, and the other methods call canvas methods and read its private
 * fields. The key methods wait on the canvas's input queue so each key is handled before the next
 * is sent. waitState polls the state field.
 */
package unnamed;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the packaged MIDlet in MicroEmulator's Headless phone, loaded by its MIDlet class loader,
 * sends keys through the canvas and reads its fields back.
 */
public class Phone {
    /**
     * The same codes InputQueue maps to its soft keys, select and arrows.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public Object canvas;

    public static Phone start() throws Exception {
        // Loads the jad and jar built into target on a resizable 240x320 device.
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--propertiesjad", "target/hangman.jad",
                "--appclasspath", "target/hangman.jar", "com.lemonquest.juegohorca.GameMIDlet"});
        return attach();
    }

    /** Starts the MIDlet again in the same phone, with the same record stores. */
    public static Phone restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return attach();
    }

    private static Phone attach() throws Exception {
        Phone phone = new Phone();
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to ten seconds, as the MIDlet and its canvas are created on another thread;
        // on timeout the phone is returned with a null canvas.
        while (phone.canvas == null && System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null)
                phone.canvas = field(midlet, "canvas");
            Thread.sleep(20);
        }
        return phone;
    }

    public MIDlet midlet() throws Exception {
        return (MIDlet) field(canvas, "midlet");
    }

    public static Object field(Object owner, String name) throws Exception {
        // Walks up the superclasses so fields declared in a parent class are found too.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    public Object get(String name) throws Exception {
        return field(canvas, name);
    }

    public int state() throws Exception {
        return (Integer) get("state");
    }

    public String string(int index) throws Exception {
        return ((String[]) get("strings"))[index];
    }

    public String selectedItem() throws Exception {
        return ((String[]) get("menuItems"))[(Integer) get("selectedIndex")];
    }

    public void press(int code) throws Exception {
        // Calls the canvas's key handler directly, as the emulator would.
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, code);
    }

    public void release(int code) throws Exception {
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, code);
    }

    /** Presses and releases each key, and waits until the game loop has taken them. */
    public void keys(int... codes) throws Exception {
        for (int code : codes) {
            press(code);
            release(code);
            taken();
            Thread.sleep(80);
        }
    }

    /** Waits until the game loop has taken every queued key event, and its frame is over. */
    public void taken() throws Exception {
        Object input = get("input");
        long end = System.currentTimeMillis() + 5000;
        // available turns false as the last event is taken, before the loop has handled it, hence
        // the extra wait after.
        while ((Boolean) field(input, "available") && System.currentTimeMillis() < end)
            Thread.sleep(10);
        Thread.sleep(40);
    }

    /** Waits up to the time for the state, painting the screen once it is reached. */
    public boolean waitState(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (state() != state && System.currentTimeMillis() < end)
            Thread.sleep(20);
        if (state() != state)
            return false;
        paint();
        return true;
    }

    /** Presses the letter's key until it is picked, then select. */
    public void guess(char letter) throws Exception {
        // The letter's place in string 52 picks its key: groups end at 4, 7, 11 and so on, and
        // group g is on key '2' + g. So index 5 falls in group 1, on key '3'.
        int index = string(52).indexOf(letter);
        int[] groupEnds = {4, 7, 11, 14, 18, 23, 27, 31};
        int group = 0;
        while (index >= groupEnds[group])
            group++;
        // Each press moves the pick; the presses stop once currentChar is the letter, after six at
        // most.
        for (int i = 0; i < 6 && !get("currentChar").equals(letter); i++)
            keys('2' + group);
        keys(SELECT);
    }

    /** The word list of a set, as the MIDlet ships it. */
    public static String words(Object set) throws Exception {
        // Reads the built class output directly, not through the MIDlet.
        return new String(Files.readAllBytes(Paths.get("target/classes/words" + set + ".dat")), "UTF-8");
    }

    /** Paints the current screen into a 240x320 image, as the phone would. */
    public Image paint() throws Exception {
        Image image = Image.createImage(240, 320);
        canvas.getClass().getMethod("paint", Graphics.class).invoke(canvas, image.getGraphics());
        return image;
    }
}
