/*
 * Game entry point: the constructor builds the canvas and a GameLoop that holds both the MIDlet
 * and the canvas. startApp shows the canvas and starts the loop, and destroyApp saves records and
 * stops the loop before ending.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class Rotobotix extends MIDlet implements CommandListener {
	private Display display;
	private GameLoop game;
	private GameCanvas canvas;
	static {
		System.gc();
	}
	public Rotobotix() {
		display = Display.getDisplay(this);
		canvas = new GameCanvas();
		game = new GameLoop(this, canvas);
	}
	
	public void commandAction(Command command, Displayable displayable) {
	}
	
	public void startApp() {
		display.setCurrent(canvas);
		updateGame();
	}
	
	public void updateGame() {
		game.start();
	}
	
	public void pauseApp() {
	}
	
	public void destroyApp(boolean unconditional) {
		game.saveRecords();
		game.stop();
		notifyDestroyed();
	}
}
