/*
 * Runs a rhythm key-matching game on a 132x176 canvas as a state machine driven by run(), which
 * queues itself again through Display.callSerially every tick and paints according to the byte
 * state: splash images (7 then 6), loading (0, 1), menus (2), round setup (3), play (4), round end
 * (5) and a closing message (8). keyPressed buffers keys in keyQueue, and the next tick consumes
 * them in updateMenu, updateIntro or handleKey. During play, updateBeat runs a one-second beat
 * clock. At each bar it calls advanceStage to score the previous bar, which moves a meter
 * (currentValue) toward targetValue, and then builds the next key sequences from the pattern
 * tables. Rendering copies a backBuffer image that holds the static background, and dirty flags
 * (needsRedraw, redrawBars, hudDirty and the prev* fields) limit what is repainted. Settings,
 * unlock progress and six high-score tables are kept as one record in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends Canvas implements Runnable {
    /**
     * Pattern index most recently returned by pickRandom, so the next pick in the same group can
     * step past it; -1 matches no pattern, so the first pick is never shifted.
     */
    private static int lastPick = -1;
    /**
     * Set when an event sprite may have drawn over the bottom status strip (event 56 ending, or
     * event 52 shown in the foreground); drawHud then restores that strip from backBuffer and
     * redraws the whole HUD once.
     */
    private static boolean hudDirty = false;
    /**
     * Display given to the constructor; run() hands itself back to it with callSerially at the end
     * of every tick, which is what keeps the loop going.
     */
    private static Display display;
    /**
     * While set during play, updateGame only runs updateMenu on menu 16, and paintGame draws that
     * menu over the frozen field.
     */
    private static boolean paused;
    /**
     * Wall-clock time of the previous tick in ms. resumeGame, round setup and menu setup reset it
     * so that time spent paused or loading is not fed into the next tick as elapsed time.
     */
    private static long lastTickTime;
    private static Random rng;
    /**
     * Small monospace font; its per-character widths fill charWidths and its stringWidth spaces
     * the columns of the score screen.
     */
    private static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Pixel height of one text line; nearly all menu and message layout is derived from it. For
     * example, the bottom soft-key strip is lineHeight + 2 = 16 pixels tall.
     */
    private static int lineHeight = 14;
    /**
     * Asks the next paintGame call to repaint the whole 132x176 screen instead of only the play
     * area; paint() sets it on every call, so any system repaint also leads to a full redraw.
     */
    private static boolean needsRedraw;
    /**
     * Top-level state read by run() and paint(): 0 first-time init, 1 menu setup, 2 menus, 3 round
     * setup, 4 play, 5 round end, 6 and 7 image splashes shown for one second each (7 first), 8
     * message 2 shown for three seconds before M.quit is called.
     */
    private static byte state;
    /**
     * True when the pause came from a key press rather than from hideNotify; showNotify then
     * leaves the pause in place instead of resuming.
     */
    private static boolean userPaused = false;
    /**
     * Set for the tick that runs startGame; keyPressed drops keys while it is set, and run()
     * clears it at the start of every tick.
     */
    public static boolean transitioning;
    /**
     * Gate for paint(): it only draws after a tick or setLoadProgress has set this, so repaints
     * the system requests between ticks return without drawing.
     */
    public static boolean needsPaint;
    /**
     * Game type chosen in the menus: 0 runs the scripted intro through updateIntro, 1 and 2 are
     * timed rounds against targetValue (2 chains three rounds through subMode), and 3 counts time
     * upward with a draining meter and no target.
     */
    private static int mode;
    /**
     * Milliseconds accumulated by updateSplash (one second per splash) and by state 8 (three
     * seconds).
     */
    private static long idleTime = 0L;
    /**
     * Selected character 0..4; 3 and 4 reuse the sprites of 1 and 2 (index - 2) and start at level
     * 5 instead of 0.
     */
    private static byte characterIndex;
    /**
     * In mode 2, the round within a run (0, 1, 2), raised by endRound after each win; it picks the
     * screen, adds 10 * subMode to the target and keeps the score between rounds. Mode 1 forces 2
     * (the single-dancer screen 9 with thresholds) and mode 3 forces 1.
     */
    private static byte subMode = 0;
    /**
     * Percent shown by the red bar of drawTitleScreen, clamped to 100 by setLoadProgress.
     */
    private static byte loadProgress;
    /**
     * Difficulty 0..9: level % 5 indexes the per-level tables, and levels 5..9 use two beats per
     * bar, one and a half times the meter values and the second high-score table of each mode.
     */
    private static int level;
    /**
     * Variant 0..2 of the character's sprites; it is added to the sprite ids in startGame and in
     * the preview menu.
     */
    private static int comboIndex;
    /**
     * comboIndex as it was when the preview menu opened; the back key restores it, so browsing
     * there does not change the choice.
     */
    private static byte savedComboIndex;
    /**
     * Value 0..4 cycled by item type 12; a value above unlockedLevel blocks starting a round.
     */
    private static byte selectorIndex;
    /**
     * Mode 3 elapsed time saved by showRoundResult, because timeRemaining is then reused as the
     * result-screen timer; drawHud shows this value instead.
     */
    private static int savedTimer;
    /**
     * In mode 3, how many two-minute marks have passed; advanceStage recomputes minStage and
     * stageLimit from level % 5 + bonusStage each time it rises.
     */
    private static byte bonusStage;
    /**
     * Set by loadStrings, saved as the first record byte, and -1 when none has been chosen.
     */
    private static int languageIndex = -1;
    /**
     * soundOn and hintsOn are both toggled in the menus and kept in the saved record.
     */
    private static boolean soundOn = true;
    private static boolean hintsOn = false;
    /**
     * Unlock progress kept in the record: characters and selector values above it are locked, and
     * a mode 2 run completed at level % 5 equal to it raises it by one.
     */
    private static byte unlockedLevel = 0;
    /**
     * Name written into a new high-score slot. It always has three characters: the menu editor
     * keeps the first in A..Z and the others in a..z, and updateMenu reads exactly three chars.
     */
    private static String playerName = "Aaa";
    /**
     * Six tables of five scores, each sorted high to low: mode 1 uses tables 0 and 1, mode 2 uses
     * 2 and 3, mode 3 uses 4 and 5, the odd one for levels 5..9. These defaults stay until
     * loadHighScores reads a saved record.
     */
    private static int[][] highScores = {
        {5945, 3605, 1400, 320, 185},
        {12120, 5640, 2470, 1180, 370},
        {5945, 3605, 1400, 320, 185},
        {12120, 5640, 2470, 1180, 370},
        {5945, 3605, 1400, 320, 185},
        {12120, 5640, 2470, 1180, 370}
    };
    /**
     * Names matching highScores slot for slot; insertScore and loadHighScores keep both arrays in
     * step.
     */
    private static String[][] highScoreNames = {
        {"Amy", "Ben", "Cal", "Dot", "Eli"}, {"Ben", "Dot", "Amy", "Cal", "Eli"},
        {"Amy", "Ben", "Cal", "Dot", "Eli"}, {"Ben", "Dot", "Amy", "Cal", "Eli"},
        {"Amy", "Ben", "Cal", "Dot", "Eli"}, {"Ben", "Dot", "Amy", "Cal", "Eli"}
    };
    // first pattern index of each pattern group
    private static final int[] patternGroupStart = {0, 1, 4, 7, 12, 17, 21};
    /**
     * Pattern index used for the first step of each stage 0..5, at the start of a round, after a
     * stage's last step and after a miss; stage + 1 reaches index 5.
     */
    private static final int[] stagePatterns = {0, 1, 4, 8, 7, 12};
    // keys of a pattern, then its trigger key at [5] and its length at [6]
    private static final int[][] patterns = {
        {0, 0, 0, 0, 0, 8, 0},
        {1, 0, 0, 0, 0, 8, 1},
        {2, 0, 0, 0, 0, 9, 1},
        {3, 0, 0, 0, 0, 8, 1},
        {2, 3, 0, 0, 0, 8, 2},
        {3, 1, 0, 0, 0, 9, 2},
        {1, 2, 0, 0, 0, 8, 2},
        {1, 2, 3, 0, 0, 8, 3},
        {3, 2, 1, 0, 0, 9, 3},
        {2, 1, 3, 0, 0, 8, 3},
        {4, 1, 1, 0, 0, 9, 3},
        {2, 4, 3, 0, 0, 8, 3},
        {1, 2, 3, 1, 0, 9, 4},
        {1, 3, 1, 2, 0, 9, 4},
        {2, 3, 1, 2, 0, 8, 4},
        {4, 1, 3, 1, 0, 8, 4},
        {2, 1, 4, 3, 0, 9, 4},
        {1, 3, 3, 1, 2, 9, 5},
        {3, 1, 1, 2, 1, 8, 5},
        {4, 1, 3, 1, 4, 9, 5},
        {3, 1, 4, 1, 4, 9, 5}
    };
    /**
     * For each stage, one row per step: [0] meter gain on a hit, [1] meter loss on a miss, [2]
     * pattern group for the next step. Each stage has one more step than the one before (4 up to
     * 8), so stepIndex stays in range when a hit moves up a stage.
     */
    private static final short[][][] stageSteps = {
        { {1, 3, 0, 10}, {2, 3, 1, 20}, {3, 3, 2, 20}, {4, 5, 2, 30}},
        { {2, 5, 1, 15}, {3, 5, 2, 30}, {5, 5, 2, 30}, {6, 9, 3, 45}, {8, 17, 3, 75}},
        { {3, 9, 2, 30}, {6, 9, 3, 90}, {9, 9, 3, 90}, {12, 18, 3, 150}, {15, 33, 4, 150}, {18, 51, 4, 240}},
        { {5, 14, 3, 135}, {9, 14, 3, 135}, {14, 14, 4, 225}, {18, 27, 4, 225}, {23, 50, 4, 360}, {27, 77, 5, 360}, {32, 108, 5, 585}},
        { {6, 18, 3, 300}, {12, 18, 4, 300}, {18, 18, 4, 300}, {24, 36, 4, 480}, {30, 66, 4, 480}, {36, 102, 5, 780}, {42, 144, 5, 780}, {48, 198, 5, 780}}
    };
    /**
     * Mode 3 meter loss on a miss, indexed by the number of pattern keys in the bar: a bar of two
     * keys plus a trigger costs 10, and half of that when the trigger was on time but the keys
     * were wrong.
     */
    private static final int[] timeAttackPenalties = {3, 5, 10, 20, 30, 35};
    /**
     * Points for a hit: row 0 with four beats per bar, row 1 with two, and the column is the
     * number of pattern keys. A hit on a three-key bar at level 7 scores 80.
     */
    private static final int[][] comboScores = {{10, 20, 30, 40, 70, 150}, {20, 35, 60, 80, 140, 350}};
    /**
     * Sequence values are indexes into this array: 1..4 are pattern keys and 7..9 trigger keys,
     * compared with the raw key codes in handleKey.
     */
    private static final int[] keyCodes = {KEY_NUM0, KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5, KEY_NUM6, KEY_NUM7, KEY_NUM8,
            KEY_NUM9};
    /**
     * Keys for the current bar followed by its trigger index as the last element; null before the
     * first bar and once a round ends.
     */
    private static int[] primarySequence;
    /**
     * Optional second lane one stage higher; advanceStage offers it on a stage's last step, after
     * a stage is completed and after a fall when peakStage allows, and leaves it null otherwise.
     */
    private static int[] secondarySequence;
    /**
     * Pattern index to build at the next bar; -1 (from pickRandom or showRoundResult) makes
     * buildSequence return null.
     */
    private static int primaryPattern;
    private static int secondaryPattern;
    /**
     * Number of pattern keys matched so far in the current bar, shared by both lanes; it equals
     * sequence.length - 1 once a lane's keys are complete.
     */
    private static int inputPos;
    /**
     * Which lane the key presses so far fit: 0 both, 1 primary, 2 secondary, -1 neither (the bar
     * is already lost).
     */
    private static int activeLane;
    /**
     * Current height of the beat board in pixels, animated between 26 (one lane) and 47 (two
     * lanes) by updateBeat.
     */
    private static int barHeight;
    /**
     * The prev* fields hold what drawBeatBoard and drawMeter last drew, so each frame repaints
     * only what changed.
     */
    private static int prevBarHeight;
    private static int prevPhase;
    private static int beatTime;
    private static int beat;
    private static int prevHint;
    private static int prevStage;
    private static int prevPattern;
    /**
     * Beats in one bar: 4 for levels 0..4 and 2 for levels 5..9, which halves the time between
     * bars.
     */
    private static int beatsPerBar;
    /**
     * Round phase: 0 awaiting input, 1 hit, 2 miss from a trigger press, 3 on-time trigger with
     * wrong or incomplete keys, 7 countdown before the first bar, 8 round won, 9 round lost or
     * ended. advanceStage reads 0..3 at each bar and resets to 0.
     */
    private static int gameState;
    /**
     * Set by tryStep when a completed pattern's trigger is pressed outside the timing window; this
     * is allowed once per bar, and a second such press is a miss.
     */
    private static boolean stepMatched;
    /**
     * Set when the beat wraps to 0; 250 ms later, after the timing window has closed, updateBeat
     * scores the bar and builds the next one.
     */
    private static boolean sequenceDue;
    /**
     * Set to stageLimit when a stage's steps are all cleared; after a fall, a second lane is
     * offered only while this is above minStage.
     */
    private static int peakStage;
    /**
     * stage ranges from minStage up to stageLimit, and stepIndex is the step inside
     * stageSteps[stage].
     */
    private static int stage;
    private static int stepIndex;
    /**
     * minStage and stageLimit bound the stages for the level; startGame sets them and the mode 3
     * bonus in advanceStage raises them.
     */
    private static int minStage;
    private static int stageLimit;
    /**
     * Frame of winLoseImage shown over the field (0 hit, 1 miss, 2 partial), or -1 for none;
     * feedbackTime counts down 1000 ms before clearing it.
     */
    private static int feedback;
    /**
     * Index into strings drawn over the field, or -1 for none; 120 is not a string index but the
     * countdown marker handled in drawFeedback.
     */
    private static int messageIndex;
    /**
     * Sprite id of the last random event and the row of eventIds it came from; several ids get
     * their own placement and redraw handling in updateEvents.
     */
    private static byte eventId;
    private static byte eventGroup;
    /**
     * Set while certain background events run; it widens paintGame's clip to include the meter
     * column and makes drawMeter redraw the meter frame.
     */
    private static boolean redrawBars;
    private static short feedbackTime;
    /**
     * The meter: currentValue runs from 0 to maxValue and the round is won when it reaches
     * targetValue; prevValue is the value last drawn.
     */
    private static int maxValue;
    private static int targetValue;
    private static int currentValue;
    private static int prevValue;
    /**
     * Meter size and target per level % 5 for modes 0..2; startGame adds mode bonuses to the
     * target and scales both by 3/2 for levels 5..9.
     */
    private static final short[] maxValues = {100, 140, 170, 200, 250};
    private static final short[] targetValues = {50, 90, 120, 150, 180};
    /**
     * Mode 3 meter size, which is also its starting value, per level % 5.
     */
    private static final byte[] timeAttackMaxValues = {100, 90, 85, 80, 80};
    /**
     * Fractions of the climb from the starting value to the target at which the single-dancer
     * screen plays its next animation; computeThresholds turns them into thresholdLevels.
     */
    private static final byte[] thresholdPercents = {10, 25, 50, 75, 100};
    private static short[] thresholdLevels = {0, 0, 0, 0, 0};
    private static byte thresholdIndex;
    /**
     * Freezes play after a threshold crossing until the next key press, which keyPressed consumes
     * to clear it and re-check the thresholds.
     */
    private static boolean waitingForKey;
    private static int score;
    /**
     * Score last drawn by drawHud; -1 makes every digit be drawn.
     */
    private static int prevScore;
    /**
     * High-score slot taken by the last insertScore, or -1; the name screen writes playerName into
     * it.
     */
    private static int selectedSlot;
    /**
     * Round clock in ms: it counts down from 120000 in modes 0..2 and up from 0 in mode 3, and
     * showRoundResult sets it to 4000 to time the result screen.
     */
    private static int timeRemaining;
    private static int prevSeconds;
    /**
     * Keys pressed since the last tick, at most six; keyPressed drops further keys, and each
     * consumer clears keyQueueSize after reading.
     */
    public static int[] keyQueue = new int[6];
    public static int keyQueueSize;
    /**
     * Rectangle used by drawMessage for its box and text; initMenu, updateIntro and the closing
     * path each set their own.
     */
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    /**
     * Vertical text scroll in pixels, 0 or negative, moved one line per key on text screens and in
     * the intro.
     */
    private static int scrollOffset;
    /**
     * Set to 1 by drawMessage when the text was cut off at the bottom of the panel; scrolling down
     * is allowed only then.
     */
    private static int moreText;
    /**
     * Widths in pixels of the left and right soft-key labels (strings 25 and 22) plus 5, measured
     * with charWidths in loadStrings.
     */
    private static int leftLabelWidth;
    private static int rightLabelWidth;
    /**
     * Current intro step; prevIntroStep differs from it on the first tick of each new step, which
     * runs that step's setup in updateIntro.
     */
    private static byte introStep;
    private static byte prevIntroStep;
    /**
     * Index of the intro string being shown; introShowing says whether the message box is up and
     * waiting for a key.
     */
    private static byte introIndex;
    private static boolean introShowing;
    /**
     * Images loaded on demand; endRound drops the ones used only in rounds to free memory.
     */
    private static Image titleImage;
    private static Image menuBgImage;
    private static Image numbersImage;
    private static Image othersImage;
    private static Image winLoseImage;
    private static Image comboImage;
    private static Image triggerImage;
    private static Image ejectImage;
    private static Image ballsImage;
    /**
     * Sprites used by the menus, created in initMenu.
     */
    private static Sprite leftArrow;
    private static Sprite rightArrow;
    private static Sprite characterSprite;
    private static Sprite lockSprite;
    private static Sprite starSprite;
    private static Sprite previewSprite;
    /**
     * Off-screen 132x176 image holding the static background of the current screen; drawBackground
     * copies it, and partial redraws restore regions from it.
     */
    private static Image backBuffer;
    /**
     * During play [0] is the shared dancer and [1] the character, while screen 9 uses only [0].
     * missDancers hold the pair shown after a miss.
     */
    private static Sprite[] dancers = {null, null};
    private static Sprite[] missDancers = {null, null};
    /**
     * Two copies of sprite 44, created when the event group is 2 (mode 1, or mode 2's third round)
     * and started as background events at threshold crossings.
     */
    private static Sprite[] bonusSprites = {null, null};
    private static boolean showHitDancers;
    private static Sprite tutorialArrow;
    /**
     * Event sprites on screen: the background one is painted before the dancers and the foreground
     * one after them.
     */
    private static Sprite foregroundEvent;
    private static Sprite backgroundEvent;
    /**
     * eventSprites are the random events of the current group; crowdSprites are the three reaction
     * sprites of group 0, picked by how close the meter is to the target.
     */
    private static Sprite[] eventSprites;
    private static Sprite[] crowdSprites;
    /**
     * Milliseconds until the next random event, reset to 2000..5999 after each pick.
     */
    private static int eventDelay;
    /**
     * Sprite ids per event group. Row 0 holds the three crowd reactions, and rows 1..4 the random
     * events, which loadRoundSprites reads at group + 1.
     */
    private static byte[][] eventIds = {{38, 39, 40}, {52, 51, 55, 56, 57, 58, 59, 60, 61},
            {52, 47, 48, 49, 50, 51, 55, 56, 57}, {52, 43, 56, 55, 57, 51}, {52, 47, 48, 49, 50, 51, 55, 56, 57}};
    /**
     * Text of the current language, filled by loadStrings; menus, messages and labels refer to it
     * by index.
     */
    private static String[] strings;
    /**
     * String index of the name for each level % 5; the character screen also indexes it by
     * characterIndex.
     */
    private static int[] levelNameIndex = {12, 13, 14, 13, 14};
    /**
     * Maps a position in the language menu to the language index passed to loadStrings.
     */
    private static int[] languageOrder = {0, 1, 2, 4, 3};
    // menu screens: header {type, title, parent, flags}, then the items
    private static short[][][] menus = {
        {{0, 22, 0, 1}, {10, 10, 1, 19, 2, 17, 3, 27, 4, 3, 5, 30, -1}},
        {{1, 10, 0, 2}, {11, 0}, {23, 5, 6, 0}, {23, 34, 7, 0}, {23, 33, 8, 0}},
        {{0, 19, 0, 3}, {10, 1, -6, 5, 10, 34, 9, 33, 11}},
        {{4, 17, 0, 2}, {16}},
        {{7, 27, 0, 2}, {18}, {19, 12}},
        {{3, 3, 0, 2}, {15, 4}},
        {{2, 5, 1, 2}, {11, 0}, {14, 23}, {14, 16}},
        {{2, 34, 1, 2}, {11, 0}, {22, 15}, {13}},
        {{2, 33, 1, 2}, {11, 0}, {13}},
        {{3, 34, 2, 2}, {15, 57}},
        {{3, 5, 2, 2}, {15, 55}},
        {{3, 33, 2, 2}, {15, 56}},
        {{-5, 21, 0, 1}, {10, 8, -5, 9, -5, 11, -5, 32, -5, 20, -5}},
        {{6, 22, 0, 1}, {20}},
        new short[0][],
        {{8, 29, 7, 2}, {25}},
        {{9, 22, 0, 1}, {26, 22, -8}, {26, 30, -1}}
    };
    /**
     * Current menu screen as an index into menus (negative values exist only briefly while an
     * action is taken); scriptCursor is the selected item, or on some screen types a page or
     * letter position.
     */
    private static byte scriptIndex;
    private static byte scriptCursor;
    /**
     * Font width plus one for every character code 32..255; codes below 32 are 99, so a newline
     * exceeds any line width in drawMessage. The array is indexed by char value, so text must stay
     * within 0..255.
     */
    private static byte[] charWidths = new byte[256];
    /**
     * Three frame line colours for each beat phase 0..3 of the beat board.
     */
    private static final int[][] colors = {
        {4947899, 341617, 11070973},
        {16774504, 16774504, 16774504},
        {16747008, 16747008, 16747008},
        {16711680, 16711680, 16711680}
    };

    /**
     * Places score into the high-score table of the current mode and level band. It scans from the
     * top for the first entry strictly below the score, shifts that entry and the ones under it
     * down one slot (dropping the last), writes score and playerName and returns the slot.
     * Example: 1500 in {5945, 3605, 1400, 320, 185} takes slot 2 and leaves {5945, 3605, 1500,
     * 1400, 320}. A score equal to an entry does not pass it, and -1 means no slot.
     */
    private static final int insertScore() {
        int index = 0;
        selectedSlot = -1;
        // Table = 2 * (mode - 1), plus 1 for levels 5..9; mode 0 leaves table 0.
        if (mode == 1) {
            index = 0;
        }
        if (mode == 2) {
            index = 2;
        }
        if (mode == 3) {
            index = 4;
        }
        if (level >= 5) {
            index++;
        }
        for (int i = 0; i < highScores[index].length; i++) {
            if (score > highScores[index][i]) {
                // The shift runs from the bottom up so each entry is copied before it is
                // overwritten.
                for (int j = highScores[index].length - 2; j >= i; j--) {
                    highScores[index][j + 1] = highScores[index][j];
                    highScoreNames[index][j + 1] = highScoreNames[index][j];
                }
                highScores[index][i] = score;
                highScoreNames[index][i] = playerName;
                // Menu 13 is the score screen where the name for the new slot is entered.
                scriptIndex = 13;
                selectedSlot = i;
                return i;
            }
        }
        return -1;
    }

    /**
     * Acts only during play (state 4) and only once; it opens menu 16 on its first item and asks
     * for a full repaint.
     */
    public static final void pauseGame() {
        if (state == 4 && !paused) {
            paused = true;
            needsRedraw = true;
            scriptIndex = 16;
            scriptCursor = 0;
        }
    }

    public static final void resumeGame() {
        paused = false;
        // Outside play there is no clock to restart, so only the flag is cleared.
        if (state != 4) {
            return;
        }
        needsRedraw = true;
        // Restarting the tick clock here keeps the paused time out of the next elapsed value.
        lastTickTime = System.currentTimeMillis();
    }

    /**
     * One play tick: event sprites and feedback timers, then intro or key handling, the clock,
     * dancer animation, phase changes and finally the beat clock. Keys are handled before
     * updateBeat, so a press is judged against the beat time reached in the previous tick.
     */
    private final void updateGame(long elapsed) {
        if (paused) {
            updateMenu(elapsed);
            return;
        }
        // Events keep animating while play is frozen by waitingForKey.
        updateEvents(elapsed);
        if (waitingForKey) {
            return;
        }
        if (mode == 0) {
            updateIntro(elapsed);
            return;
        }
        // Each queued key is judged in arrival order against the current sequences.
        for (int i = 0; i < keyQueueSize; i++) {
            handleKey(keyQueue[i]);
        }
        keyQueueSize = 0;
        // Mode 3 counts up during play; on the result screen it counts down like the others, since
        // timeRemaining then times that screen.
        if (mode == 3 && gameState != 8 && gameState != 9) {
            timeRemaining += elapsed;
        } else {
            timeRemaining -= elapsed;
        }
        dancers[0].update(elapsed);
        if (gameState != 8 && gameState != 9 && subMode != 2) {
            dancers[1].update(elapsed);
            missDancers[0].update(elapsed);
            missDancers[1].update(elapsed);
        }
        // During the countdown the first bar starts once 4250 ms have passed: at 115750 left in
        // modes 1 and 2, or at 4250 elapsed in mode 3. sequenceDue is cleared so no bar is scored
        // at once, and prevHint is set to 2 so the next slot redraw also restores the second slot
        // area.
        if (gameState == 7) {
            if (mode == 3) {
                if (timeRemaining > 4250) {
                    gameState = 0;
                    primarySequence = buildSequence(primaryPattern);
                    sequenceDue = false;
                    prevHint = 2;
                }
            } else if (timeRemaining < 115750) {
                gameState = 0;
                primarySequence = buildSequence(primaryPattern);
                sequenceDue = false;
                prevHint = 2;
            }
        } else if (gameState != 8 && gameState != 9) {
            // Running out of time ends the round; showRoundResult compares the meter with the
            // target.
            if (timeRemaining <= 0) {
                showRoundResult();
            }
        } else if (timeRemaining <= 0) {
            state = 5;
        }
        // updateBeat runs in every phase, including the countdown and result screens; it marks
        // bars as due only when gameState is not 7.
        updateBeat(elapsed);
    }

    /**
     * Repaints the play screen, by default only the region 117 pixels wide from y 57 to 158 where
     * the dancers move; redrawBars widens it to the full width so the meter is covered, and a full
     * redraw takes the whole screen. Layers go back to front: background, background event,
     * dancers, foreground event, HUD, meter, beat board, feedback, then the intro arrows and
     * message or the pause menu.
     */
    private static final void paintGame(Graphics graphics) {
        // needsRedraw is read and cleared first, so a request made during this paint applies to
        // the next one.
        boolean fullRedraw = needsRedraw;
        needsRedraw = false;
        int clipY = 57;
        int clipWidth = 117;
        int clipHeight = 102;
        if (redrawBars) {
            clipWidth = 132;
        }
        if (fullRedraw) {
            clipY = 0;
            clipWidth = 132;
            clipHeight = 176;
        }
        graphics.setClip(0, clipY, clipWidth, clipHeight);
        drawBackground(graphics);
        if (backgroundEvent != null) {
            backgroundEvent.paint(graphics);
        }
        // During play both dancers of the hit pair or the miss pair are drawn; on the result
        // screen and on screen 9 only dancers[0] is drawn.
        if (gameState != 8 && gameState != 9 && subMode != 2) {
            if (showHitDancers) {
                dancers[0].paintClip(graphics, 0, clipY, clipWidth, clipHeight);
                // The clip is set again between the two dancer calls so the second one is limited
                // to the same region.
                graphics.setClip(0, clipY, clipWidth, clipHeight);
                dancers[1].paintClip(graphics, 0, clipY, clipWidth, clipHeight);
            } else {
                missDancers[0].paintClip(graphics, 0, clipY, clipWidth, clipHeight);
                graphics.setClip(0, clipY, clipWidth, clipHeight);
                missDancers[1].paintClip(graphics, 0, clipY, clipWidth, clipHeight);
            }
        } else {
            dancers[0].paintClip(graphics, 0, clipY, clipWidth, clipHeight);
        }
        if (foregroundEvent != null) {
            foregroundEvent.paint(graphics);
        }
        drawHud(graphics, fullRedraw);
        // Meter and board are hidden while play is frozen after a threshold crossing and on the
        // result screen.
        if (!waitingForKey && gameState != 8 && gameState != 9) {
            drawMeter(graphics, fullRedraw);
            drawBeatBoard(graphics, fullRedraw);
        }
        drawFeedback(graphics, fullRedraw);
        // In the intro, tutorial arrows point at parts of the screen depending on introStep, and
        // then the message box and the soft-key labels are drawn over everything; while paused,
        // the pause menu replaces the right label.
        if (mode == 0) {
            if (introStep >= 3 && introStep < 5 || introStep == 13) {
                tutorialArrow.setAnimation(1);
                tutorialArrow.setPosition(91, 52);
                tutorialArrow.paint(graphics);
            }
            if (introStep == 1 || introStep == 9 || introStep == 10 || introStep == 19 || introStep == 20) {
                tutorialArrow.setAnimation(0);
                tutorialArrow.setPosition(89, 50);
                tutorialArrow.paint(graphics);
            }
            if (introStep > 20 && introStep < 25) {
                tutorialArrow.setAnimation(1);
                tutorialArrow.setPosition(113, 106);
                tutorialArrow.paint(graphics);
            }
            if (introStep == 19 || introStep == 20) {
                tutorialArrow.setAnimation(0);
                tutorialArrow.setPosition(77, 72);
                tutorialArrow.paint(graphics);
            }
            if (introShowing) {
                drawMessage(graphics, introIndex, true, false);
            }
            graphics.setClip(0, 0, 132, 176);
            if (introShowing || paused) {
                graphics.setColor(4488390);
                // The left label box is sized by leftLabelWidth and sits lineHeight + 1 pixels
                // above the bottom edge.
                graphics.fillRect(0, 176 - lineHeight - 1, leftLabelWidth, lineHeight + 1);
                graphics.setColor(16777215);
                graphics.drawRect(0, 176 - lineHeight - 2, leftLabelWidth, lineHeight + 2);
                graphics.drawString(" " + strings[25], 0, 176, Graphics.LEFT | Graphics.BOTTOM);
            }
            if (paused) {
                drawMenu(graphics);
                return;
            }
            graphics.setColor(4488390);
            graphics.fillRect(132 - rightLabelWidth, 176 - lineHeight - 1, rightLabelWidth, lineHeight + 1);
            graphics.setColor(16777215);
            graphics.drawRect(132 - rightLabelWidth, 176 - lineHeight - 2, rightLabelWidth, lineHeight + 2);
            graphics.drawString(strings[22], 132, 176, Graphics.RIGHT | Graphics.BOTTOM);
            return;
        }
        // In the other modes only the pause menu and its left label are drawn over the field.
        if (paused) {
            drawMenu(graphics);
            graphics.setColor(4488390);
            graphics.fillRect(0, 176 - lineHeight - 1, leftLabelWidth, lineHeight + 1);
            graphics.setColor(16777215);
            graphics.drawRect(0, 176 - lineHeight - 2, leftLabelWidth, lineHeight + 2);
            graphics.drawString(" " + strings[25], 0, 176, Graphics.LEFT | Graphics.BOTTOM);
        }
    }

    /**
     * Scores the bar that just ended from the gameState left by handleKey and tryStep, and chooses
     * the patterns for the next bar. updateBeat calls it 250 ms into each bar, just before
     * building the sequences. It also moves the meter, the stage and the step, and then starts the
     * matching dancer animations or, on the single-dancer screen, checks the thresholds.
     */
    private static final void advanceStage() {
        if (gameState == 8 || gameState == 9) {
            return;
        }
        // Mode 3 raises the stage window every two minutes while level % 5 + bonusStage is below
        // 4. Example at level 0: at 120000 ms bonusStage becomes 1, giving minStage 1 and
        // stageLimit 3.
        if (mode == 3 && level % 5 + bonusStage < 4 && (bonusStage + 1) * 120000 <= timeRemaining) {
            bonusStage++;
            int newStage = level % 5 + bonusStage;
            minStage = newStage;
            if (minStage > 1) {
                minStage--;
            }
            stageLimit = newStage + 2;
            if (stageLimit > 4) {
                stageLimit = 4;
            }
            if (stage < minStage) {
                stage = minStage;
            }
        }
        // On-time trigger with wrong or incomplete keys: 10 points, feedback frame 2 and half the
        // normal meter loss.
        if (gameState == 3) {
            score += 10;
            feedback = 2;
            feedbackTime = 1000;
            if (mode == 3) {
                // timeAttackPenalties is indexed by sequence length - 1, the number of pattern
                // keys; a one-key bar (length 2) costs 5 / 2 = 2.
                int penalty = timeAttackPenalties[primarySequence.length - 1] / 2;
                currentValue -= penalty;
            } else {
                currentValue -= stageSteps[stage][stepIndex][1] / 2;
            }
            // Only mode 3 ends on an empty meter; the other modes clamp it at 0 and play on.
            if (currentValue <= 0) {
                currentValue = 0;
                if (mode == 3) {
                    gameState = 9;
                    showRoundResult();
                    return;
                }
            }
        } else if (gameState == 1) {
            // Number of pattern keys in the completed lane, used as the comboScores column.
            int length = 0;
            if (mode != 3) {
                switch (activeLane) {
                    case 1:
                        length = primarySequence.length - 1;
                        currentValue += stageSteps[stage][stepIndex][0];
                        break;
                    case 2:
                        length = secondarySequence.length - 1;
                        currentValue += stageSteps[stage + 1][stepIndex][0];
                        break;
                    default:
                        break;
                }
                // In modes 0..2 the effect plays only in mode 2's second round; mode 3 plays it on
                // every hit.
                if (soundOn && mode == 2 && subMode == 1) {
                    Sound.playEffect();
                }
            } else {
                switch (activeLane) {
                    case 1:
                        length = primarySequence.length - 1;
                        break;
                    case 2:
                        length = secondarySequence.length - 1;
                        break;
                    default:
                        break;
                }
                if (soundOn) {
                    Sound.playEffect();
                }
            }
            // Example: a hit on a three-key bar with four beats per bar adds comboScores[0][3] =
            // 40, and a trigger-only bar adds 10.
            int beatFactor = 1;
            if (beatsPerBar == 2) {
                beatFactor = 2;
            }
            score += comboScores[beatFactor - 1][length];
            if (currentValue > maxValue) {
                currentValue = maxValue;
            }
            // After the last step of a stage the next bar restarts the stage at its start pattern.
            // A lane 2 hit moves up one stage first, and a stage that reaches stageLimit is
            // stepped back down, so a second lane is then always offered.
            stepIndex++;
            if (stepIndex >= stageSteps[stage].length) {
                if (activeLane == 2) {
                    stage++;
                }
                // peakStage = stageLimit records that a full stage was cleared, which lets later
                // falls still offer a second lane.
                peakStage = stageLimit;
                stepIndex = 0;
                if (stage == stageLimit) {
                    stage--;
                }
                primaryPattern = stagePatterns[stage];
                if (stage < stageLimit) {
                    secondaryPattern = stagePatterns[stage + 1];
                } else {
                    secondaryPattern = -1;
                }
            } else {
                if (activeLane == 2) {
                    stage++;
                }
                primaryPattern = stageSteps[stage][stepIndex][2];
                primaryPattern = pickRandom(primaryPattern);
                if (stepIndex == stageSteps[stage].length - 1 && stage < stageLimit) {
                    secondaryPattern = stageSteps[stage + 1][stepIndex][2];
                    secondaryPattern = pickRandom(secondaryPattern);
                } else {
                    secondaryPattern = -1;
                }
            }
            feedback = 0;
            feedbackTime = 1000;
        } else {
            if (mode == 3) {
                int penalty = timeAttackPenalties[primarySequence.length - 1];
                currentValue -= penalty;
            } else {
                currentValue -= stageSteps[stage][stepIndex][1];
            }
            if (currentValue <= 0) {
                currentValue = 0;
                if (mode == 3) {
                    gameState = 9;
                    showRoundResult();
                    return;
                }
            }
            if (stage > minStage) {
                stage--;
            }
            stepIndex = 0;
            primaryPattern = stagePatterns[stage];
            // After a fall the second lane uses stage + 1, which is at most 5 and so within
            // stagePatterns.
            if (peakStage > minStage) {
                secondaryPattern = stagePatterns[stage + 1];
            } else {
                secondaryPattern = -1;
            }
            feedback = 1;
            feedbackTime = 1000;
        }
        // Resets the per-bar input state for the next bar; messageIndex -1 also clears the start
        // text left by the countdown.
        gameState = 0;
        inputPos = 0;
        activeLane = 0;
        stepMatched = false;
        messageIndex = -1;
        // Except on screen 9, hit or miss picks which dancer pair is shown and restarts it; screen
        // 9 instead checks the thresholds.
        if (subMode != 2) {
            if (feedback == 0) {
                showHitDancers = true;
                dancers[0].start();
                dancers[1].start();
                return;
            }
            showHitDancers = false;
            missDancers[0].start();
            missDancers[1].start();
            return;
        }
        updateThresholds();
    }

    /**
     * Counts the thresholdLevels entries the meter has passed. Rising, it advances only one level
     * per call, moves dancers[0] to its next animation, starts the bonus sprites and freezes play
     * until a key; keyPressed then calls this method again, which can climb the next level.
     * Falling, it drops straight to the new level. Example with levels {25, 32, 45, 57, 70}: a
     * value of 50 counts 3 levels.
     */
    private static final void updateThresholds() {
        byte index;
        // The loop body is empty: index stops at the first level not below currentValue, or at 5.
        for (index = 0; index < thresholdLevels.length && currentValue > thresholdLevels[index]; index++) {}
        if (index != thresholdIndex) {
            if (index > thresholdIndex) {
                thresholdIndex++;
                dancers[0].nextAnimation();
                // On the last level both bonus sprites are started, [1] first and then [0].
                if (thresholdIndex == thresholdLevels.length) {
                    startBackgroundEvent(bonusSprites[1]);
                }
                startBackgroundEvent(bonusSprites[0]);
                waitingForKey = true;
                needsRedraw = true;
                return;
            }
            thresholdIndex = index;
            dancers[0].setAnimation(thresholdIndex);
            needsRedraw = true;
        }
    }

    /**
     * Splits the climb from the starting meter value to the target by thresholdPercents. Example
     * for mode 1 at level 0: start 20 and target 70 give range 50 and levels 25, 32, 45, 57, 70
     * with integer division. It must run after currentValue and targetValue are set and before
     * play moves the meter.
     */
    private static final void computeThresholds() {
        int range = targetValue - currentValue;
        for (int i = 0; i < thresholdPercents.length; i++) {
            thresholdLevels[i] = (short) (currentValue + thresholdPercents[i] * range / 100);
        }
    }

    // picks a pattern of the group, avoiding the previous pick
    private static final int pickRandom(int group) {
        // Only groups 0..5 are valid, since group + 1 must index patternGroupStart; any other
        // value, including -1, yields -1.
        if (group >= 0 && group <= 5) {
            int start = patternGroupStart[group];
            int offset;
            // nextInt() can be negative, and so can its remainder, so the remainder is folded to a
            // non-negative offset below the group size.
            if ((offset = rng.nextInt() % (patternGroupStart[group + 1] - patternGroupStart[group])) < 0) {
                offset = -offset;
            }
            int pattern = start + offset;
            // A repeat of the last pick moves to the next pattern, wrapping to the group's start.
            // Example: group 2 covers 4..6; if 6 repeats, 7 is the start of group 3, so the pick
            // wraps to 4. Group 0 has one pattern, so it always returns 0.
            if (lastPick == pattern) {
                pattern++;
                if (pattern == patternGroupStart[group + 1]) {
                    pattern = patternGroupStart[group];
                }
            }
            lastPick = pattern;
            return pattern;
        }
        return -1;
    }

    /**
     * Copies a pattern's keys and appends its trigger, giving keys + 1 entries. Example: pattern 5
     * {3, 1, ..., trigger 9, length 2} builds {3, 1, 9}. Out-of-range indexes, including -1 for no
     * pattern, return null so the lane is not shown.
     */
    private static final int[] buildSequence(int pattern) {
        if (pattern >= 0 && pattern < patternGroupStart[6]) {
            int[] sequence = new int[patterns[pattern][6] + 1];
            for (int i = 0; i < sequence.length - 1; i++) {
                sequence[i] = patterns[pattern][i];
            }
            // At level % 5 == 4 the trigger is random among 7, 8 and 9 instead of the pattern's
            // own.
            if (level % 5 == 4) {
                sequence[sequence.length - 1] = rng.nextInt() % 3;
                if (sequence[sequence.length - 1] < 0) {
                    sequence[sequence.length - 1] = -sequence[sequence.length - 1];
                }
                sequence[sequence.length - 1] += 7;
            } else {
                sequence[sequence.length - 1] = patterns[pattern][5];
            }
            return sequence;
        }
        return null;
    }

    /**
     * Ends play: clears the sequences and event sprites, draws screen 28 into the background,
     * decides win or loss and restarts the clock so the loading time is not counted. A win needs
     * the meter at or above target and is not possible in mode 3, which always ends in gameState
     * 9. timeRemaining becomes the 4000 ms result timer that updateGame counts down to state 5.
     */
    private static final void showRoundResult() {
        primaryPattern = -1;
        secondaryPattern = -1;
        primarySequence = null;
        secondarySequence = null;
        if (mode == 3) {
            // Mode 3 keeps its elapsed time here so drawHud can still show it.
            savedTimer = timeRemaining;
        }
        timeRemaining = 4000;
        feedback = -1;
        clearEventSprites();
        // The sprite cache is cleared before the result sprite is created.
        Sprite.clearCache();
        System.gc();
        showScreen(28);
        if (currentValue >= targetValue && mode != 3) {
            gameState = 8;
            messageIndex = 60;
            dancers[0] = Sprite.create(29);
            if (soundOn) {
                if (mode == 2 && subMode == 1) {
                    Sound.play((byte) 0);
                }
                Sound.playEffect();
            }
        } else {
            gameState = 9;
            messageIndex = 6;
            dancers[0] = Sprite.create(30);
        }
        dancers[0].start();
        needsRedraw = true;
        lastTickTime = System.currentTimeMillis();
    }

    /**
     * Sets up a round from mode, subMode, level, characterIndex and comboIndex: draws the
     * background screen, creates the dancers, loads event sprites and images, then sets the clock,
     * meter, stage window and countdown. Each setLoadProgress call between steps repaints the
     * loading bar. The round begins in gameState 7 with messageIndex 120, so updateGame and
     * drawFeedback run the countdown first.
     */
    private final void startGame() {
        Sprite.clearCache();
        System.gc();
        setLoadProgress(-1);
        try {
            Thread.sleep(200L);
        } catch (Exception exception) {}
        setLoadProgress(10);
        // The intro always starts with character 0 at level 0; prevIntroStep -1 makes updateIntro
        // run the setup of step 0.
        if (mode == 0) {
            characterIndex = 0;
            selectorIndex = 0;
            level = 0;
            prevIntroStep = -1;
        }
        // Background screen id: 0 or 19 for two-dancer rounds, 9 for the single-dancer screen used
        // by mode 1 and mode 2's third round.
        int screen = 0;
        switch (mode) {
            case 0:
                screen = 0;
                subMode = 0;
                break;
            case 1:
                screen = 9;
                subMode = 2;
                break;
            case 2:
                switch (subMode) {
                    case 0:
                        screen = 0;
                        break;
                    case 1:
                        screen = 19;
                        break;
                    case 2:
                        screen = 9;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                screen = 19;
                subMode = 1;
                break;
            default:
                break;
        }
        showScreen(screen);
        Sprite.clearCache();
        System.gc();
        int character;
        if ((character = characterIndex) > 2) {
            character -= 2;
        }
        int spritesPerCharacter = 2;
        if (screen == 9) {
            spritesPerCharacter = 3;
        }
        // Sprite ids follow a fixed layout per screen. screen + 1 is the shared dancer, and screen
        // + 3 + character * 2 + comboIndex is the character's, with its miss version one above.
        // Characters 3 and 4 reuse the sprites of 1 and 2. For screen 0, characterIndex 1 and
        // comboIndex 2, dancers[1] is sprite 7 and missDancers[1] is sprite 8.
        int dancerIndex = 3 + character * spritesPerCharacter + comboIndex;
        // Screen 9 uses sprite 10 + character * 3 + comboIndex, the same id the preview menu
        // shows, and subMode 2 marks the single-dancer layout for drawing and scoring.
        if (screen == 9) {
            dancerIndex -= 3;
            dancers[0] = Sprite.create(screen + 1 + dancerIndex);
            dancers[0].prepare();
            dancers[0].setPosition(15, 0);
            subMode = 2;
        } else {
            dancers[0] = Sprite.create(screen + 1);
            dancers[1] = Sprite.create(screen + dancerIndex);
            missDancers[0] = Sprite.create(screen + 1 + 1);
            missDancers[1] = Sprite.create(screen + dancerIndex + 1);
            dancers[0].prepare();
            dancers[1].prepare();
            missDancers[0].prepare();
            missDancers[1].prepare();
        }
        if (mode == 0) {
            tutorialArrow = Sprite.create(32);
        }
        // showHitDancers starts true, so the hit pair is visible first.
        showHitDancers = true;
        waitingForKey = false;
        loadRoundSprites();
        setLoadProgress(10);
        loadImages();
        setLoadProgress(10);
        paused = false;
        barHeight = 26;
        inputPos = 0;
        activeLane = 1;
        // Mode 3 counts elapsed time up from 0; the other modes count down from two minutes.
        if (mode == 3) {
            timeRemaining = 0;
        } else {
            timeRemaining = 120000;
        }
        // Mode 2 keeps its score through rounds 1 and 2 of a run.
        if (mode != 2 || subMode == 0) {
            score = 0;
        }
        feedback = -1;
        setLoadProgress(10);
        // Example: mode 2, level 6, round 1: level % 5 = 1 gives max 140, target 90 and start 30;
        // round 1 adds 10 to the target, and level 6 scales max to 210 and target to 150.
        maxValue = maxValues[level % 5];
        targetValue = targetValues[level % 5];
        currentValue = 20 + 10 * (level % 5);
        setLoadProgress(10);
        if (mode == 2) {
            targetValue += 10 * subMode;
        }
        if (mode == 1) {
            targetValue += 20;
        }
        if (level >= 5) {
            maxValue = maxValue * 3 / 2;
            targetValue = targetValue * 3 / 2;
        }
        // The single-dancer screen needs its thresholds computed from the start value and the
        // final target.
        if (screen == 9) {
            computeThresholds();
            thresholdIndex = 0;
            waitingForKey = false;
        }
        // Mode 3 starts with a full meter of timeAttackMaxValues, which misses drain toward 0.
        if (mode == 3) {
            maxValue = timeAttackMaxValues[level % 5];
            currentValue = maxValue;
        }
        // Stage window from level % 5: minStage is that value, minus one when above 1, and
        // stageLimit is that value + 2, capped at 4. Level 0 gives 0..2 and level 3 gives 2..4.
        bonusStage = 0;
        minStage = level % 5;
        if (minStage > 1) {
            minStage--;
        }
        stageLimit = level % 5 + 2;
        if (stageLimit > 4) {
            stageLimit = 4;
        }
        if (level >= 5) {
            beatsPerBar = 2;
        } else {
            beatsPerBar = 4;
        }
        thresholdIndex = 0;
        setLoadProgress(10);
        beat = 0;
        stage = minStage;
        stepIndex = 0;
        peakStage = stage;
        primaryPattern = stagePatterns[stage];
        secondaryPattern = -1;
        prevPattern = primaryPattern;
        primarySequence = null;
        secondarySequence = null;
        sequenceDue = false;
        stepMatched = false;
        // gameState 7 holds the countdown, and messageIndex 120 makes drawFeedback show 3, 2, 1
        // before the start text.
        gameState = 7;
        setLoadProgress(10);
        setLoadProgress(10);
        messageIndex = 120;
        if (screen == 19) {
            Sound.play((byte) 0);
        } else {
            Sound.play((byte) 0);
        }
        System.gc();
    }

    /**
     * Tears down a round and picks the next menu: frees round images and sprites, stops sound and
     * returns to state 1, which rebuilds the menu on the next tick. Mode 0 goes to menu 2. In mode
     * 2 a win starts the next round at once through state 3, the third win records the score and
     * opens menu 13, and a loss returns to menu 1. Mode 1 tries insertScore after a win and mode 3
     * after every round.
     */
    private final void endRound() {
        userPaused = false;
        waitingForKey = false;
        numbersImage = null;
        comboImage = null;
        triggerImage = null;
        winLoseImage = null;
        ejectImage = null;
        ballsImage = null;
        Sound.stop();
        Sound.release();
        dancers[0].prepare();
        if (dancers[1] != null) {
            dancers[1].prepare();
        }
        if (missDancers[0] != null) {
            missDancers[0].prepare();
        }
        if (missDancers[1] != null) {
            missDancers[1].prepare();
        }
        dancers[0] = null;
        dancers[1] = null;
        missDancers[0] = null;
        missDancers[1] = null;
        tutorialArrow = null;
        Sprite.clearCache();
        System.gc();
        state = 1;
        scriptCursor = 1;
        scriptIndex = 1;
        if (mode == 0) {
            scriptIndex = 2;
            scriptCursor = 0;
            return;
        }
        // A mode 2 run continues only on a win; subMode counts the wins up to 3.
        if (mode == 2) {
            if (gameState == 8) {
                subMode++;
                if (subMode == 3) {
                    insertScore();
                    scriptIndex = 13;
                    subMode = 0;
                    scriptCursor = 0;
                    return;
                }
                state = 3;
                return;
            }
            subMode = 0;
            scriptIndex = 1;
            return;
        }
        // When no slot is taken the menu stays at 1 with the cursor on its first button.
        if (gameState != 8 && mode != 3) {
            scriptIndex = 1;
        } else if (insertScore() != -1) {
            scriptIndex = 13;
            scriptCursor = 0;
        }
    }

    /**
     * Draws a screen background into backBuffer. A screen id of 0 or more paints that background
     * sprite, -1 paints the title image on white, and -2 and -3 paint the tiled menu image, where
     * -2 also paints the bottom strip.
     */
    private static final void showScreen(int screen) {
        Graphics graphics = backBuffer.getGraphics();
        graphics.setClip(0, 0, 132, 176);
        if (screen >= 0) {
            Sprite background = Sprite.create(screen);
            background.paint(graphics);
            return;
        }
        if (screen == -1) {
            if (titleImage == null) {
                try {
                    titleImage = Image.createImage("/TITLE.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 132, 176);
            // With lineHeight 14 the bottom 38 pixels are reserved, leaving 138; (138 - 150) / 2
            // is -6, so the test 144 < 138 fails and the title is drawn with its bottom at 136.
            if (176 - (lineHeight + 2 + 20 + 2) - (176 - (lineHeight + 2 + 20 + 2) - 150) / 2 < 176 - (lineHeight + 2 + 20 + 2)) {
                graphics.drawImage(titleImage, 66, 176 - (lineHeight + 2 + 20 + 2) - (176 - (lineHeight + 2 + 20 + 2) - 150) / 2, Graphics.HCENTER | Graphics.BOTTOM);
                return;
            }
            graphics.drawImage(titleImage, 66, 176 - (lineHeight + 2 + 20 + 2) - 2, Graphics.HCENTER | Graphics.BOTTOM);
            return;
        }
        if (menuBgImage == null) {
            try {
                menuBgImage = Image.createImage("/menubg.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        int height = menuBgImage.getHeight();
        int width = menuBgImage.getWidth();
        // Tiles the image across the screen; the image is then dropped, so every call loads it
        // again.
        for (int x = 0; x < 132; x += width) {
            for (int y = 0; y < 176; y += height) {
                graphics.drawImage(menuBgImage, x, y, Graphics.LEFT | Graphics.TOP);
            }
        }
        menuBgImage = null;
        if (screen != -3) {
            graphics.setColor(341617);
            graphics.fillRect(0, 176 - (lineHeight + 2), 132, lineHeight + 2);
        }
    }

    /**
     * Copies backBuffer to the screen through the current clip; every partial redraw uses this to
     * restore what was under moving parts.
     */
    private static final void drawBackground(Graphics graphics) {
        graphics.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Buffers a key for the next tick, ignoring keys in states 0, 1, 3 and 5 and during round
     * setup. During play, key -1 (outside the intro) or -4 (in the intro) pauses instead. While
     * play is frozen after a threshold crossing, the key only unfreezes it.
     */
    public final void keyPressed(int keyCode) {
        if (state != 0 && state != 1 && state != 3 && state != 5 && !transitioning) {
            if (keyCode == -1 && state == 4 && !paused && mode != 0) {
                pauseGame();
                userPaused = true;
                waitingForKey = false;
                return;
            }
            if (keyCode == -4 && state == 4 && !paused && mode == 0) {
                pauseGame();
                userPaused = true;
                waitingForKey = false;
                return;
            }
            if (waitingForKey) {
                waitingForKey = false;
                needsRedraw = true;
                // Checking thresholds again here lets a meter that passed several levels at once
                // climb the next one, freezing again.
                updateThresholds();
                return;
            }
            // Keys beyond six per tick are dropped.
            if (keyQueueSize < 6) {
                keyQueue[keyQueueSize] = keyCode;
                keyQueueSize++;
            }
        }
    }

    /**
     * Pattern keys 1..4 move inputPos along the sequences; trigger keys 7..9 go to tryStep, first
     * for lane 1 and, unless that lane took the press, then for lane 2.
     */
    private static final void handleKey(int keyCode) {
        if (primarySequence == null && secondarySequence == null) {
            return;
        }
        // Once activeLane is -1 the bar is lost and further pattern keys are ignored.
        if (activeLane != -1) {
            for (int i = 1; i <= 4; i++) {
                if (keyCode == keyCodes[i]) {
                    // While lane 1 or both lanes are possible, the key must match the next primary
                    // key; on a mismatch with both open play switches to lane 2, otherwise the bar
                    // is lost.
                    if (activeLane != 2) {
                        if (keyCodes[primarySequence[inputPos]] == keyCode) {
                            inputPos++;
                        } else {
                            if (activeLane != 0 || secondarySequence == null) {
                                activeLane = -1;
                                return;
                            }
                            activeLane = 2;
                        }
                    }
                    // Checking lane 2: when both lanes were open, the primary match already raised
                    // inputPos, so the secondary key is at inputPos - 1. A mismatch there narrows
                    // to lane 1, and on lane 2 alone it loses the bar. Example: primary {2, 3, 8}
                    // and secondary {2, 1, 3, 8}: key 2 fits both, then key 1 fails primary and
                    // fits secondary, leaving lane 2 with inputPos 2.
                    if (activeLane != 1 && secondarySequence != null) {
                        int pos = inputPos;
                        if (activeLane == 0) {
                            pos--;
                        }
                        if (keyCodes[secondarySequence[pos]] != keyCode) {
                            if (activeLane == 0) {
                                activeLane = 1;
                                return;
                            }
                            activeLane = -1;
                            return;
                        }
                        // Only on lane 2 alone does inputPos move here; with both open the primary
                        // match moved it.
                        if (activeLane == 2) {
                            inputPos++;
                        }
                        if (inputPos == secondarySequence.length - 1) {
                            return;
                        }
                    }
                    return;
                }
            }
        }
        // A trigger is tried on lane 1 first, and a false result lets lane 2 try it.
        for (int i = 7; i <= 9; i++) {
            if (keyCode == keyCodes[i]) {
                if (!tryStep(1, primarySequence, i)) {
                    tryStep(2, secondarySequence, i);
                }
                return;
            }
        }
    }

    /**
     * Judges a trigger press for one lane. The window is the first 250 ms of beat 0 or the last
     * 250 ms of the last beat, when drawBeatBoard shows hint 2 or 1. On time with all keys matched
     * and the lane open it is a hit (gameState 1); otherwise on time it is partial (3) unless the
     * keys had committed to the other lane. Off time after a completed pattern the first press is
     * forgiven through stepMatched, and other off-time presses are misses (2). Returns true only
     * when this lane took the press.
     */
    private static final boolean tryStep(int lane, int[] sequence, int keyIndex) {
        // A key that is not this lane's trigger leaves the state unchanged.
        if (sequence != null && keyIndex == sequence[sequence.length - 1]) {
            if (beat == 0 && beatTime < 250 || beat == beatsPerBar - 1 && beatTime > 750) {
                // A bad press earlier in the bar turns an on-time trigger into a partial rather
                // than a hit.
                if (gameState == 2) {
                    gameState = 3;
                    activeLane = -1;
                } else {
                    if (inputPos == sequence.length - 1 && (activeLane == 0 || activeLane == lane)) {
                        gameState = 1;
                        activeLane = lane;
                        return true;
                    }
                    // lane % 2 + 1 is the other lane: 2 for lane 1 and 1 for lane 2.
                    if (activeLane != lane % 2 + 1) {
                        gameState = 3;
                        if (lane == 2) {
                            activeLane = -1;
                        }
                    } else if (lane == 2) {
                        gameState = 2;
                        activeLane = -1;
                    }
                }
            } else if (inputPos < sequence.length - 1 && activeLane != -1) {
                gameState = 2;
                activeLane = -1;
            } else if (activeLane != lane && activeLane != 0) {
                if (lane == 1 && secondarySequence != null && keyIndex == secondarySequence[secondarySequence.length - 1]) {
                    return false;
                }
                gameState = 2;
                activeLane = -1;
            } else {
                if (!stepMatched) {
                    stepMatched = true;
                    activeLane = lane;
                    gameState = 0;
                    return true;
                }
                gameState = 2;
                activeLane = -1;
            }
        }
        return false;
    }

    /**
     * Loads the play images that are still null; endRound clears most of them, so each round
     * reloads those. An IOException stops the loads that follow it.
     */
    private final void loadImages() {
        try {
            if (othersImage == null) {
                othersImage = Image.createImage("/OTHERS.png");
            }
            if (triggerImage == null) {
                triggerImage = Image.createImage("/TRIGGER.png");
            }
            if (numbersImage == null) {
                numbersImage = Image.createImage("/NUMBERS.png");
            }
            setLoadProgress(10);
            if (comboImage == null) {
                comboImage = Image.createImage("/COMBO.png");
            }
            setLoadProgress(10);
            if (winLoseImage == null) {
                winLoseImage = Image.createImage("/WINLOSE.png");
            }
            if (ejectImage == null) {
                ejectImage = Image.createImage("/eject.png");
            }
            if (ballsImage == null) {
                ballsImage = Image.createImage("/balls.png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Advances the beat clock by elapsed ms: every 1000 ms the beat moves on, wrapping at
     * beatsPerBar, and a wrap to 0 marks a new bar except during the countdown. At 250 ms into
     * that bar, once the trigger window around the bar line has closed, advanceStage scores the
     * old bar and the next sequences are built, in that order because advanceStage picks the
     * patterns being built.
     */
    private static final void updateBeat(long elapsed) {
        beatTime += elapsed;
        if (beatTime >= 1000) {
            // Subtracting 1000 keeps the remainder, so beat timing stays aligned across ticks of
            // uneven length.
            beatTime -= 1000;
            beat++;
            beat %= beatsPerBar;
            if (beat == 0 && gameState != 7) {
                sequenceDue = true;
            }
        }
        if (sequenceDue && beatTime >= 250) {
            advanceStage();
            primarySequence = buildSequence(primaryPattern);
            secondarySequence = buildSequence(secondaryPattern);
            sequenceDue = false;
        }
        // the board grows while a second sequence is shown and shrinks back afterwards
        if (secondarySequence == null && barHeight > 26) {
            // The board moves 21 pixels per 200 ms, so the change between 26 and 47 takes about
            // 200 ms; a 50 ms tick moves it 5 pixels.
            barHeight = (int) (barHeight - 21L * elapsed / 200L);
            if (barHeight < 26) {
                barHeight = 26;
                // The early return happens only on the tick the board has just shrunk to its rest
                // height.
                return;
            }
        } else if (secondarySequence != null && barHeight < 47) {
            barHeight = (int) (barHeight + 21L * elapsed / 200L);
            if (barHeight > 47) {
                barHeight = 47;
            }
        }
    }

    /**
     * Draws the vertical meter at the right edge, 67 pixels tall from y 72. The frame is drawn
     * only on a full redraw or with redrawBars, and the fill whenever the value changed. In modes
     * other than 3 the target line and the image below the meter are drawn on every frame.
     */
    private static final void drawMeter(Graphics graphics, boolean full) {
        boolean redraw = full | redrawBars;
        redrawBars = false;
        if (redraw || currentValue != prevValue) {
            if (redraw) {
                graphics.setColor(12644);
                graphics.drawLine(118, 72, 118, 139);
                graphics.drawLine(128, 72, 128, 139);
                graphics.setColor(4488390);
                graphics.fillRect(119, 72, 2, 67);
                graphics.fillRect(126, 72, 2, 67);
            }
            // Example: value 45 with max 100 fills 30 pixels from the bottom and leaves 37 empty
            // above.
            int filled = 67 * currentValue / maxValue;
            int empty = 67 - filled;
            graphics.setColor(92);
            graphics.fillRect(121, 72, 3, empty);
            graphics.setColor(3092407);
            graphics.fillRect(124, 72, 2, empty);
            graphics.setColor(16699731);
            graphics.fillRect(121, 72 + empty, 2, filled);
            graphics.setColor(14982427);
            graphics.fillRect(123, 72 + empty, 3, filled);
            graphics.setClip(118, 68, 11, 5);
            graphics.drawImage(othersImage, 118, 60, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(118, 138, 11, 5);
            graphics.drawImage(othersImage, 118, 125, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(0, 0, 132, 176);
            prevValue = currentValue;
        }
        if (mode != 3) {
            // Target line offset from the top: with max 100 and target 70 it sits 20 pixels down,
            // at y 92.
            int targetY = 67 * (maxValue - targetValue) / maxValue;
            graphics.setColor(12644);
            graphics.drawLine(116, 72 + targetY, 130, 72 + targetY);
            graphics.drawLine(116, 76 + targetY, 130, 76 + targetY);
            graphics.setColor(16777215);
            graphics.fillRect(116, 73 + targetY, 15, 2);
            graphics.setColor(10987431);
            graphics.drawLine(116, 75 + targetY, 130, 75 + targetY);
            graphics.setClip(115, 72 + targetY, 2, 5);
            graphics.drawImage(othersImage, 104, 72 + targetY - 11, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(131, 72 + targetY, 1, 5);
            graphics.drawImage(othersImage, 118, 72 + targetY - 11, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(103, 132, 41, 21);
            graphics.drawImage(ballsImage, 103, 132, Graphics.LEFT | Graphics.TOP);
        }
        graphics.setClip(0, 0, 132, 176);
    }

    /**
     * Draws the bottom status strip: the frame and borders on a full redraw, then the score and
     * the clock digit by digit, drawing only digits that differ from what was last shown.
     */
    private static final void drawHud(Graphics graphics, boolean full) {
        // hudDirty turns this into a full HUD redraw; when the frame itself is not full, the strip
        // background is first restored from backBuffer.
        if (hudDirty) {
            if (!full) {
                graphics.setClip(0, 159, 132, 17);
                drawBackground(graphics);
            }
            full = true;
            hudDirty = false;
        }
        if (full) {
            graphics.setClip(0, 0, 132, 176);
            if (subMode == 2 || subMode == 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 159, 132, 17);
            }
            if (mode != 0) {
                graphics.drawImage(ejectImage, 0, 161, Graphics.LEFT | Graphics.TOP);
            }
            graphics.setColor(2125711);
            graphics.fillRect(23, 160, 48, 14);
            graphics.fillRect(75, 160, 55, 14);
            graphics.setColor(1922412);
            graphics.drawLine(24, 159, 69, 159);
            graphics.drawLine(24, 174, 69, 174);
            graphics.drawLine(22, 161, 22, 172);
            graphics.drawLine(71, 161, 71, 172);
            graphics.drawLine(76, 159, 128, 159);
            graphics.drawLine(76, 174, 128, 174);
            graphics.drawLine(74, 161, 74, 172);
            graphics.drawLine(130, 161, 130, 172);
            graphics.setClip(23, 160, 2, 2);
            graphics.drawImage(othersImage, 12, 153, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(69, 160, 2, 2);
            graphics.drawImage(othersImage, 56, 153, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(23, 172, 2, 2);
            graphics.drawImage(othersImage, 12, 163, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(69, 172, 2, 2);
            graphics.drawImage(othersImage, 56, 163, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(75, 160, 2, 2);
            graphics.drawImage(othersImage, 64, 153, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(128, 160, 2, 2);
            graphics.drawImage(othersImage, 115, 153, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(75, 172, 2, 2);
            graphics.drawImage(othersImage, 64, 163, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(128, 172, 2, 2);
            graphics.drawImage(othersImage, 115, 163, Graphics.LEFT | Graphics.TOP);
            // -1 makes every score and clock digit be drawn below.
            prevScore = -1;
            prevSeconds = -1;
        }
        if (score != prevScore) {
            int column = 1;
            int oldScore = prevScore;
            prevScore = score;
            // A zero score draws a single 0 at x 116.
            if (score == 0) {
                drawDigit(graphics, 116, 0, 24, full);
                prevScore = 0;
                oldScore /= 10;
                column++;
            } else {
                // only the digits that changed are redrawn; score is restored afterwards
                while (score > 0) {
                    // Digits are compared right to left; score itself is divided down in the loop
                    // and restored from prevScore afterwards. Example: going from 1390 to 1400
                    // redraws only the tens and hundreds, at x 105 and 94.
                    int oldDigit = oldScore % 10;
                    int digit = score % 10;
                    // When the old value has run out of digits, -1 makes the new leading digit be
                    // drawn.
                    if (oldScore == 0 && score > 0) {
                        oldDigit = -1;
                    }
                    if (oldDigit != digit || full) {
                        drawDigit(graphics, 127 - 11 * column, digit, 24, full);
                    }
                    score /= 10;
                    oldScore /= 10;
                    column++;
                }
            }
            if (!full && oldScore > 0) {
                graphics.setClip(0, 0, 132, 176);
                for (; oldScore > 0; oldScore /= 10) {
                    int left = 24 - 11 * column;
                    column++;
                    graphics.fillRect(left, 161, 11, 12);
                }
            }
            score = prevScore;
        }
        // On the result screen the clock shows mode 3's saved time, or zero in the other modes.
        int seconds = timeRemaining / 1000;
        if (gameState == 8 || gameState == 9) {
            if (mode == 3) {
                seconds = savedTimer / 1000;
            } else {
                seconds = 0;
            }
        }
        // The clock is split into seconds % 10, tens of seconds % 6, minutes % 10 and tens of
        // minutes. Example: 125 s draws 0, 2, 0, 5 at x 24, 35, 47, 58. prevSeconds is split the
        // same way, and a quotient of 0 becomes -1 so the higher digits are still drawn after a
        // full redraw set prevSeconds to -1.
        if (seconds != prevSeconds) {
            if (seconds % 10 != prevSeconds % 10) {
                drawDigit(graphics, 58, seconds % 10, 24, full);
            }
            int tens = seconds / 10;
            prevSeconds /= 10;
            if (prevSeconds == 0) {
                prevSeconds = -1;
            }
            if (tens % 6 != prevSeconds % 6) {
                drawDigit(graphics, 47, tens % 6, 24, full);
            }
            int minutes = tens / 6;
            prevSeconds /= 6;
            if (prevSeconds == 0) {
                prevSeconds = -1;
            }
            if (minutes % 10 != prevSeconds % 10) {
                drawDigit(graphics, 35, minutes % 10, 24, full);
            }
            int tenMinutes = minutes / 10;
            prevSeconds /= 10;
            if (prevSeconds == 0) {
                prevSeconds = -1;
            }
            if (tenMinutes % 10 != prevSeconds % 10) {
                drawDigit(graphics, 24, tenMinutes % 10, 24, full);
            }
            prevSeconds = timeRemaining / 1000;
        }
        // blinking colon
        if (timeRemaining % 1000 > 500) {
            graphics.setColor(7716829);
        } else {
            graphics.setColor(2125711);
        }
        graphics.setClip(0, 0, 132, 176);
        graphics.drawLine(46, 164, 46, 164);
        graphics.drawLine(46, 169, 46, 169);
    }

    /**
     * Draws one 11x12 digit from numbersImage, where digit n starts n * 11 pixels in and row
     * selects the image row; the clip exposes only that cell. Unless transparent, the cell is
     * first filled with the strip colour.
     */
    private static final void drawDigit(Graphics graphics, int x, int digit, int row, boolean transparent) {
        graphics.setClip(x, 161, 11, 12);
        if (!transparent) {
            graphics.setColor(2125711);
            graphics.fillRect(x, 161, 11, 12);
        }
        graphics.drawImage(numbersImage, x - digit * 11, 161 - row, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws a trigger slot: hints 0, 1 and 2 select frames 17, 27 and 35 pixels wide, which start
     * at 0, 17 and 44 in triggerImage and are centred on x by widening the clip. Each frame has
     * its own background colour under the key digit, which is left out while the bar is a hit or
     * when there is no sequence (-1).
     */
    private static final void drawSlot(Graphics graphics, int x, int y, int hint, int key) {
        int background = 4488390;
        switch (hint) {
            case 0:
                graphics.setClip(x, y, 17, 34);
                graphics.drawImage(triggerImage, x, y, Graphics.LEFT | Graphics.TOP);
                break;
            case 1:
                graphics.setClip(x - 6, y, 27, 34);
                graphics.drawImage(triggerImage, x - 6 - 17, y, Graphics.LEFT | Graphics.TOP);
                background = 12048585;
                break;
            case 2:
                graphics.setClip(x - 10, y, 35, 34);
                graphics.drawImage(triggerImage, x - 10 - 17 - 27, y, Graphics.LEFT | Graphics.TOP);
                background = 16186855;
                break;
            default:
                break;
        }
        if (gameState != 1 && key != -1) {
            drawDigitBox(graphics, x + 3, y + 12, key, 0, background, false);
        }
    }

    /**
     * Works like drawDigit but at any position and with a chosen background colour.
     */
    private static final void drawDigitBox(Graphics graphics, int x, int y, int digit, int row, int background, boolean transparent) {
        graphics.setClip(x, y, 11, 12);
        if (!transparent) {
            graphics.setColor(background);
            graphics.fillRect(x, y, 11, 12);
        }
        graphics.drawImage(numbersImage, x - digit * 11, y - row, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws the beat board at the top left: frame, trigger slots, stage markers and each lane's
     * key digits. The frame is redrawn on a full redraw or when the board height or beat phase
     * changed, and every other part when its own value changed.
     */
    private static final void drawBeatBoard(Graphics graphics, boolean full) {
        boolean frameDirty = full;
        boolean hintDirty = full;
        int phase = 0;
        int height;
        if ((height = barHeight) != prevBarHeight) {
            frameDirty = true;
            // When the board shrinks, the strip it leaves below is first restored from backBuffer.
            if (height < prevBarHeight && !full) {
                graphics.setClip(2, height - 29, 71, prevBarHeight - height + 5);
                drawBackground(graphics);
                graphics.setClip(0, 0, 132, 176);
            }
            prevBarHeight = height;
            if (height == 26 || height == 47) {
                hintDirty = true;
            }
        }
        // phase is the beat number during the first 250 ms of each beat and 0 otherwise, so the
        // frame colours change on each beat; colors has one row for each beat 0..3.
        if (beatTime < 250) {
            phase = beat;
        }
        if (phase != prevPhase) {
            prevPhase = phase;
            frameDirty = true;
        }
        boolean stagesDirty = frameDirty;
        if (frameDirty) {
            graphics.setClip(5, 4, 65, height);
            graphics.setColor(4488390);
            graphics.fillRect(5, 4, 65, height);
            graphics.setClip(2, 1, 5, 5);
            graphics.drawImage(comboImage, 2 - 10 * phase, 1, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(68, 1, 5, 5);
            graphics.drawImage(comboImage, 68 - 10 * phase - 5, 1, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(2, -1 + height, 5, 5);
            graphics.drawImage(comboImage, 2 - 10 * phase, -6 + height, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(68, -1 + height, 5, 5);
            graphics.drawImage(comboImage, 68 - 10 * phase - 5, 2 + height - 3 - 5, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(0, 0, 132, 176);
            graphics.setColor(colors[phase][2]);
            graphics.drawLine(7, 3, 67, 3);
            graphics.drawLine(7, 4 + height - 3, 67, 4 + height - 3);
            graphics.drawLine(4, 6, 4, 4 + height - 6);
            graphics.drawLine(70, 6, 70, 4 + height - 6);
            graphics.setColor(colors[phase][1]);
            graphics.drawLine(6, 2, 68, 2);
            graphics.drawLine(6, 4 + height - 2, 68, 4 + height - 2);
            graphics.drawLine(3, 5, 3, 4 + height - 4);
            graphics.drawLine(71, 5, 71, 4 + height - 4);
            graphics.setColor(colors[phase][0]);
            graphics.drawLine(6, 1, 68, 1);
            graphics.drawLine(6, 4 + height - 1, 68, 4 + height - 1);
            graphics.drawLine(2, 5, 2, 4 + height - 4);
            graphics.drawLine(72, 5, 72, 4 + height - 4);
            graphics.setClip(60, 5, 9, 8);
            graphics.drawImage(othersImage, 60, 5, Graphics.LEFT | Graphics.TOP);
        }
        // hint follows tryStep's timing window: 2 in the first 250 ms of a bar, 1 in the last 250
        // ms of the bar before.
        int hint = 0;
        if (beatTime < 250 && beat == 0) {
            hint = 2;
        } else if (beatTime > 750 && beat == beatsPerBar - 1) {
            hint = 1;
        }
        // During a hit the slots are redrawn every frame, and drawSlot then leaves out the key
        // digit.
        if (hint != prevHint || hintDirty || gameState == 1) {
            // Hint 2's frame is 35 pixels tall and overlaps the second slot, so leaving it
            // restores both slot areas.
            if (prevHint == 2) {
                if (!full) {
                    graphics.setClip(79, 2, 35, 34);
                    drawBackground(graphics);
                    graphics.setClip(79, 23, 35, 34);
                    drawBackground(graphics);
                }
            } else if ((secondarySequence == null || height == 26) && !full) {
                graphics.setClip(79, 23, 35, 34);
                drawBackground(graphics);
            }
            int key = -1;
            if (primarySequence != null) {
                key = primarySequence[primarySequence.length - 1];
            }
            drawSlot(graphics, 89, 2, hint, key);
            if (height == 47) {
                int secondKey = -1;
                if (secondarySequence != null) {
                    secondKey = secondarySequence[secondarySequence.length - 1];
                }
                drawSlot(graphics, 89, 23, hint, secondKey);
            }
            prevHint = hint;
        }
        if (stage != prevStage) {
            stagesDirty = true;
        }
        if (primarySequence == null) {
            stagesDirty = false;
            prevStage = -1;
        }
        if (stagesDirty) {
            if (!frameDirty) {
                graphics.setColor(4488390);
                graphics.fillRect(6, 6, 45, 7);
            }
            // One marker per stage up to the current one, 9 pixels apart; the second lane's row
            // shows one more.
            for (int i = 0; i < stage + 1; i++) {
                graphics.setClip(6 + 9 * i, 6, 7, 7);
                graphics.drawImage(othersImage, 6 + 9 * i - 9, 6, Graphics.LEFT | Graphics.TOP);
            }
            if (secondarySequence != null && height == 47) {
                if (!frameDirty) {
                    graphics.setColor(4488390);
                    graphics.fillRect(6, 27, 45, 7);
                }
                for (int i = 0; i < stage + 2; i++) {
                    graphics.setClip(6 + 9 * i, 27, 7, 7);
                    graphics.drawImage(othersImage, 6 + 9 * i - 9, 27, Graphics.LEFT | Graphics.TOP);
                }
            }
            prevStage = stage;
        }
        // A new pattern may be shorter than the old one, so the digit rows are cleared before
        // drawing.
        if (primaryPattern != prevPattern && !frameDirty) {
            graphics.setClip(0, 0, 132, 176);
            graphics.setColor(4488390);
            graphics.fillRect(0, 14, 66, 12);
            if (height == 47) {
                graphics.fillRect(0, 35, 66, 12);
            }
            prevPattern = primaryPattern;
        }
        if (primarySequence != null) {
            boolean active = true;
            // A lane is drawn greyed out when input has committed to the other lane or the bar is
            // lost.
            if (activeLane == 2 || activeLane == -1) {
                active = false;
            }
            drawSequence(graphics, primarySequence, 55, 14, active);
        }
        if (secondarySequence != null && height == 47) {
            boolean active = true;
            if (activeLane == 1 || activeLane == -1) {
                active = false;
            }
            drawSequence(graphics, secondarySequence, 55, 35, active);
        }
    }

    /**
     * Draws a lane's pattern keys right-aligned, with the last key at x right. Row 0 of
     * numbersImage marks keys not yet typed, row 12 typed keys and row 24 an inactive lane.
     * Example: three keys with right 55 are drawn at 33, 44 and 55.
     */
    private static final void drawSequence(Graphics graphics, int[] sequence, int right, int y, boolean active) {
        int background = 4488390;
        int x = right - 11 * (sequence.length - 2);
        for (int i = 0; i < sequence.length - 1; i++) {
            int row;
            if (!active) {
                row = 24;
            } else if (inputPos > i) {
                row = 12;
            } else {
                row = 0;
            }
            drawDigitBox(graphics, x, y, sequence[i], row, background, false);
            x += 11;
        }
    }

    /**
     * Loads the event sprites for the round's group: mode 1 is group 2, mode 2 uses subMode, mode
     * 3 is group 1, and the intro loads none. Group 0 also gets the three crowd sprites and group
     * 2 the bonus sprites. The random events come from eventIds row group + 1, and the first one
     * waits 2000..5999 ms.
     */
    private static final void loadRoundSprites() {
        clearEventSprites();
        int group = 0;
        switch (mode) {
            case 0:
                return;
            case 1:
                group = 2;
                break;
            case 2:
                group = subMode;
                break;
            case 3:
                group = 1;
                break;
            default:
                break;
        }
        if (group == 0) {
            crowdSprites = new Sprite[eventIds[group].length];
            for (int i = 0; i < crowdSprites.length; i++) {
                crowdSprites[i] = Sprite.create(eventIds[group][i]);
                crowdSprites[i].prepare();
                crowdSprites[i].setPosition(-4, 6);
            }
        } else if (group == 2) {
            bonusSprites[0] = Sprite.create(44);
            bonusSprites[1] = Sprite.create(44);
        }
        group++;
        eventSprites = new Sprite[eventIds[group].length];
        for (int i = 0; i < eventSprites.length; i++) {
            eventSprites[i] = Sprite.create(eventIds[group][i]);
            eventSprites[i].prepare();
        }
        // Same folding of a negative remainder as in pickRandom.
        eventDelay = rng.nextInt() % 4000;
        if (eventDelay < 0) {
            eventDelay = -eventDelay;
        }
        eventDelay += 2000;
        eventGroup = (byte) group;
    }

    /**
     * Drops the references to all event sprites; showRoundResult and loadRoundSprites call it so
     * no event from an earlier round is still drawn.
     */
    private static final void clearEventSprites() {
        foregroundEvent = null;
        backgroundEvent = null;
        crowdSprites = null;
        eventSprites = null;
    }

    /**
     * Runs on every play tick, also while frozen: times out the feedback frame, animates the event
     * sprites, drops a background event whose status is 64, keeps the crowd reaction in step with
     * the meter and starts a random event when eventDelay runs out. It also sets the redraw flags
     * for events that overlap the meter or the HUD.
     */
    private static final void updateEvents(long elapsed) {
        if (feedbackTime != 0) {
            feedbackTime = (short) (feedbackTime - elapsed);
            if (feedbackTime <= 0) {
                feedbackTime = 0;
                feedback = -1;
            }
        }
        if (backgroundEvent != null) {
            backgroundEvent.update(elapsed);
            if (backgroundEvent.getStatus() == 64) {
                backgroundEvent = null;
                if (eventId == 56) {
                    hudDirty = true;
                }
            }
        }
        if (foregroundEvent != null) {
            foregroundEvent.update(elapsed);
        }
        if (crowdSprites == null && eventSprites == null) {
            return;
        }
        // Crowd reaction by percent of target: 100 or more picks sprite 2, 80 sprite 1, 70 sprite
        // 0, and below 70 none. Example: 60 of target 75 is 80 percent, so sprite 1. A new
        // reaction is chosen only when none is playing.
        if (crowdSprites != null) {
            int percent = currentValue * 100 / targetValue;
            if (foregroundEvent == null || foregroundEvent.getStatus() == 64) {
                if (percent >= 100) {
                    startForegroundEvent(crowdSprites[2]);
                } else if (percent >= 80) {
                    startForegroundEvent(crowdSprites[1]);
                } else if (percent >= 70) {
                    startForegroundEvent(crowdSprites[0]);
                } else {
                    foregroundEvent = null;
                }
            }
        } else if (foregroundEvent != null && foregroundEvent.getStatus() == 64) {
            foregroundEvent = null;
        }
        if (eventSprites == null) {
            return;
        }
        eventDelay = (int) (eventDelay - elapsed);
        // A new event needs eventDelay to have run out and no background event; after events 52
        // and 43, which use the foreground slot, it also waits for that slot to clear.
        if (eventDelay <= 0 && backgroundEvent == null && (eventId != 52 && eventId != 43 || foregroundEvent == null)) {
            int index;
            if ((index = rng.nextInt() % eventSprites.length) < 0) {
                index = -index;
            }
            eventId = eventIds[eventGroup][index];
            // Events 57 and 52 start only below 60 percent of max; 51 gets a random vertical
            // offset of 0..69, 55 and 56 one of 0..28, and 43 a random horizontal offset of
            // 0..112.
            if (eventId == 42) {
                if (currentValue <= maxValue / 4) {
                    startBackgroundEvent(eventSprites[index]);
                }
            } else if (eventId == 51) {
                int offset;
                if ((offset = rng.nextInt() % 70) < 0) {
                    offset = -offset;
                }
                startBackgroundEvent(eventSprites[index]);
                backgroundEvent.setPosition(0, offset);
            } else if (eventId == 43) {
                int offset;
                if ((offset = rng.nextInt() % 113) < 0) {
                    offset = -offset;
                }
                startForegroundEvent(eventSprites[index]);
                foregroundEvent.setPosition(offset, 0);
            } else if (eventId != 55 && eventId != 56) {
                if (eventId == 57) {
                    if (currentValue < maxValue * 60 / 100) {
                        startBackgroundEvent(eventSprites[index]);
                        backgroundEvent.setPosition(0, 0);
                    }
                } else if (eventId == 52) {
                    if (currentValue < maxValue * 60 / 100) {
                        startForegroundEvent(eventSprites[index]);
                        foregroundEvent.setPosition(0, 0);
                    }
                } else {
                    startBackgroundEvent(eventSprites[index]);
                }
            } else {
                int offset;
                if ((offset = rng.nextInt() % 29) < 0) {
                    offset = -offset;
                }
                startBackgroundEvent(eventSprites[index]);
                backgroundEvent.setPosition(0, offset);
            }
            // The delay is reset even when the chosen event was skipped by its condition.
            eventDelay = rng.nextInt() % 4000;
            if (eventDelay < 0) {
                eventDelay = -eventDelay;
            }
            eventDelay += 2000;
        }
        // These events can overlap the meter column, so it is redrawn while they run.
        if (backgroundEvent != null && (eventId == 51 || eventId == 55 || eventId == 57 || eventId == 56)) {
            redrawBars = true;
        }
        if (foregroundEvent != null && eventId == 52) {
            hudDirty = true;
        }
    }

    private static final void startForegroundEvent(Sprite sprite) {
        foregroundEvent = sprite;
        foregroundEvent.prepare();
        foregroundEvent.start();
    }

    private static final void startBackgroundEvent(Sprite sprite) {
        backgroundEvent = sprite;
        backgroundEvent.prepare();
        backgroundEvent.start();
    }

    /**
     * Draws the hit, miss or partial frame (21x21 cells in winLoseImage) and the current message
     * centred at y 61.
     */
    private static final void drawFeedback(Graphics graphics, boolean full) {
        if (feedback != -1) {
            graphics.setClip(89, 61, 21, 21);
            graphics.drawImage(winLoseImage, 89 - feedback * 21, 61, Graphics.LEFT | Graphics.TOP);
        }
        if (messageIndex != -1) {
            graphics.setClip(0, 0, 132, 176);
            graphics.setColor(16777215);
            if (messageIndex == 120) {
                // countdown before the round starts
                int elapsed = 120000 - timeRemaining;
                if (mode == 3) {
                    elapsed = timeRemaining;
                }
                int countdown;
                // Example: 2500 ms into the countdown shows 4 - 2 = 2. Nothing is shown in the
                // first second (4), and at 0 the message switches to string 15, which advanceStage
                // clears when the first bar is scored.
                if ((countdown = 4 - elapsed / 1000) < 4 && countdown > 0) {
                    graphics.drawString(String.valueOf(countdown), 66, 61, Graphics.HCENTER | Graphics.TOP);
                    return;
                }
                if (countdown == 0) {
                    messageIndex = 15;
                    graphics.drawString(strings[messageIndex], 66, 61, Graphics.HCENTER | Graphics.TOP);
                    return;
                }
            } else {
                graphics.drawString(strings[messageIndex], 66, 61, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * Handles the menus: animates the arrows and applies each queued key to the current menu. The
     * header type in menus[scriptIndex][0][0] decides what a key does: types 0 and -5 move along a
     * horizontal list, 1 picks a character, 2 and 7 are vertical lists whose items may also take
     * left and right, 3 scrolls text, 4 pages high-score tables, 6 edits the name, 8 browses
     * variants and 9 is the pause menu.
     */
    private final void updateMenu(long elapsed) {
        rightArrow.update(elapsed);
        leftArrow.update(elapsed);
        for (int i = 0; i < keyQueueSize; i++) {
            switch (keyQueue[i]) {
                case -62:
                case KEY_NUM6: {
                    // Right on a list type (0 or -5) moves to the next entry; the last row holds
                    // (string, target) pairs after its item type, so it has (length - 1) / 2
                    // entries. Example: menu 0's row has 13 values, so six entries.
                    if (menus[scriptIndex][0][0] != 0 && menus[scriptIndex][0][0] != -5) {
                        // Type 4 pages through the six high-score tables.
                        if (menus[scriptIndex][0][0] == 4) {
                            scriptCursor++;
                            scriptCursor %= highScores.length;
                            break;
                        }
                        // Type 6 moves between the three letters of the name.
                        if (menus[scriptIndex][0][0] == 6) {
                            scriptCursor++;
                            scriptCursor %= 3;
                            break;
                        }
                        if (menus[scriptIndex][0][0] == 8) {
                            // Moving right from a locked variant goes back to 0. The preview
                            // sprite is rebuilt for each variant and shows animation 6 when
                            // locked: variant 2 of characters other than 0 while unlockedLevel is
                            // below 4, and of character 2 also at 4.
                            if (previewSprite.getAnimation() == 6 || ++comboIndex == 3) {
                                comboIndex = 0;
                            }
                            int character;
                            if ((character = characterIndex) > 2) {
                                character -= 2;
                            }
                            previewSprite.release();
                            previewSprite = null;
                            System.gc();
                            previewSprite = Sprite.create(10 + character * 3 + comboIndex);
                            previewSprite.setPosition(15, -11 - (lineHeight + 2 - 22));
                            if (comboIndex == 2 && characterIndex != 0 && (unlockedLevel < 4 || unlockedLevel == 4 && characterIndex == 2)) {
                                previewSprite.setAnimation(6);
                                break;
                            }
                            previewSprite.setAnimation(0);
                            break;
                        }
                        // Type 1 cycles through the five characters, puts the cursor on the first
                        // button and resets the variant.
                        if (menus[scriptIndex][0][0] == 1) {
                            characterIndex++;
                            characterIndex %= 5;
                            characterSprite.setAnimation(characterIndex);
                            scriptCursor = 1;
                            comboIndex = 0;
                            break;
                        }
                        if (menus[scriptIndex][0][0] != 2 && menus[scriptIndex][0][0] != 7) {
                            break;
                        }
                        // On types 2 and 7, left and right change the selected item's value: 12
                        // cycles selectorIndex, 13 changes level within 0..4 for characters 0..2
                        // or 5..9 for 3 and 4, 17 toggles hints (right only) and 18 toggles sound.
                        switch (menus[scriptIndex][scriptCursor + 1][0]) {
                            case 12:
                                selectorIndex++;
                                selectorIndex %= 5;
                                // continue goes on to the next queued key, which here has the same
                                // effect as break.
                                continue;
                            case 13:
                                if (characterIndex < 3 && level < 4 || characterIndex > 2 && level < 9) {
                                    level++;
                                }
                                continue;
                            case 17:
                                hintsOn = !hintsOn;
                                continue;
                            case 18:
                                soundOn = !soundOn;
                                if (soundOn) {
                                    Sound.resume();
                                    continue;
                                }
                                Sound.stop();
                                continue;
                            default:
                                continue;
                        }
                    }
                    scriptCursor++;
                    int last = menus[scriptIndex].length - 1;
                    scriptCursor %= (menus[scriptIndex][last].length - 1) / 2;
                    break;
                }
                case -61:
                case KEY_NUM4:
                    // Left mirrors right, wrapping the other way.
                    if (menus[scriptIndex][0][0] != 0 && menus[scriptIndex][0][0] != -5) {
                        if (menus[scriptIndex][0][0] == 4) {
                            scriptCursor--;
                            if (scriptCursor < 0) {
                                scriptCursor = (byte) (highScores.length - 1);
                            }
                            break;
                        }
                        if (menus[scriptIndex][0][0] == 6) {
                            scriptCursor--;
                            if (scriptCursor < 0) {
                                scriptCursor = 2;
                            }
                            break;
                        }
                        if (menus[scriptIndex][0][0] == 8) {
                            if (previewSprite.getAnimation() == 6) {
                                comboIndex = 1;
                            } else if (--comboIndex < 0) {
                                comboIndex = 2;
                            }
                            int character;
                            if ((character = characterIndex) > 2) {
                                character -= 2;
                            }
                            previewSprite.release();
                            previewSprite = null;
                            System.gc();
                            previewSprite = Sprite.create(10 + character * 3 + comboIndex);
                            previewSprite.setPosition(15, -11 - (lineHeight + 2 - 22));
                            if (comboIndex == 2 && characterIndex != 0 && (unlockedLevel < 4 || unlockedLevel == 4 && characterIndex == 2)) {
                                previewSprite.setAnimation(6);
                                break;
                            }
                            previewSprite.setAnimation(0);
                            break;
                        }
                        if (menus[scriptIndex][0][0] == 1) {
                            characterIndex--;
                            if (characterIndex < 0) {
                                characterIndex = 4;
                            }
                            characterSprite.setAnimation(characterIndex);
                            scriptCursor = 1;
                            comboIndex = 0;
                            break;
                        }
                        if (menus[scriptIndex][0][0] != 2 && menus[scriptIndex][0][0] != 7) {
                            break;
                        }
                        switch (menus[scriptIndex][scriptCursor + 1][0]) {
                            case 12:
                                selectorIndex--;
                                if (selectorIndex < 0) {
                                    selectorIndex = 4;
                                }
                                continue;
                            case 13:
                                if (characterIndex < 3 && level > 0 || characterIndex > 2 && level > 5) {
                                    level--;
                                }
                                continue;
                            case 18:
                                soundOn = !soundOn;
                                if (soundOn) {
                                    Sound.resume();
                                    continue;
                                }
                                Sound.stop();
                                continue;
                            default:
                                continue;
                        }
                    }
                    scriptCursor--;
                    if (scriptCursor < 0) {
                        int last = menus[scriptIndex].length - 1;
                        scriptCursor = (byte) ((menus[scriptIndex][last].length - 1) / 2 - 1);
                    }
                    break;
                case -60:
                case KEY_NUM8:
                    // Down moves the vertical cursor on types 2, 7 and 9, and on type 1 when the
                    // character is unlocked; the item count is the number of rows after the
                    // header.
                    if (menus[scriptIndex][0][0] == 1 && characterIndex <= unlockedLevel || menus[scriptIndex][0][0] == 2
                            || menus[scriptIndex][0][0] == 7 || menus[scriptIndex][0][0] == 9) {
                        // skip disabled entries
                        do {
                            scriptCursor++;
                            scriptCursor %= menus[scriptIndex].length - 1;
                        } while (menus[scriptIndex][scriptCursor + 1][0] == 23 && menus[scriptIndex][scriptCursor + 1][3] == 0
                                || menus[scriptIndex][scriptCursor + 1][0] == 11 && menus[scriptIndex][scriptCursor + 1][1] == 0);
                        break;
                    }
                    // Type 3 scrolls only while drawMessage reported more text; type 6 raises the
                    // selected letter, wrapping Z to A or z to a.
                    if (menus[scriptIndex][0][0] == 3) {
                        if (moreText == 1) {
                            scrollOffset -= lineHeight + 1;
                        }
                        break;
                    }
                    if (menus[scriptIndex][0][0] == 6) {
                        char[] letters = new char[3];
                        playerName.getChars(0, 3, letters, 0);
                        letters[scriptCursor]++;
                        if (scriptCursor == 0) {
                            if (letters[scriptCursor] > 'Z') {
                                letters[scriptCursor] = 'A';
                            }
                        } else if (letters[scriptCursor] > 'z') {
                            letters[scriptCursor] = 'a';
                        }
                        playerName = new String(letters);
                    }
                    break;
                case -59:
                case KEY_NUM2:
                    // Up mirrors down; text scrolling stops at offset 0 and letters wrap A to Z or
                    // a to z.
                    if (menus[scriptIndex][0][0] == 1 && characterIndex <= unlockedLevel || menus[scriptIndex][0][0] == 2
                            || menus[scriptIndex][0][0] == 7 || menus[scriptIndex][0][0] == 9) {
                        do {
                            scriptCursor--;
                            if (scriptCursor < 0) {
                                scriptCursor = (byte) (menus[scriptIndex].length - 2);
                            }
                        } while (menus[scriptIndex][scriptCursor + 1][0] == 23 && menus[scriptIndex][scriptCursor + 1][3] == 0
                                || menus[scriptIndex][scriptCursor + 1][0] == 11 && menus[scriptIndex][scriptCursor + 1][1] == 0);
                        break;
                    }
                    if (menus[scriptIndex][0][0] == 3) {
                        scrollOffset += lineHeight + 1;
                        if (scrollOffset > 0) {
                            scrollOffset = 0;
                        }
                        break;
                    }
                    if (menus[scriptIndex][0][0] == 6) {
                        char[] letters = new char[3];
                        playerName.getChars(0, 3, letters, 0);
                        letters[scriptCursor]--;
                        if (scriptCursor == 0) {
                            if (letters[scriptCursor] < 'A') {
                                letters[scriptCursor] = 'Z';
                            }
                        } else if (letters[scriptCursor] < 'a') {
                            letters[scriptCursor] = 'z';
                        }
                        playerName = new String(letters);
                    }
                    break;
                case -4: {
                    // Back works only when header flag bit 2 is set; it opens the parent menu with
                    // cursor, selector, level and scroll reset, and restores the variant when
                    // leaving the preview.
                    if ((menus[scriptIndex][0][3] & 2) == 0) {
                        break;
                    }
                    if (menus[scriptIndex][0][0] == 8) {
                        comboIndex = savedComboIndex;
                    }
                    scriptIndex = (byte) menus[scriptIndex][0][2];
                    scriptCursor = 0;
                    selectorIndex = 0;
                    level = 0;
                    scrollOffset = 0;
                    if (menus[scriptIndex][0][0] == 0) {
                        showScreen(-1);
                        break;
                    }
                    // Menus below 16 put the cursor on their first enabled item.
                    if (scriptIndex < 16) {
                        scriptCursor = 0;
                        while (menus[scriptIndex][scriptCursor + 1][0] == 23 && menus[scriptIndex][scriptCursor + 1][3] == 0
                                || menus[scriptIndex][scriptCursor + 1][0] == 11 && menus[scriptIndex][scriptCursor + 1][1] == 0) {
                            scriptCursor++;
                        }
                    }
                    break;
                }
                // Select: clears the queue so no later key in this tick acts on the new menu, then
                // acts on the current item by header type.
                case -1:
                    keyQueueSize = 0;
                    if (menus[scriptIndex][0][0] == 0) {
                        int last = menus[scriptIndex].length - 1;
                        // Type 0 follows the selected entry's target. -6 starts the intro, -2..-4
                        // start a round with the current mode, and -1 sets up a panel and enters
                        // state 8, where message 2 is shown; any other negative does nothing.
                        scriptIndex = (byte) menus[scriptIndex][last][scriptCursor * 2 + 2];
                        if (scriptIndex < 0) {
                            switch (scriptIndex) {
                                case -6:
                                    prevIntroStep = -1;
                                    introStep = 0;
                                    mode = 0;
                                    state = 3;
                                    continue;
                                case -4:
                                case -3:
                                case -2:
                                    state = 3;
                                    continue;
                                case -1:
                                    panelY = 88 - lineHeight / 2;
                                    panelX = 4;
                                    panelWidth = 132;
                                    panelHeight = 3 * (lineHeight + 2);
                                    scrollOffset = 0;
                                    state = 8;
                                    idleTime = 0L;
                                    showScreen(-3);
                                    continue;
                                default:
                                    continue;
                            }
                        }
                        // Opening a non-title menu draws the menu background; a menu whose first
                        // item is the character sprite starts with the cursor on its first button
                        // and character 0.
                        if (menus[scriptIndex][0][0] != 0) {
                            showScreen(-2);
                        }
                        scriptCursor = 0;
                        if (menus[scriptIndex][1][0] == 11) {
                            scriptCursor = 1;
                            characterIndex = 0;
                            characterSprite.setAnimation(characterIndex);
                        }
                        break;
                    }
                    if (menus[scriptIndex][0][0] == -5) {
                        // The language menu position is mapped through languageOrder to the
                        // language index passed to loadStrings.
                        loadStrings(languageOrder[scriptCursor]);
                        scriptIndex = 0;
                        scriptCursor = 0;
                        showScreen(-1);
                        break;
                    }
                    // Pause menu: target -8 ends the round as lost through state 5, and -1 calls
                    // M.quit.
                    if (menus[scriptIndex][0][0] == 9) {
                        if (menus[scriptIndex][scriptCursor + 1][2] == -8) {
                            gameState = 9;
                            state = 5;
                            break;
                        }
                        if (menus[scriptIndex][scriptCursor + 1][2] == -1) {
                            M.quit();
                        }
                        break;
                    }
                    // Character screen: an enabled mode button opens its submenu at the first
                    // enabled item, with level starting at 5 for characters 3 and 4 and at 0
                    // otherwise.
                    if (menus[scriptIndex][0][0] == 1) {
                        if (menus[scriptIndex][scriptCursor + 1][0] == 23 && menus[scriptIndex][scriptCursor + 1][3] == 1) {
                            scriptIndex = (byte) menus[scriptIndex][scriptCursor + 1][2];
                            scriptCursor = 0;
                            while (menus[scriptIndex][scriptCursor + 1][0] == 23 && menus[scriptIndex][scriptCursor + 1][3] == 0
                                    || menus[scriptIndex][scriptCursor + 1][0] == 11 && menus[scriptIndex][scriptCursor + 1][1] == 0) {
                                scriptCursor++;
                            }
                            if (characterIndex > 2) {
                                level = 5;
                                break;
                            }
                            level = 0;
                        }
                        break;
                    }
                    // Item 22 opens the variant preview named by its [1]: it saves the variant,
                    // creates the preview sprite and places the arrows. Example: with spacing 5,
                    // arrowY is 14 + 5 - 2 + 2 = 19.
                    if (menus[scriptIndex][0][0] == 2 && menus[scriptIndex][scriptCursor + 1][0] == 22) {
                        scriptIndex = (byte) menus[scriptIndex][scriptCursor + 1][1];
                        int character;
                        if ((character = characterIndex) > 2) {
                            character -= 2;
                        }
                        savedComboIndex = (byte) comboIndex;
                        previewSprite = Sprite.create(10 + character * 3 + comboIndex);
                        previewSprite.setPosition(15, -11 - (lineHeight + 2 - 22));
                        int arrowY = lineHeight + ((176 - lineHeight - (lineHeight + 2) - 3 * (lineHeight + 4) - 69) / 5 + 1) - 2 + 2;
                        leftArrow.setPosition(60, arrowY);
                        leftArrow.restart();
                        rightArrow.setPosition(-66, arrowY);
                        rightArrow.restart();
                        break;
                    }
                    // Start buttons: a locked character or selector keeps the menu; otherwise the
                    // menu number sets the mode (6 → 2, 7 → 1, 8 → 3), and state 3 starts the
                    // round on the next tick.
                    if (menus[scriptIndex][0][0] == 2 && (menus[scriptIndex][scriptCursor + 1][0] == 14
                            || menus[scriptIndex][scriptCursor + 1][0] == 13)) {
                        // In menu 6 the button with string 23 selects level 0 and the other
                        // selects 1. Mode 2 then combines this with the character as level * 5 +
                        // characterIndex: 1 with character 2 gives 7.
                        if (menus[scriptIndex][scriptCursor + 1][0] == 14) {
                            if (menus[scriptIndex][scriptCursor + 1][1] == 23) {
                                level = 0;
                            } else {
                                level = 1;
                            }
                        }
                        byte menu = scriptIndex;
                        scriptIndex = -2;
                        // locked selections stay in the menu
                        if (characterIndex > unlockedLevel) {
                            scriptIndex = menu;
                        }
                        if (selectorIndex > unlockedLevel) {
                            scriptIndex = menu;
                        }
                        if (scriptIndex == -2) {
                            switch (menu) {
                                case 6:
                                    mode = 2;
                                    level = level * 5 + characterIndex;
                                    subMode = 0;
                                    break;
                                case 7:
                                    mode = 1;
                                    break;
                                case 8:
                                    mode = 3;
                                    break;
                                default:
                                    break;
                            }
                            state = 3;
                        }
                        break;
                    }
                    // Confirming an unlocked variant returns to the parent menu and keeps the new
                    // comboIndex.
                    if (menus[scriptIndex][0][0] == 8 && previewSprite.getAnimation() != 6) {
                        scriptIndex = (byte) menus[scriptIndex][0][2];
                        break;
                    }
                    // Item 19 on type 7 opens the language menu named by its [1].
                    if (menus[scriptIndex][0][0] == 7 && menus[scriptIndex][scriptCursor + 1][0] == 19) {
                        scriptIndex = (byte) menus[scriptIndex][scriptCursor + 1][1];
                        scriptCursor = 0;
                        showScreen(-1);
                        break;
                    }
                    if (scriptIndex > 16) {
                        scriptIndex = 16;
                        scriptCursor = 0;
                        needsRedraw = true;
                        break;
                    }
                    // Name screen confirm: writes the name into the new slot, raises unlockedLevel
                    // after a mode 2 run at the current unlock level, saves the record and returns
                    // to menu 1.
                    if (menus[scriptIndex][0][0] == 6) {
                        if (selectedSlot != -1) {
                            int table = 0;
                            if (mode == 1) {
                                table = 0;
                            }
                            if (mode == 2) {
                                table = 2;
                            }
                            if (mode == 3) {
                                table = 4;
                            }
                            if (level >= 5) {
                                table++;
                            }
                            highScoreNames[table][selectedSlot] = playerName;
                            selectedSlot = -1;
                        }
                        if (mode == 2 && unlockedLevel == level % 5 && unlockedLevel <= 5) {
                            unlockedLevel++;
                        }
                        saveHighScores();
                        scriptIndex = 1;
                        scriptCursor = 1;
                    }
                    break;
                default:
                    break;
            }
        }
        // Keys not consumed above are discarded at the end of the tick.
        keyQueueSize = 0;
    }

    /**
     * Draws the current menu: menus 0..15 fill the screen over backBuffer with a title line, while
     * menu 16 is a box in the middle of the play screen. Items are drawn top to bottom by item
     * type, advancing y, and the footer shows the soft-key labels chosen by the header flags and
     * the current item.
     */
    private static final void drawMenu(Graphics graphics) {
        // spacing is the spare height split in five; with lineHeight 14 it is (176 - 14 - 16 - 54
        // - 69) / 5 + 1 = 5.
        int spacing = (176 - lineHeight - (lineHeight + 2) - 3 * (lineHeight + 4) - 69) / 5 + 1;
        int y = lineHeight + spacing - 2;
        graphics.setClip(0, 0, 132, 176);
        if (scriptIndex < 16) {
            drawBackground(graphics);
            if (scriptIndex == 0) {
                graphics.setColor(341617);
            } else {
                graphics.setColor(16777215);
            }
            String title = "";
            // Menus 13 and 14 use the mode name as title, plus the level name in mode 2.
            if (scriptIndex != 14 && scriptIndex != 13) {
                graphics.drawString(strings[menus[scriptIndex][0][1]], 2, 1, Graphics.LEFT | Graphics.TOP);
            } else {
                switch (mode) {
                    case 1:
                        title = strings[34];
                        break;
                    case 2:
                        title = strings[5] + " " + strings[levelNameIndex[level % 5]];
                        break;
                    case 3:
                        title = strings[33];
                        break;
                    default:
                        break;
                }
                graphics.drawString(title, 66, 1, Graphics.HCENTER | Graphics.TOP);
            }
            graphics.setColor(0);
        } else {
            // Pause box example: width 90, height 14 + 36 + 15 + 2 = 67 and top (176 - 67) / 2 =
            // 54.
            int boxWidth = 80 + 2 * spacing;
            int boxHeight = lineHeight + 2 * (lineHeight + 4) + 3 * spacing + 2;
            int boxTop = (176 - boxHeight) / 2;
            y = boxTop + 2 + spacing + lineHeight;
            graphics.setColor(4488390);
            graphics.fillRect((132 - boxWidth) / 2 + 1, boxTop + 1, boxWidth - 1, boxHeight - 1);
            graphics.setColor(0);
            graphics.drawRect((132 - boxWidth) / 2, boxTop, boxWidth, boxHeight);
            graphics.setColor(341617);
            graphics.drawString(strings[menus[scriptIndex][0][1]], 66, boxTop + 2, Graphics.HCENTER | Graphics.TOP);
        }
        for (int item = 1; item < menus[scriptIndex].length; item++) {
            boolean selected = false;
            switch (menus[scriptIndex][item][0]) {
                // Type 10: the selected entry's string with arrows on both sides, just above the
                // bottom strip at y 138.
                case 10:
                    graphics.drawString(strings[menus[scriptIndex][item][scriptCursor * 2 + 1]], 66, 176 - (lineHeight + 2 + 20 + 2), Graphics.HCENTER | Graphics.TOP);
                    drawArrows(graphics, 0, 176 - (lineHeight + 2 + 20 + 2), 95, 3, true);
                    break;
                // Type 11: the character sprite, arrows on the character screen, a lock when the
                // character is above unlockedLevel, and its name with " 2" added for characters 3
                // and 4.
                case 11: {
                    int top = lineHeight + spacing - 2;
                    characterSprite.setPosition(30, top + 29);
                    characterSprite.paint(graphics);
                    if (menus[scriptIndex][0][0] == 1) {
                        drawArrows(graphics, 86, top + 34 + spacing, 5, 3, true);
                    }
                    if (characterIndex > unlockedLevel) {
                        lockSprite.setPosition(45, top + 34 - 18 + 29);
                        lockSprite.paint(graphics);
                    }
                    graphics.setClip(0, 0, 132, 176);
                    graphics.setColor(16765214);
                    y = top + 69 + spacing;
                    String name = strings[levelNameIndex[characterIndex]];
                    if (characterIndex > 2) {
                        name = name + " 2";
                    }
                    graphics.drawString(name, 101, top + (34 - lineHeight - spacing), Graphics.LEFT | Graphics.TOP);
                    break;
                }
                // Type 13: up to five stars for the level. Levels 0..4 show level + 1 stars with
                // animation 0, and levels 5..9 show five, the first level - 4 of them with
                // animation 1. Example: level 7 shows three with animation 1 and two with 0. An
                // arrow appears only in a direction the level can still move.
                case 13: {
                    graphics.setColor(341617);
                    graphics.drawString(strings[7], 66, y, Graphics.HCENTER | Graphics.TOP);
                    int starY = y + (lineHeight + 2);
                    int starX = 28;
                    for (int star = 0; star < 5 && star <= level; star++) {
                        if (star < level - 4) {
                            starSprite.setAnimation(1);
                        } else if (star >= level - 4) {
                            starSprite.setAnimation(0);
                        }
                        starSprite.setPosition(starX + 22, starY + 29);
                        starSprite.paint(graphics);
                        starX += 13;
                    }
                    int directions = 0;
                    if (characterIndex < 3 && level > 0 || characterIndex > 2 && level > 5) {
                        directions = 1;
                    }
                    if (characterIndex < 3 && level < 4 || characterIndex > 2 && level < 9) {
                        directions |= 2;
                    }
                    if (scriptCursor + 1 == item) {
                        selected = true;
                    }
                    drawArrows(graphics, 0, starY + 8, 95, directions, selected);
                    y = starY + (23 + spacing);
                    graphics.setClip(0, 0, 132, 176);
                    break;
                }
                // Type 14: a plain button with its own string, highlighted when selected.
                case 14: {
                    int style;
                    if (scriptCursor == item - 1) {
                        style = 1;
                    } else {
                        style = 0;
                    }
                    drawButton(graphics, y, strings[menus[scriptIndex][item][1]], style, 116, false);
                    y += lineHeight + 4 + spacing;
                    break;
                }
                case 15:
                    graphics.setClip(0, 0, 132, 176);
                    drawMessage(graphics, menus[scriptIndex][item][1], true, false);
                    break;
                // Type 16: scriptCursor selects the table, scriptCursor / 2 the mode title and its
                // parity the subtitle, followed by the five names and scores.
                case 16: {
                    graphics.setColor(16777215);
                    String title = "";
                    switch (scriptCursor / 2) {
                        case 0:
                            title = strings[34];
                            break;
                        case 1:
                            title = strings[5];
                            break;
                        case 2:
                            title = strings[33];
                            break;
                        default:
                            break;
                    }
                    int titleY = 2 + lineHeight + spacing;
                    drawArrows(graphics, 0, titleY + lineHeight / 2, 95, 3, true);
                    graphics.drawString(title, 66, titleY, Graphics.HCENTER | Graphics.TOP);
                    y = titleY + (2 + lineHeight);
                    String subtitle;
                    if (scriptCursor % 2 == 0) {
                        subtitle = strings[23];
                    } else {
                        subtitle = strings[16];
                    }
                    graphics.drawString(subtitle, 66, y, Graphics.HCENTER | Graphics.TOP);
                    for (item = 0; item < highScoreNames[scriptCursor].length; item++) {
                        y += 2 + lineHeight;
                        graphics.drawString(highScoreNames[scriptCursor][item], 5, y, Graphics.LEFT | Graphics.TOP);
                        graphics.drawString(String.valueOf(highScores[scriptCursor][item]), 127, y, Graphics.RIGHT | Graphics.TOP);
                    }
                    break;
                }
                // Type 18: the sound label and a button showing string 26 when sound is on or 24
                // when off, with arrows.
                case 18: {
                    int labelY = (176 - 2 * (lineHeight + 4) - spacing - lineHeight - 2) / 2;
                    int style;
                    if (scriptCursor == item - 1) {
                        style = 1;
                    } else {
                        style = 0;
                    }
                    int label = 24;
                    if (soundOn) {
                        label = 26;
                    }
                    graphics.drawString(strings[31], 66, labelY, Graphics.HCENTER | Graphics.TOP);
                    int buttonY = labelY + (lineHeight + spacing);
                    drawButton(graphics, buttonY, strings[label], style, 116, true);
                    y = buttonY + (lineHeight + 4 + spacing);
                    break;
                }
                case 19: {
                    int style;
                    if (scriptCursor == item - 1) {
                        style = 1;
                    } else {
                        style = 0;
                    }
                    drawButton(graphics, y, strings[21], style, 116, false);
                    y += lineHeight + 4 + spacing;
                    break;
                }
                // Type 20: the round result, showing the score and, when insertScore took a slot,
                // the rank and the three name letters with the one being edited underlined. The
                // value column starts after the wider of strings 61 and 62. In mode 2 at the
                // current unlock level, two more lines (strings 58 and 59) follow.
                case 20: {
                    int scoreY = 6 + lineHeight * 2;
                    graphics.setColor(16777215);
                    int valueX;
                    if (font.stringWidth(strings[62] + " ")
                            > font.stringWidth(strings[61] + " ")) {
                        valueX = 12 + font.stringWidth(strings[62] + "  ");
                    } else {
                        valueX = 12 + font.stringWidth(strings[61] + "  ");
                    }
                    graphics.drawString(strings[62], 2, scoreY, Graphics.LEFT | Graphics.TOP);
                    graphics.drawString(String.valueOf(score), valueX, scoreY, Graphics.LEFT | Graphics.TOP);
                    y = scoreY + (lineHeight + 2);
                    if (selectedSlot > -1) {
                        int charWidth = font.charWidth('M') + 1;
                        graphics.drawString(strings[61], 2, y, Graphics.LEFT | Graphics.TOP);
                        graphics.drawString(String.valueOf(selectedSlot + 1), valueX, y, Graphics.LEFT | Graphics.TOP);
                        y += lineHeight + 2;
                        graphics.drawString(strings[18], 2, y, Graphics.LEFT | Graphics.TOP);
                        for (item = 0; item < 3; item++) {
                            if (scriptCursor == item) {
                                graphics.setColor(16776960);
                                graphics.drawLine(valueX + charWidth * item - 1, y + lineHeight, valueX + charWidth * item + charWidth - 3, y + lineHeight);
                            } else {
                                graphics.setColor(16777215);
                            }
                            graphics.drawString(String.valueOf(playerName.charAt(item)), valueX + charWidth * item + (charWidth - 2) / 2, y, Graphics.HCENTER | Graphics.TOP);
                        }
                    }
                    if (mode == 2 && unlockedLevel == level % 5) {
                        graphics.setColor(16776960);
                        int noteY = y + (lineHeight + 2);
                        graphics.drawString(strings[58], 2, noteY, Graphics.LEFT | Graphics.TOP);
                        y = noteY + (lineHeight + 2);
                        graphics.drawString(strings[59], 2, y, Graphics.LEFT | Graphics.TOP);
                    }
                    break;
                }
                // Type 22: the button that opens the variant preview, labelled with string 29.
                case 22: {
                    int style;
                    if (scriptCursor == item - 1) {
                        style = 1;
                    } else {
                        style = 0;
                    }
                    drawButton(graphics, y, strings[29], style, 116, false);
                    y += lineHeight + 4 + spacing;
                    break;
                }
                // Type 23: a mode button that can be drawn disabled (style 2).
                case 23: {
                    int style;
                    // Whether a type 23 item is enabled is worked out here and stored in its [3].
                    // Navigation and selection read that flag, so they follow the last drawn
                    // frame. An item is enabled when characterIndex is below unlockedLevel, or when
                    // it is string 5 with characterIndex equal to unlockedLevel, or when it is
                    // string 34 with character 0.
                    if (characterIndex >= unlockedLevel && (menus[scriptIndex][item][1] != 5 || characterIndex != unlockedLevel)
                            && (menus[scriptIndex][item][1] != 34 || characterIndex != 0)) {
                        style = 2;
                        menus[scriptIndex][item][3] = 0;
                    } else {
                        menus[scriptIndex][item][3] = 1;
                        if (scriptCursor == item - 1) {
                            style = 1;
                        } else {
                            style = 0;
                        }
                    }
                    drawButton(graphics, y, strings[menus[scriptIndex][item][1]], style, 116, false);
                    y += lineHeight + 4 + spacing;
                    break;
                }
                // Type 25 draws the variant preview sprite with arrows; type 26 is a narrower
                // button, 80 wide.
                case 25:
                    previewSprite.paint(graphics);
                    drawArrows(graphics, 60, lineHeight + spacing - 2 + 2, 35, 3, true);
                    break;
                case 26: {
                    int style;
                    if (scriptCursor == item - 1) {
                        style = 1;
                    } else {
                        style = 0;
                    }
                    drawButton(graphics, y, strings[menus[scriptIndex][item][1]], style, 80, false);
                    y += lineHeight + 4 + spacing;
                    break;
                }
                default:
                    break;
            }
        }
        // Footer: the left label is string 25 when header flag bit 1 is set or when the selected
        // item can be entered (an enabled mode button, the preview button, the language button or
        // an unlocked variant); start buttons show string 15 instead. Flag bit 2 adds string 0 on
        // the right.
        if (scriptIndex < 16) {
            if (scriptIndex != 0 && scriptIndex != 12 && scriptIndex != 2) {
                graphics.setColor(16777215);
            } else {
                graphics.setColor(341617);
            }
            graphics.setClip(0, 0, 132, 176);
            if ((menus[scriptIndex][0][3] & 1) == 0
                    && (menus[scriptIndex][0][0] != 7 || menus[scriptIndex][scriptCursor + 1][0] != 19)
                    && (menus[scriptIndex][0][0] != 1 || menus[scriptIndex][scriptCursor + 1][0] != 23 || menus[scriptIndex][scriptCursor + 1][3] != 1)
                    && (menus[scriptIndex][0][0] != 2 || menus[scriptIndex][scriptCursor + 1][0] != 22)
                    && (menus[scriptIndex][0][0] != 8 || previewSprite.getAnimation() == 6)) {
                if (menus[scriptIndex][0][0] == 2 && (menus[scriptIndex][scriptCursor + 1][0] == 13 || menus[scriptIndex][scriptCursor + 1][0] == 14)) {
                    graphics.drawString(strings[15], 2, 175, Graphics.LEFT | Graphics.BOTTOM);
                }
            } else {
                graphics.drawString(strings[25], 2, 175, Graphics.LEFT | Graphics.BOTTOM);
            }
            if ((menus[scriptIndex][0][3] & 2) != 0) {
                graphics.drawString(strings[0], 130, 175, Graphics.RIGHT | Graphics.BOTTOM);
            }
        }
    }

    /**
     * Draws a button of the given width centred on the screen, lineHeight + 4 tall: style 0
     * normal, style 1 selected with a one-pixel shift and light text, style 2 disabled with
     * another fill. withArrows puts arrows on both sides, moved inward when the button leaves less
     * than 16 pixels on each side. Example: width 116 leaves 8, so arrowX is 0 and the arrow span
     * shrinks by 16 to 100.
     */
    private static final void drawButton(Graphics graphics, int y, String text, int style, int width, boolean withArrows) {
        int left = (132 - width) / 2;
        boolean highlighted = false;
        graphics.setColor(5138305);
        int textColor;
        int borderColor;
        if (style == 0) {
            graphics.drawLine(left + 1, y + (lineHeight + 4) - 3, left + width - 1, y + (lineHeight + 4) - 3);
            graphics.drawLine(left + 1, y + 2, left + 1, y + (lineHeight + 4) - 3);
            textColor = 341617;
            borderColor = 341617;
            graphics.setColor(16765232);
            graphics.fillRect(left + 1, y + 1, width - 2, lineHeight + 4 - 2);
        } else if (style == 1) {
            graphics.drawLine(left + 1, y + 1, left + width - 1, y + 1);
            graphics.drawLine(left + 1, y + 2, left + 1, y + (lineHeight + 4) - 3);
            textColor = 16777215;
            borderColor = 16777215;
            graphics.setColor(16765232);
            graphics.fillRect(left + 2, y + 2, width - 2, lineHeight + 4 - 2);
            highlighted = true;
        } else {
            graphics.drawLine(left + 1, y + (lineHeight + 4) - 3, left + width - 1, y + (lineHeight + 4) - 3);
            graphics.drawLine(left + 1, y + 2, left + 1, y + (lineHeight + 4) - 3);
            textColor = 341617;
            borderColor = 341617;
            graphics.setColor(7250145);
            graphics.fillRect(left + 1, y + 1, width - 2, lineHeight + 4 - 2);
        }
        graphics.setColor(borderColor);
        graphics.drawRect(left, y, width, lineHeight + 4);
        graphics.setColor(textColor);
        graphics.drawString(text, 66, y + (lineHeight + 4) / 2 - lineHeight / 2 + 1, Graphics.HCENTER | Graphics.TOP);
        if (withArrows) {
            int arrowX;
            if ((arrowX = left - 16) < 0) {
                arrowX = 0;
                width -= 2 * (16 - left);
            }
            drawArrows(graphics, arrowX, y + 4, width, 3, highlighted);
        }
    }

    // directions: bit 1 shows the left arrow, bit 2 the right one
    private static final void drawArrows(Graphics graphics, int x, int y, int width, int directions, boolean active) {
        // Arrow sprites animate only when active: a shown direction is restarted once its
        // animation has finished (status bit 0x40), and a hidden direction, or both for an
        // inactive list, is reset and stopped. Positions are offset by 22 and 29, as for the other
        // menu sprites.
        if (active) {
            if ((directions & 1) != 0) {
                if ((leftArrow.getStatus() & 0x40) != 0) {
                    leftArrow.restart();
                }
            } else {
                leftArrow.prepare();
                leftArrow.stop();
            }
            if ((directions & 2) != 0) {
                if ((rightArrow.getStatus() & 0x40) != 0) {
                    rightArrow.restart();
                }
            } else {
                rightArrow.prepare();
                rightArrow.stop();
            }
        } else {
            leftArrow.prepare();
            leftArrow.stop();
            rightArrow.prepare();
            rightArrow.stop();
        }
        rightArrow.setPosition(x + width + 22 + 16, y + 29);
        rightArrow.paint(graphics);
        leftArrow.setPosition(x + 22, y + 29);
        leftArrow.paint(graphics);
        graphics.setClip(0, 0, 132, 176);
    }

    /**
     * Prepares the menus: draws the title or menu background, sets the text panel to 122 wide from
     * y 19 and 128 high (with lineHeight 14), creates the menu sprites and resets the variant.
     * run() calls it in state 1 before entering state 2.
     */
    private final void initMenu() {
        if (scriptIndex != 0 && scriptIndex != 12 && scriptIndex != 2) {
            showScreen(-2);
        } else {
            showScreen(-1);
        }
        setLoadProgress(10);
        panelY = 5 + lineHeight;
        panelX = 4;
        panelWidth = 122;
        panelHeight = 176 - 2 * panelY - 10;
        scrollOffset = 0;
        leftArrow = Sprite.create(35);
        rightArrow = Sprite.create(36);
        characterSprite = Sprite.create(31);
        characterSprite.setAnimation(characterIndex);
        lockSprite = Sprite.create(37);
        starSprite = Sprite.create(33);
        comboIndex = 0;
        setLoadProgress(30);
    }

    /**
     * Reads the saved record, if the store exists, in the layout saveHighScores writes. Values are
     * read in place, so a read that fails part way keeps what was read and the defaults for the
     * rest.
     */
    private static final void loadHighScores() {
        String[] names = null;
        try {
            names = RecordStore.listRecordStores();
        } catch (Exception e) {
            e.printStackTrace();
            // If the stores cannot be listed, language 0 is used and the language menu is skipped.
            // With no store at all, the defaults stay and languageIndex -1 opens the language menu.
            languageIndex = 0;
        }
        if (names != null) {
            try {
                for (int i = 0; i < names.length; i++) {
                    if (names[i].compareTo("LARRYRECORD") == 0) {
                        RecordStore store = RecordStore.openRecordStore("LARRYRECORD", false);
                        byte[] record;
                        if ((record = store.getRecord(1)) != null) {
                            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
                            languageIndex = stream.readByte();
                            unlockedLevel = stream.readByte();
                            soundOn = stream.readBoolean();
                            hintsOn = stream.readBoolean();
                            for (int table = 0; table < highScores.length; table++) {
                                for (int slot = 0; slot < highScores[table].length; slot++) {
                                    highScores[table][slot] = stream.readInt();
                                    highScoreNames[table][slot] = stream.readUTF();
                                }
                            }
                            stream.close();
                        }
                        store.closeRecordStore();
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the whole record: language byte, unlock byte, sound and hints flags, then five (int
     * score, UTF name) pairs for each of the six tables. Record 1 is added when the store is empty
     * (next record id 1) and overwritten otherwise, and any failure is only printed.
     */
    private static final void saveHighScores() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            stream.writeByte(languageIndex);
            stream.writeByte(unlockedLevel);
            stream.writeBoolean(soundOn);
            stream.writeBoolean(hintsOn);
            for (int table = 0; table < highScores.length; table++) {
                for (int slot = 0; slot < highScores[table].length; slot++) {
                    stream.writeInt(highScores[table][slot]);
                    stream.writeUTF(highScoreNames[table][slot]);
                }
            }
            stream.flush();
            byte[] data = bytes.toByteArray();
            stream.close();
            bytes.close();
            RecordStore store;
            if ((store = RecordStore.openRecordStore("LARRYRECORD", true)).getNextRecordID() == 1) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads until length bytes are in buffer or the stream ends, since read may return fewer bytes
     * than asked.
     */
    private static final void readFully(DataInputStream stream, byte[] buffer, int length) throws IOException {
        int offset = 0;
        do {
            int read = stream.read(buffer, offset, length - offset);
            offset += read;
            if (read == -1) {
                return;
            }
        } while (offset < length);
    }

    /**
     * Loads one language's strings from resource "/l": a count byte, then a two-byte entry per
     * language telling how many bytes to skip from there to that language's block, which holds
     * count strings, each an unsigned-short length and up to 621 ISO-8859-1 bytes. A negative
     * index is stored in languageIndex as given but loads language 0. Afterwards the soft-key
     * label widths are measured.
     */
    private static final void loadStrings(int language) {
        byte[] buffer = new byte[621];
        languageIndex = language;
        if (language < 0) {
            language = 0;
        }
        try {
            DataInputStream stream = new DataInputStream(Class.forName("M").getResourceAsStream("/l"));
            int count = stream.readUnsignedByte();
            stream.skip(language << 1);
            stream.skip(stream.readUnsignedShort());
            // The array is kept across language changes, and each string is replaced in place.
            if (strings == null) {
                strings = new String[count];
            }
            for (int i = 0; i < count; i++) {
                int length = stream.readUnsignedShort();
                readFully(stream, buffer, length);
                strings[i] = new String(buffer, 0, length, "ISO8859_1");
            }
            stream.close();
            System.gc();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        leftLabelWidth = 5;
        char[] leftLabel = strings[25].toCharArray();
        for (int i = 0; i < leftLabel.length; i++) {
            leftLabelWidth += charWidths[leftLabel[i]];
        }
        rightLabelWidth = 5;
        char[] rightLabel = strings[22].toCharArray();
        for (int i = 0; i < rightLabel.length; i++) {
            rightLabelWidth += charWidths[rightLabel[i]];
        }
    }

    /**
     * -1 resets the bar, and any other step adds to it up to 100; serviceRepaints forces the paint
     * at once so the bar appears during the loading steps that follow.
     */
    private final void setLoadProgress(int step) {
        if (step == -1) {
            loadProgress = 0;
        } else {
            loadProgress += step;
            if (loadProgress > 100) {
                loadProgress = 100;
            }
        }
        needsPaint = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Resets the bar and drops the title image once loading is over.
     */
    private static final void clearLoadProgress() {
        loadProgress = 0;
        titleImage = null;
    }

    /**
     * Moves to nextState after more than one second, dropping the image so the next splash loads
     * its own.
     */
    private static final void updateSplash(long elapsed, int nextState) {
        idleTime += elapsed;
        if (idleTime > 1000L) {
            state = (byte) nextState;
            titleImage = null;
            idleTime = 0L;
        }
    }

    /**
     * Shows a splash image centred on white, loading it on first use.
     */
    private static final void drawSplashImage(Graphics graphics, String path) {
        if (titleImage == null) {
            try {
                titleImage = Image.createImage(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        graphics.setClip(0, 0, 132, 176);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 132, 176);
        graphics.drawImage(titleImage, 66, 88, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Title screen with the loading bar along the bottom 3 pixels; 50 percent fills 66 pixels.
     */
    private static final void drawTitleScreen(Graphics graphics) {
        if (titleImage == null) {
            try {
                titleImage = Image.createImage("/TITLE.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        graphics.setClip(0, 0, 132, 176);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 132, 176);
        if (176 - (lineHeight + 2 + 20 + 2) - (176 - (lineHeight + 2 + 20 + 2) - 150) / 2 < 176 - (lineHeight + 2 + 20 + 2)) {
            graphics.drawImage(titleImage, 66, 176 - (lineHeight + 2 + 20 + 2) - (176 - (lineHeight + 2 + 20 + 2) - 150) / 2, Graphics.HCENTER | Graphics.BOTTOM);
        } else {
            graphics.drawImage(titleImage, 66, 176 - (lineHeight + 2 + 20 + 2) - 2, Graphics.HCENTER | Graphics.BOTTOM);
        }
        graphics.setClip(0, 0, 132, 176);
        graphics.setColor(16711680);
        graphics.fillRect(0, 173, 132 * loadProgress / 100, 3);
        graphics.setColor(0);
    }

    /**
     * Draws string index word-wrapped into the panel, optionally framed with a rounded box and
     * shadow and clipped inside it. Lines above the scroll offset are laid out but not drawn, and
     * once a line lies too low the loop stops and sets moreText. The framed panel shows small
     * arrows when scrolled down and when more text follows.
     */
    private static final void drawMessage(Graphics graphics, int index, boolean framed, boolean centered) {
        graphics.setClip(0, 0, 132, 176);
        if (framed) {
            graphics.setColor(3342387);
            graphics.fillRoundRect(panelX - 2, panelY + 2, panelWidth, panelHeight, 10, 10);
            graphics.setColor(15641343);
            graphics.fillRoundRect(panelX, panelY, panelWidth, panelHeight, 10, 10);
            graphics.setColor(3342387);
            graphics.drawRoundRect(panelX, panelY, panelWidth, panelHeight, 10, 10);
            graphics.setClip(panelX + 2, panelY + 2, panelWidth - 4, panelHeight - 4);
        }
        int end = 0;
        char[] text = strings[index].toCharArray();
        int lineY = scrollOffset;
        moreText = 0;
        int length;
        // word wrap: lines break after spaces and hyphens or at newlines
        for (int start = 0; start < text.length; start += length) {
            int breakAt = 0;
            length = 0;
            int width = 0;
            // The width budget is panelWidth - 25, which is 97 pixels for the 122-wide text panel.
            // Control characters weigh 99, so a newline always stops the line.
            while (width < panelWidth - 25) {
                // At the end of the text breakAt is reset so the rest is taken whole.
                if ((end = start + length) == text.length) {
                    breakAt = 0;
                    break;
                }
                width += charWidths[text[end]];
                if (text[end] == '\n') {
                    breakAt = end;
                    break;
                }
                // A space or hyphen is a break point after itself, so it stays on the line;
                // without one, the line is cut where the width ran out.
                if (text[end] == ' ') {
                    breakAt = end + 1;
                } else if (text[end] == '-') {
                    breakAt = end + 1;
                }
                length++;
            }
            if (breakAt > 0) {
                length = breakAt - start;
            }
            if (lineY >= 0) {
                String line = new String(text, start, length);
                if (centered) {
                    graphics.drawString(line, 66, panelY + 2 + lineY, Graphics.HCENTER | Graphics.TOP);
                } else {
                    graphics.drawString(line, panelX + 5, panelY + 2 + lineY, Graphics.LEFT | Graphics.TOP);
                }
                // A line ended by a newline excludes it, and length is raised after drawing so the
                // next line starts past it.
                if (end < text.length && text[end] == '\n' && breakAt == end) {
                    length++;
                }
            } else if (end < text.length && text[end] == '\n' && breakAt == end) {
                length++;
            }
            // After each line the position moves down lineHeight + 1; a line placed lower than
            // panelHeight - lineHeight - 1 ends the loop and sets moreText.
            if (lineY <= panelHeight - lineHeight - 1) {
                lineY += lineHeight + 1;
            } else {
                start = text.length;
                moreText = 1;
            }
        }
        graphics.setClip(0, 0, 132, 176);
        if (framed) {
            if (scrollOffset < 0) {
                graphics.setColor(0);
                graphics.drawLine(panelX + panelWidth - 6, panelY + 3, panelX + panelWidth - 6, panelY + 3);
                graphics.drawLine(panelX + panelWidth - 5, panelY + 4, panelX + panelWidth - 7, panelY + 4);
                graphics.drawLine(panelX + panelWidth - 4, panelY + 5, panelX + panelWidth - 8, panelY + 5);
                graphics.drawLine(panelX + panelWidth - 3, panelY + 6, panelX + panelWidth - 9, panelY + 6);
            }
            if (moreText == 1) {
                graphics.setColor(0);
                graphics.drawLine(panelX + panelWidth - 6, panelY + panelHeight - 4, panelX + panelWidth - 6, panelY + panelHeight - 4);
                graphics.drawLine(panelX + panelWidth - 5, panelY + panelHeight - 5, panelX + panelWidth - 7, panelY + panelHeight - 5);
                graphics.drawLine(panelX + panelWidth - 4, panelY + panelHeight - 6, panelX + panelWidth - 8, panelY + panelHeight - 6);
                graphics.drawLine(panelX + panelWidth - 3, panelY + panelHeight - 7, panelX + panelWidth - 9, panelY + panelHeight - 7);
            }
        }
    }

    /**
     * Runs the intro script. The first tick of each new introStep does that step's setup
     * (sequences, panel, beat reset), and then the kind of step decides the rest. Steps with the
     * message box wait for key -1 and allow scrolling; step 2 plays a demo bar; step 12 waits for
     * three correct pattern keys; 16 waits for both dancer animations; 5 and 15 are practice bars
     * that advance on a hit; and any key at 25 ends the intro through state 5.
     */
    private static final void updateIntro(long elapsed) {
        if (introStep != prevIntroStep) {
            switch (introStep) {
                case 0:
                    // Step 0 moves the panel to the lower part of the screen: 124 wide and 40 high
                    // at y 117 with lineHeight 14.
                    panelWidth = 124;
                    panelHeight = 59 - lineHeight - 5;
                    panelY = 117;
                    panelX = 4;
                    introIndex = 35;
                    introShowing = true;
                    beat = 0;
                    beatTime = 250;
                    needsRedraw = true;
                    break;
                case 2:
                    introShowing = false;
                    break;
                case 3:
                    introIndex++;
                    introShowing = true;
                    primarySequence = buildSequence(0);
                    beat = 0;
                    beatTime = 250;
                    needsRedraw = true;
                    break;
                case 5:
                    introShowing = false;
                    break;
                case 8:
                    introIndex++;
                    primarySequence = buildSequence(7);
                    inputPos = 0;
                    activeLane = 0;
                    beat = 0;
                    beatTime = 250;
                    break;
                case 12:
                    introShowing = false;
                    beat = 0;
                    sequenceDue = false;
                    beatTime = 250;
                    break;
                case 14:
                    introIndex++;
                    inputPos = 0;
                    beat = 0;
                    beatTime = 250;
                    sequenceDue = false;
                    break;
                case 15:
                    introShowing = false;
                    dancers[0].start();
                    dancers[1].start();
                    break;
                case 16:
                    break;
                case 19:
                    introIndex++;
                    primarySequence = buildSequence(14);
                    secondarySequence = buildSequence(18);
                    inputPos = 0;
                    barHeight = 47;
                    break;
                case 25:
                    introShowing = false;
                    break;
                default:
                    introIndex++;
                    introShowing = true;
                    break;
            }
            if (!introShowing) {
                needsRedraw = true;
            }
            if (introStep == 24 || introStep == 21 || introStep == 14 || introStep == 11) {
                needsRedraw = true;
            }
            scrollOffset = 0;
            prevIntroStep = introStep;
        }
        if (introShowing) {
            for (int i = 0; i < keyQueueSize; i++) {
                switch (keyQueue[i]) {
                    case -60:
                        if (moreText == 1) {
                            scrollOffset -= lineHeight + 1;
                        }
                        break;
                    case -59:
                        scrollOffset += lineHeight + 1;
                        if (scrollOffset > 0) {
                            scrollOffset = 0;
                        }
                        break;
                    case -1:
                        keyQueueSize = 0;
                        introStep++;
                        return;
                    default:
                        break;
                }
            }
            keyQueueSize = 0;
            return;
        }
        // Step 2 runs the beat clock alone and moves on 250 ms into beat 3.
        if (introStep == 2) {
            beatTime += elapsed;
            if (beatTime >= 1000) {
                beatTime -= 1000;
                beat++;
            }
            if (beat == 3 && beatTime > 250) {
                introStep++;
            }
            keyQueueSize = 0;
            return;
        }
        if (introStep != 5 && introStep != 15) {
            // Step 12 runs bars without scoring; 250 ms into each bar the input is reset so the
            // keys can be tried again.
            if (introStep == 12) {
                for (int i = 0; i < keyQueueSize; i++) {
                    handleKey(keyQueue[i]);
                    if (inputPos == 3) {
                        introStep++;
                    }
                }
                keyQueueSize = 0;
                beatTime += elapsed;
                if (beatTime >= 1000) {
                    beatTime -= 1000;
                    beat++;
                    beat %= beatsPerBar;
                    if (beat == 0) {
                        sequenceDue = true;
                    }
                    feedback = -1;
                }
                if (sequenceDue && beatTime >= 250) {
                    gameState = 0;
                    inputPos = 0;
                    activeLane = 0;
                    stepMatched = false;
                    sequenceDue = false;
                }
                return;
            }
            if (introStep == 16) {
                dancers[0].update(elapsed);
                dancers[1].update(elapsed);
                if (dancers[0].getStatus() == 64 && dancers[1].getStatus() == 64) {
                    introStep++;
                    dancers[0].prepare();
                    dancers[1].prepare();
                }
            }
            if (introStep == 25 && keyQueueSize > 0) {
                state = 5;
                keyQueueSize = 0;
            }
            keyQueueSize = 0;
            return;
        }
        // Steps 5 and 15: keys are judged, and any state other than a hit or an open bar is reset
        // so the bar can be tried again. At 250 ms into each bar the result becomes feedback 0 or
        // 1, and a hit moves to the next step at the next beat.
        for (int i = 0; i < keyQueueSize; i++) {
            handleKey(keyQueue[i]);
            if (gameState != 1 && gameState != 0) {
                gameState = 0;
                inputPos = 0;
                stepMatched = false;
            }
        }
        keyQueueSize = 0;
        beatTime += elapsed;
        if (beatTime >= 1000) {
            beatTime -= 1000;
            beat++;
            beat %= beatsPerBar;
            if (beat == 0) {
                sequenceDue = true;
            }
            if (feedback == 0) {
                beat = 0;
                beatTime = 250;
                introStep++;
            }
            feedback = -1;
        }
        if (sequenceDue && beatTime >= 250) {
            if (gameState == 1) {
                feedback = 0;
            } else {
                feedback = 1;
            }
            gameState = 0;
            inputPos = 0;
            activeLane = 0;
            stepMatched = false;
            sequenceDue = false;
        }
    }

    /**
     * Starts in state 7, the first splash, using the whole screen.
     */
    public GameCanvas(Display targetDisplay) {
        display = targetDisplay;
        state = 7;
        setFullScreenMode(true);
    }

    /**
     * One tick of the main loop: measures elapsed time, runs the logic of the current state, then
     * requests a paint and queues itself again with callSerially. Several states fall through, so
     * setup and the first update happen in the same tick.
     */
    public final void run() {
        long now;
        long elapsed = (now = System.currentTimeMillis()) - lastTickTime;
        lastTickTime = now;
        transitioning = false;
        // A gap of a second or more, or a clock that went backwards, is replaced by 1 ms. This
        // stops a suspend or a clock change from jumping the game ahead, and the frame is then
        // redrawn in full. A tick that did not move the clock counts as 0 ms.
        if (elapsed >= 1000L || elapsed < 0L) {
            elapsed = 1L;
            needsRedraw = true;
        }
        switch (state) {
            case 0:
                setLoadProgress(-1);
                // Width table for drawMessage and the label widths; it must be filled before
                // loadStrings measures the labels.
                for (int i = 32; i < 256; i++) {
                    charWidths[i] = (byte) font.charWidth((char) i);
                    charWidths[i]++;
                }
                for (int i = 0; i < 32; i++) {
                    charWidths[i] = 99;
                }
                // loadHighScores runs before loadStrings so that a stored language is the one
                // loaded.
                loadHighScores();
                loadStrings(languageIndex);
                try {
                    backBuffer = Image.createImage(132, 176);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Sprite.init();
                rng = new Random();
                subMode = 0;
                characterIndex = 0;
                level = 0;
                scriptIndex = 0;
                scriptCursor = 0;
                selectorIndex = 0;
                if (languageIndex == -1) {
                    scriptIndex = 12;
                }
                state = 1;
                // falls through
            case 1:
                initMenu();
                Sound.load((byte) 0);
                if (soundOn) {
                    Sound.resume();
                }
                lastTickTime = System.currentTimeMillis();
                // Loading time is not counted: the clock is restarted and this tick's elapsed is
                // set to 1.
                elapsed = 1L;
                state = 2;
                clearLoadProgress();
                System.gc();
                // falls through
            case 2:
                updateMenu(elapsed);
                break;
            case 3:
                // Round setup runs in this tick with keys blocked, and play then begins at once
                // with a fresh clock and a full redraw.
                transitioning = true;
                Sound.stop();
                Sound.release();
                startGame();
                Thread.yield();
                setLoadProgress(10);
                clearLoadProgress();
                lastTickTime = System.currentTimeMillis();
                state = 4;
                needsRedraw = true;
                // falls through
            case 4:
                updateGame(elapsed);
                break;
            case 5:
                endRound();
                break;
            case 6:
                updateSplash(elapsed, 0);
                break;
            case 7:
                updateSplash(elapsed, 6);
                break;
            case 8:
                idleTime += elapsed;
                if (idleTime > 3000L) {
                    M.quit();
                }
                break;
            default:
                break;
        }
        // needsPaint lets the following paint draw, and callSerially queues the next tick.
        needsPaint = true;
        repaint();
        display.callSerially(this);
    }

    /**
     * Public way for other classes to write the record through saveHighScores.
     */
    public static final void saveData() {
        saveHighScores();
    }

    /**
     * When the canvas is shown again a full redraw is requested, and play resumes unless it was
     * paused by key; in the menu state with sound on, Sound.pause and then Sound.resume are
     * called.
     */
    public final void showNotify() {
        needsRedraw = true;
        if (!userPaused) {
            resumeGame();
        }
        if (state == 2 && soundOn) {
            Sound.pause();
            Sound.resume();
        }
    }

    /**
     * Leaving the screen pauses play by opening the pause menu, and pauses sound in any state.
     */
    public final void hideNotify() {
        if (state == 4) {
            pauseGame();
        }
        Sound.pause();
    }

    /**
     * Draws the current state's screen, but only once per tick through needsPaint. Every call sets
     * needsRedraw, so the next play paint is a full one. State 5 draws nothing, and state 8 shows
     * message 2 centred without a frame over the background.
     */
    public final void paint(Graphics graphics) {
        needsRedraw = true;
        if (!needsPaint) {
            return;
        }
        needsPaint = false;
        switch (state) {
            case 0:
            case 1:
                drawTitleScreen(graphics);
                return;
            case 2:
                drawMenu(graphics);
                return;
            case 3:
                drawTitleScreen(graphics);
                return;
            case 4:
                paintGame(graphics);
                return;
            case 5:
                return;
            case 6:
                drawSplashImage(graphics, "/wonder.png");
                return;
            case 7:
                drawSplashImage(graphics, "/vug.png");
                return;
            case 8:
                drawBackground(graphics);
                graphics.setColor(16777215);
                drawMessage(graphics, 2, false, true);
                break;
            default:
                break;
        }
    }
}
