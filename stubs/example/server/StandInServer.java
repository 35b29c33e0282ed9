// Stand-in for the app's servers: the popular-list server (apm.example) and the ACRA crash-report store (acra.example).
package example.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * GET /popular_sounds/cat.ereza.apm answers "name|count;..." from the count file, highest count
 * first. The count file has one "name|count" per line (counts of a repeated name add up; other
 * lines are skipped). PUT or POST under /acra-soundsapps/_design/acra-storage/_update/report with
 * basic auth reporter/REPORTER_PASSWORD stores the body in the report folder and answers 201.
 * Usage: java example.server.StandInServer [port (80)] [count file (popular.txt)] [report folder (reports)]
 */
public class StandInServer {

	private static final String AUTH = "Basic " + Base64.getEncoder().encodeToString("reporter:REPORTER_PASSWORD".getBytes(StandardCharsets.UTF_8));

	private final HttpServer server;
	private final File countFile;
	private final File reportDir;
	private final List<String> reports = Collections.synchronizedList(new ArrayList<String>());

	private StandInServer(int port, File countFile, File reportDir) throws IOException {
		this.countFile = countFile;
		this.reportDir = reportDir;
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		this.server.createContext("/popular_sounds/cat.ereza.apm", ex -> popular(ex));
		this.server.createContext("/acra-soundsapps/_design/acra-storage/_update/report", ex -> report(ex));
		this.server.start();
	}

	public static StandInServer start(int port, File countFile, File reportDir) throws IOException {
		return new StandInServer(port, countFile, reportDir);
	}

	public void stop() {
		this.server.stop(0);
	}

	/** The bodies of the reports received, in order. */
	public List<String> getReports() {
		return new ArrayList<String>(this.reports);
	}

	private void popular(HttpExchange ex) throws IOException {
		if (!ex.getRequestMethod().equals("GET")) {
			answer(ex, 405, "");
			return;
		}
		final Map<String, Integer> counts = new HashMap<String, Integer>();
		if (this.countFile.isFile()) {
			for (String line : Files.readAllLines(this.countFile.toPath(), StandardCharsets.UTF_8)) {
				String[] p = line.trim().split("\\|");
				try {
					if (p.length == 2 && !p[0].isEmpty()) counts.merge(p[0], Integer.parseInt(p[1].trim()), Integer::sum);
				} catch (NumberFormatException e) {
				}
			}
		}
		List<String> names = new ArrayList<String>(counts.keySet());
		Collections.sort(names, (a, b) -> counts.get(a).equals(counts.get(b)) ? a.compareTo(b) : counts.get(b) - counts.get(a));
		StringBuilder body = new StringBuilder();
		for (String name : names) {
			if (body.length() > 0) body.append(';');
			body.append(name).append('|').append(counts.get(name));
		}
		answer(ex, 200, body.toString());
	}

	private void report(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		if (!method.equals("PUT") && !method.equals("POST")) {
			answer(ex, 405, "");
			return;
		}
		if (!AUTH.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"acra\"");
			answer(ex, 401, "{\"error\":\"unauthorized\"}");
			return;
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
		// Each report body is written to its own new temp file in the report folder and kept in
		// memory for getReports, rather than stored as a document in a CouchDB database as a real
		// CouchDB update-handler path would do.
		this.reportDir.mkdirs();
		try (OutputStream out = new FileOutputStream(File.createTempFile("report-", ".json", this.reportDir))) {
			buf.writeTo(out);
		}
		this.reports.add(new String(buf.toByteArray(), StandardCharsets.UTF_8));
		ex.getResponseHeaders().set("Content-Type", "application/json");
		answer(ex, 201, "{\"ok\":true}");
	}

	private static void answer(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		File countFile = new File(args.length > 1 ? args[1] : "popular.txt");
		File reportDir = new File(args.length > 2 ? args[2] : "reports");
		start(port, countFile, reportDir);
		System.out.println("Stand-in server on 127.0.0.1:" + port);
	}
}
