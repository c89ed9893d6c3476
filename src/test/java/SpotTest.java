/*
 * Each test starts the Spot MIDlet through Phone in the headless emulator and drives it the way a
 * player would, with joypad and keypad keys, pen taps, and menu() followed by choose() to pick a
 * menu entry. It then checks the outcome by reading the MIDlet's private fields, such as cursor,
 * mode, values and cellStates, and by reading its record store bytes. The tests in the first group
 * cover one job each, and the tests after the marker check the data those jobs rely on. The tests
 * share only the two cell-state constants and the helper that checks a fresh board.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

import org.microemu.MIDletBridge;

/** One test a job of the Spot MIDlet, each run in MicroEmulator's headless phone, then the rules that they rest on. */
public class SpotTest {

    /**
     * These are the cellStates values the MIDlet uses for a given cell and for a digit the player
     * wrote; an empty cell has state 0. The exit test shows the state is stored in the high nibble
     * of a saved cell byte.
     */
    private static final int GIVEN = 4, USER = 3;

    /**
     * A solution entry above zero marks a given cell, and a negative entry marks a hidden one. So
     * on a fresh or cleared board, a given cell holds its digit with state GIVEN, and a hidden
     * cell holds 0 with state 0.
     */
    private static void assertOnlyTheGivens(final Phone phone) throws Exception {
        for (int cell = 0; cell < 81; ++cell) {
            final int digit = phone.solution(cell);
            assertEquals("cell " + cell, digit > 0 ? digit : 0, phone.value(cell));
            assertEquals("cell " + cell, digit > 0 ? GIVEN : 0, phone.state(cell));
        }
    }

    @Test
    public void startShowsTheSplashThenLevelOneWithTheCursorOnTheFirstCellAtAnyScreenSize() throws Exception {
        final Phone phone = Phone.start();

        // firstScreen is the first screen that Phone saw while waiting. It must be a Canvas other
        // than the board, which is the splash, and splashCanvas is null once the splash has been
        // shown.
        assertTrue(phone.firstScreen instanceof Canvas);
        assertNotSame(phone.get("boardCanvas"), phone.firstScreen);
        assertNull("the splash was painted", phone.get("splashCanvas"));
        assertEquals(0, phone.get("cursor"));
        // Mode 1 is play on the board; the other tests show mode 3 for Customize and mode 4 for
        // browsing Levels.
        assertEquals(1, phone.get("mode"));
        assertTrue((String) phone.get("infoText"), ((String) phone.get("infoText")).startsWith("1 - EASY ("));
        assertOnlyTheGivens(phone);

        // A new screen size draws every cell again at the new cell size, larger and then smaller.
        int last = 80;
        // This walks back from cell 80 to the last cell that has a given, so the sampled pixel has
        // a known colour, the one for GIVEN.
        while (phone.solution(last) <= 0) {
            --last;
        }
        for (final int side : new int[] {240, 176}) {
            phone.resize(side, side);
            // The pixel offset adds one extra pixel at each box border (col / 3) and 2 more to
            // land inside the cell. For example, cell 80 with a cell size of 24 gives 8 * 24 + 2 +
            // 2 = 196.
            final int size = (Integer) phone.get("cellSize"), col = last % 9, row = last / 9, pixel[] = new int[1];
            ((Image) phone.get("gridImage")).getRGB(pixel, 0, 1,
                    col * size + col / 3 + 2, row * size + row / 3 + 2, 1, 1);
            // getRGB returns ARGB, so the mask drops the alpha before comparing with the colour
            // for the GIVEN state.
            assertEquals("side " + side, ((int[]) phone.get("cellColors"))[GIVEN], pixel[0] & 0xffffff);
        }
    }

    @Test
    public void keypadWritesAndEmptiesCellsAndTheJoypadWrapsTheCursor() throws Exception {
        final Phone phone = Phone.start();
        final int first = phone.hidden(0), second = phone.hidden(1), given = phone.given(0);

        // The cursor wraps across the whole board: LEFT from 0 goes to 80, DOWN from 80 goes to
        // column 8 at the top, UP goes back, and RIGHT from 80 goes to 0.
        phone.joypad(Canvas.LEFT);
        assertEquals(80, phone.get("cursor"));
        phone.joypad(Canvas.DOWN);
        assertEquals(8, phone.get("cursor"));
        phone.joypad(Canvas.UP);
        assertEquals(80, phone.get("cursor"));
        phone.joypad(Canvas.RIGHT);
        assertEquals(0, phone.get("cursor"));

        for (int i = 0; i < first; ++i) {
            phone.joypad(Canvas.RIGHT);
        }
        // A digit key fills the cursor cell with state USER, and '0' empties it back to state 0.
        phone.key('5');
        assertEquals(5, phone.value(first));
        assertEquals(USER, phone.state(first));
        phone.key('0');
        assertEquals(0, phone.value(first));
        assertEquals(0, phone.state(first));

        for (int i = first; i < second; ++i) {
            phone.joypad(Canvas.RIGHT);
        }
        phone.key('9');
        assertEquals(9, phone.value(second));

        // The modulo lets the walk wrap past cell 80, because the first given may lie before the
        // second hidden cell.
        for (int i = second; i != given; i = (i + 1) % 81) {
            phone.joypad(Canvas.RIGHT);
        }
        final int digit = phone.value(given);
        // The key pressed is always a digit other than the given's own, so an unchanged value
        // shows that givens ignore the keypad.
        phone.key(digit == 7 ? '8' : '7');
        assertEquals(digit, phone.value(given));
        assertEquals(GIVEN, phone.state(given));
    }

    @Test
    public void penMovesTheCursorThenCountsTheDigitUp() throws Exception {
        final Phone phone = Phone.start();
        final int cell = phone.hidden(1), given = phone.given(1), digit = phone.value(given);

        // The first tap only moves the cursor. Each later tap on the cursor cell counts its digit
        // up by one, from 0 to 1 to 2.
        phone.tap(cell);
        assertEquals(cell, phone.get("cursor"));
        assertEquals(0, phone.value(cell));
        phone.tap(cell);
        assertEquals(1, phone.value(cell));
        assertEquals(USER, phone.state(cell));
        phone.tap(cell);
        assertEquals(2, phone.value(cell));

        // A given cell takes the cursor, but the second tap does not change its digit or state.
        phone.tap(given);
        phone.tap(given);
        assertEquals(given, phone.get("cursor"));
        assertEquals(digit, phone.value(given));
        assertEquals(GIVEN, phone.state(given));
    }

    @Test
    public void levelsBrowseAcceptAndBreakBackToTheGame() throws Exception {
        final Phone phone = Phone.start();
        final int cell = phone.hidden(0);
        phone.write(cell, 1);

        phone.menu();
        phone.choose("Levels");
        // While browsing, the board shows the level being previewed, so the written digit is not
        // visible.
        assertEquals(4, phone.get("mode"));
        assertEquals(0, phone.value(cell));
        // LEFT on the first level stays on level 1 and does not wrap, as the "1 - " label shows.
        phone.joypad(Canvas.LEFT);
        assertTrue(((String) phone.get("infoText")).startsWith("1 - "));
        phone.joypad(Canvas.RIGHT);
        assertTrue(((String) phone.get("infoText")).startsWith("2 - "));
        // Any key with no role in browsing leaves it, restoring level index 0 and the digit
        // written before, even after the browse reached level 2.
        phone.key(Canvas.KEY_STAR);
        assertEquals("another key brings the game back", 1, phone.get("mode"));
        assertEquals(0, phone.get("levelIndex"));
        assertEquals(1, phone.value(cell));

        phone.menu();
        phone.choose("Levels");
        final String[] items = {"Last", "Next", "Previous", "First", "Previous"};
        // The 20 levels are numbered from 0. Next on the last level stays at 19 and Previous on
        // the first stays at 0, and the info text counts from 1.
        final int[] levels = {19, 19, 18, 0, 0};
        for (int i = 0; i < items.length; ++i) {
            phone.menu();
            phone.choose(items[i]);
            assertEquals(items[i], levels[i], phone.get("levelIndex"));
            assertTrue(((String) phone.get("infoText")).startsWith(levels[i] + 1 + " - "));
        }
        phone.menu();
        phone.choose("Break");
        assertSame(phone.get("boardCanvas"), phone.current());
        assertEquals(1, phone.get("mode"));
        assertEquals(1, phone.value(cell));

        phone.menu();
        phone.choose("Levels");
        // Two RIGHT presses and FIRE accept level index 2, which starts a fresh board showing only
        // its givens.
        phone.joypad(Canvas.RIGHT);
        phone.joypad(Canvas.RIGHT);
        phone.joypad(Canvas.FIRE);
        assertEquals(1, phone.get("mode"));
        assertEquals(2, phone.get("levelIndex"));
        assertOnlyTheGivens(phone);
    }

    @Test
    public void showSolutionFillsEveryHiddenCell() throws Exception {
        final Phone phone = Phone.start();

        phone.menu();
        phone.choose("Levels");
        phone.menu();
        phone.choose("Show Solution");
        for (int cell = 0; cell < 81; ++cell) {
            // Show Solution puts the absolute solution digit in every cell. Hidden cells take
            // state USER, so that the givens stay distinguishable.
            assertEquals(Math.abs(phone.solution(cell)), phone.value(cell));
            assertEquals(phone.solution(cell) > 0 ? GIVEN : USER, phone.state(cell));
        }
    }

    @Test
    public void checkMarksOnlyTheWrongDigitsForOnePaint() throws Exception {
        final Phone phone = Phone.start();
        final int right = phone.hidden(0), wrong = phone.hidden(1);
        phone.write(right, -phone.solution(right));
        // This always gives a wrong digit in the range 1 to 9: a solution of -9 becomes 9 % 9 + 1
        // = 1, and -4 becomes 5.
        phone.write(wrong, -phone.solution(wrong) % 9 + 1);

        phone.menu();
        // The select and the read run inside one event-thread call, so the flags are captured
        // before the queued paint clears them. The rows are cloned for the same reason.
        final boolean[][] marks = phone.serially(new Callable<boolean[][]>() {
            public boolean[][] call() throws Exception {
                phone.select("Check");
                final boolean[][] flags = (boolean[][]) phone.get("wrongFlags");
                final boolean[][] copy = new boolean[9][];
                for (int j = 0; j < 9; ++j) {
                    copy[j] = flags[j].clone();
                }
                return copy;
            }
        });
        for (int cell = 0; cell < 81; ++cell) {
            assertEquals("cell " + cell, cell == wrong, marks[cell / 9][cell % 9]);
        }
        // After the paint, the board is back and the wrong mark is gone, so the marks last for one
        // paint only.
        phone.settle();
        assertSame(phone.get("boardCanvas"), phone.current());
        assertFalse(((boolean[][]) phone.get("wrongFlags"))[wrong / 9][wrong % 9]);
    }

    @Test
    public void clearEmptiesEveryCellThatIsNotGiven() throws Exception {
        final Phone phone = Phone.start();
        // This writes the digits 1, 2 and 3 into the first three hidden cells, so Clear has player
        // cells to empty.
        for (int n = 0; n < 3; ++n) {
            phone.write(phone.hidden(n), n + 1);
        }

        phone.menu();
        phone.choose("Clear");
        assertOnlyTheGivens(phone);
    }

    @Test
    public void customizeChangesTheOptionsAndTheSkinsAndKeepsThem() throws Exception {
        final Phone phone = Phone.start();

        phone.menu();
        phone.choose("Customize");
        assertEquals(3, phone.get("mode"));
        // UP from the starting option gives option 4, and two DOWN presses from there land on
        // Screen Background.
        phone.joypad(Canvas.UP);
        assertEquals(4, phone.get("optionIndex"));
        phone.joypad(Canvas.DOWN);
        phone.joypad(Canvas.DOWN);
        assertEquals("Screen Background", ((String[]) phone.get("optionNames"))[(Integer) phone.get("optionIndex")]);
        phone.joypad(Canvas.RIGHT);
        // One RIGHT press moves the background to index 28 and the grid to 27. The next RIGHT
        // wraps the background back to 0.
        assertEquals(28, phone.get("bgIndex"));
        assertEquals(27, phone.get("gridIndex"));
        phone.joypad(Canvas.RIGHT);
        assertEquals(0, phone.get("bgIndex"));
        // The five-byte record holds the settings and is written as soon as an option changes;
        // byte 0 is the background.
        assertEquals(0, Phone.record(5)[0]);

        final String[] skins = {"Classic skin", "Wood skin", "Grey skin", "Default skin"};
        // Each row holds the background, grid, cell style and frame colour that the skin sets. The
        // same four values fill bytes 0 to 3 of the settings record, in that order.
        final byte[][] settings = {{0, 0, 0, 12}, {27, 27, 0, 18}, {6, 6, 4, 0}, {27, 27, 4, 0}};
        for (int i = 0; i < skins.length; ++i) {
            phone.menu();
            // The menu opened from Customize is titled BREAK MENU.
            assertEquals("BREAK MENU", ((List) phone.current()).getTitle());
            phone.choose(skins[i]);
            assertEquals(settings[i][0], ((Integer) phone.get("bgIndex")).intValue());
            assertEquals(settings[i][1], ((Integer) phone.get("gridIndex")).intValue());
            assertEquals(settings[i][2], ((Integer) phone.get("cellStyle")).intValue());
            assertEquals(settings[i][3], ((Integer) phone.get("frameColor")).intValue());
            final byte[] kept = Phone.record(5);
            assertArrayEquals(settings[i], new byte[] {kept[0], kept[1], kept[2], kept[3]});
        }
        phone.menu();
        phone.choose("Break");
        assertEquals(1, phone.get("mode"));
    }

    @Test
    public void spotShowsTheAboutAlertThenTheBoard() throws Exception {
        final Phone phone = Phone.start();

        phone.menu();
        phone.choose("Spot");
        final Alert about = (Alert) phone.current();
        assertEquals("SPOT", about.getTitle());
        assertSame(AlertType.INFO, about.getType());
        phone.command(Alert.DISMISS_COMMAND);
        assertSame(phone.get("boardCanvas"), phone.current());
    }

    @Test
    public void helpShowsEachTopicThenBackReturnsToTheBoard() throws Exception {
        final Phone phone = Phone.start();
        final String[] titles = {"ABOUT", "GAME HELP", "CHECK HELP", "LEVELS HELP", "CUSTOMIZE HELP"};
        // helpTexts alternates entries, and the text for topic i sits at index i * 2 + 1.
        final String[] texts = (String[]) phone.get("helpTexts");

        phone.menu();
        phone.choose("Help");
        final List help = (List) phone.current();
        for (int i = 0; i < titles.length; ++i) {
            phone.choose(help.getString(i));
            final Alert topic = (Alert) phone.current();
            assertEquals(titles[i], topic.getTitle());
            assertEquals(texts[i * 2 + 1], topic.getString());
            phone.command(Alert.DISMISS_COMMAND);
            // Dismissing a topic returns to the help list, while Back on the list returns to the
            // board.
            assertSame(help, phone.current());
        }
        phone.command((Command) phone.get("backCommand"));
        assertSame(phone.get("boardCanvas"), phone.current());
    }

    @Test
    public void exitKeepsTheGameAndTheNextStartResumesIt() throws Exception {
        Phone phone = Phone.start();
        phone.menu();
        phone.choose("Levels");
        phone.joypad(Canvas.RIGHT);
        phone.joypad(Canvas.FIRE);
        final int cell = phone.hidden(2);
        phone.write(cell, 6);

        phone.menu();
        phone.choose("Exit");
        assertFalse(MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Spot"));
        // The 812-byte record holds ten 81-cell slots in bytes 0 to 809, then the cursor in byte
        // 810 and the level index in byte 811.
        final byte[] game = Phone.record(812);
        assertEquals(cell, game[810]);
        assertEquals(1, game[811]);
        // A saved cell byte is the digit plus the state shifted left by four, so 6 + (3 << 4) =
        // 54.
        assertEquals("slot 9 holds the live game", 6 + (USER << 4), game[9 * 81 + cell]);

        // The restart uses the same record store, so the cursor, level and written cell all come
        // back.
        phone = Phone.restart();
        assertEquals(cell, phone.get("cursor"));
        assertEquals(1, phone.get("levelIndex"));
        assertEquals(6, phone.value(cell));
        assertEquals(USER, phone.state(cell));
    }

    // The rules that the jobs rest on

    @Test
    public void everyLevelIsAFullGridWithALabelThatFitsItsGivens() throws Exception {
        final Phone phone = Phone.start();
        phone.menu();
        phone.choose("Levels");
        final Set<String> labels = new HashSet<String>();
        final int[] givens = new int[20], percents = new int[20];
        // Each pass reads the level on show and then moves on with Next, which covers all 20
        // levels.
        for (int level = 0; level < 20; ++level) {
            final int[][] grid = (int[][]) phone.get("solution");
            for (int i = 0; i < 9; ++i) {
                final Set<Integer> row = new HashSet<Integer>(), column = new HashSet<Integer>(), box = new HashSet<Integer>();
                for (int j = 0; j < 9; ++j) {
                    assertTrue("level " + (level + 1), Math.abs(grid[i][j]) >= 1 && Math.abs(grid[i][j]) <= 9);
                    row.add(Math.abs(grid[i][j]));
                    column.add(Math.abs(grid[j][i]));
                    // Here i picks the box and j the place inside it; for i = 4 and j = 5, the row
                    // is 3 + 1 = 4 and the column is 3 + 2 = 5.
                    box.add(Math.abs(grid[i / 3 * 3 + j / 3][i % 3 * 3 + j % 3]));
                    givens[level] += grid[i][j] > 0 ? 1 : 0;
                }
                // None of the three sets can exceed 9, so a total of 27 requires every row, column
                // and box to hold all nine digits.
                assertEquals("level " + (level + 1), 27, row.size() + column.size() + box.size());
            }
            final String info = (String) phone.get("infoText");
            final String label = info.substring(info.indexOf("- ") + 2, info.indexOf(" ("));
            percents[level] = Integer.parseInt(info.substring(info.indexOf('(') + 1, info.indexOf('%')));
            assertTrue(info, info.startsWith(level + 1 + " - "));
            // The percentage in the label picks the rating: 22 or less is HARD, 23 to 31 is
            // MIDDLE, and 32 or more is EASY.
            assertEquals(info, percents[level] <= 22 ? "HARD" : percents[level] <= 31 ? "MIDDLE" : "EASY", label);
            labels.add(label);
            phone.menu();
            phone.choose("Next");
        }
        assertEquals(3, labels.size());
        for (int a = 0; a < 20; ++a) {
            for (int b = 0; b < 20; ++b) {
                // For any two levels, the one with fewer givens must not have a higher percentage.
                assertTrue("fewer givens rate no easier", givens[a] >= givens[b] || percents[a] <= percents[b]);
            }
        }
    }

    @Test
    public void everyGlyphFitsTheCellsThatUseItAndLiesInTheSheet() throws Exception {
        final Phone phone = Phone.start();
        final int[] table = (int[]) phone.get("tileTable");
        final Image sheet = (Image) phone.get("tileSheet");
        // The smallest inner room that picks each set; 96-pixel screens give 9-pixel cells, room 6.
        final int[] room = {6, 10, 14, 18};
        final int[] entries = {0, 255, 1, 9, 17, 25, 33, 41, 49, 57};
        for (final int entry : entries) {
            // Each table entry packs the glyph width in bits 0 to 4, its height in bits 5 to 9,
            // its sheet x in bits 16 to 23 and its sheet y in bits 24 to 31.
            final int data = table[entry], width = data & 31, height = data >>> 5 & 31;
            // Entries 0 and 255 must fit the smallest room. The others pick a room by entry >> 4,
            // so entries 1 and 9 map to set 0, 17 and 25 to set 1, 33 and 41 to set 2, and 49 and
            // 57 to set 3.
            final int fits = entry == 0 || entry == 255 ? room[0] : room[entry >> 4];
            assertTrue("entry " + entry, width > 0 && height > 0 && width <= fits && height <= fits);
            assertTrue("entry " + entry, (data >>> 16 & 255) + width <= sheet.getWidth());
            assertTrue("entry " + entry, (data >>> 24 & 255) + height <= sheet.getHeight());
        }
    }

    @Test
    public void storedValuesOutOfRangeAreBroughtBackInRange() throws Exception {
        Phone phone = Phone.start();
        phone.menu();
        // Exit writes both records before the test overwrites them with bytes out of range.
        phone.choose("Exit");
        Phone.setRecord(new byte[] {99, -5, 9, 40, 0});
        final byte[] game = Phone.record(812);
        game[810] = -128;
        game[811] = -7;
        Phone.setRecord(game);

        phone = Phone.restart();
        // Background 99 becomes 28 and grid -5 becomes 0, which are the ends of their ranges in
        // the Customize test. Style 9 becomes 4, and frame 40 becomes 18.
        assertEquals(28, phone.get("bgIndex"));
        assertEquals(0, phone.get("gridIndex"));
        assertEquals(4, phone.get("cellStyle"));
        assertEquals(18, phone.get("frameColor"));
        // The cursor and level wrap instead: -128 + 2 * 81 = 34 and -7 + 20 = 13.
        assertEquals(34, phone.get("cursor"));
        assertEquals(13, phone.get("levelIndex"));
    }
}
