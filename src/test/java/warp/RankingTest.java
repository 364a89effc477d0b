/*
 * Tests the ranking registration form against a local HTTP server run as a separate java process
 * from stubs/RankingServer.java. The game's requests reach that server because the http proxy
 * properties point at its port. Each test opens the form through rankCmd and sets its text fields
 * by reflection. It then presses 登録 and polls the status item until it shows the expected text.
 * The server keeps its entries for the whole class, so each test registers its own name or key.
 */
package warp;

import static org.junit.Assert.*;
import static warp.Emu.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RankingTest
{
	static Process server;
	GameCanvas gc;
	regrecord form;

	//stubs/RankingServer.java をループバックの空きポートで起動し、プロキシをそこへ向ける
	@BeforeClass
	public static void startServer() throws Exception
	{
		int port;
		// Binding port 0 picks a free port. The socket is closed before the server process binds
		// that port.
		try(ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The source file is run directly with this JVM's java launcher, and the path is resolved
		// from the working directory.
		server = new ProcessBuilder(java, "stubs/RankingServer.java", Integer.toString(port)).inheritIO().start();
		// Waits up to 30 s for the server to accept a connection, since compiling and starting the
		// source takes time.
		assertTrue(waitFor(() -> { try(Socket s = new Socket("localhost", port)) { return true; } catch(Exception e) { return false; } }, 30000));
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", Integer.toString(port));
	}

	@AfterClass
	public static void stopServer()
	{
		server.destroy();
	}

	@Before
	public void openForm() throws Exception
	{
		gc = Emu.start();
		gc.commandAction(command(gc, "rankCmd"), gc);
		assertTrue(waitFor(() -> current() instanceof regrecord, 2000));
		form = (regrecord) current();
	}

	void fill(String name, String key, String comment)
	{
		((TextField) field(form, "tfName")).setString(name);
		((TextField) field(form, "tfKey")).setString(key);
		((TextField) field(form, "tfComment")).setString(comment);
	}

	//登録を押し、ステータスが expected になるのを待つ
	String register(String expected) throws Exception
	{
		form.commandAction(new Command("登録", Command.SCREEN, 0), form);
		// The result of waitFor is ignored, so on a timeout the actual status text is returned and
		// the assertion shows it.
		waitFor(() -> expected.equals(form.siRes.getText()), 5000);
		return form.siRes.getText();
	}

	@Test
	public void registerNewThenUpdateThenOtherKey() throws Exception
	{
		fill("ワープ", "key1", "よろしく");
		assertEquals("新規登録完了", register("新規登録完了"));
		assertEquals("スコア更新完了", register("スコア更新完了"));
		fill("ワープ", "key2", "");
		// A second key for an already registered name makes the server reply with code 2, and the
		// form shows the message that follows the code.
		assertEquals("This name is registered with another key.", register("This name is registered with another key."));
	}

	@Test
	public void unreachableServerShowsError() throws Exception
	{
		String port = System.getProperty("http.proxyPort");
		// A port freed right after binding has no listener, so the proxy connection fails and the
		// form shows 通信エラー. The real proxy port is restored in finally.
		try(ServerSocket s = new ServerSocket(0)) { System.setProperty("http.proxyPort", Integer.toString(s.getLocalPort())); }
		try
		{
			fill("down", "key4", "");
			assertEquals("通信エラー", register("通信エラー"));
		}
		finally
		{
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void emptyNameOrKeySendsNothing() throws Exception
	{
		String required = "登録ユーザ名とユーザ識別文字列は必須項目です";
		fill("", "key1", "");
		assertEquals(required, register(required));
		// Waiting for 登録中... times out here, and the required-field message still remaining shows
		// that no request was made.
		fill("nokey", "", "");
		//送っていれば「登録中...」からエラー発生に変わる
		assertEquals(required, register("登録中..."));
	}

	@Test
	public void fieldsAreSavedAndFilledInNextTime() throws Exception
	{
		fill("saved", "key3", "またね");
		assertEquals("新規登録完了", register("新規登録完了"));
		form.commandAction(new Command("閉じる", Command.SCREEN, 0), form);
		assertTrue(waitFor(() -> current() == gc, 2000));
		gc.commandAction(command(gc, "rankCmd"), gc);
		// Checking current() != form ensures a new form was created, so its filled fields must
		// come from saved storage rather than the old instance.
		assertTrue(waitFor(() -> current() instanceof regrecord && current() != form, 2000));
		regrecord next = (regrecord) current();
		assertEquals("saved", ((TextField) field(next, "tfName")).getString());
		assertEquals("key3", ((TextField) field(next, "tfKey")).getString());
		assertEquals("またね", ((TextField) field(next, "tfComment")).getString());
	}
}
