/*
 * JUnit tests that start the game through GameHarness with chosen features open in the saved
 * settings, skip to the menu, then drive each feature by keypad presses: the story page, fireworks
 * with multi-tap letter entry, the credits scroll, the random stage and instant play. Each test
 * seeds the settings and hints records first and mostly waits on the game's public fields instead
 * of fixed delays. Several leave through the right soft key and wait for the menu screen, -2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FeaturesTest {

    /**
     * Returns a harness whose game sits on the menu screen after the intro, ready for feature
     * keys.
     */
    private static GameHarness menuWith(int[] settings) throws Exception {
        // Hints 0 and 11 seen: no menu greeting.
        GameHarness h = GameHarness.start(settings, GameHarness.seen(0, 11));
        h.toMenu();
        return h;
    }

    /**
     * Slots are scanned from 1; passing ANY as state matches every state, so only kind and subtype
     * must agree.
     */
    private static boolean hasSprite(InchvilleGame g, int kind, int subtype, int state) {
        for (int i = 1; i < g.spriteKind.length; i++) {
            if (g.spriteKind[i] == kind && g.spriteSubtype[i] == subtype && (state == ANY || g.spriteState[i] == state)) {
                return true;
            }
        }
        return false;
    }

    private static int count(InchvilleGame g, int kind) {
        int n = 0;
        for (int i = 1; i < g.spriteKind.length; i++) {
            if (g.spriteKind[i] == kind) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void lockedFeatureKeysDoNothingOnTheMenu() throws Exception {
        // savedSettings with no arguments keeps indices 6, 8, 10, 12 and 14 at -1, which locks all
        // five features.
        GameHarness h = menuWith(GameHarness.savedSettings());
        InchvilleGame game = h.game;
        // Keys 2, 7, 4, 3 and 6 open the story, fireworks, credits, random stage and instant play
        // in the other tests; here each must leave the menu on screen and open no panel.
        for (char key : "27436".toCharArray()) {
            h.press(key);
            Thread.sleep(150);
            assertEquals("key " + key, -2, game.screen);
            assertEquals("key " + key, 0, game.selectedSprite);
        }
        assertFalse(game.randomMode);
        // Instant play must stay locked both in memory and in the saved record, which is read with
        // its 19 slots.
        assertEquals(-1, game.settings[8]);
        assertEquals(-1, GameHarness.read(GameHarness.SETTINGS, 19)[8]);
    }

    @Test
    public void openStoryShowsItsTextAndRightSoftReturnsToTheMenu() throws Exception {
        GameHarness h = menuWith(GameHarness.savedSettings(14));
        InchvilleGame game = h.game;
        h.press('2');
        h.waitFor(() -> game.screen == 4, 3000);
        // The story text panel comes up some ticks after screen 4 is reached.
        h.waitFor(() -> game.selectedSprite != 0, 3000);
        assertTrue(h.shownText().startsWith("the story of inchville:"));
        assertTrue(h.shownText().contains("darwin likes to sleep"));
        h.press(GameHarness.RIGHT_SOFT);
        h.waitFor(() -> game.screen == -2, 10000);
    }

    @Test
    public void openFireworksLaunchRocketsAndSendTypedLettersUpAsShapes() throws Exception {
        GameHarness h = menuWith(GameHarness.savedSettings(10));
        InchvilleGame game = h.game;
        h.press('7');
        h.waitFor(() -> game.screen == 5, 5000);
        h.press(GameHarness.FIRE);
        // A launched rocket is kind 2 with subtype -2; state -1 marks a rocket without a letter.
        h.waitFor(() -> hasSprite(game, 2, -2, -1), 2000);
        // '4' twice is 'h', committed by '3'; '3' twice is 'e', committed 700 ms later.
        h.type("443");
        assertEquals("h", game.typedText);
        // A typed letter shows as a kind-7 sprite whose subtype is its character code.
        assertTrue(hasSprite(game, 7, 'h', ANY));
        h.press('3');
        h.waitFor(() -> "he".equals(game.typedText), 2000);
        // '0' just after a launch tick, so that no letter has gone up yet.
        h.waitFor(() -> game.tickCount % 20 == 2, 2000);
        h.press('0');
        // (the carried 'h' may follow it a little later)
        assertTrue(game.pendingTyped, game.pendingTyped.startsWith("he"));
        // Rockets carry a letter as its index from 'a' in their state: 'h' - 97 is 7.
        h.waitFor(() -> hasSprite(game, 2, -2, 'h' - 97), 2000);
        h.waitFor(() -> hasSprite(game, 2, -2, 'e' - 97), 2000);
        // The rocket bursts into the particles of the letter's shape.
        h.waitFor(() -> hasSprite(game, 2, 'e' - 97, ANY), 5000);
        // '*' drops the pending letter, then deletes the last one.
        h.type("22*");
        // '22' leaves 'b' pending, and the first '*' drops it without changing typedText.
        assertEquals("he", game.typedText);
        assertFalse(game.letterPending);
        h.press('*');
        assertEquals("h", game.typedText);
        // A key just after a delete starts a new letter.
        h.press('3');
        assertEquals("h", game.typedText);
        assertTrue(game.letterPending);
        // A text longer than the font sheet has glyphs is still drawn.
        h.type("32".repeat(33));
        // The first '3' cycles the 'd' pending from before, every later key commits the letter
        // before it, and the last 'a' commits on timeout: 'h' plus 66 letters makes 67.
        h.waitFor(() -> game.typedText.length() == 67, 2000);
        h.paint();
        // With every slot taken, a rocket replaces a particle.
        for (int i = 1; i < game.maxSprites; i++) {
            if (game.spriteKind[i] == 0) {
                game.spriteSubtype[i] = -1;
                game.spriteTimer[i] = 10000;
                game.spriteKind[i] = 2;
            }
        }
        h.press(GameHarness.FIRE);
        // A rocket without a letter must still appear even though no slot was free.
        assertTrue(hasSprite(game, 2, -2, -1));
        h.press(GameHarness.RIGHT_SOFT);
        h.waitFor(() -> game.screen == -2, 10000);
    }

    @Test
    public void keypadCyclesOnOneKeyCommitsOnAnotherOrAfterATimeoutAndGreetsEndsTheEntry() throws Exception {
        GameHarness h = menuWith(GameHarness.savedSettings(10));
        InchvilleGame game = h.game;
        h.press('7');
        h.waitFor(() -> game.screen == 5, 5000);
        // '4' starts 'g', the first '7' commits it and starts 'p', and two more 7s cycle to 'r',
        // which stays pending.
        h.type("4777");
        assertEquals("g", game.typedText);
        h.type("33");
        assertEquals("gr", game.typedText);
        // A third '3' would make 'f': wait for the timeout to commit 'e' instead.
        h.waitFor(() -> "gre".equals(game.typedText), 2000);
        // Two 3s make 'e', '8' commits it and starts 't', the first '7' commits 't', and three
        // more 7s cycle p-q-r-s, with 's' still pending.
        h.type("3387777");
        assertEquals("greet", game.typedText);
        assertFalse(game.nameEntryDone);
        // The timeout commits 's', completing "greets", and that ends the entry.
        h.waitFor(() -> game.nameEntryDone, 2000);
        assertEquals("greets", game.typedText);
        // The letters typed so far are gone; "alpha bravo charlie delta" walks in.
        h.waitFor(() -> count(game, 7) == 22, 2000);
        assertFalse(hasSprite(game, 7, 'g', ANY));
        // Once the entry has ended, letter keys and fire change no text and launch no rocket.
        h.type("22");
        h.press(GameHarness.FIRE);
        Thread.sleep(800);
        assertEquals("greets", game.typedText);
        assertFalse(hasSprite(game, 2, -2, -1));
    }

    @Test
    public void openCreditsScrollTheTreeWhichUpAndDownMove() throws Exception {
        int[] settings = GameHarness.savedSettings(6);
        // Index 7 starts at 1 so that the test can check that opening the credits saves it back as
        // 0.
        settings[7] = 1;
        GameHarness h = menuWith(settings);
        InchvilleGame game = h.game;
        h.press('4');
        h.waitFor(() -> game.screen == 1, 10000);
        assertEquals(0, GameHarness.read(GameHarness.SETTINGS, 19)[7]);
        int balls = 0;
        for (int i = 0; i < game.cellType.length; i++) {
            // Cells of type 2 with values 100 to 118 must number exactly 19.
            if (game.cellType[i] == 2 && game.cellValue[i] >= 100 && game.cellValue[i] <= 118) {
                balls++;
            }
        }
        assertEquals(19, balls);
        assertEquals("design", game.wrappedLines[0]);
        // The automatic scroll must first carry baseY below -100 so that up has room to move it
        // back.
        h.waitFor(() -> game.baseY < -100, 5000);
        int y = game.baseY;
        hold(h, GameHarness.UP);
        assertTrue("up: " + y + " -> " + game.baseY, game.baseY > y);
        y = game.baseY;
        int t = game.tickCount;
        hold(h, GameHarness.DOWN);
        int dy = game.baseY - y;
        int dt = game.tickCount - t;
        // Holding down must lower baseY by more than 8 a tick: over 10 ticks, by more than 80.
        assertTrue("down: " + dy + " in " + dt + " ticks", dy < -8 * dt);
        h.press(GameHarness.RIGHT_SOFT);
        h.waitFor(() -> game.screen == -2, 10000);
    }

    @Test
    public void openRandomStageStartsStageOneInRandomMode() throws Exception {
        int[] settings = GameHarness.savedSettings(12);
        // Index 13 is set to 1 so that the test can check that it is saved back as 0 once the
        // random stage opens.
        settings[13] = 1;
        GameHarness h = menuWith(settings);
        InchvilleGame game = h.game;
        h.press('3');
        // Screen 6 is the stage curtain; fire lifts it into play on screen -1.
        h.waitFor(() -> game.screen == 6, 10000);
        assertTrue(game.randomMode);
        h.press(GameHarness.FIRE);
        h.waitFor(() -> game.screen == -1, 5000);
        assertTrue(game.randomMode);
        assertEquals(1, game.stage);
        assertEquals(0, GameHarness.read(GameHarness.SETTINGS, 19)[13]);
    }

    @Test
    public void instantPlaySwitchedOnStartsTheNextGameInStageOne() throws Exception {
        GameHarness h = menuWith(GameHarness.savedSettings(8));
        InchvilleGame game = h.game;
        // '6' switches instant play on at once and saves it, then hint 15 explains it.
        h.press('6');
        assertEquals(1, game.settings[8]);
        assertEquals(1, GameHarness.read(GameHarness.SETTINGS, 19)[8]);
        h.waitFor(() -> game.selectedSprite != 0, 2000);
        assertEquals(15, game.activeHint);
        assertTrue(h.shownText().contains("instant play"));

        GameHarness next = GameHarness.restart();
        InchvilleGame again = next.game;
        // A one-element array lets the lambda record whether the intro (2) or the menu (-2) ever
        // showed while the next start runs.
        boolean[] menuOrIntro = { false };
        next.waitFor(() -> {
            menuOrIntro[0] |= again.screen == 2 || again.screen == -2;
            return again.screen == 6 || again.screen == -1;
        }, 15000);
        assertFalse(menuOrIntro[0]);
        assertEquals(1, again.settings[8]);
        assertEquals(1, again.stage);
        assertFalse(again.randomMode);
    }

    /**
     * Sentinel for hasSprite's state argument that turns the state check off.
     */
    private static final int ANY = Integer.MIN_VALUE;

    /**
     * Holds the key for 400 ms, several frames, so that held-key movement builds up, then allows
     * 100 ms for the release to take effect.
     */
    private static void hold(GameHarness h, int keyCode) throws InterruptedException {
        h.game.keyPressed(keyCode);
        Thread.sleep(400);
        h.game.keyReleased(keyCode);
        Thread.sleep(100);
    }
}
