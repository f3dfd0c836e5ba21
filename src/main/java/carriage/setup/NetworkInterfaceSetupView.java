/*
 * Lets the user pick which service host the app talks to. On create it fetches a newline-separated
 * host list with an HTTP GET. When the reply arrives in InternetReturnNotify, the list is rebuilt
 * and the row equal to the host stored in NetworkConfig is shown checked. Tapping a row moves the
 * check mark there and saves that host at SERVICE_HOST_POSITION, so later reads of the host see
 * the new choice. service_host_list backs the adapter, so it is changed in place and each change
 * is followed by notifyDataSetChanged.
 */
package carriage.setup;

import InternetAccess.HttpConnectedCommand;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.jaldabex.main.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import notify.InternetReturn;

public class NetworkInterfaceSetupView extends Activity implements InternetReturn
{	
	private NetworkConfig network_config;
	
	private Context context;
	private ImageButton return_carriage_main_btn;
	
	private RadioButton network_server_address_check;
	private RadioButton cloud_server_address_check;
	private RadioButton local_server_address_one_check;
	private RadioButton local_server_address_two_check;
	private RadioButton local_user_server_address_check;
	
	private TextView criterion_web_address_text;
	
	private ListView service_list_view;
	/**
	 * Each row is a map keyed by "serivce_host" and "serivce_check", exactly the strings given to
	 * the SimpleAdapter. A key typed differently here would leave that column blank.
	 */
	private List<HashMap<String, Object>> service_host_list;
	
	private SimpleAdapter service_host_adapter;
	
	private HttpConnectedCommand http_read_service_list;
		
	private View.OnClickListener network_interface_click_listener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) {
			
			if( v == return_carriage_main_btn )
			{
				finish( );
				overridePendingTransition( R.anim.in_right_to_left, R.anim.out_right_to_left );
			}
		}		
	};	
	
	/**
	 * Hosts are read back from service_host_list rather than from the clicked view, so the saved
	 * string is exactly the trimmed line from the download. Example: clicking row 2 of three rows
	 * checks row 2, unchecks rows 0 and 1, and stores row 2's host.
	 */
	private AdapterView.OnItemClickListener item_click_listener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) 
		{
			if( service_list_view == parent )
			{
				String[] service_host_item = new String[ service_host_list.size( ) ];
				
				for( int si = 0 ; si < service_host_list.size( ) ; si ++ )
				{
					service_host_item[ si ] = ( String )service_host_list.get( si ).get( "serivce_host" );
				}
				
				SetServiceHostList( service_host_item, position );	
				
				network_config.SaveNetworkDataString( NetworkConfig.SERVICE_HOST_POSITION, service_host_item[ position ] );
			}
		}
	};
	
	private CompoundButton.OnCheckedChangeListener network_interface_checked_change_listener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
		{
			if( network_server_address_check == buttonView && true == isChecked )
			{
				network_config.SaveNetworkDataByte( NetworkConfig.NETWORK_SELECT_STATUS, ( byte )0  );
			}
			
			if( cloud_server_address_check == buttonView && true == isChecked )
			{
				network_config.SaveNetworkDataByte( NetworkConfig.NETWORK_SELECT_STATUS, ( byte )1  );
			}
			
			if( local_server_address_one_check == buttonView && true == isChecked )
			{
				network_config.SaveNetworkDataByte( NetworkConfig.LOCAL_NETWORK_SELECT_STATUS, ( byte )0  );
			}
			
			if( local_server_address_two_check == buttonView && true == isChecked )
			{
				network_config.SaveNetworkDataByte( NetworkConfig.LOCAL_NETWORK_SELECT_STATUS, ( byte )1  );
			}
			
			if( local_user_server_address_check == buttonView && true == isChecked )
			{
				network_config.SaveNetworkDataByte( NetworkConfig.LOCAL_NETWORK_SELECT_STATUS, ( byte )2  );
			}
		}
	};
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		context = getApplicationContext( );
		
		setContentView( R.layout.network_interface_setup_layout );
		
		// The adapter is bound to this list instance, so later code must change it in place rather
		// than assign a new list.
		service_host_list = new ArrayList<HashMap<String, Object>>( );
		
		service_host_adapter = new SimpleAdapter( this, 
												  service_host_list, 
												  R.layout.serivce_list_item_layout, 
												  new String[]{ "serivce_host", "serivce_check" }, 
												  new int[]{ R.id.serivce_host_view_id, R.id.serivce_host_check_id });
		
		network_config = new NetworkConfig( context );
		
		return_carriage_main_btn = ( ImageButton )findViewById( R.id.return_carriage_main_btn_id );
		return_carriage_main_btn.setOnClickListener( network_interface_click_listener );
		
		service_list_view = ( ListView )findViewById( R.id.serivce_list_view_id );
		service_list_view.setAdapter( service_host_adapter );
		service_list_view.setOnItemClickListener( item_click_listener );
		
		// downloads the list of available service hosts
		http_read_service_list = new HttpConnectedCommand( context, "SerivceList.txt", this, "GET" );
		
		// Runs last, after the list view, adapter and NetworkConfig exist, because the reply
		// handler uses all three.
		InitNetworkItemSetup( );
	}
	
	private void InitNetworkItemSetup( )
	{
		http_read_service_list.SendCommand( "www.freight-portal.example", null, null, "UTF-8", false );
	}
	
    /**
     * Replaces every row with a fresh map that keeps the host text. Only index select_item_on gets
     * the checked drawable, so an index outside the list leaves every row unchecked.
     */
    private void SetServiceHostList( String[] service_name, int select_item_on )
    {
        for( int si = 0 ; si < service_host_list.size( ) ; si ++ )
        {
			String service_host = ( String )service_host_list.get( si ).get( "serivce_host" );
        	
        	HashMap<String, Object> sitem = new HashMap<String, Object>( );
        	
        	sitem.put( "serivce_host", service_host );
        	
        	if( si == select_item_on )
        	{
        		sitem.put( "serivce_check", R.drawable.checkbox_checked );
        	}
        	else
        	{
        		sitem.put( "serivce_check", R.drawable.checkbox_normal );
        	}
        	
        	service_host_list.set( si , sitem );
        }
        
        service_host_adapter.notifyDataSetChanged( );
    }

	@Override
	public boolean onKeyUp( int keyCode,KeyEvent event )
	{
		// super handles Back first, which finishes the activity. The slide is set only for Back,
		// so other keys leave the exit animation unchanged.
		boolean ret_bool = super.onKeyUp( keyCode,event ); 
		
		if( KeyEvent.KEYCODE_BACK == keyCode )
		{
			overridePendingTransition( R.anim.in_right_to_left, R.anim.out_right_to_left );
		}
		
		return ret_bool;
	}

	@Override
	public void InternetReturnNotify(HttpConnectedCommand http_connected,Object internet_return_data)
	{
		if( http_read_service_list == http_connected )
		{
			// Splitting on \n and then trimming each line also removes a trailing \r, so CRLF
			// replies still match. split drops trailing empty strings, but an empty reply still
			// produces one blank row. Example: "hostA\r\nhostB\n" gives rows "hostA" and "hostB".
			String service_list_str[] = ( ( String )internet_return_data ).split( "\n" );
			
			service_host_list.clear( );
			
 			// Read once before the loop. Every row equal to it gets the checked drawable, so
 			// duplicate lines of the stored host are all checked, and a reply that lacks it shows
 			// no check at all.
 			String service_address = network_config.ReadNetworkDataString( NetworkConfig.SERVICE_HOST_POSITION );
			
			for( int si = 0 ; si < service_list_str.length ; si ++ )
			{
				service_list_str[ si ] = service_list_str[ si ].trim( );
				
				HashMap<String, Object> service_item = new HashMap<String, Object>( );
				
				service_item.put( "serivce_host", service_list_str[ si ] );
				
				if( service_list_str[ si ].equals( service_address ) )
				{
					service_item.put( "serivce_check", R.drawable.checkbox_checked );
				}
				else
				{
					service_item.put( "serivce_check", R.drawable.checkbox_normal );
				}
				
				
				service_host_list.add( service_item );
			}
			
			service_host_adapter.notifyDataSetChanged( );
		}
	}

	/**
	 * Nothing happens on failure, so the list keeps its previous rows, and it is still empty if no
	 * reply has arrived yet.
	 */
	@Override
	public void ReturnErrorNotify(HttpConnectedCommand http_connected,int err_on, String ret_html)
	{
		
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
