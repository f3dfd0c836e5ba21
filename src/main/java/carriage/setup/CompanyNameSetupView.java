/*
 * Lets the user edit the company name and save it to the server. onCreate fills the text field
 * from the "company_name" extra. The finish button stores the name locally and posts an
 * AlterCompanyName request; only the exact success reply closes the screen, returning the edited
 * name with RESULT_FIRST_USER. The return button closes with RESULT_CANCELED, and failures are
 * reported by toast.
 */
package carriage.setup;

import InternetAccess.HttpConnectedCommand;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.jaldabex.main.R;
import com.jaldabex.main.UserRecord;

import java.net.URLEncoder;

import notify.InternetReturn;

public class CompanyNameSetupView extends Activity implements InternetReturn{
	private Context context;
	private EditText company_name_edit_view;
	private ImageButton return_button;
	private Button finish_button;
	private HttpConnectedCommand http_company_name_command;
	/**
	 * Holds the value received from the caller, used only to prefill the edit field.
	 */
	private String company_name;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.company_name_setup_layout);
       context  = getApplicationContext();
       // Uses the same endpoint and method as the settings screen; this activity receives the
       // replies.
       http_company_name_command = new HttpConnectedCommand(context,"UserLogin.aspx",this,"POST");
       Intent intent = this.getIntent();
       // This is null when the caller had no name yet; setText then shows an empty field.
       company_name = intent.getStringExtra("company_name");
       
       return_button = (ImageButton)findViewById(R.id.return_carriage_main_btn_id);
       finish_button = (Button)findViewById(R.id.finish_btn_id);
       company_name_edit_view = (EditText)findViewById(R.id.company_name_edit_view_id);
       return_button.setOnClickListener(setup_company_name_view_click_listener);
       finish_button.setOnClickListener(setup_company_name_view_click_listener);
       company_name_edit_view.setText(company_name);
	  }
	/**
	 * The listener is assigned at construction, so it already exists when onCreate registers it on
	 * the buttons.
	 */
	private View.OnClickListener setup_company_name_view_click_listener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(finish_button == v)
			{
				String company_name = company_name_edit_view.getText().toString();
				NetworkConfig network_config = new NetworkConfig(context);
			  	UserRecord user_record = new UserRecord(context);
			  	// The name is saved to UserRecord before the request is sent, whatever the server
			  	// later replies.
			  	user_record.SaveCompanyName(company_name);
			  	String user_id = user_record.ReadUserID();
			  	String user_name = user_record.ReadName();
			  	// The name fields use the one-argument encode, which applies the platform default
			  	// charset; the user id is appended as read.
			  	String alter_company_name = "request=AlterCompanyName&user_id="+ user_id +"&user_name="+URLEncoder.encode(user_name)+"&company_name="+URLEncoder.encode(company_name);
			  	http_company_name_command.SendCommand(network_config.ReadServiceAddress(),null,alter_company_name.getBytes(), "UTF-8",false);
			}
			if(return_button == v)
			{
				// Backing out returns RESULT_CANCELED, so the caller leaves its row unchanged.
				ResultMainActivity(true);
			}
		}
	};
	
	private void ResultMainActivity(boolean break_mode)
	{
		Intent intent = new Intent();
		intent.putExtra("break_true", break_mode);
		// RESULT_FIRST_USER carries the edited name; RESULT_CANCELED means the user backed out. The "break_true"
		// extra says which one applies.
		if(break_mode == false)
		{
			String company_name_str = company_name_edit_view.getText().toString();
			intent.putExtra("company_name", company_name_str);
			CompanyNameSetupView.this.setResult(RESULT_FIRST_USER, intent);
		}
		else
		{
			CompanyNameSetupView.this.setResult(RESULT_CANCELED, intent);
		}
		// Called after setResult, so the caller sees the result set above.
		CompanyNameSetupView.this.finish();
		CompanyNameSetupView.this.overridePendingTransition(R.anim.in_right_to_left,R.anim.out_right_to_left);
	}
	
	@Override
	public boolean onKeyUp(int keyCode,KeyEvent event){        	
		// super.onKeyUp runs the platform's back handling, and for BACK only the exit animation is
		// replaced afterwards.
		boolean ret_key = super.onKeyUp(keyCode, event);   
		//用户按下BACK回到主界面
		if (keyCode== KeyEvent.KEYCODE_BACK)
		{   
			CompanyNameSetupView.this.overridePendingTransition(R.anim.in_right_to_left,R.anim.out_right_to_left);
		}   
		return ret_key;
	}
	
	@Override
	public void InternetReturnNotify(HttpConnectedCommand http_connected,
			Object internet_return_data) {
		String internet_return_text = (String)internet_return_data;
		// Only this exact text counts as success; any other reply keeps the screen open and shows
		// the failure toast.
		if(internet_return_text.equals("Alter CompanyName success"))
		{
			ResultMainActivity(false);
		}
		else
		{
			Toast.makeText(context, "公司名称修改失败", Toast.LENGTH_SHORT).show();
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
	public void InternetUploadProgress(HttpConnectedCommand http_connected,
			int upload_progress_value) {
		
	}
	@Override
	public void InternetDownloadProgress(HttpConnectedCommand http_connected,
			int download_progress_value) {
		
	}
	@Override
	public void ReturnErrorNotify(HttpConnectedCommand http_connected, int err_on,
			String ret_html) {
		// Each known code shows one toast; codes other than -1, -2, -3 and -5 show nothing.
		if(err_on == -1)	//网络连接错误，无法连接到网络。
		{
			Toast.makeText(context, "网络链接失败，是否重新搜索", Toast.LENGTH_SHORT).show();
		}
		
		if(err_on == -2)
		{
			Toast.makeText(context, "网络链接超时，是否重新搜索", Toast.LENGTH_SHORT).show();
		}
		else if(err_on == -3)
		{
			Toast.makeText(context, "服务器错误，请稍后重试", Toast.LENGTH_SHORT).show();
		}
		
		if(err_on == -5)
		{
			Toast.makeText(context, "参数错误。", Toast.LENGTH_SHORT).show();
		}
		
	}
	

}
