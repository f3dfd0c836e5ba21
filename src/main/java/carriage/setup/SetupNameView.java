/*
 * Edits the user's personal name and reports it to the server. onCreate fills the text field from
 * the "personage_name" extra. The finish button saves the name in UserRecord and posts an
 * AlterTrueName request to the host stored in NetworkConfig. In InternetReturnNotify, only the
 * exact success string closes the screen with the new name as its result; any other reply shows a
 * toast and keeps the screen open. The return button closes the screen as cancelled.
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
import android.widget.TextView;
import android.widget.Toast;

import com.jaldabex.main.R;
import com.jaldabex.main.UserRecord;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import notify.InternetReturn;

public class SetupNameView extends Activity implements InternetReturn
{	
	private Context context;
	private String setup_info_type;
	private String personage_name;
	private UserRecord user_record;
	private Button finish_button;
	
	private ImageButton return_button;
	private TextView setup_user_info_title_text;
	private EditText name_edit_view;

	private HttpConnectedCommand http_name_alter_command;
	
	private View.OnClickListener setup_name_view_click_listener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			// Built on every click. Its constructor creates the config file with the default host
			// if the file is missing, so ReadServiceAddress reads from an existing file unless
			// creation failed.
			NetworkConfig network_config = new NetworkConfig( context );

			if( finish_button == v )
			{
				String personage_name = name_edit_view.getText( ).toString( );
				
				// Saved locally before the request is sent, so the new name stays in UserRecord
				// even if the server rejects it or the request fails.
				user_record.SavePersonageName( personage_name );				
				
				String user_id = user_record.ReadUserID( );
				String user_name = user_record.ReadName( );
				
				try
				{
					// Form body for the POST. The user name and the new name are URL-encoded as
					// UTF-8 so spaces, & and = can't break the field list, while user_id is
					// inserted exactly as read.
					String alter_name = "request=AlterTrueName&user_id=" + user_id + "&user_name=" + URLEncoder.encode( user_name, "UTF-8" ) + "&true_name=" + URLEncoder.encode( personage_name, "UTF-8" );
					
					http_name_alter_command.SendCommand( network_config.ReadServiceAddress( ), 
														 null, 
														 alter_name.getBytes( ), 
														 "UTF-8", 
														 false );
				} 
				catch( UnsupportedEncodingException e )
				{
					e.printStackTrace( );
				}
				
			}
			
			if( return_button == v )
			{
				ResultMainActivity( true );
			}			
		}		
	};	
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) 
	{
		super.onCreate( savedInstanceState );
		
		context = getApplicationContext( );
		user_record = new UserRecord( context );

		setup_info_type = getIntent( ).getStringExtra( "InfoType" );
		
		http_name_alter_command = new HttpConnectedCommand( context, "UserLogin.aspx", this, "POST" );
		
		personage_name = getIntent( ).getStringExtra( "personage_name" );
	
		setContentView( R.layout.setup_user_info_view_layout );
		
		setup_user_info_title_text = ( TextView )findViewById( R.id.stup_user_info_title_text_id );
		
		return_button = ( ImageButton )findViewById( R.id.return_carriage_main_btn_id );
		
		finish_button = ( Button )findViewById( R.id.finish_btn_id );
		
		name_edit_view = ( EditText )findViewById( R.id.name_edit_view_id );
		
		return_button.setOnClickListener( setup_name_view_click_listener );
		
		finish_button.setOnClickListener( setup_name_view_click_listener );
		
		name_edit_view.setText( personage_name );
		
	}

	/**
	 * break_mode true means cancelled: the result is RESULT_CANCELED with only break_true set.
	 * false returns RESULT_FIRST_USER plus the name read from the field at this moment, which is
	 * whatever text is on screen when the reply arrives.
	 */
	private void ResultMainActivity( boolean break_mode )
	{
		Intent intent = new Intent( );
		
		intent.putExtra( "break_true", break_mode );
		
		if( false == break_mode )
		{
			String name_str = name_edit_view.getText( ).toString( );
		
			intent.putExtra( "personage_name", name_str );
			setResult( Activity.RESULT_FIRST_USER, intent );
		}
		else
		{
			setResult( Activity.RESULT_CANCELED, intent );
		}
		
		finish( );
		overridePendingTransition( R.anim.in_right_to_left,
				   				   R.anim.out_right_to_left );
	}
	
	@Override
	public boolean onKeyUp( int keyCode,KeyEvent event) 
	{
		boolean ret = super.onKeyUp( keyCode,event );
		overridePendingTransition( R.anim.in_right_to_left,
								   R.anim.out_right_to_left );
		return ret;
	}

	@Override
	public void InternetReturnNotify(HttpConnectedCommand http_connected,Object internet_return_data) 
	{
		if( http_name_alter_command == http_connected )
		{
			String return_string = ( String )internet_return_data;
			
			// Only this exact reply counts as success. Any other text, even with added whitespace,
			// shows the failure toast.
			if( return_string.equals( "Alter TrueName Success" ) )
			{
				ResultMainActivity( false );
			}
			else
			{
				Toast.makeText( context, "客户名称修改失败", Toast.LENGTH_SHORT ).show( );
			}
		}
	}

	@Override
	public void ReturnErrorNotify(HttpConnectedCommand http_connected,int err_on, String ret_html) 
	{
		// Codes -1, -2, -3 and -5 each show their own toast. Any other code is ignored and the
		// screen stays as it is.
		if( -1 == err_on )
		{
			Toast.makeText( context, "网络链接失败，是否重新搜索", Toast.LENGTH_SHORT ).show( );
		}
		
		if( -2 == err_on )
		{
			Toast.makeText( context, "网络链接超时，是否重新搜索", Toast.LENGTH_SHORT ).show( );
		}
		else if( -3 == err_on )
		{
			Toast.makeText( context, "服务器错误，请稍后重试", Toast.LENGTH_SHORT ).show( );
		}

		if( -5 == err_on )
		{
			Toast.makeText( context, "参数错误。", Toast.LENGTH_SHORT ).show( );
		}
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
}
