/*
 * Walks one phone through a new player's first session: logo and language choice, sound prompt,
 * main menu, help and about pages, text layout, games alone and the pause menu. Every step shares
 * the static phone, which is started once, and begins where the previous step left it. JUnit runs
 * the steps by name, so step05 runs fifth although it sits after step07.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The first start, the menus, the text pages and the game alone, in the order a new player meets
 * them, on one phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SinglePlayerIT {
    static Phone phone;

    @BeforeClass
    public static void startPhone() throws Exception {
        phone = Phone.start();
    }

    @Test
    public void step01FirstStartShowsLogoThenLanguageMenu() throws Exception {
        assertEquals(0, phone.state());
        assertTrue(phone.waitState(10, 5000));
    }

    @Test
    public void step02LanguageIsStoredAndLoaded() throws Exception {
        // Down, down, up lands one below the first entry, choosing language 1; the options record
        // then starts with "1" as a UTF string, and string 1 reads PLAY.
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.UP, Phone.SELECT);
        assertTrue(phone.waitState(8, 3000));
        assertEquals("PLAY", phone.string(1));
        RecordStore store = RecordStore.openRecordStore("hangoptions", false);
        byte[] record = store.enumerateRecords(null, null, false).nextRecord();
        assertEquals("1", new DataInputStream(new java.io.ByteArrayInputStream(record)).readUTF());
    }

    @Test
    public void step03SoundPromptThenCoverThenMenu() throws Exception {
        // Selecting at the sound prompt turns music on; after the cover is painted, any key, here
        // '7', leads on to the main menu.
        phone.keys(Phone.SELECT);
        assertTrue((Boolean) phone.get("musicOn"));
        assertEquals(1, phone.state());
        phone.paint();
        phone.keys('7');
        assertTrue(phone.waitState(2, 1000));
    }

    @Test
    public void step04MainMenuMovesAndTogglesMusic() throws Exception {
        String[] items = (String[]) phone.get("menuItems");
        assertEquals(7, items.length);
        assertEquals("LANGUAGE", items[2]);
        assertEquals("MORE GAMES", items[5]);
        // Item 1 toggles musicOn and the main track on each select; two UPs from item 1 go to item
        // 0, then wrap to item 6, EXIT.
        phone.keys(Phone.DOWN);
        assertEquals("MUSIC: ON", phone.selectedItem());
        assertTrue(music("mainTrack"));
        phone.keys(Phone.SELECT);
        assertEquals("MUSIC: OFF", phone.selectedItem());
        assertFalse((Boolean) phone.get("musicOn"));
        assertFalse(music("mainTrack"));
        phone.keys(Phone.SELECT, Phone.UP, Phone.UP);
        assertTrue(music("mainTrack"));
        assertEquals("EXIT", phone.selectedItem());
    }

    private boolean music(String track) throws Exception {
        Object sound = phone.get("sound");
        return (Boolean) sound.getClass().getMethod("isPlaying", int.class).invoke(sound, phone.get(track));
    }

    @Test
    public void step06HelpAndAboutScrollAndReturn() throws Exception {
        phone.keys(Phone.UP, Phone.UP, Phone.UP, Phone.SELECT);
        assertTrue(phone.waitState(6, 1000));
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.UP);
        assertEquals(1, phone.get("scrollLine"));
        // Right after the press the page has moved exactly one line, from 1 to 2; holding the key
        // half a second before release must move it further.
        phone.press(Phone.DOWN);
        phone.taken();
        assertEquals("a press scrolls one line", 2, phone.get("scrollLine"));
        Thread.sleep(500);
        phone.release(Phone.DOWN);
        assertTrue("a held key goes on scrolling", (Integer) phone.get("scrollLine") > 2);
        // The right soft key returns to the main menu on the item that opened the page; ABOUT's
        // text is string 10.
        phone.keys(Phone.SOFT_RIGHT);
        assertEquals(2, phone.state());
        assertEquals("HELP", phone.selectedItem());
        phone.keys(Phone.DOWN, Phone.SELECT);
        assertTrue(phone.waitState(7, 1000));
        assertTrue(phone.string(10).indexOf("Version 1.0.0\nSerial LQNS43001BT") != -1);
        phone.keys(Phone.SOFT_RIGHT);
        assertEquals("ABOUT", phone.selectedItem());
    }

    @Test
    public void step07TextIsWrappedToTheWidthAndAtLineBreaks() throws Exception {
        Object font = Phone.field(phone.get("renderer"), "font");
        char[] text = "AAAA AAAA\nCC".toCharArray();
        int four = (Integer) font.getClass().getMethod("stringWidth", char[].class).invoke(font, "AAAA".toCharArray());
        // layoutText gives a start and exclusive end offset for each line; at a width of four A's
        // plus 2 the two words cannot share a line, so it breaks at the space, which neither line
        // keeps, and the line break starts a third.
        short[][] lines = (short[][]) font.getClass().getMethod("layoutText", char[].class, int.class).invoke(font, text, four + 2);
        assertEquals(3, lines.length);
        assertEquals("AAAA", new String(text, lines[0][0], lines[0][1] - lines[0][0]));
        assertEquals("AAAA", new String(text, lines[1][0], lines[1][1] - lines[1][0]));
        assertEquals("CC", new String(text, lines[2][0], lines[2][1] - lines[2][0]));
        // A word wider than the width is cut: eight A's at a width of four A's give two lines.
        lines = (short[][]) font.getClass().getMethod("layoutText", char[].class, int.class).invoke(font, "AAAAAAAA".toCharArray(), four);
        assertEquals(2, lines.length);
    }

    @Test
    public void step05EveryCharacterOfTheFourLanguagesHasAGlyph() throws Exception {
        Object font = Phone.field(phone.get("renderer"), "font");
        Method width = font.getClass().getMethod("stringWidth", char[].class);
        for (int language = 0; language < 4; language++) {
            // Each table is read from the built classes directory with its line breaks dropped, so
            // only the text's characters must have a width above zero.
            String table = new String(Files.readAllBytes(Paths.get("target/classes/lang" + language + ".dat")), "UTF-8");
            for (char c : table.replace("\n", "").toCharArray())
                assertTrue(language + ": " + c, (Integer) width.invoke(font, new char[] {c}) > 0);
        }
    }

    @Test
    public void step08TwoPlayersWithoutBluetoothStackReturnToTheMenu() throws Exception {
        // From ABOUT, three DOWNs go to 5, then 6, then wrap to 0, PLAY; with no Bluetooth stack,
        // the two-player choice comes back to the main menu.
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT);
        assertTrue(phone.waitState(2, 5000));
        assertEquals("PLAY", phone.selectedItem());
    }

    @Test
    public void step09PlayAloneInTheChosenWordSet() throws Exception {
        phone.keys(Phone.SELECT);
        String[] items = (String[]) phone.get("menuItems");
        assertEquals("TWO PLAYERS", items[1]);
        // Item 0 of the play menu starts a game alone and two DOWNs pick word set 2; music, turned
        // back on in step04, must switch to the game track.
        phone.keys(Phone.SELECT, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertTrue(phone.waitState(3, 3000));
        assertEquals(2, phone.get("wordSet"));
        assertTrue(music("gameTrack"));
        assertFalse(music("mainTrack"));
        // The appended line break keeps the word from matching only the start of a longer entry.
        assertTrue(Phone.words(2).indexOf((String) phone.get("currentWord") + "\n") != -1);
    }

    @Test
    public void step10KeypadArrowsAndRowsPickLetters() throws Exception {
        phone.keys('3');
        assertEquals('E', phone.get("currentChar"));
        phone.keys('3', '3', '3');
        assertEquals('E', phone.get("currentChar"));
        phone.keys(Phone.LEFT);
        assertEquals('D', phone.get("currentChar"));
        // From D, four RIGHTs reach H, column 7 of row 0; DOWN keeps the column and gives R, ten
        // letters on, in row 1.
        phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals('H', phone.get("currentChar"));
        assertEquals(0, phone.get("cursorRow"));
        assertEquals(7, phone.get("cursorCol"));
        phone.keys(Phone.DOWN);
        assertEquals(1, phone.get("cursorRow"));
        assertEquals('R', phone.get("currentChar"));
    }

    @Test
    public void step11HitMissLockoutAndWin() throws Exception {
        String word = (String) phone.get("currentWord");
        phone.guess(word.charAt(0));
        assertTrue(((boolean[]) phone.get("revealed"))[0]);
        assertEquals(0, phone.get("misses"));
        // missing yields a letter the word lacks, so this is a sure miss; the keys then stay
        // locked, '9' is ignored, and the sleep waits the lockout out.
        phone.guess(missing(word));
        assertEquals(1, phone.get("misses"));
        Object before = phone.get("currentChar");
        phone.keys('9');
        assertEquals("keys are locked for a second after a miss", before, phone.get("currentChar"));
        Thread.sleep(1000);
        // Revealed positions, such as repeats of the first letter, are skipped; the last letter
        // wins with message 23, and two SELECTs pass state 11 to a new word.
        for (int i = 1; i < word.length(); i++)
            if (!((boolean[]) phone.get("revealed"))[i])
                phone.guess(word.charAt(i));
        assertEquals(4, phone.state());
        assertEquals(phone.string(23), phone.get("message"));
        phone.keys(Phone.SELECT);
        assertTrue(phone.waitState(11, 1000));
        phone.keys(Phone.SELECT);
        assertEquals(3, phone.state());
        assertFalse(word.equals(phone.get("currentWord")));
    }

    @Test
    public void step12WordListReloadedAfter25WordsKeepsItsOrder() throws Exception {
        String[] played = ((String[]) phone.get("words")).clone();
        // Setting wordIndex to 25 makes this win reload the list, which must come back in the
        // order being played, with entry 26 next.
        phone.canvas.getClass().getField("wordIndex").setInt(phone.canvas, 25);
        String word = (String) phone.get("currentWord");
        for (int i = 0; i < word.length(); i++)
            if (!((boolean[]) phone.get("revealed"))[i])
                phone.guess(word.charAt(i));
        phone.keys(Phone.SELECT);
        assertTrue(phone.waitState(11, 1000));
        assertArrayEquals("the reloaded list keeps the order being played", played, (String[]) phone.get("words"));
        phone.keys(Phone.SELECT);
        assertEquals(played[26], phone.get("currentWord"));
    }

    @Test
    public void step13SevenMissesLoseAndShowTheWord() throws Exception {
        String word = (String) phone.get("currentWord");
        String tried = "";
        // Appending each tried letter keeps all seven guesses distinct misses, and each sleep
        // outlasts the one-second lockout.
        for (int i = 0; i < 7; i++) {
            char letter = missing(word + tried);
            tried += letter;
            phone.guess(letter);
            Thread.sleep(1000);
        }
        assertTrue(phone.waitState(5, 1000));
        assertEquals(phone.string(24), phone.get("message"));
        for (boolean shown : (boolean[]) phone.get("revealed"))
            assertTrue(shown);
        // After a loss, SELECT and then the right soft key lead back to the main menu.
        phone.keys(Phone.SELECT, Phone.SOFT_RIGHT);
        assertEquals(2, phone.state());
    }

    @Test
    public void step14PauseResumeMusicAndLeave() throws Exception {
        // Three SELECTs from PLAY start a game alone. The right soft key pauses; in the pause menu
        // the second item turns music off while staying paused, and the item below it leaves.
        phone.keys(Phone.SELECT, Phone.SELECT, Phone.SELECT);
        assertTrue(phone.waitState(3, 3000));
        phone.keys(Phone.SOFT_RIGHT);
        assertTrue(phone.waitState(9, 1000));
        phone.keys(Phone.SELECT);
        assertEquals(3, phone.state());
        phone.keys(Phone.SOFT_RIGHT, Phone.DOWN, Phone.SELECT);
        assertFalse((Boolean) phone.get("musicOn"));
        assertEquals(9, phone.state());
        phone.keys(Phone.DOWN, Phone.SELECT);
        assertTrue(phone.waitState(2, 3000));
    }

    private static char missing(String word) {
        for (char c = 'A'; ; c++)
            if (word.indexOf(c) == -1)
                return c;
    }
}
