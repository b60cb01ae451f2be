/*
 * Checks the first start, which runs splash, loading and an intro that can't be skipped early, and
 * that settings and seen hints written to storage come back after a restart. settings[0] rises by
 * one per start: 1, then 2 after the restart, and 3 in the second test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstStartRunsSplashLoadingAndIntroThenALaterStartSkipsIt() throws Exception {
        GameHarness h = GameHarness.start(null, null);
        InchvilleGame game = h.game;
        // Sprite set 1 starts on frame 0 and shows frame 1 once loading is done.
        assertEquals(0, GameCanvasBase.spriteSets[1].frameIndex);
        // Hidden during the splash, it pauses over the splash once loaded.
        game.hideNotify();
        h.waitFor(() -> GameCanvasBase.spriteSets[1].frameIndex == 1 && "loading..".equals(game.wrappedLines[0]), 5000);
        h.waitFor(() -> InchvilleGame.menuOpen, 10000);
        assertEquals(-3, game.screen);
        h.paint();
        h.press(GameHarness.FIRE);
        h.waitFor(() -> game.screen == 2, 10000);
        assertTrue(game.wrappedLines[0].startsWith("long before the moon"));
        assertEquals(1, GameHarness.read(GameHarness.SETTINGS, 19)[0]);
        // The first time the intro can't be skipped before its text is down.
        h.press(GameHarness.LEFT_SOFT);
        Thread.sleep(300);
        assertEquals(2, game.screen);

        // On a later start the same soft key skips the intro to screen -2.
        GameHarness later = GameHarness.restart();
        later.waitFor(() -> later.game.screen == 2, 10000);
        later.press(GameHarness.LEFT_SOFT);
        later.waitFor(() -> later.game.screen == -2, 5000);
        assertEquals(2, later.game.settings[0]);
    }

    @Test
    public void settingsAndHintsSurviveARestart() throws Exception {
        GameHarness h = GameHarness.start(GameHarness.savedSettings(), null);
        h.toMenu();
        h.waitFor(() -> h.game.activeHint == 0, 10000);
        h.dismiss();
        // Pressing '8' on the menu clears settings[2], which is written to storage at once.
        h.press('8');
        assertEquals(0, h.game.settings[2]);

        GameHarness again = GameHarness.restart();
        assertEquals(0, again.game.settings[2]);
        assertEquals(3, again.game.settings[0]);
        assertEquals(1, again.game.hints[0]);
        assertEquals(0, GameHarness.read(GameHarness.SETTINGS, 19)[2]);
    }
}
