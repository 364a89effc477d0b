/*
 * Forwards each scheduled timer run to GameCanvas.onTimer.
 */
package warp;

import java.util.TimerTask;

class ktimer extends TimerTask
{
	//タイマーワーカークラス
	private GameCanvas m_p;

	ktimer(GameCanvas p)
	{
		m_p = p;
	}

	public void run()
	{
		m_p.onTimer();
	}
}
