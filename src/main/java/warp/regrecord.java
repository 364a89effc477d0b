/*
 * Ranking registration form: it shows a score, takes a name, a private identifier and a comment,
 * and sends them as an HTTP GET query. Sending runs on a background thread, and the reply becomes
 * the status text. The three fields are restored from the RegParams record store when the form
 * opens and saved back after each attempt, always in name, identifier, comment order.
 */
package warp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class regrecord extends Form implements CommandListener
{

	private Image imgOff;
	private Graphics graOff;
	private TextField tfName;
	private TextField tfKey;
	private TextField tfComment;
	StringItem siRes;
	private long Score;

	regrecord(long sc)
	{
		super("ランキング登録");

		Command c1 = new Command("登録", Command.SCREEN, 0);
		this.addCommand(c1);

		Command c2 = new Command("閉じる", Command.SCREEN, 0);
		this.addCommand(c2);

		this.setCommandListener(this);
		Score = sc;
		StringItem si = new StringItem("スコア", Long.toString(Score));
		append(si);

		//名前入力
		tfName = new TextField("登録ユーザ名", "", 30, TextField.ANY);
		append(tfName);
		
		//識別用入力
		tfKey = new TextField("ユーザ識別文字列(非公開)", "", 30, TextField.ANY);
		append(tfKey);
		
		//コメント入力
		tfComment = new TextField("コメント", "", 30, TextField.ANY);
		append(tfComment);

		//ステータス表示
		siRes = new StringItem("ステータス","");
		append(siRes);

		// Must run after the fields exist, since LoadParams writes into them.
		LoadParams();
	}

	public void commandAction(Command c, Displayable d)
	{
		// The two commands are told apart by label; anything not labelled 登録 closes the form.
		if(c.getLabel().equals("登録"))
		{
			if( (tfName.getString().length() > 0) && (tfKey.getString().length() > 0) )
			{
				// The network call blocks, so it runs on its own thread instead of inside the
				// command callback.
				Thread t = new Thread(){
					public void run(){
						siRes.setText(sendMessage());
					}
				};
				t.start();
			}
			else
			{
				siRes.setText("登録ユーザ名とユーザ識別文字列は必須項目です");
			}
		}
		else
		{
			Display.getDisplay(warp.app.midlet).setCurrent(warp.app.gameCanvas);
		}
	}

	/**
	 * Letters, digits and . - * _ pass through unchanged, a space becomes +, and any other
	 * character becomes its Shift_JIS bytes written as %XY. For example, '&' becomes %26. A
	 * character that fails to convert is dropped.
	 */
	public static String encode(String in)
	{
		StringBuffer inBuf = new StringBuffer (in);
		StringBuffer outBuf = new StringBuffer();
		for(int i = 0; i < inBuf.length(); i++) {
			char temp = inBuf.charAt(i);
		//英字、数字、ピリオド(0x2e)、ハイフン(0x2d)、アスタリスク(0x2a)、アンダースコア(0x5f)はそのまま
			if(('a' <= temp && temp <= 'z') ||
						('A' <= temp && temp <= 'Z') ||
						('0' <= temp && temp <= '9') ||
						temp == '.' ||
						temp == '-' ||
						temp == '*' ||
						temp == '_') {
				outBuf.append(temp);
			}
		//スペース(0x20)→半角プラス
			else if(temp == ' ') {
				outBuf.append('+');
			}
		//それ以外はUNICODE→SHIFT-JIS
			else {
				try {
					String temp_s = new String(new char[] {temp});
					byte[] bytes  = temp_s.getBytes("SJIS");
					for(int j = 0; j < bytes.length; j++) {
						// Masking after the shift keeps the high nibble in 0..15 even for bytes
						// above 0x7F, which Java holds as negative values.
						int high = (bytes[j] >>> 4) & 0x0F;
						int low = bytes[j] & 0x0F;
						outBuf.append('%');
						outBuf.append(Integer.toString(high, 16).toUpperCase());
						outBuf.append(Integer.toString(low, 16).toUpperCase());
					}
				}
				catch(Exception e) {
				}
			}
		}	
	return outBuf.toString();
	}
	
	/**
	 * Reads the whole reply, decodes it as Shift_JIS and maps its first character to a status. 0
	 * means a new entry and 1 a score update; 2 shows the server's text after the digit; 9 is an
	 * error, and anything else is shown raw after an unexpected-error prefix. Any exception gives
	 * a communication-error status.
	 */
	String sendMessage() {
		String res = "";
		HttpConnection con = null;
		DataInputStream in = null;
		try {
			String message = "s=" + Long.toString(Score) + "&p=" + encode(tfName.getString()) + "&l=" + encode(tfKey.getString()) + "&c=" + encode(tfComment.getString());

			String url ="http://ranking.example/php/regwarpw.php?" + message;
			siRes.setText("登録中...");
			con = (HttpConnection) Connector.open(url, Connector.READ);
			con.setRequestMethod(HttpConnection.GET);
			
			int input;
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			in = con.openDataInputStream();
			while ( (input = in.read()) != -1 ) {
				buf.write(input);
			}
			res = new String(buf.toByteArray(), "SJIS");
			in.close();
			con.close();
			
			if(res.startsWith("0")) {
				res = "新規登録完了";
			}
			else if(res.startsWith("1")) {
				res = "スコア更新完了";
			}
			else if(res.startsWith("2")) {
				res = res.substring(1);
			}
			else if(res.startsWith("9")) {
				res = "エラー発生";
			}
			else {
				res = "予期せぬエラー" + res;
			}
		}
		catch(Exception e) {
			res = "通信エラー";
			try{
				if(in != null) in.close();
				if(con != null) con.close();
			}
			catch(Exception e2) {}
		}
		//パラメータセーブ
		SaveParams();
		return res;
	}

	/**
	 * Reads the first RegParams record as three UTF strings. Fields read before a failure keep
	 * their values, and a missing store leaves all three empty.
	 */
	private void LoadParams() {
		RecordStore rs = null;
		RecordEnumeration re = null;
		byte[] w = null;
		try {
			rs = RecordStore.openRecordStore("RegParams", false);
			int num = rs.getNumRecords();
			if(num == 0) return;

			re = rs.enumerateRecords(null, null, true);
			if (!re.hasNextElement()) return;

			w = re.nextRecord();

			ByteArrayInputStream bais = new ByteArrayInputStream(w);
			DataInputStream in = new DataInputStream(bais);

			try {
				tfName.setString(in.readUTF());
				tfKey.setString(in.readUTF());
				tfComment.setString(in.readUTF());
			}
			catch(Exception e) {
			}

			in.close();
			bais.close();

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
	 * Deleting the store first keeps only one record, and LoadParams reads that record back.
	 */
	private void SaveParams() {
		RecordStore rs = null;
		boolean bSuccess = true;
		try {
			// Remove the old data
			try {
				RecordStore.deleteRecordStore("RegParams");
			}
			catch(Exception e) {}

			rs = RecordStore.openRecordStore("RegParams", true);
			byte[] sdata=null;
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(baos);

				out.writeUTF(tfName.getString());
				out.writeUTF(tfKey.getString());
				out.writeUTF(tfComment.getString());

				sdata = baos.toByteArray();
				baos.close();
				out.close();
			}
			catch(Exception e) {
			}

			rs.addRecord(sdata, 0, sdata.length);
			rs.closeRecordStore();
		}
		catch(Exception e) {
			bSuccess = false;
			try{
				if (rs != null) rs.closeRecordStore();
			} catch(Exception e2) {}
		}
	}
}
