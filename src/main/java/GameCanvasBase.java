import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// The canvas under the game: key states, sine table and saved records.
public abstract class GameCanvasBase extends Canvas {

    public static SpriteSet[] spriteSets;
    // 1 the background, 2 the font sheet, 3 the split font.
    public static TiledImage[] tiledImages;
    public static String[] resourceNames;

    // Bit value 2 while a key is held, bit value 1 from its press until a frame takes it.
    public int[] keyStates = new int[20];
    public int pressThreshold;
    public int releaseThreshold;
    public int screen;
    public int tickCount;
    // Milliseconds a frame.
    public int frameDelay = 50;
    public Graphics currentGraphics;

    // Sine of a quarter turn in 64 steps, scaled by 4096.
    private int[] sineQuarter;

    protected void keyPressed(int keyCode) {
        int[] keys = keyIndices(keyCode);
        for (int i = 0; i < keys.length; i++) {
            keyStates[keys[i]] |= 3;
        }
    }

    protected void keyReleased(int keyCode) {
        int[] keys = keyIndices(keyCode);
        for (int i = 0; i < keys.length; i++) {
            keyStates[keys[i]] &= ~2;
        }
    }

    // 0 up, 1 down, 2 right, 3 left, 4 select, 5 left soft key, 6 right soft key,
    // 7 *, 8 #, 9 0, 10-18 1-9; fire, the left soft key and 5 also set select.
    private int[] keyIndices(int keyCode) {
        if (keyCode == KEY_NUM5) {
            return new int[] { 14, 4 };
        }
        if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
            return new int[] { 10 + keyCode - KEY_NUM1 };
        }
        switch (keyCode) {
            case KEY_NUM0:
                return new int[] { 9 };
            case KEY_STAR:
                return new int[] { 7 };
            case KEY_POUND:
                return new int[] { 8 };
            case -6:
                return new int[] { 5, 4 };
            case -7:
                return new int[] { 6 };
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return new int[] { 0 };
            case DOWN:
                return new int[] { 1 };
            case RIGHT:
                return new int[] { 2 };
            case LEFT:
                return new int[] { 3 };
            case FIRE:
                return new int[] { 4 };
        }
        return new int[0];
    }

    public void prepare() {
        sineQuarter = new int[65];
        for (int i = 0; i <= 64; i++) {
            sineQuarter[i] = (int) Math.round(Math.sin(i * Math.PI / 128) * 4096);
        }
    }

    // 256 units a full turn, result scaled by 4096.
    public int sin(int angle) {
        angle &= 255;
        if (angle <= 64) {
            return sineQuarter[angle];
        }
        if (angle <= 128) {
            return sineQuarter[128 - angle];
        }
        if (angle <= 192) {
            return -sineQuarter[angle - 128];
        }
        return -sineQuarter[256 - angle];
    }

    public int cos(int angle) {
        return sin(angle + 64);
    }

    // Leaves the defaults in values when the store doesn't exist yet.
    public void readRecord(String name, int[] values) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            int count = in.readInt();
            for (int i = 0; i < count && i < values.length; i++) {
                values[i] = in.readInt();
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public void writeRecord(String name, int[] values) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(values.length);
            for (int i = 0; i < values.length; i++) {
                out.writeInt(values[i]);
            }
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
