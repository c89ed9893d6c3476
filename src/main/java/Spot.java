/*
 * Runs a 9x9 digit-placement puzzle as a MIDlet. A background thread loads glyph and fill images
 * and restores the saved board and display settings from a record store. It then swaps the splash
 * canvas for the board canvas. Key and pointer input on the board edits cells and moves a cursor,
 * while list screens reached through the Menu and Back commands become action bits that
 * dispatchActions applies in a fixed order. An int mode with a one-step previousMode decides how
 * input and painting behave: 1 edits cells, 3 customizes the look, 4 browses levels and 5 ignores
 * keys. Levels are read from a resource of fixed-size records, and destroyApp writes the board
 * back as a packed byte record.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Spot
        extends MIDlet
        implements CommandListener, Runnable {

    /**
     * backCommand is also the trigger the splash canvas intercepts to load its image, so it is
     * never added to that canvas; run attaches it to the other screens.
     */
    private static final Command menuCommand = new Command("Menu", Command.ITEM, 1), backCommand = new Command("Back", Command.BACK, 2);

    // Action bits handled by dispatchActions
    private static final int CMD_LOCK_DEMO_OPTION = 0;
    /**
     * Each action is its own bit so one int can carry several, such as CMD_SHOW_BACKGROUND |
     * CMD_CHECK; dispatchActions tests them in its own order, not in this numeric order.
     */
    private static final int CMD_CHECK = 0x2;
    private static final int CMD_CLEAR = 0x4;
    private static final int CMD_CUSTOMIZE = 0x8;
    private static final int CMD_REFRESH = 0x10;
    private static final int CMD_BACK = 0x20;
    private static final int CMD_MENU = 0x40;
    private static final int CMD_SHOW_HELP = 0x80;
    private static final int CMD_SHOW_MENU = 0x100;
    private static final int CMD_SHOW_BACKGROUND = 0x200;
    private static final int CMD_BREAK = 0x400;
    private static final int CMD_SHOW_BREAK = 0x800;
    private static final int CMD_SHOW_LEVELS = 0x1000;
    private static final int CMD_LEVELS = 0x2000;
    private static final int CMD_SHOW_ABOUT = 0x4000;

    /**
     * Titles and bodies alternate, so entry 2k is the title and 2k+1 the body for helpMenu item k;
     * commandAction relies on helpMenu listing its items in the same order.
     */
    private static final String[] helpTexts = {
            "ABOUT", "Sudoku Spot - short version of Sudoku Suite\n"
            + "\u00a9 2005 by\nAlex Sample\n\n"
            + "For more information please visit: http://puzzles.example or contact me at "
            + "author@mail.example", "GAME HELP",
            "To play at Sudoku. (The levels have been generated from Sudoku Suite v2.0)\n\nKEYS\n- 1-9, edit\n"
            + "- 0, cancel\n- Joypad, move cursor\n\nPEN\n- Push cell, number increases", "CHECK HELP",
            "It writes x up the wrong numbers (this is a simple comparison "
            + "with the solution, while in Sudoku Suite the check is effected - more correctly - for according with "
            + "SUDOKU's rules)",
            "LEVELS HELP",
            "To select the level of difficulty. Are available twenty levels (For more schemes or "
            + "to generate them endless, you let get Sudoku Suite and have fun!)\n\nKEYS\n- Left Right, browse\n"
            + "- Fire, accept\n- other, return\n\nMENU\n- Accept, selects\n- items for browse\n- Break, escape",
            "CUSTOMIZE HELP",
            "To customize your Sudoku Spot\n\nKEYS\n- Up Down, browse items\n"
            + "- Left Right, alternatives\n- other, return\n\nMENU\n- some skins of deafult\n- Break, escape"};

    private static final List helpMenu
            = new List("HELP & ABOUT", List.IMPLICIT, new String[] {
                "About","Game", "Check", "Levels", "Customize"}, null);

    /**
     * commandAction matches the selected item by its label text, so an item renamed here without
     * changing the comparisons there falls through and does nothing.
     */
    private static final List schemeMenu
            = new List("SCHEME MENU", List.IMPLICIT, new String[] {
                "Levels", "Check", "Clear", "Customize", "Spot", "Help", "Exit"}, null);

    /**
     * The first four items correspond, in order, to skinPresets rows 0-3 through the loadSkin
     * calls in commandAction.
     */
    private static final List breakMenu
            = new List("BREAK MENU", List.IMPLICIT, new String[] {
                "Default skin", "Classic skin", "Wood skin", "Grey skin", "Break"}, null);

    /**
     * Shown from the Menu command while mode is 4; Last asks for level 99, which loadPuzzle clamps
     * to 19.
     */
    private static final List levelsMenu
            = new List("LEVELS MENU", List.IMPLICIT, new String[] {
                "Accept", "First", "Previous", "Next", "Last", "Show Solution", "Break"}, null);

    /**
     * Indexed by cell state 0-4. White has a special role: drawFill treats a white current color
     * as a request to paint the grid fill instead, so state-0 cells show the chosen grid color or
     * texture while other states show a solid color.
     */
    private static final int[] cellColors
            = new int[] {
                0xffffff, 0x80ff80, 0xff8080, 0xcccccc, 0x8080ff};

    /**
     * Highlight colors for the top-left edges of raised cells, indexed by cell state like
     * cellColors.
     */
    private static final int[] altCellColors
            = new int[] {
                0xffffff, 0xc0ffc0, 0xffc0c0, 0xffffff, 0xc0c0ff};
    /**
     * Shade colors for the bottom-right edges of raised cells and the top-left edges of sunken
     * ones, indexed by cell state.
     */
    private static final int[] lineColors
            = new int[] {
                0x000000, 0x003300, 0x330000, 0x333333, 0x000033};

    /**
     * Each row holds background fill index, grid fill index, cellStyle and frameColor, in the same
     * order as settingsData bytes 0-3. For example, row 0 uses fill 27, which is past the 19
     * palette colors and so tiles fillImages[8].
     */
    private static final byte[][] skinPresets
            = new byte[][] {
                new byte[] {27, 27, 4, 0}, new byte[] {0, 0, 0, 12}, new byte[] {27, 27, 0, 18}, new byte[] {6, 6, 4, 0}};

    private Alert alert;

    /**
     * One packed glyph entry per index, filled by loadTiles: width in bits 0-4, height in bits
     * 5-9, sheet x in bits 16-23 and sheet y in bits 24-31. Index 0 is drawn as the wrong-cell
     * mark, 255 for a filled cell whose digit is hidden, and glyphSetOffset plus 1-9 for digits.
     */
    private static final int[] tileTable = new int[256];

    private Image tileSheet;
    /**
     * Off-screen image holding the whole board; it persists between paints and is replaced only
     * when the board outgrows it.
     */
    private Image gridImage;
    /**
     * Last appearance fingerprint drawn for each cell of gridImage; a cell whose new fingerprint
     * matches is skipped. cellSize is always odd, so bit 24 of every fingerprint is set and the
     * initial zeros force each cell to be drawn on the first paint.
     */
    private int[][] prevGrid
            = new int[9][9];

    /**
     * Current digit 0-9 per cell, row j then column i; 0 means empty.
     */
    private final int[][] values = new int[9][9];
    /**
     * Per-cell state: 0 empty, 3 entered by the player, 4 given by the level; loadState can bring
     * back any 4-bit value. The state picks colors and decides which cells can be edited or
     * cleared.
     */
    private final int[][] cellStates = new int[9][9];
    /**
     * Set by Check and cleared by clearMarks at the end of each paint, so a mark is drawn on one
     * paint.
     */
    private final boolean[][] wrongFlags = new boolean[9][9];

    /**
     * Filled by loadPuzzle from the level resource: positive for given digits, the negated digit
     * for cells the player must fill.
     */
    private final int[][] solution = new int[9][9];

    /**
     * Selected cell as row * 9 + column, kept in 0-80 by the wrap in keyReleased.
     */
    private int cursor = 0;
    /**
     * Computed on each paint from the canvas size; pointerReleased reuses the last value to map
     * taps to cells.
     */
    private int cellSize = 0;
    /**
     * 1 edits the board, 3 customizes the look, 4 browses levels, 5 ignores keys; switchMode
     * changes it and remembers one previous value.
     */
    private int mode = 1;

    private RecordStore store;

    /**
     * -1 until run finds or creates the record; statsRecordId and settingsRecordId follow the same
     * convention.
     */
    private int gameRecordId = -1;

    /**
     * Ten 81-byte board slots followed by the cursor and level bytes; the calls here use slot 9 at
     * offset 729, with the cursor at 810 and the level at 811.
     */
    private final byte[] gameData = new byte[810 + 2];

    private int statsRecordId = -1;

    /**
     * run tells records apart by length, so this array, gameData and settingsData must keep three
     * different sizes.
     */
    private final byte[] statsData = new byte[4];
    private int settingsRecordId = -1;

    /**
     * Bytes 0-3 hold bgIndex, gridIndex, cellStyle and frameColor, rewritten on each customize
     * step or skin change.
     */
    private final byte[] settingsData = new byte[5];
    /**
     * Mode to return to when switchMode(-1) is called; it is reset to 0 on that return, so there
     * is a single level of history.
     */
    private int previousMode;

    /**
     * Texture tiles for fill indices 19-28; fill index n past the palette uses image n - 19.
     */
    private static final Image[] fillImages = new Image[10];

    /**
     * Fill indices 0-18 choose these colors directly; frameColor always indexes here.
     */
    private static final int[] palette = {
        0xffffff, 0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0xff00ff, 0xaaaaaa, 0xaa0000, 0x00aa00,
        0x0000aa, 0xaaaa00, 0xaa00aa, 0x555555, 0x550000, 0x005500,
        0x000055, 0x555500, 0x550055, 0x000000};

    /**
     * bgIndex and gridIndex range over 0-28 (palette, then images), cellStyle over 0-4 and
     * frameColor over 0-18; run clamps them and moveSelection wraps them.
     */
    private int bgIndex;
    private int gridIndex;
    private int cellStyle;
    private int frameColor;
    /**
     * Index into optionNames of the setting the customize keys change.
     */
    private int optionIndex = 0;

    /**
     * Order must match the cases in moveSelection: 0 sets both fills together, 1 the background, 2
     * the grid, 3 cellStyle, 4 frameColor.
     */
    private String[] optionNames = {
        "Background", "Screen Background", "Scheme Background", "3D", "Grid"};

    /**
     * When true, the next board paint shows a notice and clears the flag.
     */
    private boolean demoLocked = false;
    private String infoText = null;
    /**
     * Level 0-19, clamped by loadPuzzle and stored in gameData[811].
     */
    private int levelIndex = 0;
    private StringBuffer infoBuffer = new StringBuffer();
    /**
     * Splash screen shown by startApp while run loads resources.
     */
    private Canvas splashCanvas = new Canvas() {

        private Image splashImage;

        public final void paint(final Graphics g) {
            if (splashImage != null) {
                g.setColor(0x000000);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.drawImage(splashImage, getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
                g.setColor(0xffffff);
            }

            // Clearing the field after the first paint makes a later startApp skip the splash and
            // not start another loading thread.
            splashCanvas = null;
        }

        // Intercepts backCommand: instead of adding it, this loads the splash image, so the
        // constructor's addCommand call is what loads it. Any other command is added normally.
        public final void addCommand(final Command cmd) {
            if (cmd != backCommand) {
                super.addCommand(cmd);
                return;
            }

            try {
                // Canvases whose shorter side is at least 160 pixels get the larger image
                // resource; a failed load leaves splashImage null, and paint then draws nothing.
                final String imgUrl = Math.min(getWidth(), getHeight()) >= 160 ? "/e" : "/a";
                splashImage = Image.createImage(imgUrl);
            } catch (final IOException ex) {
            }
        }
    };
    /**
     * Board screen: paints the grid, cursor and messages, and turns key and pointer input into
     * cell edits and mode changes.
     */
    private Canvas boardCanvas =
            new Canvas() {

                public final void paint(final Graphics g) {
                    final int
                            width = getWidth(), height = getHeight(),
                            smallestDimension = width <= height ? width : height,
                            boardWidth, boardHeight;

                    cellSize = smallestDimension;
                    // Trims about size squared / 2048 as a margin: for a 176-pixel side, 176 * 176
                    // >> 11 = 15, leaving 161.
                    cellSize -= cellSize * cellSize >> 11;
                    // Nine cells share the space minus 3 pixels of gaps and border, minus one,
                    // then the result is forced odd: (161 - 3) / 9 - 1 = 16, and | 1 gives 17.
                    cellSize = (cellSize - 3) / 9 - 1 | 1;

                    // Nine cells, two one-pixel gaps between the 3x3 blocks and one closing frame
                    // line: a cellSize of 17 gives 156.
                    boardWidth = cellSize * 9 + 2 + 1;
                    boardHeight = boardWidth;

                    // The board is centered; pointerReleased recomputes the same origin to locate
                    // taps.
                    final int
                            fx = width - boardWidth >> 1,
                            fy = height - boardHeight >> 1;

                    // The image is rebuilt only when the board grows past it. Since cellSize is
                    // part of each fingerprint, that growth changes every fingerprint and every
                    // cell is redrawn into the new image.
                    if (gridImage == null
                            || gridImage.getWidth() < boardWidth
                            || gridImage.getHeight() < boardHeight) {
                        // Rounds the width minus 10 to the nearest multiple of 27 and adds 10
                        // back; the image takes whichever of this and the board size is larger.
                        // For example, a board of 170 gives 6 * 27 + 10 = 172.
                        final int m = 27,
                                u = (boardWidth - 10 + (m - 1) / 2) / m,
                                v = u * m + 10;

                        gridImage = Image.createImage(
                                v < boardWidth ? boardWidth : v, v < boardHeight ? boardHeight : v);
                    }

                    final Graphics rg = gridImage.getGraphics();

                    final int innerSize = cellSize - 1 - 2;
                    // Chooses one of four glyph sets by the space inside the cell: a cellSize of
                    // 17 leaves 14, giving offset 32, so digit 5 uses tile 37.
                    final int glyphSetOffset = innerSize < 10 ? 0 : innerSize < 14 ? 16 : innerSize < 18 ? 32 : 48;
                    // showAllDigits is false while playing (mode 1), in mode 5, and while
                    // customizing from play. Then only given (4) and user (3) digits are drawn, and
                    // any other filled cell shows tile 255 instead.
                    final boolean showAllDigits = !(mode == 1 || mode == 5
                            || mode == 3 && previousMode == 1);

                    for (int j = 0; j < 9; ++j) {
                        for (int i = 0; i < 9; ++i) {

                            // Fingerprint of everything that affects the cell's look; the cell is redrawn only when it changes
                            int hash = cellStates[j][i] == 0 ? gridIndex << 11 : cellStates[j][i] << 4;

                            // Fingerprint bits: state 0 puts gridIndex at bit 11 and other states
                            // put the state at bit 4. The low bits hold value + 1, or 0xb/0xc for
                            // hidden empty/filled cells, and 0x80 marks a wrong cell. cellStyle
                            // follows at bit 8, frameColor at bit 16 and cellSize at bit 24.
                            if (!showAllDigits && cellStates[j][i] != 4 && cellStates[j][i] != 3) {
                                hash |= values[j][i] == 0 ? 0xb : 0xc;
                            } else {
                                hash |= values[j][i] + 1;
                            }

                            if (wrongFlags[j][i]) {
                                hash |= 0x80;
                            }

                            hash |= cellStyle << 8;
                            hash |= frameColor << 16;
                            hash |= cellSize << 24;

                            if (prevGrid[j][i] == hash) {
                                continue;
                            }
                            prevGrid[j][i] = hash;

                            // The i / 3 term adds the one-pixel gap after each 3x3 block: column 4
                            // starts at 4 * cellSize + 1.
                            final int x = i * cellSize + (i / 3), y = j * cellSize + (j / 3);

                            rg.setClip(x, y, cellSize + 1, cellSize + 1);
                            // Only state 0 maps to white, which makes drawFill paint the grid
                            // fill; other states are painted in their solid color.
                            rg.setColor(cellColors[cellStates[j][i]]);
                            // Passing -fx, -fy aligns texture tiles to the screen origin, the same
                            // alignment the background uses, so a texture shared by both runs on
                            // unbroken across the board.
                            drawFill(rg, gridIndex, -fx, -fy, x + 1, y + 1, cellSize - 1, cellSize - 1);
                            
                            // cellStyle 1 raises filled cells, 2 raises filled cells and sinks
                            // empty ones, 3 raises every cell, 4 sinks only empty cells, and 0
                            // draws no edges.
                            if (cellStyle > 0) {
                                if (cellStyle == 3 || (cellStyle != 4 && values[j][i] > 0)) {
                                    rg.setColor(altCellColors[cellStates[j][i]]);
                                    rg.drawLine(x + 1, y + cellSize - 1, x + 1, y + 1);
                                    rg.drawLine(x + 1, y + 1, x + cellSize - 1, y + 1);
                                    rg.setColor(lineColors[cellStates[j][i]]);
                                    rg.drawLine(x + cellSize - 1, y + 1, x + cellSize - 1, y + cellSize - 1);
                                    rg.drawLine(x + cellSize - 1, y + cellSize - 1, x - 1, y + cellSize - 1);
                                } else if (cellStyle == 2 || (cellStyle == 4 && values[j][i] == 0)) {
                                    rg.setColor(lineColors[cellStates[j][i]]);
                                    rg.drawLine(x + 1, y + cellSize - 1, x + 1, y + 1);
                                    rg.drawLine(x + 1, y + 1, x + cellSize - 1, y + 1);
                                }
                            }
                            
                            // The frame is drawn after the fill so it stays on top; drawRect spans
                            // cellSize + 1 pixels, so neighbouring cells in a block share an edge
                            // line.
                            rg.setColor(palette[frameColor]);
                            rg.drawRect(x, y, cellSize, cellSize);

                            // While showAllDigits is false, a filled cell that is neither given
                            // nor entered by the player shows the tile at index 255 in place of
                            // its digit.
                            if (values[j][i] > 0) {
                                if (showAllDigits || cellStates[j][i] == 4 || cellStates[j][i] == 3) {
                                    drawCellDigit(rg, glyphSetOffset + values[j][i], x, y);
                                } else {
                                    drawCellDigit(rg, 255, x, y);
                                }
                            }

                            // Tile 0 is drawn over the digit as the wrong-cell mark.
                            if (wrongFlags[j][i]) {
                               drawCellDigit(rg, 0, x, y);
                            }
                        }
                    }

                    // White again hands the choice to drawFill, which paints bgIndex over the
                    // whole canvas before the cached board is copied on top.
                    g.setColor(0xffffff);
                    drawFill(g, bgIndex, 0, 0, 0, 0, width, height);

                    g.setClip(fx, fy, boardWidth, boardHeight);
                    g.drawImage(gridImage, fx, fy,
                            Graphics.LEFT | Graphics.TOP);
                    g.setClip(0, 0, width, height);

                    // The cursor is shown while editing and customizing. It is drawn on the
                    // screen, not into gridImage, so moving it never invalidates cached cells.
                    if (mode == 1 | mode == 3) {
                        final int
                                cx = fx + cursor % 9 * cellSize + cursor % 9 / 3,
                                cy = fy + cursor / 9 * cellSize + cursor / 9 / 3;

                        drawCursor(g, cx, cy, cellSize);
                    }

                    // demoLocked is reset here so the notice appears on a single paint; otherwise
                    // the customize option name, or in level browsing the summary built by
                    // setUpLevel, is shown.
                    if (demoLocked) {
                        drawMessage(g, width, height, "No in demo version");
                        demoLocked = false;
                    } else if (mode == 3) {
                        drawMessage(g, width, height, optionNames[optionIndex]);
                    } else if (mode == 4) {
                        drawMessage(g, width, height, infoText);
                    }

                    // Clearing after the board is drawn leaves marks visible until the next paint,
                    // which sees the changed fingerprints and redraws those cells unmarked.
                    clearMarks();
                }

                // Centers the glyph in the cell and clips to its rectangle, then draws the whole
                // sheet shifted by the glyph's sheet position, so only that glyph shows through
                // the clip.
                private void drawCellDigit(final Graphics g, final int tileIndex, final int x, final int y) {
                    final int
                            tile = tileTable[tileIndex],
                            fgWidth = tile & 31,
                            xSrc = tile >>> 16 & 255,
                            ySrc = tile >>> 24 & 255,
                            xDst = x + ((cellSize - fgWidth >> 1) + 1),
                            fgHeight = tile >>> 5 & 31,
                            yDst = y + ((cellSize - fgHeight >> 1) + 1);

                    // For a 9-pixel-wide glyph in a 17-pixel cell, xDst is x + ((17 - 9) >> 1) + 1
                    // = x + 5.
                    g.setClip(xDst, yDst, fgWidth, fgHeight);
                    g.drawImage(tileSheet, xDst - xSrc, yDst - ySrc,
                            Graphics.LEFT | Graphics.TOP);
                }

               // Keys act on release. Paths that break out of the switch end in repaint; unmapped
               // keys in mode 1 and every key in mode 5 return without one.
               public final void keyReleased(final int code) {
                    switch(mode) {
                    case 1:

                        // Digit keys write to the cursor cell unless it holds a given (state 4); 0
                        // empties it through setCellValue, which also drops any wrong mark.
                        if (code >= '0' && code <= '9') {
                            if (mode != 1
                                    || cellStates[cursor / 9][cursor % 9] != 4) {
                                setCellValue(cursor / 9, cursor % 9, code - '0');
                            }
                            break;
                        }

                        switch (mapKey(code)) {
                        case Canvas.DOWN: cursor += 9; break;
                        case Canvas.UP: cursor -= 9; break;
                        case Canvas.LEFT: --cursor; break;
                        case Canvas.RIGHT: ++cursor; break;
                        default: return;
                        }

                        // Adding 810 keeps the sum positive before the modulo, so moves wrap
                        // around the board: UP from cursor 3 gives -6, and 804 % 81 = 75, the same
                        // column on the last row; LEFT from 0 gives 80.
                        cursor = (cursor + 81 * 10) % 81;
                        
                    break;
                                                
                    // Up and down (step 1) pick an option, left and right (step 10) change its
                    // value; any other key leaves customizing.
                    case 3:

                        switch (mapKey(code)) {
                        case Canvas.DOWN: moveSelection(1); break;
                        case Canvas.UP: moveSelection(-1); break;
                        case Canvas.LEFT: moveSelection(-10); break;
                        case Canvas.RIGHT: moveSelection(10); break;
                        default: switchMode(-1);
                        }

                    break;
                        
                    // Left and right load the neighbouring level at once. Fire keeps it and
                    // returns to the previous mode, and any other key acts like Break and restores
                    // the board saved when browsing began.
                    case 4:

                        switch (mapKey(code)) {
                        
                        case Canvas.LEFT: --levelIndex; setUpLevel(false); break;
                        case Canvas.RIGHT: ++levelIndex; setUpLevel(false); break;
                        case Canvas.FIRE: switchMode(-1); break;
                        default: dispatchActions(CMD_BREAK);
                        }

                    break;

                    case 5 :
                    return;
                   }
                   repaint();
                }

                // A tap on the cursor cell edits it, and a tap on another board cell only moves
                // the cursor there. Taps outside the board change nothing but still repaint.
                public final void pointerReleased(final int px, final int py) {
                    
                if (mode == 5) {
                    return;
                }
                
                // Uses the same centered origin as paint, with the cellSize of the last paint.
                final int bx = px - (getWidth() - (cellSize * 9 + 3) >> 1),
                        by = py - (getHeight() - (cellSize * 9 + 3) >> 1);

                if (bx >= 0 && by >= 0) {
                        final int
                                bi = bx / cellSize,
                                bj = by / cellSize;

                        // Filters taps to the right of or below the board; negative offsets were
                        // filtered above.
                        if (bi < 9 && bj < 9) {
                            final int cell = bj * 9 + bi;
                            
                            int movedTo;
                            
                            // The first tap moves the cursor, a second tap on the same cell edits it
                            if(cursor != cell) {                                
                               cursor = cell;
                               movedTo = cell;
                            }
                            
                            else {
                                movedTo = -1;
                            }

                            // The switch runs only on a second tap (movedTo < 0). A first tap just
                            // moves the cursor.
                            switch (movedTo < 0 ? mode : -1) {
                            // In edit mode, cells below state 3 become 1, and player cells count
                            // up through 9 and back to 0, which empties them; givens are left
                            // alone. For example, a player 9 becomes (9 + 1) % 10 = 0.
                            case 1:
                                if (cellStates[bj][bi] < 3) {
                                    setCellValue(bj, bi, 1);
                                } else if (cellStates[bj][bi] != 4) {
                                    setCellValue(bj, bi, (values[bj][bi] + 1) % 10);
                                }
                                break;
                            }
                        }
                    }

                    repaint();
                }
    };


    /**
     * Triggers the splash canvas's addCommand override, which loads the splash image instead of
     * adding the command.
     */
    public Spot() {
        splashCanvas.addCommand(backCommand);
    }

    /**
     * splashCanvas is null after its first paint, so a start after the splash has been painted
     * neither shows it nor launches run again.
     */
    public final void startApp()
            throws MIDletStateChangeException {
        if (splashCanvas != null) {
            show(splashCanvas);
            new Thread(this).start();
        }
    }

    public final void pauseApp() {
    }

    /**
     * Empties cells below state 3, packs the board with cursor and level into slot 9 and writes
     * the game record before ending; Exit in the scheme menu also comes here.
     */
    public final void destroyApp(final boolean unconditional)
            throws MIDletStateChangeException {
        clearLowerStates(3);

        saveState(9);

        writeRecord(gameRecordId, gameData);

        notifyDestroyed();
    }


    /**
     * Reads the glyph table resource byte by byte and lays the glyphs out on the tile sheet in
     * rows, left to right, so each entry gains its sheet position.
     */
    private void loadTiles()
            throws IOException {
        InputStream is = null;

        try {
            is = getClass().getResourceAsStream("/c");

            tileSheet = Image.createImage("/b");

            // Each entry holds the glyph width in bits 0-4 and height in bits 5-9; bit 15 starts a new row.
            // The glyph's position in the sheet is packed into bits 16-23 (x) and 24-31 (y).
            for (int i = 0, rowY = 0,
                    x = 0, maxHeight = 0; i < tileTable.length; ++i) {
                // A zero first byte marks an index with no glyph and consumes one byte; that entry
                // stays 0.
                if ((tileTable[i] = is.read() & 255) == 0) {
                    continue;
                }

                // The second byte supplies the upper bits; bit 15 set means the glyph starts a new
                // row below the tallest glyph of the previous row.
                if (((tileTable[i] |= (is.read() & 255) << 8)
                        & 1 << 15) != 0) {
                    rowY += maxHeight;
                    x = 0;
                    maxHeight = 0;
                }

                // For example, after glyphs 7 and 8 pixels wide in a row at y 0, the next glyph in
                // that row gets x 15.
                tileTable[i] |= rowY << 24 | x << 16;

                maxHeight = Math.max(maxHeight, tileTable[i] >>> 5 & 31);
                x += tileTable[i] & 31;
            }
        } finally {
            try {
                is.close();
            } catch (final Exception ex) {
            }
        }
    }

    /**
     * Loads the ten texture tiles used for fill indices 19-28; a missing resource throws, which
     * ends run before the board is shown.
     */
    private static void loadFillImages()
            throws IOException {
        final String[] imgList = {
            "/0", "/1", "/2", "/3", "/4", "/5", "/6", "/7", "/8", "/9"};

        for (int i = 0; i < fillImages.length; ++i) {
            fillImages[i] = Image.createImage(imgList[i]);
        }
    }

    /**
     * Loading thread started by startApp. It loads resources, restores records and shows the
     * board, keeping the splash up for about two seconds at least. Any exception stops it after
     * printing the trace, leaving the splash displayed.
     */
    public final void run() {
        try {
            // Stored negated so adding the later time gives the elapsed milliseconds directly,
            // including the half-second sleep.
            final long startTime = -System.currentTimeMillis();

            try {
                Thread.sleep(500);
            } catch (final InterruptedException ex) {
            }

            loadTiles();

            loadFillImages();

            // The store is created if absent, so a first run starts empty and the records are
            // added below.
            store = RecordStore.openRecordStore("a4G45j6C", true);

            final RecordEnumeration rEnum
                    = store.enumerateRecords(null, null, false);

            // Records are told apart by their size
            while (rEnum.hasNextElement()) {
                final int recordId = rEnum.nextRecordId();
                // Sizes 4, 812 and 5 identify the statsData, gameData and settingsData records; if
                // two records share a size, the last one enumerated wins.
                if (store.getRecordSize(recordId) == statsData.length) {
                    store.getRecord(statsRecordId = recordId, statsData, 0);
                } else if (store.getRecordSize(recordId) == gameData.length) {
                    store.getRecord(gameRecordId = recordId, gameData, 0);
                } else if (store.getRecordSize(recordId) == settingsData.length) {
                    store.getRecord(settingsRecordId = recordId, settingsData, 0);
                }
            }

            // A fresh game record is all zeros, which loads as an empty board, cursor 0 and level
            // 0, so the empty-board check below then sets up level 0.
            if (gameRecordId < 0) {
                gameRecordId = writeRecord(-1, gameData);
            }

            if (statsRecordId < 0) {
                statsRecordId = writeRecord(-1, statsData);
            }

            // loadSkin runs while settingsRecordId is still -1, so it skips its own write and the
            // default skin is stored by the add that follows.
            if (settingsRecordId < 0) {
                loadSkin(0);
                settingsRecordId = writeRecord(-1, settingsData);
            }

            // Stored bytes are clamped into range because they index palette and fillImages when
            // painting.
            bgIndex = settingsData[0];
            bgIndex = bgIndex < 0 ? 0 : bgIndex
                    >= fillImages.length + palette.length
                    ? fillImages.length + palette.length - 1 : bgIndex;
            gridIndex = settingsData[1];
            gridIndex = gridIndex < 0 ? 0 : gridIndex
                    >= fillImages.length + palette.length
                    ? fillImages.length + palette.length - 1 : gridIndex;
            cellStyle = settingsData[2];
            cellStyle = cellStyle < 0 ? 0 : cellStyle >= 5 ? 4 : cellStyle;
            frameColor = settingsData[3];
            frameColor = frameColor < 0 ? 0 : frameColor
                    >= palette.length ? palette.length - 1 : frameColor;

            // Commands are attached here, but the listeners that act on them are set further down,
            // after the splash wait.
            boardCanvas.addCommand(menuCommand);
            schemeMenu.addCommand(backCommand);
            helpMenu.addCommand(backCommand);
            breakMenu.addCommand(backCommand);
            levelsMenu.addCommand(backCommand);

            // Restores the board in slot 9 together with its cursor and level.
            loadState(9);

            // An empty saved board loads the current level
            scan:
            for (int i = 0; i < 9; ++i) {
                for (int j = 0; j < 9; ++j) {
                    if (values[i][j] != 0) {
                        break scan;
                    }

                    if (i == 8 && j == 8) {
                        cursor = 0;
                        setUpLevel(false);
                    }
                }
            }

            // Waits out the rest of two seconds counted from startTime.
            final long elapsed = startTime + System.currentTimeMillis();
            if (elapsed < 2000) {
                Thread.sleep(2000 - elapsed);
            }

            boardCanvas.setCommandListener(this);
            schemeMenu.setCommandListener(this);
            helpMenu.setCommandListener(this);
            breakMenu.setCommandListener(this);
            levelsMenu.setCommandListener(this);

            mode = 1;
            show(boardCanvas);

        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Maps the Menu and Back commands and list selections to action bits. Help items and Exit are
     * handled directly, and unmatched labels and other commands do nothing.
     */
    public final void commandAction(final Command cmd, final Displayable d) {
        int returnValue = 0;

        if (cmd == menuCommand) {
            returnValue = CMD_MENU;
        } else if (cmd == backCommand) {
            returnValue = CMD_BACK;
        } else if (cmd == List.SELECT_COMMAND && d != null && d instanceof List) {
            final int selectedIndex
                    = ((List) d).getSelectedIndex();
            // With no selection, dispatching 0 triggers no action.
            if (selectedIndex < 0) {
                dispatchActions(returnValue);
                return;
            }

            final String selectedOption
                    = ((List) d).getString(selectedIndex);

            if (selectedOption == "Exit") {
                try {
                    destroyApp(false);
                } catch (final MIDletStateChangeException ex) {
                }
                return;
            }

            // Item k shows helpTexts[2k] as the title and [2k+1] as the text: Check (k = 2) uses
            // entries 4 and 5.
            if (d == helpMenu) {
                showMessage(helpTexts[selectedIndex << 1],
                        helpTexts[(selectedIndex << 1) + 1], false);
                return;
            }

            if (selectedOption == "Back") {
                returnValue = CMD_BACK;
            } else if (selectedOption == "Clear") {
                returnValue = CMD_SHOW_BACKGROUND | CMD_CLEAR;
            } else if (selectedOption == "Help") {
                returnValue = CMD_SHOW_HELP;
            } else if (selectedOption == "Customize") {
                returnValue = CMD_SHOW_BACKGROUND | CMD_CUSTOMIZE;
            } else if (selectedOption == "Check") {
                returnValue = CMD_SHOW_BACKGROUND | CMD_CHECK;
            } else if (selectedOption == "Break") {
                returnValue = CMD_BREAK | CMD_BACK;
            } else if (selectedOption == "Default skin") {
                returnValue = CMD_SHOW_BACKGROUND;
                loadSkin(0);
            } else if (selectedOption == "Classic skin") {
                returnValue = CMD_SHOW_BACKGROUND;
                loadSkin(1);
            } else if (selectedOption == "Wood skin") {
                returnValue = CMD_SHOW_BACKGROUND;
                loadSkin(2);
            } else if (selectedOption == "Grey skin") {
                returnValue = CMD_SHOW_BACKGROUND;
                loadSkin(3);
            } else if (selectedOption == "Levels") {
                // The board is saved to slot 9 first so Break can restore it after browsing has
                // replaced it; then the current level is loaded for preview.
                returnValue = CMD_LEVELS | CMD_SHOW_BACKGROUND;
                saveState(9);
                switchMode(4);
                setUpLevel(false);
            } else if (selectedOption == "Accept") {
                returnValue = CMD_SHOW_BACKGROUND;
                switchMode(-1);
            } else if (selectedOption == "First") {
                returnValue = CMD_SHOW_BACKGROUND;
                levelIndex = 0;
                setUpLevel(false);
            } else if (selectedOption == "Previous") {
                returnValue = CMD_SHOW_BACKGROUND;
                --levelIndex;
                setUpLevel(false);
            } else if (selectedOption == "Next") {
                returnValue = CMD_SHOW_BACKGROUND;
                ++levelIndex;
                setUpLevel(false);
            } else if (selectedOption == "Last") {
                returnValue = CMD_SHOW_BACKGROUND;
                // loadPuzzle clamps 99 to the last level, 19.
                levelIndex = 99;
                setUpLevel(false);
            } else if (selectedOption == "Show Solution") {
                returnValue = CMD_SHOW_BACKGROUND;
                // Fills the hidden cells with their solution digits as player entries (state 3).
                setUpLevel(true);
            } else if (selectedOption == "Spot") {
                returnValue = CMD_SHOW_ABOUT;
            } else {
                return;
            }
        } else {
            return;
        }

        dispatchActions(returnValue);
    }

    /**
     * Expands Menu and Back into the screen to show, then applies state changes before switching
     * screens. The shown screen is the last show call reached, so when CMD_SHOW_BACKGROUND is set
     * together with another screen bit, the board wins.
     */
    private void dispatchActions(int commandId) {
        if ((commandId & CMD_LOCK_DEMO_OPTION) != 0) {
            demoLocked = true;
            commandId = CMD_SHOW_BACKGROUND;
        }

        if ((commandId & (CMD_BACK | CMD_MENU))
                != 0) {
            Display.getDisplay(this).getCurrent();
        }

        // Menu opens the list that fits the mode: the skin list while customizing, the level list
        // while browsing, the scheme menu otherwise.
        if ((commandId & CMD_MENU)
                != 0) {
            if (mode == 3) {
                commandId |= CMD_SHOW_BREAK;
            } else if (mode == 4) {
                commandId |= CMD_SHOW_LEVELS;
            } else {
                commandId |= CMD_SHOW_MENU;
            }
        }

        if ((commandId & CMD_BACK)
                != 0) {
            commandId |= CMD_SHOW_BACKGROUND;
        }

        // In level browsing, the previewed level is dropped by reloading slot 9 before
        // switchMode(-1) returns to the earlier mode, so this check must come before the mode
        // switch.
        if ((commandId & CMD_BREAK)
                != 0) {
            if (mode == 4) {
                loadState(9);
            }
            switchMode(-1);
        }

        // Clear empties every cell below state 4, so player entries go and givens stay.
        if ((commandId & CMD_CLEAR)
                != 0) {
            clearLowerStates(4);
        }

        if ((commandId & CMD_CHECK) != 0) {
            markWrongCells();
        }

        // Entering mode 3 from play records mode 1, which keeps hidden digits hidden while
        // customizing.
        if ((commandId & CMD_CUSTOMIZE) != 0) {
            switchMode(3);
        }

        if ((commandId & CMD_SHOW_ABOUT) != 0) {
            showAbout();
        }

        if ((commandId & CMD_SHOW_MENU) != 0) {
            show(schemeMenu);
        }

        if ((commandId & CMD_SHOW_HELP) != 0) {
            show(helpMenu);
        }

        if ((commandId & CMD_SHOW_BREAK) != 0) {
            show(breakMenu);
        }

        if ((commandId & CMD_SHOW_LEVELS) != 0) {
            show(levelsMenu);
        }

        if ((commandId & CMD_SHOW_BACKGROUND) != 0) {
            show(boardCanvas);
        }

        if ((commandId & CMD_REFRESH) != 0) {
            boardCanvas.repaint();
        }
    }

    /**
     * Draws one black and two red rectangles around the cell at (x, y), directly on the screen
     * graphics.
     */
    private static void drawCursor(final Graphics g, final int x,
            final int y, final int size) {
        g.setColor(0x000000);
        g.drawRect(x, y, size + 2, size + 2);
        g.setColor(0xff0000);
        g.drawRect(x - 1, y - 1, size + 1, size + 1);
        g.drawRect(x - 2, y - 2, size + 3, size + 3);
    }

    /**
     * getGameAction rejects key codes that are not valid; those map to 0, which no switch case
     * matches.
     */
    private int mapKey(final int keyCode) {
        try {
            return boardCanvas.getGameAction(keyCode);
        } catch (final IllegalArgumentException ex) {
        }
        return 0;
    }

    // Fills with a palette color, or tiles an image aligned to (dx, dy) when the index is past the palette
    private static void drawFill(final Graphics g, final int fillIndex,
            final int dx, final int dy, final int x, final int y, final int w, final int h) {
        // Any color other than white is filled as set. White means "use fillIndex": 0..18 is a
        // palette color and 19 and up tiles fillImages[fillIndex - 19].
        if (g.getColor() == 0xffffff) {
            // Indices past the palette tile an image. startX and startY step back to the last tile
            // edge at or before the area, counted from (dx, dy).
            if (fillIndex >= palette.length) {
                final int imageIndex = fillIndex - palette.length;
                // For dx = -10, x = 1 and a 32-pixel tile, startX = -10 + 11 / 32 * 32 = -10, so
                // tiles go at -10, 22, 54 and so on until they pass x + w.
                final int
                        bw = fillImages[imageIndex].getWidth(),
                        endX = w + x, startX = dx + (x - dx) / bw * bw,
                        bh = fillImages[imageIndex].getHeight(),
                        endY = h + y, startY = dy + (y - dy) / bh * bh;
                
                for (int tileY = startY; tileY < endY; tileY += bh) {
                    for (int tileX = startX; tileX < endX; tileX += bw) {
                        g.drawImage(fillImages[imageIndex], tileX, tileY,
                                Graphics.LEFT | Graphics.TOP);
                    }
                }
                return;
            }

            // Indices 0-18 pick a solid palette color for the fillRect below.
            g.setColor(palette[fillIndex]);
        }

        g.fillRect(x, y, w, h);
    }

    /**
     * Draws s centered on a black box four pixels wider than the text on each side, with its
     * baseline one ascent below the vertical middle.
     */
    private static void drawMessage(final Graphics g,
            final int width, final int height, final String s) {
        final int
                w = g.getFont().stringWidth(s) + 8,
                h = g.getFont().getHeight(),
                x = width >> 1, d = g.getFont().getBaselinePosition(),
                y = (height >> 1) + d;

        g.setColor(0x000000);
        g.fillRect(x - (w >> 1), y - d - 1, w, h + 2);

        g.setColor(0xffffff);
        g.drawString(s, x, y, Graphics.HCENTER | Graphics.BASELINE);
    }

    // A step of 1 browses the options; any other step changes the selected option's value
    private void moveSelection(int direction) {
        if (direction == 1 || direction == -1) {
            optionIndex = (optionIndex + optionNames.length + direction) % optionNames.length;
            return;
        }

        // Only the sign of a value step matters, so left and right move one entry.
        direction = direction > 0 ? 1 : -1;

        switch (optionIndex) {
        case 0: {
            // Both fills wrap over 29 entries starting from gridIndex: 28 + 1 gives (28 + 1 + 29)
            // % 29 = 0.
            final int next = (gridIndex + direction + (fillImages.length + palette.length)) % (fillImages.length + palette.length);
            gridIndex = next;
            bgIndex = next;
            settingsData[0] = settingsData[1] = (byte) next;
            break;
        }
        case 1:
            settingsData[0] = (byte)(bgIndex = (bgIndex + direction + (fillImages.length + palette.length)) % (fillImages.length + palette.length));
            break;
        case 2:
            settingsData[1] = (byte)(gridIndex = (gridIndex + direction + (fillImages.length + palette.length)) % (fillImages.length + palette.length));
            break;
        case 3:
            settingsData[2] = (byte)(cellStyle = (cellStyle + direction + 5) % 5);
            break;
        case 4:
            settingsData[3] = (byte)(frameColor = (frameColor + direction + palette.length) % palette.length);
            break;     
        }
        

        // Each change is written to the settings record at once.
        writeRecord(settingsRecordId, settingsData);
    }

    /**
     * Copies a preset into settingsData and the live fields; the write is skipped while the record
     * does not exist yet.
     */
    private void loadSkin(final int index) {
        for (int i = 0; i < 4; ++i) {
            settingsData[i] = skinPresets[index][i];
        }

        bgIndex = settingsData[0];
        gridIndex = settingsData[1];
        cellStyle = settingsData[2];
        frameColor = settingsData[3];

        if (settingsRecordId >= 0) {
            writeRecord(settingsRecordId, settingsData);
        }

        boardCanvas.repaint();
    }

    private void setCellValue(int j, int i, final int value) {
        setUserValue(j, i, value);
    }

    /**
     * In edit mode a nonzero value becomes a player entry (state 3); otherwise storeCell derives
     * the state from the value.
     */
    private void setUserValue(final int j, final int i, final int value) {
        storeCell(j, i, value, mode == 1 && value != 0 ? 3 : -1);
    }

    private void storeCell(final int j, final int i, final int value, final int state) {
        values[j][i] = value;
        // Without an explicit state, 0 gives an empty cell and any other value a given (state 4);
        // the wrong mark is dropped either way.
        cellStates[j][i] = state != -1 ? state : value == 0 ? 0 : 4;
        wrongFlags[j][i] = false;
    }

    // Each cell is stored as value + (state << 4); slot 9 also keeps the cursor and level
    private void saveState(final int dst) {
        if (dst == 9) {
            gameData[810] = (byte) cursor;
            gameData[811] = (byte) levelIndex;
        }

        // Slot dst starts at dst * 81. Each byte packs the value in the low nibble and the state
        // in the high one, so a given 7 is 7 + (4 << 4) = 71.
        final int o = dst * 81;
        for (int j = 0; j < 9; ++j) {
            for (int i = 0; i < 9; ++i) {
                gameData[o+j*9+i] = (byte)(values[j][i] + (cellStates[j][i] << 4));
            }
        }
    }

    /**
     * Reverses saveState, unpacking slot src into values and cellStates, plus cursor and level for
     * slot 9.
     */
    private void loadState(final int src) {
        if (src == 9) {
            // Adding a multiple of the modulus keeps byte values non-negative: a zero record gives
            // cursor 0 and level 0, and any stored level folds into 0-19.
            cursor = (gameData[810] + 810) % 81;
            levelIndex = (gameData[811] + 200) % 20;
        }

        final int o = src * 81;
        for (int i = 0; i < 81; ++i) {
            // The masks split the packed byte, so 71 gives value 7 and state 4.
            values[i / 9][i % 9] = gameData[o + i] & 15;
            cellStates[i / 9][i % 9] = (gameData[o + i] >> 4) & 15;
        }
    }

    /**
     * Adds a record when recordId is negative and returns the new id, otherwise overwrites the
     * record; on failure it prints the trace and returns the id it was given.
     */
    private int writeRecord(int recordId, final byte[] data) {
        try {
            if (recordId < 0) {
                recordId = store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(recordId, data, 0, data.length);
            }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
        return recordId;
    }

    // Each level takes 84 bytes: a three-digit rating, then 81 cells where digits are given
    // values and letters are hidden ones, stored negated
    private int loadPuzzle() {
        // Out-of-range indices from the level keys and menu are clamped, so Previous at 0 stays at
        // 0 and Last (99) becomes 19.
        if (levelIndex < 0) {
            levelIndex = 0;
        } else if (levelIndex > 19) {
            levelIndex = 19;
        }

        InputStream is = null;
        int difficulty = -1;
        try {
            is = getClass().getResourceAsStream("/d");

            // skip can stop short, so it repeats until the level's offset is reached, at 84 bytes
            // per level: level 3 starts at byte 252.
            for (int toSkip = levelIndex * 84; toSkip > 0;) {
                toSkip -= is.skip(toSkip);
            }

            difficulty = 0;
            // Three ASCII digits give the rating, for example 2, 4, 5 read as 245.
            for (int i = 0; i < 3; ++i) {
                difficulty = difficulty * 10
                        + (char) (is.read() - '0');
            }

            for (int i = 0; i < 81; ++i) {
                final int v = is.read();
                // Codes above 64 become negative: 'A' (65) gives -1 and 'I' gives -9; digits give
                // their own value.
                solution[i / 9][i % 9]
                        = (v > 64 ? 64 - v : v - '0');
            }
        } catch (final Exception ex) {
            // Any read failure reports -1, and callers then change no cell.
            difficulty = -1;
        } finally {
            try {
                is.close();
            } catch (final Exception ex) {
            }
        }

        return difficulty;
    }

    /**
     * Loads the level at levelIndex onto the board and builds the summary line shown while
     * browsing levels. With solve, hidden cells get their digits as player entries instead of
     * being emptied.
     */
    private void setUpLevel(final boolean solve) {
        final int difficulty = loadPuzzle();
        if (difficulty < 0) {
            return;
        }

        for (int i = 0; i < 9; ++i) {
            for (int j = 0; j < 9; ++j) {
                if (solution[i][j] > 0) {
                    storeCell(i, j, solution[i][j], 4);
                } else if (!solve) {
                    setUserValue(i, j, 0);
                } else {
                    storeCell(i, j, -solution[i][j], 3);
                }
            }
        }

        infoBuffer.setLength(0);
        appendNumber(infoBuffer, levelIndex + 1);
        infoBuffer.append(" - ");
        // Ratings below 231 read HARD and below 323 MIDDLE; 323 and up read EASY.
        infoBuffer.append(difficulty < 231 ? "HARD" : difficulty < 323 ? "MIDDLE" : "EASY");
        infoBuffer.append(" (");
        // Rounded rating * 100 / 1024: rating 245 gives (24500 + 512) >>> 10 = 24, so for
        // levelIndex 3 the line reads 4 - MIDDLE (24%).
        appendNumber(infoBuffer, (difficulty * 100 + 512) >>> 10);
        infoBuffer.append("%)");
        infoText = infoBuffer.toString();
    }

    /**
     * Reloads the current level's solution and flags each filled cell whose digit differs from it;
     * empty cells and matching ones end unflagged. Nothing changes if the level cannot be read.
     */
    private void markWrongCells() {
        if (loadPuzzle() < 0) {
            return;
        }

        for (int i = 0; i < 9; ++i) {
            for (int j = 0; j < 9; ++j) {
                wrongFlags[i][j] = values[i][j] != 0
                        && Math.abs(solution[i][j])
                        - values[i][j] != 0;
            }
        }
    }

    private void clearMarks() {

        for (int i = 0; i < 9; ++i) {
            for (int j = 0; j < 9; ++j) {
                wrongFlags[i][j] = false;
            }
        }
    }

    private void show(final Displayable screen) {
        Display.getDisplay(this).setCurrent(screen);
    }

    private void showAlert(final Alert a, final Displayable next) {
        Display.getDisplay(this).setCurrent(a, next);
    }

    private void showMessage(final String title, final String msg,
            final boolean info) {
        showMessageOn(title, msg, info, null);
    }

    /**
     * Reuses one alert that stays until dismissed. With no next screen, setCurrent(alert) returns
     * to the screen shown before it, so help text goes back to the help list.
     */
    private void showMessageOn(final String title, final String msg,
            final boolean info, final Displayable next) {
        if (alert == null) {
            alert = new Alert(title);

            alert.setTimeout(Alert.FOREVER);
        } else {
            alert.setTitle(title);
        }

        alert.setString(msg);
        // Only the info case sets an alert type; help text shows with none.
        alert.setType(info ? AlertType.INFO : null);

        if (next == null) {
            show(alert);
        } else {
            showAlert(alert, next);
        }
    }

    /**
     * Empties every cell whose state is below threshold. A threshold of 0 is first replaced by the
     * level above the lowest state among filled cells under 4: lowest 0-2 gives 3, lowest 3 gives
     * 4, and with no such cell it stays 4, then becomes 5 and clears every cell.
     */
    private void clearLowerStates(int threshold) {
        if (threshold == 0) {
            threshold = 4;

            for (int i = 0; i < 9; ++i) {
                for (int j = 0; j < 9; ++j) {
                    if (values[i][j] == 0
                            || cellStates[i][j] >= threshold) {
                        continue;
                    }
                    
                    threshold = cellStates[i][j];
                }
            }

            threshold = (threshold == 0
                    || threshold == 1
                    || threshold == 2)
                    ? 3 : threshold == 3
                    ? 4 : threshold
                    == 4 ? 5 : threshold;
        }

        for (int i = 0; i < 9; ++i) {
            for (int j = 0; j < 9; ++j) {
                if (cellStates[i][j] < threshold) {
                    setUserValue(i, j, 0);
                }
            }
        }
    }

    /**
     * A negative argument returns to previousMode and clears it; any other value becomes the mode
     * and stores the old one.
     */
    private void switchMode(int newMode) {
        if (newMode < 0) {
            mode = previousMode;
            previousMode = 0;
            return;
        }

        previousMode = mode;
        mode = newMode;
    }

    /**
     * Inserts each digit where the number started, so each higher digit lands in front of the
     * lower ones: 12 inserts 2, then 1, giving 12. Zero writes a single 0.
     */
    private static void appendNumber(final StringBuffer sb, int n) {
        for (int cp = sb.length(); ;) {
            sb.insert(cp, (char) ((n % 10) + '0'));
            if ((n /= 10) <= 0) {
                break;
            }
        }
    }

    /**
     * Shows the about text over the board and returns to the board when dismissed.
     */
    private void showAbout() {
        final String msg
                = "With Sudoku Suite v2.0 you can play, to edit and generate to endless levels.\n\n"
                + "Sudoku Suite v2.0 can generate symmetrical SUDOKU's schemes!\n\n"
                + "Change now to Sudoku Suite and have fun!\n\n"
                + "Visit http://puzzles.example for more informations";
        showMessageOn("SPOT", msg, true, boardCanvas);
    }
}
