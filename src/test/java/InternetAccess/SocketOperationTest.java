/*
 * Checks the app's TCP and HTTP clients against a one-shot local server. ServeOnce binds a socket,
 * answers one connection on a background thread with a fixed reply and returns the port, which
 * each test hands to the client. The TCP test sends a length-prefixed frame and then dials a port
 * with no listener. The HTTP test sends a UTF-8 body with no charset and waits through IdleUntil
 * for the callback.
 */
package InternetAccess;

import static org.junit.Assert.assertEquals;

import com.jaldabex.main.AppTest;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import notify.InternetReturn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The app's TCP and HTTP clients against replies the stand-in never sends. */
public class SocketOperationTest extends AppTest {

	/** Answers one connection with reply, after its request has arrived; returns the port. */
	static int ServeOnce(byte[] reply) throws IOException {
		// Port 0 lets the system pick a free port; the socket is bound before the thread starts,
		// so the client can connect as soon as the port is returned.
		ServerSocket server = new ServerSocket(0);
		new Thread(() -> {
			try (ServerSocket listen = server; Socket socket = listen.accept()) {
				// This single read of up to 4096 bytes is all the server takes from the client
				// before it replies.
				socket.getInputStream().read(new byte[4096]);
				OutputStream out = socket.getOutputStream();
				out.write(reply);
				out.flush();
				// Keeping the connection open after the reply means the client has to stop on the
				// reply's own length and not on the socket closing.
				Thread.sleep(3000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		return server.getLocalPort();
	}

	@Test
	public void TcpShortReplyAndRefusedConnection() throws Exception {
		byte[] ok = "ok".getBytes(StandardCharsets.UTF_8);
		// ByteBuffer writes big-endian, so the frame is 00 00 00 02 followed by the two bytes of
		// "ok".
		int port = ServeOnce(ByteBuffer.allocate(4 + ok.length).putInt(ok.length).put(ok).array());
		assertEquals("ok", SendTcp("request=hello", null, "localhost", port));

		// Binding and then closing a socket gives a port with nothing listening, so the next
		// connection to it is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		assertEquals("error -1", SendTcp("request=hello", null, "localhost", closed.getLocalPort()));
	}

	@Test
	public void HttpTextWithoutCharset() throws Exception {
		byte[] body = "你好".getBytes(StandardCharsets.UTF_8);
		// Content-Length counts UTF-8 bytes, 6 for the two characters, so the test expects the
		// body to be read as UTF-8.
		int port = ServeOnce(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length + "\r\n\r\n你好").getBytes(StandardCharsets.UTF_8));
		Object[] reply = new Object[1];
		HttpConnectedCommand http = new HttpConnectedCommand(RuntimeEnvironment.getApplication(), "page.aspx", new InternetReturn() {
			public void InternetReturnNotify(HttpConnectedCommand http_connected_command, Object internet_return_data) {
				// A null result is stored as the text "null" so the wait below still ends and the
				// assert shows what came back.
				reply[0] = internet_return_data == null ? "null" : internet_return_data;
			}
			public void InternetDownloadProgress(HttpConnectedCommand http_connected_command, int download_progress) {}
			public void InternetDownloadProgressMax(HttpConnectedCommand http_connected_command, int download_progress_max) {}
			public void InternetUploadProgress(HttpConnectedCommand http_connected_command, int upload_progress) {}
			public void InternetUploadProgressMax(HttpConnectedCommand http_connected_command, int upload_progress_max) {}
			public void ReturnErrorNotify(HttpConnectedCommand http_connected_command, int err_on, String message) {
				reply[0] = "error " + err_on;
			}
		}, "POST");
		http.SetHttpPort(port);
		http.SendCommand("localhost", null, "a=1".getBytes(), "UTF-8", false);
		IdleUntil(() -> reply[0] != null);
		assertEquals("你好", reply[0]);
	}
}
