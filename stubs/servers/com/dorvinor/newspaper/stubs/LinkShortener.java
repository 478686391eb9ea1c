// Stand-in for the link shortener CONFIG.APISHORTURL calls (http://tinyurl.com/api-create.php?url=;
// the hosts file stubs/hosts sends tinyurl.com here): makes short links, keeps them, redirects them.
package com.dorvinor.newspaper.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * {@code GET /api-create.php?url=<long url>} answers, as text/plain with no line end, the short
 * link {@code http://tinyurl.com/<code>}. The long url is the value of the {@code url} parameter,
 * up to the next {@code &} as in any query; %XX escapes in it are decoded, a {@code +} is kept.
 * The same long url always gets the same code (8 letters and digits from its SHA-256). An empty
 * url answers 400 "Error".
 * {@code GET /<code>} answers 302 with {@code Location: <long url>}; an unknown code or any other
 * path answers 404.
 */
public class LinkShortener implements HttpHandler {

	public static final String SHORT_PREFIX = "http://tinyurl.com/";

	private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789";
	private static final Map<String, String> sLongByCode = new HashMap<>();
	private static final Map<String, String> sCodeByLong = new HashMap<>();

	/** The long url a short link (or bare code) stands for, null when it was never made. */
	public static String longUrlOf(String shortLink) {
		String code = shortLink.startsWith(SHORT_PREFIX) ? shortLink.substring(SHORT_PREFIX.length()) : shortLink;
		synchronized (sLongByCode) {
			return sLongByCode.get(code.trim());
		}
	}

	/** Makes (or finds) the short link of a long url. */
	public static String shorten(String longUrl) {
		synchronized (sLongByCode) {
			String code = sCodeByLong.get(longUrl);
			if (code == null) {
				code = makeCode(longUrl);
				sCodeByLong.put(longUrl, code);
				sLongByCode.put(code, longUrl);
			}
			return SHORT_PREFIX + code;
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getRawPath();
		if (!"GET".equals(method) && !"HEAD".equals(method)) {
			StandIns.send(exchange, 405, "text/plain", "Method not allowed");
			return;
		}
		if (path.equals("/api-create.php")) {
			String query = exchange.getRequestURI().getRawQuery();
			String longUrl = null;
			if (query != null) {
				int at = query.startsWith("url=") ? 0 : query.indexOf("&url=") + 1;
				if (at == 0 && query.startsWith("url=") || at > 0) {
					int end = query.indexOf('&', at);
					longUrl = decodePercent(query.substring(at + "url=".length(), end < 0 ? query.length() : end));
				}
			}
			if (longUrl == null || longUrl.trim().isEmpty()) {
				StandIns.send(exchange, 400, "text/plain", "Error");
				return;
			}
			StandIns.send(exchange, 200, "text/plain; charset=utf-8", shorten(longUrl.trim()));
			return;
		}
		String longUrl = path.length() > 1 && path.indexOf('/', 1) < 0 ? longUrlOf(path.substring(1)) : null;
		if (longUrl == null) {
			StandIns.send(exchange, 404, "text/plain", "Not found");
			return;
		}
		exchange.getResponseHeaders().set("Location", longUrl);
		StandIns.send(exchange, 302, "text/plain", "");
	}

	private static String makeCode(String longUrl) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			for (int salt = 0; ; salt++) {
				byte[] hash = digest.digest((salt == 0 ? longUrl : longUrl + "#" + salt).getBytes(StandardCharsets.UTF_8));
				StringBuilder code = new StringBuilder();
				for (int i = 0; i < 8; i++) {
					code.append(ALPHABET.charAt((hash[i] & 0xff) % ALPHABET.length()));
				}
				if (!sLongByCode.containsKey(code.toString())) {
					return code.toString();
				}
			}
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Decodes %XX escapes (UTF-8) and leaves everything else, '+' included, as it is. */
	private static String decodePercent(String s) {
		StringBuilder sb = new StringBuilder();
		ByteArrayOutputStream escaped = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
				escaped.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				sb.append(new String(escaped.toByteArray(), StandardCharsets.UTF_8));
				escaped.reset();
				sb.append(c);
			}
		}
		sb.append(new String(escaped.toByteArray(), StandardCharsets.UTF_8));
		return sb.toString();
	}

	private static boolean isHex(char c) {
		return Character.digit(c, 16) >= 0;
	}
}
