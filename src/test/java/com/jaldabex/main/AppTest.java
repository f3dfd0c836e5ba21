package com.jaldabex.main;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** Runs the app under Robolectric against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	private static int name_count;

	@BeforeClass
	public static void StartServer() throws IOException {
		StandInServer.Start();
	}

	/** Runs the main looper until the condition holds; network replies arrive there. */
	public static void IdleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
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

	public static String LatestToast() {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	public static String NewUserName() {
		return "user" + System.nanoTime() % 100000 + "_" + (name_count++);
	}

	/** Registers an account at the server directly, as another phone would. */
	public static void RegisterAccount(String user_name, String password) throws Exception {
		String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8)));
		String reply = Post("UserLogin.aspx", "request=register&user_name=" + user_name + "&user_password=" + md5
				+ "&phone_number=13800000000&true_name=" + user_name + "&group=12");
		if (!reply.endsWith("User Success"))
			fail(reply);
	}

	public static String Post(String page, String body) throws IOException {
		try (Socket socket = new Socket("server.example", StandInServer.HTTP_PORT)) {
			OutputStream out = socket.getOutputStream();
			byte[] data = body.getBytes(StandardCharsets.UTF_8);
			out.write(("POST /" + page + " HTTP/1.1 \nContent-Length: " + data.length + "\n\n").getBytes(StandardCharsets.UTF_8));
			out.write(data);
			InputStream in = socket.getInputStream();
			String reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return reply.substring(reply.indexOf("\r\n\r\n") + 4);
		}
	}
}
