/*
 * Runs a keypad hangman game on a full-screen MIDP canvas as one integer state machine. gameLoop
 * stamps frameTime, update dispatches on state to a per-screen input or update handler, and paint
 * draws the screen for that same state. keyPressed and keyReleased only queue codes in InputQueue,
 * so all game logic runs on the loop thread. The language index persists in the record store
 * hangoptions, and strings[52] of the loaded language supplies both the eight keypad letter groups
 * and the on-screen letter grid. Solo play draws words from a shuffled word set, while Bluetooth
 * play exchanges small command packets with a peer.
 */
package unnamed;

import com.lemonquest.juegohorca.GameMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class HangmanCanvas extends Canvas {
   /**
    * Keeps gameLoop running; the exit item clears it, and so does a confirmed platform request.
    */
   private boolean running;
   /**
    * Milliseconds since startTime, stamped once per frame in gameLoop. startTime is never assigned
    * in this class and stays 0, so frameTime equals System.currentTimeMillis(); that is why
    * deadlines built from currentTimeMillis can be compared against it.
    */
   public long frameTime;
   private long startTime;
   public boolean musicOn = true;
   /**
    * Current screen: update picks the handler and paint the drawing by this value. 20 is the
    * progress screen that setLoading sets while resources load.
    */
   public int state;
   /**
    * Set to 1 when the language menu is opened from the main menu, so processIdleInput returns to
    * the cover instead of to the sound prompt, state 8.
    */
   public int menuChoice;
   /**
    * Read from an application property when the notice page is confirmed; while it is null the
    * game keeps running.
    */
   public String appUrl = null;
   // decoding keys of the word lists, one per word set
   private static final int[] wordKeys = new int[]{0, 0, 0, 0};
   /**
    * Filled by keyPressed and keyReleased; each state handler drains it every frame and reads kind
    * right after each next() call.
    */
   public InputQueue input;
   private GameRenderer renderer;
   private GameMIDlet midlet;
   public Random random;
   // labels of the two soft keys, as indices into strings from 12; -1 shows none
   public int leftSoftKey = -1;
   public int rightSoftKey = -1;
   /**
    * Localized texts decoded from lang<language>.dat at fixed indices; menu items are recognised
    * by comparing against these entries, and entry 52 is the letter table.
    */
   public String[] strings;
   public String[] words;
   /**
    * Items of the menu last built by setMenu; the input handlers decide what confirm does by
    * matching the selected item against strings entries.
    */
   public String[] menuItems;
   /**
    * frameTime at which the logo (state 0, 2000 ms after construction) or the cover (state 1, 3000
    * ms after showCover) gives way.
    */
   public long deadline = 0L;
   public int selectedIndex = 0;
   public int menuCount;
   /**
    * Largest menuCount seen so far; setMenu only ever raises it.
    */
   public int maxMenuCount;
   /**
    * frameTime of the next auto-scroll step on the text pages, set 200 ms ahead on each press and
    * each step.
    */
   private long repeatTime;
   private boolean scrollingDown = false;
   private boolean scrollingUp = false;
   /**
    * Help or about text wrapped by the renderer's font in setMenu(6) and setMenu(7).
    */
   public short[][] textLines;
   public int maxScrollLine = 0;
   public int scrollLine;
   /**
    * Index of the language file; -1 means none is chosen yet, which makes initStart open the
    * language menu.
    */
   public int language;
   /**
    * Id of the last menu passed to setMenu; the back key in state 2 uses it to pick the parent
    * menu.
    */
   public int lastMenu;
   private boolean hasSave;
   public SoundPlayer sound;
   /**
    * Handle returned by sound.load for the menu music; gameTrack below holds the handle for the
    * play music.
    */
   public int mainTrack;
   public int gameTrack;
   /**
    * Number of digits of the fixed sequence in checkCheatCode pressed in a row so far.
    */
   private int keyPos = 0;
   /**
    * Defaults only; loadStrings sets the grid to 3 rows of 11 columns.
    */
   public byte gridRows = 3;
   public byte gridCols = 9;
   /**
    * Letter table from strings[52] cut into rows of gridCols cells; the guess cursor moves over it
    * and confirm guesses the letter under it.
    */
   public char[][] grid = null;
   /**
    * The same letters grouped by phone key, alphabet[0] for key '2' through alphabet[7] for key
    * '9'.
    */
   public char[][] alphabet = null;
   /**
    * Keypad group and position within it of the letter last selected; handleGameKey keeps it in
    * step with the grid cursor.
    */
   public int alphabetRow;
   public int alphabetCol;
   public char currentChar;
   /**
    * During play, the frameTime of the last miss; keys other than pause are ignored for 1000 ms
    * after it. The menu handlers store wall-clock time here instead.
    */
   public long lastInputTime;
   /**
    * Wrong guesses for the current word; 7 loses the round, and a win sets it to 8.
    */
   public int misses;
   /**
    * Chosen word list 0 to 3, used in the words<wordSet>.dat file name and as the index into
    * wordKeys.
    */
   public int wordSet = 0;
   /**
    * Position in words of the word being played; nextWord increments it before reading.
    */
   public int wordIndex;
   /**
    * Drawn once per game in startNewWord; every shuffle of that game's list reuses it.
    */
   private long shuffleSeed;
   public int wordLength;
   public String currentWord;
   public String message;
   /**
    * One flag per letter of currentWord; the round is won when all are set.
    */
   public boolean[] revealed;
   /**
    * One flag per grid cell; a cell already guessed is ignored on confirm.
    */
   public boolean[][] tried;
   /**
    * Grid cell under the guess cursor; cursorRow is its row.
    */
   public int cursorCol;
   public int cursorRow;
   public BluetoothLink link;
   /**
    * Peer names from the Bluetooth search, listed by menu 4; savedCount is how many are valid.
    */
   public String[] savedWords;
   public int savedCount;
   /**
    * True while a Bluetooth match runs; results then go to the peer instead of to the solo win and
    * loss screens.
    */
   public static boolean online;
   /**
    * Word length for a Bluetooth round, 5 plus the index chosen in menu 5, so 5 to 8.
    */
   public static int selectedLength;
   /**
    * Slot being edited while the word for the peer is composed.
    */
   public static int cursorSlot;
   /**
    * Word being composed for the peer, one index into strings[52] per slot; the up and down keys
    * keep each value in 0..30.
    */
   public static int[] slots;

   /**
    * Resources 0 and 1 serve the logo screen. language is set to -1 before loadOptions, so a
    * missing store leaves the language menu to run. The logo stays for 2000 ms, until initStart
    * sees deadline pass.
    */
   public HangmanCanvas(GameMIDlet midlet) {
      super.setFullScreenMode(true);
      this.midlet = midlet;
      this.renderer = new GameRenderer(this);
      this.input = new InputQueue();
      this.random = new Random(System.currentTimeMillis());
      this.sound = new SoundPlayer();
      this.renderer.loadResource(0);
      this.renderer.loadResource(1);
      this.language = -1;
      this.loadOptions();
      this.deadline = System.currentTimeMillis() + 2000L;
      this.state = 0;
   }

   /**
    * Decodes the strings for the current language and builds both letter layouts from strings[52].
    * The keypad groups take 4, 3, 4, 3, 4, 5, 4 and 4 letters, 31 in all. The grid takes rows of
    * 11 letters and gives the last row the rest, so a 31-letter table yields rows of 11, 11 and 9.
    * handleGameKey relies on that 9-cell last row.
    */
   private void loadStrings() {
      // Dropping the old array and collecting first lets its memory be reclaimed before the new
      // strings are decoded.
      this.strings = null;
      System.gc();
      this.strings = ResourceLoader.decode(ResourceLoader.readBytes("lang" + this.language + ".dat"), 53);
      // Fills the placeholders of the text shown by setMenu(7) with a serial and the
      // MIDlet-Version property.
      this.strings[10] = ResourceLoader.replace(this.strings[10], "$SRL$", "LQNS43001BT");
      this.strings[10] = ResourceLoader.replace(this.strings[10], "$VERSION$", this.midlet.getAppProperty("MIDlet-Version"));
      this.gridRows = 3;
      this.gridCols = 11;
      this.grid = new char[this.gridRows][];
      this.alphabet = new char[8][];
      // letter groups of the phone keys 2..9
      String group2 = this.strings[52].substring(0, 4);
      this.alphabet[0] = group2.toCharArray();
      String group3 = this.strings[52].substring(4, 7);
      this.alphabet[1] = group3.toCharArray();
      String group4 = this.strings[52].substring(7, 11);
      this.alphabet[2] = group4.toCharArray();
      String group5 = this.strings[52].substring(11, 14);
      this.alphabet[3] = group5.toCharArray();
      String group6 = this.strings[52].substring(14, 18);
      this.alphabet[4] = group6.toCharArray();
      String group7 = this.strings[52].substring(18, 23);
      this.alphabet[5] = group7.toCharArray();
      String group8 = this.strings[52].substring(23, 27);
      this.alphabet[6] = group8.toCharArray();
      String group9 = this.strings[52].substring(27, 31);
      this.alphabet[7] = group9.toCharArray();

      // Only the first gridRows - 1 rows are cut to full width; the last row takes whatever
      // follows them.
      for(int row = 0; row < this.gridRows - 1; ++row) {
         String line = this.strings[52].substring(row * this.gridCols, (row + 1) * this.gridCols);
         this.grid[row] = line.toCharArray();
      }

      String lastLine = this.strings[52].substring((this.gridRows - 1) * this.gridCols);
      this.grid[this.gridRows - 1] = lastLine.toCharArray();
   }

   /**
    * Stores the language index as decimal text, which loadOptions parses back with
    * Integer.parseInt.
    */
   private void saveOptions() {
      StringBuffer buffer = new StringBuffer("");
      buffer.append(this.language);
      writeRecord("hangoptions", buffer.toString());
   }

   /**
    * Replaces a record store's contents with one record that holds value as a UTF string. Existing
    * records are deleted first, so readRecord, which takes the first record, finds this value. Any
    * failure is printed and dropped.
    */
   private static void writeRecord(String name, String value) {
      try {
         RecordStore store;
         RecordEnumeration records = (store = RecordStore.openRecordStore(name, true)).enumerateRecords(null, null, false);

         while(records.hasNextElement()) {
            store.deleteRecord(records.nextRecordId());
         }

         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeUTF(value);
         byte[] data = bytes.toByteArray();
         store.addRecord(data, 0, data.length);
         out.close();
         store.closeRecordStore();
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * A missing store leaves language untouched and still returns true. Only an unreadable or
    * non-numeric record sets it to -1 and returns false.
    */
   private boolean loadOptions() {
      try {
         DataInputStream in;
         if ((in = readRecord("hangoptions")) != null) {
            this.language = Integer.parseInt(in.readUTF());
            in.close();
         }

         return true;
      } catch (Exception ex) {
         this.language = -1;
         return false;
      }
   }

   /**
    * Returns a stream over the first record of an existing store, or null when the store is
    * missing, empty or unreadable. Opening with false does not create a missing store. The store
    * can be closed before returning because the stream reads from the byte array that nextRecord
    * returned.
    */
   private static DataInputStream readRecord(String name) {
      try {
         RecordStore store;
         RecordEnumeration records = (store = RecordStore.openRecordStore(name, false)).enumerateRecords(null, null, false);
         ByteArrayInputStream bytes = new ByteArrayInputStream(records.nextRecord());
         DataInputStream in = new DataInputStream(bytes);
         store.closeRecordStore();
         return in;
      } catch (Exception ex) {
         return null;
      }
   }

   /**
    * Sets hasSave by whether the HangGame store exists and has a record; the content is not read
    * here.
    */
   private void checkSave() {
      DataInputStream in;
      if ((in = readRecord("HangGame")) != null) {
         this.hasSave = true;

         try {
            in.close();
         } catch (IOException ex) {
         }
      } else {
         this.hasSave = false;
      }

   }

   private void readSaveHeader() {
      try {
         DataInputStream in = readRecord("HangGame");
         in.readUTF();
         in.close();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Interruptions are ignored, so an interrupted frame just ends its wait early.
    */
   private static void sleep(int millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException ex) {
      }
   }

   /**
    * Builds menuItems for the menu id and sets its soft keys, then resets the selection to 0.
    * Callers that want another item selected call indexOfItem after this. An id not handled below
    * leaves the previous items in place but still records lastMenu.
    */
   public final void setMenu(int menu) {
      switch (menu) {
         case 0:
            // Main menu. The music item's label carries the current on or off text, so it is later
            // found by substring rather than by equality.
            this.menuItems = new String[]{this.strings[1], this.strings[6] + " " + (this.musicOn ? this.strings[7] : this.strings[8]), this.strings[5], this.strings[2], this.strings[3], this.strings[42], this.strings[4]};
            this.leftSoftKey = 2;
            this.rightSoftKey = -1;
            // Lays out the cover only while coverY is still 0; updateFrame then eases it toward
            // coverEndY.
            if (this.renderer.coverY == 0) {
               this.renderer.layoutCover();
               break;
            }
            break;
         case 1:
            try {
               // Class.forName throws when the Bluetooth API is absent, so the second item is
               // offered only on devices that have it.
               if (Class.forName("javax.bluetooth.LocalDevice") != null) {
                  this.menuItems = new String[]{this.strings[18], this.strings[19]};
               } else {
                  this.menuItems = new String[]{this.strings[18]};
               }
            } catch (Exception ex) {
               this.menuItems = new String[]{this.strings[18]};
            }

            this.leftSoftKey = 2;
            this.rightSoftKey = 3;
            break;
         case 2:
            this.menuItems = new String[]{this.strings[20], this.strings[21]};
            this.leftSoftKey = 2;
            this.rightSoftKey = 3;
            break;
         case 3:
            // Pause menu during play, with resume, music toggle and exit; processMenuInput handles
            // its choices.
            this.menuItems = new String[]{this.strings[26], this.strings[6] + " " + (this.musicOn ? this.strings[7] : this.strings[8]), this.strings[4]};
            this.leftSoftKey = 2;
            this.rightSoftKey = 3;
            break;
         case 4:
            // Lists found peer names up to savedCount or up to the first null, whichever comes
            // first; the soft keys are left to the caller.
            int count = 0;

            for(int idx = 0; idx < this.savedCount && this.savedWords[idx] != null; ++idx) {
               ++count;
            }

            this.menuItems = new String[count];

            for(int idx = 0; idx < count; ++idx) {
               this.menuItems[idx] = this.savedWords[idx];
            }
            break;
         case 5:
            // Word length menu for Bluetooth play; the chosen index plus 5 becomes selectedLength.
            this.menuItems = new String[]{this.strings[49], this.strings[38], this.strings[39], this.strings[40]};
            this.leftSoftKey = 2;
            this.rightSoftKey = -1;
            break;
         case 6:
            // Wraps the help text to 240 pixels minus twice the sum of the font's side margins and
            // starts the page at its top line.
            this.textLines = this.renderer.font.layoutText(this.strings[9].toCharArray(), 240 - (this.renderer.font.marginRight + this.renderer.font.marginLeft) * 2);
            this.menuItems = new String[]{this.strings[2]};
            this.scrollLine = 0;
            break;
         case 7:
            this.textLines = this.renderer.font.layoutText(this.strings[10].toCharArray(), 240 - (this.renderer.font.marginRight + this.renderer.font.marginLeft) * 2);
            this.menuItems = new String[]{this.strings[3]};
            this.scrollLine = 0;
            break;
         case 8:
            this.menuItems = GameRenderer.languageNames;
            break;
         case 9:
            // Word set menu; its four items select wordSet 0 to 3 in processClassInput.
            this.menuItems = new String[]{this.strings[45], this.strings[46], this.strings[47], this.strings[48]};
            this.leftSoftKey = 2;
            this.rightSoftKey = 3;
            break;
         case 10:
            this.menuItems = new String[]{this.strings[42]};
            this.leftSoftKey = 0;
            this.rightSoftKey = 1;
      }

      this.selectedIndex = 0;
      this.lastMenu = menu;
      this.menuCount = this.menuItems.length;
      this.maxMenuCount = Math.max(this.maxMenuCount, this.menuCount);
   }

   /**
    * Moves the keypad position to the first group and slot that hold letter, scanning the groups
    * in order. A letter found in no group leaves alphabetRow and alphabetCol as they were.
    */
   private void findInAlphabet(char letter) {
      byte next = 0;

      rows:
      while(true) {
         byte row = next;
         if (next >= this.alphabet.length) {
            return;
         }

         // next now counts columns; the group to move past when this one is exhausted is kept in
         // row.
         next = 0;

         while(true) {
            byte col = next;
            if (next >= this.alphabet[row].length) {
               next = (byte)(row + 1);
               continue rows;
            }

            if (letter == this.alphabet[row][col]) {
               this.alphabetRow = row;
               this.alphabetCol = col;
               return;
            }

            next = (byte)(col + 1);
         }
      }
   }

   /**
    * Marks every position of currentWord that equals letter as revealed and returns how many there
    * were; 0 means the guess missed. For currentWord "LEVEL" and 'E', positions 1 and 3 are
    * revealed and 2 is returned.
    */
   private int countLetter(char letter) {
      int found = 0;

      for(int idx = 0; idx < this.wordLength; ++idx) {
         if (this.currentWord.charAt(idx) == letter) {
            this.revealed[idx] = true;
            ++found;
         }
      }

      return found;
   }

   /**
    * Returns the first item that contains text as a substring, or 0 when none does, so a failed
    * lookup selects the first item.
    */
   public final int indexOfItem(String text) {
      for(int idx = 0; idx < this.menuCount; ++idx) {
         if (this.menuItems[idx].indexOf(text) != -1) {
            return idx;
         }
      }

      return 0;
   }

   /**
    * Goes back to the main menu after a game or match. setLoading puts state at 20 while resource
    * 2 loads, and state becomes 2 only at the end. With music on, the main track is started; with
    * music off, both tracks are stopped if they are playing.
    */
   private void returnToMenu() {
      this.setLoading(true);
      this.renderer.resetProgress(1);
      this.renderer.loadResource(2);
      this.setMenu(0);
      this.setLoading(false);
      if (this.musicOn) {
         this.sound.play(this.mainTrack);
      } else {
         if (this.sound.isPlaying(this.mainTrack)) {
            this.sound.stop(this.mainTrack);
         }

         if (this.sound.isPlaying(this.gameTrack)) {
            this.sound.stop(this.gameTrack);
         }
      }

      this.leftSoftKey = 2;
      this.rightSoftKey = -1;
      this.selectedIndex = 0;
      this.state = 2;
   }

   /**
    * Handles keys during play (3), after a win or loss (4, 5) and on the next-word prompt (11).
    * Events of kind 1 are skipped. In play, key 1 pauses and every other key goes to
    * handleGameKey; on the other screens 0, 2 and '5' confirm.
    */
   private void processGameInput() {
      while(input.available) {
         char keyCode = input.next();
         if (input.kind != 1) {
            switch(state) {
            case 3:
               // Only a press of key 1 pauses. Other keys pressed within 1000 ms of a miss are
               // dropped, so each miss locks guessing for one second.
               if (keyCode == 1 && input.kind == 0) {
                  this.setMenu(3);
                  this.leftSoftKey = 2;
                  this.rightSoftKey = 3;
                  this.state = 9;
               } else if (this.frameTime >= this.lastInputTime + 1000L) {
                  this.handleGameKey(keyCode);
               }
               break;
            case 4:
            case 5:
               if (keyCode == '5' || keyCode == 0 || keyCode == 2) {
                  // nextWord reads words[wordIndex + 1], so another word exists only while
                  // wordIndex is below words.length - 1; with 100 words, index 99 goes back to the
                  // menu.
                  if (this.wordIndex < this.words.length - 1) {
                     this.leftSoftKey = 0;
                     this.rightSoftKey = 1;
                     this.state = 11;
                     this.alphabetRow = 0;
                     this.alphabetCol = 0;
                     // the word list is reloaded every 25 words, in the order being played
                     if (this.wordIndex % 25 == 0) {
                        // Clearing the reference and collecting before the decode lets the old
                        // list be freed first. Reshuffling with the same shuffleSeed restores the
                        // order that wordIndex points into.
                        this.words = null;
                        System.gc();
                        this.words = ResourceLoader.decode(ResourceLoader.readBytes("words" + this.wordSet + ".dat"), wordKeys[this.wordSet]);
                        this.shuffleWords();
                     }
                  } else {
                     this.returnToMenu();
                  }
               }
               break;
            case 11:
               if (keyCode == '5' || keyCode == 0 || keyCode == 2) {
                  // nextWord has already advanced wordIndex, so this reload tests the new index,
                  // while the one for states 4 and 5 tests the old one.
                  this.nextWord();
                  this.state = 3;
                  this.alphabetRow = 0;
                  this.alphabetCol = 0;
                  if (this.wordIndex % 25 == 0) {
                     this.words = null;
                     System.gc();
                     this.words = ResourceLoader.decode(ResourceLoader.readBytes("words" + this.wordSet + ".dat"), wordKeys[this.wordSet]);
                     this.shuffleWords();
                  }
               } else if (keyCode == 1) {
                  this.returnToMenu();
               }
            }
         }
      }

   }

   /**
    * Returns index + 1, wrapping to 0 at length; nextIndex(3, 4) is 0.
    */
   private static int nextIndex(int index, int length) {
      ++index;
      if (index == length) {
         index = 0;
      }

      return index;
   }

   /**
    * Moves the guess cursor or makes a guess. Digits '2' to '9' pick letters by multi-tap, so '5'
    * is a letter key here. Codes 5 and 6 move the cursor up and down the grid, 3 and 4 step
    * through the keypad letters as one ring, and 0 and 2 guess the letter in the cursor cell.
    * After each move the keypad position and the grid cursor point at the same letter.
    */
   private void handleGameKey(char key) {
      if (key >= '2' && key <= '9') {
         // keypad letters: repeated presses cycle through the key's group
         int row;
         // key - 50 maps '2' to group 0 and '9' to group 7. A new key starts at its first letter
         // and the same key again moves to its next one, so three presses of '2' select
         // alphabet[0][2].
         if ((row = key - 50) != this.alphabetRow) {
            this.alphabetCol = 0;
            this.alphabetRow = row;
         } else {
            this.alphabetCol = nextIndex(this.alphabetCol, this.alphabet[this.alphabetRow].length);
         }

         this.currentChar = this.alphabet[this.alphabetRow][this.alphabetCol];
         char letter = this.currentChar;
         byte next = 0;

         // Looks the letter up in the grid and moves the cursor there. Only the first 31 cells are
         // searched, and a letter that is not found leaves the cursor where it was.
         keyRows:
         while(true) {
            byte gridRow = next;
            if (next >= this.gridRows) {
               return;
            }

            next = 0;

            while(true) {
               byte gridCol = next;
               if (next >= this.gridCols) {
                  next = (byte)(gridRow + 1);
                  continue keyRows;
               }

               if (gridCol + gridRow * this.gridCols < 31 && letter == this.grid[gridRow][gridCol]) {
                  this.cursorCol = gridCol;
                  this.cursorRow = gridRow;
                  return;
               }

               next = (byte)(gridCol + 1);
            }
         }
      } else if (key != 0 && key != 2) {
         if (key == 5 || key == 6) {
            if (key == 5) {
               // At row 0, column 10 the row is set to 2, so the decrement below leaves it at 1.
               if (this.cursorRow != 2 && (this.cursorRow != 0 || this.cursorCol >= 10 || this.cursorCol <= 0) && this.cursorRow == 0 && this.cursorCol == 10) {
                  this.cursorRow = 2;
               }

               --this.cursorRow;

               // Moving up from row 0 wraps to row 2, except at columns 9 and 10, which a 9-cell
               // last row lacks. Row 0 column 3 goes to row 2, and row 0 column 9 goes to row 1.
               if (this.cursorRow < 0) {
                  this.cursorRow = 2;
                  if (this.cursorCol >= 9) {
                     this.cursorRow = 1;
                  }
               }

               // A space cell is passed over by moving one more row up.
               if (this.grid[this.cursorRow][this.cursorCol] == ' ') {
                  --this.cursorRow;
               }
            } else if (key == 6) {
               // Down wraps from row 2 to row 0. From row 1 at column 9 or 10 it goes straight to
               // row 0, because row 2 ends at column 8.
               this.cursorRow = (this.cursorRow + 1) % this.grid.length;
               if (this.cursorRow == 2 && this.cursorCol >= 9) {
                  this.cursorRow = 0;
               }
            }

            // The keypad position follows the grid cursor, so a later digit or left/right key
            // continues from this letter.
            this.currentChar = this.grid[this.cursorRow][this.cursorCol];
            this.findInAlphabet(this.currentChar);
         } else if (key == 3 || key == 4) {
            if (key == 3) {
               // Left and right treat all groups as one ring. Left from alphabet[0][0] goes to the
               // last letter of group 7, and right from that letter goes back to alphabet[0][0].
               if (this.alphabetCol > 0) {
                  --this.alphabetCol;
               } else {
                  // step back to the previous non-empty key group
                  do {
                     int previous;
                     if (this.alphabetRow > 0) {
                        previous = this.alphabetRow;
                     } else {
                        previous = this.alphabet.length;
                     }

                     this.alphabetRow = previous - 1;
                  } while(this.alphabet[this.alphabetRow].length == 0);

                  this.alphabetCol = this.alphabet[this.alphabetRow].length - 1;
               }
            } else if (key == 4) {
               if (this.alphabetCol < this.alphabet[this.alphabetRow].length - 1) {
                  ++this.alphabetCol;
               } else {
                  // step on to the next non-empty key group
                  do {
                     int following;
                     if (this.alphabetRow < this.alphabet.length - 1) {
                        following = this.alphabetRow + 1;
                     } else {
                        following = 0;
                     }

                     this.alphabetRow = following;
                  } while(this.alphabet[this.alphabetRow].length == 0);

                  this.alphabetCol = 0;
               }
            }

            // The grid cursor then follows the new keypad letter, as it does for digit keys.
            this.currentChar = this.alphabet[this.alphabetRow][this.alphabetCol];
            char letter = this.currentChar;
            byte next = 0;

            gridRows:
            while(true) {
               byte gridRow = next;
               if (next >= this.gridRows) {
                  return;
               }

               next = 0;

               while(true) {
                  byte gridCol = next;
                  if (next >= this.gridCols) {
                     next = (byte)(gridRow + 1);
                     continue gridRows;
                  }

                  if (gridCol + gridRow * this.gridCols < 31 && letter == this.grid[gridRow][gridCol]) {
                     this.cursorCol = gridCol;
                     this.cursorRow = gridRow;
                     return;
                  }

                  next = (byte)(gridCol + 1);
               }
            }
         }
      } else if (!this.tried[this.cursorRow][this.cursorCol]) {
         int found = this.countLetter(this.grid[this.cursorRow][this.cursorCol]);
         this.tried[this.cursorRow][this.cursorCol] = true;
         if (found <= 0) {
            this.lastInputTime = this.frameTime;
            ++this.misses;
         }

         // Runs after every new guess, misses included; checkLost runs later, from updateGame.
         this.checkAllRevealed();
      }

   }

   /**
    * Starts a game with the current wordSet: loads the list, draws a new shuffleSeed and shuffles.
    * Mode 0 starts solo play at once through nextWord, which increments first, so the first word
    * played is words[1]. Mode 1 instead prepares empty slots for composing a selectedLength-letter
    * word for the peer, so selectedLength must be set before the call. The method ends in state 3,
    * and the Bluetooth caller then moves on to state 28.
    */
   private void startNewWord(int mode) {
      this.setLoading(true);
      this.renderer.resetProgress(3);
      this.renderer.unloadResource(2);
      this.renderer.unloadResource(6);
      this.renderer.loadResource(5);
      this.words = ResourceLoader.decode(ResourceLoader.readBytes("words" + this.wordSet + ".dat"), wordKeys[this.wordSet]);
      this.renderer.advanceProgress();
      this.shuffleSeed = this.random.nextLong();
      this.shuffleWords();
      this.wordIndex = 0;
      if (mode == 0) {
         this.nextWord();
      } else {
         // Every slot starts at index 0, the first letter of strings[52], with the cursor on the
         // first slot.
         cursorSlot = 0;
         slots = new int[selectedLength];

         for(int idx = 0; idx < selectedLength; ++idx) {
            slots[idx] = 0;
         }

         this.leftSoftKey = 2;
         this.rightSoftKey = 5;
      }

      // The game track replaces the menu music.
      if (this.sound.isPlaying(this.mainTrack)) {
         this.sound.stop(this.mainTrack);
      }

      if (this.musicOn) {
         this.sound.play(this.gameTrack);
      }

      this.setLoading(false);
      this.state = 3;
   }

   /**
    * Loads words[wordIndex + 1] and resets the round: nothing revealed, no cell tried, no misses,
    * the input lock cleared and the cursor on the top-left cell. Callers keep wordIndex below
    * words.length - 1.
    */
   private void nextWord() {
      ++this.wordIndex;
      this.wordLength = this.words[this.wordIndex].length();
      this.currentWord = this.words[this.wordIndex];
      this.revealed = new boolean[this.wordLength];
      // Every row gets the first row's width, gridCols or 11 after loadStrings, so the shorter
      // last row fits as well.
      this.tried = new boolean[this.grid.length][this.grid[0].length];
      this.misses = 0;
      this.lastInputTime = 0L;
      this.message = this.strings[22];
      this.cursorCol = 0;
      this.cursorRow = 0;
      this.leftSoftKey = 2;
      this.rightSoftKey = 4;
   }

   /**
    * Makes words.length random swaps of two positions; an empty list is left as it is. The swaps
    * follow shuffleSeed, so a reloaded list is shuffled into the same order again.
    */
   private void shuffleWords() {
      Random order = new Random(this.shuffleSeed);
      for(int round = 0; round < this.words.length; ++round) {
         // The two positions are drawn independently, so a round can swap a word with itself.
         int first = Math.abs(order.nextInt()) % this.words.length;
         int second = Math.abs(order.nextInt()) % this.words.length;
         String word = this.words[first];
         this.words[first] = this.words[second];
         this.words[second] = word;
      }

   }

   /**
    * Only true has an effect: it switches to the progress screen, state 20. false leaves state
    * alone, so each caller sets its next state itself afterwards.
    */
   private void setLoading(boolean loading) {
      if (loading) {
         this.state = 20;
      }

   }

   /**
    * Waits on the logo until deadline passes, then leaves state 0 on either branch. Because of
    * that, the save check at the end runs only once.
    */
   private void initStart() {
      if (this.deadline < this.frameTime) {
         // A stored language skips the language menu: strings, graphics and both music tracks
         // load, and the sound prompt, state 8, follows.
         if (this.language != -1) {
            this.loadStrings();
            this.setLoading(true);
            this.renderer.resetProgress(5);
            this.renderer.unloadResource(0);
            this.renderer.loadResource(6);
            this.renderer.loadResource(4);
            this.renderer.loadResource(2);
            this.mainTrack = this.sound.load(ResourceLoader.readBytes("mainMusic.mid"), 0);
            this.gameTrack = this.sound.load(ResourceLoader.readBytes("gameplay.mid"), 0);
            this.leftSoftKey = 0;
            this.rightSoftKey = 1;
            this.state = 8;
         } else {
            // no language chosen yet
            this.leftSoftKey = 2;
            this.rightSoftKey = -1;
            this.selectedIndex = 0;
            // setLoading covers the two resource loads; state 10 then shows the language menu.
            this.setLoading(true);
            this.renderer.resetProgress(5);
            this.renderer.loadResource(6);
            this.renderer.loadResource(4);
            this.state = 10;
         }

         this.checkSave();
         if (this.hasSave) {
            this.readSaveHeader();
         }

      }
   }

   /**
    * Handles the pause menu, state 9. Confirm on resume and key 1 both reach the code after the
    * switch and return to play. Confirm on the music item toggles the game track and rebuilds the
    * menu, and confirm on exit leaves the game. Other items do nothing, and navigation wraps at
    * both ends of the menu.
    */
   private void processMenuInput() {
      while(input.available) {
         char key = input.next();
         if (input.kind != 1) {
            switch(key) {
            case 0:
            case 2:
            case '5':
               String item = this.menuItems[this.selectedIndex];
               // Resume breaks out of the switch into the resume code below it.
               if (item.equals(this.strings[26])) {
                  break;
               }

               if (item.indexOf(this.strings[6]) != -1) {
                  this.musicOn = !this.musicOn;
                  if (this.musicOn && !this.sound.isPlaying(this.gameTrack)) {
                     this.sound.play(this.gameTrack);
                  } else if (!this.musicOn) {
                     this.sound.stop(this.gameTrack);
                  }

                  this.setMenu(3);
                  // setMenu reset the selection, so it is moved back onto the music item.
                  this.selectedIndex = this.indexOfItem(this.strings[6]);
                  this.lastInputTime = System.currentTimeMillis();
                  this.state = 9;
                  continue;
               }

               // Only the exit item is left to handle; any other item is ignored.
               if (!item.equals(this.strings[4])) {
                  continue;
               }

               // Leaving an online game tells the peer with command 4 before the link closes.
               if (online) {
                  online = false;
                  this.sendCommand((byte)4);
                  this.link.close();
               }

               // Resets the keypad position so the next game starts from the first letter group.
               this.alphabetRow = 0;
               this.alphabetCol = 0;
               this.returnToMenu();
               continue;
            case 1:
               break;
            case 3:
            case '4':
               --this.selectedIndex;
               if (this.selectedIndex < 0) {
                  this.selectedIndex = this.menuCount - 1;
               }
               continue;
            case 4:
            case '6':
               ++this.selectedIndex;
               if (this.selectedIndex >= this.menuCount) {
                  this.selectedIndex = 0;
               }
               continue;
            case 5:
            case '2':
               --this.selectedIndex;
               if (this.selectedIndex < 0) {
                  this.selectedIndex = this.menuCount - 1;
               }
               continue;
            case 6:
            case '8':
               ++this.selectedIndex;
               if (this.selectedIndex >= this.menuCount) {
                  this.selectedIndex = 0;
               }
               continue;
            default:
               continue;
            }

            // resume the game
            this.leftSoftKey = 2;
            this.rightSoftKey = 4;
            this.state = 3;
         }
      }

   }

   /**
    * Answers the sound prompt, state 8: confirm turns music on, key 1 turns it off, and either one
    * opens the cover; other keys are ignored.
    */
   private void processSoundInput() {
      while(input.available) {
         char key = input.next();
         if (input.kind != 1) {
            switch(key) {
            case 0:
            case 2:
            case '5':
               this.musicOn = true;
               break;
            case 1:
               this.musicOn = false;
               break;
            default:
               continue;
            }

            this.showCover();
         }
      }

   }

   /**
    * Shows the cover, state 1, for 3000 ms. Clearing the input drops keys still queued, so the key
    * that answered the prompt is not read again as a press that skips the cover.
    */
   private void showCover() {
      if (this.musicOn) {
         this.sound.play(this.mainTrack);
      }

      this.leftSoftKey = 2;
      this.rightSoftKey = -1;
      this.deadline = this.frameTime + 3000L;
      this.input.clear();
      this.state = 1;
   }

   /**
    * Online, a result packet from the peer (command 2) ends this frame's update before any local
    * input is read. Any link error other than -1 ends the match on the state 17 screen.
    */
   private void updateGame() {
      if (online) {
         if (this.processResponse((byte)2)) {
            return;
         }

         if (this.link.error() != -1) {
            this.state = 17;
            this.leftSoftKey = 2;
            this.rightSoftKey = -1;
            return;
         }
      }

      // Restarts the game track if music is on and the track has stopped.
      if (this.musicOn && !this.sound.isPlaying(this.gameTrack)) {
         this.sound.play(this.gameTrack);
      }

      this.processGameInput();
      // Checked only while still in play, because the input just read may have paused the game or
      // ended the round.
      if (this.state == 3) {
         this.checkLost();
      }

   }

   /**
    * A loss is exactly 7 misses. misses rises by one per miss, so it reaches 7, and the 8 set by a
    * win is not taken for a loss. Solo, the whole word is revealed and state 5 shown; online, the
    * loss goes to the peer as command 2 with flag 0 and state 23 is shown.
    */
   private void checkLost() {
      if (this.misses == 7) {
         this.leftSoftKey = 2;
         this.message = this.strings[24];
         if (online) {
            this.sendCommandFlag((byte)2, false);
            this.state = 23;
            this.leftSoftKey = 2;
            this.rightSoftKey = -1;
            return;
         }

         for(int idx = 0; idx < this.revealed.length; ++idx) {
            this.revealed[idx] = true;
         }

         this.rightSoftKey = -1;
         this.state = 5;
      }

   }

   /**
    * True when every flag is set; an empty array gives true.
    */
   private static boolean allTrue(boolean[] flags) {
      for(int idx = 0; idx < flags.length; ++idx) {
         if (!flags[idx]) {
            return false;
         }
      }

      return true;
   }

   /**
    * When every letter is revealed the round is won. Solo, state 4 is shown; online, command 2
    * with flag 1 is sent and state 24 is shown.
    */
   private void checkAllRevealed() {
      if (allTrue(this.revealed)) {
         this.leftSoftKey = 2;
         this.message = this.strings[23];
         this.lastInputTime = this.frameTime;
         // 8 is past the loss count of 7, so checkLost cannot also report a loss for a solved
         // word.
         this.misses = 8;
         if (online) {
            this.sendCommandFlag((byte)2, true);
            this.state = 24;
            this.leftSoftKey = 2;
            this.rightSoftKey = -1;
            return;
         }

         this.rightSoftKey = -1;
         this.state = 4;
      }

   }

   /**
    * Counts how many digits of the fixed sequence have been pressed in a row. A key that does not
    * match resets the count to 0 without itself being tested as a first digit, and the count also
    * returns to 0 after the last digit.
    */
   private void checkCheatCode(char key) {
      if (key == "125239076".charAt(this.keyPos)) {
         ++this.keyPos;
      } else {
         this.keyPos = 0;
      }

      if (this.keyPos == "125239076".length()) {
         this.keyPos = 0;
      }

   }

   /**
    * Polls the Bluetooth link each frame before processNetInput reads keys; link.error() returning
    * -1 means no error. Waiting (12) moves to the word length menu once connected, and searching
    * (13) ends on the peer list (16) or on the no-peers screen (15). State 19 waits for the peer's
    * word, and state 26 waits for its answer to a rematch.
    */
   private void updateLinkWait() {
      switch(this.state) {
      case 12:
         if (this.link.error() == -1) {
            if (this.link.connected) {
               this.state = 18;
               this.setMenu(5);
            }
         } else {
            // On error the mode menu comes back with the wait item selected.
            this.state = 2;
            this.setMenu(2);
            this.leftSoftKey = 2;
            this.rightSoftKey = 3;
            this.selectedIndex = this.indexOfItem(this.strings[21]);
         }
         break;
      case 13:
         if (this.link.error() == -1) {
            if (!this.link.isLooking()) {
               // A finished search that found nobody shows state 15, from which key 1 returns to
               // the mode menu.
               if (this.link.peerCount == 0) {
                  this.state = 15;
                  this.rightSoftKey = 3;
                  break;
               }

               this.savedWords = this.link.peerNames;
               this.savedCount = this.link.peerCount;
               this.state = 16;
               this.leftSoftKey = 2;
               this.rightSoftKey = 3;
               this.setMenu(4);
            } else {
               this.link.endInquiryIfFull();
            }
         } else {
            this.state = 2;
            this.setMenu(2);
            this.leftSoftKey = 2;
            this.rightSoftKey = 3;
            this.selectedIndex = this.indexOfItem(this.strings[20]);
         }
         break;
      case 18:
         return;
      case 19:
         // processResponse has already turned the peer's command 0 packet into currentWord, so
         // play starts on it.
         if (this.processResponse((byte)0)) {
            this.state = 3;
            this.leftSoftKey = 2;
            this.rightSoftKey = 4;
         }
         break;
      case 26:
         // A command 3 answer has already set state 18 or 27 inside processResponse.
         if (this.processResponse((byte)3)) {
            return;
         }

         if (this.link.error() != -1) {
            this.state = 27;
            this.leftSoftKey = 2;
            this.rightSoftKey = -1;
         }
         break;
      case 28:
         return;
      }

   }

   /**
    * Reads keys on the connection and match screens. Key 1 backs out: it cancels the wait or the
    * search, declines a rematch in state 25, or leaves screens 15 and 16. Confirm picks a peer in
    * 16, turns a result screen (21 to 24) into the rematch question (25), accepts the rematch,
    * leaves from screen 27, or fixes the word length in 18.
    */
   private void processNetInput() {
      while(input.available) {
         char key = input.next();
         if (input.kind != 1) {
            switch(key) {
            case 1:
               if (this.state == 12) {
                  this.link.close();
                  this.setMenu(2);
                  this.selectedIndex = this.indexOfItem(this.strings[21]);
                  this.state = 2;
               } else if (this.state == 13) {
                  this.link.stopLooking();
                  this.setMenu(2);
                  this.selectedIndex = this.indexOfItem(this.strings[20]);
                  this.state = 2;
               } else if (this.state == 25) {
                  this.sendCommandFlag((byte)3, false);
                  this.link.close();
                  online = false;
                  this.returnToMenu();
               } else if (this.state == 28) {
                  this.advanceWord();
               } else if (this.state == 15 || this.state == 16) {
                  this.setMenu(2);
                  this.state = 2;
               }
               continue;
            case 0:
            case 2:
            case '5':
               if (this.state == 16) {
                  // The peer index equals the menu position, because menu 4 lists peerNames in
                  // their order.
                  this.link.select(this.selectedIndex);
                  if (this.link.error() != -1) {
                     this.state = 17;
                     this.leftSoftKey = 2;
                     this.rightSoftKey = -1;
                  } else {
                     this.state = 18;
                     this.setMenu(5);
                  }
               } else if (this.state != 21 && this.state != 22 && this.state != 23 && this.state != 24) {
                  if (this.state == 25) {
                     // Accepting sends command 3 with flag 1 and waits in state 26 for the peer's
                     // answer.
                     this.sendCommandFlag((byte)3, true);
                     this.state = 26;
                     this.leftSoftKey = -1;
                     this.rightSoftKey = -1;
                  } else if (this.state == 27) {
                     online = false;
                     this.link.close();
                     this.returnToMenu();
                  } else if (this.state == 18) {
                     // Menu 5 has four items, so lengths run from 5 to 8; the length has to be set
                     // before startNewWord(1) sizes slots.
                     selectedLength = 5 + this.selectedIndex;
                     this.startNewWord(1);
                     // startNewWord leaves state at 3, so online and state 28 are set after it
                     // returns.
                     online = true;
                     this.state = 28;
                  } else if (this.state == 28) {
                     this.sendCommand((byte)0);
                     this.state = 19;
                     this.leftSoftKey = -1;
                     this.rightSoftKey = -1;
                  }
               } else {
                  this.state = 25;
                  this.leftSoftKey = 0;
                  this.rightSoftKey = 1;
               }
               continue;
            case 3:
            case '4':
               --this.selectedIndex;
               if (this.selectedIndex < 0) {
                  this.selectedIndex = this.menuCount - 1;
               }

               if (this.state == 28) {
                  --cursorSlot;
                  if (cursorSlot < 0) {
                     cursorSlot = slots.length - 1;
                  }
               }
               continue;
            case 4:
            case '6':
               ++this.selectedIndex;
               if (this.selectedIndex >= this.menuCount) {
                  this.selectedIndex = 0;
               }

               if (this.state == 28) {
                  ++cursorSlot;
                  if (cursorSlot >= slots.length) {
                     cursorSlot = 0;
                  }
               }
               continue;
            case 5:
            case '2':
               --this.selectedIndex;
               if (this.selectedIndex < 0) {
                  this.selectedIndex = this.menuCount - 1;
               }

               if (this.state == 28) {
                  --slots[cursorSlot];
                  if (slots[cursorSlot] < 0) {
                     slots[cursorSlot] = 30;
                  }
               }
               continue;
            case 6:
            case '8':
               ++this.selectedIndex;
               if (this.selectedIndex >= this.menuCount) {
                  this.selectedIndex = 0;
               }

               if (this.state == 28) {
                  ++slots[cursorSlot];
                  if (slots[cursorSlot] > 30) {
                     slots[cursorSlot] = 0;
                  }
               }
               continue;
            default:
               continue;
            }
         }
      }

   }

   /**
    * Edits the word to send to the peer, state 28. Keys 0 and 2 send it as command 0 and wait in
    * state 19, and key 1 swaps in the next list word of selectedLength letters. Codes 3 and 4 move
    * between slots, and 5 and 6 step the current slot's letter index down or up. Unlike the other
    * handlers, digits are not navigation here: '2' to '9' type letters by multi-tap, so '5' does
    * not send.
    */
   private void processSlotInput() {
      while(input.available) {
         char key = input.next();
         if (input.kind != 1) {
            switch(key) {
            case 0:
            case 2:
               this.sendCommand((byte)0);
               this.state = 19;
               this.leftSoftKey = -1;
               this.rightSoftKey = -1;
               break;
            case 1:
               this.advanceWord();
               break;
            case 3:
               --this.selectedIndex;
               if (this.selectedIndex < 0) {
                  this.selectedIndex = this.menuCount - 1;
               }

               if (this.state == 28) {
                  --cursorSlot;
                  if (cursorSlot < 0) {
                     cursorSlot = slots.length - 1;
                  }
               }
               break;
            case 4:
               ++this.selectedIndex;
               if (this.selectedIndex >= this.menuCount) {
                  this.selectedIndex = 0;
               }

               if (this.state == 28) {
                  ++cursorSlot;
                  if (cursorSlot >= slots.length) {
                     cursorSlot = 0;
                  }
               }
               break;
            case 5:
               --this.selectedIndex;
               if (this.selectedIndex < 0) {
                  this.selectedIndex = this.menuCount - 1;
               }

               if (this.state == 28) {
                  // Index 0 steps down to 30, and 30 steps up to 0, covering the 31 positions of
                  // the letter table.
                  --slots[cursorSlot];
                  if (slots[cursorSlot] < 0) {
                     slots[cursorSlot] = 30;
                  }
               }
               break;
            case 6:
               ++this.selectedIndex;
               if (this.selectedIndex >= this.menuCount) {
                  this.selectedIndex = 0;
               }

               if (this.state == 28) {
                  ++slots[cursorSlot];
                  if (slots[cursorSlot] > 30) {
                     slots[cursorSlot] = 0;
                  }
               }
               break;
            default:
               // letter keys set the current slot
               String letters = this.strings[52];
               boolean more;

               do {
                  if (key >= '2' && key <= '9') {
                     int row;
                     if ((row = key - 50) != this.alphabetRow) {
                        this.alphabetCol = 0;
                        this.alphabetRow = row;
                     } else {
                        this.alphabetCol = nextIndex(this.alphabetCol, this.alphabet[this.alphabetRow].length);
                     }

                     this.currentChar = this.alphabet[this.alphabetRow][this.alphabetCol];
                     // Stores the letter's position in strings[52]; a letter listed twice gets its
                     // last position.
                     slots[cursorSlot] = letters.lastIndexOf(this.currentChar);
                  }

                  // The outer loop takes the next queued key, so a release is skipped and a key
                  // queued behind the letter, such as confirm, still acts.
                  more = false;
               } while(more);
            }
         }
      }

   }

   /**
    * Leaves the link error screen, state 17, for the main menu on confirm; other keys are ignored.
    */
   private void processWaitInput() {
      while(input.available) {
         char key = input.next();
         if (input.kind != 1) {
            switch(key) {
            case 0:
            case 2:
            case '5':
               this.state = 2;
               this.renderer.loadResource(2);
               this.setMenu(0);
               this.leftSoftKey = 2;
               this.rightSoftKey = -1;
               this.selectedIndex = this.indexOfItem(this.strings[19]);
            }
         }
      }

   }

   /**
    * Steps wordIndex forward, wrapping at the end of the list, to the next word of exactly
    * selectedLength letters, then copies its letters into slots as indices into strings[52]. For
    * selectedLength 6, every shorter or longer word is passed over. The loop ends only if the list
    * holds such a word.
    */
   private void advanceWord() {
      do {
         ++wordIndex;
         if (wordIndex >= words.length) {
            wordIndex = 0;
         }
      } while(words[wordIndex].length() != selectedLength);

      String letters = strings[52];

      for(int idx = 0; idx < selectedLength; ++idx) {
         slots[idx] = letters.lastIndexOf(words[wordIndex].charAt(idx));
      }

   }

   private void sendCommand(byte command) {
      this.sendCommandFlag(command, false);
   }

   /**
    * Builds a packet whose first byte is the command and sends it. Commands 0 and 4 carry the
    * composed word as [command, length, index...], so a 5-letter word gives 7 bytes. Commands 2
    * and 3 are [command, flag], with flag 1 for true and 0 for false. Callers pass only these four
    * commands, the only ones given a layout here.
    */
   private void sendCommandFlag(byte command, boolean flag) {
      byte[] packet = null;
      switch(command) {
      case 0:
      case 4:
         packet = new byte[selectedLength + 2];
         packet[1] = (byte)selectedLength;

         for(int idx = 0; idx < selectedLength; ++idx) {
            // Indices 0..30 fit a signed byte unchanged.
            packet[idx + 2] = (byte)slots[idx];
         }
         break;
      case 2:
      case 3:
         packet = new byte[2];
         packet[1] = (byte)(flag ? 1 : 0);
      }

      packet[0] = command;
      this.link.send(packet);
   }

   /**
    * Checks a word packet before it is decoded. The length byte must not be negative, the packet
    * must hold that many index bytes, and each index must lie in 0..letterCount - 1. Bytes are
    * signed, so a stored value above 127 reads as negative and fails; with 31 letters an index of
    * 31 fails too. Bytes beyond the word are ignored.
    */
   private static boolean isWordPacket(byte[] packet, int letterCount) {
      int length = packet[1];
      if (length < 0 || packet.length < length + 2) {
         return false;
      }

      for(int idx = 0; idx < length; ++idx) {
         int index = packet[idx + 2];
         if (index < 0 || index >= letterCount) {
            return false;
         }
      }

      return true;
   }

   /**
    * Handles at most one incoming packet per call. Packets shorter than two bytes are dropped.
    * Every known command changes state here whatever the caller expects; the return value is true
    * only when the packet's command equals expected. When poll reports nothing and error() is
    * not -1, the match moves to state 17.
    */
   private boolean processResponse(byte expected) {
      if (!this.link.poll(false)) {
         if (this.link.error() != -1) {
            this.state = 17;
            this.leftSoftKey = 2;
            this.rightSoftKey = -1;
         }

         return false;
      } else {
         byte[] packet = this.link.lastPacket;
         if (packet == null || packet.length < 2) {
            return false;
         }

         switch(packet[0]) {
         case 0:
            // the peer sent a word as indices into the letter table
            String letters = strings[52];
            if (!isWordPacket(packet, letters.length())) {
               return false;
            }

            // Starts a round on the peer's word with the same resets as nextWord, except that the
            // left soft key is hidden.
            this.wordLength = packet[1];
            this.currentWord = "";

            for(int idx = 0; idx < this.wordLength; ++idx) {
               // charAt stays in range because isWordPacket has checked every index.
               this.currentWord = this.currentWord + letters.charAt(packet[idx + 2]);
            }

            this.revealed = new boolean[this.wordLength];
            this.tried = new boolean[this.grid.length][this.grid[0].length];
            this.misses = 0;
            this.lastInputTime = 0L;
            this.message = this.strings[22];
            this.cursorCol = 0;
            this.cursorRow = 0;
            this.leftSoftKey = -1;
            this.rightSoftKey = 4;
            break;
         case 2:
            // Command 2 carries the peer's result. Flag 0 comes from its loss in checkLost and
            // gives state 21; flag 1 comes from its win and gives state 22.
            if (packet[1] == 0) {
               this.state = 21;
               this.leftSoftKey = 2;
               this.rightSoftKey = -1;
            } else {
               this.state = 22;
               this.leftSoftKey = 2;
               this.rightSoftKey = -1;
            }
            break;
         case 3:
            // Command 3 is the rematch answer: flag 0 means the peer declined (27), and any other
            // value returns to the word length menu (18).
            if (packet[1] == 0) {
               this.state = 27;
               this.leftSoftKey = 2;
               this.rightSoftKey = -1;
            } else {
               this.state = 18;
               this.setMenu(5);
            }
            break;
         case 4:
            // Command 4 is what the peer sends when it exits from its pause menu.
            this.state = 27;
            this.leftSoftKey = 2;
            this.rightSoftKey = -1;
            break;
         default:
            break;
         }

         if (packet[0] == expected) {
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Handles keys for the cover (1), the main menus (2), the help and about pages (6, 7) and the
    * notice page (29). A press first moves the selection or scrolls, then acts by state: on the
    * cover any press opens the main menu. Elsewhere, confirm runs the selected item, matched by
    * its localized text, and key 1 goes back. Releases stop auto-scrolling, and every press is
    * also passed to checkCheatCode.
    */
   private void processClassInput() {
      while(input.available) {
         char key = input.next();
         if (input.kind != 0) {
            // key released: stop auto-scrolling
            this.scrollingUp = false;
            this.scrollingDown = false;
         } else {
            switch(key) {
            case 5:
            case '2':
               // Up and down move the list only in state 2. On text pages they move scrollLine
               // instead and arm the auto-repeat for 200 ms later.
               if (this.state == 2) {
                  --this.selectedIndex;
                  if (this.selectedIndex < 0) {
                     this.selectedIndex = this.menuCount - 1;
                  }
               }

               if (this.scrollLine > 0) {
                  --this.scrollLine;
               }

               this.scrollingDown = false;
               this.scrollingUp = true;
               this.repeatTime = this.frameTime + 200L;
               break;
            case 3:
            case '4':
               // Left and right move the selection on all of these screens and reset the text to
               // its top line.
               this.scrollLine = 0;
               --this.selectedIndex;
               if (this.selectedIndex < 0) {
                  this.selectedIndex = this.menuCount - 1;
               }
               break;
            case 4:
            case '6':
               this.scrollLine = 0;
               ++this.selectedIndex;
               if (this.selectedIndex >= this.menuCount) {
                  this.selectedIndex = 0;
               }
               break;
            case 6:
            case '8':
               if (this.state == 2) {
                  ++this.selectedIndex;
                  if (this.selectedIndex >= this.menuCount) {
                     this.selectedIndex = 0;
                  }
               }

               // Scrolling stops at maxScrollLine; the repeat armed below keeps scrolling while
               // the key is held.
               if (this.scrollLine < this.maxScrollLine) {
                  ++this.scrollLine;
               }

               this.scrollingDown = true;
               this.scrollingUp = false;
               this.repeatTime = this.frameTime + 200L;
            }

            // On the cover the press only skips it, and any keys queued behind it are dropped.
            if (this.state == 1) {
               this.input.clear();
               this.setMenu(0);
               this.lastInputTime = System.currentTimeMillis();
               this.state = 2;
            } else {
               String item = this.menuItems[this.selectedIndex];
               switch(key) {
               case 0:
               case 2:
               case '5':
                  // Here the music item toggles the main track, and switching off stops both
                  // tracks.
                  if (item.indexOf(this.strings[6]) != -1) {
                     this.musicOn = !this.musicOn;
                     if (this.musicOn && !this.sound.isPlaying(this.mainTrack)) {
                        this.sound.play(this.mainTrack);
                     } else if (!this.musicOn) {
                        this.sound.stop(this.mainTrack);
                        this.sound.stop(this.gameTrack);
                     }

                     this.setMenu(0);
                     this.selectedIndex = this.indexOfItem(this.strings[6]);
                     this.lastInputTime = System.currentTimeMillis();
                     this.state = 2;
                  } else if (item.equals(this.strings[5])) {
                     // menuChoice 1 marks that the language menu was opened from the main menu.
                     this.setMenu(8);
                     this.menuChoice = 1;
                     this.state = 10;
                  } else if (item.equals(this.strings[1])) {
                     this.setMenu(1);
                  } else if (item.equals(this.strings[18])) {
                     this.setMenu(9);
                  } else if (!item.equals(this.strings[45]) && !item.equals(this.strings[46]) && !item.equals(this.strings[47]) && !item.equals(this.strings[48])) {
                     if (item.equals(this.strings[19])) {
                        this.setMenu(2);
                     } else if (item.equals(this.strings[4])) {
                        // Exit clears both the MIDlet's running flag and this canvas's loop flag.
                        this.midlet.running = false;
                        this.running = false;
                     } else if (item.equals(this.strings[21])) {
                        // A new link is made for each attempt. error() returning -1 means no
                        // error; otherwise the game returns to the main menu.
                        this.link = new BluetoothLink();
                        if (this.link.error() == -1) {
                           this.link.startWaiting();
                           this.leftSoftKey = -1;
                           this.rightSoftKey = 3;
                           this.state = 12;
                        } else {
                           this.returnToMenu();
                        }
                     } else if (item.equals(this.strings[20])) {
                        this.link = new BluetoothLink();
                        if (this.link.error() == -1) {
                           this.link.startLooking();
                           this.leftSoftKey = -1;
                           this.rightSoftKey = 3;
                           this.state = 13;
                        } else {
                           this.returnToMenu();
                        }
                     } else if (item.equals(this.strings[2])) {
                        this.setMenu(6);
                        this.state = 6;
                        this.leftSoftKey = -1;
                        this.rightSoftKey = 3;
                     } else if (item.equals(this.strings[3])) {
                        this.setMenu(7);
                        this.state = 7;
                        this.leftSoftKey = -1;
                        this.rightSoftKey = 3;
                     } else if (item.equals(this.strings[42]) && this.state == 2) {
                        // the notice page asks before the game is left
                        this.setMenu(10);
                        this.state = 29;
                     } else if (item.equals(this.strings[42])) {
                        try {
                           // On the notice page, confirm reads the URL property and stops both
                           // loops before the platform request. With no such property nothing
                           // happens, and an exception returns to the main menu with this item
                           // selected.
                           this.appUrl = this.midlet.getAppProperty("URL_ECAP_GMG");
                           if (this.appUrl != null) {
                              this.running = false;
                              this.midlet.running = false;
                              this.midlet.platformRequest(this.appUrl);
                           }
                        } catch (Exception ex) {
                           this.setMenu(0);
                           this.leftSoftKey = 2;
                           this.rightSoftKey = -1;
                           this.selectedIndex = this.indexOfItem(this.strings[42]);
                           this.state = 2;
                        }
                     }
                  } else {
                     if (item.equals(this.strings[45])) {
                        this.wordSet = 0;
                     }

                     if (item.equals(this.strings[46])) {
                        this.wordSet = 1;
                     }

                     if (item.equals(this.strings[47])) {
                        this.wordSet = 2;
                     }

                     if (item.equals(this.strings[48])) {
                        this.wordSet = 3;
                     }

                     // startNewWord leaves state at 3. online is cleared after it, and the queue
                     // is cleared so that keys pressed during loading are not taken as guesses.
                     this.startNewWord(0);
                     online = false;
                     this.input.clear();
                  }
                  break;
               case 1:
                  // Back from a text or notice page returns to the main menu with that page's own
                  // item selected; in state 2 the parent menu is chosen by lastMenu.
                  if (this.state != 6 && this.state != 7 && this.state != 29) {
                     if (this.state == 2) {
                        // Menu 0 has no parent. The word set menu (9) goes back to the play menu
                        // on the item that opens it, and any other child goes back to the play
                        // menu on the item that opens the Bluetooth menu.
                        switch(this.lastMenu) {
                        case 0:
                           break;
                        case 1:
                           this.setMenu(0);
                           break;
                        case 9:
                           this.setMenu(1);
                           this.selectedIndex = this.indexOfItem(this.strings[18]);
                           break;
                        default:
                           this.setMenu(1);
                           this.selectedIndex = this.indexOfItem(this.strings[19]);
                        }
                     }
                  } else {
                     this.setMenu(0);
                     this.leftSoftKey = 2;
                     this.rightSoftKey = -1;
                     if (this.state == 6) {
                        this.selectedIndex = this.indexOfItem(this.strings[2]);
                     } else if (this.state == 7) {
                        this.selectedIndex = this.indexOfItem(this.strings[3]);
                     } else if (this.state == 29) {
                        this.selectedIndex = this.indexOfItem(this.strings[42]);
                     }

                     this.state = 2;
                  }
               }
            }

            this.checkCheatCode(key);
         }
      }

   }

   /**
    * Per-frame work for the cover, the menus and the text pages: keeps the main track playing
    * while music is on, reads keys, then advances the cover timer, the cover animation or the text
    * auto-scroll.
    */
   private void updateFrame() {
      if (!this.sound.isPlaying(this.mainTrack) && this.musicOn) {
         this.sound.play(this.mainTrack);
      }

      this.processClassInput();
      switch(this.state) {
      case 1:
         // The cover closes by itself once deadline passes, 3000 ms after showCover.
         if (this.frameTime >= this.deadline) {
            this.setMenu(0);
            this.state = 2;
         }
         break;
      case 2:
         // Eases coverY halfway towards coverEndY each frame. With coverEndY at 0, a coverY of 100
         // goes 100, 50, 25, 12, 6, 3, 1, 0; integer division makes it reach coverEndY exactly.
         this.renderer.coverY = this.renderer.coverEndY + (this.renderer.coverY - this.renderer.coverEndY) / 2;
         break;
      case 6:
      case 7:
         // keep scrolling the text while a key is held
         if (this.frameTime >= this.repeatTime) {
            if (this.scrollingUp) {
               if (this.scrollLine > 0) {
                  this.scrollLine--;
               }
            } else if (this.scrollingDown && this.scrollLine < this.maxScrollLine) {
               this.scrollLine++;
            }

            // A held key scrolls one line every 200 ms: pressed at t, it repeats at t + 200, then
            // at t + 400 and so on.
            this.repeatTime = this.frameTime + 200L;
         }
      }

   }

   /**
    * Handles the language menu, state 10. Confirm saves the highlighted language and loads its
    * strings, graphics and music; it then goes to the cover when the menu was opened from the main
    * menu, or to the sound prompt on first start. Navigation wraps over exactly four entries,
    * whatever menuCount is: up from 0 gives 3, and down from 3 gives 0.
    */
   private void processIdleInput() {
      while(input.available) {
         char key = input.next();
         if (input.kind != 1) {
            switch(key) {
            case 0:
            case 2:
            case '5':
               this.language = this.selectedIndex;
               this.saveOptions();
               this.loadStrings();
               this.setLoading(true);
               this.renderer.resetProgress(5);
               this.renderer.unloadResource(0);
               this.renderer.loadResource(2);
               this.mainTrack = this.sound.load(ResourceLoader.readBytes("mainMusic.mid"), 0);
               this.gameTrack = this.sound.load(ResourceLoader.readBytes("gameplay.mid"), 0);
               this.leftSoftKey = 0;
               this.rightSoftKey = 1;
               if (this.menuChoice == 1) {
                  this.deadline = this.frameTime + 3000L;
                  this.state = 1;
               } else {
                  this.state = 8;
               }
               break;
            case 3:
            case 5:
            case '2':
            case '4':
               --this.selectedIndex;
               if (this.selectedIndex < 0) {
                  this.selectedIndex = 3;
               }
               break;
            case 4:
            case 6:
            case '6':
            case '8':
               this.selectedIndex = (this.selectedIndex + 1) % 4;
            }
         }
      }

   }

   /**
    * Runs one frame of logic chosen by state. The progress state 20 has no handler, so a frame
    * that finds state at 20 does nothing.
    */
   private void update() {
      switch(this.state) {
      case 0:
         this.initStart();
         break;
      case 1:
      case 2:
      case 6:
      case 7:
      case 14:
      case 29:
         this.updateFrame();
         break;
      case 3:
      case 4:
      case 5:
      case 11:
         this.updateGame();
         break;
      case 8:
         this.processSoundInput();
         break;
      case 9:
         this.processMenuInput();
         break;
      case 10:
         this.processIdleInput();
         break;
      case 12:
      case 13:
      case 15:
      case 16:
      case 18:
      case 19:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
         // The link is polled first, so the keys read next see any state it has just set.
         this.updateLinkWait();
         this.processNetInput();
         break;
      case 17:
         this.processWaitInput();
         break;
      case 28:
         this.processSlotInput();
      }

   }

   /**
    * Only queues the code; the current state's handler deals with it on the loop thread.
    */
   public final void keyPressed(int keyCode) {
      this.input.press(keyCode);
   }

   public final void keyReleased(int keyCode) {
      this.input.release(keyCode);
   }

   /**
    * Draws the screen for state; on most screens drawSoftKeys then adds the leftSoftKey and
    * rightSoftKey labels. States 11 and 25 share strings[25], and states 19 and 26 share
    * strings[31].
    */
   public final void paint(Graphics graphics) {
      switch(this.state) {
      case 0:
         this.renderer.drawLogo(graphics);
         break;
      case 1:
         this.renderer.drawCover(graphics);
         break;
      case 2:
         this.renderer.drawGame(graphics);
         this.renderer.drawSoftKeys(graphics);
         break;
      case 3:
      case 4:
      case 5:
         this.renderer.drawIntro(graphics);
         this.renderer.drawSoftKeys(graphics);
         break;
      case 6:
         this.renderer.drawListTop(graphics);
         this.renderer.drawSoftKeys(graphics);
         break;
      case 7:
         this.renderer.drawListBottom(graphics);
         this.renderer.drawSoftKeys(graphics);
         break;
      case 8:
         this.renderer.drawText(graphics, this.strings[11]);
         this.renderer.drawSoftKeys(graphics);
         break;
      case 9:
         this.renderer.drawMenuItems(graphics);
         this.renderer.drawSoftKeys(graphics);
         break;
      case 10:
         this.renderer.drawLanguageMenu(graphics, this.selectedIndex);
         this.renderer.drawAcceptButton(graphics);
         break;
      case 11:
      case 25:
         this.renderer.drawText(graphics, this.strings[25]);
         this.renderer.drawSoftKeys(graphics);
         break;
      case 12:
         this.renderer.drawMessage(graphics, this.strings[27]);
         this.renderer.drawSoftKeys(graphics);
         break;
      case 13:
         String text;
         if (this.link != null) {
            if (this.link.foundCount == 0) {
               // The search screen shows the player limit, and adds the found count once at least
               // one device has been found.
               text = this.strings[28] + "\n" + this.strings[50] + ": " + this.link.maxPlayers;
            } else {
               text = this.strings[28] + "\n" + this.strings[50] + ": " + this.link.maxPlayers + "\n" + this.strings[51] + ": " + this.link.foundCount + "/" + this.link.maxPlayers;
            }
         } else {
            text = this.strings[28];
         }

         this.renderer.drawMessage(graphics, text);
         this.renderer.drawSoftKeys(graphics);
         break;
      case 15:
         this.renderer.drawText(graphics, this.strings[37]);
         this.renderer.drawSoftKeys(graphics);
         break;
      case 16:
         this.renderer.drawGame(graphics);
         this.renderer.drawSoftKeys(graphics);
         break;
      case 17:
         this.renderer.drawText(graphics, this.strings[36]);
         this.renderer.drawSoftKeys(graphics);
         break;
      case 18:
         this.renderer.drawChoiceButtons(graphics);
         this.renderer.drawSoftKeys(graphics);
         break;
      case 19:
         this.renderer.drawText(graphics, this.strings[31]);
         this.renderer.drawSoftKeys(graphics);
         break;
      case 20:
         this.renderer.drawProgressBar(graphics);
         break;
      case 21:
         this.renderer.drawText(graphics, this.strings[32]);
         this.renderer.drawSoftKeys(graphics);
         break;
      case 22:
         this.renderer.drawText(graphics, this.strings[33]);
         this.renderer.drawSoftKeys(graphics);
         break;
      case 23:
         this.renderer.drawText(graphics, this.strings[34]);
         this.renderer.drawSoftKeys(graphics);
         break;
      case 24:
         this.renderer.drawText(graphics, this.strings[35]);
         this.renderer.drawSoftKeys(graphics);
         break;
      case 26:
         this.renderer.drawText(graphics, this.strings[31]);
         this.renderer.drawSoftKeys(graphics);
         break;
      case 27:
         this.renderer.drawText(graphics, this.strings[30]);
         this.renderer.drawSoftKeys(graphics);
         break;
      case 28:
         this.renderer.drawLetterChoices(graphics);
         this.renderer.drawSoftKeys(graphics);
         break;
      case 29:
         this.renderer.drawNotice(graphics, this.strings[43]);
         this.renderer.drawSoftKeys(graphics);
      }

   }

   /**
    * Loops until running is cleared: stamp frameTime, update, request a repaint and wait for it,
    * then sleep. serviceRepaints makes paint finish before the next update, so each frame draws
    * the state just computed.
    */
   public final void gameLoop() {
      this.running = true;

      while(this.running) {
         this.frameTime = System.currentTimeMillis() - this.startTime;
         this.update();
         this.repaint();
         this.serviceRepaints();
         long elapsed;
         // aim for about 40 ms per frame
         if ((elapsed = System.currentTimeMillis() - this.startTime) - this.frameTime < 40L) {
            sleep(40 - (int)(elapsed - this.frameTime));
         } else {
            sleep(5);
         }
      }

   }
}
