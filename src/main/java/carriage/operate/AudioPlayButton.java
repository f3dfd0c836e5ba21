/*
 * An image button that fetches, caches and plays a numbered series of audio clips for one info
 * item. SetInfoAudio looks in an external-storage cache; if clip 0 is missing, it asks the server
 * over HTTP for the clip count, and InternetReturnNotify then downloads the clips one at a time,
 * saving each under info_<id>_<n>.info_aui before it requests the next. When all clips are stored,
 * the button is enabled, and a click or a PlayInfoAudio call plays clip 0, after which the
 * completion listener plays the rest in turn. A play request made during the download is held in
 * play_info and carried out when the last clip arrives.
 */
package carriage.operate;

import InternetAccess.HttpConnectedCommand;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.jaldabex.main.R;

import count.StringOperate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import notify.DownLoadFinishNotify;
import notify.InternetReturn;

public class AudioPlayButton extends ImageButton implements InternetReturn{
	private Context context;
	private HttpConnectedCommand image_audio_read_http;
	private List<Map<String,String>> audio_list;
	private String download_file_name,info_id;
	/**
	 * audio_count is the number of clips for the current info, and info_audio_on is the index of
	 * the clip being downloaded or played.
	 */
	private int audio_count;
	private int info_audio_on;
	private DownLoadFinishNotify download_finish_notify;
	private ProgressBar audio_download_progessbar;
	private File info_file_directory;
	/**
	 * download_info_finish means every clip is on disk; play_info holds a play request made before
	 * that.
	 */
	private boolean download_info_finish,play_info;
	  private MediaPlayer audio_player;
	public AudioPlayButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		PreviewAudioViewInit(context);
	}
	
	  private View.OnClickListener play_button_click_listener = new View.OnClickListener() {
			public void onClick(View v) {
				info_audio_on = 0;
				PlayInfoAudio(info_audio_on);
			}
		};
	
	public void SetInfoAudio(String in_info_id,ProgressBar in_audio_download_progessbar,DownLoadFinishNotify in_download_finish_notify)
	{
		info_id = in_info_id;
		download_finish_notify = in_download_finish_notify;
		audio_download_progessbar = in_audio_download_progessbar;
		// A recycled row starts the new info from clip 0, not downloaded and not playing.
		info_audio_on = 0;
		download_info_finish = false;
		play_info = false;
		// For info_id "42" and clip 0, this gives "info_42_0.info_aui", the file that decides
		// whether the cache is used.
		download_file_name = "info_"+info_id+"_"+info_audio_on+".info_aui";
		byte[] aui_bytes = StringOperate.ReadFileToBytes(info_file_directory, download_file_name);
		if (aui_bytes == null)
		{
			// Each info gets its own command, so a reply for the info a reused row showed before
			// is dropped.
			image_audio_read_http = new HttpConnectedCommand(context, "CarriageInfo/GetCarriageInfoImageAudioList.aspx", this, "POST");
			String request = "request=get_audio_count&info_id="+info_id+"&aui_no="+info_audio_on;
			image_audio_read_http.SendCommand("api.service.example", null, request.getBytes(), "UTF-8", false);
			if (download_finish_notify != null)
				download_finish_notify.DownLoadStart();
		}
		else
		{
			setEnabled(true);
			setImageResource(R.drawable.play_sound_icon);
			download_info_finish = true;
			audio_count = 0;
			// count the audio files already cached on disk
			do
			{
    			download_file_name = "info_"+info_id+"_"+audio_count+".info_aui";
    			aui_bytes = StringOperate.ReadFileToBytes(info_file_directory, download_file_name);
    			audio_count ++;
			}while(aui_bytes != null);
			// If files 0, 1 and 2 exist, the loop stops after the failed read of file 3 with
			// audio_count at 4, and this step brings it to 3.
			audio_count --;
		}
			
	}
	public void PlayInfoAudio()
	{
		// Once every clip is stored, playback starts at clip 0; until then the request is held and
		// replayed by InternetReturnNotify.
		if (download_info_finish)
		{
			info_audio_on = 0;
			PlayInfoAudio(info_audio_on);
		}
		else
		{
			play_info = true;
		}	
	}
	private void PreviewAudioViewInit(Context context)
	{
		info_audio_on = 0;
		info_file_directory = Environment.getExternalStorageDirectory();
		// The cache folder sits under external storage and is created if it is missing.
		info_file_directory = new File(info_file_directory+"/AppData/CarriegeInfo");
		if (!info_file_directory.exists())
			info_file_directory.mkdirs();
		this.audio_download_progessbar = null;
		play_info = false;
		download_info_finish = false;
		audio_list = new ArrayList<Map<String,String>>();
		this.setOnClickListener(play_button_click_listener);
		// The button starts disabled with the empty icon, and it stays that way until SetInfoAudio
		// finds cached clips or a download completes.
		image_audio_read_http = new HttpConnectedCommand(context, "CarriageInfo/GetCarriageInfoImageAudioList.aspx", this, "POST");
		this.setEnabled(false);	
		setImageResource(R.drawable.play_sound_null_icon);
		
	}

	@Override
	public void InternetUploadProgressMax(HttpConnectedCommand http_connected,
			int upload_progress_max) {
		
	}

	@Override
	public void InternetDownloadProgressMax(HttpConnectedCommand http_connected,
			int download_progress_max) {
		
	}

	@Override
	public void InternetUploadProgress(HttpConnectedCommand http_connected,
			int upload_progress_value) {
		
	}

	@Override
	public void InternetDownloadProgress(HttpConnectedCommand http_connected,
			int download_progress_value) {
		
	}

	@Override
	public void InternetReturnNotify(HttpConnectedCommand http_connected,
			Object internet_return_data) {
		// Replies from any other command object are ignored.
		if (image_audio_read_http == http_connected)
		{
			// The reply type is chosen by its runtime class: a String carries the clip count and a
			// byte[] carries one clip.
			String class_name = internet_return_data.getClass().getSimpleName();
			if (class_name.equals("String"))
			{
				String internet_return_text = (String) internet_return_data;
				if (internet_return_text.indexOf("Audio Count = ")>=0)
				{
					// This reads the text after the prefix, so "Audio Count = 3" yields 3; the
					// prefix is taken to open the reply.
					audio_count = Integer.valueOf(internet_return_text.substring("Audio Count = ".length()));
					// info_audio_on is 0 here, so any count above zero starts the download of clip
					// 0, and a count of zero disables the button and reports the download as
					// finished.
					if (audio_count > info_audio_on)
					{
						download_file_name = "info_"+info_id+"_"+info_audio_on+".info_aui";
		    			String request = "request=get_audio&info_id="+info_id+"&img_no="+info_audio_on;
		    			this.image_audio_read_http.SendCommand("api.service.example", null, request.getBytes(), "UTF-8", false);
		    			setImageResource(R.drawable.play_sound_down_icon);
					}
					else
					{
						setEnabled(false);
						setImageResource(R.drawable.play_sound_null_icon);
						if (download_finish_notify != null)
							download_finish_notify.DownLoadFinish();
					}
						
				}		
			}
			else if (class_name.equals("byte[]"))
			{
				byte[] internet_return_byte = (byte[])internet_return_data;
				// Each clip is saved under the current index before the index advances; with a
				// count of 3, clips 0 to 2 are saved, and after the third the index is 3 and the
				// download ends.
				download_file_name = "info_"+info_id+"_"+info_audio_on+".info_aui";
				StringOperate.BytesSaveToFile(this.info_file_directory, download_file_name, internet_return_byte);
				info_audio_on ++;
				if (info_audio_on < audio_count)
				{
					String request = "request=get_audio&info_id="+info_id+"&img_no="+info_audio_on;
	    			this.image_audio_read_http.SendCommand("api.service.example", null, request.getBytes(), "UTF-8", false);
				}
				else
				{
					setEnabled(true);	
					setImageResource(R.drawable.play_sound_icon);
					download_info_finish = true;
					if (download_finish_notify != null)
						download_finish_notify.DownLoadFinish();
					if (play_info)
					{
						info_audio_on = 0;
						PlayInfoAudio(info_audio_on);
						play_info = false;
					}
				}		
			}
		}
	}

	/**
	 * The parameter shadows the field; the completion listener advances the field and passes it
	 * back in. The previous player is released first, so only one clip plays at a time.
	 */
	private void PlayInfoAudio(int info_audio_on)
	{
		try {
			download_file_name = "info_"+info_id+"_"+info_audio_on+".info_aui";
			Uri audio_uri = Uri.parse(info_file_directory+"/"+download_file_name);
			if (audio_player != null)
				audio_player.release();
			audio_player = new MediaPlayer();
			audio_player.setDataSource(context,audio_uri);
			audio_player.prepare();
			audio_player.start();
			audio_player.setOnPreparedListener(prepared_listener);
			audio_player.setOnCompletionListener(completion_listener);		
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private MediaPlayer.OnPreparedListener prepared_listener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			setImageResource(R.drawable.playing_sound_icon);
		}
	};
	
	private MediaPlayer.OnCompletionListener completion_listener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			setImageResource(R.drawable.play_sound_icon);
			// Playback runs through indexes up to audio_count minus one, and after the last clip
			// the button shows the play icon again.
			info_audio_on ++;
			if (info_audio_on < audio_count)
				PlayInfoAudio(info_audio_on);
		}
	};

	@Override
	public void ReturnErrorNotify(HttpConnectedCommand http_connected,
			int err_on, String ret_html) {
		// Any HTTP error shows the empty icon and a toast, and it still reports the download as
		// finished, so a waiting caller is not left waiting; the enabled state is left as it was.
		setImageResource(R.drawable.play_sound_null_icon);
		Toast.makeText(context, "音频读取失败", Toast.LENGTH_LONG).show();
		if (download_finish_notify != null)
			download_finish_notify.DownLoadFinish();
	}

	
	
}
