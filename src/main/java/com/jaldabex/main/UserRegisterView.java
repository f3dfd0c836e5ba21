/*
 * Runs the sign-up screen: onCreate binds the layout's fields and attaches three listeners, and
 * the register button is enabled or disabled to follow the agreement checkbox. UserRegister checks
 * the inputs, shows the progress dialog and posts a form body through http_user_register. The
 * reply comes back asynchronously through InternetReturnNotify or ReturnErrorNotify, and both
 * always close the dialog. On success the typed name and password are handed back to the calling
 * activity as the result. The listeners and both callbacks read the same widget fields, so they
 * all depend on onCreate having run first.
 */
package com.jaldabex.main;

import InternetAccess.HttpConnectedCommand;
import InternetAccess.UnscrambleXml;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import carriage.setup.NetworkConfig;

import count.StringEncrypt;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import notify.InternetReturn;

public class UserRegisterView extends Activity implements InternetReturn {
	
	/**
	 * Holds the application context, used for toasts and NetworkConfig; the progress dialog is
	 * built with the activity itself instead.
	 */
	private Context context;
	
	private ProgressDialog register_dialog;
	
	private ImageButton return_entry_button;
	private Button user_register_button;
	
	private Spinner register_type_edit;
	private EditText user_name_edit;
	private EditText user_password_edit;
	private EditText user_rep_password_edit;
	private EditText phone_number_edit;
	private EditText true_name_edit;
	private CheckBox user_agree_check;
	private TextView read_agreement;
	
	
	private UnscrambleXml unscramble_xml;
	private StringEncrypt md5_encrypt;
	/**
	 * The single command object for register requests; InternetReturnNotify compares replies
	 * against this reference by identity.
	 */
	private HttpConnectedCommand http_user_register;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		unscramble_xml = new UnscrambleXml();
		
		setContentView(R.layout.user_register_layout);
		register_dialog = new ProgressDialog(this);
		register_dialog.setTitle("用户注册");
		register_dialog.setMessage("正在注册，请稍后。。。");
		
		md5_encrypt = new StringEncrypt();
		// Passing this as the listener routes the server reply and network errors back to the
		// callbacks below.
		http_user_register = new HttpConnectedCommand(context, "UserLogin.aspx", this, "POST");
		
		register_type_edit = (Spinner)findViewById(R.id.register_type_edit_id);
		
		return_entry_button = (ImageButton)findViewById(R.id.return_entry_id);
		return_entry_button.setOnClickListener(register_click_listener);
		
		user_register_button = (Button)findViewById(R.id.user_register_btn_id);
		user_register_button.setOnClickListener(register_click_listener);
		
		user_name_edit = (EditText)findViewById(R.id.edit_register_name_id);
		user_password_edit = (EditText)findViewById(R.id.edit_register_password_id);
		user_rep_password_edit = (EditText)findViewById(R.id.edit_repeat_register_password_id);
		phone_number_edit = (EditText)findViewById(R.id.edit_input_phone_number_id);
		true_name_edit = (EditText)findViewById(R.id.edit_true_name_id);
		
		user_agree_check = (CheckBox)findViewById(R.id.user_notify_check_id);
		user_agree_check.setOnCheckedChangeListener(check_listener);
		
		read_agreement = (TextView)findViewById(R.id.read_user_agreement_view_id);
		read_agreement.setOnTouchListener(touch_listener);
		
	}
	

	/**
	 * Shared by the back and register buttons and told apart by reference comparison with the
	 * clicked view.
	 */
	private View.OnClickListener register_click_listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			if(return_entry_button == v){
				finish();
				// Called right after finish() so the exit uses the slide animation instead of the
				// default one.
				UserRegisterView.this.overridePendingTransition(R.anim.in_right_to_left, R.anim.out_right_to_left);
			}
			
			if(user_register_button == v){
				UserRegister(user_name_edit.getText().toString(),
						user_password_edit.getText().toString(),
						user_rep_password_edit.getText().toString(),
						phone_number_edit.getText().toString(),
						true_name_edit.getText().toString());
			}
			
		}
	};
	
	
	private View.OnTouchListener touch_listener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			// Returning true on ACTION_DOWN makes Android deliver the rest of the gesture,
			// including ACTION_UP, to this listener; returning false there would mean the
			// agreement screen never opens.
			if(read_agreement == v){
				
				int touch_action = event.getAction();
				
				if(MotionEvent.ACTION_UP == touch_action){
					read_agreement.setTextColor(0xff0000FF);
	        	
		        	Intent intent = new Intent(UserRegisterView.this, AgreementView.class);
					
		        	// Request code 0; this class does not override onActivityResult, so any result
		        	// from AgreementView is not handled here.
		        	UserRegisterView.this.startActivityForResult(intent, 0);
					UserRegisterView.this.overridePendingTransition(R.anim.in_left_to_right, R.anim.out_left_to_right);
				}
				
				if(touch_action == MotionEvent.ACTION_DOWN){
					read_agreement.setTextColor(0xffff0000);
					return true;
				}
			}
			
			return false;
		}
	};
	
	private CompoundButton.OnCheckedChangeListener check_listener = new CheckBox.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
			// Ties the register button to the checkbox, so registration can only be sent after the
			// box is ticked.
			if(user_agree_check == buttonView)
				user_register_button.setEnabled(isChecked);
			
		}
	};
	
	
	/**
	 * Validates in a fixed order and shows only the first failure: empty name, empty password,
	 * mismatched repeat, empty phone, empty real name. For example, an empty name with a
	 * mismatched repeat password only reports the name.
	 */
	private void UserRegister(String user_name, String user_password, String user_rep_password, String phone_number, String true_name){
		
		try{
			
			int group = 0;
			
			if(user_name.length() < 1){
				Toast.makeText(context, "用户名不能为空", Toast.LENGTH_LONG).show();
			}
			else if(user_password.length() < 1){
				Toast.makeText(context, "用户密码不能为空", Toast.LENGTH_LONG).show();
			}
			else if(!user_password.equals(user_rep_password)){
				Toast.makeText(context, "用户设置密码不一致", Toast.LENGTH_LONG).show();
			}
			else if(phone_number.length() < 1){
				Toast.makeText(context, "绑定手机号不能为空", Toast.LENGTH_LONG).show();
			}
			else if(true_name.length() < 1){
				Toast.makeText(context, "姓名不能为空", Toast.LENGTH_LONG).show();
			}
			else{
				
				// The dialog stays up until one of the two network callbacks cancels it.
				register_dialog.show();
				
				int select_position = register_type_edit.getSelectedItemPosition();
				
				// Spinner positions 0, 1 and 2 map to the group codes sent to the server; any
				// other position leaves group at 0.
				if(select_position == 0){
					group = 12;
				}
				else if(select_position == 1){
					group = 17;
				}
				else if(select_position == 2){
					group = 20;
				}
				
				NetworkConfig network_config = new NetworkConfig(context);
				
				// Text fields are URL-encoded as UTF-8, but the password goes as its lowercase MD5
				// hex digest, which needs no escaping.
				String user_register = "request=register&user_name="+URLEncoder.encode(user_name, "UTF-8")
						+"&"+"user_password="+md5_encrypt.GetMd5Code(user_password, false)						
						+"&"+"phone_number="+URLEncoder.encode(phone_number, "UTF-8") 
						+"&"+"true_name="+URLEncoder.encode(true_name, "UTF-8")
						+"&"+"group="+group;
				
				http_user_register.SendCommand("r.service.example", null, user_register.getBytes(), "UTF-8", false);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
	}	


	@Override
	public void InternetReturnNotify(HttpConnectedCommand http_connected,
			Object internet_return_data) {
		
		String internet_return_text = (String)internet_return_data;
		try {
			
			if(http_user_register == http_connected){
				
				// Success requires the exact reply text, while the duplicate-name case below
				// matches a substring anywhere in the reply.
				if(internet_return_text.equals("User Success")){
					
					NetworkConfig network_config = new NetworkConfig(context);
					
					String user_login = "request=login&user_name=" + URLEncoder.encode(user_name_edit.getText().toString(), "UTF-8")
							+"&user_password=" + md5_encrypt.GetMd5Code(user_password_edit.getText().toString(), false);
					
					register_dialog.cancel();
					Toast.makeText(context, "用户注册成功。准备登陆。", Toast.LENGTH_LONG).show();
					
					Intent intent = new Intent();  
					             
					// These are the plain-text field values, not the hash, so the caller can log
					// in with them directly.
					intent.putExtra("user_name", user_name_edit.getText().toString());
					intent.putExtra("user_password", user_password_edit.getText().toString());
	             
					// The result must be set before finish() so the caller receives RESULT_OK
					// together with the credentials.
					setResult(RESULT_OK, intent);

					UserRegisterView.this.finish();
					UserRegisterView.this.overridePendingTransition(R.anim.in_right_to_left, R.anim.out_right_to_left);
				}
				else if(internet_return_text.indexOf("UserName exist") >= 0){
					Toast.makeText(context, "用户名:"+user_name_edit.getText()+"已存在，请重新注册", Toast.LENGTH_LONG).show();
					register_dialog.cancel();
				}
				else{
					register_dialog.cancel();
					Toast.makeText(context, "用户注册失败，请稍后再试", Toast.LENGTH_LONG).show();
				}
			}
			
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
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
	public void InternetUploadProgress(HttpConnectedCommand http_connected, int upload_progress_value) {
		
	}


	@Override
	public void InternetDownloadProgress(HttpConnectedCommand http_connected, int download_progress_value) {
	}


	@Override
	public void ReturnErrorNotify(HttpConnectedCommand http_connected,
			int err_on, String ret_html) {

		// Covers all transport failures with one generic message; err_on and ret_html are not
		// inspected.
		register_dialog.cancel();
		
		Toast.makeText(context, "网络发送错误，请稍后再试", Toast.LENGTH_LONG).show();
		
	}

	
}
