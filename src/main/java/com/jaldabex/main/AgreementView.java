/*
 * Activity that shows a service agreement fetched from the server. onCreate binds the text view
 * and back button, then SetUserAgreement requests /xy.txt from the address NetworkConfig reads,
 * unless the text is already loaded. A successful reply writes the text and sets
 * download_agreement_is. A failure posts an empty message to the handler, whose null obj selects
 * the error toast. The back button finishes the activity with a slide animation.
 */
package com.jaldabex.main;

import InternetAccess.HttpConnectedCommand;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import carriage.setup.NetworkConfig;

import notify.InternetReturn;

public class AgreementView extends Activity implements InternetReturn
{
	private View user_agreement_layout;
	private TextView agreement_text ;
	private ImageButton return_entry_button;
	private HttpConnectedCommand http_read_agreement;
	private ViewFlipper  entry_layout_view_flipper;
	/**
	 * Guards SetUserAgreement against a second request. onCreate resets it to false, so every new
	 * instance fetches again.
	 */
	private boolean download_agreement_is;
	private Context context;
	
	private View.OnClickListener agreement_click_listener = new View.OnClickListener()
	{
		@Override
		public void onClick(View button)
		{
			if(return_entry_button == button)
			{
				finish();
				// Called right after finish() so that these animations replace the default exit
				// transition.
				AgreementView.this.overridePendingTransition(R.anim.in_right_to_left, R.anim.out_right_to_left);
			}
		}
	};
	
	private Handler internet_ret_handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// A message carrying a string sets the text. The empty message from ReturnErrorNotify
			// has a null obj and falls to the toast.
			if(msg.obj != null)
			{
				agreement_text.setText((String)msg.obj);
				download_agreement_is = true;
			}
			else
				ShowToastMessage("由于网络原因协议读取失败，请稍后重试。");
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The application context is shared by the request and by ShowToastMessage.
		context  = getApplicationContext();
		download_agreement_is = false;
		setContentView(R.layout.agreement_view_layout);
		agreement_text = (TextView) findViewById(R.id.usre_agreement_view_id);
		return_entry_button = (ImageButton)findViewById(R.id.return_entry_id);
		return_entry_button.setOnClickListener(agreement_click_listener);
		SetUserAgreement();
	}

	private void SetUserAgreement()
	{
		if(download_agreement_is==false)
		{
			// The server address is read from NetworkConfig on each request, not stored in this
			// class.
			NetworkConfig network_config = new NetworkConfig(context);	
			http_read_agreement = new HttpConnectedCommand(context,
						"/xy.txt", 
						this, 
						"GET");
			http_read_agreement.SendCommand(network_config.ReadServiceAddress(),
										 null,
										 null, 
										 "UTF-8", 
										 false);
			ShowToastMessage("正在读取远航服务协议，请稍侯。。。。。。");
		}
	}	
	
	public View GetAgreementLayout()
	{
		return user_agreement_layout;
	}

	@Override
	public void InternetUploadProgressMax(HttpConnectedCommand http_connected,int upload_progress_max)
	{
	}

	@Override
	public void InternetDownloadProgressMax(HttpConnectedCommand http_connected,int download_progress_max)
	{
	}

	@Override
	public void InternetUploadProgress(HttpConnectedCommand http_connected,int upload_progress_value)
	{
	}

	@Override
	public void InternetDownloadProgress(HttpConnectedCommand http_connected,int download_progress_value)
	{
	}

	@Override
	public void ReturnErrorNotify(HttpConnectedCommand http_connected,int err_on, String ret_html)
	{
		// Hands the failure to the handler as an empty message, which selects the toast branch.
		internet_ret_handler.sendEmptyMessage(0);
	}

	@Override
	public void InternetReturnNotify(HttpConnectedCommand http_connected,Object internet_return_data)
	{
		agreement_text.setText((String)internet_return_data);
		download_agreement_is = true;
	}
	
	private void ShowToastMessage(String message_text)
	{
		Toast toast = Toast.makeText(context, message_text, Toast.LENGTH_LONG);
		// Centers the toast vertically instead of using the default bottom position.
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.show();
	}
	
}
