/*
 * Stand-in for the app's back end, which cannot be had: one small server that keeps accounts and
 * the info board (InfoBoard) in memory and answers the app's requests from that data. HTTP on port
 * 80, TCP on 670, UDP on 660; the static files are served from the stubs folder (system property
 * stubs.dir).
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class StandInServer {
	public static final int HTTP_PORT = 80;
	public static final int TCP_PORT = 670;
	public static final int UDP_PORT = 660;
	private static StandInServer running;

	private final File files_dir = new File(System.getProperty("stubs.dir", "stubs"));
	private final List<Account> accounts = new ArrayList<Account>();
	private final InfoBoard info_board = new InfoBoard(this);
	private final BillBook bill_book = new BillBook();
	/** The Host header of the latest request for each page, so a run can see which host the app chose. */
	private final Map<String, String> last_hosts = new HashMap<String, String>();
	/** Accounts on one page of CarriageCompanyList.aspx. */
	static final int COMPANY_PAGE_SIZE = 10;

	static class Account {
		int id;
		String user_name, password, phone, true_name, company_name, site_name, prefix;
		int pushed_upto;
		boolean logged_in;
	}

	/** Starts the server once in this JVM; later calls return the running one. */
	public static synchronized StandInServer Start() throws IOException {
		if (running == null) {
			StandInServer server = new StandInServer();
			ServerSocket http_socket = new ServerSocket(HTTP_PORT);
			ServerSocket tcp_socket = new ServerSocket(TCP_PORT);
			DatagramSocket udp_socket = new DatagramSocket(UDP_PORT);
			StartThread(() -> Accept(http_socket, server::ServeHttp));
			StartThread(() -> Accept(tcp_socket, server.info_board::ServeTcp));
			StartThread(() -> server.info_board.ServeUdp(udp_socket));
			running = server;
		}
		return running;
	}

	private static void Accept(ServerSocket listener, Consumer<Socket> serve) {
		while (true) {
			try {
				Socket socket = listener.accept();
				StartThread(() -> serve.accept(socket));
			} catch (IOException e) {
				return;
			}
		}
	}

	private static void StartThread(Runnable run) {
		Thread thread = new Thread(run);
		thread.setDaemon(true);
		thread.start();
	}

	private void ServeHttp(Socket socket) {
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			String head = ReadHead(in);
			String[] request_line = head.substring(0, head.indexOf('\n')).trim().split(" ");
			int content_length = 0;
			String host = null;
			for (String line : head.split("\n")) {
				if (line.toLowerCase().startsWith("content-length:"))
					content_length = Integer.parseInt(line.substring(15).trim());
				if (line.toLowerCase().startsWith("host:"))
					host = line.substring(5).trim();
			}
			byte[] body = in.readNBytes(content_length);
			String page = request_line[1].replaceAll("^/+", "");
			Object reply;
			synchronized (this) {
				last_hosts.put(page, host);
				reply = Answer(request_line[0], page, ParseBody(new String(body, StandardCharsets.UTF_8)));
			}
			WriteReply(s.getOutputStream(), reply);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
	}

	private static String ReadHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) >= 0) {
			head.write(b);
			String text = head.toString(StandardCharsets.UTF_8);
			if (text.endsWith("\n\n") || text.endsWith("\r\n\r\n"))
				return text;
		}
		throw new IOException("request ended in its head");
	}

	static Map<String, String> ParseBody(String body) {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return fields;
	}

	/** A String goes back as UTF-8 text, a byte[] as a file, null as 404. */
	private static void WriteReply(OutputStream out, Object reply) throws IOException {
		String status = "200 OK";
		String type = "application/octet-stream";
		byte[] body;
		if (reply instanceof byte[]) {
			body = (byte[]) reply;
		} else {
			if (reply == null) {
				status = "404 Not Found";
				reply = "not found";
			}
			type = "text/plain; charset=utf-8";
			body = ((String) reply).getBytes(StandardCharsets.UTF_8);
		}
		String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.UTF_8));
		out.write(body);
		out.flush();
	}

	private Object Answer(String method, String page, Map<String, String> fields) throws IOException {
		if (page.equals("UserLogin.aspx"))
			return UserLogin(fields);
		if (page.equals("GetAreaList.aspx"))
			return InfoBoard.AreaList(new File(files_dir, "areas.txt"), fields);
		if (page.equals("CarriageInfo/GetCarriageInfoImageAudioList.aspx"))
			return info_board.ImageAudioList(fields);
		if (page.equals("CarriageCompanyList.aspx"))
			return CompanyList(Integer.parseInt(fields.get("search_page")));
		if (page.equals("query_carriage_line.aspx"))
			return info_board.CarriageLines(fields);
		if (page.equals("AppendCarriageBill.aspx"))
			return bill_book.AppendBill(fields);
		if (page.equals("CarriageBillQuery.aspx"))
			return bill_book.Query(fields);
		File file = new File(files_dir, page);
		if (method.equals("GET") && file.isFile()) {
			byte[] data = Files.readAllBytes(file.toPath());
			return page.endsWith(".txt") || page.endsWith(".xml") ? new String(data, StandardCharsets.UTF_8) : data;
		}
		return null;
	}

	private String UserLogin(Map<String, String> fields) {
		String request = String.valueOf(fields.get("request"));
		if (request.equals("register")) {
			if (FindAccount(fields.get("user_name")) != null)
				return "UserName exist";
			Account account = new Account();
			account.id = accounts.size() + 1;
			account.user_name = fields.get("user_name");
			account.password = fields.get("user_password");
			account.phone = fields.get("phone_number");
			account.true_name = fields.get("true_name");
			account.company_name = account.true_name;
			account.site_name = account.true_name;
			account.prefix = "Q" + account.id;
			accounts.add(account);
			return "User Success";
		}
		if (request.equals("login")) {
			Account account = FindAccount(fields.get("user_name"));
			if (account == null)
				return "No UserName";
			if (!account.password.equalsIgnoreCase(String.valueOf(fields.get("user_password"))))
				return "User PassWord Error";
			account.logged_in = true;
			account.pushed_upto = info_board.InfoCount();
			return "<root><login><UserID>" + account.id + "</UserID><ParentID>0</ParentID><TrueName>" + InfoBoard.Escape(account.true_name)
					+ "</TrueName><SiteName>" + InfoBoard.Escape(account.site_name) + "</SiteName><Prefix>" + account.prefix
					+ "</Prefix><CompanyName>" + InfoBoard.Escape(account.company_name) + "</CompanyName><LoginStatus>login success</LoginStatus></login></root>";
		}
		Account account = FindAccount(fields.get("user_name"));
		if (account == null || !String.valueOf(account.id).equals(fields.get("user_id")))
			return "No UserName";
		switch (request) {
		case "logout":
			account.logged_in = false;
			return "Logout success";
		case "GetTrueName":
			return "TrueName is = " + account.true_name;
		case "GetCompanyName":
			return "CompanyName is = " + account.company_name;
		case "AlterTrueName":
			if (String.valueOf(fields.get("true_name")).isEmpty())
				return "Alter TrueName defeated";
			account.true_name = fields.get("true_name");
			return "Alter TrueName Success";
		case "AlterCompanyName":
			if (String.valueOf(fields.get("company_name")).isEmpty())
				return "Alter CompanyName defeated";
			account.company_name = fields.get("company_name");
			return "Alter CompanyName success";
		}
		return "unknown request";
	}

	/** CarriageCompanyList.aspx: one page of the accounts with their company name and phone. */
	private String CompanyList(int page) {
		StringBuilder xml = new StringBuilder("<root>");
		for (int ai = page * COMPANY_PAGE_SIZE; ai >= 0 && ai < accounts.size() && ai < (page + 1) * COMPANY_PAGE_SIZE; ai++) {
			Account account = accounts.get(ai);
			xml.append("<CompanyItem><UserID>" + account.id + "</UserID><CompanyName>" + InfoBoard.Escape(account.company_name)
					+ "</CompanyName><MobilePhone>" + InfoBoard.Escape(account.phone) + "</MobilePhone></CompanyItem>");
		}
		return xml.append("</root>").toString();
	}

	public synchronized String LastHost(String page) {
		return last_hosts.get(page);
	}

	Account FindAccountById(String user_id) {
		for (Account account : accounts) {
			if (String.valueOf(account.id).equals(user_id))
				return account;
		}
		return null;
	}

	Account FindAccount(String user_name) {
		for (Account account : accounts) {
			if (account.user_name.equals(user_name))
				return account;
		}
		return null;
	}
}
