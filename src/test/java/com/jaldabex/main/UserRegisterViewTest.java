/*
 * These tests drive the registration screen as it is opened from the login screen. They check that
 * the register button waits for the agreement checkbox, and that the field checks fire in a fixed
 * order. They also cover a name the server already holds, and a success that hands its result back
 * to the login screen, which then logs in. One test opens the agreement link and waits for the
 * fetched text. Robolectric starts no activity by itself, so each step builds the next activity
 * from the intent the previous one recorded.
 */
package com.jaldabex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import carriage.operate.CarriageMain;

public class UserRegisterViewTest extends AppTest {

	static UserRegisterView OpenRegister(UserLoginView login) {
		login.findViewById(R.id.register_btn_id).performClick();
		// The login screen records the intent it started for a result, and the register activity
		// is then built from that same intent.
		ShadowActivity.IntentForResult next = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(UserRegisterView.class.getName(), next.intent.getComponent().getClassName());
		return Robolectric.buildActivity(UserRegisterView.class, next.intent).setup().get();
	}

	static void FillForm(UserRegisterView register, String... fields) {
		// The ids follow the order of the fields arguments: name, password, repeated password,
		// phone, true name. Fewer than five arguments throws ArrayIndexOutOfBoundsException.
		int[] ids = { R.id.edit_register_name_id, R.id.edit_register_password_id, R.id.edit_repeat_register_password_id,
				R.id.edit_input_phone_number_id, R.id.edit_true_name_id };
		for (int fi = 0; fi < ids.length; fi++)
			((EditText) register.findViewById(ids[fi])).setText(fields[fi]);
		((CheckBox) register.findViewById(R.id.user_notify_check_id)).setChecked(true);
		// The checkbox is ticked first, because the button stays disabled until it is.
		register.findViewById(R.id.user_register_btn_id).performClick();
	}

	@Test
	public void RegisterThenLoginsAutomatically() {
		UserLoginView login = Robolectric.buildActivity(UserLoginView.class).setup().get();
		UserRegisterView register = OpenRegister(login);
		assertFalse(register.findViewById(R.id.user_register_btn_id).isEnabled());
		((CheckBox) register.findViewById(R.id.user_notify_check_id)).setChecked(true);
		assertTrue(register.findViewById(R.id.user_register_btn_id).isEnabled());

		String user_name = NewUserName();
		FillForm(register, user_name, "pw123", "pw123", "13900000000", "张三");
		IdleUntil(register::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		Intent result = shadowOf(register).getResultIntent();
		// Robolectric does not pass the result back on its own. receiveResult hands the register
		// screen's result intent to the login screen's onActivityResult, and that reply starts its
		// login.
		shadowOf(login).receiveResult(new Intent(login, UserRegisterView.class), Activity.RESULT_OK, result);
		IdleUntil(login::isFinishing);
		assertEquals(CarriageMain.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals(user_name, new UserRecord(login).ReadName());
	}

	@Test
	public void RegisterRefusals() throws Exception {
		UserRegisterView register = OpenRegister(Robolectric.buildActivity(UserLoginView.class).setup().get());
		// Each call leaves one field empty or mismatched, in form order, and the first bad field
		// decides the toast. These checks run without the network, so the toast is read at once.
		FillForm(register, "", "a", "a", "1", "n");
		assertEquals("用户名不能为空", LatestToast());
		FillForm(register, "name", "", "", "1", "n");
		assertEquals("用户密码不能为空", LatestToast());
		FillForm(register, "name", "a", "b", "1", "n");
		assertEquals("用户设置密码不一致", LatestToast());
		FillForm(register, "name", "a", "a", "", "n");
		assertEquals("绑定手机号不能为空", LatestToast());
		FillForm(register, "name", "a", "a", "1", "");
		assertEquals("姓名不能为空", LatestToast());

		// The name is registered directly first, so the server refuses it. The toast arrives with
		// that reply, and the screen must stay open.
		String user_name = NewUserName();
		RegisterAccount(user_name, "a");
		FillForm(register, user_name, "a", "a", "1", "n");
		IdleUntil(() -> ("用户名:" + user_name + "已存在，请重新注册").equals(LatestToast()));
		assertFalse(register.isFinishing());
	}

	@Test
	public void AgreementIsFetchedAndShown() throws Exception {
		UserRegisterView register = OpenRegister(Robolectric.buildActivity(UserLoginView.class).setup().get());
		TextView link = register.findViewById(R.id.read_user_agreement_view_id);
		long now = SystemClock.uptimeMillis();
		// The link is driven by a raw down/up touch pair at (1, 1), near its top-left corner,
		// rather than by performClick.
		link.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		link.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		Intent next = shadowOf(register).getNextStartedActivityForResult().intent;
		assertEquals(AgreementView.class.getName(), next.getComponent().getClassName());

		AgreementView agreement = Robolectric.buildActivity(AgreementView.class, next).setup().get();
		// The expected text is xy.txt in the directory named by the stubs.dir system property. If
		// the property is unset, Paths.get throws a NullPointerException.
		String text = new String(Files.readAllBytes(Paths.get(System.getProperty("stubs.dir"), "xy.txt")), StandardCharsets.UTF_8);
		TextView shown = agreement.findViewById(R.id.usre_agreement_view_id);
		// The agreement text is fetched asynchronously, so the test waits until the view shows all
		// of it.
		IdleUntil(() -> text.equals(shown.getText().toString()));
		((ImageButton) agreement.findViewById(R.id.return_entry_id)).performClick();
		assertTrue(agreement.isFinishing());
	}
}
