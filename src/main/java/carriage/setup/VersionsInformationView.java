/*
 * Shows the installed version name and lets the user start a version check through VersionsUpdate.
 * The update button calls DetectionVersionsInformation(true). Leaving through the return button or
 * a key release plays the same right-to-left slide.
 */
package carriage.setup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jaldabex.main.R;

public class VersionsInformationView extends Activity 
{
	private Context context;
	private ImageButton return_carriage_main_btn;
	private TextView versions_information_view;
	private Button update_versions_btn;
	
	private VersionsUpdate versions_update;
	
	private View.OnClickListener versions_information_listener = new View.OnClickListener()
    {	
		@Override
		public void onClick(View v) 
		{
			if( return_carriage_main_btn == v )
			{
				ResultMainActivity( true );
			}
			
			if( update_versions_btn == v )
			{
				versions_update.DetectionVersionsInformation( true );
			}
		}    	
    };	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate( savedInstanceState );
		context = getApplicationContext( );
		setContentView( R.layout.versions_information_layout );
		
		// Built with this activity, while getVersionName is passed the application context.
		versions_update = new VersionsUpdate( this );
		
		versions_information_view = ( TextView )findViewById( R.id.versions_information_view_id );
		versions_information_view.setText( "当前版本：" + versions_update.getVersionName( context ) );
		
		return_carriage_main_btn = ( ImageButton )findViewById( R.id.return_carriage_main_btn_id );
		return_carriage_main_btn.setOnClickListener( versions_information_listener );
		
		update_versions_btn = ( Button )findViewById( R.id.updata_versions_btn_id );
		update_versions_btn.setOnClickListener( versions_information_listener );
	}

	/**
	 * Reports RESULT_FIRST_USER with an empty intent and finishes. The transition override comes
	 * after finish so the slide replaces the default exit animation.
	 */
	private void ResultMainActivity( boolean break_mode )
	{
		Intent intent = new Intent();
        setResult( Activity.RESULT_FIRST_USER,intent );
        finish();
        overridePendingTransition( R.anim.in_right_to_left,
        					   	   R.anim.out_right_to_left );		
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		// super runs first so Back can finish the activity. The slide is then applied after every
		// key release, not only Back.
		boolean ret = super.onKeyUp( keyCode, event );
		overridePendingTransition( R.anim.in_right_to_left, R.anim.out_right_to_left );
		return ret;
	}
}
