/*
 * Plays game audio through one shared Player, so only one tune or effect exists at a time. Each
 * loading method first releases the current player, then finds a numbered resource at the root of
 * the jar, builds and prefetches a player and leaves it unstarted. start, pause, stop and release
 * then act on whatever player is current, and do nothing when none is loaded. Stop rewinds after
 * pausing, while pause keeps the position, so resume carries on from the same place.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

final class Sound {

	/**
	 * The only player; null before the first load, after release, or when the requested resource
	 * was missing.
	 */
	private static Player player;

    public final static void load(final byte music) {
        // Releasing first means a missing or failed load leaves no player, so a following start
        // does nothing instead of replaying the old sound.
        release();
        try {
            // A byte value of 3 gives the path /3.mid.
            final String file = "/" + music + ".mid";
            final InputStream is;
            // Class.forName supplies a class object from this static context; a missing resource
            // yields null and the method ends with no player.
            if((is = Class.forName("Sound").getResourceAsStream(file)) == null) {
            	return;
            }
            player = Manager.createPlayer(is, "audio/midi");
            try {
                player.realize();
                player.prefetch();
                // Blocks the caller until prefetching finishes, so a start right after load begins
                // at once.
                while (player.getState() != Player.PREFETCHED) {
                    Thread.yield();
                }
            }
            catch (MediaException e) {
                e.printStackTrace();
            }
            catch (Exception e2) {
                e2.printStackTrace();
            }
            // A count of -1 repeats the tune until it is stopped; it is set while the player is
            // not started, as Player requires.
            player.setLoopCount(-1);
        }
        catch (IOException e3) {
            e3.printStackTrace();
        }
        catch (MediaException e) {
            e.printStackTrace();
        }
        catch (Exception e2) {
            e2.printStackTrace();
        }
    }
    
    /**
     * Same as load but without a loop count, so it plays once.
     */
    public final static void playWav(final byte music) {
        release();
        try {
            // Byte 0, as playEffect passes, gives /0.wav.
            final String file = "/" + music + ".wav";
            final InputStream is;
            if((is = Class.forName("Sound").getResourceAsStream(file)) == null) {
            	return;
            }
            player = Manager.createPlayer(is, "audio/x-wav");
            try {
                player.realize();
                player.prefetch();
                // Waits only while the state is still REALIZED, so it ends as soon as prefetch
                // reaches PREFETCHED or beyond.
                while (player.getState() == Player.REALIZED) {
                    Thread.yield();
                }
            }
            catch (MediaException e) {
                e.printStackTrace();
            }
            catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        catch (IOException e3) {
            e3.printStackTrace();
        }
        catch (MediaException e) {
            e.printStackTrace();
        }
        catch (Exception e2) {
            e2.printStackTrace();
        }
    }
    
    /**
     * Loads the looping tune and starts it at once.
     */
    public final static void play(final byte music) {
        load(music);
        start();
    }

    /**
     * Plays the one effect sample once; it takes the place of the tune.
     */
    public final static void playEffect() {
        playWav((byte) 0);
        start();
    }
    
    public final static void start() {
        if (player != null) {
            try {
                player.start();
            }
            catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Resuming is just start, because pause leaves the media time where playback stopped.
     */
    public final static void resume() {
        start();
    }
    
    public final static void release() {
        if (player != null) {
            stop();
            player.close();
            // Spins until the close takes effect, then drops the reference so the other methods
            // see no player.
            while (player.getState() != Player.CLOSED) {
                Thread.yield();
            }
            player = null;
        }
    }
    
    public final static void stop() {
        if (player != null) {
            pause();
            try {
                // Rewinding to 0 makes the next start play from the beginning; a player that
                // cannot seek keeps its position.
                player.setMediaTime(0L);
            }
            catch (MediaException ex) {}
        }
    }
    
    public final static void pause() {
        try {
            if (player != null) {
                player.stop();
                // Waits until the player has left STARTED, so a later start resumes promptly; a
                // player that reports no states goes on at once.
                while (player.getState() == Player.STARTED) {
                    Thread.yield();
                }
            }
        }
        catch (MediaException ex) {}
    }
}
