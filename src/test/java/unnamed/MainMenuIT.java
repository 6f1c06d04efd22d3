/*
 * Drives one emulated phone through the main menu in steps that depend on each other. The class
 * setup passes the opening screens with music off, and step1 changes the language. step2 leaves
 * through the more-games link, and step3 restarts with the stored language and exits.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/**
 * The language and more-games entries of the main menu, the start with a stored language and
 * exit, on one phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuIT {
    static Phone phone;
    static Vector<String> messages = new Vector<String>();

    @BeforeClass
    public static void startPhone() throws Exception {
        // Every emulator message text is kept so step2 can find the request to open the URL.
        Message.addListener((level, title, text, error) -> messages.add(text));
        phone = Phone.start();
        assertTrue(phone.waitState(10, 5000));
        phone.keys(Phone.UP, Phone.SELECT);
        assertTrue(phone.waitState(8, 3000));
        phone.keys(Phone.SOFT_RIGHT);
        assertFalse((Boolean) phone.get("musicOn"));
        assertTrue(phone.waitState(2, 5000));
        assertEquals("JOUER", phone.string(1));
    }

    @Test
    public void step1LanguageFromTheMenuShowsTheCoverThenTheMenu() throws Exception {
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertTrue(phone.waitState(10, 1000));
        phone.keys(Phone.DOWN, Phone.SELECT);
        assertTrue(phone.waitState(1, 1000));
        // The state must still hold after a second before the next one is awaited.
        Thread.sleep(1000);
        assertEquals(1, phone.state());
        assertTrue(phone.waitState(2, 4000));
        assertEquals("PLAY", phone.string(1));
        assertEquals("MUSIC: OFF", ((String[]) phone.get("menuItems"))[1]);
    }

    @Test
    public void step2MoreGamesAsksThenRequestsTheUrl() throws Exception {
        phone.keys(Phone.UP, Phone.UP, Phone.SELECT);
        assertTrue(phone.waitState(29, 1000));
        assertEquals(0, phone.get("leftSoftKey"));
        assertEquals(1, phone.get("rightSoftKey"));
        phone.keys(Phone.LEFT, Phone.SOFT_RIGHT);
        assertEquals(2, phone.state());
        assertEquals("MORE GAMES", phone.selectedItem());
        // Taken before the keys that end it, so ended can watch for this MIDlet to be replaced.
        MIDlet midlet = phone.midlet();
        phone.keys(Phone.SELECT, Phone.SOFT_LEFT);
        assertEquals("http://localhost/", phone.get("appUrl"));
        assertTrue(messages.contains("MIDlet requests that the device handle the following URL: http://localhost/"));
        assertTrue(ended(midlet));
    }

    @Test
    public void step3StoredLanguageStartsAtTheSoundPromptAndExitEnds() throws Exception {
        // Restarting keeps the record stores, so the language chosen in step1 still applies.
        phone = Phone.restart();
        assertTrue(phone.waitState(8, 5000));
        assertEquals("PLAY", phone.string(1));
        phone.keys(Phone.SELECT, Phone.SELECT, Phone.UP, Phone.SELECT);
        MIDlet midlet = phone.midlet();
        assertTrue(ended(midlet));
    }

    private static boolean ended(MIDlet midlet) throws Exception {
        // Polls for up to three seconds until the bridge no longer has this MIDlet, then also
        // requires its running flag cleared.
        long end = System.currentTimeMillis() + 3000;
        while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end)
            Thread.sleep(20);
        return MIDletBridge.getCurrentMIDlet() != midlet && !(Boolean) Phone.field(midlet, "running");
    }
}
