/*
 * Stand-in for the app's outside servers, used because none of them is served here: the NTP time
 * servers, the app's data host (HTTPS with the certificate pinned in res/raw c1, c3, c7 and c9),
 * its text host under FineDust.fallbackHost, and the IP-geolocation, city air-quality, reverse
 * geocoding, region, road-address search, keyword address search and geocoding services.
 * Addresses and keys come from the setting that the native stand-in reads (VALVOTO_STANDIN, or
 * stubs/native/standin.conf); each answer is computed from the request and the data files in
 * stubs/host/data. The JVM maps the host names to 127.0.0.1 with
 * -Djdk.net.hosts.file=stubs/host/hosts.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

public class StandInServers {
	static final String DIR = "stubs/host/";
	static final String PASSWORD = "standin";
	static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
	static final int PAGE_SIZE = 3;
	static final Charset UTF8 = StandardCharsets.UTF_8;
	static final Map<String, String> conf = new HashMap<String, String>();
	static List<String[]> stations, regions, addresses, cities, texts;
	static int httpsPort;

	/**
	 * {NTP offset in ms, NTP on (1) or off (0), started (1)}. It is kept in the system properties,
	 * so the copies of this class that other class loaders load (each Robolectric sandbox has its
	 * own) share one set of servers and settings.
	 */
	static long[] state() {
		return (long[]) System.getProperties().computeIfAbsent("standin.state", k -> new long[] {0, 1, 0});
	}

	public static void setNtpOffsetMillis(long offset) {
		state()[0] = offset;
	}

	public static void setNtpEnabled(boolean enabled) {
		state()[1] = enabled ? 1 : 0;
	}

	/**
	 * Sets a text host file's contents for the tests that need others than text.tsv lists (a
	 * missing file is setFailing's). Kept in the system properties like state(); resetTexts() goes
	 * back to the list.
	 */
	public static void setText(String name, String content) {
		textOverrides().put(name, content);
	}

	public static void resetTexts() {
		textOverrides().clear();
	}

	@SuppressWarnings("unchecked")
	static Map<String, String> textOverrides() {
		return (Map<String, String>) System.getProperties().computeIfAbsent("standin.texts", k -> Collections.synchronizedMap(new HashMap<String, String>()));
	}

	/** Paths (matched by their end) that answer with the given HTTP status instead, as a service that is down does. */
	@SuppressWarnings("unchecked")
	static Map<String, Integer> failing() {
		return (Map<String, Integer>) System.getProperties().computeIfAbsent("standin.failing", k -> new ConcurrentHashMap<String, Integer>());
	}

	/** Status 0 brings the path back. */
	public static void setFailing(String pathEnd, int status) {
		if (status == 0) failing().remove(pathEnd);
		else failing().put(pathEnd, status);
	}

	public static void clearFailing() {
		failing().clear();
	}

	public static synchronized void start() {
		long[] state = state();
		synchronized (state) {
			if (state[2] != 0) return;
			try {
				String setting = System.getenv("VALVOTO_STANDIN");
				for (String line : Files.readAllLines(Paths.get(setting == null || setting.isEmpty() ? "stubs/native/standin.conf" : setting), UTF8)) {
					int eq = line.indexOf('=');
					if (eq > 0 && !line.startsWith("#")) conf.put(line.substring(0, eq), line.substring(eq + 1));
				}
				stations = read("stations.tsv");
				regions = read("regions.tsv");
				addresses = read("addresses.tsv");
				cities = read("cities.tsv");
				texts = read("text.tsv");
				InetAddress local = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
				final DatagramSocket ntp = new DatagramSocket(123, local);
				final ServerSocket http = new ServerSocket(new URL(conf.get("h1")).getPort(), 50, local);
				httpsPort = Integer.parseInt(conf.get("d4").split(":")[1]);
				final ServerSocket https = sslContext().getServerSocketFactory().createServerSocket(httpsPort, 50, local);
				daemon(() -> answerNtp(ntp));
				daemon(() -> accept(http, false));
				daemon(() -> accept(https, true));
			} catch (Exception e) {
				throw new IllegalStateException("stand-in servers did not start: " + e, e);
			}
			state[2] = 1;
		}
	}

	/** Starts the servers and blocks; an optional argument sets the NTP offset in ms. */
	public static void main(String[] args) throws InterruptedException {
		if (args.length > 0) setNtpOffsetMillis(Long.parseLong(args[0]));
		start();
		System.out.println("stand-in servers: NTP 127.0.0.1:123, " + conf.get("h1") + ", https://" + conf.get("d4") + "/");
		Thread.currentThread().join();
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r, "stand-in server");
		t.setDaemon(true);
		t.start();
	}

	static List<String[]> read(String name) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(Paths.get(DIR + "data/" + name), UTF8))
			if (line.length() > 0 && !line.startsWith("#")) rows.add(line.split("\t"));
		return rows;
	}

	static SSLContext sslContext() throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(DIR + "standin.p12")) {
			store.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	/** NTPv3 server: this machine's clock plus the offset; no answer at all while NTP is off. */
	static void answerNtp(DatagramSocket socket) {
		byte[] buf = new byte[48];
		while (true) {
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				long[] state = state();
				// The times in the reply are this machine's clock shifted by the offset kept in
				// state(), not a reference clock, so a test can make the app sync to a skewed
				// time. With an offset of 0, the app gets the host's own time.
				long received = System.currentTimeMillis() + state[0];
				// A real NTP server answers every valid request. Here a request that arrives while
				// NTP is off is read and dropped, so the client waits until its own timeout, as it
				// would with a server it cannot reach.
				if (state[1] == 0) continue;
				NtpV3Impl request = new NtpV3Impl();
				request.setDatagramPacket(packet);
				NtpV3Impl reply = new NtpV3Impl();
				reply.setLeapIndicator(NtpV3Packet.LI_NO_WARNING);
				reply.setVersion(NtpV3Packet.VERSION_3);
				reply.setMode(NtpV3Packet.MODE_SERVER);
				// In NTP, stratum 1 marks a primary server, though the time here comes only from
				// the local clock plus the offset.
				reply.setStratum(1);
				reply.setPoll(request.getPoll());
				reply.setPrecision(-20);
				reply.setReferenceId(0x4c4f434c); // "LOCL"
				reply.setReferenceTime(TimeStamp.getNtpTime(received));
				reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
				reply.setReceiveTimeStamp(TimeStamp.getNtpTime(received));
				reply.setTransmitTime(TimeStamp.getNtpTime(System.currentTimeMillis() + state[0]));
				DatagramPacket out = reply.getDatagramPacket();
				out.setSocketAddress(packet.getSocketAddress());
				socket.send(out);
			} catch (Exception ignored) {
			}
		}
	}

	static void accept(ServerSocket server, boolean tls) {
		while (true) {
			try {
				final Socket socket = server.accept();
				daemon(() -> serve(socket, tls));
			} catch (IOException ignored) {
			}
		}
	}

	static class Reply {
		final int code;
		final String type;
		final byte[] body;

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	static Reply text(String s) {
		return new Reply(200, "text/plain; charset=utf-8", s.getBytes(UTF8));
	}

	static Reply json(String s) {
		return new Reply(200, "application/json; charset=utf-8", s.getBytes(UTF8));
	}

	static Reply error(int code) {
		return new Reply(code, "text/plain", String.valueOf(code).getBytes(UTF8));
	}

	/** One request per connection. The target may hold raw spaces and UTF-8, as the app sends its keywords unencoded. */
	static void serve(Socket socket, boolean tls) {
		try (Socket s = socket) {
			s.setSoTimeout(20000);
			InputStream in = new BufferedInputStream(s.getInputStream());
			String line = readLine(in);
			Map<String, String> headers = new HashMap<String, String>();
			for (String h; (h = readLine(in)).length() > 0; ) {
				int colon = h.indexOf(':');
				if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
			}
			String target = line.substring(line.indexOf(' ') + 1, line.lastIndexOf(' '));
			int q = target.indexOf('?');
			String path = q < 0 ? target : target.substring(0, q);
			Map<String, String> params = new HashMap<String, String>();
			if (q >= 0) {
				for (String pair : target.substring(q + 1).split("&")) {
					int eq = pair.indexOf('=');
					params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
				}
			}
			String client = s.getInetAddress().getHostAddress();
			Reply r;
			try {
				r = null;
				for (Map.Entry<String, Integer> f : failing().entrySet())
					if (path.endsWith(f.getKey())) r = error(f.getValue());
				if (r == null) r = tls ? dataHost(path, client) : service(path, params, headers, client);
			} catch (Exception e) {
				r = error(400);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(("HTTP/1.1 " + r.code + (r.code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + r.type
					+ "\r\nContent-Length: " + r.body.length + "\r\nConnection: close\r\n\r\n").getBytes(UTF8));
			out.write(r.body);
			s.getOutputStream().write(out.toByteArray());
			s.getOutputStream().flush();
		} catch (Exception ignored) {
		}
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != '\n'; ) {
			if (b < 0) throw new IOException("connection closed");
			if (b != '\r') line.write(b);
		}
		return new String(line.toByteArray(), UTF8);
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** The data host: ip.html, p.dat and yyyyMMddHH/x{latitude}y{longitude}.dat. */
	static Reply dataHost(String path, String client) throws Exception {
		if (path.equals("/ip.html")) return text(client);
		if (path.equals("/p.dat")) {
			StringBuilder sb = new StringBuilder();
			for (String[] st : stations) sb.append(String.join("\t", Arrays.copyOf(st, 4))).append('\n');
			return text(sb.toString());
		}
		Matcher m = Pattern.compile("/(\\d{10})/x(.+)y(.+)\\.dat").matcher(path);
		if (!m.matches()) return error(404);
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHH");
		format.setLenient(false);
		long hour = format.parse(m.group(1)).getTime();
		// An hour that has not begun yet has no record.
		if (hour > System.currentTimeMillis()) return error(404);
		for (int i = 0; i < stations.size(); i++) {
			String[] st = stations.get(i);
			if (st[2].equals(m.group(2)) && st[3].equals(m.group(3))) {
				// A station without readings in the data has a record of just the hour and its name.
				if (st.length < 10) return text(m.group(1) + "\t" + st[0] + "\n");
				double f = vary(hour, i);
				// FineDust reads the fields after the first: station name, PM10, PM2.5, SO2, CO, O3, NO2.
				return text(String.format(Locale.ROOT, "%s\t%s\t%d\t%d\t%.3f\t%.1f\t%.3f\t%.3f\n", m.group(1), st[0],
						scaled(st[4], f), scaled(st[5], f), num(st[6]) * f, num(st[7]) * f, num(st[8]) * f, num(st[9]) * f));
			}
		}
		return error(404);
	}

	/** Hour-dependent factor between 0.7 and 1.3, shifted per row. */
	static double vary(long time, int row) {
		return 1 + 0.3 * Math.sin(time / 3600000L * Math.PI / 12 + row);
	}

	static double num(String s) {
		return Double.parseDouble(s);
	}

	static long scaled(String base, double f) {
		return Math.max(1, Math.round(num(base) * f));
	}

	static Reply service(String path, Map<String, String> p, Map<String, String> headers, String client) throws Exception {
		if (path.startsWith("/text/")) {
			// fallbackHost + package name + "/name"
			return textHost(path.substring(path.indexOf('/', 6) + 1), headers.get("host"));
		}
		if (path.startsWith("/files/")) return fontFile(path.substring(7));
		if (path.equals("/ipgeo")) {
			if (!keyed(p, "i1", "i2")) return error(401);
			String[] c = row(cities, 0, p.get("ip"));
			if (c == null) return error(404);
			return json("{\"ip\":" + q(c[0]) + ",\"city\":" + q(c[1]) + ",\"latitude\":" + q(c[2]) + ",\"longitude\":" + q(c[3]) + "}");
		}
		if (path.startsWith("/feed/")) {
			// The feed for "here": the city of the caller's address.
			if (!keyed(p, "a1", "a2")) return error(401);
			String[] c = row(cities, 0, client);
			if (c == null) return json("{\"status\":\"error\",\"data\":\"Unknown station\"}");
			double f = vary(System.currentTimeMillis(), cities.indexOf(c));
			return json("{\"status\":\"ok\",\"data\":{\"iaqi\":{\"pm10\":{\"v\":" + scaled(c[4], f) + "},\"pm25\":{\"v\":" + scaled(c[5], f)
					+ "}},\"city\":{\"name\":" + q(c[1]) + ",\"geo\":[" + c[2] + "," + c[3] + "]},\"time\":{\"s\":"
					+ q(new SimpleDateFormat("yyyy-MM-dd HH:00:00").format(new Date())) + "}}}");
		}
		if (path.equals("/reverse")) {
			String[] lonLat = p.get("coords").split(",");
			String[] r = nearestRegion(lonLat[1], lonLat[0]);
			if (r == null) return json("{\"response\":{\"status\":\"NOT_FOUND\"}}");
			return json("{\"response\":{\"status\":\"OK\",\"result\":[{\"structure\":{\"level1\":" + q(r[2]) + ",\"level2\":" + q(r[3])
					+ ",\"level3\":" + q(r[4]) + ",\"level4L\":" + q(r[5]) + "}}]}}");
		}
		boolean authorized = Arrays.asList(conf.get("a7").split("\t")).contains(headers.get("authorization"));
		if (path.equals("/region")) {
			if (!authorized) return error(401);
			String[] r = nearestRegion(p.get("y"), p.get("x"));
			if (r == null) return json("{\"meta\":{\"total_count\":0},\"documents\":[]}");
			return json("{\"meta\":{\"total_count\":1},\"documents\":[{\"region_1depth_name\":" + q(r[2]) + ",\"region_2depth_name\":"
					+ q(r[3]) + ",\"region_3depth_name\":" + q(r[4]) + "}]}");
		}
		if (path.equals("/juso")) {
			String key = p.get("confmKey");
			if (key == null || key.isEmpty()) return json("{\"results\":{\"common\":{\"errorCode\":\"E0001\",\"totalCount\":\"0\"},\"juso\":[]}}");
			StringBuilder sb = new StringBuilder();
			List<String[]> found = search(p.get("keyword"));
			for (String[] a : found) {
				sb.append(sb.length() > 0 ? "," : "").append("{\"roadAddrPart1\":").append(q(a[0])).append(",\"roadAddrPart2\":")
						.append(q(a[1])).append(",\"jibunAddr\":").append(q(a[2])).append("}");
			}
			return json("{\"results\":{\"common\":{\"errorCode\":\"0\",\"totalCount\":\"" + found.size() + "\"},\"juso\":[" + sb + "]}}");
		}
		if (path.equals("/keyword")) {
			if (!authorized) return error(401);
			List<String[]> found = search(p.get("query"));
			int from = (Integer.parseInt(p.get("page")) - 1) * PAGE_SIZE, to = Math.min(found.size(), from + PAGE_SIZE);
			StringBuilder sb = new StringBuilder();
			for (String[] a : found.subList(Math.min(from, to), to)) {
				sb.append(sb.length() > 0 ? "," : "").append("{\"address\":{\"address_name\":").append(q(a[2]))
						.append("},\"road_address\":{\"address_name\":").append(q(a[0])).append(",\"building_name\":").append(q(a[3]))
						.append("},\"x\":").append(q(a[4])).append(",\"y\":").append(q(a[5])).append("}");
			}
			return json("{\"meta\":{\"total_count\":" + found.size() + ",\"pageable_count\":" + found.size() + ",\"is_end\":"
					+ (to >= found.size()) + "},\"documents\":[" + sb + "]}");
		}
		if (path.equals("/geocode")) {
			String address = p.get("address").trim();
			for (String[] a : addresses) {
				if (a[0].equals(address) || a[2].equals(address))
					return json("{\"response\":{\"status\":\"OK\",\"result\":{\"point\":{\"x\":" + q(a[4]) + ",\"y\":" + q(a[5]) + "}}}}");
			}
			return json("{\"response\":{\"status\":\"NOT_FOUND\"}}");
		}
		return error(404);
	}

	/** ver.txt and the ad step config as listed, dustsvr.txt with the HTTPS port, fonts/KEY as the URL of its file. */
	static Reply textHost(String name, String host) {
		Map<String, String> set = textOverrides();
		if (set.containsKey(name)) return text(set.get(name));
		String[] r = row(texts, 0, name);
		if (r == null && name.startsWith("fonts/")) r = row(texts, 0, "fonts/*");
		if (r == null) return error(404);
		if (name.equals("dustsvr.txt")) return text(r[1].replaceAll("([^,]+)", "$1:" + httpsPort));
		if (name.startsWith("fonts/")) return text(Base64.getUrlEncoder().encodeToString(("http://" + host + "/files/" + r[1]).getBytes(UTF8)));
		return text(r[1]);
	}

	/** This machine's font as NAME.ttf, or in NAME.zip as fonts/NAME.ttf. */
	static Reply fontFile(String name) throws IOException {
		File font = new File(FONT);
		if (!font.exists()) return error(404);
		byte[] ttf = Files.readAllBytes(font.toPath());
		if (name.equals(font.getName())) return new Reply(200, "font/ttf", ttf);
		if (!name.equals(font.getName().replace(".ttf", ".zip"))) return error(404);
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("fonts/" + font.getName()));
			out.write(ttf);
		}
		return new Reply(200, "application/zip", zip.toByteArray());
	}

	static boolean keyed(Map<String, String> p, String... names) {
		for (String n : names) if (p.containsValue(conf.get(n))) return true;
		return false;
	}

	static String[] row(List<String[]> rows, int column, String value) {
		for (String[] r : rows) if (r[column].equals(value)) return r;
		return null;
	}

	/** The nearest region within one degree, or null. */
	static String[] nearestRegion(String lat, String lon) {
		String[] best = null;
		double min = 1;
		for (String[] r : regions) {
			double d = Math.hypot(num(r[0]) - num(lat), num(r[1]) - num(lon));
			if (d < min) {
				min = d;
				best = r;
			}
		}
		return best;
	}

	/** Addresses whose road address, lot address or building name holds every word of the keyword. */
	static List<String[]> search(String keyword) {
		List<String[]> found = new ArrayList<String[]>();
		String[] words = keyword.trim().split("\\s+");
		for (String[] a : addresses) {
			boolean all = !keyword.trim().isEmpty();
			for (String w : words) all &= (a[0] + " " + a[2] + " " + a[3]).contains(w);
			if (all) found.add(a);
		}
		return found;
	}

	static String q(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
