/*
 * AppTest is the base class of the app tests. StartServer runs StandInServer.Start before each
 * test class, and the first test decodes one bitmap on the main thread. IdleUntil, IdleFor and
 * LatestToast pump the main looper, where the app's network callbacks arrive, so every wait on a
 * reply goes through them. The remaining helpers act as a second client. Post sends raw HTTP and
 * SendTcp goes through the app's own TCPSocketOperation; on top of these, tests can register
 * accounts, publish info and upload files. A typical test calls RegisterAccount, and LoginToMain,
 * before driving screens.
 */
package com.jaldabex.main;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import InternetAccess.TCPSocketOperation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import notify.InternetTCPReturn;
import server.StandInServer;

/** Runs the app under Robolectric against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Static, so the counter keeps growing across every test that shares this class. It separates
	 * names made when System.nanoTime() gives the same remainder.
	 */
	private static int name_count;
	/**
	 * Static, so the decode below happens only for the first test of the loaded class.
	 */
	private static boolean decoded_on_main_thread;

	@BeforeClass
	public static void StartServer() throws IOException {
		StandInServer.Start();
	}

	@Before
	public void DecodeOnMainThread() throws IOException {
		if (decoded_on_main_thread)
			return;
		decoded_on_main_thread = true;
		// Robolectric's native graphics set up their JNI constants on the first file decode, and
		// from a worker thread (ImageListAdapter decodes on one) that aborts the JVM: decode once
		// here, on the main thread.
		File image = File.createTempFile("start", ".png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		BitmapFactory.decodeFile(image.toString());
	}

	/** Runs the main looper until the condition holds; network replies arrive there. */
	public static void IdleUntil(BooleanSupplier condition) {
		// The deadline is 30 seconds of wall-clock time. When it passes, fail throws an
		// AssertionError.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			// Each round moves the looper's clock 10 ms and runs what is due. The real 10 ms sleep
			// below lets socket threads post their replies before the next check.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("condition not reached");
	}

	/** Runs the main looper for a while, for what must not arrive. */
	public static void IdleFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		// Looper time advances 100 ms per round, however long the round takes in real time. Over
		// the span, delayed tasks therefore fire well ahead of the wall clock.
		while (System.currentTimeMillis() < end)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	public static String LatestToast() {
		// Idling first lets a toast that a pending main-thread task would show be counted before
		// its text is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	public static String NewUserName() {
		// For example, nanoTime 123456789 gives 56789, so the first call yields "user56789_0". The
		// counter keeps names unique when the remainders repeat.
		return "user" + System.nanoTime() % 100000 + "_" + (name_count++);
	}

	/** Registers an account at the server directly, as another phone would; returns its id. */
	public static String RegisterAccount(String user_name, String password) throws Exception {
		// The server gets the lower-case hex MD5 of the password's UTF-8 bytes, never the password
		// itself. UTF-8 matters for non-ASCII passwords such as "密码pass1".
		String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8)));
		// Values go in unencoded, so a name containing & or = would break the form fields apart.
		String reply = Post("UserLogin.aspx", "request=register&user_name=" + user_name + "&user_password=" + md5
				+ "&phone_number=13800000000&true_name=" + user_name + "&group=12");
		if (!reply.endsWith("User Success"))
			fail(reply);
		reply = Post("UserLogin.aspx", "request=login&user_name=" + user_name + "&user_password=" + md5);
		// The 8 skips the "<UserID>" tag itself. If the tag is absent, both indexOf calls give -1
		// and substring throws.
		return reply.substring(reply.indexOf("<UserID>") + 8, reply.indexOf("</UserID>"));
	}

	/** Logs in through the login screen; returns the intent it starts the main screen with. */
	public static Intent LoginToMain(String user_name) throws Exception {
		RegisterAccount(user_name, "pw");
		UserLoginView login = UserLoginViewTest.TryLogin(user_name, "pw", false);
		// The login screen finishes once it has started the main screen, so waiting for that means
		// the login reply has been handled.
		IdleUntil(login::isFinishing);
		// Robolectric's getNextStartedActivity takes the intent off the shadow's queue, so a
		// second call does not return it again.
		return shadowOf(login).getNextStartedActivity();
	}

	/** A request through the app's own TCP client, as another phone would send it; file is sent after it when given. */
	public static String SendTcp(String request, File file) {
		return SendTcp(request, file, "info-host.example", StandInServer.TCP_PORT);
	}

	public static String SendTcp(String request, File file, String host, int port) {
		// A one-element array lets the anonymous callback hand its result out, because captured
		// locals must be effectively final.
		String[] reply = new String[1];
		TCPSocketOperation tcp = new TCPSocketOperation(new InternetTCPReturn() {
			public void InternetTCPReturnNotify(Object tcp_operation, Object internet_return_data) {
				reply[0] = (String) internet_return_data;
			}
			public void InternetTCPDownloadProgress(Object tcp_operation, int download_progress) {}
			public void InternetTCPDownloadMaxProgress(Object tcp_operation, int download_progress_max) {}
			public void InternetTCPUploadProgress(Object tcp_operation, int upload_progress) {}
			public void ReturnTCPErrorNotify(Object tcp_operation, int err_on) {
				// Errors become text too, so IdleUntil ends with "error N" instead of running out
				// its 30 seconds.
				reply[0] = "error " + err_on;
			}
		}, host, port);
		if (file == null)
			tcp.SendTCPStringData(request);
		else
			tcp.UploadFile(request, file);
		IdleUntil(() -> reply[0] != null);
		return reply[0];
	}

	/** Publishes an info for another account; returns its id. */
	public static String PublishInfo(String user_id, String user_name, String origin, String destination, int type, String text) {
		// The trailing blank line "\r\n\r\n" ends the request, and values are sent raw.
		String reply = SendTcp("request=add_carriage_info&user_id=" + user_id + "&user_name=" + user_name + "&info_tel=02588886666&original_address="
				+ origin + "&destination_address=" + destination + "&info_type=" + type + "&content_text=" + text + "\r\n\r\n", null);
		// The id is whatever follows the last space. For example, "info add success = info_id = 7"
		// gives "7".
		return reply.substring(reply.lastIndexOf(' ') + 1);
	}

	public static void UploadFile(String user_id, String info_id, String file_type, File file) {
		// The name, type and byte length travel in the request. SendTcp passes the file, so
		// TCPSocketOperation.UploadFile sends its bytes after it.
		String reply = SendTcp("request=upload_file&user_id=" + user_id + "&info_id=" + info_id + "&file_name=" + file.getName()
				+ "&file_type=" + file_type + "&file_length=" + file.length(), file);
		// Any reply other than exactly "upload success" fails the test, including the text "error
		// N" from the error callback.
		if (!reply.equals("upload success"))
			fail(reply);
	}

	public static String Post(String page, String body) throws IOException {
		// Each call opens its own connection to HTTP_PORT.
		try (Socket socket = new Socket("server.example", StandInServer.HTTP_PORT)) {
			OutputStream out = socket.getOutputStream();
			byte[] data = body.getBytes(StandardCharsets.UTF_8);
			// Content-Length counts UTF-8 bytes, not characters, so "密" adds 3. The request and
			// header lines end with a bare \n, and a blank line ends them.
			out.write(("POST /" + page + " HTTP/1.1 \nContent-Length: " + data.length + "\n\n").getBytes(StandardCharsets.UTF_8));
			out.write(data);
			InputStream in = socket.getInputStream();
			// readAllBytes returns only when the server closes the connection, so the server must
			// close after replying or this call blocks.
			String reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return reply.substring(reply.indexOf("\r\n\r\n") + 4);
		}
	}
}
