/*
 * Sends a command string over a raw TCP socket on a background thread and reads a framed reply: a
 * 4-byte big-endian length, then that many bytes. If the reply is "file upload start", the file is
 * streamed in 1024-byte chunks and a second framed reply is read. Each run ends with one message
 * to receive_handler, which calls InternetTCPReturn. arg1 0 carries the result string in obj and
 * -1 signals network failure. -2 means cancelled. Progress messages use 1 for upload, 2 for
 * expected length and 3 for received length. StopUploadFile clears the volatile upload_status,
 * which the upload loop checks after each chunk.
 */
package InternetAccess;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import notify.InternetTCPReturn;

public class TCPSocketOperation 
{
	public static final String HOST = "r.freight.example";
	public static final int PORT=670;
	public static final String temp_host = "192.168.1.100";
	private String host;
	private int port;
	private byte[] send_data;
	private File upload_file;
	private InternetTCPReturn internet_tcp_return;
	private volatile boolean upload_status = false;
	
	/**
	 * The handler passes this reference to the callbacks as the source instance.
	 */
	private TCPSocketOperation tcp_socket_operation_local = this;
	
	public TCPSocketOperation(InternetTCPReturn in_internet_tcp_return, String in_host, int in_port)
	{
		internet_tcp_return = in_internet_tcp_return;		
		host = in_host;
		port = in_port;
	}
	
	public void SendTCPStringData(String send_str)
	{					
		// Encoded with the platform default charset. The worker reads send_data when it starts, so
		// a second call before that replaces the payload.
		send_data = send_str.getBytes();

		new Thread(tcp_send_runnable).start();				
	}
	
	public void UploadFile(String upload_command, File in_upload_file)
	{	
		send_data = upload_command.getBytes();
		upload_file = in_upload_file;
		new Thread(tcp_send_runnable).start();
	}
	
	/**
	 * 停止上传文件流
	 */
	public void StopUploadFile()
	{
		// Checked only between file chunks, so cancelling takes effect after the current 1024
		// bytes and a 50 ms pause.
		upload_status = false;
	}
	
	//查看返回值消息处理
	private Handler receive_handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			if(msg.arg1 == 0)
			{
				//返回字符型的数据
				internet_tcp_return.InternetTCPReturnNotify(
					tcp_socket_operation_local, msg.obj);
			}
			else if(msg.arg1 == 1)
			{
				//返回上传的文件流的进度,这个进度根据实际文件来算出上传进度
				internet_tcp_return.InternetTCPUploadProgress(
					tcp_socket_operation_local, msg.what);
			}
			else if(msg.arg1 == -1 || msg.arg1 == -2)
			{
				//表示可能的网络问题
				internet_tcp_return.ReturnTCPErrorNotify(
					tcp_socket_operation_local, msg.arg1);
			}	
			else if(msg.arg1 == 2)
			{
				//返回要收的数据
				internet_tcp_return.InternetTCPDownloadMaxProgress(
					tcp_socket_operation_local, msg.what);
			}
			else if(msg.arg1 == 3)
			{
				//返回受到的数据
				internet_tcp_return.InternetTCPDownloadProgress(
					tcp_socket_operation_local, msg.what);
			}
		}
	};
	
	private Runnable tcp_send_runnable = new Runnable()
	{
		@Override
		public void run() 
		{
			String command_ret;
			try 
			{
				// Set when the worker starts, so a StopUploadFile call made before run begins is
				// overwritten.
				upload_status = true;
				Message msg = new Message();
				
				InetAddress server_ip = InetAddress.getByName(host);	
				Socket socket = new Socket(server_ip,port);		
				
				DataOutputStream sock_output_stream = new DataOutputStream(socket.getOutputStream());	
				DataInputStream sock_input_stream = new DataInputStream(socket.getInputStream());
				
				//发送发送信息
				sock_output_stream.write(send_data);	
				
				//每100毫秒循环读非文件流的返回字符
				//由于在这里如果检测到连接断开即使内存中有数据，也一样返回
				//null,必要的话可以增加一个超时计时器
				command_ret = ReadStringData(sock_input_stream, socket);
				
				// ReadStringData returns null on timeout, broken connection or read error, so this
				// is reported as network failure.
				if(command_ret == null)
				{
					msg.arg1 = -1;	
					msg.obj = command_ret;										
				}
				else if(command_ret.equals("file upload start"))
				{
					//当数据返回为文件传送启动是才循环发送文件流
					//文件流一般是分多次发送，因此不可能跟内流一样布尔定义传送完成与否
					//必须用字节数多少来判断
					FileInputStream file_input_stream = new FileInputStream(upload_file);
					//发送文件流
					while(file_input_stream.available() > 0)
					{	
						Message progress_msg = new Message();				
						//每次读1024个文件字节流
						byte[] file_data = new byte[1024];				
						//读文件数据
						int read_count = file_input_stream.read(file_data);
						//输出文件数据
						sock_output_stream.write(file_data,0,read_count);		
						//发送进度
						progress_msg.arg1 = 1;
						//这里是表示发送了多少文件数据
						progress_msg.what = (int) 
							(upload_file.length() - file_input_stream.available());
						receive_handler.sendMessage(progress_msg);
						if(!socket.isConnected())
						{
							//如果连接断开就退出
							msg.arg1 = -1;
							break;
						}
						if(!upload_status)
						{
							//取消传送后退出
							msg.arg1 = -2;
							break;
						}
						Thread.sleep(50);
					}	
					
					file_input_stream.close();
					
					// After a cancel this is false, so msg keeps arg1 -2 and no closing reply is
					// read.
					if(upload_status)
					{
						//等待完成后文件传送后的返回
						command_ret = ReadStringData(sock_input_stream, socket);
						
						if(command_ret != null)
						{							
							msg.arg1 = 0;
							msg.obj = command_ret;								
						}
						else
						{
							msg.arg1 = -1;
						}
					}
				}
				else if(command_ret.length() > 0)
				{
					//其他非空返回直接作为结果
					msg.arg1 = 0;
					msg.obj = command_ret;
				}

				sock_input_stream.close();
				receive_handler.sendMessage(msg);	
				socket.close();
				upload_status = false;
			} 
			catch (UnknownHostException e) 
			{							
				e.printStackTrace();
				Message err_msg = new Message();
				err_msg.arg1 = -1;
				receive_handler.sendMessage(err_msg);
			} 
			catch (IOException e) 
			{								
				e.printStackTrace();
				Message err_msg = new Message();
				err_msg.arg1 = -1;
				receive_handler.sendMessage(err_msg);
			} 
			catch (InterruptedException e) 
			{								
				e.printStackTrace();
			}			
		}
	};
	
	/**
	 * Polls available() up to ten times at 100 ms for the 4-byte length, so a reply that starts
	 * later than about one second returns null. It then collects bytes until the declared length
	 * is reached, sleeping 10 ms per pass. It gives up after more than 10000 consecutive empty
	 * polls. Example: length prefix 5 followed by "hello" returns "hello", decoded with the
	 * default charset and trimmed.
	 */
	private String ReadStringData(DataInputStream sock_input_stream,Socket socket)
	{
		String ret_string = "";
		//存放读的字符流
		ByteArrayOutputStream receive_stream = new ByteArrayOutputStream();
		try
		{
			//计参数
			int ri = 0;
			//计空读次数,如果连续空读超过10000次则表示接收失败
			int read_defeated = 0;
			//等待发回来的长度值
			while(sock_input_stream.available() < 4)
			{
				ri ++;
				if (ri > 10) 
				{
					//约1秒都没有接收到数据说明服务器出现错误;
					return null;
				}
				Thread.sleep(100);
			}
			//发过来的是一个 int 型 4个 byte 字节数的数据流
			int ret_length = sock_input_stream.readInt();
			// Reports the declared length as the download total before any body bytes arrive.
			Message msg = new Message();
			msg.arg1 = 2;
			msg.what = ret_length;
			receive_handler.sendMessage(msg);
			//当内存流数小于发过来的数据总数时继续循环
			while(receive_stream.size() < ret_length)
			{
				//每次只读sock_input_stream中余下的数量
				byte[] read_data = new byte[sock_input_stream.available()];
				//有数据时才写入流
				if(read_data.length > 0)
				{
					//读取可以读的数
					sock_input_stream.read(read_data,0, read_data.length);
					//把读的数据存入ByteArrayOutputStream
					receive_stream.write(read_data,0,read_data.length);	
					//成功传递了一次数个数据后,空读计数清0
					read_defeated = 0;
				}
				else
				{
					//如果连接出现错误则退出
					if(!socket.isConnected())
					{
						return null;
					}
					//空读累计超过10000次数则退出
					if(read_defeated > 10000)
					{
						return null;
					}
				    read_defeated ++;
				}
				//发送收到的总读取数据数
				msg = new Message();
				msg.arg1 = 3;
				msg.what = receive_stream.size();
				receive_handler.sendMessage(msg);
			    Thread.sleep(10);
			}				
			byte[] ret_byte = receive_stream.toByteArray();
			ret_string = new String(ret_byte);
			ret_string = ret_string.trim();
			receive_stream.close();
			return ret_string;
		}
		catch (IOException e) 
		{				
			e.printStackTrace();
		} 
		catch (InterruptedException e) 
		{				
			e.printStackTrace();
		}
		return null;
	}
}
