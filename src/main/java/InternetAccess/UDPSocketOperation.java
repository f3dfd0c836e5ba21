/*
 * Sends and receives UDP datagrams on one DatagramSocket from worker threads, and reports each
 * outcome through an Android Handler so the InternetUDPReturn listener runs on the thread that
 * built this object. OpenSocket must be called first: it creates the socket and sets the flag that
 * SendUDPData and StartReceiveStatus check before they start their threads. Workers report through
 * Message.arg2 codes: 0 for received data with its length in arg1, -10 after a send, -1 for an
 * unknown host, -2 for a receive timeout and -3 for a send I/O error. The handler forwards codes
 * 0, -2 and -10 to the listener and passes this object, so one listener can tell several sockets
 * apart.
 */
package InternetAccess;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import notify.InternetUDPReturn;

public class UDPSocketOperation {
	public final static int SEND = 1 , RECEIVE = 2 , SEND_AND_RECEIVE = 3;	
	public final static String HOST = "api.service.example";
	public static final String temp_host = "192.168.1.100";
	public final static int PORT = 660;
	/**
	 * out_timer is the receive timeout in milliseconds; a bind_port of zero or less lets the
	 * system choose the local port.
	 */
	private int out_timer,destination_port,bind_port;
	private String destination_address;
	private DatagramSocket udp_socket = null;
	private Thread udp_thread,udp_receive;
	private boolean socket_status;
	private InternetUDPReturn internet_udp_return;
	/**
	 * Holds this instance so the anonymous Handler can pass it to the listener, because inside
	 * that class "this" is the Handler.
	 */
	private UDPSocketOperation udp_operation;
	public UDPSocketOperation(int in_bind_port,int in_out_timer,String in_destination_address,int in_destination_port,InternetUDPReturn in_internet_udp_return)
	{
		out_timer = in_out_timer;
		destination_address = in_destination_address;
		destination_port = in_destination_port;
		internet_udp_return = in_internet_udp_return;
		udp_operation = this;
		bind_port = in_bind_port;
		socket_status = false;
	}
	
	public void OpenSocket()
	{
		try {
			// The flag is raised before the socket is built and lowered again if construction
			// fails, so a failed open blocks later sends and receives.
			socket_status = true;
			if (bind_port > 0)
				udp_socket = new DatagramSocket(bind_port);
			else
				udp_socket = new DatagramSocket();
			// A receive that waits longer than out_timer throws SocketTimeoutException; a value of
			// 0 makes receive wait without limit.
			udp_socket.setSoTimeout(out_timer);
		} catch (SocketException e) {
			socket_status = false;
			e.printStackTrace();
		} 
	}
	
	public void SendUDPData(final byte[] in_send_data)
	{
		udp_thread = new Thread()
		{
			public void run()
			{
				super.run();
				try {
					InetAddress send_addr = InetAddress.getByName(destination_address);
					DatagramPacket send_packet = new DatagramPacket(in_send_data,in_send_data.length,send_addr,destination_port);
					udp_socket.send(send_packet);
					Message msg = new Message();
					// Code -10 marks a finished send, and obj carries the same array the caller
					// passed in.
					msg.arg2 = -10;
					msg.obj = in_send_data;
					udp_receive_handler.sendMessage(msg);
				} catch (UnknownHostException e) {
					Message msg = new Message();
					msg.arg2 = -1;
					udp_receive_handler.sendMessage(msg);
					e.printStackTrace();
				} catch (IOException e) {
					Message msg = new Message();
					msg.arg2 = -3;
					udp_receive_handler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		};
		// If the socket was never opened or failed to open, the thread is not started and no
		// message reaches the listener.
		if (socket_status)
			udp_thread.start();
	}
		
	public void StartReceiveStatus()
	{
		udp_receive = new Thread()
		{
			public void run()
			{
				super.run();
				// A datagram longer than 2048 bytes is cut to fit this buffer.
				byte[] receive_byte = new byte[2048];
				DatagramPacket receive_packet = new DatagramPacket(receive_byte, receive_byte.length);
				try {
					// This takes exactly one datagram, so StartReceiveStatus must be called again
					// for each further packet.
					udp_socket.receive(receive_packet);
					sleep(500);
					Message msg = new Message();
					msg.arg2 = 0;
					msg.obj = receive_packet.getData();
					// getData returns the whole 2048-byte buffer, so the real datagram length goes
					// in arg1 and the handler copies only that many bytes.
					msg.arg1 = receive_packet.getLength();
					udp_receive_handler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
					// A timeout is told apart by its class name; any other IOException, such as
					// one from a closed socket, is only printed.
					if (e.getClass().getSimpleName().equals("SocketTimeoutException"))
					{
						Message msg = new Message();
						msg.obj = "TimerOver";
						msg.arg2 = -2;
						udp_receive_handler.sendMessage(msg);
						e.printStackTrace();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		if (socket_status)
			udp_receive.start();
	}
	
	private Handler udp_receive_handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (msg.arg2 == 0)
			{
				byte[] ret_original = (byte[])msg.obj;
				byte[] ret_data = new byte[msg.arg1];
				for (int rei = 0; rei < msg.arg1; rei++)
					ret_data[rei] = ret_original[rei];
				internet_udp_return.InternetUDPReturnNotify(udp_operation, ret_data);
			}
			else if (msg.arg2 == -1)
			{
				// unknown host errors are not reported
			}
			else if (msg.arg2 == -2)
			{
				internet_udp_return.ReturnUDPErrorNotify(udp_operation,msg.arg2);
			}
			else if (msg.arg2 == -10)
			{
				internet_udp_return.InternetUDPSendNotify(udp_operation, msg.obj);
			}
		}
	};
	
	public void CloseSocket()
	{
		// Once this flag is cleared, later SendUDPData and StartReceiveStatus calls create their
		// threads but never start them.
		socket_status = false;
		if (udp_socket != null)
		{
			udp_socket.close();
			udp_socket = null;
		}
	}
}
