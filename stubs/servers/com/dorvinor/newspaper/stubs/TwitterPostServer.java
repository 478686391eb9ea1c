// Stand-in for Twitter's post endpoint (statuses/update), reached through twitter4j's own
// setting twitter4j.restBaseURL=http://localhost/1.1/: takes the status, answers it, keeps it.
package com.dorvinor.newspaper.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

/**
 * {@code POST /1.1/statuses/update.json} with the form field {@code status}, signed with OAuth
 * (an {@code Authorization: OAuth ...} header, as twitter4j sends): answers 200 with the status
 * as Twitter's JSON ({@code id}, {@code id_str}, {@code text}, {@code created_at} as
 * "EEE MMM dd HH:mm:ss Z yyyy", {@code truncated} false, {@code user} {id, id_str, name,
 * screen_name}) and adds the text to {@link #POSTED}. Errors in Twitter's form
 * {@code {"errors":[{"code":..,"message":..}]}}: no OAuth header 401 code 215, an empty status
 * 403 code 170, a status over 140 characters 403 code 186. Other paths 404 code 34.
 */
public class TwitterPostServer implements HttpHandler {

	public static final int MAX_LENGTH = 140;
	public static final long USER_ID = 1000001L;
	public static final String USER_NAME = "Reader Example";
	public static final String USER_SCREEN_NAME = "reader_example";

	/** The texts posted so far, oldest first. */
	public static final List<String> POSTED = Collections.synchronizedList(new ArrayList<String>());

	private static final AtomicLong sNextId = new AtomicLong(1100000000000000000L);

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (!path.equals("/1.1/statuses/update.json") || !"POST".equals(exchange.getRequestMethod())) {
			StandIns.readBody(exchange);
			sendError(exchange, 404, 34, "Sorry, that page does not exist.");
			return;
		}
		String body = new String(StandIns.readBody(exchange), StandardCharsets.UTF_8);
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization == null || !authorization.startsWith("OAuth ") || !authorization.contains("oauth_token=")) {
			sendError(exchange, 401, 215, "Bad Authentication data.");
			return;
		}
		Map<String, String> form = StandIns.parseForm(body);
		String query = exchange.getRequestURI().getRawQuery();
		String status = form.get("status");
		if (status == null && query != null) {
			status = StandIns.parseForm(query).get("status");
		}
		if (status == null || status.trim().isEmpty()) {
			sendError(exchange, 403, 170, "Missing required parameter: status.");
			return;
		}
		if (status.codePointCount(0, status.length()) > MAX_LENGTH) {
			sendError(exchange, 403, 186, "Status is over 140 characters.");
			return;
		}
		POSTED.add(status);
		long id = sNextId.incrementAndGet();
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String now = format.format(new Date());
		Map<String, Object> user = StandIns.object(
				"id", USER_ID,
				"id_str", String.valueOf(USER_ID),
				"name", USER_NAME,
				"screen_name", USER_SCREEN_NAME,
				"created_at", "Mon Jan 06 09:00:00 +0000 2020");
		Map<String, Object> answer = StandIns.object(
				"created_at", now,
				"id", id,
				"id_str", String.valueOf(id),
				// Twitter sends the text HTML-escaped; twitter4j unescapes it.
				"text", status.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"),
				"truncated", false,
				"source", "web",
				"favorited", false,
				"retweeted", false,
				"retweet_count", 0,
				"favorite_count", 0,
				"user", user);
		StandIns.sendJson(exchange, 200, answer);
	}

	private static void sendError(HttpExchange exchange, int httpCode, int code, String message) throws IOException {
		List<Object> errors = StandIns.list();
		errors.add(StandIns.object("code", code, "message", message));
		StandIns.sendJson(exchange, httpCode, StandIns.object("errors", errors));
	}
}
