/*
 * A screen for changing the stored password. The entered old password must equal
 * UserRecord.ReadPassWord, and the new one must be non-empty and match the confirmation; only then
 * is SavePassWord called and the screen closed. Each failed check shows a toast and keeps the
 * screen open. Both success and the return button go through ResultMainActivity, so the caller
 * gets RESULT_FIRST_USER whether or not the password changed.
 */
package carriage.setup;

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

public class AlterPassWordView extends Activity
{
	private ImageButton return_button;
	private Button finish_alter_button;
	private Context context;
	private EditText old_password_edit_view;
	private EditText new_password_edit_view;
	private EditText confirm_password_edit_view;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		context = this.getApplicationContext();
		// user_record is created here, before any click can reach the listener that reads it.
		user_record = new UserRecord(context);
		this.setContentView(R.layout.alter_password_layout);
		return_button = (ImageButton)findViewById(R.id.return_carriage_main_btn_id);
		finish_alter_button = (Button)findViewById(R.id.finish_alter_btn_id);
		old_password_edit_view = (EditText)findViewById(R.id.old_password_edit_view_id);
		new_password_edit_view = (EditText)findViewById(R.id.new_password_edit_view_id);
		confirm_password_edit_view = (EditText)findViewById(R.id.confirm_password_edit_view_id);
		return_button.setOnClickListener(alter_password_click_listener);
		finish_alter_button.setOnClickListener(alter_password_click_listener);
	}
	private UserRecord user_record;
	private View.OnClickListener alter_password_click_listener = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if(finish_alter_button == v)
				{
					String password = user_record.ReadPassWord();
					String old_password = old_password_edit_view.getText().toString();
					// The comparison is exact, including case and whitespace; if ReadPassWord
					// gives null, equals returns false and the else branch runs.
					if(old_password.equals(password))
					{
						String confirm_password = confirm_password_edit_view.getText().toString();
						String new_password = new_password_edit_view.getText().toString();
						// Emptiness is checked before matching, so an empty new password is
						// rejected even when the confirmation is also empty.
						if(new_password.length()>0)
						{
							if(confirm_password.equals(new_password))
							{
								user_record.SavePassWord(new_password);
								AlterPassWordView.this.ResultMainActivity();
							}
							else
							{
								Toast.makeText(context, "密码不一致", Toast.LENGTH_SHORT).show();
							}
						}
						else
						{
							Toast.makeText(context, "密码不能为空", Toast.LENGTH_SHORT).show();
						}
					}
					else
					{
						Toast.makeText(context, "新密码不一致", Toast.LENGTH_SHORT).show();
					}
					
				}
					
				if(return_button == v)
				{
					AlterPassWordView.this.ResultMainActivity();
				}
				
			}
		};
	private void ResultMainActivity()
	{
		Intent intent = new Intent();
		// The empty intent carries no extras; the result code alone tells the caller this screen
		// closed.
		setResult(RESULT_FIRST_USER,intent);
		this.finish();
		overridePendingTransition(R.anim.in_right_to_left, R.anim.out_right_to_left);
	}
	/**
	 * The default handling runs first, and on Back it finishes the activity; the exit animation is
	 * set afterwards.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean ret = super.onKeyUp(keyCode, event);
		this.overridePendingTransition(R.anim.in_right_to_left, R.anim.out_right_to_left);
		return ret;
	}

}
