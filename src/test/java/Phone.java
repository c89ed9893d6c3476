import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** Drives the Spot MIDlet in MicroEmulator's headless phone: keys, pen taps and commands go in as the host hands them on. */
final class Phone {

    final Object spot;
    final Displayable firstScreen;

    private Phone(final Object spot, final Displayable firstScreen) {
        this.spot = spot;
        this.firstScreen = firstScreen;
    }

    /** Starts the MIDlet with a record store in memory, then waits for its board. */
    static Phone start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "Spot"});
        return waitForBoard();
    }

    /** Starts the MIDlet again in the same emulator and record store, as the launcher's Start does. */
    static Phone restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return waitForBoard();
    }

    /**
     * Polls every 20 ms for up to 15 s. It skips the launcher and any moment when the display is
     * not ready yet. firstScreen becomes the first non-null screen seen, which can be the splash.
     */
    private static Phone waitForBoard() throws Exception {
        Displayable first = null;
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            final Object midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet == null || !midlet.getClass().getName().equals("Spot")
                    || display() == null) {
                continue;
            }
            final Displayable shown = display().getCurrent();
            if (first == null) {
                first = shown;
            }
            // The board counts as shown only once the MIDlet's own boardCanvas is current.
            if (shown != null && shown == get(midlet, "boardCanvas")) {
                final Phone phone = new Phone(midlet, first);
                // Lets the board's first paint run, so the tests read the state that paint leaves.
                phone.settle();
                return phone;
            }
        }
        throw new AssertionError("the board did not show");
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    Displayable current() {
        return display().getCurrent();
    }

    /** Waits until the events queued so far, and the ones that they queue, such as a paint, have run. */
    void settle() throws Exception {
        // Two passes are needed. The first marker runs after the events queued so far, and a paint
        // that they request is queued behind it, so it runs before the second marker.
        for (int i = 0; i < 2; ++i) {
            serially(new Callable<Object>() {
                public Object call() {
                    return null;
                }
            });
        }
    }

    /** Runs the call on the emulator's event thread, between the events that the program queues. */
    <T> T serially(final Callable<T> call) throws Exception {
        // Slot 0 holds the value and slot 1 the throwable. An array, because the Runnable can only
        // capture final locals.
        final Object[] result = new Object[2];
        final CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                try {
                    result[0] = call.call();
                } catch (final Throwable t) {
                    // Every throwable is caught so the latch is always counted down. It is then
                    // thrown again on the test thread.
                    result[1] = t;
                }
                done.countDown();
            }
        });
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("the event thread did not answer");
        }
        if (result[1] != null) {
            throw new AssertionError(result[1]);
        }
        @SuppressWarnings("unchecked")
        final T value = (T) result[0];
        return value;
    }

    /** Gives the screen a new size, as a phone that turns does, and waits for the paint at that size. */
    void resize(final int width, final int height) throws Exception {
        // Keeps the paint origin and changes only the size. The current screen must be a Canvas.
        final J2SEDeviceDisplay screen = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        final Rectangle old = screen.getDisplayPaintable();
        screen.setDisplayPaintable(new Rectangle(old.x, old.y, width, height));
        serially(new Callable<Object>() {
            public Object call() {
                display().sizeChanged();
                ((Canvas) current()).repaint();
                return null;
            }
        });
        settle();
    }

    void key(final int code) throws Exception {
        // Only the release is sent, never a press.
        display().keyReleased(code);
        settle();
    }

    void joypad(final int gameAction) throws Exception {
        key(((Canvas) current()).getKeyCode(gameAction));
    }

    /** Taps the middle of the cell, laid out as the board's paint lays it out. */
    void tap(final int cell) throws Exception {
        // A row of 9 cells takes 9 * size + 3 pixels, since each box boundary passed adds one
        // pixel (col / 3). Shift binds looser than minus, so this centres the grid. With size 20
        // on a 240 board, side is 183 and the left edge is 28. Cell 40 (col 4) then gets x = 28 +
        // 80 + 1 + 10 = 119.
        final int size = (Integer) get("cellSize"), side = size * 9 + 3, col = cell % 9, row = cell / 9;
        final Displayable board = current();
        display().pointerReleased((board.getWidth() - side >> 1) + col * size + col / 3 + size / 2,
                (board.getHeight() - side >> 1) + row * size + row / 3 + size / 2);
        settle();
    }

    /** Puts the cursor on the cell with the pen, then writes the digit from the keypad. */
    void write(final int cell, final int digit) throws Exception {
        // A tap on the cell under the cursor counts its digit up, so the pen is used only to move.
        // Digit 0 empties the cell.
        if ((Integer) get("cursor") != cell) {
            tap(cell);
        }
        key('0' + digit);
    }

    void command(final Command command) throws Exception {
        display().commandAction(command, current());
        settle();
    }

    void menu() throws Exception {
        command((Command) get("menuCommand"));
    }

    /** Selects the item of the List on screen, as its Select key does, without waiting. */
    void select(final String item) {
        final List list = (List) current();
        for (int i = 0; i < list.size(); ++i) {
            if (list.getString(i).equals(item)) {
                list.setSelectedIndex(i, true);
                display().commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError(item + " is not in " + list.getTitle());
    }

    void choose(final String item) throws Exception {
        select(item);
        settle();
    }

    Object get(final String field) throws Exception {
        return get(spot, field);
    }

    int value(final int cell) throws Exception {
        // Cells run 0..80 row by row: row cell / 9, column cell % 9.
        return ((int[][]) get("values"))[cell / 9][cell % 9];
    }

    int state(final int cell) throws Exception {
        return ((int[][]) get("cellStates"))[cell / 9][cell % 9];
    }

    /** The digit of the cell in the level last loaded: negative where it is hidden. */
    int solution(final int cell) throws Exception {
        return ((int[][]) get("solution"))[cell / 9][cell % 9];
    }

    /** The n-th hidden cell of the level last loaded. */
    int hidden(final int n) throws Exception {
        return nth(-1, n);
    }

    int given(final int n) throws Exception {
        return nth(1, n);
    }

    /**
     * Has no bound. With fewer than n + 1 matching cells, the index runs past 80 and the array
     * read throws.
     */
    private int nth(final int sign, int n) throws Exception {
        for (int cell = 0; ; ++cell) {
            if (Integer.signum(solution(cell)) == sign && n-- == 0) {
                return cell;
            }
        }
    }

    /** The program's record of that size: the program tells its records apart by their size. */
    static byte[] record(final int size) throws Exception {
        final RecordStore store = RecordStore.openRecordStore("a4G45j6C", false);
        return store.getRecord(recordId(store, size));
    }

    static void setRecord(final byte[] data) throws Exception {
        final RecordStore store = RecordStore.openRecordStore("a4G45j6C", false);
        store.setRecord(recordId(store, data.length), data, 0, data.length);
    }

    private static int recordId(final RecordStore store, final int size) throws Exception {
        for (final RecordEnumeration e = store.enumerateRecords(null, null, false); e.hasNextElement();) {
            final int id = e.nextRecordId();
            if (store.getRecordSize(id) == size) {
                return id;
            }
        }
        throw new AssertionError("no record of " + size + " bytes");
    }

    /**
     * Reads only fields declared by the object's own class; setAccessible reaches private ones.
     */
    private static Object get(final Object owner, final String field) throws Exception {
        final Field f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(owner);
    }
}
