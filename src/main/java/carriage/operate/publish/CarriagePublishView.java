/*
 * Runs an Android screen for composing a carriage listing with text, a phone number, origin and
 * destination addresses, images from the camera or album, and voice clips recorded while a button
 * is held. Publishing sends one text request over a TCP socket. A reply carrying an info id passes
 * the audio and image paths to FileUploadOperate, which uploads them against that id and calls
 * UploadFinish to close the screen. The two path lists are shared by the grid adapters, the delete
 * dialog and the uploader, so each change is followed by notifyDataSetChanged. If nothing is
 * attached, the screen closes once any publish reply is handled.
 */
package carriage.operate.publish;

import InternetAccess.TCPSocketOperation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import carriage.operate.address.AddressSelectView;

import com.jaldabex.main.R;
import com.jaldabex.main.UserRecord;

import count.StringOperate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import notify.InternetTCPReturn;
import notify.UploadFinishNotify;

/**
 * Receives two kinds of callbacks: TCP replies and errors for the publish request, and
 * UploadFinish from the uploader once every attached file is sent.
 */
public class CarriagePublishView extends Activity implements InternetTCPReturn,UploadFinishNotify{
	
	private AlertDialog add_image_dialog;
	private GridView image_list_view;
	private ImageButton return_button;
	
	private GridView audio_list_view;
	
	private ImageListAdapter audio_list_adapter;
	private ImageListAdapter image_list_adapter;
	/**
	 * Holds file paths, not file contents. The same list objects are given to the adapters in
	 * onCreate, so the grids show whatever these lists hold after notifyDataSetChanged.
	 */
	private List<String> audio_list;
	private List<String> image_list;
	
	private AmrRecordAudio amr_record_audio;
	
	/**
	 * Keeps the activity reachable from the anonymous listeners below, where this would mean the
	 * listener rather than a Context.
	 */
	private CarriagePublishView carriage_publish_local;
	private EditText carriage_tel_edit;

	private MediaPlayer audio_player;
	private ImageButton image_add_button;
	private ImageOperate image_operate;
	
	private Button publish_btn;
	private FileUploadOperate file_upload_operate;
	private TCPSocketOperation tcp_socket_operation;
	public final String publish_url = "CarriageInfo/CarriageInfoPublish.aspx";
	private EditText content_text_view;
	private ImageButton audio_add_button;
	private TextView publish_original_address_select;
	private TextView publish_destination_address_select;
	private ProgressDialog publish_progress_dialog;
	/**
	 * Filled from the suffix of a successful publish reply and handed to the uploader so every
	 * file is bound to that listing.
	 */
	private String info_id;
	/**
	 * One dialog serves both grids. The long-click handler sets affirm_delete_file, and the
	 * positive button reads it later.
	 */
	private AlertDialog affirm_delete_dialog;
	private File affirm_delete_file;
	private TextView publish_view_title;
	/**
	 * Numeric listing type, sent as info_type. It starts from the stored user record and may be
	 * replaced by the value the address screen returns.
	 */
	private int select_type;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.carriage_publis_layout);
			
		// The stored value must parse as an integer, or Integer.parseInt throws and creation
		// fails. Only GOODS and VOITURE change the title below; any other value keeps the layout's
		// title but is still sent as info_type.
		select_type = Integer.parseInt(
				new UserRecord(this).ReadUserData(UserRecord.PUBLISH_TYPE_POSITION, 5));		
		return_button = (ImageButton)findViewById(R.id.return_button_id);
		return_button.setOnClickListener(publish_click_listener);
		
		publish_progress_dialog = new ProgressDialog(this);
		publish_progress_dialog.setMessage("正在发布信息，请稍后。。。。。。");
				
		audio_list = new ArrayList<String>();
		image_list = new ArrayList<String>();
		
		// Records from the microphone in mono with 16-bit PCM encoding. Each press of the audio
		// button produces one file, read back through GetRecordFile.
		amr_record_audio = new AmrRecordAudio(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		image_operate = new ImageOperate(this);
		// The activity is passed twice: once as the Context for the upload dialog, and once as the
		// UploadFinishNotify that closes this screen.
		file_upload_operate = new FileUploadOperate(this,this);
		
		// Both buttons route to dialog_click_listener, but it acts only on BUTTON_POSITIVE, so
		// Cancel just dismisses.
		affirm_delete_dialog = new AlertDialog.Builder(this)
			.setTitle("确认删除")
			.setPositiveButton("删除",dialog_click_listener)
			.setNegativeButton("取消",dialog_click_listener)
			.create();		
		
		carriage_publish_local = this;
		// Replies and errors for the publish request come back to InternetTCPReturnNotify and
		// ReturnTCPErrorNotify on this activity.
		tcp_socket_operation = new TCPSocketOperation(this, "service-host.example", TCPSocketOperation.PORT);
		audio_list_adapter = new ImageListAdapter(this,audio_list,ImageListAdapter.AUDIO_LIST);
		image_list_adapter = new ImageListAdapter(this,image_list,ImageListAdapter.IMAGE_LIST);
		// Item order matters: dialog_click_listener treats index 0 as the camera and index 1 as
		// the album.
		add_image_dialog = new AlertDialog.Builder(this)
			.setTitle("选择图片资源")
			.setItems(new String[]{"拍照","相册"}, dialog_click_listener)
			.create();
		
		publish_view_title = (TextView)findViewById(R.id.publish_view_title_id);
		
		content_text_view = (EditText)findViewById(R.id.content_text_view_id);
		carriage_tel_edit = (EditText)findViewById(R.id.carriage_tel_edit_id);
							
		publish_btn = (Button)findViewById(R.id.publish_btn_id);
		publish_btn.setOnClickListener(publish_click_listener);
		
		audio_add_button = (ImageButton)findViewById(R.id.audio_add_button_id);
		audio_add_button.setOnTouchListener(publish_touch_listener);
		
		audio_list_view = (GridView)findViewById(R.id.audio_list_id);
		audio_list_view.setAdapter(audio_list_adapter);
		audio_list_view.setOnItemClickListener(list_item_click_listener);
		audio_list_view.setOnItemLongClickListener(item_long_click_listener);
		
		
		image_add_button = (ImageButton)findViewById(R.id.image_add_button_id);
		image_add_button.setOnClickListener(publish_click_listener);
		
		image_list_view = (GridView)findViewById(R.id.image_list_view_id);
		image_list_view.setAdapter(image_list_adapter);
		image_list_view.setOnItemClickListener(list_item_click_listener);
		image_list_view.setOnItemLongClickListener(item_long_click_listener);
		
		publish_original_address_select = (TextView)findViewById(R.id.publish_original_address_select_id);		
		publish_original_address_select.setOnClickListener(publish_click_listener);
		
		publish_destination_address_select = (TextView)findViewById(R.id.publish_destination_address_select_id);
		publish_destination_address_select.setOnClickListener(publish_click_listener);
		
		if(select_type == AddressSelectView.GOODS){
			publish_view_title.setText("发布货源信息");
		}else if(select_type == AddressSelectView.VOITURE){
			publish_view_title.setText("发布运力信息");
		}
	}
	
	/**
	 * 开始录制语音电信息
	 */
	private void StartRecord(){
		// Called on ACTION_DOWN of the audio button. StopRecord ends the clip on ACTION_UP or
		// ACTION_CANCEL.
		amr_record_audio.StartWriteAmrAudioToFile();
	}
	
	/**
	 * 停止语音录制并加入发布列表
	 */
	private void StopRecord(boolean cancel_record){
		// The touch listener passes false for both ACTION_UP and ACTION_CANCEL, so a cancelled
		// gesture still keeps its clip.
		if(cancel_record){
			amr_record_audio.CancelWriteAmrAudio();
		}else{
			amr_record_audio.StopWriteAmrAudio();
			// The finished clip's path joins audio_list, and a later publish uploads it with the
			// "Audio" file type.
			String now_audio_file = amr_record_audio.GetRecordFile();
			audio_list.add(now_audio_file);
			audio_list_adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * A new MediaPlayer is made on every tap, after the previous one is released. Any failure is
	 * only printed, so an unreadable file just plays nothing.
	 */
	private void PlayerAudio(File audio_file){		
		// Releasing the old player before replacing it frees its native resources, so repeated
		// taps do not pile up players.
		if(audio_player != null)
			audio_player.release();
		audio_player = new MediaPlayer();
		try {
			audio_player.setDataSource(audio_file.toString());
			// prepare() is synchronous, so the UI thread waits until the file is ready to play.
			audio_player.prepare();
			audio_player.start();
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
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		super.onActivityResult(requestCode, resultCode, intent);
		ContentResolver resolver = getContentResolver();
		// The projection asks only for the DATA column, which holds the file path of a media-store
		// image.
		String image_path[] = {MediaStore.Images.Media.DATA};
		
		// Request codes: REQUEST_CAMERA_VIEW is the camera screen, IMAGE_WAREHOUSE returns a picked
		// Uri and 1 is the address screen. Only the camera checks RESULT_OK; for the others, a null
		// intent is what marks a cancelled pick.
		if(requestCode == ImageOperate.REQUEST_CAMERA_VIEW && resultCode == Activity.RESULT_OK){
			// The camera screen returns the saved picture's path in the "image_file" extra. A
			// RESULT_OK reply is assumed to carry an intent.
			String image_file = intent.getStringExtra("image_file");
			image_list.add(image_file);
			image_list_adapter.notifyDataSetChanged();	
			Toast.makeText(this, "拍照完成", Toast.LENGTH_LONG).show();
		}else if(requestCode == ImageOperate.IMAGE_WAREHOUSE){
			if(intent != null){
				Uri original_uri = intent.getData();
				String path;
				// A content Uri is resolved to a file path through the media store, and a file Uri
				// already is a path. Any other scheme shows a toast and adds nothing.
				String scheme = original_uri.getScheme();
				if(scheme.equals(ContentResolver.SCHEME_CONTENT)){
					Cursor image_cursor = resolver.query(original_uri, image_path, null, null, null);
					int column_index = image_cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					// Only the first row is read, since a single picked Uri matches one image.
					image_cursor.moveToFirst();
			
					path = image_cursor.getString(column_index);
					image_cursor.close();
				}else if(scheme.equals(ContentResolver.SCHEME_FILE)){
					path = original_uri.getPath();
				}else{
					Toast.makeText(this, "未知类型", Toast.LENGTH_LONG).show();
					return;
				}
								
				// Only paths that StringOperate.GetFileType classifies as "Image" are kept.
				if(StringOperate.GetFileType(path).equals("Image")){
					image_list.add(path);
					image_list_adapter.notifyDataSetChanged();
					Toast.makeText(this, "添加完成", Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(this, "文件不是图片文件", Toast.LENGTH_LONG).show();
				}
			}
		}else if(requestCode==1){
		    if (intent != null){
		       //从data中取出传送回来的数据
		    	publish_original_address_select.setText(intent.getStringExtra("result_original_address"));
		    	publish_destination_address_select.setText(intent.getStringExtra("result_destination_address"));
		    	
		    	// The address screen may return a new type. If the extra is absent it yields UNKNOWN,
		    	// which leaves the title as it was.
		    	select_type = intent.getIntExtra("select_type", AddressSelectView.UNKNOWN);
		    	if(select_type == AddressSelectView.GOODS){
					publish_view_title.setText("发布货源信息");
				}else if(select_type == AddressSelectView.VOITURE){
					publish_view_title.setText("发布运力信息");
				}
		    }
		}
	}
	
	private DialogInterface.OnClickListener dialog_click_listener = new DialogInterface.OnClickListener() {			
		@Override
		public void onClick(DialogInterface dialog, int which) {		
			// The dialog instance, not the button index alone, decides which action runs, because
			// both dialogs share this listener.
			if(add_image_dialog == dialog){
				if(which == 0){
					// The camera screen's result comes back to onActivityResult under
					// REQUEST_CAMERA_VIEW.
					Intent intent = new Intent(carriage_publish_local, CameraView.class);
					startActivityForResult(intent, ImageOperate.REQUEST_CAMERA_VIEW);
				}else if(which == 1){
					image_operate.ShowWarehouse();
				}				
			}
			
			if(affirm_delete_dialog == dialog){
				if(which == DialogInterface.BUTTON_POSITIVE){
					// The path is removed from both lists because the caller does not record which
					// list it came from. Removing it from the list that lacks it changes nothing.
					// Only the app's own recordings and shots are deleted; an album picture stays.
					if(affirm_delete_file.getPath().startsWith(Environment.getExternalStorageDirectory() + "/56Q/"))
						affirm_delete_file.delete();
					audio_list.remove(affirm_delete_file.toString());
					audio_list_adapter.notifyDataSetChanged();
					
					image_list.remove(affirm_delete_file.toString());
					image_list_adapter.notifyDataSetChanged();
				}
					
			}		
		}
	};
	
	private AdapterView.OnItemClickListener list_item_click_listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
			// The parent grid tells which list the position indexes. Audio plays in place, and
			// images open a preview screen.
			if(audio_list_view == parent){
				String audio_file_name = audio_list.get(position);
				PlayerAudio(new File(audio_file_name));
			}
			
			if(image_list_view == parent){
				// The preview receives the image as a file Uri plus a ShowType extra that marks it
				// as a picture for publishing.
				Uri image_file_uri = Uri.fromFile(new File(image_list.get(position)));		
				
				Intent intent = new Intent(carriage_publish_local,ImagePreviewView.class); 
				intent.putExtra("ShowType",ImagePreviewView.PREVIEW_PUBLISH_IMAGE);
				intent.setData(image_file_uri);
				startActivity(intent);				
				overridePendingTransition(R.anim.in_left_to_right, R.anim.out_left_to_right);
			}	
		}	
	};
	
	private AdapterView.OnItemLongClickListener item_long_click_listener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			if(image_list_view == parent){
				affirm_delete_dialog.setMessage("确认删除图片描述？");
				affirm_delete_dialog.show();
				// Setting the file after show() is harmless, because the field is read only when
				// the user presses a dialog button.
				affirm_delete_file = new File(image_list.get(position));
			}
			
			if(audio_list_view == parent){
				affirm_delete_dialog.setMessage("确认删除语音描述？");
				affirm_delete_dialog.show();
				affirm_delete_file = new File(audio_list.get(position));
			}
			// Returning true consumes the long press, so the grid does not also fire onItemClick
			// and play or preview the item.
			return true;
		}
	};
	
	private View.OnClickListener publish_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(return_button == v){
				finish();
				overridePendingTransition(R.anim.in_right_to_left, R.anim.out_right_to_left);
			}else if(image_add_button == v){
				add_image_dialog.show();
			}else if(publish_btn == v){				
				// The progress dialog stays up until a reply or a network error cancels it.
				publish_progress_dialog.show();
				UserRecord user_record = new UserRecord(carriage_publish_local);
				// Fields are key=value pairs joined by &, for example
				// request=add_carriage_info&user_id=...&info_type=2&content_text=..., with a blank
				// line (CRLF CRLF) after the last field.
				StringBuffer send_command = new StringBuffer("request=add_carriage_info");
				send_command.append("&user_id=" + user_record.ReadUserID());
				send_command.append("&user_name=" + user_record.ReadName());
				send_command.append("&info_tel=" + carriage_tel_edit.getText());
				send_command.append("&original_address=" +publish_original_address_select.getText());
				send_command.append("&destination_address=" +publish_destination_address_select.getText());
				// select_type is sent as its integer value, so info_type carries whichever type
				// was current when the button was pressed.
				send_command.append("&info_type=" +select_type);
				send_command.append("&content_text="+content_text_view.getText());
				send_command.append("\r\n\r\n");						
				tcp_socket_operation.SendTCPStringData(send_command.toString());
				
			}else if(publish_original_address_select == v){
				Intent intent = new Intent(carriage_publish_local, AddressSelectView.class);
				intent.putExtra("active", "确定");
				// Both address fields open the same screen with the current values. Only
				// address_type differs, and both addresses come
				// back under request code 1.
				intent.putExtra("select_type", AddressSelectView.PUBLISH_ADDRESS);
				intent.putExtra("address_type", AddressSelectView.ORIGINAL_ADDRESS);
				intent.putExtra("result_original_address",	publish_original_address_select.getText().toString());
				intent.putExtra("result_destination_address", publish_destination_address_select.getText().toString());
				startActivityForResult(intent,1);
				overridePendingTransition(R.anim.in_left_to_right,R.anim.out_left_to_right);
			}else if(publish_destination_address_select == v){
				Intent intent = new Intent(carriage_publish_local, AddressSelectView.class);
				intent.putExtra("active", "确定");
				intent.putExtra("select_type", AddressSelectView.PUBLISH_ADDRESS);
				intent.putExtra("address_type", AddressSelectView.DESTINATION_ADDRESS);
				intent.putExtra("result_original_address",	publish_original_address_select.getText().toString());
				intent.putExtra("result_destination_address", publish_destination_address_select.getText().toString());
				startActivityForResult(intent,1);
				overridePendingTransition(R.anim.in_left_to_right,R.anim.out_left_to_right);
			}							
		}		
	};
	
	private View.OnTouchListener publish_touch_listener = new View.OnTouchListener() {		
		@Override
		public boolean onTouch(View v, MotionEvent event) {			
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				StartRecord();	
			}else if(event.getAction() == MotionEvent.ACTION_UP){
				StopRecord(false);
			}else if(event.getAction() == MotionEvent.ACTION_CANCEL){
				StopRecord(false);
			}
			// Returning false leaves the event unconsumed, so the button still runs its own touch
			// handling, such as its pressed state.
			return false;
		}
	};

	@Override
	public void InternetTCPReturnNotify(Object tcp_operation,Object internet_return_data) {
		if(tcp_socket_operation == tcp_operation){
			String internet_return_text = (String)internet_return_data;
			// A reply counts as success only if it starts with "info add success". The id is
			// whatever follows the 29-character prefix "info add success = info_id = "; for
			// example, "info add success = info_id = 42" yields "42". A reply that starts with the
			// phrase but is shorter than the prefix makes substring throw.
			if(internet_return_text.indexOf("info add success") == 0){
				info_id = internet_return_text.substring("info add success = info_id = ".length());

				// Clearing first keeps files from an earlier publish out of this upload. Audio
				// files queue ahead of images.
				file_upload_operate.ClearUploadFileList();
				file_upload_operate.AddUploadFileList("Audio", audio_list);
				file_upload_operate.AddUploadFileList("Image", image_list);
				// With no attached files, StartUpload shows nothing and never calls UploadFinish;
				// the size check below closes the screen instead.
				file_upload_operate.StartUpload(info_id);

				Toast.makeText(this, "信息发布成功", Toast.LENGTH_LONG).show();
			}else if(internet_return_text.equals("info add defeated")){
				Toast.makeText(this, "信息发布失败",Toast.LENGTH_LONG).show();
			}else if(internet_return_text.equals("user no login")){
				Toast.makeText(this, "用户未登录，上传失败",Toast.LENGTH_LONG).show();
			}
			
			// The progress dialog closes for every reply from this socket, including text that
			// matches none of the cases above.
			publish_progress_dialog.cancel();
			
			// With nothing attached, the screen closes whether publishing succeeded or not.
			// Otherwise it stays open until UploadFinish.
			if(audio_list.size() == 0 && image_list.size() == 0){
				finish();
				overridePendingTransition(R.anim.in_right_to_left, R.anim.out_right_to_left);
			}	
		}		
	}	

	@Override
	public void ReturnTCPErrorNotify(Object tcp_operation, int err_on) {
		// Every error code is handled the same way, and the screen stays open with its content, so
		// the user can press publish again.
		publish_progress_dialog.cancel();
		Toast.makeText(this, "网络链接失败", Toast.LENGTH_LONG).show();
	}

	@Override
	public void InternetTCPUploadProgress(Object tcp_operation,int upload_progress_value) {
		
	}

	@Override
	public void InternetTCPDownloadProgress(Object tcp_operation,int upload_progress_value) {
		
	}

	@Override
	public void InternetTCPDownloadMaxProgress(Object tcp_operation,int upload_progress_value) {
		
	}

	@Override
	public void UploadFinish(int file_no) {
		finish();
		overridePendingTransition(R.anim.in_right_to_left,R.anim.out_right_to_left);
	}
}
