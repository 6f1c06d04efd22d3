/*
 * Draws every screen of a hangman game on a fixed 240x320 canvas: loading bar, logo, cover, menus,
 * the letter grid with the hangman sprite, word slots, scrolling text and the language picker.
 * Assets are loaded and released one by one through numeric ids, and each load or unload forces a
 * repaint. After the font loads, all layout works on a square cell of font height plus spacing.
 * That cell sets the ruled background, the row positions from rowY and most offsets. Game state
 * such as the grid, menu items, selection, strings and timers is read from the owning
 * HangmanCanvas on each draw call.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameRenderer
{
    private HangmanCanvas canvas;
    private Sprite logo = null;
    private Sprite menuCursor = null;
    private Sprite hangman = null;
    private Sprite buddy = null;
    public BitmapFont font = null;
    public Image cover = null;
    /**
     * Top y at which the cover is drawn, set by layoutCover so the image sits centred on the 160
     * midline.
     */
    public int coverY;
    public int coverEndY;
    /**
     * progress counts finished loads and progressMax is the expected total; drawProgressBar fills
     * progress/progressMax of the bar.
     */
    private int progress = 0;
    private int progressMax = 0;
    public ResourceLoader loader;
    /**
     * Side of one layout cell in pixels; it stays zero until the font is loaded, so layout methods
     * need resource 1 first.
     */
    private int cellSize;
    private int gridRows;
    private int gridCols;
    /**
     * These three arrays are indexed by the same language position, 0 to 3.
     */
    public static final String[] languagePrompt = {"SELECCIONE IDIOMA:", "CHOOSE YOUR LANGUAGE:", "WÄHLEN SIE IHRE SPRACHE:", "CHOISIR VOTRE LANGUE:"};
    public static final String[] languageNames = {"ESPAÑOL", "ENGLISH", "DEUTSCH", "FRENCH"};
    public static final String[] acceptLabels = {"ACEPTAR","ACCEPT","ANNEHEM","ACCEPTER"};
    public GameRenderer(HangmanCanvas canvas)
    {
        this.canvas = canvas;
        loader = new ResourceLoader();
    }

    public final void resetProgress(int max)
    {
        progressMax = max;
        progress = 0;
    }

    /**
     * Each call counts one step of progress and repaints at once, so the loading bar moves between
     * loads; ids with no case still advance and repaint.
     */
    public final void loadResource(int id)
    {
        switch(id)
        {
            case 0:
                logo = new Sprite(loader.openStream("logo.lqa"));
                break;

            case 1:
                font = new BitmapFont(ResourceLoader.readBytes("fontMenu.ssf"));
                // Example: height 14 and spacing 2 give cellSize 16, gridRows 20 and gridCols
                // 240/16-1 = 14.
                cellSize = font.height + font.spacing;
                gridRows = 320 / cellSize;
                gridCols = 240 / cellSize - 1;
                break;

            case 2:
                cover = ResourceLoader.loadImage("cover.png");
                break;

            case 4:
                menuCursor = new Sprite(loader.openStream("menucursor.lqa"));
                break;

            case 5:
                hangman = new Sprite(loader.openStream("hangman.lqa"));
                break;

            case 6:
                buddy = new Sprite(loader.openStream("buddy.lqa"));
                break;
        }
        advanceProgress();
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public final void advanceProgress()
    {
        progress++;
    }

    /**
     * Only ids 0 to 2 drop their references; System.gc then asks the VM to reclaim them before the
     * repaint.
     */
    public final void unloadResource(int id)
    {
        switch(id)
        {
            case 0:
                logo = null;
                break;

            case 1:
                font = null;
                break;

            case 2:
                cover = null;
                break;
        }
        System.gc();
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public final void drawCover(Graphics g)
    {
        drawBackground(g);
        // Anchor 3 is Graphics.HCENTER|VCENTER, so the cover is centred on the screen middle.
        g.drawImage(cover, 120, 160, 3);
    }

    public final void layoutCover()
    {
        // coverEndY is half the height below the row where the bottom menu block starts (two rows
        // plus maxMenuCount above the last row).
        coverEndY = (320 - rowY(gridRows - canvas.maxMenuCount - 2)) / 2;
        coverY = (160 - cover.getHeight() / 2);
    }

    public final void drawMenuItems(Graphics g)
    {
        drawBackground(g);
        drawLetterGrid(g);
        int hangmanHeight = hangman.frameHeight(0);
        // Rows taken up by the grid, the hangman sprite and padding; the menu block is centred
        // inside that span, three rows down.
        int rows = 2 + canvas.grid.length + hangmanHeight / cellSize + 1;
        int midGap = 3;
        int offset = 3 + (rows - midGap) / 2;
        int y = rowY(offset - canvas.menuCount / 2);
        for(int i = 0; i < canvas.menuCount; i++)
        {
            font.drawString(g, canvas.menuItems[i].toCharArray(), 120, y, 17);
            if(i == canvas.selectedIndex)
                drawPointer(g, 120, y + font.height / 2);
            y += cellSize;
        }
        drawWordSlots(g);
    }

    public final void drawIntro(Graphics g)
    {
        drawBackground(g);
        drawLetterGrid(g);
        // The letter cursor appears only in state 3 and only once a second has passed since the
        // last input.
        if(canvas.frameTime >= canvas.lastInputTime + 1000L && canvas.state == 3)
            drawCursorAt(g, canvas.cursorCol, canvas.cursorRow);
        drawCaption(g);
        drawTimer(g);
        drawWordSlots(g);
    }

    private void drawWordSlots(Graphics g)
    {
        int hangmanHeight = hangman.frameHeight(0);
        // Picks the row just below the grid and sprite, centred vertically. Example: sprite 64
        // high, 3 grid rows, cell 16 gives (320-253/2)/16 = 12, and drawing is at rowY(14).
        int slotRow = (320 - (320 - (hangmanHeight + canvas.grid.length)) / 2) / cellSize;
        int y = rowY(2 + slotRow);
        
        // Centrar la palabra horizontalmente
        int _totalWidth = canvas.wordLength * (cellSize + font.spacing);
        
    
        int _screenWidth = 240;
        // Example: 5 letters at a step of 18 take 90 pixels, so the first slot starts at x 75.
        int x = (_screenWidth - _totalWidth) / 2;
        
        for(int i = 0; i < canvas.wordLength; i++)
        {
        	char _slot='_';
        	// Hidden letters show as underscores, and revealed ones show the word's own character.
        	if(canvas.revealed[i]){
        		_slot=canvas.currentWord.charAt(i);
        	}
        	
            font.drawString(g,String.valueOf(_slot).toCharArray(), x, y,20);
            x += cellSize + font.spacing;
        }
    }

    private void drawCaption(Graphics g)
    {
        // The caption sits to the right of the hangman sprite, one cell clear of it, and wraps
        // within the width left to the screen edge.
        int offsetX = cellStep() + cellSize + hangman.frameWidth(0) + cellSize;
        int offsetY = rowY(2 + canvas.grid.length);
        int maxW = 240 - offsetX - cellSize;
        int maxH = hangman.frameHeight(0);
        font.drawWrapped(g, canvas.message.toCharArray(), offsetX, offsetY, maxW, maxH, 6);
    }

    private void drawTimer(Graphics g)
    {
        int offsetX = cellStep() + cellSize;
        int offsetY = rowY(2 + canvas.grid.length);
        // Time since the last input drives the sprite animation, and canvas.misses picks which
        // frame shows.
        long elapsed = System.currentTimeMillis() - canvas.lastInputTime;
        hangman.draw(g,canvas.misses, elapsed, offsetX, offsetY, false);
    }

    private void drawCursorAt(Graphics g, int col, int row)
    {
        int offsetX, offsetY;
        if(row == 2)
        {
            // the third row is centred as wide as the first one
            offsetY = rowY(1) + font.height / 2 + 2;
            // Matches drawLetterGrid, which starts every row at the x of a row as long as row 0.
            // The cursor is placed at the centre of the glyph under (col,row).
            offsetX = (240 - canvas.grid[0].length * (cellSize + font.spacing)) / 2 + (cellSize + font.spacing) / 2 + (cellSize + font.spacing) * col + font.stringWidth(String.valueOf(canvas.grid[row][col]).toCharArray()) / 2;
        } else
        {
            offsetY = rowY(1) + font.height / 2 + 2;
            offsetX = (240 - canvas.grid[row].length * (cellSize + font.spacing)) / 2 + (cellSize + font.spacing) / 2 + (cellSize + font.spacing) * col + font.stringWidth(String.valueOf(canvas.grid[row][col]).toCharArray()) / 2;
        }
        
                
        // Both branches set the y of row 1, and the row offset is added here.
        int offsetY2 = offsetY + cellSize * row;
        hangman.draw(g, 10, System.currentTimeMillis(), offsetX, offsetY2, true);
    }

    private void drawLetterGrid(Graphics g)
    {
        int y = rowY(1);
        for(int row = 0; row < canvas.grid.length; row++)
        {
            // Every row starts at the x that centres row 0, so shorter rows line up with the first
            // row's left edge.
            int x = (240 - canvas.grid[0].length * (cellSize + font.spacing)) / 2 + (cellSize + font.spacing) / 2;
            for(int col = 0; col < canvas.grid[row].length; col++)
            {
                font.drawString(g, String.valueOf(canvas.grid[row][col]).toCharArray(), x, y,20);
                if(canvas.tried[row][col])
                {
                    int centerX = font.stringWidth(String.valueOf(canvas.grid[row][col]).toCharArray());
                    // Tried letters get sprite frame 9 drawn over the glyph centre.
                    hangman.draw(g, 9, 0L, x+centerX/2, y + font.height / 2+2, false);
                }
                x += cellSize + font.spacing;
            }

            y += cellSize;
        }
    }

    private static void setFullClip(Graphics g)
    {
        g.setClip(0, 0, 240, 320);
    }

    public final void drawLogo(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 320);
        logo.draw(g, 0, System.currentTimeMillis(), 120, 160, true);
    }

    private void drawCoverImage(Graphics g)
    {
        setFullClip(g);
        // Anchor 17 is Graphics.HCENTER|TOP, centred on x 120 with its top at coverY.
        g.drawImage(cover, 120, coverY, 17);
    }

    // white page with ruled lines and a margin line
    private void drawBackground(Graphics g)
    {
        setFullClip(g);
        g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xc6cacb);
        // Horizontal rules come every cellSize from y cellSize on, vertical rules from two cells
        // in, and the pink margin line is at one cell.
        int y = cellSize;
        for(int i = 0; i < gridRows; i++)
        {
            g.drawLine(0, y, 240, y);
            y += cellSize;
        }
        int x = cellSize * 2;
        for(int i = 0; i < gridCols; i++)
        {
            g.drawLine(x, 0, x, 320);
            x += cellSize;
        }
        g.setColor(0xf7aae2);
        g.drawLine(cellSize, 0, cellSize, 320);
    }

    public final void drawGame(Graphics g)
    {
        drawBackground(g);
        drawCoverImage(g);
        if(canvas.lastMenu == 9)
            ;
        drawBuddy(g);
        drawOptions(g);
    }

    public final void drawMessage(Graphics g, String text)
    {
        drawBackground(g);
        drawCoverImage(g);
        // Text starts midway between the cover's bottom row and the last grid row, then two rows
        // up. Example: cover bottom 160 with cell 16 gives (20-10)/2+10 = 15, and drawing is at
        // rowY(13).
        int baseRow = (gridRows - (coverY + cover.getHeight()) / cellSize) / 2 + (coverY + cover.getHeight()) / cellSize;
        int offsetY = rowY(baseRow - 2);
        int offsetX = font.height * 2;
        int width = 240 - font.height * 4;
        int height = 320;
        font.drawWrapped(g, text.toCharArray(), offsetX, offsetY, width, height,17);
    }

    public final void drawNotice(Graphics g, String text)
    {
        drawBackground(g);
        drawCoverImage(g);
        int baseRow = gridRows / 2 + 1;
        int offsetY = rowY(baseRow);
        int offsetX = font.height * 2;
        int width = 240 - font.height * 4;
        int height = 320;
        font.drawWrapped(g, text.toCharArray(), offsetX, offsetY, width, height,17);
    }

    private void drawBuddy(Graphics g)
    {
        setFullClip(g);
        int baseRow = gridRows - canvas.maxMenuCount - 2;
        // The buddy sprite is centred beside the bottom menu block, in the same rows drawOptions
        // uses.
        int offsetY = rowY(baseRow) + canvas.maxMenuCount * cellSize / 2;
        buddy.frameWidth(0);
        buddy.draw(g, 0, System.currentTimeMillis() - canvas.lastInputTime, 180, offsetY, true);
    }

    private void drawPointer(Graphics g, int x, int y)
    {
        // If centring on x would push the sprite past the left edge, it is placed at half its
        // width plus 5 instead.
        menuCursor.draw(g, 0, System.currentTimeMillis(),  (x - menuCursor.frameWidth(0) / 2 > 0)?x:( menuCursor.frameWidth(0) / 2) + 5, y, true);
    }

    private void drawOptions(Graphics g)
    {
        setFullClip(g);
        int x = cellStep() + cellSize;
        int baseRow = gridRows - canvas.maxMenuCount - 2;
        int offsetY;
        // Menu 9 adds a header line two rows above the usual start, and its items follow straight
        // after it.
        if(canvas.lastMenu == 9)
        {
            offsetY = rowY(baseRow - 2);
            font.drawString(g, canvas.strings[44].toCharArray(), x, offsetY, 20);
            offsetY += cellSize;
        } else
        {
            offsetY = rowY(baseRow);
        }
        for(int i = 0; i < canvas.menuCount; i++)
        {
            font.drawString(g, canvas.menuItems[i].toCharArray(), x, offsetY, 20);
            if(i == canvas.selectedIndex)
                drawPointer(g, x+font.stringWidth(canvas.menuItems[i].toCharArray())/2, offsetY + font.height / 2);
            offsetY += cellSize;
        }
    }

    /**
     * Top y of a grid row, kept one pixel under the spacing so glyphs sit just below the ruled
     * lines.
     */
    private int rowY(int row)
    {
        return row * cellSize + font.spacing - 1;
    }

    private int cellStep()
    {
        return cellSize + font.spacing;
    }

    public final void drawAcceptButton(Graphics g)
    {
        int offsetY = 318; 
        // The label is picked by canvas.selectedIndex, which must be 0 to 3 here. Anchor 36 is
        // LEFT|BOTTOM at y 318.
        font.drawString(g, acceptLabels[canvas.selectedIndex].toCharArray(), cellStep(), offsetY, 36);
        

    }

    public final void drawSoftKeys(Graphics g)
    {
        // Soft key values index strings from 12 on, and -1 hides that side; the right label is
        // anchored RIGHT|BOTTOM (40).
        if(canvas.leftSoftKey != -1)
        {
            font.drawString(g, canvas.strings[12 + canvas.leftSoftKey].toCharArray(), cellStep(), 318, 36);
        }
        if(canvas.rightSoftKey != -1)
        {
            font.drawString(g, canvas.strings[12 + canvas.rightSoftKey].toCharArray(), 240 - cellStep(), 318, 40);
        }
    }

    public final void drawProgressBar(Graphics g)
    {
        int w = 240 - cellStep() * 2;
        int h = font.height;
        int x = (240 - w) / 2;
        int y = rowY(gridRows / 2) - font.spacing / 2 + 1;
        drawBackground(g);
        
        setFullClip(g);
        g.setColor(0xffaadd);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(0x6e5ebe);
        // progressMax must be set above zero by resetProgress first. Example: w 204 and 3 of 6
        // loads give 3*202/6 = 101 pixels.
        g.fillRect(x + 1, y + 1, progress * (w - 2) / progressMax, h - 2);
        if(font != null && canvas.strings != null)
            {
              
            	font.drawString(g, canvas.strings[0].toCharArray(), 120, rowY(gridRows / 2 - 1), 17);
            }
    }

    public final void drawListTop(Graphics g)
    {
        int availHeight = 320 - (font.height + font.spacing) * 3;
        int offsetY = font.height + font.spacing * 2;
        drawBackground(g);
        // Visible lines are availHeight divided by the line step; maxScrollLine is the total minus
        // that and is negative when all text fits. Example: step 16 leaves 272 pixels, so 17 lines
        // show, and 30 lines give 13.
        canvas.maxScrollLine = canvas.textLines.length - availHeight / (font.height + font.spacing);
        font.drawScrollingText(g, canvas.strings[9].toCharArray(), canvas.textLines,offsetY,offsetY, 240, 20,canvas.scrollLine,availHeight / (font.height + font.spacing));
    }

    public final void drawListBottom(Graphics g)
    {
        // Reserves one fewer line than drawListTop and starts the text higher.
        int availHeight = 320 - (font.height + font.spacing) * 2;
        int offsetY = font.height + font.spacing - 4;
        drawBackground(g);
        canvas.maxScrollLine = canvas.textLines.length - availHeight / (font.height + font.spacing);
        font.drawScrollingText(g, canvas.strings[10].toCharArray(), canvas.textLines,offsetY,offsetY, 240, 20,canvas.scrollLine,availHeight / (font.height + font.spacing));
    }

    public final void drawText(Graphics g, String text)
    {
        int offsetY = rowY(gridRows / 2);
        drawBackground(g);
        font.drawWrapped(g, text.toCharArray(), 15, offsetY, 210, cellSize * 4,17);
    }

    public final void drawLetterChoices(Graphics g)
    {
        drawBackground(g);
        int offsetY = 160 + font.height;
        // Centres selectedLength cells across the screen, with letters on y 160 and underscores
        // one font height below.
        int x = (240 - HangmanCanvas.selectedLength * (cellSize + font.spacing)) / 2;
        int rowX = 0;
        int rowY = 0;
        for(int i = 0; i < HangmanCanvas.slots.length; i++)
        {
        	// slots hold flat indices into the letter grid
        	rowY = HangmanCanvas.slots[i]/canvas.grid[0].length;
        	// Example: with 9 letters per grid row, slot 20 maps to row 2, column 2.
        	rowX = HangmanCanvas.slots[i]-(rowY*canvas.grid[0].length);
            char letter = canvas.grid[rowY][rowX];
            font.drawString(g, String.valueOf(letter).toCharArray(), x,160, 20);
            font.drawString(g, String.valueOf('_').toCharArray(), x,offsetY, 20);
            if(HangmanCanvas.cursorSlot == i)
            {
                int cx = x + font.stringWidth(String.valueOf(letter).toCharArray()) / 2;
                // The sprite's frame 10 marks the slot under the cursor, at the same frame
                // drawCursorAt uses.
                int cy = 160 + (font.height + font.spacing) / 2 + font.height;
                hangman.draw(g, 10, System.currentTimeMillis(), cx, cy, true);
            }
            x += cellSize + font.spacing;
        }
    }

    public final void drawChoiceButtons(Graphics g)
    {
        int offsetY = rowY(gridRows / 2);
        int step = font.height + font.spacing;
        drawBackground(g);
        // The title sits three steps above the centre row, and each of the four options below it
        // gets a pointer when its index is selected.
        font.drawWrapped(g, canvas.strings[41].toCharArray(), 15, offsetY - step * 2 - step, 210, cellSize * 3,17);
        font.drawWrapped(g, canvas.strings[49].toCharArray(), 15, offsetY, 210, cellSize * 3,17);
        if(0 == canvas.selectedIndex)
        {
            drawPointer(g, 120, offsetY + font.height / 2);
        }
        offsetY += step;
        font.drawWrapped(g, canvas.strings[38].toCharArray(), 15, offsetY, 210, cellSize * 3,17);
        if(1 == canvas.selectedIndex)
        {
            drawPointer(g, 120 , offsetY + font.height / 2);
        }
        offsetY += step;
        font.drawWrapped(g, canvas.strings[39].toCharArray(), 15, offsetY, 210, cellSize * 3,17);
        if(2 == canvas.selectedIndex)
        {
            drawPointer(g, 120, offsetY + font.height / 2);
        }
        offsetY += step;
        font.drawWrapped(g, canvas.strings[40].toCharArray(), 15, offsetY, 210, cellSize * 3,17);
        if(3 == canvas.selectedIndex)
        {
            drawPointer(g, 120, offsetY + font.height / 2);
        }
    }

    public final void drawLanguageMenu(Graphics g, int sel)
    {
        drawBackground(g);
        // The prompt appears in the selected language, two line steps above the list at y 140, and
        // names follow 25 pixels apart.
        int promptY = 140 - (font.height + font.spacing) * 2;
        font.drawString(g, languagePrompt[sel].toCharArray(), 120, promptY,17);
        int y = 140;
        for(int j = 0; j < 4; j++)
        {
            // The clip is reset on each pass because drawPointer and font drawing may leave a
            // narrower clip.
            g.setClip(0, 0, 240, 320);
            if(j == sel)
            {
            	drawPointer(g, 120, y + font.height / 2);
            }
            font.stringWidth(languageNames[j].toCharArray());
            font.drawString(g, languageNames[j].toCharArray(), 120, y,17);
            
            y += 25;
        }

    }
}
