/*
 * Tests the client request builder and RemoteAccesser. A multipart body must match its declared
 * length and layout, an object request must refuse form items, and an answer sent without a length
 * must be stored in a file.
 */
package com.solrinix.client;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import com.sun.net.httpserver.HttpServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTTPRequestTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void multipartBodyMatchesContentLength() throws Exception {
		File f = tmp.newFile("x.txt");
		byte[] data = new byte[5000];
		Arrays.fill(data, (byte) 'z');
		Files.write(f.toPath(), data);
		HTTPRequest rq = new HTTPRequest();
		rq.addItem("a", "v1");
		rq.addItem("f", f);
		// The boundary is whatever follows the fixed multipart prefix of the content type.
		String boundary = rq.getContentType().substring("multipart/form-data; boundary=".length());
		byte[] body;
		try (InputStream in = (InputStream) rq.getRequestMethodArgument()) {
			body = in.readAllBytes();
		}
		rq.releaseResource();
		// The declared length must equal the bytes the stream yields, here for one text item plus
		// a 5000-byte file.
		assertEquals(rq.getContentLength(), body.length);
		String text = new String(body, "ISO-8859-1");
		assertTrue(text.startsWith("--" + boundary + "\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\nv1\r\n--" + boundary));
		assertTrue(text.contains("name=\"f\"; filename=\"x.txt\"\r\nContent-Type: text/plain\r\n\r\nzzz"));
		assertTrue(text.endsWith("z\r\n--" + boundary + "--\r\n"));
		// Once the body has been taken, adding another item is rejected.
		try {
			rq.addItem("b", "late");
			fail();
		} catch (IllegalStateException expected) {
		}
		// 300 fresh requests check that each generated boundary uses only letters, digits and
		// hyphens.
		for (int i = 0; i < 300; i++) {
			HTTPRequest other = new HTTPRequest();
			other.addItem("a", "v");
			assertTrue(other.getContentType().substring("multipart/form-data; boundary=".length()).matches("[-A-Za-z0-9]+"));
		}
	}

	@Test
	public void answerOfUnknownLengthIsReadIntoTheTempFile() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", ex -> {
			ex.getRequestBody().readAllBytes();
			ex.getResponseHeaders().set("Content-Type", "text/plain");
			// Length 0 makes the server send the body chunked with no Content-Length, which is the
			// case under test.
			ex.sendResponseHeaders(200, 0);
			try (OutputStream out = ex.getResponseBody()) {
				out.write("report text".getBytes("UTF-8"));
			}
		});
		server.start();
		try {
			RemoteAccesser.setRootServlet("http://localhost:" + server.getAddress().getPort() + "/");
			RemoteAccesser.setUser("u");
			ObjectFromServlet r = RemoteAccesser.commitRequest(1, 1, "arg");
			assertTrue(r.isSuccess());
			// A plain-text answer comes back as a File holding the body, not as a deserialized
			// object.
			assertEquals("report text", new String(Files.readAllBytes(((File) r.getReturnedValue()).toPath()), "UTF-8"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void objectRequestTakesNoItems() {
		HTTPRequest rq = new HTTPRequest("arg");
		assertEquals("application/x-java-object", rq.getContentType());
		// -1 marks an unknown length; the argument is handed back unchanged to be serialized.
		assertEquals(-1, rq.getContentLength());
		assertEquals("arg", rq.getRequestMethodArgument());
		try {
			rq.addItem("a", "v");
			fail();
		} catch (IllegalStateException expected) {
		}
	}
}
