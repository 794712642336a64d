/*
 * Runs the library downloader against an HttpServer from the JDK, started fresh for each test on a
 * loopback port chosen by the system. Each test registers handlers per path. The tests cover
 * naming the saved file from the URL, from Content-Disposition or from the caller, and sending
 * request headers. They also cover HTTP error status, cancellation, resuming a broken transfer
 * with Range, and following redirects with cookies. Handlers record request header values in seen,
 * so a test can check what reached the server and in what order.
 */
package ru.welvatec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import ru.welvatec.exception.FileDownloadException;
import ru.welvatec.exception.FileDownloadHttpException;

class PbDownloadUtilsTest {

	private static final Logger LOG = Logger.getLogger(PbDownloadUtilsTest.class.getName());

	@TempDir
	File dir;

	private HttpServer server;
	/**
	 * Synchronized because handlers run on server threads while the test thread reads the list.
	 */
	private final List<String> seen = Collections.synchronizedList(new ArrayList<>());

	@BeforeEach
	void start() throws IOException {
		// Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	/**
	 * Contexts may be added after start, and the URL uses the port that was actually bound.
	 */
	private URL serve(String path, HttpHandler handler) throws IOException {
		server.createContext(path, handler);
		return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// A length of -1 tells HttpServer that no body follows, whereas 0 would select chunked
		// encoding.
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	void downloadsUnderUrlNameAndReplacesExistingFile() throws IOException {
		URL url = serve("/files/report.txt", ex -> reply(ex, 200, "new"));
		Files.write(new File(dir, "report.txt").toPath(), "old".getBytes(StandardCharsets.UTF_8));

		File file = PbDownloadUtils.downloadFile(LOG, url, dir);

		// The existing report.txt is replaced rather than kept beside a new name, so the folder
		// holds a single file.
		assertEquals(new File(dir, "report.txt"), file);
		assertEquals("new", read(file));
		assertArrayEquals(new String[] {"report.txt"}, dir.list());
	}

	@Test
	void namesFileFromContentDispositionOrCallerAndSendsHeaders() throws IOException {
		URL url = serve("/get", ex -> {
			seen.add(ex.getRequestHeaders().getFirst("X-Token"));
			// The file name is percent-encoded; the expected saved name has the %20 decoded to a
			// space.
			ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"a%20b.txt\"");
			reply(ex, 200, "data");
		});

		File named = PbDownloadUtils.downloadFile(LOG, url, dir, Collections.singletonMap("X-Token", "t1"));
		// A name given by the caller takes precedence over the server's Content-Disposition.
		File overridden = PbDownloadUtils.downloadFile(LOG, url, dir, null, 2000, 2000, "mine.txt");

		assertEquals(new File(dir, "a b.txt"), named);
		assertEquals(new File(dir, "mine.txt"), overridden);
		assertEquals("data", read(overridden));
		// The second call sent no headers, so the handler recorded null for X-Token.
		assertEquals(Arrays.asList("t1", null), seen);
	}

	@Test
	void httpErrorStatusFailsWithStatusAndLeavesNoFile() throws IOException {
		URL url = serve("/missing.txt", ex -> reply(ex, 404, "no"));

		FileDownloadException e = assertThrows(FileDownloadException.class,
				() -> PbDownloadUtils.downloadFile(LOG, url, dir, null, 2000, 2000));

		// The HTTP status reaches the caller as the cause of the FileDownloadException that is
		// thrown.
		assertEquals(404, assertInstanceOf(FileDownloadHttpException.class, e.getCause()).getStatus());
		assertEquals(0, dir.list().length);
	}

	@Test
	void cancelEndsDownloadAndLeavesNoFile() throws IOException {
		URL url = serve("/big.bin", ex -> reply(ex, 200, "payload"));

		assertThrows(FileDownloadException.class,
				() -> PbDownloadUtils.downloadFile(LOG, url, dir, null, null, null, null, () -> true, 1));

		assertEquals(0, dir.list().length);
	}

	@Test
	void brokenTransferIsResumedWithRange() throws IOException {
		// The fixed seed makes the content repeatable; 200,000 bytes puts the midpoint at 100,000.
		byte[] content = new byte[200_000];
		new java.util.Random(1).nextBytes(content);
		int half = content.length / 2;
		URL url = serve("/data.bin", ex -> {
			String range = ex.getRequestHeaders().getFirst("Range");
			seen.add(range);
			if (range == null) {
				// The first response promises the full length, sends half, then throws, so the
				// connection ends short of the promised length.
				ex.sendResponseHeaders(200, content.length);
				OutputStream out = ex.getResponseBody();
				out.write(content, 0, half);
				out.flush();
				throw new IOException("обрыв");
			}
			// Removes the non-digits from "bytes=N-" to get N, the offset to resume from.
			int from = Integer.parseInt(range.replaceAll("\\D", ""));
			ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (content.length - 1) + "/" + content.length);
			// Answers 206 Partial Content, with a Content-Range naming the remaining bytes.
			ex.sendResponseHeaders(206, content.length - from);
			ex.getResponseBody().write(content, from, content.length - from);
			ex.close();
		});

		File file = PbDownloadUtils.downloadFile(LOG, url, dir, null, null, null, null, 2);

		assertArrayEquals(content, Files.readAllBytes(file.toPath()));
		// The second request asked for data starting exactly at the half already received, so the
		// client resumed rather than restarting.
		assertEquals(Arrays.asList(null, "bytes=" + half + "-"), seen);
	}

	@Test
	void redirectIsFollowedWithCookieKeptForThatDownloadOnly() throws IOException {
		// Echoes the Cookie header; String.valueOf turns a missing header into the text "null".
		serve("/file", ex -> reply(ex, 200, String.valueOf(ex.getRequestHeaders().getFirst("Cookie"))));
		URL start = serve("/start", ex -> {
			ex.getResponseHeaders().add("Set-Cookie", "sid=42; Path=/");
			ex.getResponseHeaders().add("Location", "/file");
			reply(ex, 302, "");
		});

		assertEquals("sid=42", read(PbDownloadUtils.downloadFile(LOG, start, dir)));
		// A later download straight to /file sends no cookie, so cookies from one download do not
		// carry over to the next.
		assertEquals("null", read(PbDownloadUtils.downloadFile(LOG, new URL(start, "/file"), dir)));
	}
}
