/*
 * Boots the game: the constructor builds the GameScreen and shows it, startApp runs that screen on
 * a new thread, and destroyApp clears the display before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
	/**
	 * Static handle to the running MIDlet, assigned in the constructor.
	 */
	public static GameMIDlet instance;
	public GameScreen screen;
	private Display display;
	
	public GameMIDlet() {
		instance = this;
		screen = new GameScreen();
		display = Display.getDisplay(this);
		display.setCurrent(screen);		
	}	
	
	public final void startApp() {
		new Thread(screen).start();
	}	

	public final void destroyApp(boolean unconditional) {
		display.setCurrent(null);
		notifyDestroyed();
	}	

	public final void pauseApp() {
		notifyPaused();
	}
	
}
