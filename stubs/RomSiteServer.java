import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the site behind the applet's loadRomURL and actionURL, on 127.0.0.1 only:
 *
 *   GET /roms/NAME       the file NAME of the folder         (loadRomURL=http://127.0.0.1:PORT/roms/)
 *   POST /action?action=SAVE_SHOT|SAVE_STATE&login=L&driver=D&crc=C with the Base64 form field
 *                        data: keeps the bytes in the folder as L-D-C.png or L-D-C.state
 *   /action?action=LOAD_STATE&login=L&driver=D&crc=C: answers L-D-C.state, 404 if none
 *                                                         (actionURL=http://127.0.0.1:PORT/action)
 *
 * Run: java stubs/RomSiteServer.java PORT FOLDER
 */
public final class RomSiteServer
{
	public static void main(String[] args) throws IOException
	{
		final Path folder = Path.of(args[1]).toAbsolutePath().normalize();
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/roms/", ex -> {
			final Path file = folder.resolve(ex.getRequestURI().getPath().substring("/roms/".length())).normalize();
			answer(ex, file.startsWith(folder) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null);
		});
		server.createContext("/action", ex -> {
			final Map<String, String> query = form(ex.getRequestURI().getRawQuery());
			final String action = query.getOrDefault("action", "");
			final String name = (query.get("login") + "-" + query.get("driver") + "-" + query.get("crc")).replaceAll("[^A-Za-z0-9_.-]", "_");
			final Path state = folder.resolve(name + ".state");
			if (action.equals("LOAD_STATE"))
				answer(ex, Files.isRegularFile(state) ? Files.readAllBytes(state) : null);
			else if (action.equals("SAVE_STATE") || action.equals("SAVE_SHOT"))
			{
				final String data = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII)).get("data");
				if (data != null)
					Files.write(action.equals("SAVE_STATE") ? state : folder.resolve(name + ".png"), Base64.getMimeDecoder().decode(data));
				answer(ex, (data != null) ? "OK".getBytes() : null);
			}
			else
				answer(ex, null);
		});
		server.start();
		System.out.println("RomSiteServer on http://127.0.0.1:" + args[0] + "/ serving " + folder);
	}

	// name=value pairs of a query or of an urlencoded form
	private static Map<String, String> form(String text)
	{
		final Map<String, String> map = new HashMap<>();
		for (String pair : (text == null) ? new String[0] : text.split("&"))
		{
			final int i = pair.indexOf('=');
			if (i > 0)
				map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	// the bytes with 200, or 404 for null
	private static void answer(HttpExchange ex, byte[] body) throws IOException
	{
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + ((body != null) ? "200, " + body.length + " bytes" : "404"));
		ex.sendResponseHeaders((body != null) ? 200 : 404, (body != null && body.length > 0) ? body.length : -1);
		if (body != null)
			ex.getResponseBody().write(body);
		ex.close();
	}
}
