/*
 * Uploads a queue of files one after another over its own TCP socket, tagging each with a type and
 * binding all of them to one info id. A non-cancelable dialog shows per-file progress and the
 * overall file count. Callers clear the queue, add files, then call StartUpload with the id. Each
 * "upload success" reply advances the index and sends the next file; after the last one, the
 * dialog closes and UploadFinish receives the count. A "file upload defeated" reply resends the
 * same file, and socket errors close the dialog without notifying the caller.
 */
package carriage.operate.publish;

import InternetAccess.TCPSocketOperation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldabex.main.R;
import com.jaldabex.main.UserRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import notify.InternetTCPReturn;
import notify.UploadFinishNotify;

public class FileUploadOperate implements InternetTCPReturn {
	private UploadFinishNotify upload_finish_notify;
	private AlertDialog upload_dialog;
	private Context context;
	private View upload_dialog_view;
	private TextView upload_file_hint_view;
	private TextView upload_count_hint_view;
	private ProgressBar file_upload_progress;
	private ProgressBar upload_count_progress;
	private TCPSocketOperation tcp_socket_operation;
	private String info_id;
	/**
	 * Each entry is a map with a "file_type" key and a "file_name" key, the latter holding the
	 * full path.
	 */
	private List<Map<String, String>> upload_file_list;
	/**
	 * Index of the file being sent. After each success it also equals the number of files
	 * finished.
	 */
	private int upload_no;
	
	public FileUploadOperate(Context in_context,
			UploadFinishNotify in_upload_finish_notify) {
		context = in_context;		
		upload_dialog_view = View.inflate(in_context,R.layout.upload_dialog_layout, null);
		upload_dialog = new AlertDialog.Builder(context)
				.setTitle("文件上传")
				.setNegativeButton("取消",dialog_click_listener)
				.setView(upload_dialog_view)
				.setCancelable(false)
				.create();

		upload_file_hint_view = (TextView) upload_dialog_view
				.findViewById(R.id.upload_file_hint_view_id);
		upload_count_hint_view = (TextView) upload_dialog_view
				.findViewById(R.id.upload_count_hint_view_id);
		file_upload_progress = (ProgressBar) upload_dialog_view
				.findViewById(R.id.file_upload_progress_id);
		upload_count_progress = (ProgressBar) upload_dialog_view
				.findViewById(R.id.upload_count_progress_id);

		upload_finish_notify = in_upload_finish_notify;

		upload_file_list = new ArrayList<Map<String, String>>();
		tcp_socket_operation = new TCPSocketOperation(this, "service-host.example", TCPSocketOperation.PORT);
	}

	public void ClearUploadFileList(){
		upload_file_list.clear();
	}

	/**
	 * Appends entries in list order without checking for duplicates, so the same path added twice
	 * is uploaded twice.
	 */
	public void AddUploadFileList(String file_type,List<String> upload_file_name_list){
		for (int si = 0; si < upload_file_name_list.size(); si++) {
			Map<String, String> file_item = new HashMap<String, String>();
			file_item.put("file_type", file_type);
			file_item.put("file_name", upload_file_name_list.get(si));
			upload_file_list.add(file_item);
		}		
	}
	
	public void StartUpload(String info_id){
		this.info_id = info_id;
		upload_no = 0;
		// The count bar's maximum is the number of queued files; for example, two clips and three
		// images give 5.
		upload_count_progress.setMax(upload_file_list.size());
		upload_count_progress.setProgress(0);
		
		UploadFile();
	}
	
	private void UploadFile() {
		// An empty queue sends nothing and shows no dialog, so no reply arrives and UploadFinish
		// is never called.
		if (upload_file_list.size() > 0) {
			upload_dialog.show();

			UserRecord user_record = new UserRecord(context);
			Map<String, String> upload_item = upload_file_list.get(upload_no);
			File upload_file = new File(upload_item.get("file_name"));
			
			upload_file_hint_view.setText("正在上传：" + upload_file.getName());

			StringBuffer upload_command = new StringBuffer();
			upload_command.append("request=upload_file");
			upload_command.append("&user_id=" + user_record.ReadUserID());
			upload_command.append("&info_id=" + info_id);
			upload_command.append("&file_name=" + upload_file.getName());
			upload_command.append("&file_type=" + upload_item.get("file_type"));
			// File.length() returns 0 for a missing file, so such a file is announced with
			// file_length=0.
			upload_command.append("&file_length=" + upload_file.length());

			// The per-file bar uses the byte length as its maximum. The int cast wraps for files
			// larger than Integer.MAX_VALUE bytes.
			file_upload_progress.setMax((int) upload_file.length());
			file_upload_progress.setProgress(0);
			tcp_socket_operation.UploadFile(upload_command.toString(),upload_file);
		}
	}
	
	private DialogInterface.OnClickListener dialog_click_listener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(upload_dialog == dialog){
				if(which == DialogInterface.BUTTON_NEGATIVE){
					// The button dismisses the dialog, and this asks the socket to stop the file
					// in progress.
					tcp_socket_operation.StopUploadFile();
				}
			}		
		}		
	};

	@Override
	public void InternetTCPReturnNotify(Object tcp_operation,
			Object internet_return_data) {

		// Null replies and replies from other sockets are ignored.
		if (internet_return_data != null && tcp_operation == tcp_socket_operation) {
			String internet_return_text = (String) internet_return_data;
			if (internet_return_text.equals("upload success")) {
				upload_no++;
				upload_count_progress.setProgress(upload_no);

				// With three queued files, the third success makes upload_no 3, which equals the
				// size, so the queue ends and UploadFinish(3) is called.
				if (upload_no < upload_file_list.size()) {
					UploadFile();
				} else {
					upload_dialog.cancel();
					Toast.makeText(context, "上传完毕", Toast.LENGTH_LONG).show();
					upload_finish_notify.UploadFinish(upload_no);
				}
			} else if (internet_return_text.equals("file upload defeated")) {
				// The same index is sent again, with no limit on the number of retries.
				UploadFile();
			} else if (internet_return_text.equals("user no login")) {
				// No further file is sent after this reply, and the dialog is not closed here.
				Toast.makeText(context, "用户未登录，上传失败", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	public void ReturnTCPErrorNotify(Object tcp_operation, int err_on) {
		// Only -1 and -2 show a message; other codes close the dialog silently. UploadFinish is
		// not called, so the caller's screen stays open.
		upload_dialog.cancel();
		if (err_on == -1) {
			Toast.makeText(context, "上传失败", Toast.LENGTH_LONG).show();
		} else if (err_on == -2) {
			Toast.makeText(context, "用户停止上传", Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void InternetTCPUploadProgress(Object tcp_operation,
			int upload_progress_value) {
		// The value goes straight onto the per-file bar, whose maximum was set to the file length
		// in UploadFile.
		file_upload_progress.setProgress(upload_progress_value);
	}

	@Override
	public void InternetTCPDownloadProgress(Object tcp_operation,
			int upload_progress_value) {

	}

	@Override
	public void InternetTCPDownloadMaxProgress(Object tcp_operation,
			int upload_progress_value) {

	}

}
