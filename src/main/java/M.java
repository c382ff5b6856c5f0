/*
 * Entry point that builds one shared game canvas on the first startApp and runs it on its own
 * thread. Later starts show the same canvas again and resume the game. Pausing hides it, and quit
 * saves data before ending the application.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class M extends MIDlet {
    public M(){
    	instance = this;
    	canvas = null;
    }
    public static M instance;
    public static GameCanvas canvas = null;
    
    public final void startApp() {
    	if(canvas == null) {
    		canvas = new GameCanvas(Display.getDisplay(this));
            Display.getDisplay(instance).setCurrent(canvas);
            new Thread(canvas).start();
    	}else{
    		Display.getDisplay(instance).setCurrent(canvas);
    		canvas.showNotify();
    		canvas.resumeGame();
    	}
    }
    public final void pauseApp() {
    	canvas.hideNotify();
    	super.notifyPaused();
    }
    public final void destroyApp(boolean unconditional) {
        if(canvas != null) {
        	GameCanvas.saveData();
        }
    }
    /**
     * Goes through destroyApp so the data is saved first, then ignores any failure.
     */
    public static final void quit() {
        try {
        	instance.destroyApp(true);
        	instance.notifyDestroyed();
        } catch (Exception e) {}
    }
}
