// Stand-in for the news server (the base_url resource, http://localhost/ipad/1.4/): issue list,
// issue file, sign-in, covers and edition zips built from stubs/editions/ and stubs/accounts.properties.
package com.dorvinor.newspaper.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Answers, under {@code /ipad/1.4/}:
 * <ul>
 * <li>{@code retrieve_latest.php}, {@code retrieve_issue.php}, {@code login.php} (POST). A body
 * sent as {@code application/json} is the Newspaper form and is answered with {@code result};
 * a body sent as {@code application/x-www-form-urlencoded} carries the JSON in the field
 * {@code payload}, the Magazine form, and is answered with {@code response} and {@code payload}
 * (login always answers with {@code result}, as both programs read it).</li>
 * <li>{@code covers/<id>.png}: the first page picture of the edition source.</li>
 * <li>{@code editions/<id>.zip}: the edition zip, one folder {@code <id>/} holding
 * {@code <id>.pdf}, {@code <id>.sqlite}, {@code pagepng/...}, {@code ImageGallery/...}, built on
 * demand from {@code stubs/editions/edition/} (its {@code edition.pdf} and {@code edition.sqlite}
 * renamed to the id); GET and HEAD, {@code Range: bytes=N-} / {@code bytes=N-M} answer 206.</li>
 * </ul>
 * Issues: 14, ids {@code SMH_1_yyyy_MM_dd} from today back 13 days, newest first; in the
 * Magazine form the fourth (index 3) is a {@code specialissue}. The trial address
 * ({@link #TRIAL_EMAIL}) may list the issues and fetch the latest one only; an address that is
 * neither the trial one nor an account gets result 0.
 * <p>
 * For tests: {@link #REQUESTS} records each request ("POST login.php json", "GET
 * editions/SMH_1_2026_12_16.zip bytes=1000-"); {@link #sZipBytesPerSecond} (system property
 * {@code stubs.zipRate}, 0 = no limit) slows zip answers so a download can be paused.
 */
public class NewsServer implements HttpHandler {

	public static final String PREFIX = "/ipad/1.4/";
	public static final String TRIAL_EMAIL = "trial@news.example";
	public static final int NUM_ISSUES = 14;
	public static final int SPECIAL_ISSUE_INDEX = 3;
	public static final String BUTTON_LABEL = "OK";

	public static final String ERROR_UNKNOWN_EMAIL = "This e-mail address has no subscription. Please sign in again.";
	public static final String ERROR_TRIAL = "Your free trial includes the latest edition only. Sign in with your subscription to read earlier editions.";
	public static final String ERROR_UNKNOWN_ISSUE = "This edition is not available.";
	public static final String ERROR_LOGIN = "The e-mail address or password is incorrect.";
	public static final String ERROR_LOGIN_EMPTY = "Please enter your e-mail address and password.";
	public static final String ERROR_BAD_REQUEST = "The request could not be read.";

	public static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<String>());
	/** The fields of the last request to each of the .php files, by file name. */
	public static final Map<String, Map<String, String>> LAST_PARAMS = new ConcurrentHashMap<String, Map<String, String>>();
	public static volatile int sZipBytesPerSecond = Integer.getInteger("stubs.zipRate", 0);

	private static final Pattern ID_PATTERN = Pattern.compile("SMH_1_\\d{4}_\\d{2}_\\d{2}");
	private static final Pattern RANGE_PATTERN = Pattern.compile("bytes=(\\d*)-(\\d*)");
	private static final DateTimeFormatter ID_FORMAT = DateTimeFormatter.ofPattern("'SMH_1_'yyyy_MM_dd");
	private static final DateTimeFormatter DISPLAY_FORMAT = DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale.ENGLISH);

	private static final Map<String, byte[]> sZipCache = new HashMap<>();

	/** The ids of the current 14 issues, newest (today, local time) first. */
	public static List<String> issueIds() {
		List<String> ids = new ArrayList<>();
		LocalDate today = LocalDate.now();
		for (int i = 0; i < NUM_ISSUES; i++) {
			ids.add(today.minusDays(i).format(ID_FORMAT));
		}
		return ids;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
			String method = exchange.getRequestMethod();
			if (path.equals("retrieve_latest.php") || path.equals("retrieve_issue.php") || path.equals("login.php")) {
				if (!"POST".equals(method)) {
					REQUESTS.add(method + " " + path);
					StandIns.send(exchange, 405, "text/plain", "POST only");
					return;
				}
				handleRequest(exchange, path);
			} else if (path.startsWith("covers/") && path.endsWith(".png")) {
				REQUESTS.add(method + " " + path);
				handleCover(exchange, path.substring("covers/".length(), path.length() - ".png".length()));
			} else if (path.startsWith("editions/") && path.endsWith(".zip")) {
				String range = exchange.getRequestHeaders().getFirst("Range");
				REQUESTS.add(method + " " + path + (range == null ? "" : " " + range));
				handleZip(exchange, path.substring("editions/".length(), path.length() - ".zip".length()), range);
			} else {
				REQUESTS.add(method + " " + path);
				StandIns.send(exchange, 404, "text/plain", "Not found");
			}
		} catch (IOException e) {
			// The client went away (for example a paused download).
			exchange.close();
		}
	}

	// ================================================================================
	// retrieve_latest.php, retrieve_issue.php, login.php
	// ================================================================================

	private void handleRequest(HttpExchange exchange, String path) throws IOException {
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		String body = new String(StandIns.readBody(exchange), StandardCharsets.UTF_8);
		boolean urlEncoded = contentType != null
				&& contentType.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded");
		String json = body;
		if (urlEncoded) {
			json = StandIns.parseForm(body).get("payload");
			if (json == null && body.trim().startsWith("{")) {
				json = body;
			}
		}
		REQUESTS.add("POST " + path + (urlEncoded ? " form" : " json"));
		Map<String, String> params = json == null ? null : StandIns.parseFlatJson(json.trim());
		boolean magazine = urlEncoded && !path.equals("login.php");
		if (params == null) {
			StandIns.sendJson(exchange, 200, error(magazine, ERROR_BAD_REQUEST));
			return;
		}
		LAST_PARAMS.put(path, params);
		String base = "http://" + host(exchange) + PREFIX;
		Object answer;
		if (path.equals("retrieve_latest.php")) {
			answer = retrieveLatest(params, magazine, base);
		} else if (path.equals("retrieve_issue.php")) {
			answer = retrieveIssue(params, magazine, base);
		} else {
			answer = login(params);
		}
		StandIns.sendJson(exchange, 200, answer);
	}

	private static String host(HttpExchange exchange) {
		String host = exchange.getRequestHeaders().getFirst("Host");
		return host == null || host.isEmpty() ? "localhost" : host;
	}

	private Object retrieveLatest(Map<String, String> params, boolean magazine, String base) {
		if (!magazine && !mayRead(params.get("email"))) {
			return error(false, ERROR_UNKNOWN_EMAIL);
		}
		List<Object> issues = StandIns.list();
		LocalDate today = LocalDate.now();
		String pages = pageCount();
		for (int i = 0; i < NUM_ISSUES; i++) {
			LocalDate date = today.minusDays(i);
			String id = date.format(ID_FORMAT);
			Map<String, Object> issue = StandIns.object(
					"id", id,
					"date", date.toString(),
					"displaydate", date.format(DISPLAY_FORMAT),
					"cover", base + "covers/" + id + ".png",
					"size", sizeText(zipBytes(id).length),
					"pages", pages);
			String key = magazine && i == SPECIAL_ISSUE_INDEX ? "specialissue" : "issue";
			issues.add(StandIns.object(key, issue));
		}
		if (magazine) {
			return StandIns.object("response", 1, "payload", StandIns.object("issues", issues));
		}
		return StandIns.object("result", 1, "issues", issues);
	}

	private Object retrieveIssue(Map<String, String> params, boolean magazine, String base) {
		String id = params.get("id");
		List<String> ids = issueIds();
		if (!magazine) {
			String email = params.get("email");
			if (!mayRead(email)) {
				return error(false, ERROR_UNKNOWN_EMAIL);
			}
			if (isTrial(email) && ids.contains(id) && !ids.get(0).equals(id)) {
				return error(false, ERROR_TRIAL);
			}
		}
		if (id == null || !ids.contains(id)) {
			return error(magazine, ERROR_UNKNOWN_ISSUE);
		}
		String file = base + "editions/" + id + ".zip";
		if (magazine) {
			return StandIns.object("response", 1, "payload", StandIns.object("file", file));
		}
		return StandIns.object("result", 1, "file", file);
	}

	private Object login(Map<String, String> params) {
		String email = trim(params.get("email"));
		String password = params.get("password");
		if (email.isEmpty() || password == null || password.isEmpty()) {
			return error(false, ERROR_LOGIN_EMPTY);
		}
		String[] account = account(email);
		if (account == null || !account[0].equals(password)) {
			return error(false, ERROR_LOGIN);
		}
		return StandIns.object(
				"result", 1,
				"displayname", account[1],
				"subscriptionname", account[2],
				"changepassword", "0",
				"accessToDb", "1");
	}

	private static Map<String, Object> error(boolean magazine, String message) {
		return StandIns.object(magazine ? "response" : "result", 0, "error", message, "buttonlabel", BUTTON_LABEL);
	}

	private static String trim(String s) {
		return s == null ? "" : s.trim();
	}

	private static boolean isTrial(String email) {
		return TRIAL_EMAIL.equalsIgnoreCase(trim(email));
	}

	private static boolean mayRead(String email) {
		return isTrial(email) || account(trim(email)) != null;
	}

	/**
	 * The account of an e-mail address from stubs/accounts.properties, read on each call:
	 * {password, display name, subscription name}; null when there is none.
	 */
	static String[] account(String email) {
		if (email == null || email.isEmpty()) {
			return null;
		}
		Properties accounts = new Properties();
		File file = new File(StandIns.stubsDir(), "accounts.properties");
		try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			accounts.load(reader);
		} catch (IOException e) {
			return null;
		}
		for (String name : accounts.stringPropertyNames()) {
			if (name.equalsIgnoreCase(email)) {
				String[] parts = accounts.getProperty(name).split(",", 3);
				String[] account = new String[] { "", "", "" };
				for (int i = 0; i < parts.length; i++) {
					account[i] = parts[i].trim();
				}
				return account;
			}
		}
		return null;
	}

	// ================================================================================
	// Edition sources, covers and zips
	// ================================================================================

	static File editionDir() {
		File editions = new File(StandIns.stubsDir(), "editions");
		File edition = new File(editions, "edition");
		if (!edition.isDirectory()) {
			File[] dirs = editions.listFiles(File::isDirectory);
			if (dirs != null && dirs.length > 0) {
				Arrays.sort(dirs);
				edition = dirs[0];
			}
		}
		return edition;
	}

	/** Files of a folder, in page order ("page2" before "page10"). */
	private static List<File> sortedFiles(File dir) {
		List<File> files = new ArrayList<>();
		File[] listed = dir.listFiles();
		if (listed != null) {
			for (File f : listed) {
				if (f.isFile()) {
					files.add(f);
				}
			}
		}
		files.sort((a, b) -> naturalCompare(a.getName(), b.getName()));
		return files;
	}

	private static int naturalCompare(String a, String b) {
		Matcher ma = Pattern.compile("\\d+|\\D+").matcher(a);
		Matcher mb = Pattern.compile("\\d+|\\D+").matcher(b);
		while (ma.find() && mb.find()) {
			String pa = ma.group();
			String pb = mb.group();
			int c;
			if (Character.isDigit(pa.charAt(0)) && Character.isDigit(pb.charAt(0))) {
				c = Long.compare(Long.parseLong(pa.length() > 18 ? pa.substring(0, 18) : pa),
						Long.parseLong(pb.length() > 18 ? pb.substring(0, 18) : pb));
			} else {
				c = pa.compareTo(pb);
			}
			if (c != 0) {
				return c;
			}
		}
		return a.compareTo(b);
	}

	private static File findByExtension(File dir, String preferredName, String extension) {
		File preferred = new File(dir, preferredName);
		if (preferred.isFile()) {
			return preferred;
		}
		for (File f : sortedFiles(dir)) {
			if (f.getName().toLowerCase(Locale.ROOT).endsWith(extension)) {
				return f;
			}
		}
		return null;
	}

	/** The number of page pictures, as the string the issue list carries ("1" when there are none). */
	private static String pageCount() {
		int count = 0;
		for (File f : sortedFiles(new File(editionDir(), "pagepng"))) {
			if (f.getName().toLowerCase(Locale.ROOT).endsWith(".png")) {
				count++;
			}
		}
		return String.valueOf(Math.max(count, 1));
	}

	static String sizeText(long bytes) {
		if (bytes >= 1024 * 1024) {
			return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
		}
		return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
	}

	private void handleCover(HttpExchange exchange, String id) throws IOException {
		File cover = null;
		if (ID_PATTERN.matcher(id).matches()) {
			File edition = editionDir();
			cover = findByExtension(new File(edition, "pagepng"), "", ".png");
			if (cover == null) {
				cover = findByExtension(edition, "cover.png", ".png");
			}
		}
		if (cover == null) {
			StandIns.send(exchange, 404, "text/plain", "No cover");
			return;
		}
		sendBytes(exchange, 200, "image/png", Files.readAllBytes(cover.toPath()), 0, -1, 0);
	}

	private void handleZip(HttpExchange exchange, String id, String range) throws IOException {
		if (!ID_PATTERN.matcher(id).matches()) {
			StandIns.send(exchange, 404, "text/plain", "No such edition");
			return;
		}
		byte[] zip = zipBytes(id);
		int length = zip.length;
		int start = 0;
		int end = length - 1;
		if (range != null) {
			Matcher m = RANGE_PATTERN.matcher(range.trim());
			if (m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
				if (m.group(1).isEmpty()) {
					start = Math.max(0, length - Integer.parseInt(m.group(2)));
				} else {
					long first = Long.parseLong(m.group(1));
					if (first >= length) {
						exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
						StandIns.send(exchange, 416, "text/plain", "Range not satisfiable");
						return;
					}
					start = (int) first;
					if (!m.group(2).isEmpty()) {
						end = (int) Math.min(Long.parseLong(m.group(2)), length - 1);
					}
				}
				if (end < start) {
					exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
					StandIns.send(exchange, 416, "text/plain", "Range not satisfiable");
					return;
				}
				exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
				sendBytes(exchange, 206, "application/zip", zip, start, end, sZipBytesPerSecond);
				return;
			}
		}
		sendBytes(exchange, 200, "application/zip", zip, 0, length - 1, sZipBytesPerSecond);
	}

	private static void sendBytes(HttpExchange exchange, int code, String contentType, byte[] bytes,
			int start, int end, int bytesPerSecond) throws IOException {
		if (end < 0) {
			end = bytes.length - 1;
		}
		int count = end - start + 1;
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		if ("HEAD".equals(exchange.getRequestMethod())) {
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(count));
			exchange.sendResponseHeaders(code, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(code, count == 0 ? -1 : count);
		try (OutputStream out = exchange.getResponseBody()) {
			int chunk = 8192;
			for (int pos = start; pos <= end; pos += chunk) {
				int n = Math.min(chunk, end - pos + 1);
				out.write(bytes, pos, n);
				if (bytesPerSecond > 0) {
					out.flush();
					try {
						Thread.sleep(n * 1000L / bytesPerSecond);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return;
					}
				}
			}
		}
		exchange.close();
	}

	/** The zip of an issue, built from the edition source once and kept. */
	static byte[] zipBytes(String id) {
		File edition = editionDir();
		synchronized (sZipCache) {
			byte[] bytes = sZipCache.get(id);
			if (bytes == null) {
				try {
					bytes = buildZip(id, edition);
				} catch (IOException e) {
					throw new IllegalStateException("Cannot build the zip of " + id + " from " + edition, e);
				}
				sZipCache.put(id, bytes);
			}
			return bytes;
		}
	}

	private static byte[] buildZip(String id, File edition) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			String folder = id + "/";
			addDir(zip, folder);
			File pdf = findByExtension(edition, "edition.pdf", ".pdf");
			if (pdf != null) {
				addFile(zip, folder + id + ".pdf", pdf);
			}
			File sqlite = findByExtension(edition, "edition.sqlite", ".sqlite");
			if (sqlite != null) {
				addFile(zip, folder + id + ".sqlite", sqlite);
			}
			for (String sub : new String[] { "pagepng", "ImageGallery" }) {
				addDir(zip, folder + sub + "/");
				addTree(zip, folder + sub + "/", new File(edition, sub));
			}
		}
		return bytes.toByteArray();
	}

	private static void addTree(ZipOutputStream zip, String prefix, File dir) throws IOException {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) {
				addDir(zip, prefix + f.getName() + "/");
				addTree(zip, prefix + f.getName() + "/", f);
			} else {
				addFile(zip, prefix + f.getName(), f);
			}
		}
	}

	private static void addDir(ZipOutputStream zip, String name) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.closeEntry();
	}

	private static void addFile(ZipOutputStream zip, String name, File file) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(Files.readAllBytes(file.toPath()));
		zip.closeEntry();
	}
}
