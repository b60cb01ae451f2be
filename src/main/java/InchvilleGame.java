/*
 * Runs a MIDP game where walkers climb down onto pans hanging from a tree of tilting beams; the
 * other screens reuse these parts. The run loop calls updateGame and then repaints, and both
 * dispatch on the base class's screen code. State sits in two parallel-array pools: cells linked
 * by index, with 0 meaning none and weight summed up each owner chain, and sprites for walkers,
 * bubbles, particles, letters, the cursor and the panel. changeScreen loads missing sprite sets on
 * a loading screen, then enterScreen resets fields and rebuilds both pools. In a level, passes
 * alternate between refreshing a cached offscreen scene and simulating.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas and game thread body. Key states, the screen code, tickCount, frameDelay, the sprite sets
 * and tiled images come from the base class, and the thread runs run() until stopRequested is set.
 */
public final class InchvilleGame extends GameCanvasBase implements Runnable {

    // =====================================================================
    // Game-specific constants and data tables
    // =====================================================================

    public static int DIFFICULTY_SCALE = 2;
    /**
     * Top y of the story text window on the story intro. The skip rule treats 320 - MESSAGE_BAR_Y
     * - 7 - 5 = 208 pixels of uncovered text as fully shown.
     */
    public static int MESSAGE_BAR_Y = 100;

    // Face sprite offsets for the six balance pans.
    public static final int[][] faceOffsets = {
        { 9, 4 }, { 9, 4 }, { 9, 4 }, { 9, 4 }, { 9, 4 }, { 9, 4 }
    };
    // Idle frames of the menu items whose feature is still locked.
    public static final int[] animFrames = {
        0, 1, 2, 1
    };
    // Animation frames of the help item on the menu.
    public static final int[] helpFrames = { 0, 0, 0, 0, 1, 1, 2, 2, 1, 1 };

    // Animation frames of the town item on the menu.
    public static final int[] townFrames = {
        0, 0, 1, 1
    };
    // Sprite sets loaded during the intro.
    public int[] preloadSpriteIds = {
        2, 5, 7, 8, 40, 42, 43, 44, 21, 25
    };

    // Sprite sets that must be loaded before entering the main menu, a level
    // or the credits screen.
    public int[] menuSpriteIds = {
        41, 36, 20, 6, 16, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 37,
        3, 4, 12, 22, 43, 2, 5, 7, 8, 40, 42
    };
    /**
     * List used by changeScreen for a level (target -1). If any of these sets is not ready, the
     * loading screen calls SpriteSet.load for every id of the list in order, one per frame, not
     * only for the missing ones.
     */
    public int[] gameSpriteIds = {
        9, 19, 11, 14, 6, 10, 13, 17, 16, 3, 4, 15, 12, 22, 18, 2, 5, 7, 8, 39, 40, 42,
        26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 37, 21, 25
    };
    /**
     * List used by changeScreen for the credits screen (target 1), handled the same way as the
     * level list.
     */
    public int[] creditsSpriteIds = {
        18, 3, 4, 6, 7, 8, 40, 42
    };

    /**
     * The table holds a single language row, so this is row 0 and strings[n] reads the text in
     * slot n.
     */
    public String[] strings = textTable[0];

    /**
     * Characters from code 9472 upward inside these texts are not in the font charset: drawText
     * draws them as images through glyphImage, and replacePlaceholder swaps one of them for a
     * number or text before the result is wrapped.
     */
    public static final String[][] textTable = {{
        /* slot 0  */ "?",
        /* slot 1  */ "about inchville:\nversion \u2537",
        /* slot 2  */ "",
        /* slot 3  */ "?",
        /* slot 4  */ "the story of inchville:\n\nthe inchvilles are born inside big purple flowers. they never sleep.\nwhen they are young, they would play all day long and when they grow up, they would build new cottages for the next generation.\nthey lived happily in small cottages on the ground.\nbut then came the heavy rains, so the inchvilles decided to build a town high above the ground, where they will be safe for the future.\nand build a town they did, on the biggest branch of the old black googol tree.\nbut little did they know that deep inside this tree lives a dark creature called darwin.\nhis dark color makes him blend in with the tree and if he's not moving, one would think it's just an ordinary small tree branch.\ndarwin likes to sleep all day long and doesn't like company.\nbut what gets him really angry is when someone disturbs his nap.",
        /* slot 5  */ "inchvilleT \nexample \ngames\nC2006",
        /* slot 6  */ "game\ncredits:",
        /* slot 7  */ "managing\ndirector:",
        /* slot 8  */ "adam\nexample\n(ade)",
        /* slot 9  */ "project\nmanager:",
        /* slot 10 */ "brian\nsample\n(bri)",
        /* slot 11 */ "design\nand\ncode:",
        /* slot 12 */ "carl\ntester\n(cat)",
        /* slot 13 */ "graphics:",
        /* slot 14 */ "dave\nmodel\n(dam)",
        /* slot 15 */ "sound:",
        /* slot 16 */ "",
        /* slot 17 */ "special\nthanks:",
        /* slot 18 */ "",
        /* slot 19 */ "",
        /* slot 20 */ "loading..",
        /* slot 21 */ "",
        /* slot 22 */ "ouch!\ndon't let either side of the town get too heavy else you lose one:\n\u251b\nif you lose all of them, the game is over!",
        /* slot 23 */ "you have no score left. shooting bubbles needs score!",
        /* slot 24 */ "mate, the key you just pressed is totally useless in this game.\n\non this level you need only these keys:\n\n\u250f and \u2511",
        /* slot 25 */ "\u252a\nyou have new presents. why not open them now?",
        /* slot 26 */ "stage \u251e\nclear!",
        /* slot 27 */ "random stage clear!",
        /* slot 28 */ "the magic word is:",
        /* slot 29 */ "",
        /* slot 30 */ "\u250c\nyou activated\ninstant play.\n\nnext time the game will start automatically.",
        /* slot 31 */ "?",
        /* slot 32 */ "missed: \u251f%",
        /* slot 33 */ "perfect!",
        /* slot 34 */ "record:",
        /* slot 35 */ "paused",
        /* slot 36 */ "level \u251e\npaused",
        /* slot 37 */ "press P to play",
        /* slot 38 */ "darwin caught: \u2521%\nspeed bonus: \u2523\n",
        /* slot 39 */ "perfect game bonus:\n\u251b",
        /* slot 40 */ "",
        /* slot 41 */ "long before the moon was round, there was a town called inchville, hanging seven feet above the ground.\nbuilt by the inchvilles, who were just one inch tall, on a branch of the googol tree, the oldest tree of all.\nwell, in a nutshell, that's the plot.\nbut remember: it still exists, i kid you not!",
        /* slot 42 */ "congratulations!\nyou've acquired:\n\n\u2500 > \u2509\nthe story of inchville",
        /* slot 43 */ "congratulations!\nyou've acquired:\n\n\u2502 > \u250a\nfireworks show",
        /* slot 44 */ "congratulations!\nyou've acquired:\n\n\u2503 > \u250b\ngame credits",
        /* slot 45 */ "congratulations!\nyou've acquired:\n\n\u2504 > \u250d\nrandom level feature",
        /* slot 46 */ "congratulations!\nyou've acquired:\n\n\u2501 > \u250c\ninstant play feature",
        /* slot 47 */ "type something..",
        /* slot 48 */ "new record!",
        /* slot 49 */ "narrator:",
        /* slot 50 */ "eric\nplaceholder\n(eph)",
        /* slot 51 */ "tester:",
        /* slot 52 */ "",
        /* slot 53 */ "game over",
        /* slot 54 */ "game over\nlevel \u251e",
        /* slot 55 */ "\u2518 music \u2528\n\u2519 rumble \u2529",
        /* slot 56 */ "",
        /* slot 57 */ "time bonus: \u2520",
        /* slot 58 */ "\u2522\u2524",
        /* slot 59 */ "new score: \u2527",
        /* slot 60 */ "do you really want to return to the real world?",
        /* slot 61 */ "would you like to continue from\nlevel \u251e?",
        /* slot 62 */ "continue",
        /* slot 63 */ "new",
        /* slot 64 */ "yes",
        /* slot 65 */ "no",
        /* slot 66 */ "really abort game?",
        /* slot 67 */ "key \u2513: cancel",
    }};

    // Music resource file names.
    public String[] musicFiles = {
        "ingame.mid",   //  0  in-game loop
        "intro.amr",    //  1  intro
        "",             //  2  level cleared
        "",             //  3  game over
    };

    /**
     * Row 0 holds level backgrounds picked by (stage - 1) % 10; row 1 those picked at random for
     * random levels, credits and fireworks from its first settings[17] entries; row 3 the demo
     * pages indexed by demoIndex. A name whose load gives the empty image falls back to row 0,
     * entry 0.
     */
    public static final String[][] backgroundNames = {
        { "level", "", "", "", "", "",
          "", "", "", "" },
        { "", "", "", "", "", "" },
        { "intro00" },
        { "demobg00", "demobg01" }
    };

    // Line segments of the animated ropes at both sides of the screen.
    public static final int[][][] ropeLines = {
        { { 0, 0, 0, 0 }, { 0, 0, 1, 0 }, { 0, 0, 2, 0 }, { 0, 0, 2, 0 }, { 0, 0, 1, 0 }, { 0, 0, -1, 0 } },
        { { 0, 0, 3, 18 }, { 1, 0, 4, 18 }, { 2, 0, 5, 18 }, { 2, 0, 5, 18 }, { 1, 0, 4, 18 }, { -1, 0, 2, 18 } }
    };
    // First face frame of each of the six pans.
    public static final int[] faceFrameStarts = { 0, 2, 5, 9,
          14, 20 };

    /**
     * Size of every sprite array. Index 0 stands for no sprite in cursorSprite, darwinSprite and
     * selectedSprite, so the allocators search from 1; only the story intro setup writes slot 0
     * directly.
     */
    public static int maxSprites = 300;
    /**
     * Size of every cell array. findFreeCell never hands out index 0, so 0 means no cell, and
     * since cell 0 keeps type 0, reads such as cellType[cellLeft[n]] on a missing child give 0
     * instead of failing.
     */
    public static int maxCells = 100;

    // Text ids of the hints, by hint number.
    public static final int[] hintTextIds = {
        0, 0, 3, 0, 31, 0, 42, 43, 46, 44, 45, 25, 22, 23, 24, 30, 60, 61, 0, 66
    };

    // Text ids of the lines shown on the credits screen.
    public static final int[] creditTextIds = {
        11, 7, 9, 13, 15, 17, 12, 8, 10, 14, 16, 18, 5, 6, 19, 49, 50, 51, 52
    };

    // =====================================================================
    // Instance fields
    // =====================================================================

    // Sprite sets of the main-menu items
    public SpriteSet[] characterSprites = new SpriteSet[10];
    // Per-item "new present" flag
    public int[] newPresentFlags = new int[10];

    /**
     * Seeded from the clock; randomBelow draws from it for tree layouts, walker starts, panel
     * starts and effects.
     */
    public Random random = new Random(System.currentTimeMillis());

    // Beams or items bound to the number keys, with their key label index.
    public int[][] menuSlots;

    // {firstLine, lineCount} of each credits text block in the wrapped text buffer.
    public int[][] textLineRanges;

    // Key labels drawn under the bound beams and items.
    public char[] slotLabels = { 1, 4, 7, 10, 8, 3, 6, 9, 11, 0, 5, 8, 1, 2, 3, 6, 4, 7 };

    // Letter grid for text entry, laid out like a telephone keypad.
    public static final char[][] keyboardLetters = {
        { '?' }, { '?' },
        { 'a', 'b', 'c' },
        { 'd', 'e', 'f' },
        { 'g', 'h', 'i' },
        { 'j', 'k', 'l' },
        { 'm', 'n', 'o' },
        { 'p', 'q', 'r', 's' },
        { 't', 'u', 'v' },
        { 'w', 'x', 'y', 'z' },
    };

    // Vertical offsets of the wavy edge of the level curtain.
    public static final int[] wobbleOffsets = {
        -16, -10, -8, -7, -5, -4, -4, -3, -2, -2,
        -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 2, 2, 3, 4, 4, 5, 7, 8, 10
    };

    // Base tuning values. In a level the first eighteen entries are multiplied
    // by the difficulty scale and the rest are divided by it.
    public static final int[] baseTuning = {
        0, 1, 2, 6, 3, 3, 1, 1, 2, 3, 2, 2, 3, 384, 32, 3, 4, 3, 8, 2, 20, 20
    };

    // Sprite pool
    public int[] spriteKind;
    /**
     * For walkers (kind 1): 0 and 1 pick one of two walker sets, 2 marks the Darwin sprite. For
     * particles the pattern (-1 burst, -2 rocket, else a shape), for letters the character, for
     * story pieces which piece.
     */
    public int[] spriteSubtype;
    /**
     * Step of each kind's state machine, as handled in updateSprites. For a rocket particle it
     * holds the shape the rocket bursts into.
     */
    public int[] spriteState;
    public int[] spriteExtra;
    public int[] spriteFrame;
    /**
     * Ticks spent in the current state for most kinds; walkers compute their place on beams and
     * ropes from it. For particles it counts down the remaining life instead.
     */
    public int[] spriteTimer;
    /**
     * Cell a walker walks or climbs on, 0 on the ground or in the air. For a carried letter and
     * its walker it holds the partner sprite, and for a bubble holding Darwin, the Darwin sprite.
     */
    public int[] spriteParent;
    /**
     * Whole pixels for walkers and the cursor; pixels times 256 (8.8) for particles, bubbles,
     * letters, the message panel and the story pieces, which is why drawing shifts those right by
     * 8.
     */
    public int[] spriteX;
    public int[] spriteY;
    /**
     * Particles keep their previous position here for the trail line; the message panel keeps its
     * current width and height (8.8) in spriteLastX and spriteLastY.
     */
    public int[] spriteLastX;
    public int[] spriteLastY;
    /**
     * For a bubble holding Darwin this is the base x its sway is added to, not a speed.
     */
    public int[] spriteVelX;
    public int[] spriteVelY;
    /**
     * Colour of a particle. A walker carrying a letter keeps the x where it turns back here.
     */
    public int[] spriteColor;
    /**
     * drawSprites is asked only for layers 1, 0 and -1, so a walker moved to layer 999 while it
     * sits on a pan is not drawn at all; the pan's face frame shows it instead.
     */
    public int[] spriteLayer;

    // Cell pool of the balance tree
    public int[] cellType;
    /**
     * Pan size 0 to 5 for pans; 6 to 99 for menu items (characterSprites[value - 6]); 100 to 127
     * for credits text blocks (textLineRanges[value - 100]).
     */
    public int[] cellValue;
    /**
     * Parent cell. Weight changes travel up this chain through addCellWeight and stop above the
     * root, whose owner is 0.
     */
    public int[] cellOwner;
    /**
     * Child indexes of a beam. A new beam always gets two, made as type 4 cells that stand for
     * empty hooks until setChildren replaces them.
     */
    public int[] cellLeft;
    public int[] cellRight;
    /**
     * Beam centre or pan top, filled by updateCellPosition from the root's hanging point.
     */
    public int[] cellX;
    public int[] cellY;
    /**
     * Load in units of 256 per walker (dropAmount), summed over the whole subtree, so a beam's
     * value is everything hanging below it.
     */
    public int[] cellWeight;
    /**
     * For pans only: (value + 1) << 8, so a value-2 pan holds three walkers, 768.
     */
    public int[] cellCapacity;
    /**
     * Rope length from the hanging point down to the beam centre or pan top.
     */
    public int[] cellLength;
    /**
     * Half a beam's length; the children hang this far from the centre along the tilt.
     */
    public int[] cellRadius;
    /**
     * For beams, which way a walker arriving at the centre walks: 0 keeps its positive x speed, 1
     * reverses it, 2 picks at random. It is also the frame of sprite set 6 drawn at the centre.
     */
    public int[] cellState;
    public int[] cellOrder;
    public int[] cellFlag;
    /**
     * Tilt with 8 fractional bits; updateCellPosition passes cellAngle >> 8 to the sin and cos
     * lookups.
     */
    public int[] cellAngle;
    /**
     * Rate at which the tilt moves toward its target; recomputed for each beam every physics step.
     */
    public int[] cellAngleSpeed;
    /**
     * Walkers on a pan that are marked to drop off, after an overload, Darwin's landing or a lost
     * level. A value above 0 also draws a marker under the pan.
     */
    public int[] cellStored;
    /**
     * 0 for cells under the root's left child, 1 under its right child; set by setChildren when a
     * cell is attached.
     */
    public int[] cellSide;
    /**
     * sin and cos of the tilt saved by updateCellPosition so drawing and walkers reuse them; every
     * product with them is shifted right by 12.
     */
    public int[] cellSin;
    public int[] cellCos;
    /**
     * Saved options: 0 launch count, 2 music, 4 record score, 16 rumble, 17 number of random
     * backgrounds unlocked. Features sit at 6 credits, 8 instant play, 10 fireworks, 12 random
     * levels and 14 story (-1 locked, 0 or more unlocked, instant play 1 when on), each followed
     * by its new-present flag.
     */
    public int[] settings;
    /**
     * 1 marks a hint as shown, and showHint then skips it; saved together with settings.
     */
    public int[] hints;
    /**
     * Copy of baseTuning made by enterScreen and scaled on levels. Walker speeds (2 and 6) rise
     * every nine stages and Darwin's speeds (16 and 17) rise during play.
     */
    public int[] tuning;

    /**
     * Stage number from 1. (stage - 1) % 9 picks the layout size and the pan value range, (stage -
     * 1) % 3 the allowed imbalance and (stage - 1) / 9 the speed step.
     */
    public int stage;
    /**
     * Kept between 0 and 99999 by addScore; shooting spends it.
     */
    public int score;
    /**
     * Result figures filled by endLevel on a win and written into the results text by showResults.
     */
    public int missedPercent;
    public int caughtPercent;
    public int timeBonus;
    public int speedBonus;
    public int extraBonus;
    public int levelBonus;
    /**
     * Score plus this level's bonus; it becomes the score when advanceStage runs.
     */
    public int totalScore;
    /**
     * 1 after a win with no misses while lives is below 4, else 0.
     */
    public int livesGained;
    public int lives;
    /**
     * Number of life icons drawn in the HUD; grows when lives passes it.
     */
    public int maxLives;
    /**
     * Walkers that fell to the floor from a beam end or pan edge (state 2); every
     * missesPerDarwin-th one can call Darwin.
     */
    public int missedDrops;
    public int catchCount;
    public int darwinSpawns;
    /**
     * Walkers seated on left or right pans. When one count reaches leftTotal or rightTotal, the
     * root sends walkers to the other side.
     */
    public int leftPlaced;
    public int rightPlaced;
    /**
     * Seats per side: the sum of 1 + value over that side's pans.
     */
    public int leftTotal;
    public int rightTotal;
    /**
     * Pan that last took a walker or Darwin; the overload check flips its beam and drops its
     * walkers.
     */
    public int lastLoadedCell;
    /**
     * Credits block whose y ends the scroll.
     */
    public int anchorCell;
    /**
     * Letter carriers still on screen; every walker that leaves lowers it, down to 0.
     */
    public int debrisCount;
    /**
     * Message panel sprite, 0 when none. While it is set most updates pause and input goes to
     * handleSelectionInput.
     */
    public int selectedSprite;
    public int cursorSprite;
    /**
     * Aim angle passed to sin and cos; it starts at 64 and swings about 21 either way while the
     * cursor is parked.
     */
    public int cursorAngle;
    public int darwinSprite;
    /**
     * Beam whose key is held; drawn with centre frame cellState + 4.
     */
    public int hoveredCell;
    public int rootCell;
    public int pieceCount;
    public int cellCount;
    /**
     * Number of beams growBranch adds on each side.
     */
    public int leftBudget;
    public int rightBudget;
    /**
     * x limits where walkers turn or climb a side rope.
     */
    public int leftBound;
    public int rightBound;
    public int ceilingY;
    public int floorY;
    /**
     * Walkers spawned; the level is won when placedPieces reaches it.
     */
    public int totalPieces;
    public int placedPieces;
    /**
     * 1 once a level is running after its curtain: the static scene is cached and passes alternate
     * between refreshing it and simulating.
     */
    public int offscreenMode;
    /**
     * Menu tick at which the tree finished sliding in; the greeting hint and the letters are timed
     * from it.
     */
    public int resumeTick;
    /**
     * Root tilt at the last physics step, compared to spot a change that needs a redraw.
     */
    public int lastTilt;
    /**
     * Allowed imbalance in walkers. shownRank is the one checked and drawn; targetRank is the
     * value it changes to when rangeFlashTimer ends.
     */
    public int shownRank;
    public int targetRank;
    /**
     * Factor from weight difference to target tilt for the root beam; the tilt gauge divides it
     * out again.
     */
    public int rotationSpeed;
    /**
     * Animation counter for ropes and wheels, advanced only by simulation steps.
     */
    public int tick;
    public int curtainY;
    /**
     * Pause menu actions on the two soft keys: 0 resume, 1 ask to abort, 2 go to the menu, -1
     * none.
     */
    public int leftAction;
    public int rightAction;
    /**
     * Ticks the beams flash after an overload; no new overload is checked while it runs.
     */
    public int flashTimer;
    /**
     * Pixels of story text uncovered, at most 320.
     */
    public int dropProgress;
    public int demoIndex;
    public int screenAfterCurtain;
    /**
     * Ticks the rank gauge blinks between old and new rank at a level start.
     */
    public int rangeFlashTimer;
    /**
     * Speaker of the message panel: 0 or 1 select the frame of sprite set 2 and its side, -1 shows
     * no speaker.
     */
    public int panelType;
    /**
     * Hint shown in the panel, -1 for plain messages; 16, 17 and 19 make it a two-answer dialog.
     */
    public int activeHint;
    /**
     * Unlock hint to show after the results, -1 when none.
     */
    public int pendingHint;
    /**
     * Beam radius and rope length for new beams, and below rope length for new pans; shorter when
     * either side has 4 or more beams.
     */
    public int pieceRadius;
    public int pieceLength;
    public int weightLength;
    /**
     * Ticks before marked walkers start dropping after an overload.
     */
    public int slipCooldown;
    public int missesPerDarwin;
    /**
     * Pans get a random value below this, from 3 to 6 by stage.
     */
    public int shuffleRange;
    /**
     * Panel target position, random start point and full size, read by the kind 4 update.
     */
    public int panelY;
    public int panelStartX;
    public int panelStartY;
    public int panelEndX;
    public int panelEndY;
    public int panelWidth;
    public int panelHeight;
    /**
     * Ticks the panel takes to open or close.
     */
    public int slideDelay;
    public int bannerX;
    public int bannerY;
    /**
     * Hanging point of the root beam; changing baseY scrolls the credits and slides the menu tree.
     */
    public int baseX;
    public int baseY;
    /**
     * Ticks when a walker last climbed each side rope or went down the centre rope; tuning[21] and
     * tuning[20] space these moves.
     */
    public int lastLeftTick;
    public int lastRightTick;
    public int lastCenterTick;
    /**
     * Weight one walker adds to a pan, 256.
     */
    public int dropAmount;
    /**
     * Ticks after the end of a level before its keys respond: 100 after a win, 20 after a loss.
     */
    public int endTick;
    public int keyboardRow;
    public int keyboardCol;
    /**
     * End time of the busy waits in runIntro.
     */
    public long deadline;
    /**
     * Time at which a pending multi-tap letter commits, 700 ms after the last tap.
     */
    public long typingDeadline;
    public boolean letterPending;
    public boolean levelWon;
    public boolean levelEnding;
    /**
     * Lets the menu offer to continue at the current stage.
     */
    public boolean continueAvailable;
    public boolean needsRedraw;
    /**
     * Makes paint return at once while enterScreen rebuilds the pools.
     */
    public boolean skipPaint;
    /**
     * True while the menu tree slides up from below.
     */
    public boolean introPlaying;
    public boolean stopRequested;
    public boolean cheatEnabled;
    /**
     * Pause menu shown; while set, only its keys are read and ticks stop.
     */
    public static boolean menuOpen;
    public static boolean pausedByHide;
    public boolean newRecord;
    /**
     * Set by an overload and cleared once the difference is back within shownRank, so one
     * imbalance costs one life.
     */
    public boolean overloaded;
    public boolean randomMode;
    /**
     * Splash background after its first frame, read as hex text from the splash config.
     */
    public int backgroundColor;
    public boolean nameEntryDone;
    /**
     * Sprite set list the loading screen is working through.
     */
    public int[] activeMenuIds;
    public int pendingLoads;
    public int loadIndex;
    public int nextScreen;
    public Image offscreenImage;
    public Graphics offscreenGraphics;
    /**
     * Flips every loop pass; in offscreen mode parity 0 refreshes the cache and parity 1 simulates
     * and presents.
     */
    public int frameParity;
    public int frameCount;
    /**
     * Letters typed on the fireworks screen; runIntro also uses it to hold the loading text.
     */
    public String typedText;
    /**
     * Characters still to launch as rockets, one every 20 ticks.
     */
    public String pendingTyped;
    /**
     * Score padded to five digits for the HUD digit sprites.
     */
    public String scoreText;
    public String cheatBuffer;
    public TiledImage bitmapFont;
    /**
     * 0 game loop, 1 intro, 2 level cleared, 3 game over, loaded from musicFiles.
     */
    public MusicPlayer[] musicPlayers = new MusicPlayer[4];
    // Number of text rows currently visible
    public int visibleLines;
    /**
     * Font glyph height and width; loadAssets(6) recomputes both from the font sheet.
     */
    public int lineHeight = 8;
    public int charWidth = 8;
    /**
     * Scroll window into the most recently wrapped buffer; wrapText resets firstLine and sets
     * lineCount.
     */
    public int firstLine;
    public int lineCount;
    /**
     * Scroll window saved by showPauseMenu and restored by closeMenu, since the menu text is
     * wrapped over it.
     */
    public int savedFirstLine;
    public int savedLineCount;
    /**
     * Pixel height of the last wrapped text, summed by wrapText.
     */
    public int billboardTotalHeight;
    // Wrapped line table used by every text panel
    public String[] wrappedLines = new String[100];
    // The game over note, wrapped again after a message over it.
    public String gameOverText;
    // Wrapped lines of the pause menu
    public String[] dialogLines = new String[5];
    public boolean debugVisible;
    /**
     * Frame rate estimate, refreshed every 32 ticks.
     */
    public long fps;
    public int debugFps;
    public int renderTicks;
    public int debugCounter;
    public int idleTicks;
    /**
     * Beams still to add during growBranch; both sides share it.
     */
    public int branchBudget;

    // Outline points of the firework shapes and the number of points per shape.
    public static final byte[] shapeCoords = {
        0, 10, -5, 5, 5, 5, -5, 0, 0, 0, 5, 0, -5, -5, 5, -5, -5, -10, 5, -10,  // a
        -5, 10, 0, 10, -5, 5, 5, 5, -5, 0, 0, 0, -5, -5, 5, -5, -5, -10, 0, -10,  // b
        0, 10, 5, 10, -5, 5, -5, 0, -5, -5, 0, -10, 5, -10,  // c
        -5, 10, 0, 10, -5, 5, 5, 5, -5, 0, 5, 0, -5, -5, 5, -5, -5, -10, 0, -10,  // d
        -5, 10, 0, 10, 5, 10, -5, 5, -5, 0, 0, 0, -5, -5, -5, -10, 0, -10, 5, -10,  // e
        -5, 10, 0, 10, 5, 10, -5, 5, -5, 0, 0, 0, -5, -5, -5, -10,  // f
        0, 10, 5, 10, -5, 5, -5, 0, 5, 0, -5, -5, 5, -5, 0, -10, 5, -10,  // g
        -5, 10, 5, 10, -5, 5, 5, 5, -5, 0, 0, 0, 5, 0, -5, -5, 5, -5, -5, -10, 5, -10,  // h
        -5, 10, 0, 10, 5, 10, 0, 5, 0, 0, 0, -5, -5, -10, 0, -10, 5, -10,  // i
        5, 10, 5, 5, 5, 0, -5, -5, 5, -5, 0, -10,  // j
        -5, 10, 5, 10, -5, 5, 5, 5, -5, 0, 0, 0, -5, -5, 5, -5, -5, -10, 5, -10,  // k
        -5, 10, -5, 5, -5, 0, -5, -5, -5, -10, 0, -10, 5, -10,  // l
        -5, 10, 5, 10, -5, 5, 0, 5, 5, 5, -5, 0, 0, 0, 5, 0, -5, -5, 5, -5, -5, -10, 5, -10,  // m
        -5, 10, 0, 10, -5, 5, 5, 5, -5, 0, 5, 0, -5, -5, 5, -5, -5, -10, 5, -10,  // n
        0, 10, -5, 5, 5, 5, -5, 0, 5, 0, -5, -5, 5, -5, 0, -10,  // o
        -5, 10, 0, 10, -5, 5, 5, 5, -5, 0, 0, 0, -5, -5, -5, -10,  // p
        0, 10, -5, 5, 5, 5, -5, 0, 5, 0, -5, -5, 0, -5, 0, -10, 5, -10,  // q
        -5, 10, 0, 10, -5, 5, 5, 5, -5, 0, 0, 0, -5, -5, 5, -5, -5, -10, 5, -10,  // r
        0, 10, 5, 10, -5, 5, 0, 0, 5, -5, -5, -10, 0, -10,  // s
        -5, 10, 0, 10, 5, 10, 0, 5, 0, 0, 0, -5, 0, -10,  // t
        -5, 10, 5, 10, -5, 5, 5, 5, -5, 0, 5, 0, -5, -5, 5, -5, -5, -10, 0, -10, 5, -10,  // u
        -5, 10, 5, 10, -5, 5, 5, 5, -5, 0, 5, 0, -5, -5, 5, -5, 0, -10,  // v
        -5, 10, 5, 10, -5, 5, 5, 5, -5, 0, 0, 0, 5, 0, -5, -5, 0, -5, 5, -5, -5, -10, 5, -10,  // w
        -5, 10, 5, 10, -5, 5, 5, 5, 0, 0, -5, -5, 5, -5, -5, -10, 5, -10,  // x
        -5, 10, 5, 10, -5, 5, 5, 5, 0, 0, 0, -5, 0, -10,  // y
        -5, 10, 0, 10, 5, 10, 5, 5, 0, 0, -5, -5, -5, -10, 0, -10, 5, -10,  // z
        -5, 10, 0, 10, 5, 5, 0, 0, 0, -10,  // ?
    };

    /**
     * A shape's first coordinate in shapeCoords is twice the sum of the counts before it, so shape
     * 2 starts at (10 + 10) * 2 = 40.
     */
    public static final short[] shapeVertexCounts = {
        10, 10, 7, 10, 10, 8, 9, 11, 9, 6, 10, 7, 12, 10, 8, 8, 9, 10, 7, 7, 11, 9, 12, 9, 7, 9, 5
    };

    /**
     * Colours picked at random for rockets and bursts.
     */
    private static final int[] fireworkColors = {
        0xff0000, 0x00ff00, 0x4060ff, 0xffff00, 0xff00ff, 0x00ffff
    };

    /**
     * sin of 0 to 90 degrees in 10-degree steps, scaled by 256; sinOf and cosOf fold every other
     * angle onto it.
     */
    public static final int[] sinTable = {
        0, 44, 88, 128, 165, 196, 222, 241, 252, 256
    };

    static {
        // Resource names by index. The sprite set numbers used in this class follow this list,
        // such as 16 for the key labels and 44 for the hourglass on the loading screen.
        GameCanvasBase.resourceNames = new String[]{"", "splashs/splash", "villien", "walker", "worker", "thinkbub", "switch", "soft", "curl", "gui",
                "block", "clover", "machine", "win", "digit", "darwin", "key", "hatch", "wheel", "range", "overlay",
                "rumble", "bubble", "town", "help", "sound", "giftstory", "giftinstant", "giftfireworks", "giftcredits",
                "giftrandom", "story", "instant", "fireworks", "credits", "random", "title", "new", "demo", "gameover",
                "paused", "menubg", "arrow", "intro", "hourglass", "lang"};
    }

    /**
     * Only sets a flag; updateGame then clears the keys and opens the pause menu on the game
     * thread.
     */
    public final void hideNotify() {
        pausedByHide = true;
    }

    /**
     * Nothing happens on return; the pause menu opened after the hide stays up until the player
     * closes it.
     */
    public final void showNotify() {
    }

    /**
     * Runs once on the game thread before the loop: full screen, settings and music players, a
     * 240x320 back buffer, cleared keys, then the intro.
     */
    private void initialize() {
        setFullScreenMode(true);
        new ResourcePreloader();
        loadSettings();
        // Back buffer for offscreen rendering
        try {
            // Back buffer for cached level scenes, the story text and the curtain reveal.
            offscreenImage = Image.createImage(240, 320);
            offscreenGraphics = offscreenImage.getGraphics();
        } catch (Exception e) {
        }
        // All 20 key states start at 0 so nothing pressed before the loop counts.
        for (int i = 0; i < 20; i++) {
            super.keyStates[i] = 0;
        }
        runIntro();
    }

    /**
     * Shows the splash frames, then the loading text while the font, sprites and music load. It
     * then either stays on screen -3, whose next update moves to the story intro, or starts stage
     * 1 at once with instant play.
     */
    private void runIntro() {
        // Splash screens
        loadAssets(0);
        // Screen -3 makes paint draw the splash through drawByState.
        super.tickCount = 0;
        super.screen = -3;
        flushFrame();
        try {
            // Optional background colour as hex text; if the file is missing or the text does not
            // parse, the white from loadSettings stays.
            backgroundColor = Integer.parseInt(new String(GameMidlet.loadResource("splashs/config.txt")).trim(), 16);
        } catch (Exception e) {
        }
        // Show each splash frame for one second
        while (GameCanvasBase.spriteSets[1].frameIndex < GameCanvasBase.spriteSets[1].frames.length - 1) {
            flushFrame();
            // Busy-waits one second per splash frame; the last frame stays up while loading runs.
            deadline = System.currentTimeMillis() + 1000L;
            while (System.currentTimeMillis() < deadline) {
            }
            GameCanvasBase.spriteSets[1].frameIndex++;
        }
        // Deadline set before loading, so the loading text stays for at least one second in total.
        deadline = System.currentTimeMillis() + 1000L;
        // The font must be loaded before wrapText, which measures glyphs with it.
        loadAssets(6);
        // With instant play on, slot 40 is put in front of the loading text.
        typedText = settings[8] == 1 ? strings[40] + strings[20] : strings[20];
        wrapText(typedText, 240, wrappedLines);
        flushFrame();
        prepare();
        // Instant play skips the intro sprite sets and intro music; changeScreen loads what the
        // level needs.
        if (settings[8] != 1) {
            loadAssets(1);
            loadAssets(4);
        }
        loadAssets(5);
        // Fills characterSprites, which cellImageWidth and the menu drawing read.
        assignSpriteBanks();
        // Waits out the rest of the one-second deadline.
        while (System.currentTimeMillis() < deadline) {
        }
        // Instant play starts the first stage directly
        if (settings[8] == 1) {
            // Instant play goes straight into the first stage.
            startStage(1);
        }
    }

    // Input and tick mapping
    private void updateGame() {
        // Where bit 0 of a key state is set, 4 is added, lifting the value above pressThreshold 3
        // for this pass. A value above releaseThreshold 1 means bit 1 is set or the 4 was added.
        // Example: 1 becomes 5, which passes both tests.
        for (int i = 0; i < 20; i++) {
            super.keyStates[i] += (super.keyStates[i] & 1) << 2;
        }
        super.pressThreshold = 3;
        super.releaseThreshold = 1;
        // A hide event clears every key, so nothing pressed before it acts, then opens the pause
        // menu once.
        if (pausedByHide) {
            for (int i = 0; i < 20; i++) {
                super.keyStates[i] = 0;
            }
            showPauseMenu();
            pausedByHide = false;
        }
        // While the pause menu is open only its keys are read and no screen updates, which freezes
        // the game.
        if (menuOpen) {
            handleMenuKeys();
        } else {
            // Screen codes: -3 splash, -2 main menu, -1 level, 1 credits, 2 story intro, 3 level
            // end, 4 story, 5 fireworks, 6 curtain, 7 demo pages, 8 loading.
            switch (super.screen) {
                case -3:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    handleInputByState();
                    updateByState();
                    break;
                case -2:
                    handleMainMenuInput();
                    updateIntro();
                    break;
                case -1:
                    handleGameInput();
                    updateInGame();
                    break;
            }
        }
        // With the cheat enabled, key state 11 wins a running level at once.
        if (cheatEnabled && super.keyStates[11] > super.pressThreshold && super.screen == -1 && !levelEnding) {
            endLevel(true);
        }
        // After all handlers ran, values above 3 keep only bit 1 and lower ones keep bits 0 and 1,
        // so the added 4 goes and a press is seen in one pass only. Example: 5 becomes 0 and 7
        // becomes 2.
        for (int i = 0; i < 20; i++) {
            if (super.keyStates[i] > 3) {
                super.keyStates[i] &= 2;
            } else {
                super.keyStates[i] &= 3;
            }
        }
    }

    // Rendering dispatch

    private void paintFrame(Graphics currentGraphics) {
        // The base class keeps the graphics being painted.
        if (super.currentGraphics != currentGraphics) {
            super.currentGraphics = currentGraphics;
        }
        // Clip is reset first because the drawing below narrows it for reveals and sprites.
        currentGraphics.setClip(0, 0, 240, 320);
        switch (super.screen) {
            case -3:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                drawByState(currentGraphics);
                break;
            case -2:
                drawMainMenu(currentGraphics);
                break;
            case -1:
                drawGame(currentGraphics);
                break;
        }
        // The pause menu goes over any screen; sprite set 40 is used when its image exists,
        // otherwise a plain rounded panel.
        if (menuOpen) {
            if (GameCanvasBase.spriteSets[40].getImage(0) != GameMidlet.emptyImage) {
                GameCanvasBase.spriteSets[40].draw(currentGraphics, 120, 160, 3, 0, 0);
            } else {
                drawRoundedPanel(currentGraphics, 50, 120, 140, 80);
            }
            // The menu text is centred vertically from the summed heights of its wrapped lines.
            int totalHeight = 0;
            for (int i = 0; i < lineCount; i++) {
                totalHeight += textHeight(dialogLines[i]);
            }
            drawTextLines(currentGraphics, 120, (320 - totalHeight) / 2, 80, 3, dialogLines, false);
            drawPageButtons(currentGraphics, leftAction, rightAction);
        }
        // Debug overlay: frame rate, walker count, lives and misses on the left, two counters on
        // the right.
        if (debugVisible) {
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 80, 20);
            currentGraphics.setColor(16777215);
            currentGraphics.drawString(fps + "/" + totalPieces + lives + missedDrops, 2, 2, 20);
            currentGraphics.setColor(255);
            currentGraphics.fillRect(160, 0, 80, 20);
            currentGraphics.setColor(16777215);
            currentGraphics.drawString(debugFps + " " + debugCounter, 162, 2, 20);
        }
        currentGraphics.clipRect(0, 0, 240, 320);
    }

    /**
     * Painting is skipped while enterScreen rebuilds the pools, since the clear methods null the
     * arrays that drawing reads.
     */
    public final void paint(Graphics graphics) {
        if (skipPaint) {
            return;
        }
        paintFrame(graphics);
    }

    /**
     * serviceRepaints blocks until the queued paint has run, so updating and drawing never
     * overlap.
     */
    private void flushFrame() {
        repaint();
        serviceRepaints();
    }

    /**
     * Game loop: update, present, measure, sleep up to frameDelay, count ticks. It ends on
     * stopRequested, closes the music players and tells the MIDlet to be destroyed.
     */
    public final void run() {
        initialize();
        while (!stopRequested) {
            long frameStart = System.currentTimeMillis();
            updateGame();
            // In offscreen mode only every other frame is presented.
            if (offscreenMode == 1 && frameParity == 1 || offscreenMode != 1) {
                // In offscreen mode only odd-parity passes present a frame, as even passes only
                // refresh the cached scene.
                flushFrame();
            }
            long frameElapsed = System.currentTimeMillis() - frameStart;
            // fps = 256000 / elapsed >> 8, which is 1000 / elapsed ms: 40 ms gives 6400 >> 8 = 25.
            // The elapsed > 0 test avoids a division by zero on very fast passes.
            if (frameElapsed > 0L && (super.tickCount & 31) == 0) {
                fps = 256000L / frameElapsed >> 8;
            }
            // The loading screen runs without frame delay.
            if (super.screen != 8 && frameElapsed < super.frameDelay) {
                try {
                    Thread.sleep(super.frameDelay - frameElapsed);
                } catch (Exception e) {
                }
            }
            // tickCount advances only on simulating passes and not while the pause menu is open,
            // so tick-based timers stop when paused and run at half the loop rate in offscreen
            // mode.
            if (offscreenMode == 1) {
                if (frameParity == 1) {
                    if (!menuOpen) {
                        super.tickCount++;
                    }
                    renderTicks++;
                } else {
                    idleTicks++;
                }
            } else {
                if (!menuOpen) {
                    super.tickCount++;
                }
                renderTicks++;
                idleTicks++;
            }
            // Parity runs 0, 1, 0, 1.
            frameParity = frameParity + 1 & 1;
            frameCount++;
        }
        for (int i = 0; i < musicPlayers.length; i++) {
            musicPlayers[i].close();
        }
        GameMidlet.midlet.notifyDestroyed();
    }

    /**
     * 0 when bound is 0, else a value from 0 to bound - 1; randomBelow(2) is a coin toss.
     */
    private int randomBelow(int bound) {
        return bound == 0 ? 0 : Math.abs(random.nextInt()) % bound;
    }

    /**
     * Every case returns 0, so new beams and pans start without weight.
     */
    private int initialCellWeight(int cell) {
        if (cell == 0) {
            return 0;
        }
        switch (cellType[cell]) {
            case 1:
                return 0;
            case 2:
                return 0;
            default:
                return 0;
        }
    }

    // Adds weight to a cell and all of its owners.
    private void addCellWeight(int cell, int delta) {
        // Recursion stops at index 0 above the root or at a freed cell of type 0. Example: a pan
        // three levels below the root updates four cells: the pan, two beams and the root.
        if (cell == 0) {
            return;
        }
        if (cellType[cell] == 0) {
            return;
        }
        cellWeight[cell] += delta;
        addCellWeight(cellOwner[cell], delta);
    }

    /**
     * Sets the owner and adds the child's existing weight to the owner chain, so a loaded subtree
     * keeps the totals right. The owner's child pointer is set by the caller before this.
     */
    private void linkCellTo(int cell, int owner) {
        if (cell == 0 || owner == 0) {
            return;
        }
        cellOwner[cell] = owner;
        addCellWeight(owner, cellWeight[cell]);
    }

    /**
     * Reverse of linkCellTo: removes the cell's weight from the owner chain, then clears whichever
     * child pointer of the owner held it.
     */
    private void unlinkCell(int cell) {
        if (cell == 0) {
            return;
        }
        addCellWeight(cellOwner[cell], -cellWeight[cell]);
        if (cellLeft[cellOwner[cell]] == cell) {
            cellLeft[cellOwner[cell]] = 0;
        } else {
            cellRight[cellOwner[cell]] = 0;
        }
        cellOwner[cell] = 0;
    }

    /**
     * Writes both arrays to the record store under these names; loadSettings reads them back.
     */
    private void saveSettings() {
        writeRecord("mgcinchvillesettings", settings);
        writeRecord("mgcinchvillehints", hints);
    }

    /**
     * Stops the music and lets the run loop end after the current pass.
     */
    private void requestExit() {
        for (int i = 0; i < musicPlayers.length; i++) {
            musicPlayers[i].stop();
        }
        stopRequested = true;
    }

    /**
     * Opens the pause menu on every screen but the main menu, loading and screen 9: stops the
     * music and wraps the menu text into dialogLines.
     */
    private void showPauseMenu() {
        if (menuOpen) {
            return;
        }
        if (super.screen != -2 && super.screen != 8 && super.screen != 9) {
            for (int i = 0; i < musicPlayers.length; i++) {
                musicPlayers[i].stop();
            }
            // A normal level shows its stage number in the title; random levels and other screens
            // use the plain paused title.
            String title = super.screen == -1 && !randomMode ? strings[36] : strings[35];
            String note = title + "\n\n" + strings[55];
            if (super.screen == -1) {
                note = replacePlaceholder(9502, note, Integer.toString(stage));
            }
            // wrapText resets firstLine and lineCount, so they are saved here and restored by
            // closeMenu for the panel behind the menu.
            savedFirstLine = firstLine;
            savedLineCount = lineCount;
            wrapText(note, 140, dialogLines);
            leftAction = 0;
            rightAction = -1;
            // The right soft key can ask to abort on a level, level end and curtain. On the story
            // intro it goes to the menu only once skipping is allowed: on the second launch or
            // later, or on the first once the text is fully shown.
            switch (super.screen) {
                case -1:
                case 3:
                case 6:
                    rightAction = 1;
                    break;
                case 2:
                    if (settings[0] <= 1 && (settings[0] != 1 || dropProgress < 320 - MESSAGE_BAR_Y - 7 - 5)) {
                        rightAction = -1;
                        break;
                    }
                    rightAction = 2;
                    break;
                default:
                    break;
            }
            menuOpen = true;
            return;
        }
    }

    /**
     * Restarts the game music only when resuming a level or level end with music on. Every key is
     * cleared so the key that closed the menu does not act again.
     */
    private void closeMenu(boolean closeAll) {
        if (closeAll && (super.screen == -1 || super.screen == 3) && settings[2] == 1) {
            musicPlayers[0].play();
        }
        for (int i = 0; i < 20; i++) {
            super.keyStates[i] = 0;
        }
        firstLine = savedFirstLine;
        lineCount = savedLineCount;
        menuOpen = false;
    }

    /**
     * 0 resumes. 1 and 2 leave to the main menu, except on a level or level end, where the abort
     * question (hint 19) is asked first.
     */
    private void handleMenuChoice(int choice) {
        switch (choice) {
            case 0:
                closeMenu(true);
                return;
            case 1:
            case 2:
                if (super.screen != -1 && super.screen != 3) {
                    changeScreen(-2);
                    break;
                }
                closeMenu(false);
                showHint(1, 19);
                return;
            default:
                break;
        }
    }

    /**
     * Soft keys run the bound actions; key states 7 and 8 toggle music and rumble and save at
     * once.
     */
    private void handleMenuKeys() {
        if (super.keyStates[4] > super.pressThreshold) {
            handleMenuChoice(leftAction);
        }
        if (super.keyStates[6] > super.pressThreshold) {
            handleMenuChoice(rightAction);
        }
        if (super.keyStates[7] > super.pressThreshold) {
            settings[2] = (settings[2] + 1) % 2;
            saveSettings();
        }
        if (super.keyStates[8] > super.pressThreshold) {
            settings[16] = (settings[16] + 1) % 2;
            saveSettings();
        }
    }

    // Binds the beams of the left and right branches to slots 0-4 and 5-9.
    private void buildMenuSlots() {
        // Each entry is {cell, label index}; here the label index is the slot, and the main menu
        // rebinds them later.
        menuSlots = new int[10][2];
        int slot = 0;
        // Follows beam children only (type 1), preferring the left one, which traces the chain
        // growBranch made. Budgets never exceed 5 (stage 9 gives 5 and 5, random levels at most
        // 5), so each side fits its five slots.
        int node = cellLeft[rootCell];
        while (true) {
            menuSlots[slot][0] = node;
            menuSlots[slot][1] = slot;
            slot++;
            if (cellType[cellLeft[node]] == 1) {
                node = cellLeft[node];
            } else if (cellType[cellRight[node]] == 1) {
                node = cellRight[node];
            } else {
                break;
            }
        }
        slot = 5;
        node = cellRight[rootCell];
        while (true) {
            menuSlots[slot][0] = node;
            menuSlots[slot][1] = slot;
            slot++;
            if (cellType[cellLeft[node]] == 1) {
                node = cellLeft[node];
            } else if (cellType[cellRight[node]] == 1) {
                node = cellRight[node];
            } else {
                return;
            }
        }
    }

    /**
     * Rebuilds the cell pool for the current screen: a random balanced tree for a level, a fixed
     * tree of menu items, a chain of text blocks for the credits, a bare root elsewhere. It then
     * sets beam directions and key bindings. enterScreen must have set the sizes and budgets
     * first.
     */
    private void setupLevel() {
        clearCellArrays();

        cellType = new int[maxCells];
        cellValue = new int[maxCells];
        cellLeft = new int[maxCells];
        cellRight = new int[maxCells];
        cellOwner = new int[maxCells];
        cellX = new int[maxCells];
        cellY = new int[maxCells];
        cellWeight = new int[maxCells];
        cellCapacity = new int[maxCells];
        cellLength = new int[maxCells];
        cellRadius = new int[maxCells];
        cellState = new int[maxCells];
        cellOrder = new int[maxCells];
        cellFlag = new int[maxCells];
        cellAngle = new int[maxCells];
        cellAngleSpeed = new int[maxCells];
        cellStored = new int[maxCells];
        cellSide = new int[maxCells];
        cellSin = new int[maxCells];
        cellCos = new int[maxCells];

        // The root is allocated first, so it becomes cell 1 with its two empty hooks in cells 2
        // and 3.
        rootCell = newWeightCell();
        // Root sizes per screen; on the menu the 160 rope with baseY -105 puts the root beam at y
        // 55.
        if (super.screen == -1) {
            cellRadius[rootCell] = 40;
            cellLength[rootCell] = 40;
        } else if (super.screen == -2) {
            cellRadius[rootCell] = 40;
            cellLength[rootCell] = 160;
        } else if (super.screen == 1) {
            cellRadius[rootCell] = 20;
            cellLength[rootCell] = 330;
        } else {
            cellRadius[rootCell] = 10;
            cellLength[rootCell] = 20;
        }
        if (super.screen == -1) {
            // Grow both branches of the tree
            branchBudget = leftBudget;
            // branchBudget is shared by the recursion, so it is refilled between the two sides.
            growBranch(rootCell, true);
            branchBudget = rightBudget;
            growBranch(rootCell, false);
            // Hang random pans until both sides have the same total.
            int leftSum, rightSum;
            // Every pass replaces all pans, since setChildren frees the old one, and sums 1 +
            // value per side; only a tie ends the loop. Example: left pans 2 and 0 give 3 + 1 = 4
            // and right pans 1 and 1 give 2 + 2 = 4, a tie.
            do {
                leftSum = 0;
                rightSum = 0;
                for (int i = 0; i < maxCells; i++) {
                    if (cellType[i] == 1) {
                        // Empty hooks are type 4 on the first pass and pans (type 2) on later
                        // passes.
                        if (cellType[cellLeft[i]] == 4 || cellType[cellLeft[i]] == 2) {
                            int ball = newBallCell(randomBelow(shuffleRange));
                            setChildren(i, ball, 0);
                            if (cellSide[ball] == 0) {
                                leftSum += 1 + cellValue[ball];
                            } else {
                                rightSum += 1 + cellValue[ball];
                            }
                        }
                        if (cellType[cellRight[i]] == 4 || cellType[cellRight[i]] == 2) {
                            int ball = newBallCell(randomBelow(shuffleRange));
                            setChildren(i, 0, ball);
                            if (cellSide[ball] == 0) {
                                leftSum += 1 + cellValue[ball];
                            } else {
                                rightSum += 1 + cellValue[ball];
                            }
                        }
                    }
                }
            } while (leftSum != rightSum);
            // Seat totals per side, used to turn the root once one side is full.
            for (int i = 0; i < maxCells; i++) {
                if (cellType[i] == 2) {
                    if (cellSide[i] == 0) {
                        leftTotal += 1 + cellValue[i];
                    } else {
                        rightTotal += 1 + cellValue[i];
                    }
                }
            }
        } else if (super.screen == -2) {
            // Menu tree: each root child is a beam with a beam below it and a third beam below
            // that, alternating inward, six beams in all.
            int[] nodes = new int[32];
            nodes[0] = newWeightCell();
            setChildren(nodes[0], 0, 0);
            nodes[1] = newWeightCell();
            setChildren(nodes[1], nodes[0], 0);
            nodes[2] = newWeightCell();
            setChildren(nodes[2], 0, nodes[1]);
            nodes[3] = newWeightCell();
            setChildren(nodes[3], 0, 0);
            nodes[4] = newWeightCell();
            setChildren(nodes[4], nodes[3], 0);
            nodes[5] = newWeightCell();
            setChildren(nodes[5], 0, nodes[4]);
            // Attach the two side trees directly below the root cell.
            setChildren(rootCell, nodes[2], nodes[5]);
        } else if (super.screen == 1) {
            // Credits chain: 17 beams, each holding the previous beam on one side and a text block
            // on the other, alternating. Block values are 100 plus an index into textLineRanges,
            // so 113 reads creditTextIds[13], which is text slot 6.
            int[] nodes = new int[32];
            nodes[0] = newWeightCell();
            nodes[1] = newWeightCell();
            nodes[2] = newWeightCell();
            nodes[3] = newWeightCell();
            nodes[4] = newWeightCell();
            nodes[5] = newWeightCell();
            nodes[6] = newWeightCell();
            nodes[7] = newWeightCell();
            nodes[8] = newWeightCell();
            nodes[9] = newWeightCell();
            nodes[10] = newWeightCell();
            nodes[11] = newWeightCell();
            nodes[12] = newWeightCell();
            nodes[13] = newWeightCell();
            nodes[14] = newWeightCell();
            nodes[15] = newWeightCell();
            nodes[16] = newWeightCell();
            // Block 114 gets an extra long 180 rope and ends the scroll when it reaches y 20.
            anchorCell = newBallCell(114);
            cellLength[anchorCell] = 180;
            setChildren(nodes[0], anchorCell, newBallCell(111));

            setChildren(nodes[1], newBallCell(105), nodes[0]);
            setChildren(nodes[2], nodes[1], newBallCell(118));

            setChildren(nodes[3], newBallCell(117), nodes[2]);
            setChildren(nodes[4], nodes[3], newBallCell(116));

            setChildren(nodes[5], newBallCell(115), nodes[4]);
            setChildren(nodes[6], nodes[5], newBallCell(110));

            setChildren(nodes[7], newBallCell(104), nodes[6]);
            setChildren(nodes[8], nodes[7], newBallCell(109));

            setChildren(nodes[9], newBallCell(103), nodes[8]);
            setChildren(nodes[10], nodes[9], newBallCell(106));

            setChildren(nodes[11], newBallCell(100), nodes[10]);
            setChildren(nodes[12], nodes[11], newBallCell(108));

            setChildren(nodes[13], newBallCell(102), nodes[12]);
            setChildren(nodes[14], nodes[13], newBallCell(107));

            setChildren(nodes[15], newBallCell(101), nodes[14]);
            setChildren(nodes[16], nodes[15], newBallCell(112));

            setChildren(rootCell,
                    newBallCell(113),
                    nodes[16]);

            // Wrap each credits block to find its line range, then wrap them all together.
            textLineRanges = new int[creditTextIds.length][2];
            // Each block is wrapped alone to count its lines, and its range is the running total
            // before it.
            String concatenated = "";
            int lineStart = 0;
            for (int i = 0; i < creditTextIds.length; i++) {
                int lines = wrapText(strings[creditTextIds[i]], 240, wrappedLines);
                textLineRanges[i][0] = lineStart;
                textLineRanges[i][1] = lines;
                lineStart += lines;
                // Each block ends with a newline, so the joint wrap breaks exactly where the
                // separate wraps did, empty blocks included, and the ranges point into the final
                // wrappedLines.
                concatenated = concatenated + strings[creditTextIds[i]] + '\n';
            }
            wrapText(concatenated, 240, wrappedLines);
        }
        for (int i = 0; i < maxCells; i++) {
            if (cellType[i] == 1) {
                cellCount++;
            }
            if (cellType[i] == 2 || cellType[i] == 3) {
                pieceCount++;
            }
        }
        // Level: every beam and the root start in a random direction (0 or 1), then the keys are
        // bound to the beams.
        if (super.screen == -1) {
            for (int i = 0; i < maxCells; i++) {
                if (cellType[i] == 1) {
                    cellState[i] = randomBelow(2);
                }
            }
            cellState[rootCell] = randomBelow(2);
            buildMenuSlots();
            return;
        }
        // Menu: beams send walkers either way at random (state 2).
        if (super.screen == -2) {
            for (int i = 0; i < maxCells; i++) {
                if (cellType[i] == 1) {
                    cellState[i] = 2;
                }
            }
            buildMenuSlots();
            // Items hang from the beams listed by buildMenuSlots; value v shows characterSprites[v
            // - 6].
            setChildren(menuSlots[0][0], newBallCell(9), 0);
            setChildren(menuSlots[1][0], 0, newBallCell(7));
            setChildren(menuSlots[2][0], newBallCell(8), newBallCell(6));
            setChildren(menuSlots[5][0], newBallCell(13), 0);
            setChildren(menuSlots[6][0], 0, newBallCell(11));
            setChildren(menuSlots[7][0], newBallCell(10), newBallCell(12));
            // Bind the menu items to their keys
            menuSlots[0][0] = findLeafForValue(6);
            // Label indexes 10 to 17 pick slotLabels entries 5, 8, 1, 2, 3, 6, 4 and 7.
            menuSlots[0][1] = 10;
            menuSlots[2][0] = findLeafForValue(8);
            menuSlots[2][1] = 12;
            menuSlots[1][0] = findLeafForValue(7);
            menuSlots[1][1] = 11;
            // Unlocked features only
            if (settings[12] >= 0) {
                // A locked feature gets cell 0, which drawCells skips, so its item shows no key
                // label.
                menuSlots[4][0] = findLeafForValue(10);
                menuSlots[4][1] = 14;
            } else {
                menuSlots[4][0] = 0;
            }
            if (settings[14] >= 0) {
                menuSlots[3][0] = findLeafForValue(9);
                menuSlots[3][1] = 13;
            } else {
                menuSlots[3][0] = 0;
            }
            if (settings[10] >= 0) {
                menuSlots[7][0] = findLeafForValue(13);
                menuSlots[7][1] = 17;
            } else {
                menuSlots[7][0] = 0;
            }
            if (settings[8] >= 0) {
                menuSlots[5][0] = findLeafForValue(11);
                menuSlots[5][1] = 15;
            } else {
                menuSlots[5][0] = 0;
            }
            if (settings[6] >= 0) {
                menuSlots[6][0] = findLeafForValue(12);
                menuSlots[6][1] = 16;
                return;
            }
            menuSlots[6][0] = 0;
            return;
        }
        // Other screens bind no keys, and their beams send walkers either way at random.
        menuSlots = new int[0][0];
        for (int i = 0; i < maxCells; i++) {
            if (cellType[i] == 1) {
                cellState[i] = 2;
            }
        }
    }

    /**
     * First pan or item with the value, or maxCells - 1 when there is none.
     */
    private int findLeafForValue(int value) {
        for (int i = 0; i < maxCells; i++) {
            if (cellType[i] == 2 && cellValue[i] == value) {
                return i;
            }
        }
        return maxCells - 1;
    }

    /**
     * Brings the shooting cursor up from below the screen; state 1 moves it until updateSprites
     * parks it at y 320.
     */
    private void spawnCursor() {
        // A cursor that is still sliding away turns around instead of a second one being made.
        if (cursorSprite != 0) {
            // Still sliding out: it comes back up.
            spriteVelY[cursorSprite] = -tuning[1];
            spriteState[cursorSprite] = 1;
            return;
        }
        // Takes the first free slot from 1 up; with no free slot no cursor appears.
        cursorAngle = 64;
        for (int i = 1; i < maxSprites; i++) {
            if (spriteKind[i] == 0) {
                spriteKind[i] = 6;
                spriteX[i] = 120;
                spriteY[i] = 320 + GameCanvasBase.spriteSets[12].height(0);
                spriteVelX[i] = 0;
                spriteVelY[i] = -tuning[1];
                spriteLayer[i] = -1;
                spriteTimer[i] = 0;
                spriteState[i] = 1;
                cursorSprite = i;
                return;
            }
        }
    }

    /**
     * Sends the cursor down; updateSprites frees it once it is a sprite height below 320.
     */
    private void resetCursor() {
        spriteVelY[cursorSprite] = tuning[1];
        spriteTimer[cursorSprite] = 0;
        spriteState[cursorSprite] = 1;
    }

    /**
     * One Darwin at a time. It starts at x 119 on the ceiling moving right, so its first step
     * crosses x 120, where Darwin skips the centre cooldown and goes down the root rope.
     */
    private void spawnDarwin() {
        if (darwinSprite != 0) {
            return;
        }
        int i = 1;
        while (i < maxSprites) {
            if (spriteKind[i] != 0) {
                i++;
                continue;
            }
            spriteKind[i] = 1;
            spriteSubtype[i] = 2;
            spriteX[i] = 119;
            spriteVelX[i] = tuning[16];
            spriteY[i] = ceilingY;
            darwinSpawns++;
            darwinSprite = i;
            break;
        }
        // The cursor comes up with Darwin, so there is something to shoot at.
        spawnCursor();
    }

    /**
     * Frees the Darwin sprite and sends the cursor away.
     */
    private void removeDarwin() {
        resetSprite(darwinSprite);
        darwinSprite = 0;
        resetCursor();
    }

    /**
     * The bubble takes Darwin's position in 8.8 and keeps that x in spriteVelX as the base of its
     * sway, then rises in state 0. Darwin stops and goes to state 7, which the walker update
     * leaves alone, so it only follows the bubble.
     */
    private void catchDarwin(int sprite) {
        catchCount++;
        spriteParent[sprite] = darwinSprite;
        spriteX[sprite] = spriteX[darwinSprite] << 8;
        spriteY[sprite] = spriteY[darwinSprite] << 8;
        spriteVelX[sprite] = spriteX[sprite];
        spriteVelY[sprite] = 0;
        spriteTimer[sprite] = 0;
        spriteState[sprite] = 0;
        spriteVelX[darwinSprite] = 0;
        spriteVelY[darwinSprite] = 0;
        spriteParent[darwinSprite] = 0;
        spriteState[darwinSprite] = 7;
    }

    /**
     * Shows a hint panel once. Hints 14, 16, 17, 18 and 19 are never marked and can repeat. 16 and
     * 19 add yes/no key lines and 17 adds continue/new with the stage filled in. slot picks the
     * speaker side.
     */
    private void showHint(int slot, int hintId) {
        if (hints[hintId] == 1) {
            return;
        }
        if (hintId != 14 && hintId != 16 && hintId != 19 && hintId != 17 && hintId != 18) {
            hints[hintId] = 1;
        }
        activeHint = hintId;
        String text = strings[hintTextIds[hintId]];
        if (hintId == 16 || hintId == 19) {
            text = text + "\n\n\u2538:" + strings[64] + "  \u2539:" + strings[65] + "\n\n" + strings[67];
        }
        if (hintId == 17) {
            text = replacePlaceholder(9502, text + "\n\n\u2538:" + strings[62] + "  \u2539:" + strings[63] + "\n\n" + strings[67], Integer.toString(stage));
        }
        showDialog(slot, text);
        saveSettings();
    }

    /**
     * Plain panel without a speaker (kind -1) and without a hint id.
     */
    private void showMessage(String text) {
        activeHint = -1;
        showDialog(-1, text);
    }

    // Wraps text into lines and resets the scroll position.
    private int wrapText(String text, int maxWidth, String[] lines) {
        // Returns the line count and also sets lineCount and billboardTotalHeight, which drawing
        // and panel sizing read, so each call replaces the current text window.
        firstLine = 0;
        billboardTotalHeight = 0;
        lineCount = wrapLines(text, lines, maxWidth);
        for (int i = 0; i < lineCount; i++) {
            billboardTotalHeight += textHeight(lines[i]);
        }
        return lineCount;
    }

    /**
     * Opens the message panel: wraps the text, sizes and places the panel and allocates a kind 4
     * sprite that grows from a random point to the target. kind is the speaker (0 or 1), -1 for
     * none, -2 to alternate.
     */
    private void showDialog(int kind, String text) {
        // Non-dialog texts get a blank last line; wrapLines keeps a line holding one space, so it
        // adds one line of height.
        if (super.screen != 9 && activeHint != 17 && activeHint != 16 && activeHint != 19 && activeHint != 18) {
            text = text + "\n ";
        }
        panelWidth = 236;
        wrapText(text, panelWidth, wrappedLines);
        // Room kept at the bottom: the height of the soft key background (set 8), or 65 pixels
        // when a speaker is shown.
        int bottomSpace = GameCanvasBase.spriteSets[8].height(0);
        if (kind >= 0) {
            bottomSpace = 65;
        }
        // Height is the text plus 20, capped to the screen less that room and a 5-pixel margin.
        // Example: text 100 high gives 120 and, without a speaker, y = (320 - 120) / 2 = 100.
        panelHeight = billboardTotalHeight + 20;
        if (panelHeight > 320 - bottomSpace - 5) {
            panelHeight = 320 - bottomSpace - 5;
            panelY = 5;
        } else {
            panelY = (320 - panelHeight) / 2;
        }
        // With a speaker the panel sits right above the 65-pixel room, at 320 - 120 - 65 = 135 for
        // the example above.
        if (kind >= 0) {
            panelY = 320 - panelHeight - bottomSpace;
        }
        panelEndX = 120 - panelWidth / 2;
        panelEndY = panelY;
        slideDelay = 5;
        if (kind == -2) {
            panelType = (panelType + 1) % 2;
        } else {
            panelType = kind;
        }
        // The panel starts as a point at a random spot and opens over slideDelay ticks (kind 4 in
        // updateSprites).
        int sprite = allocSprite(4, 0, 0, 0);
        selectedSprite = sprite;
        panelStartX = randomBelow(225);
        panelStartY = randomBelow(305);
        spriteTimer[sprite] = 0;
        // With a speaker the panel waits in state 2 while the speaker rises, then opens.
        spriteState[sprite] = panelType >= 0 ? 2 : 0;
    }

    /**
     * Rebuilds the sprite pool and spawns the screen's walkers: in a level one per seat, on the
     * menu 16, elsewhere none. Walkers start in state 6 at a random x and walk toward the centre.
     */
    private void initSprites() {
        clearSpriteArrays();
        spriteKind = new int[maxSprites];
        spriteSubtype = new int[maxSprites];
        spriteState = new int[maxSprites];
        spriteExtra = new int[maxSprites];
        spriteFrame = new int[maxSprites];
        spriteTimer = new int[maxSprites];
        spriteParent = new int[maxSprites];
        spriteX = new int[maxSprites];
        spriteY = new int[maxSprites];
        spriteVelX = new int[maxSprites];
        spriteVelY = new int[maxSprites];
        spriteLastX = new int[maxSprites];
        spriteLastY = new int[maxSprites];
        spriteColor = new int[maxSprites];
        spriteLayer = new int[maxSprites];
        int startY;
        if (super.screen == -1) {
            // One walker per weight unit of the level.
            totalPieces = 0;
            startY = ceilingY;
            for (int i = 0; i < maxCells; i++) {
                if (cellType[i] == 2) {
                    totalPieces += 1 + cellValue[i];
                }
            }
        } else if (super.screen == -2) {
            totalPieces = 16;
            startY = ceilingY;
        } else if (super.screen == 1) {
            totalPieces = 0;
            startY = ceilingY;
        } else {
            totalPieces = 0;
            startY = floorY;
        }
        dropAmount = 256;
        // Stops at maxSprites even if there are more seats.
        for (int i = 0; i < maxSprites && i < totalPieces; i++) {
            int sprite = allocSprite(1, randomBelow(2), randomBelow(240), startY);
            if (randomBelow(2) == 0) {
                spriteVelX[sprite] = spriteSubtype[i] == 2 ? tuning[16] : tuning[2];
            } else {
                spriteVelX[sprite] = -(spriteSubtype[i] == 2 ? tuning[16] : tuning[2]);
            }
            spriteTimer[sprite] = 0;
            spriteState[sprite] = 6;
        }
        switch (super.screen) {
            case -1:
                // Every nine stages walking and climbing speeds rise by 1 and fewer misses call
                // Darwin: 3 for stages 1 to 9, 2 for 10 to 18, 1 after that.
                tuning[2] += (stage - 1) / 9;
                tuning[6] += (stage - 1) / 9;
                switch ((stage - 1) / 9) {
                    case 0:
                        missesPerDarwin = 3;
                        return;
                    case 1:
                        missesPerDarwin = 2;
                        return;
                    default:
                        missesPerDarwin = 1;
                        return;
                }
            case 2:
                // Story intro pieces, positions in 8.8: the banner, three drifting pieces (2560 is
                // x 10) and two black curtains starting at x 120 that move 2 pixels a tick left
                // and right to open the screen.
                spriteKind[0] = 5;
                spriteSubtype[0] = 1;
                spriteX[0] = bannerX << 8;
                spriteY[0] = bannerY << 8;
                spriteVelX[0] = 0;
                spriteKind[1] = 5;
                spriteSubtype[1] = 10;
                spriteX[1] = 2560;
                spriteY[1] = 5120;
                spriteVelX[1] = 25;
                spriteKind[2] = 5;
                spriteSubtype[2] = 11;
                spriteX[2] = 12800;
                spriteY[2] = 10240;
                spriteVelX[2] = 38;
                spriteKind[3] = 5;
                spriteSubtype[3] = 10;
                spriteX[3] = 30720;
                spriteY[3] = 5120;
                spriteVelX[3] = 19;
                spriteKind[4] = 5;
                spriteSubtype[4] = 2;
                spriteX[4] = 30720;
                spriteY[4] = 0;
                spriteVelX[4] = -512;
                spriteKind[5] = 5;
                spriteSubtype[5] = 3;
                spriteX[5] = 30720;
                spriteY[5] = 0;
                spriteVelX[5] = 512;
                return;
            case 5:
                // The fireworks screen shows the cursor, whose aim steers the rockets.
                spawnCursor();
                break;
            default:
                break;
        }
    }

    /**
     * Creates the music players, sets defaults (locked features at -1, music, rumble and one
     * random background on) and reads the stored records into the same arrays. Hint 2 is reset so
     * it shows every run, and the launch count is raised and saved at once.
     */
    private void loadSettings() {
        for (int i = 0; i < musicPlayers.length; i++) {
            musicPlayers[i] = new MusicPlayer();
        }

        settings = new int[19];
        hints = new int[20];
        settings[12] = -1;
        settings[14] = -1;
        settings[10] = -1;
        settings[8] = -1;
        settings[6] = -1;
        settings[2] = 1;
        settings[16] = 1;
        settings[17] = 1;
        readRecord("mgcinchvillesettings", settings);
        readRecord("mgcinchvillehints", hints);
        hints[2] = 0;
        settings[0]++;
        saveSettings();
        // Without instant play the menu starts with the tree sliding in.
        if (settings[8] != 1) {
            introPlaying = true;
        }
        randomMode = false;
        resumeTick = 0;
        stage = 1;
        // shownRank 3 matches the rank of stage 1, so the first level starts without the rank
        // blink.
        shownRank = 3;
        targetRank = 0;
        score = 0;
        // Banner position on the story intro and story screens.
        bannerX = 120;
        bannerY = 270;
        randomBelow(16777215);
        randomBelow(8355711);
        backgroundColor = 16777215;
    }

    // Starts the in-game music and switches screen
    private void switchState(int screen) {
        // Only a level turns on offscreen mode. This runs when the curtain ends, after enterScreen
        // had set mode 0 to draw the scene into the buffer.
        if (screen == -1) {
            offscreenMode = 1;
        }
        if (screen == -1 && !musicPlayers[0].playing && settings[2] == 1) {
            musicPlayers[0].play();
        }
        // Timers restart so level hints timed by tickCount count from the reveal.
        super.tickCount = 0;
        super.screen = screen;
    }

    /**
     * Loads one group per step: 0 splash, 1 intro sprite sets, 4 intro music, 5 game, cleared and
     * game-over music, 6 background and bitmap font.
     */
    private void loadAssets(int step) {
        if (step == 0) {
            SpriteSet.load(1);
            GameCanvasBase.spriteSets[1].frameIndex = 0;
        }
        if (step == 1) {
            for (int i = 0; i < preloadSpriteIds.length; i++) {
                SpriteSet.load(preloadSpriteIds[i]);
            }
        }
        if (step == 5) {
            musicPlayers[0].load(musicFiles[0]);
            musicPlayers[0].looping = true;
            musicPlayers[0].setLevel(50);
            musicPlayers[2].load(musicFiles[2]);
            musicPlayers[3].load(musicFiles[3]);
        }
        if (step == 4) {
            musicPlayers[1].load(musicFiles[1]);
        }
        if (step == 6) {
            GameCanvasBase.tiledImages[1] = TiledImage.load("foobar");
            GameCanvasBase.tiledImages[2] = TiledImage.load("font");
            // The charset has 53 characters in columns of 16, so 53 / 16 = 3 plus 1 for the rest
            // gives 4 columns; glyph height is the sheet height / 16 and width the sheet width /
            // 4.
            int columnCount = " abcdefghijklmnopqrstuvwxyz0123456789.,:!?'()->%+/CPT"
                    .length() / 16
                    + (" abcdefghijklmnopqrstuvwxyz0123456789.,:!?'()->%+/CPT"
                    .length() % 16 == 0 ? 0 : 1);
            lineHeight = GameCanvasBase.tiledImages[2].height() / 16;
            charWidth = GameCanvasBase.tiledImages[2].width() / columnCount;
            // Split the font sheet into character tiles.
            int[][] tiles = new int[GameCanvasBase.tiledImages[2].width() / charWidth * GameCanvasBase.tiledImages[2].height() / lineHeight][4];
            int i = 0;
            // Tiles go column by column, so glyph g sits at column g / 16, row g % 16: space is 0
            // and 'a' is 1, both in the first column.
            for (int x = 0; x < GameCanvasBase.tiledImages[2].width(); x += charWidth) {
                for (int y = 0; y < GameCanvasBase.tiledImages[2].height(); y += lineHeight) {
                    tiles[i][0] = x;
                    tiles[i][1] = y;
                    tiles[i][2] = charWidth;
                    tiles[i][3] = lineHeight;
                    i++;
                }
            }
            bitmapFont = GameCanvasBase.tiledImages[3] = TiledImage.split(GameCanvasBase.tiledImages[2], tiles);
        }
    }

    /**
     * Leaving a level with progress, or a won level end, for the menu marks a continue; a won
     * level advances first so the continue starts at the next stage. If a sprite set of the
     * target's list is not ready, the loading screen takes over and runs enterScreen when done.
     */
    private void changeScreen(int target) {
        if (target == -2 && !randomMode && (super.screen == -1 && stage > 1 || super.screen == 6 && stage > 1 || super.screen == 3 && levelWon)) {
            if (super.screen == 3 && levelWon) {
                advanceStage();
            }
            continueAvailable = true;
        }
        // Music keeps playing when a level restarts into a level.
        if (target != -1) {
            for (int i = 0; i < musicPlayers.length; i++) {
                musicPlayers[i].stop();
            }
        }
        // Intro music is closed except when entering the story intro that plays it.
        if (target != 2) {
            musicPlayers[1].close();
        }
        selectedSprite = 0;
        // The menu background set is freed on leaving the menu.
        if (target != -2) {
            GameCanvasBase.spriteSets[41].unload();
        }
        if (super.screen == -2) {
            introPlaying = false;
        }
        // Show the loading screen while missing sprite sets are loaded
        if (target == -2 || target == -1 || target == 1) {
            if (target == -2) {
                activeMenuIds = menuSpriteIds;
            } else if (target == -1) {
                activeMenuIds = gameSpriteIds;
            }
            if (target == 1) {
                activeMenuIds = creditsSpriteIds;
            }
            pendingLoads = 0;
            for (int i = 0; i < activeMenuIds.length; i++) {
                if (!GameCanvasBase.spriteSets[activeMenuIds[i]].ready) {
                    pendingLoads++;
                }
            }
            if (pendingLoads > 0) {
                nextScreen = target;
                loadIndex = 0;
                super.screen = 8;
                menuOpen = false;
                return;
            }
        }
        enterScreen(target);
    }

    /**
     * Resets the per-screen state, loads the background, sizes the tree, scales tuning, builds
     * cells and sprites and sets where the root hangs. A level is then drawn into the buffer and
     * revealed by the curtain (screen 6); the story intro is prerendered there too.
     */
    private void enterScreen(int screen) {
        skipPaint = true;
        super.screen = screen;
        super.tickCount = 0;
        firstLine = 0;
        lineCount = 0;
        int unlockedBackgrounds = settings[17];
        String bgName;
        // Levels pick a background by stage; random levels, credits and fireworks pick one of the
        // first settings[17] at random; demo pages go by index; other screens use none.
        if (super.screen != -1 && super.screen != 3) {
            if (super.screen != 5 && super.screen != 1) {
                if (super.screen == 7) {
                    bgName = backgroundNames[3][demoIndex];
                } else {
                    bgName = null;
                }
            } else {
                bgName = backgroundNames[1][randomBelow(unlockedBackgrounds)];
            }
        } else if (!randomMode) {
            bgName = backgroundNames[0][(stage - 1) % backgroundNames[0].length];
        } else {
            bgName = backgroundNames[1][randomBelow(unlockedBackgrounds)];
        }
        // The background is cleared first; a name whose load gives the empty image falls back to
        // the first level background.
        GameCanvasBase.tiledImages[1].image = GameMidlet.emptyImage;
        if (bgName != null) {
            GameCanvasBase.tiledImages[1] = TiledImage.load(bgName);
            if (GameCanvasBase.tiledImages[1].image == GameMidlet.emptyImage) {
                GameCanvasBase.tiledImages[1] = TiledImage.load(backgroundNames[0][0]);
            }
        }
        if (super.screen == -2) {
            randomMode = false;
        }
        levelWon = false;
        levelEnding = false;
        overloaded = false;
        newRecord = false;
        menuOpen = false;
        needsRedraw = true;
        nameEntryDone = false;
        flashTimer = 0;
        lastTilt = 0;
        dropProgress = 0;
        rangeFlashTimer = 0;
        anchorCell = 0;
        hoveredCell = 0;
        rootCell = 0;
        pieceCount = 0;
        cellCount = 0;
        totalPieces = 0;
        placedPieces = 0;
        leftPlaced = 0;
        rightPlaced = 0;
        leftTotal = 0;
        rightTotal = 0;
        lastLoadedCell = 0;
        debrisCount = 0;
        leftAction = -1;
        rightAction = -1;
        leftBudget = 2;
        rightBudget = 2;
        selectedSprite = 0;
        cursorSprite = 0;
        darwinSprite = 0;
        panelType = 0;
        slipCooldown = 0;
        missesPerDarwin = 1;
        activeHint = -1;
        pendingHint = -1;
        missedDrops = 0;
        catchCount = 0;
        darwinSpawns = 0;
        cursorAngle = 64;
        dropAmount = 0;
        lastLeftTick = super.tickCount;
        lastRightTick = super.tickCount;
        lastCenterTick = super.tickCount;
        typedText = "";
        pendingTyped = "";
        cheatBuffer = "";
        scoreText = "";
        keyboardRow = 0;
        keyboardCol = 0;
        typingDeadline = 0L;
        tick = 0;
        curtainY = 0;
        resumeTick = 0;
        letterPending = false;
        offscreenMode = 0;
        rotationSpeed = 4;
        // Stage within the nine-stage cycle: stage 10 counts as 1 again.
        int stageIndex = (stage - 1) % 9 + 1;
        // Beam budgets: random levels 1 to 5 per side; otherwise (i + 1) / 2 on the left and the
        // rest on the right, so stage 4 gives 2 and 3 and stage 9 gives 5 and 5.
        if (randomMode) {
            leftBudget = 1 + randomBelow(5);
            rightBudget = 1 + randomBelow(5);
        } else if (stageIndex % 1 == 0) {
            leftBudget = (stageIndex + 1) / 2;
            rightBudget = stageIndex + 1 - (stageIndex + 1) / 2;
        } else {
            leftBudget = stageIndex + 1 - (stageIndex + 1) / 2;
            rightBudget = (stageIndex + 1) / 2;
        }
        // Levels with 4 or more beams on a side get shorter beams and ropes so the tree fits.
        if (super.screen == -1) {
            if (leftBudget < 4 && rightBudget < 4) {
                pieceRadius = 15;
                pieceLength = 25;
            } else {
                pieceRadius = 12;
                pieceLength = 22;
            }
        } else if (super.screen == -2) {
            pieceRadius = 18;
            pieceLength = 30;
        } else if (super.screen == 1) {
            pieceRadius = 21;
            pieceLength = 50;
        } else {
            pieceRadius = 0;
            pieceLength = 0;
        }
        if (super.screen == -1) {
            if (leftBudget < 4 && rightBudget < 4) {
                weightLength = 15;
            } else {
                weightLength = 12;
            }
        } else if (super.screen == -2) {
            weightLength = 20;
        } else if (super.screen == 1) {
            weightLength = 20;
        } else {
            weightLength = 0;
        }
        // Walker limits: levels and fireworks stay inside the ropes, while the menu and other
        // screens let walkers go past the screen edges.
        if (super.screen == -1) {
            leftBound = 12;
            rightBound = 227;
            ceilingY = -20;
            floorY = 320;
        } else if (super.screen == 5) {
            leftBound = 12;
            rightBound = 227;
            ceilingY = -20;
            floorY = 320;
        } else if (super.screen == 1) {
            leftBound = 14;
            rightBound = 225;
            ceilingY = -20;
            floorY = 320;
        } else if (super.screen == -2) {
            leftBound = -15;
            rightBound = 255;
            ceilingY = -20;
            floorY = 317;
        } else {
            leftBound = -15;
            rightBound = 255;
            ceilingY = -20;
            floorY = 335;
        }
        // Pan values are drawn below shuffleRange: 3 for stages 1 and 2 of each cycle, rising to 6
        // from stage 7.
        switch ((stage - 1) % 9) {
            case 0:
                shuffleRange = 3;
                break;
            case 1:
                shuffleRange = 3;
                break;
            case 2:
                shuffleRange = 4;
                break;
            case 3:
                shuffleRange = 4;
                break;
            case 4:
                shuffleRange = 5;
                break;
            case 5:
                shuffleRange = 5;
                break;
            case 6:
                shuffleRange = 6;
                break;
            case 7:
                shuffleRange = 6;
                break;
            case 8:
                shuffleRange = 6;
                break;
            default:
                shuffleRange = 6;
                break;
        }
        // Tuning starts from the base table on every screen and is scaled only on levels. With
        // scale 2: entry 2 goes from 2 to 4, entry 18 from 8 to 4, entry 19 from 2 to 1. A 0
        // becomes 1 because entries 18 and 19 serve as modulus and divisor.
        tuning = new int[baseTuning.length];
        System.arraycopy(baseTuning, 0, tuning, 0, baseTuning.length);
        if (super.screen == -1) {
            for (int i = 0; i < tuning.length; i++) {
                if (i < 18) {
                    tuning[i] *= DIFFICULTY_SCALE;
                } else {
                    tuning[i] /= DIFFICULTY_SCALE;
                    if (tuning[i] == 0) {
                        tuning[i] = 1;
                    }
                }
            }
        }
        // Cells before sprites, because initSprites counts the seats on the pans.
        setupLevel();
        initSprites();
        // Root hanging point; the menu starts 165 low while sliding in and -105 once settled.
        if (super.screen == -1) {
            baseX = 120;
            baseY = 0;
        } else if (super.screen == -2) {
            baseX = 122;
            baseY = introPlaying ? 165 : -105;
        } else {
            baseX = 120;
            baseY = 0;
        }
        // Refreshes scoreText from the current score.
        addScore(0, 0);
        // Menu and credits need item sprites and cell positions before their first frame.
        if (super.screen == -2 || super.screen == 1) {
            assignSpriteBanks();
            updateCellPosition(rootCell, baseX, baseY);
        }
        if (super.screen == -1) {
            // Render the level offscreen, then reveal it with the curtain screen.
            updateCellPosition(rootCell, baseX, baseY);
            drawStaticLevel(offscreenGraphics);
            drawGame(offscreenGraphics);
            // Screen 6 reveals the buffer; switchState restores this screen when the curtain is
            // done.
            screenAfterCurtain = super.screen;
            super.screen = 6;
            // Allowed imbalance shrinks through each three stages: 3, 2, 1.
            switch ((stage - 1) % 3) {
                case 0:
                    targetRank = 3;
                    break;
                case 1:
                    targetRank = 2;
                    break;
                case 2:
                    targetRank = 1;
                    break;
                default:
                    targetRank = 1;
                    break;
            }
            // A change of rank blinks for 30 ticks before it takes effect.
            rangeFlashTimer = shownRank != targetRank ? 30 : 0;
        }
        // Story intro: the background, banner and wrapped story are drawn once into the buffer,
        // and drawByState uncovers the text from there.
        if (super.screen == 2) {
            wrapText(strings[41], 236, wrappedLines);
            GameCanvasBase.spriteSets[43].draw(offscreenGraphics, 120, 320, 33, 0, 0);
            GameCanvasBase.spriteSets[43].draw(offscreenGraphics, bannerX, bannerY, 33, 0, 1);
            drawTextLines(offscreenGraphics, 120, MESSAGE_BAR_Y, 316, 17, wrappedLines, false);
        }
        skipPaint = false;
    }

    // Adds beams below a cell, alternating sides, while the branch budget lasts.
    private void growBranch(int node, boolean left) {
        // Stops at a missing node or one without both hooks; a freshly made beam always has both.
        if (node == 0 || cellLeft[node] == 0 || cellRight[node] == 0) {
            return;
        }
        // Post-decrement: a budget of 2 lets two calls add beams and the third return, giving a
        // beam under the root and one on its inner side.
        if (branchBudget-- <= 0) {
            return;
        }
        if (left) {
            setChildren(node, newWeightCell(), 0);
            growBranch(cellLeft[node], !left);
            return;
        }
        setChildren(node, 0, newWeightCell());
        growBranch(cellRight[node], !left);
    }

    /**
     * Clears every field of a cell, making it free (type 0); sin and cos stay and are rewritten by
     * updateCellPosition.
     */
    private void resetCell(int cell) {
        cellType[cell] = 0;
        cellValue[cell] = 0;
        cellX[cell] = 0;
        cellY[cell] = 0;
        cellLeft[cell] = 0;
        cellRight[cell] = 0;
        cellOwner[cell] = 0;
        cellWeight[cell] = 0;
        cellCapacity[cell] = 0;
        cellLength[cell] = 0;
        cellRadius[cell] = 0;
        cellState[cell] = 0;
        cellOrder[cell] = 0;
        cellFlag[cell] = 0;
        cellAngle[cell] = 0;
        cellAngleSpeed[cell] = 0;
        cellStored[cell] = 0;
        cellSide[cell] = 0;
    }

    /**
     * Frees a slot (kind 0) and zeroes all fields, so a reused slot starts in state 0 on layer 0.
     */
    private void resetSprite(int sprite) {
        spriteKind[sprite] = 0;
        spriteSubtype[sprite] = 0;
        spriteState[sprite] = 0;
        spriteExtra[sprite] = 0;
        spriteFrame[sprite] = 0;
        spriteTimer[sprite] = 0;
        spriteParent[sprite] = 0;
        spriteX[sprite] = 0;
        spriteY[sprite] = 0;
        spriteVelX[sprite] = 0;
        spriteVelY[sprite] = 0;
        spriteLastX[sprite] = 0;
        spriteLastY[sprite] = 0;
        spriteColor[sprite] = 0;
        spriteLayer[sprite] = 0;
    }

    /**
     * Drops the sprite arrays before new ones are allocated; skipPaint keeps paint away until they
     * are rebuilt.
     */
    private void clearSpriteArrays() {
        spriteKind = null;
        spriteSubtype = null;
        spriteState = null;
        spriteExtra = null;
        spriteFrame = null;
        spriteTimer = null;
        spriteParent = null;
        spriteX = null;
        spriteY = null;
        spriteVelX = null;
        spriteVelY = null;
        spriteLastX = null;
        spriteLastY = null;
        spriteColor = null;
        spriteLayer = null;
    }

    /**
     * Drops the cell arrays before setupLevel allocates new ones.
     */
    private void clearCellArrays() {
        cellType = null;
        cellValue = null;
        cellX = null;
        cellY = null;
        cellLeft = null;
        cellRight = null;
        cellOwner = null;
        cellWeight = null;
        cellCapacity = null;
        cellLength = null;
        cellRadius = null;
        cellState = null;
        cellOrder = null;
        cellFlag = null;
        cellAngle = null;
        cellAngleSpeed = null;
        cellStored = null;
        cellSide = null;
    }

    /**
     * Returns a reset slot with kind, subtype and position set.
     */
    private int allocSprite(int kind, int subtype, int x, int y) {
        // If no free slot is found, the last slot is reused.
        int found = maxSprites - 1;
        for (int i = 1; i < maxSprites; i++) {
            if (spriteKind[i] == 0) {
                found = i;
                break;
            }
        }
        resetSprite(found);
        spriteKind[found] = kind;
        spriteSubtype[found] = subtype;
        spriteX[found] = x;
        spriteY[found] = y;
        return found;
    }

    // A new cell with two new empty child cells.
    private int createJoint() {
        // newFreeCell marks the cell type 4 right after finding it, so the two child searches
        // cannot return the same cell again.
        int cell = newFreeCell();
        setChildren(cell, newFreeCell(), newFreeCell());
        return cell;
    }

    // Width of a pan (< 6) or a menu item (< 100); 0 for anything else.
    private int cellImageWidth(int value) {
        // Pan sizes come from frames 0 to 5 of sprite set 10, item sizes from the current frame of
        // the assigned sprite, which assignSpriteBanks must have filled.
        if (value < 6) {
            return GameCanvasBase.spriteSets[10].width(value);
        }
        if (value < 100) {
            return characterSprites[value - 6].width(characterSprites[value - 6].frameIndex);
        }
        return 0;
    }

    /**
     * Height counterpart of cellImageWidth; the walker clip and drop position use it to place a
     * walker just under a pan.
     */
    private int cellImageHeight(int value) {
        if (value < 6) {
            return GameCanvasBase.spriteSets[10].height(value);
        }
        if (value < 100) {
            return characterSprites[value - 6].height(characterSprites[value - 6].frameIndex);
        }
        return 0;
    }

    /**
     * A beam with two empty hooks, sized by the screen's pieceRadius and pieceLength.
     */
    private int newWeightCell() {
        int cell = createJoint();
        cellType[cell] = 1;
        cellRadius[cell] = pieceRadius;
        cellLength[cell] = pieceLength;
        cellWeight[cell] = initialCellWeight(cell);
        return cell;
    }

    /**
     * A pan or item with the value; only pans (value below 6) get a capacity.
     */
    private int newBallCell(int value) {
        int cell = createJoint();
        cellType[cell] = 2;
        cellValue[cell] = value;
        cellLength[cell] = weightLength;
        cellWeight[cell] = initialCellWeight(cell);
        if (value < 6) {
            // + binds before <<, so value 3 gives 4 << 8 = 1024, room for four walkers.
            cellCapacity[cell] = value + 1 << 8;
        }
        return cell;
    }

    // Replaces the left and/or right child of a cell, freeing the old subtree.
    private void setChildren(int cell, int left, int right) {
        // Passing 0 for a side leaves that child alone. A new child takes its parent's side, or 0
        // and 1 directly under the root, and its weight joins the parent's chain.
        if (cell == 0) {
            return;
        }
        int oldLeft = cellLeft[cell];
        int oldRight = cellRight[cell];
        if (left != 0) {
            unlinkCell(oldLeft);
            freeSubtree(oldLeft);
            cellSide[left] = cell == rootCell ? 0 : cellSide[cell];
            cellLeft[cell] = left;
            linkCellTo(left, cell);
        }
        if (right != 0) {
            unlinkCell(oldRight);
            freeSubtree(oldRight);
            cellSide[right] = cell == rootCell ? 1 : cellSide[cell];
            cellRight[cell] = right;
            linkCellTo(right, cell);
        }
    }

    /**
     * First cell of the type from 1 up, or maxCells - 1 when there is none, which newFreeCell then
     * reuses.
     */
    private int findFreeCell(int type) {
        for (int i = 1; i < maxCells; i++) {
            if (cellType[i] == type) {
                return i;
            }
        }
        return maxCells - 1;
    }

    private int newFreeCell() {
        int cell = findFreeCell(0);
        resetCell(cell);
        cellType[cell] = 4;
        return cell;
    }

    /**
     * Frees depth-first, children before the cell, since resetting the cell clears its child
     * links.
     */
    private void freeSubtree(int cell) {
        if (cell == 0) {
            return;
        }
        if (cellLeft[cell] != 0) {
            freeSubtree(cellLeft[cell]);
        }
        if (cellRight[cell] != 0) {
            freeSubtree(cellRight[cell]);
        }
        resetCell(cell);
    }

    // Positions a cell and its subtree below the given hanging point.
    private void updateCellPosition(int cell, int x, int y) {
        // x, y is the hanging point. A beam moves down its rope, saves sin and cos of its tilt and
        // places its children at its ends; a pan moves down its rope; a hook takes the point
        // itself.
        switch (cellType[cell]) {
            case 1: {
                y += cellLength[cell];
                int angle = cellAngle[cell] >> 8;
                cellCos[cell] = cos(angle);
                cellSin[cell] = sin(angle);
                int negRadius = -cellRadius[cell];
                // The ends lie -radius and +radius along the tilt; the products with sin and cos
                // are shifted right by 12 back to pixels.
                int dx = negRadius * cellCos[cell];
                int dy = negRadius * cellSin[cell];
                updateCellPosition(cellLeft[cell], x + (dx >> 12), y + (dy >> 12));
                updateCellPosition(cellRight[cell], x + (-dx >> 12), y + (-dy >> 12));
                break;
            }
            case 2:
                y += cellLength[cell];
                break;
            default:
                break;
        }
        cellX[cell] = x;
        cellY[cell] = y;
    }

    // Maps the special characters used in text to sprite frames.
    private Image glyphImage(int ch) {
        // Codes from 9472 up in the text table show pans, walkers, key labels and feature icons;
        // other codes give the empty image.
        switch (ch) {
            case 9472:
                return GameCanvasBase.spriteSets[26].getImage(0);
            case 9473:
                return GameCanvasBase.spriteSets[27].getImage(0);
            case 9474:
                return GameCanvasBase.spriteSets[28].getImage(0);
            case 9475:
                return GameCanvasBase.spriteSets[29].getImage(0);
            case 9476:
                return GameCanvasBase.spriteSets[30].getImage(0);
            case 9477:
                return GameCanvasBase.spriteSets[15].getImage(0);
            case 9478:
                return GameCanvasBase.spriteSets[3].getImage(0);
            case 9479:
                return GameCanvasBase.spriteSets[4].getImage(0);
            case 9480:
                return GameCanvasBase.spriteSets[1].getImage(0);
            case 9481:
                return GameCanvasBase.spriteSets[31].getImage(2);
            case 9482:
                return GameCanvasBase.spriteSets[33].getImage(0);
            case 9483:
                return GameCanvasBase.spriteSets[34].getImage(0);
            case 9484:
                return GameCanvasBase.spriteSets[32].getImage(0);
            case 9485:
                return GameCanvasBase.spriteSets[35].getImage(2);
            case 9486:
                return GameCanvasBase.spriteSets[16].getImage(0);
            case 9487:
                return GameCanvasBase.spriteSets[16].getImage(1);
            case 9488:
                return GameCanvasBase.spriteSets[16].getImage(2);
            case 9489:
                return GameCanvasBase.spriteSets[16].getImage(3);
            case 9490:
                return GameCanvasBase.spriteSets[16].getImage(4);
            case 9491:
                return GameCanvasBase.spriteSets[16].getImage(5);
            case 9492:
                return GameCanvasBase.spriteSets[16].getImage(6);
            case 9493:
                return GameCanvasBase.spriteSets[16].getImage(7);
            case 9494:
                return GameCanvasBase.spriteSets[16].getImage(8);
            case 9495:
                return GameCanvasBase.spriteSets[16].getImage(9);
            case 9496:
                return GameCanvasBase.spriteSets[16].getImage(10);
            case 9497:
                return GameCanvasBase.spriteSets[16].getImage(11);
            case 9498:
                return GameCanvasBase.spriteSets[15].getImage(13);
            case 9499:
                return GameCanvasBase.spriteSets[11].getImage(1);
            case 9500:
                return GameCanvasBase.spriteSets[3].getImage(6);
            case 9501:
                return GameCanvasBase.spriteSets[4].getImage(6);
            case 9512:
                // Music on/off icon
                if (settings[2] == 0) {
                    return GameCanvasBase.spriteSets[25].getImage(3);
                }
                return GameCanvasBase.spriteSets[25].getImage(0);
            case 9513:
                // Rumble icon follows settings[16].
                if (settings[16] == 0) {
                    return GameCanvasBase.spriteSets[21].getImage(0);
                }
                return GameCanvasBase.spriteSets[21].getImage(1);
            case 9514:
                return GameCanvasBase.spriteSets[37].getImage(0);
            case 9515:
                return GameCanvasBase.spriteSets[12].getImage(1);
            case 9516:
                return GameCanvasBase.spriteSets[12].getImage(2);
            case 9517:
                return GameCanvasBase.spriteSets[22].getImage(0);
            case 9518:
                return GameCanvasBase.spriteSets[10].getImage(0);
            case 9519:
                return GameCanvasBase.spriteSets[10].getImage(1);
            case 9520:
                return GameCanvasBase.spriteSets[10].getImage(2);
            case 9521:
                return GameCanvasBase.spriteSets[10].getImage(3);
            case 9522:
                return GameCanvasBase.spriteSets[10].getImage(4);
            case 9523:
                return GameCanvasBase.spriteSets[10].getImage(5);
            case 9524:
                return GameCanvasBase.spriteSets[6].getImage(5);
            case 9525:
                return GameCanvasBase.spriteSets[6].getImage(4);
            case 9526:
                return GameCanvasBase.spriteSets[14].getImage(0);
            case 9528:
                return GameCanvasBase.spriteSets[7].getImage(0);
            case 9529:
                return GameCanvasBase.spriteSets[7].getImage(1);
            default:
                return GameMidlet.emptyImage;
        }
    }

    // Rendered pixel width of text (used for line wrapping).
    private int textWidth(String text) {
        // Font characters count charWidth each, other characters their image width plus 2. Example
        // with charWidth 8: "ab" is 16.
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (" abcdefghijklmnopqrstuvwxyz0123456789.,:!?'()->%+/CPT"
                    .indexOf(ch) != -1) {
                width += charWidth;
            } else {
                width += glyphImage(ch).getWidth() + 2;
            }
        }
        return width;
    }

    // Rendered pixel height of a single line of text.
    private int textHeight(String text) {
        // Height of the tallest item in the line: lineHeight for font characters, image height
        // plus 2 for images; an empty string measures 0.
        int height = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int glyph = " abcdefghijklmnopqrstuvwxyz0123456789.,:!?'()->%+/CPT".indexOf(ch);
            if (glyph != -1) {
                if (height < bitmapFont.tileHeight(glyph)) {
                    height = lineHeight;
                }
            } else {
                Image image = glyphImage(ch);
                if (height < image.getHeight() + 2) {
                    height = image.getHeight() + 2;
                }
            }
        }
        return height;
    }

    // Greedy word-wrap pass that writes wrapped lines into the supplied buffer.
    // Drops trailing spaces and puts a word wider than the column on its own line.
    private int wrapLines(String text, String[] lines, int maxWidth) {
        // Example with maxWidth 40 and charWidth 8: in "ab cd ef", ab (16, then 24 with its space)
        // and cd (24 + 16 = 40) fit on one line, and ef (48 + 16 > 40) goes to the next.
        int start = 0;
        int lineIndex = 0;
        int length = text.length();
        do {
            // Each newline starts a paragraph. An empty paragraph becomes a line holding one
            // space, which the trim below keeps, so blank lines keep their height.
            lines[lineIndex] = "";
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = length;
            }
            String paragraph = text.substring(start, end);
            start = end + 1;
            int lineWidth = 0;
            int wordStart = 0;
            int paragraphLength = paragraph.length();
            do {
                int wordEnd = paragraph.indexOf(' ', wordStart);
                if (wordEnd == -1) {
                    wordEnd = paragraphLength;
                }
                String word = paragraph.substring(wordStart, wordEnd);
                int wordWidth = textWidth(word);
                // A word wider than the column goes on a line of its own, and the line before it
                // is left as it was, possibly empty.
                if (wordWidth > maxWidth) {
                    lineIndex++;
                    lines[lineIndex] = word;
                    lineIndex++;
                    lines[lineIndex] = "";
                    wordStart = wordEnd + 1;
                    lineWidth = 0;
                } else if (lineWidth + wordWidth > maxWidth) {
                    lineIndex++;
                    lines[lineIndex] = "";
                    lineWidth = 0;
                } else {
                    lines[lineIndex] = lines[lineIndex] + word + ' ';
                    wordStart = wordEnd + 1;
                    lineWidth += wordWidth + charWidth;
                }
            } while (wordStart < paragraphLength);
            // Each paragraph ends its current line.
            lineIndex++;
        } while (start < length);
        // Removes the one trailing space each line gets, unless the line is just a space.
        for (int i = 0; i < lineIndex; i++) {
            if (lines[i].length() > 0 && lines[i].charAt(lines[i].length() - 1) == ' ' && (lines[i].length() != 1 || lines[i].charAt(0) != ' ')) {
                lines[i] = lines[i].substring(0, lines[i].length() - 1);
            }
        }
        return lineIndex;
    }

    // Draws the wrapped lines from firstLine on that fit into maxHeight.
    // showArrows draws the scroll arrows and the "continue" marker.
    private void drawTextLines(Graphics graphics, int centerX, int top, int maxHeight, int anchor, String[] lines, boolean showArrows) {
        int startY = top;
        int boxHeight = maxHeight;
        top += 7;
        maxHeight -= 14;
        int usedHeight = 0;
        int index = firstLine;
        while (index < lineCount) {
            if (top + usedHeight >= 0 && top <= 320) {
                drawText(graphics, lines[index], centerX, top + usedHeight, anchor);
            }
            usedHeight += textHeight(lines[index]);
            index++;
            if (index < lineCount - 1 && lines[index] != null && usedHeight + textHeight(lines[index]) > maxHeight) {
                break;
            }
        }
        visibleLines = index - firstLine;
        if (showArrows) {
            if (firstLine > 0) {
                GameCanvasBase.spriteSets[42].draw(graphics, 120, startY - 2, 17, 0, 0);
            }
            if (firstLine + visibleLines < lineCount) {
                GameCanvasBase.spriteSets[42].draw(graphics, 120, startY + boxHeight + 3, 33, 0, 1);
            }
            if ((selectedSprite == 0 || activeHint != 16 && activeHint != 17 && activeHint != 19 && activeHint != 18) && super.screen != 4 && super.screen != 9
                    && firstLine + visibleLines >= lineCount) {
                GameCanvasBase.spriteSets[42].draw(graphics, 120, startY + boxHeight + 3, 33, 0, 3);
            }
        }
    }

    // Draws a single line of text honouring the anchor bits
    // (2 = vcenter, 32 = bottom, 1 = hcenter, 8 = right).
    private int drawText(Graphics graphics, String text, int x, int y, int anchor) {
        int textW = textWidth(text);
        int textH = textHeight(text);
        int drawY = y + (textH >> 1);
        if ((anchor & 2) != 0) {
            drawY -= textH >> 1;
        } else if ((anchor & 32) != 0) {
            drawY -= textH;
        }
        if ((anchor & 1) != 0) {
            x -= textW >> 1;
        } else if ((anchor & 8) != 0) {
            x -= textW;
        }
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int glyph = " abcdefghijklmnopqrstuvwxyz0123456789.,:!?'()->%+/CPT".indexOf(ch);
            if (glyph != -1) {
                if (drawY >= -textH && drawY <= 320) {
                    bitmapFont.draw(graphics, x, drawY, 6, glyph);
                }
                x += charWidth;
            } else {
                Image image = glyphImage(ch);
                graphics.drawImage(image, x, drawY, 6);
                x += image.getWidth();
            }
        }
        return textH;
    }

    // Draw a light rounded panel with a black border at the supplied rectangle.
    private static void drawRoundedPanel(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(15658734);
        graphics.fillRoundRect(x, y, width, height, 15, 15);
        graphics.setColor(0);
        graphics.drawRoundRect(x, y, width, height, 15, 15);
    }

    // Draws the message panel and the character that talks in it.
    private void drawSelectedSprite(Graphics graphics) {
        int sprite = selectedSprite;
        int layout;
        if (levelEnding) {
            layout = 1;
        } else if (panelType == 0) {
            layout = 0;
        } else if (panelType == 1) {
            layout = 1;
        } else {
            layout = 0;
        }
        int speakerX;
        int speakerAnchor;
        if (layout == 0) {
            speakerX = 0;
            speakerAnchor = 36;
        } else {
            speakerX = 240;
            speakerAnchor = 40;
        }
        switch (spriteState[sprite]) {
            case 0:
            case 1:
                drawRoundedPanel(graphics, spriteX[sprite] >> 8, spriteY[sprite] >> 8, spriteLastX[sprite] >> 8, spriteLastY[sprite] >> 8);
                if (spriteTimer[sprite] > slideDelay) {
                    if (!menuOpen) {
                        drawTextLines(graphics, 120, panelY + 4, panelHeight - 8, 17, wrappedLines, true);
                    }
                    if (panelType >= 0) {
                        GameCanvasBase.spriteSets[5].draw(graphics, 120, panelY + panelHeight, 17, 0, layout);
                    }
                }
                if (spriteState[sprite] == 0 && panelType >= 0) {
                    GameCanvasBase.spriteSets[2].draw(graphics, speakerX, 320, speakerAnchor, 0, panelType);
                }
                break;
            case 2: {
                // The speaker rises from the bottom of the screen.
                int slideAmount = spriteTimer[sprite] * tuning[3];
                if (slideAmount >= 0) {
                    int clipHeight = 320 - GameCanvasBase.spriteSets[2].height(panelType) + slideAmount;
                    graphics.setClip(0, -36, 240, clipHeight);
                    GameCanvasBase.spriteSets[2].draw(graphics, speakerX, 320, speakerAnchor, 0, panelType);
                    for (int row = 1; row <= 6; row++) {
                        graphics.setClip(0, -36 + clipHeight + 36 - 6 * row, 240, row);
                        GameCanvasBase.spriteSets[2].draw(graphics, speakerX, 320, speakerAnchor, 0, panelType);
                    }
                }
                graphics.setClip(0, 0, 240, 320);
                break;
            }
            default:
                break;
        }
        if (activeHint == 16 || activeHint == 17 || activeHint == 19) {
            drawPageButtons(graphics, 0, 1);
        }
    }

    // Shooting cursor; the red aiming line is shown while there is score to spend.
    private void drawCursor(Graphics graphics) {
        int sprite = cursorSprite;
        boolean canShoot = score > 0 || super.screen != -1;
        GameCanvasBase.spriteSets[12].draw(graphics, spriteX[sprite], spriteY[sprite], 33, 0, canShoot ? 1 : 2);
        if (canShoot) {
            int endX = spriteX[sprite] + (cos(cursorAngle) * 8 >> 12);
            int endY = spriteY[sprite] - (sin(cursorAngle) * 8 >> 12);
            graphics.setColor(16711680);
            graphics.drawLine(spriteX[sprite], spriteY[sprite], endX, endY);
            graphics.drawLine(spriteX[sprite] + 1, spriteY[sprite], endX + 1, endY);
        }
    }

    // Draw all sprites belonging to a given layer.
    private void drawSprites(Graphics graphics, int layer) {
        int clipped = 0;
        for (int i = 0; i < maxSprites; i++) {
            if (spriteLayer[i] == layer && spriteY[i] >= 0) {
                switch (spriteKind[i]) {
                    case 1:
                        if (super.screen == -1 || super.screen == 3) {
                            if (spriteX[i] >= 110 && spriteX[i] <= 130) {
                                if (spriteY[i] <= 22 && spriteState[i] != 7) {
                                    graphics.setClip(0, 10, 240, 320);
                                    clipped = 1;
                                }
                            } else if (spriteY[i] <= 30 && spriteState[i] != 7) {
                                graphics.setClip(0, 18, 240, 320);
                                clipped = 1;
                            }
                        }
                        if (spriteState[i] == 8) {
                            graphics.setClip(0, cellY[spriteParent[i]] + cellImageHeight(cellValue[spriteParent[i]]), 240, 320);
                            clipped = 1;
                        }
                        switch (spriteSubtype[i]) {
                            case 0:
                                GameCanvasBase.spriteSets[3].draw(graphics, spriteX[i], spriteY[i], 33, spriteVelX[i] < 0 ? 2 : 0, spriteFrame[i]);
                                break;
                            case 1:
                                GameCanvasBase.spriteSets[4].draw(graphics, spriteX[i], spriteY[i], 33, spriteVelX[i] < 0 ? 2 : 0, spriteFrame[i]);
                                break;
                            case 2:
                                GameCanvasBase.spriteSets[15].draw(graphics, spriteX[i], spriteY[i], 33, spriteVelX[i] < 0 ? 2 : 0, spriteFrame[i]);
                                break;
                            default:
                                break;
                        }
                        if (clipped != 0) {
                            graphics.setClip(0, 0, 240, 320);
                        }
                        break;
                    case 2: {
                        graphics.setColor(spriteColor[i]);
                        int x1 = spriteX[i] >> 8;
                        int y1 = spriteY[i] >> 8;
                        int x2 = spriteLastX[i] >> 8;
                        int y2 = spriteLastY[i] >> 8;
                        if (spriteSubtype[i] == -1) {
                            graphics.drawLine(x1, y1, x2, y2);
                            break;
                        }
                        if (spriteSubtype[i] == -2) {
                            graphics.drawLine(x1, y1, x2, y2);
                            graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
                            break;
                        }
                        if (spriteSubtype[i] >= 0) {
                            graphics.fillRect(spriteX[i] >> 8, spriteY[i] >> 8, 2, 2);
                        }
                        break;
                    }
                    case 3:
                        GameCanvasBase.spriteSets[22].draw(graphics, spriteX[i] >> 8, spriteY[i] >> 8, 33, 0, spriteFrame[i]);
                        break;
                    case 5:
                        switch (spriteSubtype[i]) {
                            case 1:
                                GameCanvasBase.spriteSets[43].draw(graphics, spriteX[i] >> 8, spriteY[i] >> 8, 33, 0, 1);
                                continue;
                            case 2: {
                                int x1 = spriteX[i] >> 8;
                                GameCanvasBase.spriteSets[43].draw(graphics, x1, 0, 20, 0, 2);
                                graphics.setColor(0);
                                graphics.fillRect(x1 - 120, 0, 120, 320);
                                continue;
                            }
                            case 3: {
                                int x1 = spriteX[i] >> 8;
                                int y1 = spriteY[i] >> 8;
                                GameCanvasBase.spriteSets[43].draw(graphics, x1, y1, 24, 0, 3);
                                graphics.setColor(0);
                                graphics.fillRect(x1, 0, 120, 320);
                                continue;
                            }
                            case 10:
                                GameCanvasBase.spriteSets[43].draw(graphics, spriteX[i] >> 8, spriteY[i] >> 8, 33, 0, 4);
                                continue;
                            case 11:
                                GameCanvasBase.spriteSets[43].draw(graphics, spriteX[i] >> 8, spriteY[i] >> 8, 33, 0, 5);
                                continue;
                            default:
                                continue;
                        }
                    case 7:
                        bitmapFont.draw(graphics, spriteX[i] >> 8, spriteY[i] >> 8, 33,
                                " abcdefghijklmnopqrstuvwxyz0123456789.,:!?'()->%+/CPT"
                                .indexOf(spriteSubtype[i]));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Draw the cell tree.
    private void drawCells(Graphics graphics) {
        for (int i = 0; i < maxCells; i++) {
            int x = cellX[i];
            int y = cellY[i];
            switch (cellType[i]) {
                case 1: {
                    int negRadius = -cellRadius[i];
                    int dx = negRadius * cellCos[i];
                    int dy = negRadius * cellSin[i];
                    int leftX = x + (dx >> 12);
                    int leftY = y + (dy >> 12);
                    int rightX = x + (-dx >> 12);
                    int rightY = y + (-dy >> 12);
                    graphics.setColor(4210752);
                    graphics.drawRect(x, y - cellLength[i] + 2, 0, cellLength[i] - 2);
                    if (flashTimer > 0) {
                        graphics.setColor(super.tickCount % 2 == 0 ? 12255232 : 16711680);
                    } else {
                        graphics.setColor(16777215);
                    }
                    if (super.screen != -1 && super.screen != 3) {
                        graphics.fillRect(leftX, leftY - 1, rightX - leftX + 1, 3);
                    } else {
                        graphics.drawLine(leftX, leftY, rightX, rightY);
                        graphics.drawLine(leftX, leftY + 1, rightX, rightY + 1);
                        graphics.drawLine(leftX, leftY - 1, rightX, rightY - 1);
                    }
                    GameCanvasBase.spriteSets[6].draw(graphics, x, y, 3, 0, hoveredCell == i ? cellState[i] + 4 : cellState[i]);
                    break;
                }
                case 2: {
                    graphics.setColor(4210752);
                    graphics.drawRect(x, y - cellLength[i] + 2, 0, cellLength[i] - 2);
                    int value = cellValue[i];
                    int imageWidth = cellImageWidth(value);
                    int imageHeight = cellImageHeight(value);
                    int drawX = x - (imageWidth >> 1);
                    if (value < 6) {
                        // Pan with a face showing its current load
                        int load = cellWeight[i] >> 8;
                        GameCanvasBase.spriteSets[10].draw(graphics, drawX, y, 20, 0, value);
                        GameCanvasBase.spriteSets[13].draw(graphics, drawX + faceOffsets[value][0], y + faceOffsets[value][1], 20, 0, faceFrameStarts[value] + load);
                        if (cellStored[i] > 0) {
                            GameCanvasBase.spriteSets[17].draw(graphics, x, y + imageHeight - 1, 17, 0, 0);
                        }
                        break;
                    }
                    if (value < 100) {
                        if (newPresentFlags[value - 6] == 1) {
                            GameCanvasBase.spriteSets[37].draw(graphics, x, y + cellImageHeight(value) / 2 - 2, 3, 0, (super.tickCount >> 2) % 2);
                        }
                        characterSprites[value - 6].draw(graphics, drawX, y, 20, 0, characterSprites[value - 6].frameIndex);
                        break;
                    }
                    if (value < 128) {
                        if (value == 113) {
                            x -= 10;
                        }
                        int lineStart = textLineRanges[value - 100][0];
                        int lineCountHere = textLineRanges[value - 100][1];
                        int lineY = y;
                        for (int j = 0; j < lineCountHere; j++) {
                            int lh = textHeight(wrappedLines[lineStart + j]);
                            if (lineY + lh >= 0 && lineY <= 320) {
                                drawText(graphics, wrappedLines[lineStart + j], x, lineY, 17);
                            }
                            lineY += lh;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
        if (super.screen == -1) {
            for (int i = 0; i < menuSlots.length; i++) {
                if (menuSlots[i][0] != 0) {
                    GameCanvasBase.spriteSets[16].draw(graphics, cellX[menuSlots[i][0]], cellY[menuSlots[i][0]] + 7, 17, 0, slotLabels[menuSlots[i][1]]);
                }
            }
        }
        if (super.screen == -2) {
            for (int i = 0; i < menuSlots.length; i++) {
                if (menuSlots[i][0] != 0) {
                    GameCanvasBase.spriteSets[16].draw(graphics, cellX[menuSlots[i][0]], cellY[menuSlots[i][0]] + cellImageHeight(cellValue[menuSlots[i][0]]) + 2, 17, 0, slotLabels[menuSlots[i][1]]);
                }
            }
        }
    }

    // Draw one rope segment; scale mirrors it horizontally.
    private static void drawRopeSegment(Graphics graphics, int x, int top, int bottom, int row, int color, int scale) {
        graphics.setColor(color);
        graphics.drawLine(x + ropeLines[1][row][0] * scale, bottom + ropeLines[1][row][1], x + ropeLines[1][row][2] * scale, bottom + ropeLines[1][row][3]);
        graphics.drawLine(x + ropeLines[0][row][2] * scale, top + ropeLines[0][row][3], x + ropeLines[1][row][0] * scale, bottom + ropeLines[1][row][1]);
    }

    // Draw the ropes and the wheels at the sides of the screen
    private void drawRopes(Graphics graphics) {
        int leftX = leftBound - 6 + 2;
        int rightX = rightBound + 6 - 1 - 2;
        int ropeTop = super.screen != -1 && super.screen != 3 ? 0 : GameCanvasBase.spriteSets[9].height(0);
        int phaseA = (Integer.MAX_VALUE - tick) % 6;
        int phaseB = (Integer.MAX_VALUE - tick - 4) % 2;
        if (super.screen != 1) {
            drawRopeSegment(graphics, leftX, ropeTop, 276, phaseB, 12632256, 1);
            drawRopeSegment(graphics, leftX + 1, ropeTop, 276, phaseB, 8289404, 1);
            drawRopeSegment(graphics, leftX - 13 + 4, ropeTop, 276, phaseA, 12632256, 1);
            drawRopeSegment(graphics, leftX + 1 - 13 + 4, ropeTop, 276, phaseA, 8289404, 1);
            drawRopeSegment(graphics, rightX, ropeTop, 276, phaseB, 8289404, -1);
            drawRopeSegment(graphics, rightX + 1, ropeTop, 276, phaseB, 12632256, -1);
            drawRopeSegment(graphics, rightX + 13 - 4, ropeTop, 276, phaseA, 8289404, -1);
            drawRopeSegment(graphics, rightX + 1 + 13 - 4, ropeTop, 276, phaseA, 12632256, -1);
            GameCanvasBase.spriteSets[18].draw(graphics, 0, 320, 36, 0, (tick >> 1) % 2);
            GameCanvasBase.spriteSets[18].draw(graphics, 240, 320, 40, 1, (tick >> 1) % 2);
            return;
        }
        drawRopeSegment(graphics, leftX - 13 + 4, ropeTop, 276, phaseA, 4210752, 1);
        GameCanvasBase.spriteSets[18].draw(graphics, 0, 320, 36, 0, (tick >> 1) % 2);
    }

    private void drawWorld(Graphics graphics) {
        drawSprites(graphics, 1);
        drawCells(graphics);
        drawSprites(graphics, 0);
        drawSprites(graphics, -1);
    }

    private void drawHud(Graphics graphics) {
        GameCanvasBase.spriteSets[9].draw(graphics, 120, 0, 17, 0, 0);
        if (graphics == offscreenGraphics) {
            if (rangeFlashTimer == 0) {
                GameCanvasBase.spriteSets[19].draw(graphics, 120, 2, 17, 0, shownRank - 1);
            }
        } else if (rangeFlashTimer > 0 && super.tickCount % 2 == 0) {
            GameCanvasBase.spriteSets[19].draw(graphics, 120, 2, 17, 0, rangeFlashTimer > 15 ? shownRank - 1 : targetRank - 1);
        } else {
            GameCanvasBase.spriteSets[19].draw(graphics, 120, 2, 17, 0, shownRank - 1);
        }
        int lifeX = 237;
        for (int i = 0; i < maxLives; i++) {
            int lifeFrame = i < lives ? 1 : 0;
            GameCanvasBase.spriteSets[11].draw(graphics, lifeX, 2, 24, 0, lifeFrame);
            lifeX -= GameCanvasBase.spriteSets[11].width(lifeFrame);
        }
        int digitX = 3;
        for (int i = 0; i < scoreText.length(); i++) {
            int digit = scoreText.charAt(i) - '0';
            GameCanvasBase.spriteSets[14].draw(graphics, digitX, 2, 20, 0, digit);
            digitX += GameCanvasBase.spriteSets[14].width(digit) + 1;
        }
    }

    private void drawGame(Graphics graphics) {
        if (offscreenMode == 1) {
            // Blit the prerendered level and draw only the moving parts on top.
            graphics.drawImage(offscreenImage, 0, 0, 20);
            drawRopes(graphics);
            drawSprites(graphics, 0);
            if (rangeFlashTimer > 0 && super.tickCount % 2 == 0) {
                GameCanvasBase.spriteSets[19].draw(graphics, 120, 2, 17, 0, rangeFlashTimer > 15 ? shownRank - 1 : targetRank - 1);
            }
            if (selectedSprite != 0 || cursorSprite != 0) {
                drawSprites(graphics, -1);
            }
        } else {
            GameCanvasBase.tiledImages[1].draw(graphics, 0, 0, 20, 0);
            drawRopes(graphics);
            drawWorld(graphics);
            drawHud(graphics);
        }
        int barHeight = GameCanvasBase.spriteSets[9].height(0);
        GameCanvasBase.spriteSets[9].draw(graphics, 0, barHeight, 20, 0, 4);
        GameCanvasBase.spriteSets[9].draw(graphics, 240, barHeight, 24, 0, 5);
        // Tilt indicator of the root beam
        int tilt = 25 * (cellAngle[rootCell] / rotationSpeed) / 4 >> 8;
        if (tilt < -25) {
            tilt = -25;
        }
        if (tilt > 25) {
            tilt = 25;
        }
        GameCanvasBase.spriteSets[9].draw(graphics, 120 + tilt, 0, 17, 0, 2);
        if (cursorSprite != 0) {
            drawCursor(graphics);
        }
        if (selectedSprite != 0) {
            drawSelectedSprite(graphics);
        }
        if (!menuOpen) {
            if (selectedSprite != 0 && activeHint == 19) {
                return;
            }
            GameCanvasBase.spriteSets[42].draw(graphics, 238, 319, 40, 0, 2);
        }
    }

    // Main menu
    private void drawMainMenu(Graphics graphics) {
        for (int x = 0; x < 240; x += GameCanvasBase.spriteSets[41].width(0)) {
            GameCanvasBase.spriteSets[41].draw(graphics, x, 0, 20, 0, 0);
        }
        drawSprites(graphics, 1);
        drawCells(graphics);
        GameCanvasBase.spriteSets[36].draw(graphics, cellX[rootCell], cellY[rootCell] - cellLength[rootCell], 3, 0, 0);
        drawSprites(graphics, 0);
        GameCanvasBase.spriteSets[20].draw(graphics, 120, 0, 17, 0, 0);
        GameCanvasBase.spriteSets[20].draw(graphics, 0, 320, 36, 0, 1);
        if (selectedSprite == 0 && !menuOpen) {
            drawPageButtons(graphics, 0, 1);
        }
        if (debrisCount != 0) {
            GameCanvasBase.spriteSets[8].draw(graphics, 240, 320, 40, 0, 1);
        }
        drawSprites(graphics, -1);
        if (selectedSprite != 0) {
            drawSelectedSprite(graphics);
        }
    }

    // Draw dispatch for the remaining screens.
    private void drawByState(Graphics graphics) {
        switch (super.screen) {
            case -3:
                graphics.setColor(GameCanvasBase.spriteSets[1].frameIndex == 0 ? 16777215 : backgroundColor);
                graphics.fillRect(0, 0, 240, 320);
                GameCanvasBase.spriteSets[1].draw(graphics, 120, 160, 3, 0, GameCanvasBase.spriteSets[1].frameIndex);
                if (!menuOpen) {
                    drawTextLines(graphics, 120, 318 - billboardTotalHeight - 7, 320, 17, wrappedLines, false);
                }
                break;
            case 1:
                GameCanvasBase.tiledImages[1].draw(graphics, 0, 0, 20, 0);
                drawRopes(graphics);
                drawWorld(graphics);
                if (!menuOpen) {
                    drawPageButtons(graphics, -1, 1);
                }
                break;
            case 2:
                GameCanvasBase.spriteSets[43].draw(graphics, 120, 320, 33, 0, 0);
                drawSprites(graphics, 0);
                if (super.tickCount > 180) {
                    // Reveal the story text in wavy columns
                    for (int x = 0; x < 240; x += 4) {
                        int clipH = dropProgress + (sin(x + super.tickCount * 3) * 5 >> 12);
                        if (clipH < 0) {
                            clipH = 0;
                        }
                        graphics.setClip(x, MESSAGE_BAR_Y + 7, 4, clipH);
                        graphics.drawImage(offscreenImage, 0, 0, 20);
                    }
                    graphics.setClip(0, 0, 240, 320);
                }
                if (settings[0] <= 1 && (settings[0] != 1 || dropProgress < 320 - MESSAGE_BAR_Y - 7 - 5) || menuOpen) {
                    break;
                }
                drawPageButtons(graphics, 2, -1);
                break;
            case 3:
                drawGame(graphics);
                if (!levelWon && !menuOpen && selectedSprite == 0) {
                    if (GameCanvasBase.spriteSets[39].getImage(0) != GameMidlet.emptyImage) {
                        GameCanvasBase.spriteSets[39].draw(graphics, 120, 160, 3, 0, 0);
                    } else {
                        drawRoundedPanel(graphics, 50, 120, 140, 80);
                    }
                    int totalHeight = 0;
                    for (int i = 0; i < lineCount; i++) {
                        totalHeight += textHeight(wrappedLines[i]);
                    }
                    drawTextLines(graphics, 120, (320 - totalHeight) / 2, 80, 3, wrappedLines, false);
                }
                if (super.tickCount > endTick && !menuOpen) {
                    drawPageButtons(graphics, levelWon ? 2 : 3, -1);
                }
                break;
            case 4:
                GameCanvasBase.spriteSets[43].draw(graphics, 120, 320, 33, 0, 0);
                GameCanvasBase.spriteSets[43].draw(graphics, bannerX, bannerY, 33, 0, 1);
                if (!menuOpen) {
                    drawPageButtons(graphics, -1, 1);
                }
                break;
            case 5: {
                // Fireworks screen: typed text at the top with a blinking caret or
                // the letter being chosen.
                GameCanvasBase.tiledImages[1].draw(graphics, 0, 0, 20, 0);
                drawSprites(graphics, 1);
                drawSprites(graphics, 0);
                drawSprites(graphics, -1);
                String shown = typedText.length() == 0 && !letterPending ? strings[47] : typedText;
                int textW = shown.length() * charWidth;
                int textX = (240 - textW) / 2;
                drawText(graphics, shown, textX, 2, 20);
                int caretX = textX + textW;
                if (!nameEntryDone) {
                    if (!letterPending) {
                        graphics.setColor(16711935);
                        if (super.tickCount / 10 % 2 == 0) {
                            graphics.fillRect(caretX + 1, 2, 2, lineHeight);
                        }
                    } else {
                        char letter = keyboardLetters[keyboardRow][keyboardCol];
                        graphics.setColor(16711935);
                        graphics.fillRect(caretX + 1, 1, charWidth + 2, lineHeight + 2);
                        graphics.setColor(0);
                        drawText(graphics, String.valueOf(letter), caretX + 2, 2, 20);
                    }
                }
                if (!nameEntryDone && !menuOpen) {
                    drawPageButtons(graphics, -1, 1);
                }
                break;
            }
            case 6:
                // Curtain that uncovers the prerendered level
                graphics.setClip(0, 0, 240, curtainY);
                graphics.drawImage(offscreenImage, 0, 0, 0);
                for (int i = 0; i < 32; i++) {
                    graphics.setClip(0, curtainY + i - 32, 240, 1);
                    graphics.drawImage(offscreenImage, 0, i + wobbleOffsets[i] - 48, 0);
                }
                graphics.setClip(0, 0, 240, 320);
                break;
            case 7:
                graphics.drawImage(offscreenImage, 0, 0, 20);
                if (!menuOpen) {
                    drawPageButtons(graphics, 0, -1);
                }
                break;
            case 8: {
                // Loading progress
                GameCanvasBase.spriteSets[44].draw(graphics, 2, 2, 20, 0, 0);
                int iconHeight = GameCanvasBase.spriteSets[44].height(0);
                int visibleH = (iconHeight * loadIndex << 8) / activeMenuIds.length >> 8;
                graphics.setClip(2, 2 + iconHeight - visibleH, 240, visibleH);
                GameCanvasBase.spriteSets[44].draw(graphics, 2, 2, 20, 0, 1);
                graphics.setClip(0, 0, 240, 320);
                break;
            }
            default:
                break;
        }
        if (super.screen != 3) {
            if (cursorSprite != 0) {
                drawCursor(graphics);
            }
            if (selectedSprite != 0) {
                drawSelectedSprite(graphics);
            }
        }
        if (super.screen != 8 && (selectedSprite == 0 || activeHint != 19) && (super.screen != 3 || !menuOpen) && super.screen != -3 && super.screen != 6
                && super.screen != 1 && super.screen != 4 && super.screen != 5 && super.screen != 9) {
            if (super.screen == 2 && settings[0] == 1) {
                return;
            }
            GameCanvasBase.spriteSets[42].draw(graphics, 238, 319, 40, 0, 2);
        }
    }

    private void drawPageButtons(Graphics graphics, int leftState, int rightState) {
        if (leftState >= 0) {
            if (super.screen != -2 || selectedSprite != 0 && (activeHint == 16 || activeHint == 17)) {
                GameCanvasBase.spriteSets[8].draw(graphics, 0, 320, 36, 0, 0);
            }
            GameCanvasBase.spriteSets[7].draw(graphics, 2, 317, 36, 0, leftState);
        }
        if (rightState >= 0) {
            if (super.screen != -2 || selectedSprite != 0 && (activeHint == 16 || activeHint == 17)) {
                GameCanvasBase.spriteSets[8].draw(graphics, 240, 320, 40, 0, 1);
            }
            GameCanvasBase.spriteSets[7].draw(graphics, 238, 317, 40, 0, rightState);
        }
    }

    private void addScore(int kind, int amount) {
        switch (kind) {
            case 0:
                score += amount;
                break;
            case 1:
                score += amount * 10 * stage;
                break;
            default:
                break;
        }
        if (score < 0) {
            score = 0;
        }
        if (score > 99999) {
            score = 99999;
        }
        scoreText = Integer.toString(score);
        if (score < 10) {
            scoreText = "0000" + scoreText;
        } else if (score < 100) {
            scoreText = "000" + scoreText;
        } else if (score < 1000) {
            scoreText = "00" + scoreText;
        } else if (score < 10000) {
            scoreText = "0" + scoreText;
        }
        needsRedraw = true;
    }

    // Starts the given stage; stage 1 starts a new game.
    private void startStage(int stage) {
        demoIndex = 0;
        this.stage = stage;
        if (stage == 1) {
            continueAvailable = false;
            score = 0;
            lives = 3;
            maxLives = lives;
        }
        changeScreen(-1);
    }

    private void resumeGameMusic() {
        if ((super.screen == -1 || super.screen == 3) && !musicPlayers[0].playing && settings[2] == 1) {
            musicPlayers[0].play();
        }
    }

    private void resetSelection() {
        spriteTimer[selectedSprite] = 0;
        spriteState[selectedSprite] = 1;
        resumeGameMusic();
    }

    private void advanceStage() {
        score = totalScore;
        lives += livesGained;
        if (lives > maxLives) {
            maxLives = lives;
        }
        stage++;
    }

    private void handleSelectionInput() {
        if (super.keyStates[0] > super.pressThreshold) {
            if (firstLine - visibleLines < 0) {
                firstLine = 0;
            } else {
                firstLine -= visibleLines;
            }
        }
        if (super.keyStates[1] > super.pressThreshold && firstLine + visibleLines < lineCount) {
            firstLine += visibleLines;
        }
        if (super.keyStates[4] > super.pressThreshold && spriteState[selectedSprite] == 0 && spriteTimer[selectedSprite] > slideDelay) {
            if (activeHint == 16 && super.keyStates[5] > super.pressThreshold) {
                requestExit();
            } else if (activeHint == 17 && super.keyStates[5] > super.pressThreshold) {
                startStage(stage);
            } else if (activeHint == 19 && super.keyStates[5] > super.pressThreshold) {
                changeScreen(-2);
            } else if (activeHint != 18 || super.keyStates[5] <= super.pressThreshold) {
                if (pendingHint > 0 && activeHint == pendingHint) {
                    pendingHint = -1;
                } else if (pendingHint >= 0) {
                    showHint(stage % 2 == 0 ? 0 : 1, pendingHint);
                } else if (super.screen != 4 && super.screen != 9) {
                    resetSelection();
                }
            }
            if (super.screen == 3 && levelWon && super.tickCount > endTick && pendingHint < 0) {
                advanceStage();
                startStage(stage);
            }
        }
        if (super.keyStates[6] > super.pressThreshold) {
            if (activeHint == 16) {
                resetSelection();
                return;
            }
            if (activeHint == 17) {
                startStage(1);
                return;
            }
            if (activeHint == 19) {
                if (super.screen == 3) {
                    if (levelWon) {
                        resumeGameMusic();
                        showResults();
                        return;
                    }
                    wrapText(gameOverText, 140, wrappedLines);
                }
                resetSelection();
                return;
            }
            if (super.screen == 4) {
                changeScreen(-2);
                return;
            }
            showPauseMenu();
        }
    }

    private void handleMainMenuInput() {
        if (selectedSprite != 0) {
            handleSelectionInput();
            return;
        }
        if (super.keyStates[4] > super.pressThreshold) {
            if (continueAvailable) {
                showHint(1, 17);
            } else {
                startStage(1);
            }
        }
        if (super.keyStates[6] > super.pressThreshold) {
            showHint(1, 16);
        }
        if (super.keyStates[10] > super.pressThreshold) {
            String version = "";
            try {
                version = GameMidlet.midlet.getAppProperty("MIDlet-Version");
            } catch (Exception e) {
            }
            showMessage(replacePlaceholder(9527, strings[1], version));
        }
        if (super.keyStates[11] > super.pressThreshold && settings[14] >= 0) {
            consumeFlag(15);
            changeScreen(4);
        }
        if (super.keyStates[13] > super.pressThreshold && settings[6] >= 0) {
            consumeFlag(7);
            changeScreen(1);
        }
        if (super.keyStates[17] > super.pressThreshold) {
            settings[2] = (settings[2] + 1) % 2;
            saveSettings();
        }
        if (super.keyStates[16] > super.pressThreshold && settings[10] >= 0) {
            consumeFlag(11);
            changeScreen(5);
        }
        if (super.keyStates[15] > super.pressThreshold && settings[8] >= 0) {
            consumeFlag(9);
            settings[8] = (settings[8] + 1) % 2;
            saveSettings();
            if (settings[8] == 1) {
                showHint(1, 15);
            }
        }
        if (super.keyStates[12] > super.pressThreshold && settings[12] >= 0) {
            consumeFlag(13);
            randomMode = true;
            startStage(1);
        }
        // Cheat codes typed with * and #
        int length = cheatBuffer.length();
        if (super.keyStates[8] > super.pressThreshold) {
            cheatBuffer = cheatBuffer + '#';
        }
        if (super.keyStates[7] > super.pressThreshold) {
            cheatBuffer = cheatBuffer + '*';
        }
        if (cheatBuffer.length() > length) {
            if (cheatBuffer.indexOf("*##*") >= 0) {
                settings[17] = backgroundNames[1].length;
                if (!cheatEnabled) {
                    showMessage("holy ketchup!");
                }
                if (cheatEnabled) {
                    for (int i = 0; i < 10; i++) {
                        unlockFeature(i);
                    }
                    pendingHint = -1;
                    changeScreen(-2);
                }
                cheatEnabled = true;
                saveSettings();
                cheatBuffer = "";
            }
            if (settings[4] > 0 && (cheatBuffer.indexOf("***") >= 0 || cheatBuffer.indexOf("###") >= 0)) {
                showMessage("magic key:\n" + Integer.toString(Integer.toString(settings[4]).hashCode(), 24));
                cheatBuffer = "";
            }
        }
    }

    private void consumeFlag(int index) {
        if (settings[index] == 1) {
            settings[index] = 0;
            saveSettings();
        }
    }

    private void handleInputByState() {
        if (super.screen == 8) {
            return;
        }
        if (selectedSprite != 0) {
            handleSelectionInput();
            return;
        }
        switch (super.screen) {
            case 1:
                if (super.keyStates[0] > super.releaseThreshold) {
                    baseY += 10;
                }
                if (super.keyStates[1] > super.releaseThreshold) {
                    baseY -= 10;
                }
                if (super.keyStates[6] > super.pressThreshold) {
                    changeScreen(-2);
                }
                if (baseY > -2) {
                    baseY = -2;
                    return;
                }
                break;
            case 2:
                if ((settings[0] > 1 || settings[0] == 1 && dropProgress >= 320 - MESSAGE_BAR_Y - 7 - 5) && super.keyStates[4] > super.pressThreshold) {
                    changeScreen(-2);
                }
                if (super.keyStates[6] > super.pressThreshold) {
                    showPauseMenu();
                    return;
                }
                break;
            case 3:
                if (super.keyStates[4] > super.pressThreshold && !levelWon && super.tickCount > endTick) {
                    startStage(lives == 0 ? 1 : stage);
                }
                if (super.keyStates[6] > super.pressThreshold) {
                    showPauseMenu();
                    return;
                }
                break;
            case 4:
                return;
            case 5: {
                // Fireworks: letters typed on the keypad
                if (super.keyStates[6] > super.pressThreshold) {
                    changeScreen(-2);
                }
                if (nameEntryDone) {
                    return;
                }
                if (super.keyStates[4] > super.pressThreshold && super.keyStates[14] <= super.pressThreshold) {
                    int spawned = spawnFromPattern(-2, 30720, 81920, fireworkColors[randomBelow(fireworkColors.length)]);
                    spriteState[spawned] = -1;
                }
                int rowChanged = 0;
                int previousRow = keyboardRow;
                if (super.keyStates[7] > super.pressThreshold || super.keyStates[8] > super.pressThreshold) {
                    if (letterPending) {
                        letterPending = false;
                    } else if (typedText.length() > 0) {
                        typedText = typedText.substring(0, typedText.length() - 1);
                        typingDeadline = System.currentTimeMillis() + 700L;
                    }
                }
                if ((super.keyStates[7] > super.releaseThreshold || super.keyStates[8] > super.releaseThreshold) && typingReady()) {
                    typedText = "";
                }
                if (super.keyStates[9] > super.pressThreshold) {
                    pendingTyped = typedText;
                }
                if (super.keyStates[10] > super.pressThreshold) {
                    keyboardRow = 1;
                    rowChanged = 1;
                }
                if (super.keyStates[11] > super.pressThreshold) {
                    keyboardRow = 2;
                    rowChanged = 1;
                }
                if (super.keyStates[12] > super.pressThreshold) {
                    keyboardRow = 3;
                    rowChanged = 1;
                }
                if (super.keyStates[13] > super.pressThreshold) {
                    keyboardRow = 4;
                    rowChanged = 1;
                }
                if (super.keyStates[14] > super.pressThreshold) {
                    keyboardRow = 5;
                    rowChanged = 1;
                }
                if (super.keyStates[15] > super.pressThreshold) {
                    keyboardRow = 6;
                    rowChanged = 1;
                }
                if (super.keyStates[16] > super.pressThreshold) {
                    keyboardRow = 7;
                    rowChanged = 1;
                }
                if (super.keyStates[17] > super.pressThreshold) {
                    keyboardRow = 8;
                    rowChanged = 1;
                }
                if (super.keyStates[18] > super.pressThreshold) {
                    keyboardRow = 9;
                    rowChanged = 1;
                }
                if (rowChanged != 0) {
                    if (!letterPending || typingReady()) {
                        if (letterPending) {
                            typeLetter(keyboardLetters[previousRow][keyboardCol]);
                        }
                        keyboardCol = 0;
                        typingDeadline = System.currentTimeMillis() + 700L;
                        letterPending = true;
                        return;
                    }
                    if (previousRow != keyboardRow) {
                        typeLetter(keyboardLetters[previousRow][keyboardCol]);
                        keyboardCol = 0;
                    } else {
                        keyboardCol = (keyboardCol + 1) % keyboardLetters[keyboardRow].length;
                    }
                    typingDeadline = System.currentTimeMillis() + 700L;
                    letterPending = true;
                    return;
                }
                break;
            }
            case 6:
                if (super.keyStates[4] > super.pressThreshold) {
                    curtainY = 320;
                }
                if (super.keyStates[6] > super.pressThreshold) {
                    curtainY = 320;
                    showPauseMenu();
                    return;
                }
                break;
            case 7:
                if (super.keyStates[4] > super.pressThreshold || super.keyStates[2] > super.pressThreshold) {
                    if (demoIndex < backgroundNames[3].length - 1) {
                        demoIndex++;
                        changeScreen(7);
                    } else {
                        changeScreen(-2);
                    }
                }
                if (super.keyStates[3] > super.pressThreshold && demoIndex > 0) {
                    demoIndex--;
                    changeScreen(7);
                }
                break;
            default:
                break;
        }
    }

    private void typeLetter(char letter) {
        typedText = typedText + letter;
        letterPending = false;
        if (typedText.equals("greets")) {
            nameEntryDone = true;
            for (int i = 0; i < maxSprites; i++) {
                if (spriteKind[i] == 7 || spriteKind[i] == 1) {
                    resetSprite(i);
                }
            }
            resetCursor();
            launchLetters("alpha bravo charlie delta");
            return;
        }
        spawnLetterCarrier(letter, -super.tickCount % 2 * 10 - 10, floorY, randomBelow(2), tuning[5], 100);
    }

    private boolean typingReady() {
        return typingDeadline < System.currentTimeMillis();
    }

    private void handleGameInput() {
        if (selectedSprite != 0) {
            handleSelectionInput();
            return;
        }
        for (int i = 0; i < 20; i++) {
            if (super.keyStates[i] > super.pressThreshold && super.keyStates[4] <= super.pressThreshold && super.keyStates[6] <= super.pressThreshold && super.keyStates[11] <= super.pressThreshold && super.keyStates[10] <= super.pressThreshold && super.keyStates[13] <= super.pressThreshold && super.keyStates[16] <= super.pressThreshold && super.keyStates[7] <= super.pressThreshold && super.keyStates[17] <= super.pressThreshold && super.keyStates[12] <= super.pressThreshold && super.keyStates[15] <= super.pressThreshold && super.keyStates[18] <= super.pressThreshold && super.keyStates[8] <= super.pressThreshold && super.keyStates[9] <= super.pressThreshold && !randomMode && stage == 1) {
                showHint(0, 14);
            }
        }
        if (super.keyStates[6] > super.pressThreshold) {
            showPauseMenu();
            return;
        }
        // Shooting a bubble costs score
        if (super.keyStates[4] > super.pressThreshold && cursorSprite != 0) {
            if (score != 0) {
                addScore(1, -1);
                int i = 1;
                while (true) {
                    if (i >= maxSprites) {
                        break;
                    }
                    if (spriteKind[i] == 0) {
                        spriteKind[i] = 3;
                        spriteX[i] = spriteX[cursorSprite] + (cos(cursorAngle) * 20 >> 12) << 8;
                        spriteY[i] = spriteY[cursorSprite] - (sin(cursorAngle) * 20 >> 12) << 8;
                        spriteVelX[i] = cos(cursorAngle) * tuning[4] >> 12 << 8;
                        spriteVelY[i] = -(sin(cursorAngle) * tuning[4] >> 12) << 8;
                        spriteState[i] = 2;
                        break;
                    }
                    i++;
                }
            } else {
                showHint(1, 13);
            }
        }
        if (super.keyStates[10] > super.pressThreshold) {
            if (menuSlots[0][0] != 0) {
                cellState[menuSlots[0][0]] = (cellState[menuSlots[0][0]] + 1) % 2;
            }
        } else if (super.keyStates[13] > super.pressThreshold) {
            if (menuSlots[1][0] != 0) {
                cellState[menuSlots[1][0]] = (cellState[menuSlots[1][0]] + 1) % 2;
            }
        } else if (super.keyStates[16] > super.pressThreshold) {
            if (menuSlots[2][0] != 0) {
                cellState[menuSlots[2][0]] = (cellState[menuSlots[2][0]] + 1) % 2;
            }
        } else if (super.keyStates[7] > super.pressThreshold) {
            if (menuSlots[3][0] != 0) {
                cellState[menuSlots[3][0]] = (cellState[menuSlots[3][0]] + 1) % 2;
            }
        } else if (super.keyStates[17] > super.pressThreshold) {
            if (menuSlots[4][0] != 0) {
                cellState[menuSlots[4][0]] = (cellState[menuSlots[4][0]] + 1) % 2;
            }
        } else if (super.keyStates[12] > super.pressThreshold) {
            if (menuSlots[5][0] != 0) {
                cellState[menuSlots[5][0]] = (cellState[menuSlots[5][0]] + 1) % 2;
            }
        } else if (super.keyStates[15] > super.pressThreshold) {
            if (menuSlots[6][0] != 0) {
                cellState[menuSlots[6][0]] = (cellState[menuSlots[6][0]] + 1) % 2;
            }
        } else if (super.keyStates[18] > super.pressThreshold) {
            if (menuSlots[7][0] != 0) {
                cellState[menuSlots[7][0]] = (cellState[menuSlots[7][0]] + 1) % 2;
            }
        } else if (super.keyStates[8] > super.pressThreshold) {
            if (menuSlots[8][0] != 0) {
                cellState[menuSlots[8][0]] = (cellState[menuSlots[8][0]] + 1) % 2;
            }
        } else if (super.keyStates[9] > super.pressThreshold && menuSlots[9][0] != 0) {
            cellState[menuSlots[9][0]] = (cellState[menuSlots[9][0]] + 1) % 2;
        }
        int previousHover = hoveredCell;
        hoveredCell = 0;
        if (super.keyStates[10] > super.releaseThreshold) {
            if (menuSlots[0][0] != 0) {
                hoveredCell = menuSlots[0][0];
            }
        } else if (super.keyStates[13] > super.releaseThreshold) {
            if (menuSlots[1][0] != 0) {
                hoveredCell = menuSlots[1][0];
            }
        } else if (super.keyStates[16] > super.releaseThreshold) {
            if (menuSlots[2][0] != 0) {
                hoveredCell = menuSlots[2][0];
            }
        } else if (super.keyStates[7] > super.releaseThreshold) {
            if (menuSlots[3][0] != 0) {
                hoveredCell = menuSlots[3][0];
            }
        } else if (super.keyStates[17] > super.releaseThreshold) {
            if (menuSlots[4][0] != 0) {
                hoveredCell = menuSlots[4][0];
            }
        } else if (super.keyStates[12] > super.releaseThreshold) {
            if (menuSlots[5][0] != 0) {
                hoveredCell = menuSlots[5][0];
            }
        } else if (super.keyStates[15] > super.releaseThreshold) {
            if (menuSlots[6][0] != 0) {
                hoveredCell = menuSlots[6][0];
            }
        } else if (super.keyStates[18] > super.releaseThreshold) {
            if (menuSlots[7][0] != 0) {
                hoveredCell = menuSlots[7][0];
            }
        } else if (super.keyStates[8] > super.releaseThreshold) {
            if (menuSlots[8][0] != 0) {
                hoveredCell = menuSlots[8][0];
            }
        } else if (super.keyStates[9] > super.releaseThreshold && menuSlots[9][0] != 0) {
            hoveredCell = menuSlots[9][0];
        }
        if (hoveredCell != previousHover) {
            if (hoveredCell == 0) {
                GameCanvasBase.spriteSets[6].draw(offscreenGraphics, cellX[previousHover], cellY[previousHover], 3, 0, cellState[previousHover]);
                return;
            }
            GameCanvasBase.spriteSets[6].draw(offscreenGraphics, cellX[hoveredCell], cellY[hoveredCell], 3, 0, cellState[hoveredCell] + 4);
        }
    }

    // Spawns particles: -1 = burst, -2 = rocket, otherwise the outline of shape "kind".
    private int spawnFromPattern(int kind, int x, int y, int color) {
        int result = -1;
        if (kind == -1) {
            for (int row = 0; row < 6; row++) {
                for (int col = 0; col < 6; col++) {
                    int angleA = row * 3 + randomBelow(3);
                    int scaleA = 2 * cosOf(col * 3 + randomBelow(3));
                    result = spawnParticle(kind, x, y, cosOf(angleA) * scaleA << 8 >> 16, sinOf(angleA) * scaleA << 8 >> 16, color, 30 + randomBelow(30));
                }
            }
        } else if (kind == -2) {
            result = spawnParticle(kind, x, y, cos(cursorAngle) * 4 >> 12 << 8, -(sin(cursorAngle) * 20 >> 12) << 8, color,
                    Integer.MAX_VALUE);
        } else {
            int offset = 0;
            for (int i = 0; i < kind; i++) {
                offset += shapeVertexCounts[i] * 2;
            }
            int angle = 11 + randomBelow(14);
            int count = 0;
            int index = offset;
            short limit = shapeVertexCounts[kind];
            while (count < limit) {
                int vx = -shapeCoords[index];
                byte vy = shapeCoords[index + 1];
                result = spawnParticle(kind, x, y, (vx * cosOf(angle) - vy * sinOf(angle)) / 2, (vx * sinOf(angle) + vy * cosOf(angle)) / 2, color,
                        30 + randomBelow(30));
                count++;
                index += 2;
            }
        }
        return result;
    }

    private int spawnParticle(int subtype, int x, int y, int velX, int velY, int color, int timer) {
        for (int i = 1; i < maxSprites; i++) {
            if (spriteKind[i] == 0) {
                spriteKind[i] = 2;
                spriteSubtype[i] = subtype;
                spriteX[i] = x;
                spriteY[i] = y;
                spriteLastX[i] = x;
                spriteLastY[i] = y;
                spriteVelX[i] = velX;
                spriteVelY[i] = velY;
                spriteColor[i] = color;
                spriteTimer[i] = timer;
                spriteLayer[i] = 1;
                return i;
            }
        }
        // Pool full: recycle the first particle.
        for (int i = 1; i < maxSprites; i++) {
            if (spriteKind[i] == 2) {
                resetSprite(i);
                return spawnParticle(subtype, x, y, velX, velY, color, timer);
            }
        }
        return maxSprites - 1;
    }

    // Sine lookup in steps of 10 degrees.
    private static int sinOf(int angle) {
        int step = angle % 36;
        if (step <= 9) {
            return sinTable[step];
        }
        if (step <= 18) {
            return sinTable[18 - step];
        }
        if (step <= 27) {
            return -sinTable[step - 18];
        }
        return -sinTable[36 - step];
    }

    private static int cosOf(int angle) {
        return sinOf(angle + 9);
    }

    // Shows the stage results.
    private void showResults() {
        String line1 = (randomMode ? strings[27] : strings[26]) + "\n\n" + strings[32] + "\n" + strings[57] + "\n" + strings[58] + strings[59];
        String line2 = strings[38];
        String line3 = strings[39] + "\n";
        String stats1 = replacePlaceholder(9504, replacePlaceholder(9503, replacePlaceholder(9502, line1, Integer.toString(stage)), Integer.toString(missedPercent)), Integer.toString(timeBonus));
        String stats2 = replacePlaceholder(9505, replacePlaceholder(9507, line2, Integer.toString(speedBonus)), Integer.toString(caughtPercent));
        String all = replacePlaceholder(9511, replacePlaceholder(9508, replacePlaceholder(9506, stats1, darwinSpawns == 0 ? "" : stats2), missedDrops == 0 && lives < 4 ? line3 : ""), Integer.toString(totalScore));
        if (newRecord) {
            all = all + "\n" + strings[48];
        }
        showMessage(all);
    }

    // Ends the level: computes the bonuses, unlocks and saves on a win.
    private void endLevel(boolean won) {
        if (levelEnding) {
            return;
        }
        levelEnding = true;
        levelWon = won;
        super.screen = 3;
        super.tickCount = 0;
        if (won) {
            offscreenMode = 0;
            endTick = 100;
            missedPercent = missedDrops > totalPieces ? 100 : (missedDrops * 100 << 8) / totalPieces >> 8;
            timeBonus = 100 + (100 - missedPercent) * 5 * stage;
            caughtPercent = darwinSpawns == 0 ? 0 : (catchCount * 100 << 8) / darwinSpawns >> 8;
            speedBonus = caughtPercent * 10 * stage;
            extraBonus = 0;
            levelBonus = timeBonus + speedBonus + extraBonus;
            totalScore = score + levelBonus;
            livesGained = missedDrops == 0 && lives < 4 ? 1 : 0;
            if (!randomMode) {
                if (totalScore > settings[4]) {
                    newRecord = true;
                    if (!cheatEnabled) {
                        settings[4] = totalScore;
                    }
                }
                if (stage % 2 == 0 && settings[17] + 1 <= backgroundNames[1].length) {
                    settings[17]++;
                }
                unlockFeature(stage);
                saveSettings();
            }
            for (int i = 0; i < maxSprites; i++) {
                if (spriteKind[i] == 1 && spriteSubtype[i] != 2) {
                    resetSprite(i);
                }
            }
            musicPlayers[2].play();
            return;
        }
        endTick = 20;
        for (int i = 0; i < maxCells; i++) {
            if (cellType[i] == 2) {
                cellStored[i] = cellWeight[i] >> 8;
            }
        }
        String failTemplate;
        if (randomMode) {
            failTemplate = strings[53];
        } else {
            failTemplate = replacePlaceholder(9502, strings[54], Integer.toString(stage));
        }
        gameOverText = failTemplate + "\n";
        wrapText(gameOverText, 140, wrappedLines);
        if (lives == 0) {
            continueAvailable = false;
            musicPlayers[3].play();
        }
    }

    private void unlockFeature(int index) {
        switch (index) {
            case 1:
                if (settings[14] < 0) {
                    settings[14] = 0;
                    settings[15] = 1;
                    pendingHint = 6;
                    return;
                }
                break;
            case 2:
                if (settings[10] < 0) {
                    settings[10] = 0;
                    settings[11] = 1;
                    pendingHint = 7;
                    return;
                }
                break;
            case 4:
                if (settings[8] < 0) {
                    settings[8] = 0;
                    settings[9] = 1;
                    pendingHint = 8;
                    return;
                }
                break;
            case 6:
                if (settings[6] < 0) {
                    settings[6] = 0;
                    settings[7] = 1;
                    pendingHint = 9;
                    return;
                }
                break;
            case 9:
                if (settings[12] < 0) {
                    settings[12] = 0;
                    settings[13] = 1;
                    pendingHint = 10;
                }
                break;
            default:
                break;
        }
    }

    // Renders the static part of the level.
    private void drawStaticLevel(Graphics graphics) {
        GameCanvasBase.tiledImages[1].draw(graphics, 0, 0, 20, 0);
        drawCells(graphics);
        drawHud(graphics);
    }

    private void updateInGame() {
        if (offscreenMode == 1) {
            updatePlaying();
            return;
        }
        updateTick();
    }

    // Offscreen mode: even frames rerender the level if needed, odd frames simulate.
    private void updatePlaying() {
        if (super.tickCount == super.frameDelay / 2 && super.screen == -1 && stage == 1 && !randomMode) {
            showHint(0, 2);
        }
        if (frameParity == 0) {
            if (needsRedraw) {
                updateCellPosition(rootCell, baseX, baseY);
                drawStaticLevel(offscreenGraphics);
                needsRedraw = false;
                return;
            }
        } else {
            updatePhysics();
            updateSprites();
            tick++;
            if (flashTimer > 0) {
                flashTimer--;
                if (flashTimer == 0) {
                    showHint(1, 12);
                    needsRedraw = true;
                }
            }
            if (rangeFlashTimer > 0) {
                rangeFlashTimer--;
                if (rangeFlashTimer == 0) {
                    shownRank = targetRank;
                    GameCanvasBase.spriteSets[19].draw(offscreenGraphics, 120, 2, 17, 0, shownRank - 1);
                }
            }
        }
    }

    private void updateByState() {
        switch (super.screen) {
            case -3:
                changeScreen(2);
                return;
            case 1:
                // Credits scroll until the anchor reaches the top
                updateTick();
                baseY -= 4;
                if (anchorCell >= 0 && cellY[anchorCell] <= 20) {
                    tick = 0;
                    while (cellY[anchorCell] < 20) {
                        baseY++;
                        updateCellPosition(rootCell, baseX, baseY);
                    }
                }
                break;
            case 2:
                updateTick();
                if (super.tickCount == 180 && settings[2] == 1) {
                    musicPlayers[1].play();
                }
                if (super.tickCount > 180) {
                    dropProgress++;
                    if (dropProgress > 320) {
                        dropProgress = 320;
                        return;
                    }
                }
                break;
            case 3:
                updateInGame();
                if (levelWon) {
                    needsRedraw = true;
                    if (super.tickCount == endTick) {
                        for (int i = 0; i < maxSprites; i++) {
                            if (spriteKind[i] == 2) {
                                resetSprite(i);
                            }
                        }
                        showResults();
                    }
                    if (super.tickCount < endTick && randomBelow(10) == 0) {
                        spawnFromPattern(-1, randomBelow(120) + 60 << 8, 53 + randomBelow(106) << 8, fireworkColors[randomBelow(fireworkColors.length)]);
                    }
                    if (missedDrops == 0 && super.tickCount == super.frameDelay) {
                        launchLetters(strings[33]);
                        return;
                    }
                }
                break;
            case 4:
                updateTick();
                if (super.tickCount == 10) {
                    showMessage(strings[4]);
                    return;
                }
                break;
            case 5:
                updateTick();
                if (!nameEntryDone && super.tickCount % 20 == 0 && pendingTyped.length() > 0) {
                    int spawned = spawnFromPattern(-2, 30720, 81920, fireworkColors[randomBelow(fireworkColors.length)]);
                    char first = pendingTyped.charAt(0);
                    spriteState[spawned] = first == '?' ? 26 + randomBelow(shapeVertexCounts.length - 25 - 1) : first - 'a';
                    pendingTyped = pendingTyped.substring(1);
                }
                if (letterPending && typingReady()) {
                    typeLetter(keyboardLetters[keyboardRow][keyboardCol]);
                    return;
                }
                break;
            case 6:
                if (!menuOpen) {
                    if (curtainY < 320) {
                        curtainY += 2;
                        return;
                    }
                    switchState(screenAfterCurtain);
                    return;
                }
                break;
            case 8:
                // Load one sprite set per frame
                if (loadIndex < activeMenuIds.length) {
                    SpriteSet.load(activeMenuIds[loadIndex++]);
                    return;
                }
                SpriteSet.pendingSet = null;
                enterScreen(nextScreen);
                break;
            default:
                break;
        }
    }

    // A walker carrying a letter; the two sprites point at each other.
    private int spawnLetterCarrier(char letter, int x, int y, int subtype, int velX, int targetX) {
        int letterSprite = allocSprite(7, letter, x, y);
        int walker = allocSprite(1, subtype, x, y);
        spriteColor[walker] = targetX;
        spriteVelX[walker] = velX;
        spriteState[walker] = 10;
        spriteParent[walker] = letterSprite;
        spriteParent[letterSprite] = walker;
        spriteLayer[walker] = -1;
        spriteLayer[letterSprite] = -1;
        return walker;
    }

    // Replaces the first occurrence of the placeholder character with value.
    private static String replacePlaceholder(int placeholder, String text, String value) {
        int index = text.indexOf(placeholder);
        if (index == -1) {
            return text;
        }
        return text.substring(0, index) + value + text.substring(index + 1);
    }

    // Chooses the sprite set and frame of each main-menu item.
    private void assignSpriteBanks() {
        characterSprites[8] = GameCanvasBase.spriteSets[36];
        characterSprites[8].frameIndex = 0;
        characterSprites[1] = GameCanvasBase.spriteSets[25];
        characterSprites[1].frameIndex = settings[2] == 1 ? (super.tickCount >> 3) % 3 : 3;
        characterSprites[2] = GameCanvasBase.spriteSets[24];
        characterSprites[2].frameIndex = helpFrames[(super.tickCount >> 2) % helpFrames.length];
        characterSprites[0] = GameCanvasBase.spriteSets[23];
        characterSprites[0].frameIndex = townFrames[(super.tickCount >> 2) % townFrames.length];
        if (settings[14] >= 0) {
            characterSprites[3] = GameCanvasBase.spriteSets[31];
            characterSprites[3].frameIndex = (super.tickCount >> 3) % 3;
        } else {
            characterSprites[3] = GameCanvasBase.spriteSets[26];
            characterSprites[3].frameIndex = animFrames[(super.tickCount >> 2) % animFrames.length];
        }
        if (settings[12] >= 0) {
            characterSprites[4] = GameCanvasBase.spriteSets[35];
            characterSprites[4].frameIndex = (super.tickCount >> 3) % 3;
        } else {
            characterSprites[4] = GameCanvasBase.spriteSets[30];
            characterSprites[4].frameIndex = animFrames[(super.tickCount >> 2) % animFrames.length];
        }
        if (settings[8] >= 0) {
            characterSprites[5] = GameCanvasBase.spriteSets[32];
            characterSprites[5].frameIndex = settings[8] == 1 ? 0 : 1;
        } else {
            characterSprites[5] = GameCanvasBase.spriteSets[27];
            characterSprites[5].frameIndex = animFrames[(super.tickCount >> 2) % animFrames.length];
        }
        if (settings[6] >= 0) {
            characterSprites[6] = GameCanvasBase.spriteSets[34];
            characterSprites[6].frameIndex = (super.tickCount >> 3) % 2;
        } else {
            characterSprites[6] = GameCanvasBase.spriteSets[29];
            characterSprites[6].frameIndex = animFrames[(super.tickCount >> 2) % animFrames.length];
        }
        if (settings[10] >= 0) {
            characterSprites[7] = GameCanvasBase.spriteSets[33];
            characterSprites[7].frameIndex = (super.tickCount >> 3) % 3;
        } else {
            characterSprites[7] = GameCanvasBase.spriteSets[28];
            characterSprites[7].frameIndex = animFrames[(super.tickCount >> 2) % animFrames.length];
        }
        newPresentFlags[3] = settings[15];
        newPresentFlags[4] = settings[13];
        newPresentFlags[5] = settings[9];
        newPresentFlags[6] = settings[7];
        newPresentFlags[7] = settings[11];
    }

    // Sends walkers in from the right, each carrying one letter of the text in random order.
    private void launchLetters(String text) {
        int[] order = new int[text.length()];
        for (int i = 0; i < text.length(); i++) {
            order[i] = i;
        }
        for (int pass = 0; pass < 5; pass++) {
            for (int i = 0; i < text.length(); i++) {
                int other = randomBelow(text.length());
                int swap = order[i];
                order[i] = order[other];
                order[other] = swap;
            }
        }
        for (int i = 0; i < text.length(); i++) {
            int charIndex = order[i];
            if (text.charAt(charIndex) != ' ') {
                spawnLetterCarrier(text.charAt(charIndex), 240 + i * 20 + 10, floorY, randomBelow(2), -tuning[5], (240 - text.length() * charWidth) / 2 + charIndex * charWidth + 26);
                debrisCount++;
            }
        }
    }

    private void updateIntro() {
        assignSpriteBanks();
        updateTick();
        if (super.tickCount > 30) {
            if (baseY > -105) {
                baseY -= 4;
            } else if (introPlaying) {
                baseY = -105;
                introPlaying = false;
                resumeTick = super.tickCount;
            }
        }
        if (!introPlaying && super.tickCount == resumeTick + super.frameDelay / 2) {
            if (settings[15] != 1 && settings[11] != 1 && settings[7] != 1 && settings[9] != 1 && settings[13] != 1) {
                showHint(0, 0);
            } else {
                showHint(1, 11);
            }
        }
        if (!introPlaying && super.tickCount == resumeTick + super.frameDelay) {
            launchLetters(settings[4] <= 0 ? strings[37] : strings[34] + settings[4]);
        }
    }

    // Swings each beam toward the weight difference of its two sides.
    private void updatePhysics() {
        if (selectedSprite == 0 || super.screen == 3) {
            for (int i = 0; i < maxCells; i++) {
                if (cellType[i] == 1) {
                    if (i == rootCell) {
                        cellAngleSpeed[i] = (cellWeight[cellRight[i]] - cellWeight[cellLeft[i]]) * rotationSpeed;
                    } else {
                        cellAngleSpeed[i] = (cellWeight[cellRight[i]] - cellWeight[cellLeft[i]]) * 2;
                    }
                }
                cellAngleSpeed[i] -= cellAngle[i];
                cellAngle[i] += cellAngleSpeed[i] / 8;
                cellAngleSpeed[i] -= cellAngleSpeed[i] / 16;
                if (cellAngle[i] > 13056) {
                    cellAngle[i] = 13056;
                }
                if (cellAngle[i] < -13056) {
                    cellAngle[i] = -13056;
                }
            }
        }
        if (cellAngle[rootCell] != lastTilt) {
            needsRedraw = true;
        }
        lastTilt = cellAngle[rootCell];
    }

    // Checks the balance of the town and moves every sprite one step.
    private void updateSprites() {
        if (slipCooldown > 0) {
            slipCooldown--;
        }
        int hitCell = lastLoadedCell;
        int leftLoad = cellWeight[cellLeft[rootCell]] >> 8;
        int rightLoad = cellWeight[cellRight[rootCell]] >> 8;
        int difference = Math.abs(leftLoad - rightLoad);
        if (!levelEnding && flashTimer <= 0) {
            if (overloaded) {
                if (difference <= shownRank) {
                    overloaded = false;
                }
            } else if (difference > shownRank) {
                // Too heavy: the walkers on the heavy side fall off until it balances.
                overloaded = true;
                slipCooldown = 6;
                if (cellOwner[hitCell] != rootCell) {
                    cellState[cellOwner[hitCell]] = (cellState[cellOwner[hitCell]] + 1) % 2;
                }
                cellStored[hitCell] = cellWeight[hitCell] >> 8;
                for (int i = 0; i < maxCells; i++) {
                    if (cellStored[i] > 0) {
                        if (cellSide[i] == 0) {
                            leftLoad -= cellStored[i];
                        } else {
                            rightLoad -= cellStored[i];
                        }
                    }
                }
                int heavySide = leftLoad > rightLoad ? 0 : 1;
                while (leftLoad != rightLoad) {
                    for (int i = 0; i < maxCells; i++) {
                        if (cellType[i] == 2 && cellSide[i] == heavySide && (cellWeight[i] >> 8) - cellStored[i] > 0) {
                            cellStored[i]++;
                            if (heavySide == 0) {
                                leftLoad--;
                                break;
                            }
                            rightLoad--;
                            break;
                        }
                    }
                }
                flashTimer = 15;
                lives--;
                if (lives <= 0) {
                    endLevel(false);
                }
            }
        }
        int droppedOne = 0;
        for (int i = 0; i < maxSprites; i++) {
            if (selectedSprite == 0 || super.screen == 3 || i == selectedSprite) {
                switch (spriteKind[i]) {
                    case 1:
                        // Walkers
                        switch (spriteState[i]) {
                            case 0:
                                // Walking on the ground, along a beam or across a pan
                                spriteTimer[i]++;
                                spriteFrame[i] = 1 + spriteTimer[i] % 4;
                                if (spriteParent[i] == 0) {
                                    if (spriteSubtype[i] == 2) {
                                        spriteX[i] += spriteVelX[i] >> 2;
                                        spriteY[i] += spriteVelY[i] >> 2;
                                    } else {
                                        spriteX[i] += spriteVelX[i];
                                        spriteY[i] += spriteVelY[i];
                                    }
                                } else {
                                    int cell = spriteParent[i];
                                    switch (cellType[cell]) {
                                        case 1: {
                                            int distance = spriteSubtype[i] == 2 ? spriteVelX[i] * spriteTimer[i] >> 2 : spriteVelX[i] * spriteTimer[i];
                                            int offsetX = cellCos[cell] * distance >> 12;
                                            int offsetY = cellSin[cell] * distance >> 12;
                                            spriteX[i] = cellX[cell] + offsetX;
                                            spriteY[i] = cellY[cell] + offsetY;
                                            if (Math.abs(distance) >= cellRadius[cell]) {
                                                spriteX[i] = cellX[cell] + (cellCos[cell] * cellRadius[cell] >> 12);
                                                if (spriteVelX[i] < 0) {
                                                    spriteParent[i] = cellLeft[cell];
                                                } else {
                                                    spriteParent[i] = cellRight[cell];
                                                }
                                                switch (cellType[spriteParent[i]]) {
                                                    case 1:
                                                    case 2:
                                                        spriteVelX[i] = 0;
                                                        spriteVelY[i] = spriteSubtype[i] == 2 ? tuning[17] : tuning[6];
                                                        spriteX[i] = cellX[spriteParent[i]];
                                                        spriteTimer[i] = 0;
                                                        spriteState[i] = 1;
                                                        break;
                                                    default:
                                                        spriteVelX[i] = 0;
                                                        spriteVelY[i] = tuning[7];
                                                        spriteTimer[i] = 0;
                                                        spriteState[i] = 2;
                                                        break;
                                                }
                                            }
                                            break;
                                        }
                                        case 2: {
                                            if (spriteSubtype[i] == 2) {
                                                spriteX[i] += spriteVelX[i] >> 2;
                                                spriteY[i] += spriteVelY[i] >> 2;
                                            } else {
                                                spriteX[i] += spriteVelX[i];
                                                spriteY[i] += spriteVelY[i];
                                            }
                                            int halfWidth = cellImageWidth(cellValue[cell]) / 2;
                                            int distance = spriteSubtype[i] == 2 ? spriteVelX[i] * spriteTimer[i] >> 2 : spriteVelX[i] * spriteTimer[i];
                                            if (Math.abs(distance) >= halfWidth) {
                                                spriteX[i] = cellX[cell] + (spriteVelX[i] > 0 ? halfWidth : -halfWidth);
                                                spriteVelX[i] = 0;
                                                spriteVelY[i] = tuning[7];
                                                spriteParent[i] = 0;
                                                spriteTimer[i] = 0;
                                                spriteState[i] = 2;
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                                if (spriteX[i] < leftBound) {
                                    spriteX[i] = leftBound;
                                    spriteVelX[i] = -spriteVelX[i];
                                    if (super.tickCount > lastLeftTick + tuning[21]) {
                                        lastLeftTick = super.tickCount;
                                        spriteVelX[i] = 0;
                                        spriteVelY[i] = -tuning[8];
                                        spriteTimer[i] = 0;
                                        spriteState[i] = 5;
                                    }
                                }
                                if (spriteX[i] > rightBound) {
                                    spriteX[i] = rightBound;
                                    spriteVelX[i] = -spriteVelX[i];
                                    if (super.tickCount > lastRightTick + tuning[21]) {
                                        lastRightTick = super.tickCount;
                                        spriteVelX[i] = 0;
                                        spriteVelY[i] = -tuning[8];
                                        spriteTimer[i] = 0;
                                        spriteState[i] = 5;
                                    }
                                }
                                // Passing the middle of the ceiling: climb down to the root beam
                                if (spriteY[i] == ceilingY
                                        && (spriteX[i] < 120 && spriteX[i] + spriteVelX[i] >= 120 || spriteX[i] > 120 && spriteX[i] + spriteVelX[i] <= 120)
                                        && (super.tickCount > lastCenterTick + tuning[20] || i == darwinSprite)) {
                                    lastCenterTick = super.tickCount;
                                    spriteParent[i] = rootCell;
                                    spriteVelX[i] = 0;
                                    spriteVelY[i] = spriteSubtype[i] == 2 ? tuning[17] : tuning[6];
                                    spriteX[i] = cellX[spriteParent[i]];
                                    spriteTimer[i] = 0;
                                    spriteState[i] = 1;
                                }
                                continue;
                            case 1: {
                                // Climbing down a rope
                                spriteTimer[i]++;
                                spriteFrame[i] = 9 + spriteTimer[i] % 2;
                                spriteX[i] = cellX[spriteParent[i]];
                                int climbed = spriteSubtype[i] == 2 ? spriteTimer[i] * spriteVelY[i] >> 2 : spriteTimer[i] * spriteVelY[i];
                                spriteY[i] = cellY[spriteParent[i]] - cellLength[spriteParent[i]] + climbed;
                                if (climbed >= cellLength[spriteParent[i]]) {
                                    spriteY[i] = cellY[spriteParent[i]];
                                    switch (cellType[spriteParent[i]]) {
                                        case 1:
                                            spriteVelX[i] = spriteSubtype[i] == 2 ? tuning[16] : tuning[2];
                                            spriteVelY[i] = 0;
                                            spriteY[i] = cellY[spriteParent[i]];
                                            switch (cellState[spriteParent[i]]) {
                                                case 1:
                                                    spriteVelX[i] = -spriteVelX[i];
                                                    break;
                                                case 2:
                                                    if (randomBelow(2) == 0) {
                                                        spriteVelX[i] = -spriteVelX[i];
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            spriteTimer[i] = 0;
                                            spriteState[i] = 0;
                                            if (spriteParent[i] == rootCell && leftTotal != leftPlaced && rightTotal != rightPlaced) {
                                                cellState[rootCell] = (cellState[rootCell] + 1) % 2;
                                                GameCanvasBase.spriteSets[6].draw(offscreenGraphics, cellX[rootCell], cellY[rootCell], 3, 0, cellState[rootCell]);
                                            }
                                            break;
                                        case 2:
                                            if (cellWeight[spriteParent[i]] + dropAmount > cellCapacity[spriteParent[i]] && spriteSubtype[i] != 2
                                                    || spriteSubtype[i] == 2 && cellWeight[spriteParent[i]] == 0 || levelEnding) {
                                                spriteVelX[i] = spriteSubtype[i] == 2 ? tuning[16] : tuning[2];
                                                spriteVelY[i] = 0;
                                                spriteTimer[i] = 0;
                                                spriteState[i] = 0;
                                                break;
                                            }
                                            if (spriteSubtype[i] == 2) {
                                                // Darwin lands on a loaded pan
                                                lastLoadedCell = spriteParent[i];
                                                cellStored[spriteParent[i]] = cellWeight[spriteParent[i]] >> 8;
                                                spriteVelX[i] = 0;
                                                spriteVelY[i] = tuning[7];
                                                spriteLayer[i] = 0;
                                                spriteY[i] = cellY[spriteParent[i]] + cellImageHeight(cellValue[spriteParent[i]]);
                                                spriteTimer[i] = 0;
                                                spriteState[i] = 8;
                                                break;
                                            }
                                            cellWeight[spriteParent[i]] += dropAmount;
                                            addCellWeight(cellOwner[spriteParent[i]], dropAmount);
                                            spriteTimer[i] = 0;
                                            spriteState[i] = 4;
                                            spriteLayer[i] = 999;
                                            if (cellSide[spriteParent[i]] == 0) {
                                                leftPlaced++;
                                                if (leftPlaced == leftTotal) {
                                                    cellState[rootCell] = 0;
                                                    GameCanvasBase.spriteSets[6].draw(offscreenGraphics, cellX[rootCell], cellY[rootCell], 3, 0, cellState[rootCell]);
                                                }
                                            } else {
                                                rightPlaced++;
                                                if (rightPlaced == rightTotal) {
                                                    cellState[rootCell] = 1;
                                                    GameCanvasBase.spriteSets[6].draw(offscreenGraphics, cellX[rootCell], cellY[rootCell], 3, 0, cellState[rootCell]);
                                                }
                                            }
                                            lastLoadedCell = spriteParent[i];
                                            placedPieces++;
                                            if (placedPieces == totalPieces) {
                                                endLevel(true);
                                            }
                                            needsRedraw = true;
                                            break;
                                        default:
                                            spriteVelX[i] = 0;
                                            spriteVelY[i] = tuning[7];
                                            spriteParent[i] = 0;
                                            spriteTimer[i] = 0;
                                            spriteState[i] = 2;
                                            break;
                                    }
                                }
                                continue;
                            }
                            case 2:
                            case 8:
                                // Falling
                                spriteTimer[i]++;
                                spriteFrame[i] = 11 + spriteTimer[i] % 2;
                                spriteX[i] += spriteVelX[i];
                                spriteY[i] += spriteVelY[i];
                                spriteVelY[i] += spriteTimer[i] / 4;
                                if (spriteY[i] >= floorY) {
                                    if (darwinSprite == 0 && !levelEnding && spriteState[i] == 2 && ++missedDrops % missesPerDarwin == 0 && super.screen == -1
                                            && (randomMode || stage > 1)) {
                                        spawnDarwin();
                                        tuning[16] += darwinSpawns == 1 ? 0 : 1;
                                        tuning[17] += darwinSpawns == 1 ? 0 : 1;
                                    }
                                    spriteY[i] = floorY;
                                    spriteVelY[i] = 0;
                                    spriteVelX[i] = 0;
                                    spriteLayer[i] = 0;
                                    spriteTimer[i] = 0;
                                    spriteState[i] = 3;
                                }
                                continue;
                            case 3:
                                // Landed
                                spriteTimer[i]++;
                                spriteFrame[i] = 5 + spriteTimer[i] % 4;
                                spriteParent[i] = 0;
                                if (spriteTimer[i] == 3) {
                                    if (!levelEnding && spriteSubtype[i] != 2) {
                                        spriteVelX[i] = spriteX[i] < 120 ? -tuning[10] : tuning[10];
                                        spriteVelY[i] = 0;
                                        spriteTimer[i] = 0;
                                        spriteState[i] = 0;
                                        continue;
                                    }
                                    spriteVelY[i] = 0;
                                    spriteVelX[i] = spriteX[i] < 120 ? -tuning[9] : tuning[9];
                                    spriteTimer[i] = 0;
                                    spriteState[i] = 9;
                                }
                                continue;
                            case 4:
                                // Sitting on a pan; one of the overload walkers drops off now and then
                                if (cellStored[spriteParent[i]] > 0 && cellWeight[spriteParent[i]] > 0 && slipCooldown == 0 && droppedOne == 0 && super.tickCount % tuning[18] == 0) {
                                    placedPieces--;
                                    if (cellSide[spriteParent[i]] == 0) {
                                        leftPlaced--;
                                    } else {
                                        rightPlaced--;
                                    }
                                    cellStored[spriteParent[i]]--;
                                    droppedOne = 1;
                                    cellWeight[spriteParent[i]] -= dropAmount;
                                    addCellWeight(cellOwner[spriteParent[i]], -dropAmount);
                                    if (cellWeight[spriteParent[i]] == 0) {
                                        cellStored[spriteParent[i]] = 0;
                                    }
                                    spriteVelX[i] = 0;
                                    spriteVelY[i] = tuning[7];
                                    spriteLayer[i] = 0;
                                    spriteY[i] = cellY[spriteParent[i]] + cellImageHeight(cellValue[spriteParent[i]]);
                                    spriteTimer[i] = 0;
                                    spriteState[i] = 8;
                                    needsRedraw = true;
                                }
                                continue;
                            case 5:
                                // Climbing up the side rope
                                spriteTimer[i]++;
                                spriteFrame[i] = 0;
                                spriteX[i] += spriteVelX[i];
                                spriteY[i] += spriteVelY[i];
                                if (spriteY[i] <= ceilingY) {
                                    spriteY[i] = ceilingY;
                                    spriteVelX[i] = tuning[11];
                                    spriteVelX[i] *= spriteX[i] < 120 ? 1 : -1;
                                    spriteVelY[i] = 0;
                                    spriteTimer[i] = 0;
                                    spriteState[i] = 0;
                                }
                                continue;
                            case 6:
                                spriteTimer[i]++;
                                spriteFrame[i] = 1 + spriteTimer[i] % 4;
                                spriteX[i] += spriteVelX[i];
                                spriteY[i] += spriteVelY[i];
                                if (spriteVelX[i] > 0 && spriteX[i] > 120 || spriteVelX[i] < 0 && spriteX[i] < 120) {
                                    spriteTimer[i] = 0;
                                    spriteState[i] = 0;
                                }
                                continue;
                            case 9:
                                // Leaving the screen
                                spriteTimer[i]++;
                                spriteFrame[i] = 1 + spriteTimer[i] % 4;
                                spriteX[i] += spriteVelX[i];
                                spriteY[i] += spriteVelY[i];
                                if (spriteX[i] >= -20 && spriteX[i] <= 260) {
                                    continue;
                                }
                                resetSprite(i);
                                if (i == darwinSprite) {
                                    removeDarwin();
                                }
                                if (debrisCount > 0) {
                                    debrisCount--;
                                }
                                continue;
                            case 10:
                                // Carrying a letter to its place
                                spriteTimer[i]++;
                                spriteFrame[i] = 1 + spriteTimer[i] % 4;
                                spriteX[i] += spriteVelX[i];
                                spriteY[i] += spriteVelY[i];
                                if (spriteParent[i] != 0) {
                                    spriteX[spriteParent[i]] = spriteX[i] << 8;
                                    spriteY[spriteParent[i]] = spriteY[i] - GameCanvasBase.spriteSets[spriteSubtype[i] == 0 ? 3 : 4].height(0) + 1 << 8;
                                }
                                if (spriteVelX[i] > 0 && spriteX[i] > spriteColor[i] || spriteVelX[i] < 0 && spriteX[i] < spriteColor[i]) {
                                    spriteVelX[spriteParent[i]] = spriteVelX[i] > 0 ? 512 : -512;
                                    spriteVelY[spriteParent[i]] = -512;
                                    spriteParent[spriteParent[i]] = 0;
                                    spriteParent[i] = 0;
                                    spriteVelX[i] = -spriteVelX[i];
                                    spriteTimer[i] = 0;
                                    spriteState[i] = 9;
                                }
                                continue;
                            case 11:
                                spriteParent[i] = 0;
                                spriteTimer[i] = 0;
                                spriteState[i] = 11;
                                continue;
                            default:
                                continue;
                        }
                    case 2:
                        // Firework particle
                        if (--spriteTimer[i] <= 0) {
                            spriteTimer[i] = 0;
                            spriteKind[i] = 0;
                            break;
                        }
                        spriteLastX[i] = spriteX[i];
                        spriteLastY[i] = spriteY[i];
                        spriteX[i] += spriteVelX[i];
                        spriteY[i] += spriteVelY[i];
                        spriteVelX[i] -= spriteVelX[i] * 25 >> 8;
                        spriteVelY[i] -= spriteVelY[i] * 25 >> 8;
                        if (spriteSubtype[i] < 0) {
                            spriteVelY[i] += 25;
                        }
                        if (spriteSubtype[i] == -2 && spriteVelY[i] >= 0) {
                            spawnFromPattern(spriteState[i], spriteX[i], spriteY[i], spriteColor[i]);
                            spriteTimer[i] = 0;
                            spriteKind[i] = 0;
                        }
                        break;
                    case 3:
                        // Bubble
                        spriteTimer[i]++;
                        switch (spriteState[i]) {
                            case 0:
                                spriteX[i] = spriteVelX[i] + (sin(spriteTimer[i] << 2) * tuning[12] >> 12 << 8);
                                spriteY[i] += spriteVelY[i];
                                spriteFrame[i] = (spriteTimer[i] >> 2) % 3;
                                if (spriteVelY[i] > -tuning[13]) {
                                    spriteVelY[i] -= tuning[14];
                                }
                                break;
                            case 1:
                                if (spriteTimer[i] < 5) {
                                    spriteFrame[i] = 3 + spriteTimer[i] / tuning[19];
                                    break;
                                }
                                spriteTimer[i] = 0;
                                spriteState[i] = 0;
                                break;
                            case 2: {
                                int stepX = spriteVelX[i] / 6;
                                int stepY = spriteVelY[i] / 6;
                                for (int step = 0; step < 6; step++) {
                                    spriteX[i] += stepX;
                                    spriteY[i] += stepY;
                                    spriteFrame[i] = (spriteTimer[i] >> 2) % 3;
                                    if (darwinSprite != 0 && spriteState[darwinSprite] != 7 && spriteState[darwinSprite] != 8 && spriteX[darwinSprite] >= spriteX[i] >> 8
                                            && spriteY[darwinSprite] + 7 >= spriteY[i] >> 8 && spriteX[darwinSprite] <= (spriteX[i] >> 8) + 15
                                            && spriteY[darwinSprite] + 7 <= (spriteY[i] >> 8) + 15) {
                                        catchDarwin(i);
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        if (spriteY[i] < 0) {
                            if (darwinSprite != 0 && spriteParent[i] == darwinSprite) {
                                removeDarwin();
                            }
                            resetSprite(i);
                        }
                        if (darwinSprite != 0 && spriteParent[i] == darwinSprite) {
                            spriteX[darwinSprite] = spriteX[i] >> 8;
                            spriteY[darwinSprite] = spriteY[i] >> 8;
                        }
                        break;
                    case 4: {
                        // Message panel sliding in and out
                        spriteTimer[i]++;
                        int progress = 0;
                        switch (spriteState[i]) {
                            case 0:
                                progress = spriteTimer[i];
                                break;
                            case 1:
                                progress = slideDelay - spriteTimer[i];
                                if (spriteTimer[i] == slideDelay) {
                                    spriteKind[i] = 0;
                                    selectedSprite = 0;
                                    int free = 1;
                                    while (true) {
                                        if (free >= maxSprites) {
                                            break;
                                        }
                                        if (spriteKind[free] == 0) {
                                            spriteKind[free] = 3;
                                            spriteX[free] = spriteX[i] + spriteLastX[i] / 2;
                                            spriteY[free] = spriteY[i] + spriteLastY[i];
                                            spriteVelX[free] = spriteX[free];
                                            spriteVelY[free] = tuning[14];
                                            spriteTimer[free] = 0;
                                            spriteState[free] = 1;
                                            break;
                                        }
                                        free++;
                                    }
                                    continue;
                                }
                                break;
                            case 2:
                                if (spriteTimer[i] * tuning[3] > GameCanvasBase.spriteSets[2].height(panelType) + 36) {
                                    spriteTimer[i] = 0;
                                    spriteState[i] = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        if (spriteTimer[i] <= slideDelay) {
                            spriteX[i] = (panelStartX << 8) + (progress * (panelEndX - panelStartX) << 8) / slideDelay;
                            spriteY[i] = (panelStartY << 8) + (progress * (panelEndY - panelStartY) << 8) / slideDelay;
                            spriteLastX[i] = 3840 + (progress * (panelWidth - 15) << 8) / slideDelay;
                            spriteLastY[i] = 3840 + (progress * (panelHeight - 15) << 8) / slideDelay;
                        }
                        break;
                    }
                    case 5:
                        spriteTimer[i]++;
                        spriteX[i] += spriteVelX[i];
                        spriteY[i] += spriteVelY[i];
                        break;
                    case 6:
                        // Shooting cursor
                        spriteTimer[i]++;
                        spriteX[i] += spriteVelX[i];
                        spriteY[i] += spriteVelY[i];
                        switch (spriteState[i]) {
                            case 0:
                                cursorAngle = 64 + (sin(super.tickCount * tuning[15]) * 64 / 3 >> 12);
                                continue;
                            case 1:
                                if (spriteVelY[i] < 0 && spriteY[i] < 320) {
                                    spriteY[i] = 320;
                                    spriteVelY[i] = 0;
                                    spriteTimer[i] = 0;
                                    spriteState[i] = 0;
                                    if (super.screen == -1) {
                                        showHint(0, 4);
                                    }
                                    continue;
                                }
                                if (spriteVelY[i] > 0 && spriteY[i] > 320 + GameCanvasBase.spriteSets[12].height(0)) {
                                    resetSprite(cursorSprite);
                                    cursorSprite = 0;
                                }
                                continue;
                            default:
                                continue;
                        }
                    case 7:
                        // Letter
                        spriteTimer[i]++;
                        spriteFrame[i] = 0;
                        for (int step = 0; step < (offscreenMode == 0 ? 1 : 2); step++) {
                            spriteX[i] += spriteVelX[i];
                            spriteY[i] += spriteVelY[i];
                            if (spriteParent[i] == 0) {
                                spriteVelX[i] = spriteVelX[i] * 12 / 13;
                                spriteVelY[i] += 76;
                            }
                            if (super.screen == 5 && !nameEntryDone) {
                                if (spriteY[i] > 81920) {
                                    pendingTyped += (char) spriteSubtype[i];
                                    resetSprite(i);
                                }
                            } else if (spriteY[i] > floorY << 8) {
                                spriteY[i] = floorY << 8;
                                spriteVelX[i] = 0;
                                spriteVelY[i] = 0;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // One simulation step without offscreen rendering.
    private void updateTick() {
        updatePhysics();
        updateCellPosition(rootCell, baseX, baseY);
        updateSprites();
        if (super.tickCount == super.frameDelay / 2 && super.screen == -1 && stage == 1 && !randomMode) {
            showHint(0, 2);
        }
        tick++;
        if (flashTimer > 0) {
            flashTimer--;
            if (flashTimer == 0) {
                needsRedraw = true;
            }
        }
        if (rangeFlashTimer > 0) {
            rangeFlashTimer--;
            if (rangeFlashTimer == 0) {
                shownRank = targetRank;
            }
        }
    }
}
