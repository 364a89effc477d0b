// Stand-in for the online ranking server (a game's server, not rebuilt here).
// Serves /php/regwarpw.php for regrecord.sendMessage and keeps its entries in memory while it runs.
// Run: java stubs/RankingServer.java PORT
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves /php/regwarpw.php on localhost, decoding name p, key l and score s as Shift_JIS. It
 * replies 9 for missing input, 0 for new, 1 for same key, 2 for another key.
 */
public class RankingServer
{
	//名前 → {識別文字列, スコア}
	static Map<String, String[]> entries = new HashMap<>();

	public static void main(String[] args) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/php/regwarpw.php", ex -> {
			byte[] body = register(ex.getRequestURI().getRawQuery()).getBytes("US-ASCII");
			ex.sendResponseHeaders(200, body.length);
			try(OutputStream out = ex.getResponseBody()) { out.write(body); }
		});
		server.start();
		System.out.println("RankingServer on localhost:" + args[0]);
	}

	static synchronized String register(String query) throws IOException
	{
		Map<String, String> q = new HashMap<>();
		for(String pair : (query == null ? "" : query).split("&"))
		{
			int eq = pair.indexOf('=');
			if(eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "Shift_JIS"));
		}
		String name = q.getOrDefault("p", ""), key = q.getOrDefault("l", "");
		long score;
		try { score = Long.parseLong(q.get("s")); }
		catch(Exception e) { return "9"; }
		if(name.isEmpty() || key.isEmpty()) return "9";

		String[] e = entries.get(name);
		if(e == null)
		{
			entries.put(name, new String[] { key, Long.toString(score) });
			return "0";
		}
		if(!e[0].equals(key)) return "2This name is registered with another key.";
		if(score > Long.parseLong(e[1])) e[1] = Long.toString(score);
		return "1";
	}
}
