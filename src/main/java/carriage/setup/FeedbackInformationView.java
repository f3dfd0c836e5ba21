/*
 * Shows a feedback page whose only control is a return button; pressing it closes the screen with
 * RESULT_FIRST_USER and a right-to-left exit slide.
 */
package carriage.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.jaldabex.main.R;

public class FeedbackInformationView extends Activity{
	//Activity内存变量定义
	private ImageButton return_carriage_main_btn;
	//-----------------------------
	
	//事件监听函数
	private View.OnClickListener feedback_information_listener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(return_carriage_main_btn == v)
			{
				ResultMainActivity(true);
			}
		}
	};
	
	
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.feedback_information_layout);
		
	    return_carriage_main_btn = (ImageButton)findViewById(R.id.return_carriage_main_btn_id);
	    // The return button is the only view wired to the listener.
	    return_carriage_main_btn.setOnClickListener(feedback_information_listener);
	}
	 
	 
	/**
	 * break_mode is not read; the result is always RESULT_FIRST_USER with an empty intent.
	 */
	private void ResultMainActivity(boolean break_mode)
	{
		Intent intent = new Intent();
		// CarriageSetupView does not act on this result, because its onActivityResult handles only
		// the two name request codes.
		FeedbackInformationView.this.setResult(RESULT_FIRST_USER, intent);
		FeedbackInformationView.this.finish();
		FeedbackInformationView.this.overridePendingTransition(R.anim.in_right_to_left,R.anim.out_right_to_left);
	}
	 
	@Override
	public boolean onKeyUp(int keyCode,KeyEvent event){        	
		boolean ret_key = super.onKeyUp(keyCode, event);   
		// The exit slide is applied after any key release, not only BACK.
		FeedbackInformationView.this.overridePendingTransition(R.anim.in_right_to_left,R.anim.out_right_to_left);
		return ret_key;
	}
}
