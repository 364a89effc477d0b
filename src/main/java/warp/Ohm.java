/*
 * Enemy steps one cell toward the player's pos each Tick, counting every step as score.
 */
package warp;

class Ohm
{
	//敵クラス
	int m_pos = 11;
	long m_score = 0;
	GameCanvas m_gc;

	Ohm(GameCanvas gc)
	{
		m_gc = gc;
	}

	public void Tick()
	{
		if(m_gc.pos < m_pos) m_pos--;
		else m_pos++;

		//スコア加算
		m_score += 1;
	}

	public int pos() { return m_pos; }
	public long score() { return m_score; }
}
