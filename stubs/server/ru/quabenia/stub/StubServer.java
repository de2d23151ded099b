/*
 * Stands in for the app's servers, on 127.0.0.1: the update server (updates.citymap.example: the
 * city list that CityController.onCityListLoaded parses and the city zips), the camera snapshot
 * server (cameras.example/live/?c=<camera id>) and the SOAP web service (service.citymap.example,
 * handled by SoapService). Runs and tests reach it through the JVM proxy setting (http.proxyHost,
 * http.proxyPort), so requests come in proxy form and are told apart by host.
 * The cities are built at start from stubs/city/<DBName>.sql into <DBName>.db3 and kept zipped.
 */
package ru.quabenia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Serves every request from one handler that picks a responder by the request's host (taken from
 * the proxy-form URI, or else from the Host header with any port cut off), answers 502 for any
 * other host and closes each exchange afterwards. start() keeps one instance per JVM: when the
 * port property is already set, it returns an object that holds only that port, with no cities and
 * no server of its own. Camera snapshots are PNGs drawn from the id alone, so an id always gives
 * the same image. A camera answers only if its id is in some city's Cameras table.
 */
public class StubServer {
	static final String UPDATES = "updates.citymap.example";
	static final String CAMERAS = "cameras.example";
	static final String SERVICE = "service.citymap.example";
	static final String LIST_PATH = "/android/1/";
	/** Where a running server's port is kept, so that every class loader of the JVM shares one. */
	static final String PORT_PROPERTY = "ru.quabenia.stub.port";

	static class City {
		int id;
		String name, dbName, version, zone;
		byte[] zip;
	}

	private static StubServer instance;

	int port;
	final List<City> cities = new ArrayList<City>();
	final Set<Integer> cameras = new HashSet<Integer>();
	HttpServer server;
	final SoapService soap = new SoapService();

	private StubServer() {
	}

	/** Starts the server once per JVM on a free port (a later call answers the same server). */
	public static synchronized StubServer start() {
		if (instance == null) {
			String running = System.getProperty(PORT_PROPERTY);
			if (running != null) {
				instance = new StubServer();
				instance.port = Integer.parseInt(running);
			} else
				instance = start(0);
		}
		return instance;
	}

	static StubServer start(int port) {
		try {
			StubServer stub = new StubServer();
			stub.loadCities(cityFolder());
			stub.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			stub.server.createContext("/", stub::handle);
			stub.server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			}));
			stub.server.start();
			stub.port = stub.server.getAddress().getPort();
			System.setProperty(PORT_PROPERTY, String.valueOf(stub.port));
			return stub;
		} catch (Exception e) {
			throw new RuntimeException("stub server: " + e.getMessage(), e);
		}
	}

	public int port() {
		return port;
	}

	/** Standalone run: `StubServer [port]`; prints the port and serves until killed. */
	public static void main(String[] args) throws Exception {
		StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("StubServer listening on 127.0.0.1:" + stub.port
				+ " (use -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + stub.port + ")");
		Thread.currentThread().join();
	}

	/** stubs/city under the working folder, or beside the folder the classes were loaded from. */
	static File cityFolder() throws Exception {
		File dir = new File("stubs/city");
		if (dir.isDirectory())
			return dir;
		File classes = new File(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		return new File(classes.getParentFile().getParentFile(), "stubs/city");
	}

	void loadCities(File dir) throws Exception {
		File[] sqls = dir.listFiles((d, n) -> n.endsWith(".sql"));
		if (sqls == null)
			throw new IOException("no city folder " + dir.getAbsolutePath());
		Arrays.sort(sqls);
		File target = new File(dir.getAbsoluteFile().getParentFile().getParentFile(), "target");
		File work = (target.isDirectory() ? Files.createTempDirectory(target.toPath(), "stub-city")
				: Files.createTempDirectory("stub-city")).toFile();
		for (File sql : sqls)
			cities.add(buildCity(sql, work));
		work.delete();
	}

	/** Builds <DBName>.db3 from the SQL, reads the list fields from it and zips it. */
	City buildCity(File sqlFile, File work) throws Exception {
		City city = new City();
		city.dbName = sqlFile.getName().substring(0, sqlFile.getName().length() - 4);
		String sql = new String(Files.readAllBytes(sqlFile.toPath()), StandardCharsets.UTF_8);
		city.zone = "46";
		for (String line : sql.split("\n"))
			if (line.startsWith("-- gpsZone="))
				city.zone = line.substring(11).trim();
		File db = new File(work, city.dbName + ".db3");
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath())) {
			c.setAutoCommit(false);
			try (Statement s = c.createStatement()) {
				StringBuilder statement = new StringBuilder();
				for (String line : sql.split("\n")) {
					if (line.startsWith("--"))
						continue;
					statement.append(line).append('\n');
					if (line.trim().endsWith(";")) {
						s.executeUpdate(statement.toString());
						statement.setLength(0);
					}
				}
				c.commit();
				city.version = single(s, "SELECT ver FROM version");
				ResultSet r = s.executeQuery("SELECT map_city.id_city, map_city.name FROM map_city JOIN map_adress ON map_adress.id_city = map_city.id_city AND type = 15");
				r.next();
				city.id = r.getInt(1);
				city.name = r.getString(2);
				r.close();
				r = s.executeQuery("SELECT id FROM Cameras");
				while (r.next())
					cameras.add(r.getInt(1));
				r.close();
			}
		}
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry(city.dbName + ".db3"));
			Files.copy(db.toPath(), out);
			out.closeEntry();
		}
		city.zip = zip.toByteArray();
		db.delete();
		return city;
	}

	static String single(Statement s, String query) throws SQLException {
		try (ResultSet r = s.executeQuery(query)) {
			return r.next() ? r.getString(1) : null;
		}
	}

	/** The list as CityController.onCityListLoaded reads it: id|name|DBName|version|zone|link, joined by '!'. */
	String cityList() {
		StringBuilder list = new StringBuilder();
		for (City c : cities) {
			if (list.length() != 0)
				list.append('!');
			list.append(c.id).append('|').append(c.name).append('|').append(c.dbName).append('|').append(c.version)
					.append('|').append(c.zone).append('|').append("http://" + UPDATES + LIST_PATH + c.dbName + ".zip");
		}
		return list.toString();
	}

	void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost();
			if (host == null) {
				host = ex.getRequestHeaders().getFirst("Host");
				if (host != null && host.indexOf(':') != -1)
					host = host.substring(0, host.indexOf(':'));
			}
			String path = uri.getPath() == null ? "" : uri.getPath();
			if (UPDATES.equalsIgnoreCase(host))
				updates(ex, path);
			else if (CAMERAS.equalsIgnoreCase(host))
				camera(ex, path, uri.getQuery());
			else if (SERVICE.equalsIgnoreCase(host))
				soap.handle(ex);
			else
				send(ex, 502, "text/plain", ("no such host here: " + host).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	void updates(HttpExchange ex, String path) throws IOException {
		if (path.equals(LIST_PATH)) {
			send(ex, 200, "text/plain; charset=UTF-8", cityList().getBytes(StandardCharsets.UTF_8));
			return;
		}
		for (City c : cities)
			if (path.equals(LIST_PATH + c.dbName + ".zip")) {
				send(ex, 200, "application/zip", c.zip);
				return;
			}
		send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
	}

	void camera(HttpExchange ex, String path, String query) throws IOException {
		Integer id = null;
		if (path.equals("/live/") && query != null)
			for (String pair : query.split("&"))
				if (pair.startsWith("c="))
					try {
						id = Integer.valueOf(pair.substring(2));
					} catch (NumberFormatException e) {
						id = null;
					}
		if (id == null || !cameras.contains(id)) {
			send(ex, 404, "text/plain", "no such camera".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(ex, 200, "image/png", snapshot(id));
	}

	/** Digits as 3x5 cells, a row a string. */
	static final String[] DIGITS = { "111101101101111", "010110010010111", "111001111100111", "111001111001111",
			"101101111001001", "111100111001111", "111100111101111", "111001001001001", "111101111101111",
			"111101111001111" };

	/** A 320x240 PNG in a colour of its own for each camera, with the camera id drawn in digits. */
	static byte[] snapshot(int id) throws IOException {
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor((id * 0.618034f) % 1f, 0.6f, 0.9f));
		g.fillRect(0, 0, 320, 240);
		g.setColor(Color.BLACK);
		String text = String.valueOf(id);
		int cell = 16;
		int x = (320 - text.length() * 4 * cell + cell) / 2;
		for (char ch : text.toCharArray()) {
			String d = DIGITS[ch - '0'];
			for (int i = 0; i < 15; i++)
				if (d.charAt(i) == '1')
					g.fillRect(x + (i % 3) * cell, 80 + (i / 3) * cell, cell, cell);
			x += 4 * cell;
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
