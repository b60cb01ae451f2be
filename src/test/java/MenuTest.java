/*
 * JUnit tests of the menu and the pause menu, driven through GameHarness: the intro and greeting
 * hint, the carriers that spell a prompt or the record, pause with sound toggles and abort,
 * continuing a stage, leaving the MIDlet, the about text, the music key, the cheat codes, and line
 * wrapping called through reflection. Each test seeds the records with GameHarness.start, presses
 * keys, waits on public game fields and reads the settings or hints record back to check what was
 * saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class MenuTest {

    @Test
    public void menuItemsComeDownGreetAndTheLettersOfPressPOrTheRecordWalkIn() throws Exception {
        // With no hints record, greeting hint 0 shows once the menu items are down.
        GameHarness h = GameHarness.start(GameHarness.savedSettings(), null);
        InchvilleGame game = h.game;
        h.waitFor(() -> game.screen == 2, 10000);
        h.press(GameHarness.LEFT_SOFT);
        // After left soft skips the intro, the menu items start at baseY 165 while they come down
        // and settle at -105.
        h.waitFor(() -> game.screen == -2 && game.baseY == 165 && game.introPlaying, 10000);
        h.waitFor(() -> !game.introPlaying, 10000);
        assertEquals(-105, game.baseY);
        h.waitFor(() -> game.activeHint == 0 && game.selectedSprite != 0, 5000);
        h.dismiss();
        // Closing the greeting saves it as seen in slot 0 of the hints record.
        assertEquals(1, GameHarness.read(GameHarness.HINTS, 20)[0]);
        // "pressPtoplay" has 12 letters, one kind-7 sprite each.
        h.waitFor(() -> letters(game).size() == 12, 5000);
        assertEquals("pressPtoplay", carriedText(game));
        // The carriers walk in from the right and drop their letters on the screen.
        h.waitFor(() -> letters(game).stream().anyMatch(i -> game.spriteParent[i] == 0
                && game.spriteX[i] >> 8 > 0 && game.spriteX[i] >> 8 < 240), 10000);

        int[] settings = GameHarness.savedSettings();
        // A saved record of 1234 replaces the prompt with "record:1234", which has 11 letters.
        settings[4] = 1234;
        GameHarness r = GameHarness.start(settings, null);
        r.toMenu();
        r.waitFor(() -> letters(r.game).size() == 11, 10000);
        assertEquals("record:1234", carriedText(r.game));
    }

    @Test
    public void pauseMenuOpensOnRightSoftOrHidingTogglesSoundResumesAndAborts() throws Exception {
        GameHarness h = GameHarness.start(GameHarness.savedSettings(), GameHarness.seen(0));
        InchvilleGame game = h.game;
        h.toMenu();
        // Fire on the menu starts a game, whose curtain enterLevel then lifts.
        h.press(GameHarness.FIRE);
        enterLevel(h);
        h.press(GameHarness.RIGHT_SOFT);
        h.waitFor(() -> InchvilleGame.menuOpen, 2000);
        assertEquals("level 1", game.dialogLines[0]);
        assertEquals("paused", game.dialogLines[1]);
        assertTrue(game.dialogLines[3].contains("music") && game.dialogLines[4].contains("rumble"));
        // In the pause menu '*' toggles music (index 2) and '#' toggles rumble (index 16), and
        // each change is saved at once.
        h.press('*');
        h.press('#');
        assertEquals(0, game.settings[2]);
        assertEquals(0, game.settings[16]);
        int[] saved = GameHarness.read(GameHarness.SETTINGS, 19);
        assertEquals(0, saved[2]);
        assertEquals(0, saved[16]);
        h.press(GameHarness.FIRE);
        h.waitFor(() -> !InchvilleGame.menuOpen, 2000);
        assertEquals(-1, game.screen);
        // With music off, resuming leaves the first player stopped.
        assertFalse(game.musicPlayers[0].playing);

        // The first-stage hint comes up; hiding the canvas pauses over it.
        h.waitFor(() -> game.activeHint == 2 && game.selectedSprite != 0, 10000);
        // Hiding the canvas opens the same pause menu that right soft does.
        game.hideNotify();
        h.waitFor(() -> InchvilleGame.menuOpen, 2000);
        h.press('*');
        assertEquals(1, GameHarness.read(GameHarness.SETTINGS, 19)[2]);
        h.press(GameHarness.FIRE);
        h.waitFor(() -> !InchvilleGame.menuOpen, 2000);
        // Music switched back on starts playing when the game resumes.
        assertTrue(game.musicPlayers[0].playing);

        h.press(GameHarness.RIGHT_SOFT);
        h.waitFor(() -> InchvilleGame.menuOpen, 2000);
        // Right soft inside the pause menu closes it and asks through hint 19; left soft answers
        // yes.
        h.press(GameHarness.RIGHT_SOFT);
        h.waitFor(() -> !InchvilleGame.menuOpen && game.activeHint == 19, 2000);
        assertTrue(h.shownText().contains("really abort game?"));
        answer(h, GameHarness.LEFT_SOFT);
        h.waitFor(() -> game.screen == -2, 10000);
        // Aborting on stage 1 leaves nothing to continue.
        assertFalse(game.continueAvailable);
    }

    @Test
    public void quittingOnStageTwoOffersToContinueOrStartNew() throws Exception {
        GameHarness h = GameHarness.start(GameHarness.savedSettings(14), GameHarness.seen(0));
        InchvilleGame game = h.game;
        h.toMenu();
        // The cheat code lets key 2 win a level at once; its panel is closed before play.
        h.type("*##*");
        h.dismiss();
        h.press(GameHarness.FIRE);
        enterLevel(h);
        h.press('2');
        // Screen 3 with levelWon follows the cheated win.
        h.waitFor(() -> game.screen == 3 && game.levelWon, 2000);
        // A cheated win is no record.
        assertEquals(0, GameHarness.read(GameHarness.SETTINGS, 19)[4]);
        // Up to five panels after the win are answered with fire until the curtain of stage 2
        // shows.
        for (int i = 0; i < 5 && !(game.screen == 6 && game.stage == 2); i++) {
            h.waitFor(() -> game.screen == 6 && game.stage == 2 || h.panelReady(), 15000);
            if (h.panelReady()) {
                h.press(GameHarness.FIRE);
            }
        }
        enterLevel(h);
        abortToMenu(h);
        // Aborting on stage 2 leaves a continue on offer.
        assertTrue(game.continueAvailable);

        h.press(GameHarness.FIRE);
        // Fire on the menu now asks through hint 17 whether to continue at level 2. Fire returns
        // to the menu, left soft continues stage 2, and right soft starts stage 1 anew with 3
        // lives.
        h.waitFor(() -> game.activeHint == 17 && game.selectedSprite != 0, 2000);
        assertTrue(h.shownText().contains("level 2?"));
        answer(h, GameHarness.FIRE);
        h.waitFor(() -> game.selectedSprite == 0, 2000);
        Thread.sleep(200);
        assertEquals(-2, game.screen);
        assertTrue(game.continueAvailable);

        h.press(GameHarness.FIRE);
        answer(h, GameHarness.LEFT_SOFT);
        enterLevel(h);
        assertEquals(2, game.stage);
        abortToMenu(h);

        h.press(GameHarness.FIRE);
        answer(h, GameHarness.RIGHT_SOFT);
        enterLevel(h);
        assertEquals(1, game.stage);
        assertEquals(3, game.lives);
        assertFalse(game.continueAvailable);
    }

    @Test
    public void rightSoftOnMenuAsksToLeaveNoStaysAndYesEndsTheMidlet() throws Exception {
        GameHarness h = GameHarness.start(GameHarness.savedSettings(), GameHarness.seen(0));
        InchvilleGame game = h.game;
        h.toMenu();
        h.press(GameHarness.RIGHT_SOFT);
        h.waitFor(() -> game.activeHint == 16 && game.selectedSprite != 0, 2000);
        // Newlines become spaces so that the question matches even when wrapping splits it.
        assertTrue(h.shownText().replace('\n', ' ').contains("return to the real world?"));
        // The answer line must stand on a wrapped line of its own.
        assertTrue(h.shownText(), Arrays.asList(h.shownText().split("\n")).contains("\u2538:yes  \u2539:no"));
        // Right soft answers no, so the menu stays and no stop is requested.
        h.press(GameHarness.RIGHT_SOFT);
        h.waitFor(() -> game.selectedSprite == 0, 2000);
        Thread.sleep(200);
        assertFalse(game.stopRequested);
        assertEquals(-2, game.screen);

        List<Thread> runners = new ArrayList<>();
        // Collects every thread whose stack is inside InchvilleGame.run, so that after yes each
        // can be joined and checked.
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : entry.getValue()) {
                if (frame.getClassName().equals("InchvilleGame") && frame.getMethodName().equals("run")) {
                    runners.add(entry.getKey());
                }
            }
        }
        assertFalse(runners.isEmpty());
        h.press(GameHarness.RIGHT_SOFT);
        // Right soft asks again and left soft answers yes, which sets stopRequested and must end
        // each run thread within 3 s.
        answer(h, GameHarness.LEFT_SOFT);
        h.waitFor(() -> game.stopRequested, 2000);
        for (Thread runner : runners) {
            runner.join(3000);
            assertFalse(runner.isAlive());
        }
    }

    @Test
    public void keyOneShowsTheVersionFromTheJad() throws Exception {
        GameHarness h = GameHarness.start(GameHarness.savedSettings(), GameHarness.seen(0));
        h.toMenu();
        h.press('1');
        h.waitFor(() -> h.game.selectedSprite != 0, 2000);
        // The version line is read from the jad that the harness passes to the emulator.
        assertTrue(h.shownText().startsWith("about inchville:\nversion 1.0.0\n"));
        assertFalse(h.shownText().contains("\u2537"));
    }

    @Test
    public void keyEightTogglesTheMusicAndSavesIt() throws Exception {
        GameHarness h = GameHarness.start(GameHarness.savedSettings(), GameHarness.seen(0));
        InchvilleGame game = h.game;
        h.toMenu();
        h.press('8');
        // The toggle is saved to the record as well as changed in memory.
        h.waitFor(() -> game.settings[2] == 0, 1000);
        assertEquals(0, GameHarness.read(GameHarness.SETTINGS, 19)[2]);
        // The sound item shows its "off" frame.
        h.waitFor(() -> game.characterSprites[1].frameIndex == 3, 1000);
        h.press('8');
        h.waitFor(() -> game.settings[2] == 1, 1000);
        assertEquals(1, GameHarness.read(GameHarness.SETTINGS, 19)[2]);
    }

    @Test
    public void cheatCodesTellTheMagicKeyThenKetchupThenUnlockEverything() throws Exception {
        int[] settings = GameHarness.savedSettings();
        settings[4] = 1234;
        GameHarness h = GameHarness.start(settings, GameHarness.seen(0));
        InchvilleGame game = h.game;
        h.toMenu();
        h.type("***");
        h.waitFor(() -> game.selectedSprite != 0, 2000);
        // The expected key is 1509442 written in base 24 by Integer.toString; the first '***'
        // shows it.
        assertTrue(h.shownText().startsWith("magic key:\n" + Integer.toString(1509442, 24) + "\n"));
        h.dismiss();
        h.type("*##*");
        h.waitFor(() -> game.selectedSprite != 0, 2000);
        assertTrue(h.shownText().startsWith("holy ketchup!\n"));
        // The first '*##*' only enables cheats; index 6 stays locked.
        assertTrue(game.cheatEnabled);
        assertEquals(-1, game.settings[6]);
        h.dismiss();
        h.type("*##*");
        // A second '*##*' opens indices 6, 8, 10, 12 and 14, both in memory and in the saved
        // record.
        h.waitFor(() -> game.settings[6] >= 0 && game.settings[8] >= 0 && game.settings[10] >= 0
                && game.settings[12] >= 0 && game.settings[14] >= 0, 2000);
        int[] saved = GameHarness.read(GameHarness.SETTINGS, 19);
        assertTrue(saved[6] >= 0 && saved[8] >= 0 && saved[10] >= 0 && saved[12] >= 0 && saved[14] >= 0);
    }

    @Test
    public void wrapLinesBreaksAtNewlinesAndWidthAndGivesLongWordsTheirOwnLine() throws Exception {
        GameHarness h = GameHarness.start(GameHarness.savedSettings(), null);
        h.waitFor(() -> h.game.screen == 2, 10000);
        // With 8-pixel characters, width 40 fits 5 characters and 48 fits 6, so "abc de" needs 48.
        // An empty line between newlines comes back as " ", a trailing space is dropped, and the
        // 64-pixel "abcdefgh" gets a line of its own, unbroken.
        assertEquals(8, h.game.charWidth);
        assertArrayEquals(new String[] { "abc", "de", "fgh" }, wrap(h.game, "abc de fgh", 40));
        assertArrayEquals(new String[] { "abc de", "fgh" }, wrap(h.game, "abc de fgh", 48));
        assertArrayEquals(new String[] { "ab", " ", "cd ef" }, wrap(h.game, "ab\n\ncd ef ", 240));
        assertArrayEquals(new String[] { "ab", "abcdefgh", "cd" }, wrap(h.game, "ab abcdefgh cd", 40));
    }

    // Answers the message panel once it has slid in.
    private static void answer(GameHarness h, int key) throws InterruptedException {
        h.waitFor(h::panelReady, 10000);
        h.press(key);
    }

    // Lifts the curtain of the stage being started.
    private static void enterLevel(GameHarness h) throws InterruptedException {
        // Play runs on screen -1 once fire lifts the curtain on screen 6.
        h.waitFor(() -> h.game.screen == 6, 15000);
        h.press(GameHarness.FIRE);
        h.waitFor(() -> h.game.screen == -1, 5000);
    }

    /**
     * Right soft opens the pause menu, right soft again asks to abort and left soft says yes; the
     * wait ends only after the menu has counted past 2 ticks.
     */
    private static void abortToMenu(GameHarness h) throws InterruptedException {
        h.press(GameHarness.RIGHT_SOFT);
        h.waitFor(() -> InchvilleGame.menuOpen, 2000);
        h.press(GameHarness.RIGHT_SOFT);
        answer(h, GameHarness.LEFT_SOFT);
        h.waitFor(() -> h.game.screen == -2 && h.game.tickCount > 2, 15000);
    }

    private static List<Integer> letters(InchvilleGame game) {
        List<Integer> letters = new ArrayList<>();
        for (int i = 1; i < game.spriteKind.length; i++) {
            if (game.spriteKind[i] == 7) {
                letters.add(i);
            }
        }
        return letters;
    }

    // The letters on their way, in the order of the places their carriers walk to.
    private static String carriedText(InchvilleGame game) throws InterruptedException {
        Thread.sleep(100);
        TreeMap<Integer, Character> byTarget = new TreeMap<>();
        for (int i : letters(game)) {
            int carrier = game.spriteParent[i];
            // Each letter must hang on a kind-1 carrier, and that carrier's spriteColor is the key
            // the letters are sorted by.
            assertEquals(1, game.spriteKind[carrier]);
            byTarget.put(game.spriteColor[carrier], (char) game.spriteSubtype[i]);
        }
        return join(byTarget);
    }

    private static String join(TreeMap<Integer, Character> chars) {
        StringBuilder text = new StringBuilder();
        chars.values().forEach(text::append);
        return text.toString();
    }

    private static String[] wrap(InchvilleGame game, String text, int width) throws Exception {
        // wrapLines is private and is called through reflection; it fills lines and returns how
        // many it used, so the array is cut to that count.
        Method wrapLines = InchvilleGame.class.getDeclaredMethod("wrapLines", String.class, String[].class, int.class);
        wrapLines.setAccessible(true);
        String[] lines = new String[20];
        int count = (Integer) wrapLines.invoke(game, text, lines, width);
        return Arrays.copyOf(lines, count);
    }
}
