/*
 * Checks the pause menu in a fresh host. In a contest round OK opens it, and its first entry ends
 * the round as lost and returns to the play menu. In the tutorial only BACK opens it, and its
 * second entry ends the MIDlet.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The pause menu; its own test JVM, since its Exit entry ends the MIDlet. */
class PauseTest {
    @Test
    void pauseMenuEndsTheRoundAsLostAndExitQuits() throws Exception {
        Game.start();
        Game.mainMenuEntry(0);
        Game.keys(GameTest.OK);
        GameTest.startRound();
        Game.keys(GameTest.OK);
        assertTrue(Game.flag("paused"));
        assertEquals(16, Game.num("scriptIndex"));
        Game.keys(GameTest.OK);
        GameTest.waitMenu();
        assertEquals(9, Game.num("gameState"));
        assertEquals(1, Game.num("scriptIndex"));

        Game.mainMenuEntry(1);
        GameTest.startRound();
        assertEquals(0, Game.num("mode"));
        Game.keys(GameTest.OK);
        assertFalse(Game.flag("paused"), "the left key goes on in the tutorial");
        Game.keys(GameTest.BACK);
        assertTrue(Game.flag("paused"));
        Game.keys(GameTest.DOWN);
        // The key is pressed without the ticks that Game.keys waits for afterwards, since the
        // MIDlet is going down; waitQuit then polls the host instead of the loop.
        Game.onLoop(() -> {
            M.canvas.keyPressed(GameTest.OK);
            return null;
        });
        Game.waitQuit();
    }
}
