/*
 * Drives the real game through its MIDlet in the emulated host, with one ordered test for each
 * job: menus, rounds in each mode, the tutorial, help, high scores, sound, name entry, saving,
 * pausing and exit. Every test starts from the state @BeforeEach leaves: the host started once for
 * the JVM, any leftover round ended, and the main menu showing with language 0's strings, no level
 * unlocked and the first character selected. Keys go through Game.keys, and fields are read and
 * written through Game's reflection helpers, so each access falls between two ticks of the game
 * loop. The order annotations matter because test 17 destroys the MIDlet and so has to run last.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** One test for each job of the game, driven through the MIDlet as MicroEmulator starts it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameTest {
    /**
     * These are key codes as handed to the canvas's keyPressed; Game.mainMenuEntry uses the same
     * -62 and -1 for right and select, and digit keys are passed as their characters, such as '5'.
     */
    static final int OK = -1, BACK = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62;

    /**
     * Brings the game back to the main menu whatever the previous test left. A round still in
     * state 4 is unpaused and pushed to gameState 9 and state 5, the same pair test 16 uses to
     * leave a round, and the wait lets the game walk back to state 2.
     */
    @BeforeEach
    void menu() throws Exception {
        Game.start();
        Game.onLoop(() -> {
            if (Game.num("state") == 4) {
                Game.set("paused", false);
                Game.set("gameState", 9);
                Game.set("state", 5);
            }
            return null;
        });
        Game.waitFor("a menu", () -> Game.num("state") == 2);
        // The expected menu numbers, cursor positions and strings in the tests all assume this
        // reset: language 0's strings, level 0 unlocked, the first character, and the main menu at
        // cursor 0.
        Game.onLoop(() -> {
            Game.call("loadStrings", 0);
            Game.set("unlockedLevel", 0);
            Game.set("characterIndex", 0);
            Game.set("scriptIndex", 0);
            Game.set("scriptCursor", 0);
            return null;
        });
    }

    static int menuIndex() {
        return Game.num("scriptIndex");
    }

    /** Starts a round from the menu the player is in by selecting its item at the cursor. */
    static void startRound() throws Exception {
        // OK selects whatever row the cursor is on, so callers move the cursor first; the wait
        // ends once the game is in state 4, the round.
        Game.keys(OK);
        Game.waitFor("the round", () -> Game.num("state") == 4);
    }

    /** Ends the countdown, then lets the clock run out with the meter at or below its target. */
    static void endRound(boolean win) throws Exception {
        // A win sets the meter to its target and a loss sets it to 0, then gameState 0 with no
        // time left lets the loop reach a result. gameState 8 is the won result (test 9) and 9 the
        // end (test 7), so waiting for 8 or more covers both.
        Game.setAll("currentValue", win ? Game.num("targetValue") : 0, "gameState", 0, "timeRemaining", 0);
        Game.waitFor("the result", () -> Game.num("gameState") >= 8);
        // timeRemaining is cleared again once the result shows, which callers rely on to move on
        // to the next screen or the menu.
        Game.setAll("timeRemaining", 0);
    }

    static void waitMenu() throws Exception {
        Game.waitFor("the menu", () -> Game.num("state") == 2);
    }

    @Test
    @Order(1)
    void startShowsSplashesThenLanguageMenuThenMainMenuOnceStored() throws Exception {
        // Game.start recorded each distinct state from the canvas's creation until state 2: the
        // splash states 7 and 6, then 0 and 1, then the menu. With no language stored, the first
        // menu reached is 12, the language list.
        assertEquals(Arrays.asList(7, 6, 0, 1, 2), Game.startStates);
        assertEquals(12, Game.firstMenu);
        // Stores language 2, clears languageIndex and sends the game back to state 0 so startup
        // runs again. This time it must find the stored language and open the main menu, 0,
        // instead of 12, with language 2's strings loaded.
        Game.onLoop(() -> {
            Game.call("loadStrings", 2);
            Game.call("saveHighScores");
            Game.set("languageIndex", -1);
            Game.set("state", 0);
            return null;
        });
        waitMenu();
        assertEquals(0, menuIndex());
        assertEquals(2, Game.num("languageIndex"));
        assertEquals("Quitter", Game.string(30));
    }

    @Test
    @Order(2)
    void languageChosenFromFirstStartMenuAndFromOptions() throws Exception {
        // Starts where the first-start language menu, 12, would be; RIGHT then OK picks language 1
        // and returns to the main menu with its strings loaded.
        Game.setAll("scriptIndex", 12);
        Game.keys(RIGHT, OK);
        assertEquals(0, menuIndex());
        assertEquals(1, Game.num("languageIndex"));
        assertEquals("Menü", Game.string(22));
        // Entry 3 opens Options, menu 4 per test 3. Its second row leads to the same language menu
        // 12, and choosing there also reloads the strings, here language 4's.
        Game.mainMenuEntry(3);
        Game.keys(DOWN, OK);
        assertEquals(12, menuIndex());
        Game.keys(RIGHT, RIGHT, RIGHT, OK);
        assertEquals(4, Game.num("languageIndex"));
        assertEquals("Esci", Game.string(30));
        assertEquals("Italiano", Game.string(32));
    }

    @Test
    @Order(3)
    void mainMenuMovesThroughSixEntriesAndBackReturnsWhereAllowed() throws Exception {
        // Five RIGHTs take the cursor from 0 to 5 and the sixth wraps it to 0; LEFT from 0 wraps
        // it back to 5.
        for (int i = 0; i < 6; i++) {
            assertEquals(i, Game.num("scriptCursor"));
            Game.keys(RIGHT);
        }
        assertEquals(0, Game.num("scriptCursor"));
        Game.keys(LEFT);
        assertEquals(5, Game.num("scriptCursor"));
        // Entries 0 to 4 open menus 1 to 5, and BACK returns each one to the main menu; entry 5,
        // exit, is left to test 17 because it ends the MIDlet. A BACK on the main menu itself
        // stays there.
        int[] targets = {1, 2, 3, 4, 5};
        for (int entry = 0; entry < targets.length; entry++) {
            Game.mainMenuEntry(entry);
            assertEquals(targets[entry], menuIndex());
            Game.keys(BACK);
            assertEquals(0, menuIndex());
        }
        Game.keys(BACK);
        assertEquals(0, menuIndex());
    }

    @Test
    @Order(4)
    void playMenuLocksCharactersAboveUnlockedLevelAndEnablesModes() throws Exception {
        // The play menu opens with its cursor on row 1, where LEFT and RIGHT change
        // characterIndex.
        Game.mainMenuEntry(0);
        assertEquals(1, menuIndex());
        assertEquals(1, Game.num("scriptCursor"));
        Game.keys(RIGHT);
        assertEquals(1, Game.num("characterIndex"));
        Game.ticks(2);
        // Character 1 is above unlockedLevel 0, so DOWN and OK leave both the menu and the cursor
        // unchanged.
        Game.keys(DOWN, OK);
        assertEquals(1, menuIndex());
        assertEquals(1, Game.num("scriptCursor"));
        // With character 0 and only level 0 unlocked, OK on row 1 opens menu 6 and the next row
        // opens menu 7, while the time attack row is passed over.
        Game.keys(LEFT, DOWN, DOWN);
        assertEquals(1, Game.num("scriptCursor"), "time attack is skipped while locked");
        Game.keys(OK);
        assertEquals(6, menuIndex());
        Game.keys(BACK, DOWN, OK);
        assertEquals(7, menuIndex());
        Game.keys(BACK);
        // Unlocking level 1 makes the time attack row selectable, so two DOWNs and OK now open
        // menu 8.
        Game.setAll("unlockedLevel", 1);
        Game.ticks(2);
        Game.keys(DOWN, DOWN, OK);
        assertEquals(8, menuIndex());
    }

    @Test
    @Order(5)
    void contestGoesThroughThreeScreensKeepingScoreThenUnlocksNextLevel() throws Exception {
        // OK on the play menu's row 1 opens menu 6, whose round runs in mode 2 over three screens
        // counted by subMode.
        Game.mainMenuEntry(0);
        Game.keys(OK);
        assertEquals(6, menuIndex());
        startRound();
        assertEquals(2, Game.num("mode"));
        // The score is set once; each later screen must carry it over unchanged.
        Game.setAll("score", 700);
        for (int screen = 1; screen < 3; screen++) {
            // next copies the loop variable because the lambda needs an effectively final value;
            // each new screen restarts in the countdown, gameState 7.
            int next = screen;
            endRound(true);
            Game.waitFor("the next screen", () -> Game.num("state") == 4 && Game.num("subMode") == next && Game.num("gameState") == 7);
            assertEquals(700, Game.num("score"));
        }
        assertEquals(2, Game.num("subMode"));
        // Winning the third screen ends the contest at menu 13, the name entry of test 14, with
        // slot 3 chosen; confirming it unlocks level 1.
        endRound(true);
        waitMenu();
        assertEquals(13, menuIndex());
        assertEquals(3, Game.num("selectedSlot"));
        Game.keys(OK);
        assertEquals(1, Game.num("unlockedLevel"));
        // Zeroing unlockedLevel and reloading from the record store shows the unlock was saved,
        // not just held in the field.
        Game.onLoop(() -> {
            Game.set("unlockedLevel", 0);
            Game.call("loadHighScores");
            return null;
        });
        assertEquals(1, Game.num("unlockedLevel"));

        // Character 1 is now open: its round runs at level 1 with the meter starting at 30, and a
        // lost round returns to the play menu with subMode back at 0.
        Game.mainMenuEntry(0);
        Game.keys(RIGHT);
        Game.ticks(2);
        Game.keys(OK);
        startRound();
        assertEquals(1, Game.num("level"));
        assertEquals(30, Game.num("currentValue"), "the meter starts higher on each level");
        endRound(false);
        waitMenu();
        assertEquals(1, menuIndex());
        assertEquals(0, Game.num("subMode"));
    }

    @Test
    @Order(6)
    void soloShowsLevelStarsLockedMovesAndFreezesOnEachMeterLevel() throws Exception {
        // With two levels unlocked, character 1 opens the solo setup, menu 7.
        Game.setAll("unlockedLevel", 2);
        Game.mainMenuEntry(0);
        Game.keys(RIGHT);
        Game.ticks(2);
        Game.keys(DOWN, OK);
        assertEquals(7, menuIndex());
        // DOWN then RIGHT sets level 1; two LEFTs end at 0 rather than wrapping, and UP then OK
        // opens the move list, menu 15.
        Game.keys(DOWN, RIGHT);
        assertEquals(1, Game.num("level"));
        Game.keys(LEFT, LEFT);
        assertEquals(0, Game.num("level"));
        Game.keys(UP, OK);
        assertEquals(15, menuIndex());
        // previewSprite's animation follows the cursor: it is 0 at first and 6 after two RIGHTs,
        // where OK stays in the menu because those moves are locked.
        Sprite preview = (Sprite) Game.get("previewSprite");
        assertEquals(0, preview.getAnimation());
        Game.keys(RIGHT, RIGHT);
        assertEquals(6, ((Sprite) Game.get("previewSprite")).getAnimation(), "the third moves are locked");
        Game.keys(OK);
        assertEquals(15, menuIndex());
        // One step back and OK picks combo 1 and returns to menu 7.
        Game.keys(LEFT, OK);
        assertEquals(7, menuIndex());
        assertEquals(1, Game.num("comboIndex"));
        Game.keys(DOWN);
        startRound();
        assertEquals(2, Game.num("subMode"));
        // Forces a running bar, gameState 1, with a one-key sequence and the meter at 40, so the
        // loop reaches a meter level and sets waitingForKey.
        Game.setAll("gameState", 1,
                "activeLane", 1,
                "primarySequence", new int[] {8},
                "currentValue", 40,
                "beat", 0,
                "beatTime", 300,
                "sequenceDue", true);
        Game.waitFor("the first level", () -> Game.flag("waitingForKey"));
        Sprite dancer = ((Sprite[]) Game.get("dancers"))[0];
        assertEquals(1, dancer.getAnimation());
        // While waitingForKey holds, timeRemaining must not move over 100 ms and three ticks. The
        // first '5' changes the dancer from animation 1 to 2 but keeps the wait; the second '5'
        // clears it.
        int frozen = Game.num("timeRemaining");
        Thread.sleep(100);
        Game.ticks(3);
        assertEquals(frozen, Game.num("timeRemaining"));
        Game.keys('5');
        assertTrue(Game.flag("waitingForKey"));
        assertEquals(2, dancer.getAnimation());
        Game.keys('5');
        assertFalse(Game.flag("waitingForKey"));
        endRound(false);
        waitMenu();
        assertEquals(1, menuIndex());
    }

    @Test
    @Order(7)
    void timeAttackCountsUpDrainsOnMissesAndEndsWhenEmpty() throws Exception {
        // With level 1 unlocked, the time attack row two DOWNs below becomes selectable; its round
        // runs in mode 3.
        Game.setAll("unlockedLevel", 1);
        Game.mainMenuEntry(0);
        Game.ticks(2);
        Game.keys(DOWN, DOWN, OK);
        assertEquals(8, menuIndex());
        startRound();
        assertEquals(3, Game.num("mode"));
        // In time attack timeRemaining counts up, so it is larger after 200 ms and two ticks.
        int before = Game.num("timeRemaining");
        Thread.sleep(200);
        Game.ticks(2);
        assertTrue(Game.num("timeRemaining") > before);
        Game.setAll("timeRemaining", 5000);
        Game.waitFor("the first sequence", () -> Game.num("gameState") == 0);
        // One missed bar drains the meter to 97 and shows feedback 1.
        miss();
        Game.waitFor("the miss", () -> Game.num("feedback") == 1);
        assertEquals(97, Game.num("currentValue"));
        // From 2, the next miss empties the meter and ends the round with gameState 9. The score
        // of 5000 then goes into highScores[4] at slot 1, and name entry opens.
        Game.setAll("currentValue", 2, "score", 5000);
        miss();
        Game.waitFor("the end", () -> Game.num("gameState") == 9);
        Game.setAll("timeRemaining", 0);
        waitMenu();
        assertEquals(13, menuIndex());
        assertEquals(1, Game.num("selectedSlot"));
        assertEquals(5000, ((int[][]) Game.get("highScores"))[4][1]);
    }

    /** Lets the bar settle with nothing pressed. */
    static void miss() throws Exception {
        // gameState 0 at beat 0, with beatTime 260 and a sequence due, restarts a bar that then
        // passes with no key pressed; callers wait to see it scored as a miss.
        Game.setAll("gameState", 0, "beat", 0, "beatTime", 260, "sequenceDue", true);
    }

    @Test
    @Order(8)
    void roundCountsDownThenScoresHitsAndMisses() throws Exception {
        Game.mainMenuEntry(0);
        Game.keys(OK);
        startRound();
        // The round opens in the countdown, gameState 7, showing message 120; later the first
        // sequence arrives in gameState 0 and message 15, "Go!", shows.
        assertEquals(120, Game.num("messageIndex"));
        assertEquals(7, Game.num("gameState"));
        Game.setAll("timeRemaining", 115700);
        Game.waitFor("the first sequence", () -> Game.num("gameState") == 0 && Game.get("primarySequence") != null);
        Game.waitFor("Go", () -> Game.num("messageIndex") == 15);
        assertEquals("Go!", Game.string(15));
        // Sets up a bar on lane 1 that needs keys 1, 2 and 3 and then the trigger 8; the three
        // digits move inputPos to 3.
        Game.setAll("primarySequence", new int[] {1, 2, 3, 8},
                "inputPos", 0,
                "activeLane", 1,
                "score", 0,
                "beat", 1,
                "beatTime", 0);
        Game.keys('1', '2', '3');
        assertEquals(3, Game.num("inputPos"));
        // Beat and time are set and '8' is pressed inside one loop call, so no tick runs between
        // them and the trigger falls on the bar's last beat. The hit gives gameState 1, feedback 0
        // and 40 points from a score of 0.
        Game.onLoop(() -> {
            Game.set("beat", Game.num("beatsPerBar") - 1);
            Game.set("beatTime", 800);
            M.canvas.keyPressed('8');
            return null;
        });
        Game.ticks(2);
        assertEquals(1, Game.num("gameState"));
        Game.waitFor("the hit", () -> Game.num("feedback") == 0);
        assertEquals(40, Game.num("score"));

        Game.setAll("primarySequence", new int[] {1, 2, 3, 8},
                "secondarySequence", null,
                "inputPos", 0,
                "activeLane", 1,
                "beat", 1,
                "beatTime", 0);
        // Pressing 2 where 1 is expected drops the lane to -1; moving to beat 3 at 900 then lets
        // the bar close as a miss.
        Game.keys('2');
        assertEquals(-1, Game.num("activeLane"), "a wrong key loses the bar");
        Game.setAll("beat", 3, "beatTime", 900);
        Game.waitFor("the miss", () -> Game.num("feedback") == 1);
        // Same setup, but the trigger 8 comes while inputPos is still 0, so the bar is scored as a
        // miss, gameState 2.
        Game.onLoop(() -> {
            Game.set("primarySequence", new int[] {1, 2, 3, 8});
            Game.set("inputPos", 0);
            Game.set("activeLane", 1);
            Game.set("beat", 1);
            Game.set("beatTime", 0);
            M.canvas.keyPressed('8');
            return null;
        });
        Game.ticks(2);
        assertEquals(2, Game.num("gameState"), "a trigger before its keys is a miss");
        endRound(false);
        waitMenu();
    }

    @Test
    @Order(9)
    void wonRoundPlaysTheEffectSampleThenGoesOn() throws Exception {
        Game.mainMenuEntry(0);
        Game.keys(OK);
        startRound();
        // A won result plays the effect through Sound.playWav, which replaces the looping tune, so
        // the player read from Sound's private field now holds WAV content. Clearing timeRemaining
        // again moves on to the contest's second screen.
        Game.setAll("currentValue", Game.num("targetValue"), "gameState", 0, "timeRemaining", 0);
        Game.waitFor("the won result", () -> Game.num("gameState") == 8);
        assertEquals("audio/x-wav", ((Player) Game.get(Sound.class, "player")).getContentType());
        Game.setAll("timeRemaining", 0);
        Game.waitFor("the next screen", () -> Game.num("state") == 4 && Game.num("subMode") == 1);
    }

    @Test
    @Order(10)
    void tutorialRunsToItsLastStepAndBackToHelp() throws Exception {
        // Entry 1 opens help, menu 2, and startRound's OK there starts the tutorial as a round.
        Game.mainMenuEntry(1);
        startRound();
        // message[step] keeps the text index shown at each step, for the checks below.
        int[] message = new int[26];
        while (Game.num("introStep") < 25) {
            // The four fields are read in one loop call so they agree with each other. A step that
            // just changed gets a tick to settle, and a shown message is recorded and dismissed
            // with OK. Steps 2, 12, 5 and 15 wait for the player's part, which is supplied here:
            // moving the bar on, the keys 1, 2 and 3, or a trigger 8 at the bar's end, with step
            // 15 needing both keys and trigger.
            int[] now = Game.onLoop(() -> new int[] {Game.num("introStep"), Game.num("prevIntroStep"),
                Game.num("introShowing"), Game.num("introIndex")});
            int step = now[0];
            if (step != now[1]) {
                Game.ticks(1);
            } else if (now[2] == 1) {
                message[step] = now[3];
                Game.keys(OK);
            } else if (step == 2) {
                Game.setAll("beat", 3, "beatTime", 300);
                Game.ticks(2);
            } else if (step == 12) {
                Game.keys('1', '2', '3');
            } else if (step == 5 || step == 15) {
                if (step == 15) {
                    Game.keys('1', '2', '3');
                }
                Game.onLoop(() -> {
                    Game.set("beat", 3);
                    Game.set("beatTime", 800);
                    M.canvas.keyPressed('8');
                    return null;
                });
                // The result is ignored, because the outer loop reads the step again either way.
                Game.within(3000, () -> Game.num("introStep") != step);
            } else {
                Thread.sleep(20);
            }
        }
        assertEquals(35, message[0]);
        assertEquals(46, message[14]);
        assertEquals(54, message[24]);
        // Key '0' after the last step returns to help, menu 2.
        Game.keys('0');
        waitMenu();
        assertEquals(2, menuIndex());
    }

    @Test
    @Order(11)
    void helpTextsAndAboutOpenAndScroll() throws Exception {
        // After i+1 RIGHTs in help, OK opens pages 10, 9 and 11 in turn; row 1 of each page's menu
        // data holds text 55, 57 and 56.
        int[] pages = {10, 9, 11};
        int[] texts = {55, 57, 56};
        for (int i = 0; i < pages.length; i++) {
            Game.mainMenuEntry(1);
            for (int j = 0; j <= i; j++) {
                Game.keys(RIGHT);
            }
            Game.keys(OK);
            assertEquals(pages[i], menuIndex());
            assertEquals(texts[i], ((short[][][]) Game.get("menus"))[pages[i]][1][1]);
            Game.keys(BACK);
            assertEquals(2, menuIndex());
        }
        // Entry 4 opens the about menu, 5; once layout sets moreText, DOWN scrolls the text by 15
        // and two UPs stop at offset 0.
        Game.mainMenuEntry(4);
        assertEquals(5, menuIndex());
        Game.waitFor("the text laid out", () -> Game.num("moreText") == 1);
        Game.keys(DOWN);
        assertEquals(-15, Game.num("scrollOffset"));
        Game.keys(UP, UP);
        assertEquals(0, Game.num("scrollOffset"));
    }

    @Test
    @Order(12)
    void highScoreTablesBrowseBothWays() throws Exception {
        // The high score menu's cursor wraps over six tables: LEFT from 0 gives 5, then two RIGHTs
        // give 0 and 1.
        Game.mainMenuEntry(2);
        assertEquals(3, menuIndex());
        Game.keys(LEFT);
        assertEquals(5, Game.num("scriptCursor"));
        Game.keys(RIGHT, RIGHT);
        assertEquals(1, Game.num("scriptCursor"));
    }

    @Test
    @Order(13)
    void soundOptionStopsAndResumesMusic() throws Exception {
        Game.mainMenuEntry(3);
        // The same Player object is checked throughout: turning sound off only stops it back to
        // PREFETCHED, and turning it on starts it again rather than loading a new one.
        Player player = (Player) Game.get(Sound.class, "player");
        assertEquals(Player.STARTED, player.getState());
        Game.keys(RIGHT);
        assertFalse(Game.flag("soundOn"));
        assertEquals(Player.PREFETCHED, player.getState());
        Game.keys(RIGHT);
        assertTrue(Game.flag("soundOn"));
        assertEquals(Player.STARTED, player.getState());
    }

    @Test
    @Order(14)
    void nameEntryEditsLettersAndStoresTheName() throws Exception {
        // insertScore with a mode 3 score places the name at a slot and opens name entry, menu 13,
        // with the cursor on the first letter.
        Game.onLoop(() -> {
            Game.set("mode", 3);
            Game.set("level", 0);
            Game.set("score", 4000);
            Game.set("playerName", "Aaa");
            Game.call("insertScore");
            Game.set("scriptCursor", 0);
            return null;
        });
        assertEquals(13, menuIndex());
        // Traced against the result: DOWN, UP, UP turn A into B, back to A and round to Z; RIGHT
        // then UP turns the second a into z; LEFT, LEFT wrap the cursor from the second letter
        // round to the third, and DOWN turns its a into b.
        Game.keys(DOWN, UP, UP, RIGHT, UP, LEFT, LEFT, DOWN);
        assertEquals("Zzb", Game.get("playerName"));
        int slot = Game.num("selectedSlot");
        // OK stores the name in table 4 at the chosen slot and returns to the play menu.
        Game.keys(OK);
        assertEquals("Zzb", ((String[][]) Game.get("highScoreNames"))[4][slot]);
        assertEquals(1, menuIndex());
    }

    @Test
    @Order(15)
    void savedSettingsAndTablesSurviveAFreshLoad() throws Exception {
        // Saves non-default settings and one table entry, overwrites them in memory, then loads;
        // every value must come back from the LARRYRECORD store.
        Game.onLoop(() -> {
            Game.set("languageIndex", 3);
            Game.set("unlockedLevel", 2);
            Game.set("soundOn", false);
            Game.set("hintsOn", true);
            ((int[][]) Game.get("highScores"))[5][0] = 99999;
            ((String[][]) Game.get("highScoreNames"))[5][0] = "Zed";
            Game.call("saveHighScores");
            Game.set("languageIndex", 0);
            Game.set("unlockedLevel", 0);
            Game.set("soundOn", true);
            Game.set("hintsOn", false);
            ((int[][]) Game.get("highScores"))[5][0] = 1;
            Game.call("loadHighScores");
            return null;
        });
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("LARRYRECORD"));
        assertEquals(3, Game.num("languageIndex"));
        assertEquals(2, Game.num("unlockedLevel"));
        assertFalse(Game.flag("soundOn"));
        assertTrue(Game.flag("hintsOn"));
        assertEquals(99999, ((int[][]) Game.get("highScores"))[5][0]);
        assertEquals("Zed", ((String[][]) Game.get("highScoreNames"))[5][0]);
        // soundOn and hintsOn are not reset by @BeforeEach, so they are put back here for the
        // tests that follow.
        Game.setAll("soundOn", true, "hintsOn", false);
    }

    @Test
    @Order(16)
    void midletPauseOpensPauseMenuAndStartComesBack() throws Exception {
        Game.mainMenuEntry(0);
        Game.keys(OK);
        startRound();
        GameCanvas canvas = M.canvas;
        // pauseApp and startApp are called on the loop as the host would; pausing mid-round opens
        // pause menu 16.
        Game.onLoop(() -> {
            M.instance.pauseApp();
            return null;
        });
        assertTrue(Game.flag("paused"));
        assertEquals(16, menuIndex());
        // paused is read in the same call as startApp, so startApp itself clears it; the canvas
        // stays the same object, still in the round and still on screen.
        boolean pausedOnStart = Game.onLoop(() -> {
            M.instance.startApp();
            return Game.flag("paused");
        });
        assertFalse(pausedOnStart);
        assertSame(canvas, M.canvas);
        assertEquals(4, Game.num("state"));
        assertSame(canvas, Game.display().getCurrent());
        // Ends the round so the game returns to the menu.
        Game.setAll("gameState", 9, "state", 5);
        waitMenu();
    }

    @Test
    @Order(17)
    void exitShowsClosingMessageThenDestroysMidletAndSaves() throws Exception {
        // Exit, entry 5, shows the closing message, state 8, while the MIDlet is still current.
        // Once the host has destroyed it, the second byte of record 1 must hold the unlocked level
        // 3 set above, saved on the way out.
        Game.setAll("unlockedLevel", 3);
        Game.mainMenuEntry(5);
        assertEquals(8, Game.num("state"));
        assertSame(M.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
        Game.waitQuit();
        RecordStore store = RecordStore.openRecordStore("LARRYRECORD", false);
        assertEquals(3, store.getRecord(1)[1]);
    }
}
