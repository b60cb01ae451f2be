import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

// Runs GameMidlet in MicroEmulator's headless mode, in this JVM, and plays it through the canvas keys.
public class GameHarness {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final String SETTINGS = "mgcinchvillesettings";
    static final String HINTS = "mgcinchvillehints";

    static Common emulator;

    InchvilleGame game;

    // A first start: the records hold only the given settings and hints (null: none).
    static GameHarness start(int[] settings, int[] hints) throws Exception {
        if (emulator == null) {
            Headless headless = new Headless();
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            emulator = (Common) field.get(headless);
            emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                    "GameMidlet", "--propertiesjad", "Inchville.jad")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
        }
        emulator.getRecordStoreManager().deleteStores();
        if (settings != null) {
            new InchvilleGame().writeRecord(SETTINGS, settings);
        }
        if (hints != null) {
            new InchvilleGame().writeRecord(HINTS, hints);
        }
        return restart();
    }

    // A hints record with the given hints already seen.
    static int[] seen(int... ids) {
        int[] hints = new int[20];
        for (int id : ids) {
            hints[id] = 1;
        }
        return hints;
    }

    // Settings a player has after a few starts, with the given features open (0) and the rest locked (-1).
    static int[] savedSettings(int... open) {
        int[] settings = { 1, 0, 1, 0, 0, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, 1, 1, 0 };
        for (int index : open) {
            settings[index] = 0;
        }
        return settings;
    }

    // Ends the running game, if any, and starts the MIDlet again on the same records.
    static GameHarness restart() throws Exception {
        GameHarness harness = new GameHarness();
        if (GameMidlet.midlet != null) {
            GameMidlet.midlet.game.stopRequested = true;
            Thread.sleep(300);
        }
        GameMidlet.midlet = null;
        emulator.initMIDlet(true);
        harness.waitFor(() -> GameMidlet.midlet != null && GameMidlet.midlet.game != null
                && GameMidlet.midlet.game.screen == -3, 10000);
        harness.game = GameMidlet.midlet.game;
        // A new process would start with these cleared; hiding the old canvas set them.
        InchvilleGame.pausedByHide = false;
        InchvilleGame.menuOpen = false;
        return harness;
    }

    static int[] read(String name, int size) {
        int[] values = new int[size];
        GameMidlet.midlet.game.readRecord(name, values);
        return values;
    }

    void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on screen " + game.screen);
            }
            Thread.sleep(10);
        }
    }

    void press(int keyCode) throws InterruptedException {
        game.keyPressed(keyCode);
        Thread.sleep(60);
        game.keyReleased(keyCode);
        Thread.sleep(140);
    }

    void type(String keys) throws InterruptedException {
        for (char key : keys.toCharArray()) {
            press(key);
        }
    }

    // Skips the intro of a later start and waits until the menu items have come down.
    void toMenu() throws InterruptedException {
        waitFor(() -> game.screen == 2, 10000);
        press(LEFT_SOFT);
        waitFor(() -> game.screen == -2 && !game.introPlaying, 15000);
    }

    // A message panel has slid in and takes keys.
    boolean panelReady() {
        int panel = game.selectedSprite;
        return panel != 0 && game.spriteState[panel] == 0 && game.spriteTimer[panel] > game.slideDelay;
    }

    // Closes the message panel once it has slid in.
    void dismiss() throws InterruptedException {
        waitFor(this::panelReady, 10000);
        int panel = game.selectedSprite;
        press(FIRE);
        waitFor(() -> game.selectedSprite != panel, 5000);
    }

    // Paints one frame as the host does, here into an image.
    void paint() {
        game.paint(Image.createImage(240, 320).getGraphics());
    }

    // Text of the wrapped lines shown now.
    String shownText() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < game.lineCount; i++) {
            text.append(game.wrappedLines[i]).append('\n');
        }
        return text.toString();
    }
}
