/*
 * Stand-in for the carriage info part of the app's back end: published info with its pictures and
 * voice clips (TCP, port 670), the live push to other accounts (UDP, port 660), and over HTTP the
 * area tree (stubs/areas.txt) and the info's pictures and clips.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class InfoBoard {
	/** The app's whole-country word: as a search address it matches every info. */
	static final String COUNTRY_ALL = "全国";

	private final StandInServer server;
	private final List<Info> infos = new ArrayList<Info>();

	static class Info {
		int id, type;
		StandInServer.Account owner;
		String tel, origin, destination, text;
		List<byte[]> images = new ArrayList<byte[]>();
		List<byte[]> clips = new ArrayList<byte[]>();
	}

	InfoBoard(StandInServer in_server) {
		server = in_server;
	}

	int InfoCount() {
		return infos.size();
	}

	/** One TCP connection: a request, then for upload_file the file's bytes. */
	void ServeTcp(Socket socket) {
		try (Socket s = socket) {
			Map<String, String> fields = ParseRaw(ReadRequest(s));
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			String request = String.valueOf(fields.get("request"));
			if (request.equals("upload_file")) {
				Info info;
				synchronized (server) {
					info = server.FindAccountById(fields.get("user_id")) == null ? null : FindInfo(fields.get("info_id"));
				}
				if (info == null) {
					WriteFrame(out, "user no login");
					return;
				}
				WriteFrame(out, "file upload start");
				byte[] data = ReadFile(s, Integer.parseInt(fields.get("file_length")));
				if (data == null) {
					WriteFrame(out, "file upload defeated");
					return;
				}
				synchronized (server) {
					(String.valueOf(fields.get("file_type")).equals("Audio") ? info.clips : info.images).add(data);
				}
				WriteFrame(out, "upload success");
				return;
			}
			synchronized (server) {
				if (request.equals("add_carriage_info"))
					WriteFrame(out, AddInfo(fields));
				else if (request.equals("get_carriage_info_list"))
					WriteFrame(out, InfoList(fields));
				else
					WriteFrame(out, "unknown request");
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
	}

	/** The client writes its request at once and keeps the connection open: read until it pauses. */
	private static String ReadRequest(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count = in.read(buffer);
		socket.setSoTimeout(150);
		try {
			while (count > 0) {
				request.write(buffer, 0, count);
				count = in.read(buffer);
			}
		} catch (SocketTimeoutException e) {
			// the request is complete
		}
		return request.toString(StandardCharsets.UTF_8).trim();
	}

	/** The file's bytes, or null when fewer than file_length arrive. */
	private static byte[] ReadFile(Socket socket, int file_length) throws IOException {
		socket.setSoTimeout(3000);
		try {
			byte[] data = socket.getInputStream().readNBytes(file_length);
			return data.length == file_length ? data : null;
		} catch (SocketTimeoutException e) {
			return null;
		}
	}

	private static void WriteFrame(DataOutputStream out, String text) throws IOException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		out.writeInt(data.length);
		out.write(data);
		out.flush();
	}

	/** TCP and UDP requests carry their values raw. */
	private static Map<String, String> ParseRaw(String request) {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : request.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return fields;
	}

	private String AddInfo(Map<String, String> fields) {
		StandInServer.Account owner = server.FindAccountById(fields.get("user_id"));
		if (owner == null || !owner.user_name.equals(fields.get("user_name")))
			return "user no login";
		if (String.valueOf(fields.getOrDefault("content_text", "")).trim().isEmpty())
			return "info add defeated";
		Info info = new Info();
		info.id = infos.size() + 1;
		info.owner = owner;
		info.tel = NonEmpty(fields.get("info_tel"), owner.phone);
		info.origin = NonEmpty(fields.get("original_address"), COUNTRY_ALL);
		info.destination = NonEmpty(fields.get("destination_address"), COUNTRY_ALL);
		info.type = Integer.parseInt(NonEmpty(fields.get("info_type"), "-1"));
		info.text = fields.get("content_text");
		infos.add(info);
		return "info add success = info_id = " + info.id;
	}

	/** Newest first, from start_position, at most search_count, filtered by route and type. */
	private String InfoList(Map<String, String> fields) {
		int start = Integer.parseInt(fields.get("start_position"));
		int count = Integer.parseInt(fields.get("search_count"));
		int type = Integer.parseInt(fields.get("search_type"));
		StringBuilder xml = new StringBuilder("<root>");
		int matched = 0;
		for (int ii = infos.size() - 1; ii >= 0 && matched < start + count; ii--) {
			Info info = infos.get(ii);
			if (AddressMatches(fields.get("original_address"), info.origin)
					&& AddressMatches(fields.get("destination_address"), info.destination)
					&& (type == -1 || type == 5 || type == info.type)) {
				if (matched >= start)
					xml.append(InfoItem(info));
				matched++;
			}
		}
		return xml.append("</root>").toString();
	}

	/** query_carriage_line.aspx: the distinct routes of the info published by the user or its parent. */
	String CarriageLines(Map<String, String> fields) {
		StringBuilder xml = new StringBuilder("<root>");
		List<String> routes = new ArrayList<String>();
		for (Info info : infos) {
			String owner_id = String.valueOf(info.owner.id);
			String route = "<CarriageLine><Origin>" + Escape(info.origin) + "</Origin><Destination>" + Escape(info.destination)
					+ "</Destination></CarriageLine>";
			if ((owner_id.equals(fields.get("user_id")) || owner_id.equals(fields.get("parent_id"))) && !routes.contains(route)) {
				routes.add(route);
				xml.append(route);
			}
		}
		return xml.append("</root>").toString();
	}

	static boolean AddressMatches(String wanted, String address) {
		return wanted == null || wanted.isEmpty() || wanted.equals(COUNTRY_ALL) || wanted.equals(address);
	}

	private static String InfoItem(Info info) {
		return "<info_item><InfoID>" + info.id + "</InfoID><ContentText>" + Escape(info.text) + "</ContentText><Origin>"
				+ Escape(info.origin) + "</Origin><Destination>" + Escape(info.destination) + "</Destination><MobilePhone>"
				+ Escape(info.owner.phone) + "</MobilePhone><HomePhone>" + Escape(info.tel) + "</HomePhone><TelphoneNumber>"
				+ Escape(info.tel) + "</TelphoneNumber></info_item>";
	}

	static String Escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String NonEmpty(String value, String fallback) {
		return value == null || value.trim().isEmpty() ? fallback : value;
	}

	private Info FindInfo(String info_id) {
		for (Info info : infos) {
			if (String.valueOf(info.id).equals(info_id))
				return info;
		}
		return null;
	}

	/** The heartbeat: each hello gets the info other accounts published since that account's previous one. */
	void ServeUdp(DatagramSocket socket) {
		byte[] buffer = new byte[2048];
		while (true) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				Map<String, String> fields = ParseRaw(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim());
				String reply;
				synchronized (server) {
					reply = Hello(server.FindAccountById(fields.get("user_id")));
				}
				if (reply != null) {
					byte[] data = reply.getBytes(StandardCharsets.UTF_8);
					socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
				}
			} catch (IOException e) {
				return;
			}
		}
	}

	private String Hello(StandInServer.Account account) {
		if (account == null)
			return "unknown user";
		StringBuilder xml = new StringBuilder("<root>");
		int added = 0;
		while (account.pushed_upto < infos.size()) {
			Info info = infos.get(account.pushed_upto);
			String item = InfoItem(info);
			if (info.owner != account) {
				int size = (xml + item + "</root>").getBytes(StandardCharsets.UTF_8).length;
				if (size > 2048 && added > 0)
					break;
				// An item that fills more than a datagram on its own is passed over.
				if (size <= 2048) {
					xml.append(item);
					added++;
				}
			}
			account.pushed_upto++;
		}
		return added > 0 ? xml.append("</root>").toString() : null;
	}

	/** CarriageInfo/GetCarriageInfoImageAudioList.aspx */
	Object ImageAudioList(Map<String, String> fields) {
		Info info = FindInfo(fields.get("info_id"));
		List<byte[]> images = info == null ? new ArrayList<byte[]>() : info.images;
		List<byte[]> clips = info == null ? new ArrayList<byte[]>() : info.clips;
		String request = String.valueOf(fields.get("request"));
		if (request.equals("get_image_count"))
			return "Image Count = " + images.size();
		if (request.equals("get_audio_count"))
			return "Audio Count = " + clips.size();
		List<byte[]> files = request.equals("get_audio") ? clips : images;
		int no = Integer.parseInt(NonEmpty(fields.get("img_no"), "-1"));
		return no >= 0 && no < files.size() ? files.get(no) : "no file";
	}

	/** GetAreaList.aspx: the children of parent_id. */
	static String AreaList(File areas_file, Map<String, String> fields) throws IOException {
		StringBuilder xml = new StringBuilder("<root>");
		for (String line : Files.readAllLines(areas_file.toPath(), StandardCharsets.UTF_8)) {
			String[] area = line.split(",");
			if (!line.startsWith("#") && area.length == 4 && area[2].equals(fields.get("parent_id")))
				xml.append("<area><ID>" + area[0] + "</ID><Title>" + area[1] + "</Title><ParentID>" + area[2]
						+ "</ParentID><AreaCode>" + area[3] + "</AreaCode></area>");
		}
		return xml.append("</root>").toString();
	}
}
