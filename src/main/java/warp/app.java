/*
 * Starts the game: the first startApp call stores this MIDlet and builds the canvas, and doExit
 * ends the MIDlet.
 */
package warp;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class app extends MIDlet
{
	//起動中のMIDlet
	static app midlet;
	//ゲーム画面
	static GameCanvas gameCanvas;

	protected void startApp()
	{
		// A later startApp on the same MIDlet, such as after a pause, shows the existing canvas
		// and keeps its state.
		if(midlet != this)
		{
			midlet = this;
			gameCanvas = new GameCanvas(this);
		}
		Display.getDisplay(this).setCurrent(gameCanvas);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	void doExit()
	{
		destroyApp(true);
		notifyDestroyed();
	}
}
