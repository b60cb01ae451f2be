/*
 * Drives the game through a harness, playing stages as a player would and asserting on the game's
 * public arrays and on the text it shows. newGameWith opens a stage from the menu and sets the
 * shared h and game fields that every helper reads. play then loops, pressing the number key of
 * each beam a walker is about to climb down, using target and room to pick a side and keyOf to
 * find the key. The tests cover a won stage with its bonus screen and save, lives lost to overload
 * until game over, and Darwin with the bubbles that cost score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageTest {

    GameHarness h;
    InchvilleGame game;
    /**
     * Counts the key presses made by play across the test, so a win can be shown to need at least
     * one.
     */
    int flips;

    void newGame() throws Exception {
        newGameWith(GameHarness.FIRE);
    }

    // Starts a stage from the menu with the given key, the given features open.
    void newGameWith(int key, int... open) throws Exception {
        h = GameHarness.start(GameHarness.savedSettings(open), null);
        game = h.game;
        h.toMenu();
        h.waitFor(() -> game.selectedSprite != 0, 10000);
        h.dismiss();
        h.press(key);
        h.waitFor(() -> game.screen == -1, 20000);
    }

    // The cell a walker is bound for: the rope it climbs down, or the child at the end of its beam.
    int target(int walker) {
        // spriteParent is the cell the walker is on; a state-0 walker on a type-1 cell heads to
        // the child on the side its velocity points, negative meaning left.
        int cell = game.spriteParent[walker];
        if (game.spriteState[walker] == 0 && game.cellType[cell] == 1) {
            return game.spriteVelX[walker] < 0 ? game.cellLeft[cell] : game.cellRight[cell];
        }
        return game.spriteState[walker] == 1 ? cell : 0;
    }

    // Free places below a cell, less the walkers already bound there.
    int room(int cell, int except) {
        // Type-2 cells hold capacity and weight in units of 256, so capacity 1280 with weight 512
        // gives (1280 - 512) >> 8 = 3, since subtraction binds before the shift; type-1 cells sum
        // both children recursively.
        int free = 0;
        if (game.cellType[cell] == 2) {
            free = game.cellCapacity[cell] - game.cellWeight[cell] >> 8;
        } else if (game.cellType[cell] == 1) {
            free = room(game.cellLeft[cell], except) + room(game.cellRight[cell], except);
        }
        // Walkers of subtype 2, which callDarwin checks the Darwin sprite has, take no place; the
        // walker passed as except is left out so it doesn't count against the room it is judging.
        for (int i = 1; i < game.maxSprites; i++) {
            if (i != except && game.spriteKind[i] == 1 && game.spriteSubtype[i] != 2 && target(i) == cell) {
                free--;
            }
        }
        return free;
    }

    /**
     * Finds the menu slot bound to the beam and turns its label into a key code: 10 gives '*', 11
     * gives '#', and 3 gives '0' + 3, the code of '3'.
     */
    int keyOf(int beam) {
        for (int k = 0; k < game.menuSlots.length; k++) {
            if (game.menuSlots[k][0] == beam) {
                int label = game.slotLabels[game.menuSlots[k][1]];
                return label == 10 ? '*' : label == 11 ? '#' : '0' + label;
            }
        }
        // Every beam play flips is expected to have a slot, so a missing one fails the test at
        // once.
        throw new AssertionError("no key for beam " + beam);
    }

    // Plays the level as a player would: closes messages and flips each beam a walker climbs down to,
    // towards a pan with room (or, when missing, towards the fullest side) until the condition holds.
    void play(java.util.function.BooleanSupplier until, boolean missing, long millis) throws Exception {
        // Checked once per pass, so a stage that never reaches the condition fails with the screen
        // it was stuck on instead of hanging.
        long end = System.currentTimeMillis() + millis;
        while (!until.getAsBoolean()) {
            assertTrue("timed out on screen " + game.screen, System.currentTimeMillis() < end);
            if (h.panelReady() && game.screen == -1) {
                h.press(GameHarness.FIRE);
            }
            // Stops scanning as soon as the screen leaves -1 or selectedSprite turns nonzero, the
            // state the other tests wait for before dismissing, so no key is pressed under a
            // message.
            for (int i = 1; i < game.maxSprites && game.screen == -1 && game.selectedSprite == 0; i++) {
                int beam = game.spriteParent[i];
                if (game.spriteKind[i] == 1 && game.spriteSubtype[i] != 2 && game.spriteState[i] == 1
                        && beam != game.rootCell && game.cellType[beam] == 1) {
                    // With missing false the walker goes left only if the left side has room; with
                    // missing true the choice is inverted, sending walkers where they don't fit.
                    boolean left = (room(game.cellLeft[beam], i) > 0) != missing;
                    // Presses only when cellState differs from the wanted side, 1 for left, so a
                    // beam already set isn't flipped back.
                    if (game.cellState[beam] != (left ? 1 : 0)) {
                        h.press(keyOf(beam));
                        flips++;
                    }
                }
            }
            // Short pause lets the game advance between scans.
            Thread.sleep(20);
        }
    }

    boolean slipping() {
        for (int i = 1; i < game.maxSprites; i++) {
            // State 8 on a walker marks the slip that follows an overload.
            if (game.spriteKind[i] == 1 && game.spriteSubtype[i] != 2 && game.spriteState[i] == 8) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void walkersFillThePansAsTheNumberKeysFlipTheBeamsAndWinTheStage() throws Exception {
        newGame();
        assertEquals(1, game.stage);
        // The two side totals must add up to the pieces of the stage before play begins.
        assertEquals(game.leftTotal + game.rightTotal, game.totalPieces);
        play(() -> game.screen == 3, false, 120000);
        assertTrue(game.levelWon);
        assertTrue(flips > 0);
        assertEquals(game.totalPieces, game.placedPieces);
        // A win leaves every type-2 cell with weight equal to its capacity.
        for (int cell = 0; cell < game.maxCells; cell++) {
            if (game.cellType[cell] == 2) {
                assertEquals(game.cellCapacity[cell], game.cellWeight[cell]);
            }
        }
    }

    @Test
    public void aWonStageShowsItsBonusesSavesTheRecordUnlocksTheStoryAndGoesOn() throws Exception {
        newGame();
        play(() -> game.screen == 3, false, 120000);
        h.waitFor(() -> game.selectedSprite != 0 && game.activeHint == -1, 10000);
        String text = h.shownText();
        // With 2 drops missed out of 40 pieces this gives 200 / 40 = 5 percent, and a time bonus
        // of 100 + 95 * 5 = 575.
        assertEquals(game.missedDrops * 100 / game.totalPieces, game.missedPercent);
        assertEquals(100 + (100 - game.missedPercent) * 5, game.timeBonus);
        assertEquals(game.score + game.timeBonus, game.totalScore);
        assertTrue(text, text.startsWith("stage 1\nclear!"));
        assertTrue(text, text.contains("missed: " + game.missedPercent + "%\ntime bonus: " + game.timeBonus));
        assertTrue(text, text.contains("new score: " + game.totalScore + "\nnew record!"));
        assertFalse(text, text.contains("darwin"));
        assertEquals(game.missedDrops == 0, text.contains("perfect game bonus:"));
        assertEquals(game.missedDrops == 0 ? 1 : 0, game.livesGained);
        // Reads 19 saved ints; index 4 must hold the new total score.
        int[] saved = GameHarness.read(GameHarness.SETTINGS, 19);
        assertEquals(game.totalScore, saved[4]);
        assertEquals(0, saved[14]);
        assertEquals(1, saved[15]);

        h.dismiss();
        // After the first dismiss the story hint, number 6, follows the clear screen.
        assertEquals(6, game.activeHint);
        assertTrue(h.shownText().contains("the story of inchville"));
        int total = game.totalScore;
        // Lives gained on the clear screen are added once the next stage begins, and the score
        // carries over as the total.
        int lives = game.lives + game.livesGained;
        h.dismiss();
        h.waitFor(() -> game.stage == 2 && game.screen != 3, 5000);
        assertEquals(total, game.score);
        assertEquals(lives, game.lives);
    }

    @Test
    public void aKeyStageOneDoesNotUseShowsTheKeysItNeeds() throws Exception {
        newGame();
        h.waitFor(() -> game.activeHint == 2, 10000);
        h.dismiss();
        h.press(GameHarness.UP);
        h.waitFor(() -> game.activeHint == 14, 5000);
        assertTrue(h.shownText().contains("totally useless"));
        h.dismiss();
        // Keys for beams stage one lacks, here the first menu slot's beam, select nothing.
        h.press(keyOf(game.menuSlots[0][0]));
        Thread.sleep(300);
        assertEquals(0, game.selectedSprite);
    }

    @Test
    public void aSideTooHeavyCostsALifeAndWalkersSlipOffUntilNoLivesAreLeftAndTheGameIsOver() throws Exception {
        // Instant play on, the "ouch" hint seen: few lines are wrapped before the game over.
        int[] settings = GameHarness.savedSettings(8);
        // Index 8 set to 1 turns on instant play, which starts on screen 6 instead of the menu.
        settings[8] = 1;
        h = GameHarness.start(settings, GameHarness.seen(12));
        game = h.game;
        h.waitFor(() -> game.screen == 6, 20000);
        h.press(GameHarness.FIRE);
        h.waitFor(() -> game.screen == -1, 5000);
        // As after a continue from the menu.
        game.continueAvailable = true;
        // A difference of one walker is within a range of one.
        game.shownRank = game.targetRank = 1;
        // Rank 1 lets the sides differ by one walker, so the first placed piece costs no life.
        play(() -> game.placedPieces == 1, false, 60000);
        Thread.sleep(500);
        assertEquals(3, game.lives);
        // With rank 0 any imbalance overloads a side, costing a life and setting overloaded.
        game.shownRank = game.targetRank = 0;
        play(() -> game.lives == 2, false, 60000);
        assertTrue(game.overloaded);
        play(() -> slipping(), false, 20000);
        play(() -> game.screen == 3, false, 120000);
        assertFalse(game.levelWon);
        assertEquals(0, game.lives);
        // Losing the last life ends on screen 3 with levelWon false and the continue option
        // withdrawn.
        assertTrue(h.shownText().startsWith("game over\nlevel 1"));
        assertFalse(game.continueAvailable);
        // Waits past endTick so the game over screen takes input.
        h.waitFor(() -> game.tickCount > game.endTick, 5000);
        // Paused, then not aborted: the game over stays.
        h.press(GameHarness.RIGHT_SOFT);
        h.waitFor(() -> InchvilleGame.menuOpen, 2000);
        h.paint();
        h.press(GameHarness.RIGHT_SOFT);
        h.waitFor(() -> game.activeHint == 19 && h.panelReady(), 5000);
        h.press(GameHarness.RIGHT_SOFT);
        h.waitFor(() -> game.selectedSprite == 0, 5000);
        assertTrue(h.shownText().startsWith("game over\nlevel 1"));
        // Fire on the game over restarts at stage 1 with 3 lives and no score.
        h.press(GameHarness.FIRE);
        h.waitFor(() -> game.screen != 3, 5000);
        assertEquals(1, game.stage);
        assertEquals(3, game.lives);
        assertEquals(0, game.score);
    }

    // Misses walkers until Darwin comes, then waits for the shooting cursor and closes its hint.
    void callDarwin() throws Exception {
        // Plays with missing set so walkers go where there is no room until Darwin appears.
        play(() -> game.darwinSprite != 0, true, 150000);
        assertEquals(1, game.darwinSpawns);
        assertTrue(game.missedDrops >= 3);
        assertEquals(2, game.spriteSubtype[game.darwinSprite]);
        h.waitFor(() -> game.activeHint == 4, 10000);
        h.dismiss();
    }

    int bubbles() {
        int count = 0;
        for (int i = 1; i < game.maxSprites; i++) {
            // Kind 3 in state 2 counts a bubble in flight.
            if (game.spriteKind[i] == 3 && game.spriteState[i] == 2) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void fromStageTwoMissedWalkersCallDarwinWhomABubbleCarriesOff() throws Exception {
        h = GameHarness.start(GameHarness.savedSettings(), null);
        game = h.game;
        h.toMenu();
        h.waitFor(() -> game.activeHint == 0, 10000);
        h.dismiss();
        // The cheat, then '2' in the stage, wins stage 1 at once.
        h.type("*##*");
        h.dismiss();
        h.press(GameHarness.FIRE);
        h.waitFor(() -> game.screen == -1, 20000);
        h.press('2');
        h.waitFor(() -> game.screen == 3 && game.activeHint == -1 && game.selectedSprite != 0, 15000);
        h.dismiss();
        h.dismiss();
        h.waitFor(() -> game.stage == 2 && game.screen == -1, 20000);
        int score = game.score;
        assertTrue(score > 0);

        callDarwin();
        h.press(GameHarness.FIRE);
        // Each shot costs 20 points here and launches one bubble.
        assertEquals(score - 20, game.score);
        assertEquals(1, bubbles());
        // A bubble rising just below Darwin takes him up and off the top.
        int darwin = game.darwinSprite;
        // Waits until Darwin is low enough and not yet in state 2 or higher, so a bubble can still
        // catch him.
        h.waitFor(() -> game.spriteY[darwin] > 30 && game.spriteState[darwin] < 2, 20000);
        // The last sprite slot is overwritten with a bubble rising at 6 per tick; the offsets are
        // shifted as (x - 7) << 8 since subtraction binds first.
        int bubble = game.maxSprites - 1;
        game.spriteX[bubble] = game.spriteX[darwin] - 7 << 8;
        game.spriteY[bubble] = game.spriteY[darwin] + 11 << 8;
        game.spriteVelY[bubble] = -6 << 8;
        game.spriteState[bubble] = 2;
        game.spriteKind[bubble] = 3;
        h.waitFor(() -> game.catchCount == 1, 5000);
        // A caught Darwin is in state 7 and then leaves, clearing darwinSprite.
        assertEquals(7, game.spriteState[darwin]);
        h.waitFor(() -> game.darwinSprite == 0, 20000);

        h.press('2');
        h.waitFor(() -> game.screen == 3 && game.activeHint == -1 && game.selectedSprite != 0, 15000);
        // One catch out of one appearance shows 100 percent; the missed walkers keep the perfect
        // bonus off.
        assertTrue(h.shownText(), h.shownText().contains("darwin caught: 100%\nspeed bonus: 2000\nnew score: "));
        assertFalse(h.shownText(), h.shownText().contains("perfect"));
    }

    @Test
    public void withNoScoreFireShowsTheHintInsteadOfABubbleAndTheLastPointsBuyOne() throws Exception {
        // Opens with key '3' and feature 12, which the next line shows turns on randomMode.
        newGameWith('3', 12);
        assertTrue(game.randomMode);
        callDarwin();
        h.press(GameHarness.FIRE);
        h.waitFor(() -> game.activeHint == 13, 5000);
        assertTrue(h.shownText().contains("shooting bubbles needs score"));
        assertEquals(0, game.score);
        assertEquals(0, bubbles());
        h.dismiss();
        // Ten points, under the 20 a bubble cost in stage two, still buy one, and the score ends
        // at 0.
        game.score = 10;
        h.press(GameHarness.FIRE);
        assertEquals(0, game.score);
        assertEquals(1, bubbles());
    }
}
