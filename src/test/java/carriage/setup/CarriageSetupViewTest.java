/*
 * Tests the settings screen under Robolectric. It covers the names shown in its lists, logging
 * out, editing the real name, company name and password, the notification switches, the version
 * check, the feedback screen and the choice of service host. OpenRow taps a list row and builds
 * the screen it asked to start for a result. Return passes that screen's result back, because
 * Robolectric does not deliver results between activities itself. Message reads the "item_message"
 * value of a row's map, which is how every assertion on list text is made. Most tests log in a new
 * user first, so server-side state is not shared between tests.
 */
package carriage.setup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jaldabex.main.AgreementView;
import com.jaldabex.main.AppTest;
import com.jaldabex.main.R;
import com.jaldabex.main.UserLoginView;
import com.jaldabex.main.UserLoginViewTest;
import com.jaldabex.main.UserRecord;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

public class CarriageSetupViewTest extends AppTest {

	static CarriageSetupView OpenSetup() {
		return Robolectric.buildActivity(CarriageSetupView.class).setup().get();
	}

	static String Message(Activity activity, int list_id, int row) {
		// Rows are maps and only their "item_message" entry is read; String.valueOf turns a
		// missing entry into "null" rather than throwing.
		return String.valueOf(((Map<?, ?>) ((ListView) activity.findViewById(list_id)).getAdapter().getItem(row)).get("item_message"));
	}

	/** Taps a settings row and opens the screen it starts. */
	static <T extends Activity> T OpenRow(CarriageSetupView setup, int list_id, int row, Class<T> screen) {
		ListView list = setup.findViewById(list_id);
		list.performItemClick(null, row, 0);
		// The row must have started the expected screen for a result; a different class fails here
		// before the screen is built.
		Intent intent = shadowOf(setup).getNextStartedActivityForResult().intent;
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Hands a finished screen's result back to the settings screen. */
	static void Return(CarriageSetupView setup, Activity screen) {
		// The screen's own intent stands in as the request, together with the result code and
		// intent it set when finishing.
		shadowOf(setup).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	static void WaitForCompany(CarriageSetupView setup, String company) {
		// Company names load after the screen opens, so tests wait until the third company row
		// shows the expected value.
		IdleUntil(() -> company.equals(Message(setup, R.id.company_setup_list_id, 2)));
	}

	@Test
	public void SettingsShowNamesAndLogOut() throws Exception {
		String name = NewUserName();
		LoginToMain(name);
		CarriageSetupView setup = OpenSetup();
		// For a fresh user the company row and the first two personal rows all show the user name.
		WaitForCompany(setup, name);
		assertEquals(name, Message(setup, R.id.personage_setup_list_id, 0));
		assertEquals(name, Message(setup, R.id.personage_setup_list_id, 1));

		setup.findViewById(R.id.logout_button_id).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Cancelling the logout prompt keeps the screen open and the user logged in.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(setup.isFinishing());
		assertTrue(new UserRecord(setup).IsUserlogin());
		setup.findViewById(R.id.logout_button_id).performClick();
		// The positive button of the same prompt logs out: the screen finishes with a toast, and
		// the stored record no longer reports a logged-in user.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		IdleUntil(setup::isFinishing);
		assertEquals("用户注销成功。", ShadowToast.getTextOfLatestToast());
		assertFalse(new UserRecord(setup).IsUserlogin());

		// Even after logout the settings screen opens, and its return button simply finishes it.
		CarriageSetupView again = OpenSetup();
		again.findViewById(R.id.return_carriage_main_btn_id).performClick();
		assertTrue(again.isFinishing());
	}

	@Test
	public void ChangeRealNameAndCompanyName() throws Exception {
		String name = NewUserName();
		LoginToMain(name);
		CarriageSetupView setup = OpenSetup();
		WaitForCompany(setup, name);
		// The name editor opens filled with the current name.
		SetupNameView name_view = OpenRow(setup, R.id.personage_setup_list_id, 0, SetupNameView.class);
		assertEquals(name, ((EditText) name_view.findViewById(R.id.name_edit_view_id)).getText().toString());
		((EditText) name_view.findViewById(R.id.name_edit_view_id)).setText("王小明");
		name_view.findViewById(R.id.finish_btn_id).performClick();
		IdleUntil(name_view::isFinishing);
		// Returning the result is what refreshes the row; without Return the old name would still
		// show.
		Return(setup, name_view);
		assertEquals("王小明", Message(setup, R.id.personage_setup_list_id, 0));

		CompanyNameSetupView company_view = OpenRow(setup, R.id.company_setup_list_id, 2, CompanyNameSetupView.class);
		((EditText) company_view.findViewById(R.id.company_name_edit_view_id)).setText("顺达物流");
		company_view.findViewById(R.id.finish_btn_id).performClick();
		IdleUntil(company_view::isFinishing);
		Return(setup, company_view);
		assertEquals("顺达物流", Message(setup, R.id.company_setup_list_id, 2));
		// The new personal name is also saved in the local user record.
		assertEquals("王小明", new UserRecord(setup).ReadPersonageName());

		// A newly opened screen must load both new names again, which shows they were stored and
		// not only shown.
		CarriageSetupView again = OpenSetup();
		WaitForCompany(again, "顺达物流");
		assertEquals("王小明", Message(again, R.id.personage_setup_list_id, 0));

		// Once the stored user id is replaced, both editors must report failure with their own
		// toast and stay open.
		new UserRecord(again).SaveUserID("999999");
		SetupNameView refused = OpenRow(again, R.id.personage_setup_list_id, 0, SetupNameView.class);
		refused.findViewById(R.id.finish_btn_id).performClick();
		IdleUntil(() -> "客户名称修改失败".equals(ShadowToast.getTextOfLatestToast()));
		CompanyNameSetupView refused_company = OpenRow(again, R.id.company_setup_list_id, 2, CompanyNameSetupView.class);
		refused_company.findViewById(R.id.finish_btn_id).performClick();
		IdleUntil(() -> "公司名称修改失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(refused.isFinishing() || refused_company.isFinishing());
	}

	static void AlterPassword(AlterPassWordView view, String old_password, String new_password, String confirm) {
		((EditText) view.findViewById(R.id.old_password_edit_view_id)).setText(old_password);
		((EditText) view.findViewById(R.id.new_password_edit_view_id)).setText(new_password);
		((EditText) view.findViewById(R.id.confirm_password_edit_view_id)).setText(confirm);
		view.findViewById(R.id.finish_alter_btn_id).performClick();
	}

	@Test
	public void ChangePassword() throws Exception {
		String name = NewUserName();
		RegisterAccount(name, "old");
		IdleUntil(UserLoginViewTest.TryLogin(name, "old", true)::isFinishing);
		AlterPassWordView view = OpenRow(OpenSetup(), R.id.personage_setup_list_id, 2, AlterPassWordView.class);
		// The screen is reused across calls. Each bad combination (wrong old password, empty new
		// password, mismatched confirmation) leaves it open with its own toast.
		AlterPassword(view, "wrong", "new", "new");
		assertEquals("新密码不一致", ShadowToast.getTextOfLatestToast());
		AlterPassword(view, "old", "", "");
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		AlterPassword(view, "old", "new", "other");
		assertEquals("密码不一致", ShadowToast.getTextOfLatestToast());
		assertFalse(view.isFinishing());
		// Only a correct old password with a matching non-empty new one finishes the screen.
		AlterPassword(view, "old", "new", "new");
		assertTrue(view.isFinishing());
		// The login screen opened afterwards shows the new password already filled in.
		UserLoginView login = Robolectric.buildActivity(UserLoginView.class).setup().get();
		assertEquals("new", ((EditText) login.findViewById(R.id.login_password_edit_id)).getText().toString());
	}

	@Test
	public void NotificationSwitchesAreKept() throws Exception {
		LoginToMain(NewUserName());
		CarriageSetupView setup = OpenSetup();
		MessageReceiveView switches = OpenRow(setup, R.id.software_setup_list_id, 0, MessageReceiveView.class);
		((ToggleButton) switches.findViewById(R.id.goods_info_on_off_btn_id)).performClick();
		((ToggleButton) switches.findViewById(R.id.auto_update_notify_on_off_btn_id)).performClick();
		switches.findViewById(R.id.return_carriage_main_btn_id).performClick();
		// Reopening must show exactly those two switches on and the untapped ones off, so the
		// choices are kept between openings.
		MessageReceiveView again = OpenRow(setup, R.id.software_setup_list_id, 0, MessageReceiveView.class);
		assertFalse(((ToggleButton) again.findViewById(R.id.vehicle_info_on_off_btn_id)).isChecked());
		assertTrue(((ToggleButton) again.findViewById(R.id.goods_info_on_off_btn_id)).isChecked());
		assertFalse(((ToggleButton) again.findViewById(R.id.goods_status_on_off_btn_id)).isChecked());
		assertTrue(((ToggleButton) again.findViewById(R.id.auto_update_notify_on_off_btn_id)).isChecked());
	}

	@Test
	public void VersionCheckDownloadsButDoesNotInstall() throws Exception {
		LoginToMain(NewUserName());
		CarriageSetupView setup = OpenSetup();
		VersionsInformationView versions = OpenRow(setup, R.id.software_setup_list_id, 1, VersionsInformationView.class);
		// The screen shows the current version as 1.0.
		assertEquals("当前版本：1.0", ((TextView) versions.findViewById(R.id.versions_information_view_id)).getText().toString());
		versions.findViewById(R.id.updata_versions_btn_id).performClick();
		// Waits for a dialog that has a positive button and names version 1.1. No progress dialog
		// may still be showing at that point.
		IdleUntil(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE) != null
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("“1.1”"));
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Pressing the positive button downloads the served package into the storage download
		// folder.
		File downloaded = new File(Environment.getExternalStorageDirectory(), "56Q/Download/freight-1.1.apk");
		byte[] served = Files.readAllBytes(Paths.get(System.getProperty("stubs.dir"), "download", "freight-1.1.apk"));
		// The wait ends once the sizes match; the extra 200 ms lets the last write settle before
		// the bytes are compared.
		IdleUntil(() -> downloaded.length() == served.length);
		Thread.sleep(200);
		assertArrayEquals(served, Files.readAllBytes(downloaded.toPath()));
		// Every started activity is drained, and none may be a view intent, so nothing tries to
		// install the downloaded package.
		for (Intent started; (started = shadowOf(versions).getNextStartedActivity()) != null;)
			assertFalse(Intent.ACTION_VIEW.equals(started.getAction()));
	}

	@Test
	public void FeedbackOpensAndReturns() throws Exception {
		LoginToMain(NewUserName());
		// The feedback row opens its screen, and the return button finishes it.
		FeedbackInformationView feedback = OpenRow(OpenSetup(), R.id.software_setup_list_id, 2, FeedbackInformationView.class);
		feedback.findViewById(R.id.return_carriage_main_btn_id).performClick();
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void ChosenServiceHostTakesLaterRequests() throws Exception {
		NetworkInterfaceSetupView hosts = Robolectric.buildActivity(NetworkInterfaceSetupView.class).setup().get();
		ListView list = hosts.findViewById(R.id.serivce_list_view_id);
		// The host list fills after a load; it must hold three entries with the first one checked.
		IdleUntil(() -> list.getAdapter().getCount() == 3);
		assertEquals(R.drawable.checkbox_checked, ((Map<?, ?>) list.getAdapter().getItem(0)).get("serivce_check"));
		// Tapping the second entry moves the check mark to it and saves its host in the network
		// settings.
		list.performItemClick(null, 1, 0);
		assertEquals(R.drawable.checkbox_checked, ((Map<?, ?>) list.getAdapter().getItem(1)).get("serivce_check"));
		assertEquals(R.drawable.checkbox_normal, ((Map<?, ?>) list.getAdapter().getItem(0)).get("serivce_check"));
		assertEquals("service-host.example", new NetworkConfig(hosts).ReadServiceAddress());

		AgreementView agreement = Robolectric.buildActivity(AgreementView.class).setup().get();
		TextView text = agreement.findViewById(R.id.usre_agreement_view_id);
		IdleUntil(() -> text.getText().length() > 0);
		assertEquals("service-host.example", StandInServer.Start().LastHost("xy.txt"));
	}
}
