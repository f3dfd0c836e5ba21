/*
 * Android service that keeps a UDP heartbeat to a relay and pushes incoming carriage items into a
 * bound list's adapter. onCreate reads the stored user ID and builds the UDP helper with this
 * service as its callback. Each onStartCommand reopens the socket and schedules a heartbeat 3 s
 * after the start and then every 30 s. A client must bind and call SetCarriageInfoList before the
 * first XML reply arrives, because the reply handler and the chime's completion listener both use
 * the adapter stored there. Every reply from the socket re-arms receiving.
 */
package notify;

import InternetAccess.UDPSocketOperation;
import InternetAccess.UnscrambleXml;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import carriage.operate.CarriageInfoAdapter;
import carriage.operate.CarriageInfoListView;

import com.jaldabex.main.UserRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CarriageInfoService extends Service implements InternetUDPReturn {

	/**
	 * user_id is read once in onCreate and embedded in every heartbeat.
	 */
	private String user_name, user_id; 
	private UDPSocketOperation udp_socket_operation;
	private Timer udp_heart_timer;
	private CarriageInfoService carriage_info_service_local;
	private CarriageInfoAdapter carriage_info_adapter;
	private CarriageInfoListView carriage_info_list;
	
	/**
	 * Returned by onBind so a client can hand over the list view whose adapter receives the parsed
	 * items.
	 */
	public class ServiceBinder extends Binder { 
		public void SetCarriageInfoList(CarriageInfoListView carriage_info_list) {
			carriage_info_service_local.carriage_info_list = carriage_info_list;    //carriage_info_service_local refers to this service, set in onCreate
			// The list's adapter must be a CarriageInfoAdapter, or this cast throws
			// ClassCastException.
			carriage_info_adapter = (CarriageInfoAdapter) carriage_info_list.getAdapter();
		}
	} 

	@Override
	public void onCreate() {
		super.onCreate();
		UserRecord user_record = new UserRecord(this);                             
		user_id = user_record.ReadUserID();								//获取存储的先前用户的ID号 
		carriage_info_service_local = this;
		// Passing this as the last argument registers the service as the InternetUDPReturn
		// listener, so replies arrive in InternetUDPReturnNotify.
		udp_socket_operation = new UDPSocketOperation(-1, 2000, "relay.example", UDPSocketOperation.PORT, this);  //UDP 操作类初始化
	}

	public void onDestroy() {
		super.onDestroy();
		// The timer is null if the service is destroyed before any onStartCommand ran.
		if (udp_heart_timer != null)
			udp_heart_timer.cancel();
		udp_socket_operation.CloseSocket();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		int start_command = super.onStartCommand(intent, flags, startId);
		
		// A later start replaces the heartbeat and the socket of the one before.
		if (udp_heart_timer != null)
			udp_heart_timer.cancel();
		udp_socket_operation.CloseSocket();
		udp_socket_operation.OpenSocket();
		udp_heart_timer = new Timer();
		// Fixed-rate scheduling with 3000 and 30000 sends at about 3 s, 33 s, 63 s and so on after
		// the start; a late run is followed by quicker runs that catch up.
		udp_heart_timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// For a stored ID of 42 the packet text is "user_id=42&request=hello".
				String heart_data = "user_id=" + user_id + "&request=hello";			//定时发送心跳包(首次延迟(ms), 定时间隔(ms))
				udp_socket_operation.SendUDPData(heart_data.getBytes());						//udp心跳数据转换为byte数组 
				// Each heartbeat starts a wait for the relay's reply.
				udp_socket_operation.StartReceiveStatus();
			}				
		}, 3000, 30000);
        return start_command;
    }

    public IBinder onBind(Intent intent) {
        return new ServiceBinder();
    }

	@Override
	public void InternetUDPReturnNotify(Object udp_operation, Object internet_return_data) {
		// The identity check drops callbacks that come from any other UDP object.
		if (udp_socket_operation == udp_operation) {
			// The bytes are decoded with the platform default charset.
			String internet_return_text = new String((byte[])internet_return_data);
			// Any reply containing "<root>" is parsed as a list of info_item elements; other
			// replies are only compared, in full, with "unknown user".
			if (internet_return_text.indexOf("<root>") >= 0) {
				List<Map<String, String>> add_carriage_list = new ArrayList<Map<String, String>>();
				UnscrambleXml unscramble_xml = new UnscrambleXml();
				// Each info_item becomes one map appended to add_carriage_list.
				unscramble_xml.ReadXmlFile(internet_return_text, "info_item", add_carriage_list);
				carriage_info_adapter.AddCarriageInfoList(add_carriage_list, true);

				try {
					// A new player is made for every message; completion_listener releases it when
					// the chime ends.
					MediaPlayer info_play = new MediaPlayer();
					AssetFileDescriptor hint_audio_file_descriptor = getAssets().openFd("Info_hint.mp3");
					info_play.setDataSource(hint_audio_file_descriptor.getFileDescriptor(), hint_audio_file_descriptor.getStartOffset(), hint_audio_file_descriptor.getDeclaredLength());
					// setDataSource keeps its own reference, so the asset descriptor can be closed
					// before prepare.
					hint_audio_file_descriptor.close();
					info_play.setOnCompletionListener(completion_listener);    //called when playback completes
					info_play.prepare();
					info_play.start();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (internet_return_text.equals("unknown user")) {
				Toast.makeText(carriage_info_service_local, "未知用户，请登录。", Toast.LENGTH_LONG).show();
			}
			
			// Receiving is re-armed after every reply from this socket, whatever its content.
			udp_socket_operation.StartReceiveStatus();
		}
	}
	
	@Override
	public void InternetUDPSendNotify(Object udp_operation, Object internet_send_data) {
		
	}

	@Override
	public void ReturnUDPErrorNotify(Object udp_operation, int err_on) {

	}	

	/**
	 * When the chime ends, its player is released and the adapter's PlayInfoAudio(0) is started.
	 */
	private MediaPlayer.OnCompletionListener completion_listener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			mp.release();
			carriage_info_adapter.PlayInfoAudio(0);
		}
	};
}
