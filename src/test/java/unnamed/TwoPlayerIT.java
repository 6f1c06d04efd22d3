/*
 * Plays a whole two-player session on one machine: BlueCove's emulator server runs in-process, the
 * phone's game loop and the test thread use separate emulated stacks, and a BluetoothLink driven
 * here acts as the second phone. Packets are told apart by their first byte: 0 a word, 2 a result,
 * 3 play again, 4 leaving.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Two players over BlueCove's in-process emulator: the phone in MicroEmulator plays against a
 * second Bluetooth end, driven here with the game's own packets.
 */
public class TwoPlayerIT {
    Phone phone;
    /**
     * other is replaced when the roles swap.
     */
    BluetoothLink other;

    @Test
    public void twoPlayersWaitLookPlayAndLeave() throws Exception {
        EmulatorTestsHelper.startInProcessServer();
        // the phone's game loop gets a stack of its own, this thread the other end's
        final Object[] stack = new Object[1];
        // join makes sure stack[0] is set before it becomes the default stack.
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                stack[0] = BlueCoveImpl.getThreadBluetoothStackID();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).join();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(stack[0]);
        EmulatorTestsHelper.useThreadLocalEmulator();

        phone = Phone.start();
        assertTrue(phone.waitState(10, 5000));
        phone.keys(Phone.DOWN, Phone.SELECT);
        assertTrue(phone.waitState(8, 3000));
        phone.keys(Phone.SOFT_RIGHT, Phone.SELECT, Phone.SELECT, Phone.DOWN, Phone.SELECT);
        assertEquals("LOOK FOR A PHONE", phone.selectedItem());

        // the phone waits, the other end looks and connects
        phone.keys(Phone.DOWN, Phone.SELECT);
        assertTrue(phone.waitState(12, 1000));
        other = new BluetoothLink();
        other.startLooking();
        while (other.isLooking())
            Thread.sleep(50);
        // error returning -1 after select is read as a connection made without error.
        assertEquals(1, other.peerCount);
        other.select(0);
        assertEquals(-1, other.error());
        assertTrue(phone.waitState(18, 3000));

        // a word each way, the phone wins and its result reaches the other end
        pickAndSendWord();
        other.send(word("TIGER"));
        assertTrue(phone.waitState(3, 3000));
        assertEquals("TIGER", phone.get("currentWord"));
        // Guessing all of TIGER wins, and the phone sends a result with 1 as its second byte.
        for (char letter : "TIGER".toCharArray())
            phone.guess(letter);
        assertTrue(phone.waitState(24, 1000));
        assertPacket(new byte[] {2, 1});

        // both play again
        phone.keys(Phone.SELECT, Phone.SELECT);
        assertPacket(new byte[] {3, 1});
        other.send(new byte[] {3, 1});
        assertTrue(phone.waitState(18, 3000));

        // the other end's result reaches the phone; then the connection is lost
        pickAndSendWord();
        other.send(word("HORSE"));
        assertTrue(phone.waitState(3, 3000));
        // A result of 0 from the other end takes the phone to state 21; another round needs the
        // play-again packet both ways.
        other.send(new byte[] {2, 0});
        assertTrue(phone.waitState(21, 3000));
        phone.keys(Phone.SELECT, Phone.SELECT);
        assertPacket(new byte[] {3, 1});
        other.send(new byte[] {3, 1});
        assertTrue(phone.waitState(18, 3000));
        pickAndSendWord();
        // Closing mid-round leaves the phone in state 17, and SELECT goes back to the main menu.
        other.close();
        assertTrue(phone.waitState(17, 3000));
        phone.keys(Phone.SELECT);
        assertEquals(2, phone.state());

        // the other end waits, the phone gives up waiting, then looks and connects
        phone.keys(Phone.SELECT, Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT);
        assertTrue(phone.waitState(12, 1000));
        // Giving up waiting leaves the cursor on WAIT FOR A PHONE, so UP picks looking, and
        // discovery gets ten seconds.
        phone.keys(Phone.SOFT_RIGHT);
        assertEquals("WAIT FOR A PHONE", phone.selectedItem());
        other = new BluetoothLink();
        other.startWaiting();
        phone.keys(Phone.UP, Phone.SELECT);
        assertTrue(phone.waitState(16, 10000));
        phone.keys(Phone.SELECT);
        assertTrue(phone.waitState(18, 3000));
        assertTrue(other.connected);

        // leaving through the pause menu tells the other end, and closes the link
        pickAndSendWord();
        other.send(word("ZEBRA"));
        assertTrue(phone.waitState(3, 3000));
        phone.keys(Phone.SOFT_RIGHT, Phone.UP, Phone.SELECT);
        assertTrue(phone.waitState(2, 3000));
        // Half a second after the leave packet, poll finds nothing and error is no longer -1,
        // showing the link was closed.
        assertTrue(next()[0] == 4);
        Thread.sleep(500);
        assertTrue(!other.poll(false) && other.error() != -1);
    }

    /** Picks five letters, takes another word of that length, sends it and checks it arrives. */
    private void pickAndSendWord() throws Exception {
        phone.keys(Phone.SELECT);
        assertTrue(phone.waitState(28, 3000));
        phone.keys(Phone.SOFT_RIGHT, Phone.SELECT);
        // The sent packet holds type 0, length 5, then indices into the letter table, string 52;
        // those letters must form a line of the phone's word list.
        byte[] packet = next();
        assertEquals(0, packet[0]);
        assertEquals(5, packet[1]);
        String sent = "";
        for (int i = 2; i < packet.length; i++)
            sent += phone.string(52).charAt(packet[i]);
        assertTrue(sent, Phone.words(phone.get("wordSet")).indexOf(sent + "\n") != -1);
    }

    /** A word packet, the letters as indices into the phone's letter table. */
    private byte[] word(String word) throws Exception {
        byte[] packet = new byte[word.length() + 2];
        // Byte 0 stays 0, the word type.
        packet[1] = (byte) word.length();
        for (int i = 0; i < word.length(); i++)
            packet[i + 2] = (byte) phone.string(52).indexOf(word.charAt(i));
        return packet;
    }

    private byte[] next() throws Exception {
        // Polls every 20 ms for up to three seconds; on timeout, lastPacket is returned as it
        // stands.
        long end = System.currentTimeMillis() + 3000;
        while (!other.poll(false) && System.currentTimeMillis() < end)
            Thread.sleep(20);
        return other.lastPacket;
    }

    private void assertPacket(byte[] expected) throws Exception {
        byte[] packet = next();
        // Only the type and the first data byte are compared.
        assertEquals(expected[0], packet[0]);
        assertEquals(expected[1], packet[1]);
    }
}
