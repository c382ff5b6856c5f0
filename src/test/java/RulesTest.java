/*
 * Checks the game's round rules on the running game: each test sets fields by name with Game.set,
 * calls game methods by name with Game.call, and reads the results back with Game.num, Game.flag
 * or Game.get. Every check runs through between, which hands it to Game.onLoop and afterwards
 * restores the menu index and clears waitingForKey. The helpers bar, setUp, settle and stage write
 * a known state before each call, so no assertion depends on what an earlier test left behind. The
 * one game is started once for the class, and all tests share and change it.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules the rounds rest on, called between ticks of the running game while it waits in a
 * menu, so that the loop never sees the values set here.
 */
class RulesTest {
    /**
     * Runs once for the whole class, so every test works on the same started game.
     */
    @BeforeAll
    static void start() throws Exception {
        Game.start();
    }

    /**
     * The finally block runs even when an assertion throws, so a failed check still returns the
     * game to the menu index read before it. The lambda returns null because the loop callback
     * yields a value.
     */
    static void between(Game.Check check) throws Exception {
        Game.onLoop(() -> {
            int menu = Game.num("scriptIndex");
            try {
                check.run();
            } finally {
                Game.set("scriptIndex", menu);
                // The game's own code sets this flag (updateThresholds does, as the threshold test
                // shows), so it is cleared to keep the game from waiting on a key.
                Game.set("waitingForKey", false);
            }
            return null;
        });
    }

    /**
     * Builds a four-beat bar at the given beat and beat time, with no keys entered yet (inputPos
     * 0), no outcome (gameState 0) and no matched step. The beatsPerBar value is fixed at 4, not
     * taken from an argument.
     */
    static void bar(int beat, int beatTime, int[] primary, int[] secondary, int lane) {
        Game.set("beatsPerBar", 4);
        Game.set("beat", beat);
        Game.set("beatTime", beatTime);
        Game.set("primarySequence", primary);
        Game.set("secondarySequence", secondary);
        Game.set("activeLane", lane);
        Game.set("inputPos", 0);
        Game.set("gameState", 0);
        Game.set("stepMatched", false);
    }

    static boolean trigger(int lane, int[] sequence, int key) {
        // The returned Boolean is only part of the result; most assertions read the outcome from
        // gameState instead.
        return (Boolean) Game.call("tryStep", lane, sequence, key);
    }

    @Test
    void triggerCountsWithin250MsOfTheBarLineAndToleratesOneEarlyPress() throws Exception {
        between(() -> {
            // Each row holds beat, beatTime and 1 if the press should score a hit. Beat 0 at 249
            // counts but 250 does not, and beat 3 at 751 counts but 750 does not, so both edges of
            // the window lie just inside 250 ms of the bar line.
            int[][] presses = {{0, 249, 1}, {0, 250, 0}, {3, 751, 1}, {3, 750, 0}};
            for (int[] press : presses) {
                bar(press[0], press[1], new int[] {8}, null, 1);
                trigger(1, new int[] {8}, 8);
                assertEquals(press[2] == 1, Game.num("gameState") == 1, "beat " + press[0] + " at " + press[1]);
            }
            // With sequence {1, 8} and inputPos 0, pressing the trigger key 8 in time but before
            // key 1 gives state 3, not a hit.
            bar(0, 100, new int[] {1, 8}, null, 1);
            trigger(1, new int[] {1, 8}, 8);
            assertEquals(3, Game.num("gameState"), "an on-time trigger before the keys are in");

            // Beat 1 at 500 ms is outside the window. The first early press returns true and
            // leaves state 0, the second returns false and sets state 2. Moving into the window
            // afterwards gives state 3, not 1, because the bar already holds a miss.
            bar(1, 500, new int[] {8}, null, 1);
            assertTrue(trigger(1, new int[] {8}, 8));
            assertEquals(0, Game.num("gameState"));
            assertFalse(trigger(1, new int[] {8}, 8));
            assertEquals(2, Game.num("gameState"), "a second early press");
            Game.set("beat", 0);
            Game.set("beatTime", 100);
            trigger(1, new int[] {8}, 8);
            assertEquals(3, Game.num("gameState"), "an on-time press after a miss");
        });
    }

    @Test
    void keysChooseTheLaneAndASharedTriggerGoesToTheChosenOne() throws Exception {
        between(() -> {
            // Keys 49, 50, 51, 56 and 57 are the character codes of '1', '2', '3', '8' and '9'.
            // '1' matches the first entry of both sequences, so the lane stays 0 (undecided). '2'
            // matches only the primary sequence and picks lane 1.
            bar(1, 0, new int[] {1, 2, 8}, new int[] {1, 3, 9}, 0);
            Game.call("handleKey", 49);
            assertEquals(0, Game.num("activeLane"));
            Game.call("handleKey", 50);
            assertEquals(1, Game.num("activeLane"));

            // '1' then '3' picks lane 2 with two keys entered. At beat 0 within the window, '9'
            // completes lane 2 and gives state 1.
            bar(1, 0, new int[] {1, 2, 8}, new int[] {1, 3, 9}, 0);
            Game.call("handleKey", 49);
            Game.call("handleKey", 51);
            assertEquals(2, Game.num("activeLane"));
            assertEquals(2, Game.num("inputPos"));
            Game.set("beat", 0);
            Game.call("handleKey", 57);
            assertEquals(1, Game.num("gameState"));
            assertEquals(2, Game.num("activeLane"));

            // Both sequences end in 8 here. The early '8' at beat 1 only marks the step as matched
            // and leaves state 0. The on-time '8' at beat 0 then scores a hit on lane 2.
            bar(1, 0, new int[] {1, 2, 8}, new int[] {1, 3, 8}, 0);
            Game.call("handleKey", 49);
            Game.call("handleKey", 51);
            Game.call("handleKey", 56);
            assertEquals(0, Game.num("gameState"), "the early trigger is left to the second lane");
            assertTrue(Game.flag("stepMatched"));
            Game.set("beat", 0);
            Game.call("handleKey", 56);
            assertEquals(1, Game.num("gameState"));
            assertEquals(2, Game.num("activeLane"));
        });
    }

    /**
     * Value 50 of 100, 60 s left, stages 0 up to a limit of 2, a four-step primary and a five-step
     * secondary sequence, and two dancers and two miss dancers built from sprites 1 to 4.
     */
    static void setUp(int mode, int stage, int step) {
        Game.set("mode", mode);
        Game.set("subMode", 0);
        Game.set("level", 0);
        Game.set("bonusStage", 0);
        Game.set("timeRemaining", 60000);
        Game.set("minStage", 0);
        Game.set("stageLimit", 2);
        Game.set("stage", stage);
        Game.set("peakStage", stage);
        Game.set("stepIndex", step);
        Game.set("currentValue", 50);
        Game.set("maxValue", 100);
        Game.set("score", 0);
        Game.set("beatsPerBar", 4);
        Game.set("primarySequence", new int[] {1, 2, 3, 8});
        Game.set("secondarySequence", new int[] {1, 2, 3, 1, 9});
        Game.set("dancers", new Sprite[] {Sprite.create(1), Sprite.create(3)});
        Game.set("missDancers", new Sprite[] {Sprite.create(2), Sprite.create(4)});
    }

    /** Settles a bar whose outcome is the game state, on the lane. */
    static void settle(int state, int lane) {
        // advanceStage takes the bar's outcome from gameState and the lane from activeLane.
        Game.set("gameState", state);
        Game.set("activeLane", lane);
        Game.call("advanceStage");
    }

    static void stage(int mode, int stage, int step, int state, int lane) {
        setUp(mode, stage, step);
        settle(state, lane);
    }

    @Test
    void advanceStageScoresHitsHalfPenaltiesAndMissesWithinTheStageBounds() throws Exception {
        between(() -> {
            // In mode 2, a hit on lane 1 at step 0 adds 1 to the value (51) and 40 to the score,
            // moves to step 1, shows feedback 0 and sets the first dancer's status to 16.
            stage(2, 0, 0, 1, 1);
            assertEquals(51, Game.num("currentValue"));
            assertEquals(40, Game.num("score"));
            assertEquals(1, Game.num("stepIndex"));
            assertEquals(0, Game.num("feedback"));
            assertEquals(16, ((Sprite[]) Game.get("dancers"))[0].getStatus());

            // A lane 2 hit at step 3 moves to stage 1 and resets the step to 0. The value rises by
            // 6, the score by 70, and the patterns become 1 and 4.
            stage(2, 0, 3, 1, 2);
            assertEquals(50 + 6, Game.num("currentValue"), "the second lane gains by the next stage's row");
            assertEquals(70, Game.num("score"));
            assertEquals(1, Game.num("stage"));
            assertEquals(0, Game.num("stepIndex"));
            assertEquals(1, Game.num("primaryPattern"));
            assertEquals(4, Game.num("secondaryPattern"));

            // From stage 1, with stage limit 2, the stage stays at 1.
            stage(2, 1, 4, 1, 2);
            assertEquals(1, Game.num("stage"), "a stage that reaches the limit is pulled back");

            // State 3 costs one value point, scores 10 and shows feedback 2.
            stage(2, 0, 0, 3, 1);
            assertEquals(49, Game.num("currentValue"));
            assertEquals(10, Game.num("score"));
            assertEquals(2, Game.num("feedback"));

            // A state 2 miss at stage 1 costs 5 (50 to 45), drops to stage 0, resets the step,
            // shows feedback 1 and sets the first miss dancer's status to 16. A later miss at
            // stage 0 stays at minStage 0.
            stage(2, 1, 2, 2, 1);
            assertEquals(45, Game.num("currentValue"));
            assertEquals(0, Game.num("stage"));
            assertEquals(0, Game.num("stepIndex"));
            assertEquals(1, Game.num("feedback"));
            assertEquals(16, ((Sprite[]) Game.get("missDancers"))[0].getStatus());
            stage(2, 0, 1, 0, 1);
            assertEquals(0, Game.num("stage"), "never below the floor");

            // In mode 3 the costs are larger: state 3 takes 10 (50 to 40) and state 2 takes 20 (50
            // to 30). From 15, a state 2 miss would take the meter past empty, so gameState
            // becomes 9.
            stage(3, 0, 0, 3, 1);
            assertEquals(40, Game.num("currentValue"));
            stage(3, 0, 0, 2, 1);
            assertEquals(30, Game.num("currentValue"));
            Game.set("currentValue", 15);
            settle(2, 1);
            assertEquals(9, Game.num("gameState"), "an empty meter ends time attack");
        });
    }

    @Test
    void timeAttackRaisesTheStageFloorEveryTwoMinutes() throws Exception {
        between(() -> {
            setUp(3, 0, 0);
            // 120000 ms is two minutes. One settle then raises bonusStage, minStage and stageLimit
            // by one each and lifts the stage to the new floor of 1.
            Game.set("timeRemaining", 120000);
            settle(3, 1);
            assertEquals(1, Game.num("bonusStage"));
            assertEquals(1, Game.num("minStage"));
            assertEquals(3, Game.num("stageLimit"));
            assertEquals(1, Game.num("stage"));
        });
    }

    @Test
    void insertScorePicksTheTableForModeAndLevelSetAndDropsTheLast() throws Exception {
        between(() -> {
            int[][] tables = (int[][]) Game.get("highScores");
            // Each row holds mode, level and the index of the table it should use. Each table is
            // preset to 500 down to 100, so 600 enters at slot 0.
            int[][] modeLevelTable = {{1, 0, 0}, {2, 7, 3}, {3, 5, 5}};
            for (int[] pick : modeLevelTable) {
                tables[pick[2]] = new int[] {500, 400, 300, 200, 100};
                Game.set("mode", pick[0]);
                Game.set("level", pick[1]);
                Game.set("score", 600);
                assertEquals(0, Game.call("insertScore"));
                assertEquals(600, tables[pick[2]][0]);
            }
            // Table 5 now holds 600, 500, 400, 300, 200. 350 enters at slot 3 and 200 drops off
            // the end.
            Game.set("score", 350);
            assertEquals(3, Game.call("insertScore"));
            assertArrayEquals(new int[] {600, 500, 400, 350, 300}, tables[5]);
            // 300 equals the last entry, so it is rejected with -1 and the selected slot is set to
            // -1.
            Game.set("score", 300);
            assertEquals(-1, Game.call("insertScore"), "a tie does not enter");
            assertEquals(-1, Game.num("selectedSlot"));
        });
    }

    @Test
    void pickRandomNeverRepeatsItsLastPickAndRejectsOtherGroups() throws Exception {
        between(() -> {
            int last = -1;
            // Group 4 yields picks from 12 to 16, and across 200 calls no pick equals the one
            // before it. Group 0 gives 0, and groups -1 and 6 give -1.
            for (int i = 0; i < 200; i++) {
                int pick = (Integer) Game.call("pickRandom", 4);
                assertTrue(pick >= 12 && pick < 17);
                assertNotEquals(last, pick);
                last = pick;
            }
            assertEquals(0, Game.call("pickRandom", 0));
            assertEquals(-1, Game.call("pickRandom", -1));
            assertEquals(-1, Game.call("pickRandom", 6));
        });
    }

    @Test
    void buildSequencePicksARandomTriggerOnLevelsFourAndNine() throws Exception {
        between(() -> {
            Game.set("level", 3);
            // At level 3, building for 8 gives {3, 2, 1, 9}, and -1 and 21 give null. On levels 4
            // and 9 the first three entries stay {3, 2, 1}, while the last one takes each of 7, 8
            // and 9 across 100 builds.
            assertArrayEquals(new int[] {3, 2, 1, 9}, (int[]) Game.call("buildSequence", 8));
            assertNull(Game.call("buildSequence", -1));
            assertNull(Game.call("buildSequence", 21));
            for (int level : new int[] {4, 9}) {
                Game.set("level", level);
                Set<Integer> triggers = new HashSet<>();
                for (int i = 0; i < 100; i++) {
                    int[] sequence = (int[]) Game.call("buildSequence", 8);
                    assertArrayEquals(new int[] {3, 2, 1}, java.util.Arrays.copyOf(sequence, 3));
                    triggers.add(sequence[3]);
                }
                assertEquals(new HashSet<>(java.util.Arrays.asList(7, 8, 9)), triggers);
            }
        });
    }

    @Test
    void thresholdsRiseOneLevelPerCallAndFallStraightDown() throws Exception {
        between(() -> {
            Game.set("currentValue", 20);
            Game.set("targetValue", 70);
            Game.call("computeThresholds");
            // From 20 toward 70, the thresholds 25, 32, 45, 57 and 70 match 10, 25, 50, 75 and 100
            // percent of the gap of 50, with halves dropped.
            assertArrayEquals(new short[] {25, 32, 45, 57, 70}, (short[]) Game.get("thresholdLevels"));
            Sprite dancer = Sprite.create(10);
            // The second dancer slot is null, and two sprite-44 bonus sprites fill the bonus
            // slots.
            Game.set("dancers", new Sprite[] {dancer, null});
            Game.set("bonusSprites", new Sprite[] {Sprite.create(44), Sprite.create(44)});
            Game.set("thresholdIndex", 0);
            // 60 is above four thresholds, but each call raises the index by only one: the first
            // call reaches 1 and sets waitingForKey, and the second reaches 2 with the dancer on
            // animation 2. Dropping to 25 sends the index straight to 0, because 25 equals the
            // first threshold and is not counted.
            Game.set("currentValue", 60);
            Game.call("updateThresholds");
            assertEquals(1, Game.num("thresholdIndex"));
            assertTrue(Game.flag("waitingForKey"));
            Game.call("updateThresholds");
            assertEquals(2, Game.num("thresholdIndex"));
            assertEquals(2, dancer.getAnimation());
            Game.set("currentValue", 25);
            Game.call("updateThresholds");
            assertEquals(0, Game.num("thresholdIndex"), "a value equal to a threshold does not count");
            assertEquals(0, dancer.getAnimation());
        });
    }

    @Test
    void beatWrapsAtTheBarAndSettlesItQuarterOfASecondLater() throws Exception {
        between(() -> {
            // Starts one beat before the end of a two-beat bar at 990 ms, so the 20 ms update
            // crosses the bar line. In state 7 no bar becomes due. In state 0 the beat wraps to 0
            // and the bar is due.
            setUp(2, 0, 0);
            Game.set("beatsPerBar", 2);
            Game.set("beat", 1);
            Game.set("beatTime", 990);
            Game.set("sequenceDue", false);
            Game.set("primaryPattern", 0);
            Game.set("secondaryPattern", -1);
            Game.set("gameState", 7);
            Game.call("updateBeat", 20L);
            assertFalse(Game.flag("sequenceDue"), "no bar is due during the countdown");
            Game.set("gameState", 0);
            Game.set("beat", 1);
            Game.set("beatTime", 990);
            Game.call("updateBeat", 20L);
            assertEquals(0, Game.num("beat"));
            assertTrue(Game.flag("sequenceDue"));
            Game.set("primarySequence", new int[] {1, 8});
            // The bar is still due after 239 more ms and is settled by one more. With no keys
            // entered it counts as a miss (feedback 1), and the primary sequence goes from {1, 8}
            // to {8}.
            Game.call("updateBeat", 239L);
            assertTrue(Game.flag("sequenceDue"));
            Game.call("updateBeat", 1L);
            assertFalse(Game.flag("sequenceDue"));
            assertEquals(1, Game.num("feedback"), "the unanswered bar is a miss");
            assertArrayEquals(new int[] {8}, (int[]) Game.get("primarySequence"));
        });
    }
}
