/*
 * Sends one hand-built HTTP/1.1 request over a plain TCP socket on a background thread, reads the
 * response head byte by byte, then reads exactly Content-Length body bytes. SendCommand stores the
 * request parts in fields and starts the worker, which reads those fields when it runs, so each
 * instance should carry one request at a time. The worker reports through read_handler with
 * Messages whose arg1 is a kind code (4 upload total, 3 upload sent, 2 download total, 1 download
 * received, 0 finished, -1 failure) and whose what carries the count. The handler turns the
 * finished response into InternetReturn callbacks chosen by status code.
 */
package InternetAccess;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import notify.InternetReturn;

public class HttpConnectedCommand
{
	public static final String COMMAND_HOST = "r.Freight.example";
	public static final String USER_LOGIN = "UserLogin.aspx";
	public static final String CARRIAGE_SEARCH_EXTERNAL = "carriage_search.aspx";
	public static final String USER_PUBLISH_GOODS="PublishGoodsResource.aspx";
	public static final String REQUEST_GET = "GET";
	public static final String REQUEST_POST = "POST";
	public static final String REQUEST_PUT = "PUT";
	public static final String WEB_CODE_UTF_8 = "UTF-8";
	/**
	 * Used as the first token of the request line, so it carries the method, such as REQUEST_POST,
	 * not a URL.
	 */
	private String request_url;
	private StringBuffer http_command;
	private byte[] post_data;
	private String get_command;
	private String content_type;
	private String connected_url;
	private String connected_external;
	private Thread http_post_run;
	private Thread http_get_run;
	private int url_port=80;
	private InternetReturn internet_return;
	private String charset_name;
	private Context context;	
	/**
	 * 
	 * @param in_external 请求链接页面
	 * @param in_internet_return 链接回调
	 */
	public HttpConnectedCommand(Context in_context,String in_external,InternetReturn in_internet_return,String in_request_url)
	{
		internet_return = in_internet_return;
		connected_external = in_external;
		context = in_context;
		request_url = in_request_url;		
	}
	
	public void SetHttpPort(int in_url_port)
	{
		url_port = in_url_port;
	}
	
	public String GetConnectedExternal()
	{
		return connected_external;
	}
	
	/**
	 * 
	 * @param in_url 链接主页
	 * @param get_command 链接命令串
	 * @param in_post_data POST数据
	 * @param in_charset_name 编码
	 * @param send_file 是否有发送文件的命令
	 */
	public void SendCommand(String in_url,String get_command,byte[] in_post_data,String in_charset_name,boolean send_file)
	{				
		// in_url is both the socket host resolved by the worker and the Host header value.
		connected_url = in_url;
		http_command = new StringBuffer();
		http_command.append(connected_url);
		http_command.append(connected_external);
		if(send_file)
		{
			content_type = "multipart/form-data";
		}
		else
		{
			content_type = "application/x-www-form-urlencoded";
		}		
		
		if(get_command != null)
		{
			// Example: "id=5" becomes "?id=5", appended right after the page name in the request
			// line.
			this.get_command = "?" + get_command;	
		}
		else
		{
			this.get_command = new String();
		}
		charset_name = in_charset_name;
		post_data = in_post_data;
		
		// A null body becomes an empty array because the worker reads post_data.length for
		// Content-Length and the upload loop.
		if(post_data == null)
		{
			post_data = new byte[0];
		}
		http_get_run = new Thread(http_connected_thread);
		http_get_run.start();					
	}	
	
	//发送请求并接收返回的线程
	private Runnable http_connected_thread = new Runnable()
	{
		@Override
		public void run() 
		{	
			int every_write_count = 1024;
			//保存返回值数据
			ByteArrayOutputStream return_data = new ByteArrayOutputStream();
			ByteArrayOutputStream content_data_bytes = new ByteArrayOutputStream();
			//接收的头文件
			String content_data_text=new String();
			byte[] content_bytes;
			Bundle ret_bundle = new Bundle();
			Message read_msg = new Message();
			// Example: request_url "POST", external "UserLogin.aspx", command "?id=5" gives the
			// request line "POST /UserLogin.aspx?id=5 HTTP/1.1 ".
			String http_post = new String(request_url +" /"+connected_external+get_command+" HTTP/1.1 \n"			
					+"Host: "+ connected_url + "\n"	+
					"Connection:Keep-Alive \n"+
					"Accept-Charset: UTF-8,utf-8;q=0.7,*;q=0.7\n"+
					"Content-Type: "+content_type+" \n" +	
					"User-Agent: None \n"+
					"Content-Length: "+post_data.length+"\n\n");	
			try 
			{						
				InetAddress server_address = InetAddress.getByName(connected_url);				
				//建立TCP连接.	
				Socket socket = new Socket(server_address,url_port);			
				OutputStream  sock_output_stream = socket.getOutputStream();	
				sock_output_stream.write(http_post.getBytes());			
				
				//根据 Post 数据长度发送数据
				int upload_length = post_data.length;		
				read_msg = new Message();
				SendHttpMessage(read_msg, 4, upload_length);
				int i;
				// Writes the body in 1024-byte chunks and reports the chunk's start offset. For
				// 2500 bytes it writes 1024, 1024, then 452 and reports 0, 1024, 2048.
				for(i = 0;i < upload_length;i += every_write_count)
				{					
					if(upload_length-i < every_write_count)
						sock_output_stream.write(post_data,i,upload_length - i);
					else
						sock_output_stream.write(post_data,i,every_write_count);
					read_msg = new Message();
					SendHttpMessage(read_msg, 3, i);
				}
				read_msg = new Message();
				// After the loop i is the next multiple of 1024, 3072 in the 2500-byte example.
				SendHttpMessage(read_msg, 3, i);
				sock_output_stream.flush();
				//取得接口的返回值				
				DataInputStream sock_input_stream = new DataInputStream(socket.getInputStream());	
				//找头文件，使用这种方式最稳，它不需要 Content-Length 来判断数据接收是否完成	
			    //读HTTP头文件
				while(true)
				{								
					//每次读一个字节
					byte read_byte = sock_input_stream.readByte();
					content_data_bytes.write(read_byte);	
					content_bytes = content_data_bytes.toByteArray();									
					//检查是否结束
					if(content_bytes.length >= 10)
					{
						// Stops at the CRLF CRLF ending the head; if the stream ends first,
						// readByte throws EOFException and the IOException branch reports -1.
						if(content_bytes[content_bytes.length - 1] == 0x0A&&
							content_bytes[content_bytes.length - 2] == 0x0D&&
							content_bytes[content_bytes.length - 3] == 0x0A&&
							content_bytes[content_bytes.length - 4] == 0x0D)
						{															
							break;
						}	
					}
				}	
				//当头文件读取完成后，则开始读HTTP返回文件	
				content_data_text = new String(content_bytes);

				
				//循环提取头文件参数
				int read_line_no = 0;
				String content_name;
				while(true)
				{									
					//提取头文件参数
					String content_line = GetStringLine(content_data_text,"\r\n",read_line_no);
					String content_value;
					
					//第一行为HTTP结果反馈需要另作处理,其他的都一样()
					if(read_line_no > 0)
					{
						// Header names are stored exactly as sent, so later lookups of
						// "Content-Length" and "Content-Type" are case-sensitive. The blank line
						// ending the head has no colon and ends the loop here.
						int type_pos = content_line.indexOf(":");
						if(type_pos <= 0)
							break;
						content_name = content_line.substring(0, type_pos);
						content_value = content_line.substring(type_pos + 1).trim();
					}
					else
					{
						int code_start = content_line.indexOf(" ");
						// Both spaces must exist or GetStringValue's substring would throw.
						// "HTTP/1.1 200 OK" stores "200" under Response-Code.
						if(code_start < 0 || content_line.indexOf(" ", code_start + 1) < 0)
							throw new IOException("Malformed status line");
						content_name = "Response-Code";
						content_value = GetStringValue(content_line, " ", " ");
					}
					ret_bundle.putString(content_name, content_value);
					read_line_no ++;
					if(content_line.length() <= 0)
						break;
				}
				
				//当文件内容数据小于 Content-Length 的值时继续读，直到大于或等于 Content-Length 为止;
				int readlength;
				int download_length;
				try
				{
					Integer.parseInt(ret_bundle.getString("Response-Code"));
					// A missing header gives parseInt(null), which throws NumberFormatException,
					// so a response without Content-Length is reported as a failure.
					download_length = Integer.parseInt(ret_bundle.getString("Content-Length"));
				}
				catch (NumberFormatException e)
				{
					throw new IOException("Invalid response header");
				}
				if(download_length < 0)
					throw new IOException("Invalid Content-Length");
				read_msg = new Message();
				SendHttpMessage(read_msg, 2, download_length);
				byte[] read_buffer = new byte[every_write_count];
				while(return_data.size() < download_length)
				{					
					// Each read is capped at the bytes still owed, so nothing after the body is
					// consumed; a stream that ends early throws EOFException.
					readlength = sock_input_stream.read(read_buffer, 0,
						Math.min(read_buffer.length, download_length - return_data.size()));
					if(readlength < 0)
						throw new EOFException();
					return_data.write(read_buffer, 0, readlength);	
					read_msg = new Message();
					SendHttpMessage(read_msg, 1, return_data.size());
				}	
				//返回的内容
				ret_bundle.putByteArray("return_data",return_data.toByteArray());	
				read_msg = new Message();
				read_msg.setData(ret_bundle);
				// Only this message carries data: the headers plus the body under "return_data".
				SendHttpMessage(read_msg, 0, 0);
				socket.close();
			} 
			catch (UnknownHostException e) 
			{			
				e.printStackTrace();
				read_msg = new Message();
				SendHttpMessage(read_msg, -1, 0);

			} 
			catch (IOException e) 
			{				
				e.printStackTrace();
				read_msg = new Message();
				// Both failure branches send arg1 -1 with an empty bundle, which the handler
				// reports as ReturnErrorNotify(-1).
				read_msg.arg1 = -1;
				read_handler.sendMessage(read_msg);
			}					
		}
	};
	
	/**
	 * send_arg1 is the kind code and send_what the count, the reverse of what the parameter names
	 * suggest.
	 */
	private void SendHttpMessage(Message send_msg,int send_arg1,int send_what)
	{
		send_msg.arg1 = send_arg1;
		send_msg.what = send_what;
		read_handler.sendMessage(send_msg);
	}
	
	//跳转到反馈处理线程
	private Handler read_handler = new Handler()
	{
		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);	
			String ret_str;
			Bundle ret_bundle = msg.getData();
			if(msg.arg1 == 0)
			{
					// Only the completion message has a non-empty bundle. An arg1 0 message
					// without data falls through to the error call below.
					if(ret_bundle.size() > 0)
					{
						byte[] read_bytes = ret_bundle.getByteArray("return_data");
						String content_type = ret_bundle.getString("Content-Type");
						int response_code = Integer.parseInt(ret_bundle.getString("Response-Code"));
						//接口请求正常
						if(response_code == 200)
						{
							Object return_object = null;
							try 
							{
								//因为 TXT 文本格式可能返回类型为字符流/图片流/
								//文件流,json解析传，都要判断是哪种
								if(ret_bundle.getString("Content-Length").equals("0"))
								{
									ret_str = new String();
									return_object = ret_str;
								}
								else if(content_type.indexOf("text") >= 0)
								{
									// The charset comes from the text after "charset=". For
									// example, "text/html; charset=gbk" gives "gbk"; without it,
									// the charset passed to SendCommand is used.
									String charset = content_type.indexOf("charset=") < 0 ? charset_name : content_type.substring(
										content_type.indexOf("charset=") + "charset=".length());
									ret_str = new String(read_bytes,charset);
									return_object = new String(read_bytes, charset_name);
								}
								else
								{						
									//这里取出的是二进制字节流
									//图片可以是JPG，文件可以是ZIP,随便定的类型
									return_object = read_bytes;
								}
							} 
							catch (UnsupportedEncodingException e) 
							{											
								e.printStackTrace();
							}	
							//连接成功执行接口
							internet_return.InternetReturnNotify(HttpConnectedCommand.this,return_object);
						}
						//系统错误，不一定会发生
						else if(response_code >= 500 && response_code < 600)
						{
							String ret_err_str = null;
							try 
							{
								//因为 TXT 文本格式可能返回类型为字符流/图片流/
								//文件流,json解析传，都要判断是哪种
								String charset = content_type.indexOf("charset=") < 0 ? charset_name : content_type.substring(
									content_type.indexOf("charset=") + "charset=".length());
								ret_err_str = new String(read_bytes,charset);
							} 
							catch (UnsupportedEncodingException e) 
							{											
								e.printStackTrace();
							}	
							// Server errors (5xx) are reported as code -3 with the body decoded as
							// text; any other non-200 code goes to -1.
							internet_return.ReturnErrorNotify(HttpConnectedCommand.this,-3, ret_err_str);
						}
						//其他错误
						else
						{
							String ret_err_str = null;
							try 
							{
								//因为 TXT 文本格式可能返回类型为字符流/图片流/
								//文件流,json解析传，都要判断是哪种
								String charset = content_type.indexOf("charset=") < 0 ? charset_name : content_type.substring(
									content_type.indexOf("charset=") + "charset=".length());
								ret_err_str = new String(read_bytes,charset);
							} 
							catch (UnsupportedEncodingException e) 
							{											
								e.printStackTrace();
							}	
							internet_return.ReturnErrorNotify(HttpConnectedCommand.this,-1, ret_err_str);
						}
					}
					else
					{
						internet_return.ReturnErrorNotify(HttpConnectedCommand.this,msg.arg1, null);
					}
			}
			else if(msg.arg1 == 1)
			{
				//返回受到的数据
				internet_return.InternetDownloadProgress(HttpConnectedCommand.this,msg.what);
			}
			else if(msg.arg1 == 2)
			{				
				//返回要收的数据
				internet_return.InternetDownloadProgressMax(HttpConnectedCommand.this,msg.what);
			}
			else if(msg.arg1 == 3)
			{
				internet_return.InternetUploadProgress(HttpConnectedCommand.this, msg.what);
			}
			else if(msg.arg1 == 4)
			{
				internet_return.InternetUploadProgressMax(HttpConnectedCommand.this, msg.what);
			}
			else if(msg.arg1 == -1)
			{
				//表示可能的网络问题
				internet_return.ReturnErrorNotify(HttpConnectedCommand.this,msg.arg1, null);
			}
		}
	};
		
	/**
	 * Skips row_in separators and returns the text up to the next CRLF. With "A\r\nB\r\n\r\n", row
	 * 1 returns "B". The head always ends in CRLF CRLF, so every header row finds an end.
	 */
	private String GetStringLine(String original_text,String line_sign,int row_in)
	{
		int search_start = 0;
		for(int ri = 0; ri < row_in; ri ++)
		{
			search_start = original_text.indexOf(line_sign, search_start);
			search_start += line_sign.length();
		}
		int search_end = original_text.indexOf("\r\n",search_start);
		
		return original_text.substring(search_start, search_end);
	}
	
	/**
	 * Returns the text between the first start_sign and the next end_sign, or throws if either is
	 * absent.
	 */
	private String GetStringValue(String original_text,String start_sign,String end_sign)
	{
		int search_start = 0;
		search_start = original_text.indexOf(start_sign, search_start);
		search_start += start_sign.length();
		int search_end = original_text.indexOf(end_sign,search_start);
		return original_text.substring(search_start, search_end);
	}
	
	/**
	 * Shows a toast through the constructor's context for server codes "1", "2", "3", "9" and
	 * "-1"; any other code shows nothing.
	 */
	public void ShowErrorHint(String er_on)
	{
		if(er_on.equals("1")) //参数填写不全
		{
			Toast.makeText(context, "参数填写不全", Toast.LENGTH_SHORT).show();
		}
		else if(er_on.equals("2"))	//未登录
		{
			Toast.makeText(context, "未登录", Toast.LENGTH_SHORT).show();
		}
		else if(er_on.equals("3"))	//无权限操作
		{
			Toast.makeText(context, "无权限操作", Toast.LENGTH_SHORT).show();
		}
		else if(er_on.equals("9"))	//未知错误
		{
			Toast.makeText(context, "未知错误", Toast.LENGTH_SHORT).show();
		}
		else if(er_on.equals("-1"))	//接口语法错误
		{
			Toast.makeText(context, "接口语法错误", Toast.LENGTH_SHORT).show();
		}
	}
}
