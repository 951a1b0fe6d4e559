/*
 * Stand-in for the app's servers (Abe API, geocoding, POI position-error report): one small HTTP
 * server on 127.0.0.1 (an ephemeral port) that keeps users, POIs and reports in memory and answers
 * from them. start() points the app at it through the system properties "abe.root.url",
 * "geocoding.url" and "poi.error.url". The geocoding places come from a text file, the system
 * property "stub.places" or else stubs/server/places.txt (one place a line:
 * name;lat;lng;route long name;route short name;locality, '#' comments).
 *
 * Abe API (root <url>/_ah/api/, paths abe/v1/<collection>/<method>[/<arg>]): the caller is the
 * account named by the header "Authorization: Bearer <account>". JSON in the model classes' wire
 * form. POI states: 0 fixed, 1 transient, 2 proposed, 3 proposed for deletion, 4 deleted.
 */
package stubserver;

import com.appspot.eileiquio.abe.model.Caillou;
import com.appspot.eileiquio.abe.model.POIEntity;
import com.appspot.eileiquio.abe.model.POIEntity4Update;
import com.appspot.eileiquio.abe.model.POIEntityCollection;
import com.appspot.eileiquio.abe.model.ResultCreatePOI;
import com.appspot.eileiquio.abe.model.UserEntity;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;

public class StubServer {

	private static final String ABE_PATH = "/_ah/api/abe/v1/";
	private static final String GEOCODING_PATH = "/maps/api/geocode/json";
	private static final String POI_ERROR_PATH = "/restlet/v2/erreurpositionnement/ABE/";
	private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";
	private static final JsonFactory JSON = GsonFactory.getDefaultInstance();

	private final Set<String> mAdmins;
	private final Map<String, UserEntity> mUsers = new LinkedHashMap<>();
	private final Map<String, Caillou> mLastCaillou = new HashMap<>();
	private final Map<String, POIEntity> mPois = new LinkedHashMap<>();
	private final List<String> mErrorReports = new ArrayList<>();
	private final List<String> mCalls = new ArrayList<>();
	private HttpServer mServer;
	private ExecutorService mExecutor;

	/** An answer other than 200/204. */
	private static class HttpError extends Exception {
		final int mCode;

		HttpError(int code, String message) {
			super(message);
			mCode = code;
		}
	}

	/** @param adminEmails the accounts this server treats as admins */
	public StubServer(String... adminEmails) {
		mAdmins = new HashSet<>(Arrays.asList(adminEmails));
	}

	/** Binds 127.0.0.1 on a free port, starts serving and sets the three URL system properties. */
	public StubServer start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		mExecutor = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "StubServer");
			t.setDaemon(true);
			return t;
		});
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", this::handle);
		mServer.start();
		String base = "http://127.0.0.1:" + getPort();
		System.setProperty("abe.root.url", base + "/_ah/api/");
		System.setProperty("geocoding.url", base + GEOCODING_PATH);
		System.setProperty("poi.error.url", base);
		return this;
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** A copy of the user with that email, or null. */
	public synchronized UserEntity getUser(String email) {
		UserEntity user = mUsers.get(email);
		return user == null ? null : user.clone();
	}

	/** The last Caillou that user sent, or null. */
	public synchronized Caillou getLastCaillou(String email) {
		Caillou caillou = mLastCaillou.get(email);
		return caillou == null ? null : caillou.clone();
	}

	/** A copy of the POI with that geohash, or null. */
	public synchronized POIEntity getPoi(String geohash) {
		POIEntity poi = mPois.get(geohash);
		return poi == null ? null : poi.clone();
	}

	/** Copies of all POIs, in the order they were added. */
	public synchronized List<POIEntity> getPois() {
		List<POIEntity> result = new ArrayList<>();
		for (POIEntity poi : mPois.values()) {
			result.add(poi.clone());
		}
		return result;
	}

	/** The position-error reports received, each "<device>/<geohash>". */
	public synchronized List<String> getErrorReports() {
		return new ArrayList<>(mErrorReports);
	}

	/**
	 * The calls received, in order: "users.create", "pois.getAllFixed", "reputations.inc <geohash>",
	 * "geocoding address=<query>", "geocoding latlng=<lat,lng>", "poiError <device>/<geohash>".
	 */
	public synchronized List<String> getCalls() {
		return new ArrayList<>(mCalls);
	}

	/**
	 * Stores a copy of the POI as it is (for seeding). It keeps its geohash if set and free, else
	 * gets one from its position; null counters, score and state become 0. Returns the geohash.
	 */
	public synchronized String addPoi(POIEntity poi) {
		POIEntity copy = poi.clone();
		String geohash = copy.getGeohash();
		if (geohash == null || mPois.containsKey(geohash)) {
			if (copy.getLatitude() == null || copy.getLongitude() == null) {
				throw new IllegalArgumentException("POI without geohash nor position");
			}
			copy.setGeohash(uniqueGeohash(copy.getLatitude(), copy.getLongitude()));
		}
		if (copy.getState() == null) {
			copy.setState(0);
		}
		store(copy);
		return copy.getGeohash();
	}

	/** Stores a copy of the user as it is, under its email (for seeding). */
	public synchronized void addUser(UserEntity user) {
		mUsers.put(user.getEmail(), user.clone());
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getRawPath();
			Object result;
			if (path.startsWith(ABE_PATH)) {
				result = abe(exchange, segments(path.substring(ABE_PATH.length())));
			} else if (path.equals(GEOCODING_PATH)) {
				result = geocoding(exchange.getRequestURI().getRawQuery());
			} else if (path.startsWith(POI_ERROR_PATH)) {
				result = poiError(segments(path.substring(POI_ERROR_PATH.length())));
			} else {
				throw new HttpError(404, "No such path: " + path);
			}
			if (result == null) {
				exchange.sendResponseHeaders(204, -1);
			} else {
				send(exchange, 200, JSON.toString(result));
			}
		} catch (HttpError e) {
			sendError(exchange, e.mCode, e.getMessage());
		} catch (RuntimeException e) {
			sendError(exchange, 500, String.valueOf(e));
		} finally {
			exchange.close();
		}
	}

	private static void sendError(HttpExchange exchange, int code, String message) throws IOException {
		Map<String, Object> error = new LinkedHashMap<>();
		error.put("code", code);
		error.put("message", message);
		send(exchange, code, JSON.toString(Collections.singletonMap("error", error)));
	}

	private static void send(HttpExchange exchange, int code, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Splits a raw path into its decoded segments ('+' stays '+' in a path). */
	private static List<String> segments(String rawPath) throws HttpError {
		List<String> result = new ArrayList<>();
		try {
			for (String segment : rawPath.split("/")) {
				if (!segment.isEmpty()) {
					result.add(URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8"));
				}
			}
		} catch (IOException | IllegalArgumentException e) {
			throw new HttpError(400, "Bad path: " + rawPath);
		}
		return result;
	}

	/** The account named by the bearer token, or null. */
	private static String token(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Bearer ")) {
			return null;
		}
		String token = header.substring("Bearer ".length()).trim();
		return token.isEmpty() ? null : token;
	}

	/* ---------------------------------------------------------------- Abe API */

	private Object abe(HttpExchange exchange, List<String> path) throws IOException, HttpError {
		if (path.size() < 2 || path.size() > 3) {
			throw new HttpError(404, "No such method: " + path);
		}
		String name = path.get(0) + "." + path.get(1);
		String arg = path.size() == 3 ? path.get(2) : null;
		String token = token(exchange);
		byte[] body = readAll(exchange);
		synchronized (this) {
			mCalls.add(arg == null ? name : name + " " + arg);
			switch (exchange.getRequestMethod() + " " + name + (arg == null ? "" : " {}")) {
			case "GET pois.getAllFixed":
				return collection(p -> is(p.getType(), 1, 4, 6) && is(p.getState(), 0));
			case "GET pois.getAllTransient":
				return collection(p -> is(p.getType(), 0, 2, 5) && is(p.getState(), 1));
			case "GET pois.getAllProposed":
				return collection(p -> is(p.getState(), 2));
			case "GET pois.getAllProposedDelete":
				return collection(p -> is(p.getState(), 3));
			case "GET pois.getMyPOIDeclaration": {
				String email = user(token).getEmail();
				return collection(p -> email.equals(p.getIdCreationUser()) && !is(p.getState(), 4));
			}
			case "POST pois.create":
				return createPoi(user(token), parse(body, POIEntity.class));
			case "POST pois.update":
				updatePoi(parse(body, POIEntity4Update.class));
				return null;
			case "POST pois.stick {}":
				user(token);
				poi(arg).setState(isAdmin(token) ? 0 : 2).setLastUpdateDate(System.currentTimeMillis());
				return null;
			case "POST pois.delete {}":
				user(token);
				poi(arg).setState(isAdmin(token) ? 4 : 3).setLastUpdateDate(System.currentTimeMillis());
				return null;
			case "GET users.get": {
				if (token == null) {
					throw new HttpError(401, "No caller");
				}
				UserEntity user = mUsers.get(token);
				if (user == null) {
					throw new HttpError(404, "No user " + token);
				}
				return user.clone();
			}
			case "POST users.create":
				if (token == null) {
					throw new HttpError(401, "No caller");
				}
				if (!mUsers.containsKey(token)) {
					mUsers.put(token, new UserEntity().setEmail(token)
							.setCreationDate(System.currentTimeMillis()).setAdmin(isAdmin(token))
							.setNbApplicationStart(0).setNbCreate(0).setNbKms(0).setNbMeeting(0)
							.setNbPlus(0).setNbMinus(0).setScore(0).setCaillou(0)
							.setPlus(new ArrayList<String>()).setMinus(new ArrayList<String>()));
				}
				return null;
			case "POST users.changenickname {}":
				user(token).setNickname(arg);
				return null;
			case "POST users.addKms {}": {
				UserEntity user = user(token);
				user.setNbKms(user.getNbKms() + number(arg));
				return null;
			}
			case "POST users.caillou": {
				UserEntity user = user(token);
				mLastCaillou.put(user.getEmail(), parse(body, Caillou.class));
				user.setCaillou(user.getCaillou() + 1);
				return null;
			}
			case "POST reputations.inc {}": {
				UserEntity user = user(token);
				POIEntity poi = poi(arg);
				poi.setNbMeeting(poi.getNbMeeting() + 1);
				user.setNbMeeting(user.getNbMeeting() + 1);
				return null;
			}
			case "POST reputations.plus {}": {
				UserEntity user = user(token);
				POIEntity poi = poi(arg);
				poi.setNbPlus(poi.getNbPlus() + 1);
				user.getPlus().add(arg + "|" + System.currentTimeMillis());
				user.setNbPlus(user.getNbPlus() + 1);
				return null;
			}
			case "POST reputations.minus {}": {
				UserEntity user = user(token);
				POIEntity poi = poi(arg);
				poi.setNbMinus(poi.getNbMinus() + 1);
				user.getMinus().add(arg + "|" + System.currentTimeMillis());
				user.setNbMinus(user.getNbMinus() + 1);
				return null;
			}
			default:
				throw new HttpError(404, "No such method: " + exchange.getRequestMethod() + " " + path);
			}
		}
	}

	private ResultCreatePOI createPoi(UserEntity user, POIEntity poi) throws HttpError {
		if (poi.getLatitude() == null || poi.getLongitude() == null) {
			throw new HttpError(400, "POI without latitude/longitude");
		}
		long now = System.currentTimeMillis();
		poi.setGeohash(uniqueGeohash(poi.getLatitude(), poi.getLongitude()))
				.setIdCreationUser(user.getEmail()).setCreationDate(now).setLastUpdateDate(now)
				.setNbPlus(0).setNbMinus(0).setNbMeeting(0).setScore(0);
		store(poi);
		user.setNbCreate(user.getNbCreate() + 1);
		return new ResultCreatePOI().setGeohash(poi.getGeohash());
	}

	private void updatePoi(POIEntity4Update update) throws HttpError {
		if (update.getGeohash() == null) {
			throw new HttpError(400, "Update without geohash");
		}
		POIEntity poi = poi(update.getGeohash());
		if (update.getBearing() != null) poi.setBearing(update.getBearing());
		if (update.getFrontOrBack() != null) poi.setFrontOrBack(update.getFrontOrBack());
		if (update.getLatitude() != null) poi.setLatitude(update.getLatitude());
		if (update.getLongitude() != null) poi.setLongitude(update.getLongitude());
		if (update.getRoad() != null) poi.setRoad(update.getRoad());
		if (update.getSens() != null) poi.setSens(update.getSens());
		if (update.getSpeed() != null) poi.setSpeed(update.getSpeed());
		if (update.getTown() != null) poi.setTown(update.getTown());
		if (update.getType() != null) poi.setType(update.getType());
		poi.setLastUpdateDate(System.currentTimeMillis());
	}

	/** Fills what a stored POI must have (counters, score, dates), then keeps it. */
	private void store(POIEntity poi) {
		long now = System.currentTimeMillis();
		if (poi.getNbPlus() == null) poi.setNbPlus(0);
		if (poi.getNbMinus() == null) poi.setNbMinus(0);
		if (poi.getNbMeeting() == null) poi.setNbMeeting(0);
		if (poi.getScore() == null) poi.setScore(0);
		if (poi.getFrontOrBack() == null) poi.setFrontOrBack(0);
		if (poi.getCreationDate() == null) poi.setCreationDate(now);
		if (poi.getLastUpdateDate() == null) poi.setLastUpdateDate(now);
		mPois.put(poi.getGeohash(), poi);
	}

	private POIEntityCollection collection(Predicate<POIEntity> filter) {
		List<POIEntity> items = new ArrayList<>();
		for (POIEntity poi : mPois.values()) {
			if (filter.test(poi)) {
				items.add(poi.clone());
			}
		}
		return new POIEntityCollection().setItems(items);
	}

	private UserEntity user(String token) throws HttpError {
		UserEntity user = token == null ? null : mUsers.get(token);
		if (user == null) {
			throw new HttpError(401, token == null ? "No caller" : "Unknown user " + token);
		}
		return user;
	}

	private POIEntity poi(String geohash) throws HttpError {
		POIEntity poi = mPois.get(geohash);
		if (poi == null) {
			throw new HttpError(404, "No POI " + geohash);
		}
		return poi;
	}

	private boolean isAdmin(String email) {
		return mAdmins.contains(email);
	}

	private static boolean is(Integer value, int... accepted) {
		if (value != null) {
			for (int a : accepted) {
				if (value == a) {
					return true;
				}
			}
		}
		return false;
	}

	private static int number(String text) throws HttpError {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			throw new HttpError(400, "Not a number: " + text);
		}
	}

	private static <T> T parse(byte[] body, Class<T> type) throws HttpError {
		T result;
		try {
			result = JSON.createJsonParser(new ByteArrayInputStream(body), StandardCharsets.UTF_8).parseAndClose(type);
		} catch (IOException | RuntimeException e) {
			throw new HttpError(400, "Bad JSON: " + e);
		}
		if (result == null) {
			throw new HttpError(400, "No JSON body");
		}
		return result;
	}

	/** The request body, unzipped if sent gzip-encoded (the Abe client does so by default). */
	private static byte[] readAll(HttpExchange exchange) throws IOException, HttpError {
		InputStream in = exchange.getRequestBody();
		String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
		if (encoding != null && encoding.toLowerCase(Locale.ROOT).contains("gzip")) {
			try {
				in = new GZIPInputStream(in);
			} catch (IOException e) {
				throw new HttpError(400, "Bad gzip body");
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** The 12-character geohash of the position, with "-<n>" added if a POI already has it. */
	private String uniqueGeohash(double latitude, double longitude) {
		String base = geohash(latitude, longitude, 12);
		String geohash = base;
		for (int n = 1; mPois.containsKey(geohash); n++) {
			geohash = base + "-" + n;
		}
		return geohash;
	}

	/** Standard base32 geohash: bits alternate longitude, latitude, halving each range. */
	static String geohash(double latitude, double longitude, int precision) {
		double[] lat = {-90, 90};
		double[] lng = {-180, 180};
		StringBuilder sb = new StringBuilder();
		boolean even = true;
		int bit = 0;
		int ch = 0;
		while (sb.length() < precision) {
			double[] range = even ? lng : lat;
			double value = even ? longitude : latitude;
			double mid = (range[0] + range[1]) / 2;
			ch <<= 1;
			if (value >= mid) {
				ch |= 1;
				range[0] = mid;
			} else {
				range[1] = mid;
			}
			even = !even;
			if (++bit == 5) {
				sb.append(BASE32.charAt(ch));
				bit = 0;
				ch = 0;
			}
		}
		return sb.toString();
	}

	/* ---------------------------------------------------------------- geocoding */

	private Object geocoding(String rawQuery) throws IOException, HttpError {
		// Only the address and latlng parameters are read; any other parameter is ignored. That
		// includes the API key, which the Google Geocoding API requires, so this stub never
		// refuses a request for a missing or wrong key.
		Map<String, String> params = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					try {
						params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
					} catch (IllegalArgumentException e) {
						throw new HttpError(400, "Bad query: " + rawQuery);
					}
				}
			}
		}
		String address = params.get("address");
		String latlng = params.get("latlng");
		synchronized (this) {
			mCalls.add(address != null ? "geocoding address=" + address : "geocoding latlng=" + latlng);
		}
		List<Object> results = new ArrayList<>();
		if (address != null) {
			String query = address.trim().toLowerCase(Locale.ROOT);
			for (String[] place : places()) {
				// An address matches when the query is a case-insensitive substring of a place
				// name in the file. The Google service instead geocodes free-form addresses. Here,
				// a query that is not part of any name gives ZERO_RESULTS.
				if (place[0].toLowerCase(Locale.ROOT).contains(query)) {
					results.add(result(place));
				}
			}
		} else if (latlng != null) {
			String[] parts = latlng.split(",");
			double lat;
			double lng;
			try {
				lat = Double.parseDouble(parts[0].trim());
				lng = Double.parseDouble(parts[1].trim());
			} catch (RuntimeException e) {
				throw new HttpError(400, "Bad latlng: " + latlng);
			}
			// A reverse lookup gives at most the single nearest place. Distance is a flat
			// approximation, with the longitude difference scaled by cos(latitude). The Google
			// service can return several results of different kinds for one point.
			String[] nearest = null;
			double best = Double.MAX_VALUE;
			for (String[] place : places()) {
				double dy = Double.parseDouble(place[1]) - lat;
				double dx = (Double.parseDouble(place[2]) - lng) * Math.cos(Math.toRadians(lat));
				if (dx * dx + dy * dy < best) {
					best = dx * dx + dy * dy;
					nearest = place;
				}
			}
			if (nearest != null) {
				results.add(result(nearest));
			}
		} else {
			throw new HttpError(400, "Needs address or latlng");
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("results", results);
		answer.put("status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
		return answer;
	}

	/** Reads the places file: name;lat;lng;route long name;route short name;locality. */
	private static List<String[]> places() throws IOException {
		String file = System.getProperty("stub.places", "stubs/server/places.txt");
		List<String[]> result = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] fields = line.split(";", -1);
			if (fields.length != 6) {
				throw new IOException("Bad line in " + file + ": " + line);
			}
			for (int i = 0; i < fields.length; i++) {
				fields[i] = fields[i].trim();
			}
			result.add(fields);
		}
		return result;
	}

	/**
	 * Each result holds only a route component, a locality component, a location and a formatted
	 * address ending in the fixed text ", France". Results from the Google service also carry
	 * fields such as place_id and a top-level types list, which this stub leaves out.
	 */
	private static Map<String, Object> result(String[] place) {
		Map<String, Object> route = new LinkedHashMap<>();
		route.put("long_name", place[3]);
		route.put("short_name", place[4]);
		route.put("types", Collections.singletonList("route"));
		Map<String, Object> locality = new LinkedHashMap<>();
		locality.put("long_name", place[5]);
		locality.put("short_name", place[5]);
		locality.put("types", Arrays.asList("locality", "political"));
		Map<String, Object> location = new LinkedHashMap<>();
		location.put("lat", Double.parseDouble(place[1]));
		location.put("lng", Double.parseDouble(place[2]));
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("formatted_address", place[0] + ", France");
		result.put("address_components", Arrays.asList(route, locality));
		result.put("geometry", Collections.singletonMap("location", location));
		return result;
	}

	/* ---------------------------------------------------------------- POI position-error report */

	private Object poiError(List<String> path) throws HttpError {
		if (path.size() != 2) {
			throw new HttpError(404, "Expected <device>/<geohash>: " + path);
		}
		String report = path.get(0) + "/" + path.get(1);
		synchronized (this) {
			mCalls.add("poiError " + report);
			mErrorReports.add(report);
		}
		return Collections.emptyMap();
	}
}
