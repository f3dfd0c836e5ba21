/*
 * These tests drive the login screen against the server. They cover a successful login with the
 * password saved, refusals reported by toast, and UserRecord slots that must not overwrite each
 * other. TryLogin is also what AppTest.LoginToMain uses to log in.
 */
package com.jaldabex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import carriage.operate.CarriageMain;

public class UserLoginViewTest extends AppTest {

	public static UserLoginView TryLogin(String user_name, String password, boolean save_password) {
		// The activity is set up without visible(); its views exist and take clicks without a
		// drawn window.
		UserLoginView login = Robolectric.buildActivity(UserLoginView.class).setup().get();
		((EditText) login.findViewById(R.id.login_name_input_id)).setText(user_name);
		((EditText) login.findViewById(R.id.login_password_edit_id)).setText(password);
		((CheckBox) login.findViewById(R.id.save_password_id)).setChecked(save_password);
		// The click only sends the request. The reply arrives later on the main looper, so callers
		// must IdleUntil.
		login.findViewById(R.id.login_btn_id).performClick();
		return login;
	}

	@Test
	public void LoginSavesTheUserAndOpensTheMainScreen() throws Exception {
		String user_name = NewUserName();
		// The non-ASCII password checks that the app hashes the same UTF-8 bytes that
		// RegisterAccount does.
		RegisterAccount(user_name, "密码pass1");
		UserLoginView login = TryLogin(user_name, "密码pass1", true);
		IdleUntil(login::isFinishing);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(CarriageMain.class.getName(), next.getComponent().getClassName());
		assertEquals("用户登录成功", LatestToast());
		UserRecord record = new UserRecord(login);
		assertEquals(user_name, record.ReadName());
		assertTrue(record.IsUserlogin());
		assertTrue(Integer.parseInt(record.ReadUserID()) > 0);

		// A fresh login screen must show the saved name, password and checkbox, which proves the
		// save survived in UserRecord.
		UserLoginView again = Robolectric.buildActivity(UserLoginView.class).setup().get();
		assertEquals(user_name, ((EditText) again.findViewById(R.id.login_name_input_id)).getText().toString());
		assertEquals("密码pass1", ((EditText) again.findViewById(R.id.login_password_edit_id)).getText().toString());
		assertTrue(((CheckBox) again.findViewById(R.id.save_password_id)).isChecked());
	}

	@Test
	public void LoginRefusals() throws Exception {
		String user_name = NewUserName();
		RegisterAccount(user_name, "right");

		// Empty fields are refused without a network call, so the toast is already there to read
		// directly.
		TryLogin("", "right", false);
		assertEquals("请输入用户名。", LatestToast());
		TryLogin(user_name, "", false);
		assertEquals("请输入密码。", LatestToast());

		TryLogin(user_name + "x", "right", false);
		// An unknown name and a wrong password need the server's reply, so these checks wait on
		// the looper.
		IdleUntil(() -> "该用户名不存在。".equals(LatestToast()));
		UserLoginView wrong = TryLogin(user_name, "wrong", false);
		IdleUntil(() -> "密码错误，请重新输入。".equals(LatestToast()));
		// A refused login must start no activity.
		assertEquals(null, shadowOf(wrong).getNextStartedActivity());
	}

	@Test
	public void RecordSlotsKeepTheirNeighbours() {
		UserRecord record = new UserRecord(RuntimeEnvironment.getApplication());
		record.SaveUserID("12345678");
		record.SaveParentID("0");
		assertEquals("12345678", record.ReadUserID());
		assertEquals("0", record.ReadParentID());
		record.SaveCompanyName("上海浦东新区长江货运物流有限责任公司");
		// After a long company name is saved, the slot at SEARCH_TYPE_POSITION, 5 long, must still
		// read "2". Such a value must not spill into its neighbour.
		assertEquals("2", record.ReadUserData(UserRecord.SEARCH_TYPE_POSITION, 5));
	}
}
