/*
 * Runs a one-row chase game on a MIDP Canvas. The player's cell pos and an Ohm enemy share twelve
 * 40-pixel cells, and any recognized key warps the player elsewhere. StartGame and doWarp each
 * schedule a fresh ktimer on a new Timer, and each onTimer call moves the enemy and repaints;
 * doWarp and doTitle cancel the current pair first. gameState steers both onTimer and paint, and
 * paint pulls the score from the enemy and raises hiscore. The high score is kept as one 4-byte
 * record in the WarpnWarp record store, read at construction and rewritten after each game over.
 */
package warp;

import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

class GameCanvas extends Canvas implements Runnable, CommandListener {
	//状態定数
	private static final short TITLE = 0;			//待機
	private static final short GAME_PLAYING = 1;	//プレイ
	private static final short GAME_WARPED = 2;		//ワープした直後
	private static final short GAME_END = 3;		//終了
	private static final short GAME_HISCORE = 4;	//ハイスコア
	private static final short GAME_ERROR = 5;		//エラー
	
	/**
	 * Current task and its Timer are always replaced together; kt is set to null after cancelling,
	 * and doTitle checks that before cancelling again.
	 */
	private ktimer kt = null;
	private Timer timer = null;
	/**
	 * Created anew by doGameInit for each game and null until the first game; paint reads it only
	 * outside the TITLE state.
	 */
	private Ohm ohm = null;
	
	//ゲーム状態
	private static long DRAW_INTERVAL = 500;
	private static Random rand = new Random();
	
	private short gameState;				//ゲーム状態
	private boolean isPaused;				//一時停止中か
	private int screenWidth;	//画面サイズ
	private int screenHeight;
	private boolean vga;
	private app warpApp;		//main
	private boolean isStopped;	//Threadが停止したか
	/**
	 * Cleared during the game-over sequence so key presses are ignored; set again by doTitle and
	 * doGameInit.
	 */
	private boolean isKeyEnable;	//キーが押せるか
	private Font defFont = Font.getDefaultFont();
	private Image offImg;

	private Image baseImg;
	private Image ohmImg;
	private Image clubImg;
	private Image titleImg;
	private Image gameoverImg;
	private Image hiscoreImg;

	private long score = 0;
	private long hiscore = 0;
	/**
	 * Player cell, 0..11; Ohm.Tick reads it to choose which way the enemy steps.
	 */
	protected int pos = 0;

	//Commands
	private Command exitCmd = new Command("終了", Command.SCREEN, 1);
	private Command rankCmd = new Command("登録", Command.SCREEN, 0);
	private Command howtoCmd = new Command("遊び方", Command.SCREEN, 0);

	/**
	 * Sizes the off-screen buffer to the canvas, loads the sprites, restores the stored high score
	 * and shows the title; doTitle's one-second sleep runs inside this constructor.
	 */
	GameCanvas(app warp) {
		warpApp = warp;
		screenWidth = this.getWidth();
		screenHeight = this.getHeight();
		if(screenHeight >= 480) {
			vga = true;
		}
		else {
			vga = false;
		}
		//オフイメージ初期化
		offImg = Image.createImage(screenWidth, screenHeight);
		try {
			baseImg = Image.createImage("/res/base.png");
			ohmImg = Image.createImage("/res/ohm.png");
			clubImg = Image.createImage("/res/club.png");
			titleImg = Image.createImage("/res/title.png");
			gameoverImg = Image.createImage("/res/gameover.png");
			hiscoreImg = Image.createImage("/res/hiscore.png");
		}
		catch(Exception e) {
		}
		//イベントハンドラセット
		this.addCommand(exitCmd);
		this.setCommandListener(this);
		InitHighScores();

		//タイトル表示
		doTitle();
	}

	/**
	 * Reads the first record of WarpnWarp as a big-endian 4-byte value, so bytes 00 00 01 02 give
	 * 258. If the store is missing, opening it throws and hiscore stays 0.
	 */
	private void InitHighScores() {
		hiscore = 0;
		RecordStore rs = null;
		RecordEnumeration re = null;
		byte[] w = null;
		try {
			rs = RecordStore.openRecordStore("WarpnWarp", false);
			if(rs.getNumRecords() == 0) return;

			re = rs.enumerateRecords(null, null, true);
			if (!re.hasNextElement()) return;

			w = re.nextRecord();
			// Each byte is masked with 0xFF before shifting so that a negative byte does not
			// sign-extend into the higher bits.
			hiscore = ((w[0] & 0xFF) << 24) + ((w[1] & 0xFF) << 16) + ((w[2] & 0xFF) << 8) +(w[3] & 0xFF);
			rs.closeRecordStore();
		}
		catch(Exception e) {
			try{
				if(rs != null) rs.closeRecordStore();
			}
			catch(Exception e2) {}
		}
	}

	/**
	 * Deleting the store first leaves the new record as the only one, which InitHighScores then
	 * reads back. Only the low 32 bits of hiscore are written.
	 */
	private void SaveHighScores() {
		RecordStore rs = null;
		try {
			// Remove the old data
			try {
				RecordStore.deleteRecordStore("WarpnWarp");
			}
			catch(Exception e) {}

			rs = RecordStore.openRecordStore("WarpnWarp", true);
			byte[] w = new byte[4];
			w[0] = (byte)((hiscore >> 24)&0xFF);
			w[1] = (byte)((hiscore >> 16)&0xFF);
			w[2] = (byte)((hiscore >> 8)&0xFF);
			w[3] = (byte)(hiscore &0xFF);
			rs.addRecord(w, 0, w.length);
			rs.closeRecordStore();
		}
		catch(Exception e) {
			try{
				if (rs != null) rs.closeRecordStore();
			} catch(Exception e2) {}
		}
	}

	//アラート表示
	private void ShowAlert(String message) {
		Alert alert = new Alert("Error", message, null, AlertType.WARNING);
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(warpApp.midlet).setCurrent(alert);
	}

	//ゲーム状態セット
	public void setGameStat(short newStat) {
		gameState = newStat;
	}

	//ハイスコア判定
	private boolean GotHighScore(long score) {
		if(score == hiscore) return true;
		return false;
	}

	/**
	 * Resets per-game state. gameState is left at GAME_WARPED here, but StartGame overwrites it
	 * with GAME_PLAYING right after.
	 */
	private void doGameInit() {
		isStopped = false;
		isKeyEnable = true;
		DRAW_INTERVAL = 500;
		pos = 0;
		ohm = new Ohm(this);
		gameState = GAME_WARPED;
	}

	private void doThreadStart() {
		(new Thread(this)).start();
	}

	public void run() {
		this.repaint();
	}

	/**
	 * Cancels any running timer and re-adds the menu commands, removing each one first so it
	 * appears only once. It then paints synchronously and blocks for a second before keys are
	 * enabled again.
	 */
	public void doTitle() {
		gameState = TITLE;
		if(kt != null) {
			kt.cancel();
			timer.cancel();
			kt = null;
		}
		this.removeCommand(howtoCmd);
		this.addCommand(howtoCmd);
		this.removeCommand(rankCmd);
		this.addCommand(rankCmd);
		repaint();
		serviceRepaints();
		try {
			Thread.sleep(1000);
		}
		catch(Exception e) {
		}
		isKeyEnable = true;
	}

	/**
	 * The task fires at once (delay 0), and because gameState is already GAME_PLAYING, that first
	 * tick moves the enemy.
	 */
	private void StartGame() {
		doGameInit();

		gameState = GAME_PLAYING;
		this.removeCommand(howtoCmd);
		this.removeCommand(rankCmd);
		kt = new ktimer(this);
		timer = new Timer();
		timer.schedule(kt, 0, DRAW_INTERVAL);
	}

	//タイマ発動
	public void onTimer() {
		try {
			//ゲームオーバーは、敵と位置が一緒
			boolean isGameOver = false;
			switch(gameState) {
			case TITLE:
				break;
			case GAME_WARPED:
				gameState = GAME_PLAYING;
				break;
			default:
				ohm.Tick();
				repaint();
				if(ohm.pos() == pos) isGameOver = true;

				if(isGameOver) {
					isKeyEnable = false;
					repaint();
					serviceRepaints();
					Thread.sleep(1000);
					if(GotHighScore(score)) {
						gameState = GAME_HISCORE;
						repaint();
						serviceRepaints();
						Thread.sleep(2000);
						doTitle();
					}
					else {
						gameState = GAME_END;
						repaint();
						serviceRepaints();
						Thread.sleep(2000);
						doTitle();
					}
					SaveHighScores();
				}
				break;
			}
		}
		catch(Exception e) {
		}
	}

	//メニュー選択
	public void commandAction(Command command, Displayable displayable) {
		if(command == exitCmd) {
			switch(gameState) {
			case TITLE:
				warpApp.doExit();
				break;
			default:
				doTitle();
				break;
			}
		}
		else if(command == rankCmd) {
			//記録画面表示
			Display.getDisplay(warpApp.midlet).setCurrent(new regrecord(hiscore));
		}
		else if(command == howtoCmd) {
			//やりかた表示
			Display.getDisplay(warpApp.midlet).setCurrent(new howto());
		}
	}

	/**
	 * Right-aligns each value in five characters by prefixing four spaces and keeping the last
	 * five, so score 42 becomes "   42". Each line is centred using the default font width, and
	 * hiscore goes one font height below y0.
	 */
	private void drawScore(Graphics g, int y0) {
		g.setColor(0x666666);
		String scStr = "    " + Long.toString(score);
		String hiscStr = "    " + Long.toString(hiscore);
		String scoreStr = "スコア　　：" + scStr.substring(scStr.length()-5);
		int x = (screenWidth - defFont.stringWidth(scoreStr))/2;
		g.drawString(scoreStr, x, y0, Graphics.LEFT | Graphics.TOP);

		String hiscoreStr = "ハイスコア：" + hiscStr.substring(hiscStr.length()-5);
		x = (screenWidth - defFont.stringWidth(hiscoreStr))/2;
		g.drawString(hiscoreStr, x, y0+defFont.getHeight(), Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Everything is drawn into offImg and then copied to the screen with a single drawImage, so a
	 * half-drawn frame is never shown.
	 */
	protected void paint(Graphics graphics) {
		Graphics g = offImg.getGraphics();
		g.setFont(defFont);

		switch(gameState) {
		case TITLE: //タイトル画面
			//背景設定
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(titleImg, 0, 0, Graphics.LEFT | Graphics.TOP);
			//メッセージ設定
			g.setColor(0x0000FF);
			String startStr = "HIT ANY KEY !";
			int x = (screenWidth - defFont.stringWidth(startStr))/2;
			int y = 50 + defFont.getHeight()*2;
			g.drawString(startStr, x, y, Graphics.LEFT | Graphics.TOP);
			drawScore(g, 100);
			break;
		case GAME_PLAYING: //ゲーム
		case GAME_WARPED: //ゲーム
		case GAME_END: //ゲームオーバー
		case GAME_HISCORE: //ハイスコア
			//背景設定
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);

			switch(gameState) {
			case GAME_END:
				g.drawImage(gameoverImg, 0, 0, Graphics.LEFT | Graphics.TOP);
				break;
			case GAME_HISCORE:
				g.drawImage(hiscoreImg, 0, 0, Graphics.LEFT | Graphics.TOP);
				break;
			default:
				// When the enemy and the player share a cell, the enemy is drawn.
				for(int n=0; n<12; n++) {
					if(ohm.pos() == n) {
						g.drawImage(ohmImg, n*40, 0, Graphics.LEFT | Graphics.TOP);
					}
					else if(pos == n) {
						g.drawImage(clubImg, n*40, 0, Graphics.LEFT | Graphics.TOP);
					}
					else {
						g.drawImage(baseImg, n*40, 0, Graphics.LEFT | Graphics.TOP);
					}
				}
				break;
			}

			//プレイ状況設定
			g.setColor(0x666666);

			// The score is refreshed from Ohm on every frame, and hiscore follows it upward;
			// GotHighScore and SaveHighScores rely on this.
			score = ohm.score();
			if(score > hiscore) hiscore = score;

			//スコア設定
			y = screenHeight/2;
			drawScore(g, 100);
			break;
		}
		//オフイメージ→イメージ
		graphics.drawImage(offImg, 0, 0, Graphics.LEFT | Graphics.TOP);
	}

	// HandsetのキーがActionの場合（game action)
	protected synchronized void keyPressed(int keyCode) {
		int gameKey = 0;
		int gameCode = this.getGameAction(keyCode);
		switch(gameCode) {
		case Canvas.DOWN:		gameKey = gameCode; break;
		case Canvas.LEFT:		gameKey = gameCode; break;
		case Canvas.RIGHT:		gameKey = gameCode; break;
		case Canvas.UP:			gameKey = gameCode; break;
		case Canvas.FIRE:		gameKey = gameCode; break;
		}

		//キーコードの場合
		switch(keyCode) {
		case Canvas.KEY_NUM0:	gameKey = keyCode; break;
		case Canvas.KEY_POUND:	gameKey = keyCode; break;
		case Canvas.KEY_STAR:	gameKey = keyCode; break;
		case Canvas.KEY_NUM1:	gameKey = keyCode; break;
		case Canvas.KEY_NUM2:	gameKey = keyCode; break;
		case Canvas.KEY_NUM4:	gameKey = keyCode; break;
		case Canvas.KEY_NUM3:	gameKey = keyCode; break;
		case Canvas.KEY_NUM5:	gameKey = keyCode; break;
		case Canvas.KEY_NUM7:	gameKey = keyCode; break;
		case Canvas.KEY_NUM9:	gameKey = keyCode; break;
		case Canvas.KEY_NUM8:	gameKey = keyCode; break;
		case Canvas.KEY_NUM6:	gameKey = keyCode; break;
		}

		if(isKeyEnable == false) return;

		if(gameState == TITLE) {
			super.keyPressed(keyCode);
			if(gameKey > 0) StartGame();
			return;
		}

		// Passes only in GAME_PLAYING with isPaused false, so presses during GAME_WARPED fall
		// through to the superclass instead of warping.
		if(isKeyEnable == true && gameState == GAME_PLAYING && (gameState != GAME_PLAYING || isPaused == false)) {
			if(keyCode == 0) return;
			if(gameState == GAME_PLAYING || gameState == GAME_WARPED) {
				if(gameKey > 0) {
					doWarp();
				}
				else {
					super.keyPressed(keyCode);
				}
			}
			return;
		}

		super.keyPressed(keyCode);
	}

	//ワープ実処理
	private void doWarp() {
		kt.cancel();
		timer.cancel();
		kt = null;

		//少しずつ速くなるようにしておく
		DRAW_INTERVAL -= 10;
		if(DRAW_INTERVAL < 10) DRAW_INTERVAL = 10;

		//次の位置への設定、敵と同じ位置にはしない
		int nextPos = ((rand.nextInt() >>> 1) % 12);
		int ng = ohm.pos();
		while(nextPos == ng) {
			nextPos = ((rand.nextInt() >>> 1) % 12);
		}

		pos = nextPos;
		// Makes the new timer's immediate first tick skip the enemy's move.
		gameState = GAME_WARPED;
		repaint();
		serviceRepaints();
		try {
			Thread.sleep(100);
		}
		catch(Exception e) {
		}
		kt = new ktimer(this);
		timer = new Timer();
		timer.schedule(kt, 0, DRAW_INTERVAL);
	}
}
