/*
 * Help form that describes the rules in three text items; its OK command returns the display to
 * the game canvas.
 */
package warp;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

final class howto extends Form implements CommandListener 
{
	howto()
	{
		super("遊び方");

		Command c = new Command("OK", Command.SCREEN, 0);
		this.addCommand(c);

		this.setCommandListener(this);
		StringItem si = new StringItem("", "プレイヤーはクローバー記号で敵がΩです。敵はプレイヤーに向かって近づいてきますが、プレイヤーは動けません。ただし、回数無制限のワープ装置を持っています。");
		append(si);

		StringItem si2 = new StringItem("", "任意のキーを押すと、プレイヤーは敵の真上以外のどこかにワープします。現在の位置にワープすることもありますし、敵の隣にワープすることもあります。ワープするたびに敵の移動速度が0.01秒速くなります（スタート時は0.5秒間隔です）。");
		append(si2);

		StringItem si3 = new StringItem("", "敵に捕まるとゲームオーバーです。敵の移動量が得点になります。");
		append(si3);
	}

	/**
	 * Every command, and OK is the only one added, switches back to the shared game canvas held
	 * statically on app.
	 */
	public void commandAction(Command c, Displayable d)
	{
		Display.getDisplay(warp.app.midlet).setCurrent(warp.app.gameCanvas);
	}
}
