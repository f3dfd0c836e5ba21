/*
 * Drives the login screen: it checks the typed name and password, posts a login request, and
 * handles the server's reply. A click on the login button, or a successful return from the
 * registration screen, goes through UserLogin, which shows a progress dialog and sends the request
 * through http_user_login. The reply comes back asynchronously through InternetReturnNotify or
 * ReturnErrorNotify, and both close the dialog. On a successful XML reply the account details are
 * written to UserRecord, the main screen is started and this activity finishes.
 */
package com.jaldabex.main;

import InternetAccess.HttpConnectedCommand;
import InternetAccess.UnscrambleXml;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import carriage.operate.CarriageMain;

import count.StringEncrypt;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import notify.InternetReturn;

public class UserLoginView extends Activity implements InternetReturn {
	private Button login_button;
	private Button register_button;
	private CheckBox save_password_check;
	private EditText user_name_edit;
	private EditText user_password_edit;
	private ProgressDialog login_dialog;
	private HttpConnectedCommand http_user_login;
	private String user_name;
	private String user_password;
	private String user_number;
	private String user_id;
	/**
	 * Holds the activity itself so that the anonymous click listener and ShowToast can pass it as
	 * a Context.
	 */
	private UserLoginView user_login_local;
	private UserRecord user_record;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_login_layout);
        user_record = new UserRecord(UserLoginView.this);
        // This activity is the listener, so replies arrive in InternetReturnNotify and
        // ReturnErrorNotify, which tell requests apart by comparing against this object.
        http_user_login = new HttpConnectedCommand(this, "UserLogin.aspx", this, "POST");
        
        user_login_local = this;
        
        user_name_edit = (EditText)findViewById(R.id.login_name_input_id);
        user_password_edit = (EditText)findViewById(R.id.login_password_edit_id);
        login_button = (Button)findViewById(R.id.login_btn_id);
        login_button.setOnClickListener(entry_listener);
        register_button = (Button)findViewById(R.id.register_btn_id);
        register_button.setOnClickListener(entry_listener);
        save_password_check = (CheckBox)findViewById(R.id.save_password_id);
        // The flag reads false on a fresh record file because its slot is still empty, so the box
        // starts unchecked and the password field stays blank.
        save_password_check.setChecked(user_record.IsShowPassword());
        
        login_dialog = new ProgressDialog(UserLoginView.this);
        login_dialog.setMessage("正在登陆，请稍后...");
        
        user_name_edit.setText(user_record.ReadName());
        if (user_record.IsShowPassword())
        	user_password_edit.setText(user_record.ReadPassWord());
    }
    
    private View.OnClickListener entry_listener = new View.OnClickListener(){   	
    	
    	@Override
    	public void onClick(View button) {
			// The listener is shared by both buttons and identifies the clicked one by reference.
			if(login_button == button)
			{
				user_name = user_name_edit.getText().toString();
				user_password = user_password_edit.getText().toString();
				UserLogin(user_name, user_password, save_password_check.isChecked(), true);
			}
			else if(register_button == button){	
				Intent intent = new Intent(user_login_local,UserRegisterView.class);
				// The registration screen's result is handled in onActivityResult, which logs in
				// straight away with the name and password it returns.
				startActivityForResult(intent, 0);
				overridePendingTransition(R.anim.in_left_to_right,R.anim.out_left_to_right);}
		}
		
	};
	
	private void UserLogin( String in_user_name, String in_user_password, boolean in_save_pass, boolean show_login_dialog)
	{
		StringEncrypt md5_encrypt = new StringEncrypt();
		try {
			// Empty fields only produce a toast, and no request is sent.
			if(in_user_name.length() <= 0)
			{
				ShowToast("请输入用户名。");
			}
			else if(in_user_password.length() <= 0)
			{
				ShowToast("请输入密码。");
			}
			else
			{
				// The name is URL-encoded and the password is sent only as GetMd5Code's output, so
				// a name such as "a b" goes out as "user_name=a+b".
				String login_command = "request=login"+"&user_name="+URLEncoder.encode(in_user_name,"UTF-8")+"&user_password="+md5_encrypt.GetMd5Code(in_user_password, false);
				// These are kept because InternetReturnNotify saves user_name and user_password to
				// the record when the reply arrives.
				this.user_name = in_user_name;
				this.user_password = in_user_password;
				if(show_login_dialog)
					login_dialog.show();
				http_user_login.SendCommand("server.example", null, login_command.getBytes(),"UTF-8",false);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	private void ShowToast(String msg_text)
	{
		Toast toast = Toast.makeText(user_login_local, msg_text, Toast.LENGTH_SHORT);
		toast.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled registration, or one that returns no data, leaves the screen as it is.
		if (data == null || resultCode != RESULT_OK)
		{
		} 
		else
		{
			user_name = data.getStringExtra("user_name");
			user_password = data.getStringExtra("user_password");
			UserLogin(user_name, user_password, save_password_check.isChecked(), true);
		}
	}

	@Override
	public void InternetReturnNotify(HttpConnectedCommand http_connected,
			Object internet_return_data) {
		// The cast assumes the command always delivers its reply as a String.
		String read_str = (String)internet_return_data;
		if(http_user_login == http_connected)
		{	// 对登陆时的数据处理
			login_dialog.cancel();
			// An index of 0 means the reply starts with this text, and that check runs before the
			// XML check.
			if(read_str.indexOf("password error") == 0)
				ShowToast("用户名或密码错误");
			else if(read_str.indexOf("<root>") >= 0){
				UnscrambleXml unscramble_xml = new UnscrambleXml();
				List<Map<String, String>> login_list = new ArrayList<Map<String, String>>();
				// Only the first parsed "login" entry is used, so the code assumes the XML holds
				// at least one.
				unscramble_xml.ReadXmlFile(read_str, "login", login_list);
				user_id = login_list.get(0).get("UserID");
				String parent_user_id = login_list.get(0).get("ParentID");
				String true_name = login_list.get(0).get("TrueName");
				String site_name = login_list.get(0).get("SiteName");
				String pre_fix = login_list.get(0).get("Prefix");
				String company_name = login_list.get(0).get("CompanyName");
				String login_status = login_list.get(0).get("LoginStatus");
				user_record.SaveUserID(user_id);
				user_record.SaveUserName(user_name);
				user_record.SaveTrueName(true_name);
				user_record.SaveParentID(parent_user_id);
				user_record.SaveSiteName(site_name);
				user_record.SavePrefix(pre_fix);
				user_record.SaveCompanyName(company_name);
				// This stores the plain password from user_password, and GetSessionID later hashes
				// it to build the session id.
				user_record.SavePassWord(user_password);
				user_record.SaveShowPassword(save_password_check.isChecked());
				user_record.SaveUserLoginRecord(true);
				Intent intent = new Intent(this, CarriageMain.class);
				// The main screen is started before finish() so that the login screen leaves the
				// back stack while the app stays open.
				startActivityForResult(intent, 0);
				overridePendingTransition(R.anim.in_left_to_right,R.anim.out_left_to_right);
				// Only the exact status "login success" gets the first toast, and every other
				// status gets the second.
				if(login_status.equals("login success"))
					ShowToast("用户登录成功");
				else
					ShowToast("用户已成功");
				finish();
			}
			else if(read_str.equals("No UserName"))
				ShowToast("该用户名不存在。");
			else if(read_str.equals("User PassWord Error"))
				ShowToast("密码错误，请重新输入。");
		}
	}
	

	@Override
	public void ReturnErrorNotify(HttpConnectedCommand http_connected,
			int err_on, String ret_html) {
		login_dialog.cancel();
		// Only error code -3 shows a toast, and every other code closes the dialog silently.
		if(err_on == -3)
			Toast.makeText(user_login_local, "服务器错误，请稍后重试",Toast.LENGTH_LONG).show();
		try {
			File err_file_directory = Environment.getExternalStorageDirectory();
			File err_html_file = new File(err_file_directory.toString() + "/err.html");
			// The server's error page overwrites err.html in external storage on every failure.
			DataOutputStream err_file = new DataOutputStream(new FileOutputStream(err_html_file));
			try {
				if(ret_html != null)
					err_file.writeUTF(ret_html);
			} finally {
				err_file.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Progress callbacks are left empty because this screen shows only an indeterminate dialog.
	 */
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
}
