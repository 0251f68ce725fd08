/*
 * STAND-IN, not the real service: a small local replacement for the Google AJAX
 * Language API (/ajax/services/language/translate) that the library
 * com.googlecode:google-api-translate-java calls. That service is gone and these
 * machines reach no outside host, so the program is pointed at this one with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 *
 * It does no machine translation: each phrase of stubs/glossary.tsv (from code,
 * to code, phrase, translation) found in the text is replaced by its translation,
 * longest phrase first; the rest passes through unchanged. A language pair with
 * no glossary entry is refused as the real service refused one.
 *
 * Start from the project's root: java stubs/TranslateStandIn.java PORT
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranslateStandIn {
	private static final Map<String, List<String[]>> glossary = new HashMap<String, List<String[]>>();

	public static void main(String[] args) throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs", "glossary.tsv"), StandardCharsets.UTF_8)) {
			String[] fields = line.split("\t");
			if (fields.length == 4) {
				glossary.computeIfAbsent(fields[0] + "|" + fields[1], k -> new ArrayList<String[]>())
						.add(new String[] { fields[2], fields[3] });
			}
		}
		for (List<String[]> entries : glossary.values()) {
			entries.sort(Comparator.comparingInt((String[] entry) -> entry[0].length()).reversed());
		}

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/ajax/services/language/translate", TranslateStandIn::translate);
		server.start();
		System.out.println("Translation stand-in listening on 127.0.0.1:" + args[0]);
	}

	private static void translate(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		// Only the request body is read. A request that puts q and langpair in the URL query,
		// which the public service also accepted, finds no pair here and is refused.
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				form.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}

		List<String[]> entries = glossary.get(form.get("langpair"));
		String text = form.getOrDefault("q", "");
		String json;
		if (entries == null) {
			json = "{\"responseData\": null, \"responseDetails\": \"invalid translation language pair\", \"responseStatus\": 400}";
		} else {
			StringBuilder translated = new StringBuilder();
			int i = 0;
			next: while (i < text.length()) {
				for (String[] entry : entries) {
					if (text.startsWith(entry[0], i)) {
						translated.append(entry[1]);
						i += entry[0].length();
						continue next;
					}
				}
				translated.append(text.charAt(i++));
			}
			json = "{\"responseData\": {\"translatedText\": \"" + jsonEscape(translated.toString())
					+ "\"}, \"responseDetails\": null, \"responseStatus\": 200}";
		}

		byte[] response = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, response.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(response);
		}
	}

	private static String jsonEscape(String text) {
		StringBuilder escaped = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') {
				escaped.append('\\').append(c);
			} else if (c < 0x20) {
				escaped.append(String.format("\\u%04x", (int) c));
			} else {
				escaped.append(c);
			}
		}
		return escaped.toString();
	}
}
