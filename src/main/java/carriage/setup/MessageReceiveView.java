/*
 * Shows four on/off switches for message notifications and keeps each one in step with the
 * UserRecord store. onCreate loads every stored flag into its toggle, and the shared
 * checked-change listener writes any later flip straight back. Leaving through the return button
 * or a key release plays the same right-to-left slide.
 */
package carriage.setup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import com.jaldabex.main.R;
import com.jaldabex.main.UserRecord;

public class MessageReceiveView extends Activity {
	private Context context;
	private ImageButton return_button;
	private ToggleButton vehicle_info_on_off_btn;
	private ToggleButton goods_info_on_off_btn;
	private ToggleButton goods_status_on_off_btn;
	private ToggleButton auto_update_notify_on_off_btn;
	
	/**
	 * Created in onCreate from the application context. The checked-change listener depends on it
	 * being set before any toggle changes.
	 */
	private UserRecord user_record;
	private View.OnClickListener message_receive_listener = new View.OnClickListener()
    {	
		@Override
		public void onClick(View v) 
		{
			if( return_button == v )
			{
				ResultMainActivity( true );
			}			
		}    	
    };	
    
    /**
     * One listener serves all four toggles and tells them apart by identity. Each branch saves
     * only the flag for the toggle that changed, so a change is persisted at once with no separate
     * save step.
     */
    private CompoundButton.OnCheckedChangeListener checked_change_listener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
		{
			if( vehicle_info_on_off_btn == buttonView )
	        {
				user_record.SaveVehicleNotify( isChecked );
	        }
			if( goods_info_on_off_btn == buttonView )
	        {
				user_record.SaveGoodsInfoNotify( isChecked );
	        }
			if( goods_status_on_off_btn == buttonView )
	        {
				user_record.SaveGoodsStatusNotify( isChecked );
	        }
			if( auto_update_notify_on_off_btn == buttonView )
	        {
				user_record.SaveAutoUpdateNotify( isChecked );
	        }			
		}
	};
    
	@Override
    protected void onCreate( Bundle savedInstanceState ) 
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.message_receive_layout );
        
        context = getApplicationContext();
        user_record = new UserRecord( context );
        
        return_button = ( ImageButton )findViewById( R.id.return_carriage_main_btn_id );
        return_button.setOnClickListener( message_receive_listener );
        
        // The listener is attached before setChecked. If the stored flag differs from the toggle's
        // layout state, setChecked fires the listener, which saves the same loaded value back; if
        // they match, no call is made.
        vehicle_info_on_off_btn = ( ToggleButton )findViewById( R.id.vehicle_info_on_off_btn_id );
        vehicle_info_on_off_btn.setOnCheckedChangeListener( checked_change_listener );
        vehicle_info_on_off_btn.setChecked( user_record.LoadVehicleNotify() );
        
        goods_info_on_off_btn = ( ToggleButton )findViewById( R.id.goods_info_on_off_btn_id );
        goods_info_on_off_btn.setOnCheckedChangeListener( checked_change_listener );
        goods_info_on_off_btn.setChecked( user_record.LoadGoodsInfoNotify() );
        
        goods_status_on_off_btn = ( ToggleButton )findViewById( R.id.goods_status_on_off_btn_id );
        goods_status_on_off_btn.setOnCheckedChangeListener( checked_change_listener );
        goods_status_on_off_btn.setChecked( user_record.LoadGoodsStatusNotify() );
        
        auto_update_notify_on_off_btn = ( ToggleButton )findViewById( R.id.auto_update_notify_on_off_btn_id );
        auto_update_notify_on_off_btn.setOnCheckedChangeListener( checked_change_listener );
        auto_update_notify_on_off_btn.setChecked( user_record.LoadAutoUpdateNotify() );
    }

	/**
	 * Reports RESULT_FIRST_USER with an empty intent and finishes. The transition override has to
	 * come after finish so the slide replaces the default exit animation.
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
	public boolean onKeyUp( int keyCode,KeyEvent event) 
	{
		// super runs first, so normal key handling such as Back finishing the activity happens
		// before the slide is set. The override is applied after every key release, not only Back.
		boolean ret_bool = super.onKeyUp( keyCode,event );
	    overridePendingTransition( R.anim.in_right_to_left,
	    						   R.anim.out_right_to_left );
		return ret_bool;
	}
	
	
}
