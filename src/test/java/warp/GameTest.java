/*
 * JUnit tests drive GameCanvas through keys and commands inside the emulator and check its private
 * state by reflection. Each test starts on the title screen (state 0). Key 5 starts play (state 1)
 * and key # warps the player. Live threads named "Timer-" are counted to confirm that a single
 * game timer runs and that it stops on the title.
 */
package warp;

import static org.junit.Assert.*;
import static warp.Emu.*;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameTest
{
	GameCanvas gc;

	@Before
	public void start() throws Exception
	{
		gc = Emu.start();
	}

	//残ったゲームのタイマを止める
	@After
	public void stopTimer()
	{
		// The field is null-checked before use. Cancelling it keeps a game thread from one test
		// from running on into the next.
		Timer t = (Timer) field(gc, "timer");
		if(t != null) t.cancel();
	}

	short state()
	{
		return (Short) field(gc, "gameState");
	}

	Ohm ohm()
	{
		return (Ohm) field(gc, "ohm");
	}

	@Test
	public void startShowsTitle() throws Exception
	{
		assertSame(gc, current());
		assertEquals(0, state());
	}

	@Test
	public void keyStartsGameAndOhmStepsTowardPlayer() throws Exception
	{
		gc.keyPressed(Canvas.KEY_NUM5);
		assertEquals(1, state());
		Thread.sleep(1200);
		gc.serviceRepaints();
		Ohm o = ohm();
		assertTrue(o.pos() < 11);
		// The score is the number of steps taken from start position 11: an ohm at pos 9 gives a
		// score of 2, and the canvas score must match it.
		assertEquals(11 - o.pos(), o.score());
		assertEquals(o.score(), field(gc, "score"));
	}

	@Test
	public void keyDuringPlayWarpsAndShortensTick() throws Exception
	{
		gc.keyPressed(Canvas.KEY_NUM5);
		Thread.sleep(100);
		gc.keyPressed(Canvas.KEY_POUND);
		assertNotEquals(ohm().pos(), gc.pos);
		// After one warp the tick interval is expected to be 490 ms.
		assertEquals(490L, field(gc, "DRAW_INTERVAL"));
	}

	static long timers()
	{
		// java.util.Timer names its default thread "Timer-" plus a number, so the count covers
		// every such timer in the JVM. The count is compared against a baseline rather than zero.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	//ワープしても動くタイマは1つ、タイトルに戻れば0
	@Test
	public void warpsKeepOneTimerAndTitleStopsIt() throws Exception
	{
		long before = timers();
		gc.keyPressed(Canvas.KEY_NUM5);
		for(int i = 0; i < 3; i++)
		{
			Thread.sleep(100);
			gc.keyPressed(Canvas.KEY_POUND);
		}
		// Three warps must still leave exactly one timer thread above the baseline. exitCmd during
		// play returns to the title, and that thread must then end.
		assertTrue(waitFor(() -> timers() == before + 1, 2000));
		gc.commandAction(command(gc, "exitCmd"), gc);
		assertTrue(waitFor(() -> timers() == before, 2000));
	}

	@Test
	public void ohmReachingPlayerEndsGameAndSavesHighScore() throws Exception
	{
		gc.keyPressed(Canvas.KEY_NUM0);
		assertTrue(waitFor(() -> ohm().pos() == gc.pos, 8000));
		assertTrue(waitFor(() -> state() == 0, 5000));
		Thread.sleep(1500);
		RecordStore rs = RecordStore.openRecordStore("WarpnWarp", false);
		byte[] w = rs.enumerateRecords(null, null, false).nextRecord();
		rs.closeRecordStore();
		// Byte 3 of the stored record holds the high score, expected to be 11, the full distance
		// from the start position.
		assertEquals(11, w[3]);
		// A newly built GameCanvas reads the saved high score back from the record store.
		assertEquals(11L, field(new GameCanvas(app.midlet), "hiscore"));
	}

	@Test
	public void howtoFormReturnsToCanvasOnOk() throws Exception
	{
		gc.commandAction(command(gc, "howtoCmd"), gc);
		assertTrue(waitFor(() -> current() instanceof howto, 2000));
		howto h = (howto) current();
		h.commandAction(new Command("OK", Command.SCREEN, 0), h);
		assertTrue(waitFor(() -> current() == gc, 2000));
	}

	@Test
	public void exitReturnsToTitleThenEndsMidlet() throws Exception
	{
		Command exit = command(gc, "exitCmd");
		gc.keyPressed(Canvas.KEY_NUM5);
		gc.commandAction(exit, gc);
		assertEquals(0, state());
		assertNotNull(MIDletBridge.getMIDletContext(app.midlet));
		gc.commandAction(exit, gc);
		// A second exit, issued from the title, ends the MIDlet, so the emulator no longer holds a
		// context for it.
		assertNull(MIDletBridge.getMIDletContext(app.midlet));
	}
}
