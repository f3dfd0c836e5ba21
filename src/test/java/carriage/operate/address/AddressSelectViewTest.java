/*
 * Robolectric tests of the route picker: drilling from provinces into cities, going back a level
 * by key, the goods and vehicle boxes, the result sent back to the main screen and the search
 * history. TapArea taps a grid entry by its title, WaitForAreas waits for the loading dialog to
 * close, and Open starts the picker with the extras the main screen sends. Results and stored
 * choices are checked through the result intent and UserRecord.
 */
package carriage.operate.address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import carriage.operate.CarriageMain;
import carriage.operate.CarriageMainTest;

import com.jaldabex.main.AppTest;
import com.jaldabex.main.R;
import com.jaldabex.main.UserRecord;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class AddressSelectViewTest extends AppTest {

	static void TapArea(GridView grid, String title) {
		ListAdapter areas = grid.getAdapter();
		for (int ai = 0; ai < areas.getCount(); ai++) {
			// Each entry is a map with a "Title" key; matching on title keeps the test independent
			// of entry order.
			if (((Map<?, ?>) areas.getItem(ai)).get("Title").equals(title)) {
				grid.performItemClick(null, ai, 0);
				return;
			}
		}
		throw new AssertionError(title + " not shown");
	}

	static void WaitForAreas() {
		// Area lists load in the background under a dialog; the list is ready once the latest
		// dialog is no longer showing.
		IdleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	static String Text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static AddressSelectView Open(int select_type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddressSelectView.class);
		intent.putExtra("active", "确定");
		// Type 6 matches what the main screen sends, as the first test asserts.
		intent.putExtra("address_type", 6);
		intent.putExtra("select_type", select_type);
		return Robolectric.buildActivity(AddressSelectView.class, intent).setup().get();
	}

	@Test
	public void ChooseRouteAndTypeThenSearch() throws Exception {
		Intent main_intent = LoginToMain(NewUserName());
		String other = NewUserName();
		String other_id = RegisterAccount(other, "pw");
		PublishInfo(other_id, other, "苏州", "深圳", 2, "goods " + other);
		PublishInfo(other_id, other, "苏州", "佛山", 3, "vehicle " + other);
		CarriageMain main = CarriageMainTest.OpenMain(main_intent, null, null);
		ListView list = main.findViewById(R.id.carriage_info_list_id);
		IdleUntil(() -> list.getAdapter().getCount() > 0);
		main.findViewById(R.id.original_address_select_id).performClick();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(6, request.intent.getIntExtra("address_type", 0));
		AddressSelectView address = Robolectric.buildActivity(AddressSelectView.class, request.intent).setup().get();
		GridView grid = address.findViewById(R.id.address_list_view_id);
		WaitForAreas();
		// Four top-level areas; tapping one fills the origin field at once and loads its three
		// children.
		assertEquals(4, grid.getAdapter().getCount());
		TapArea(grid, "江苏");
		assertEquals("江苏", Text(address, R.id.original_address_select_id));
		WaitForAreas();
		assertEquals(3, grid.getAdapter().getCount());
		TapArea(grid, "苏州");
		WaitForAreas();
		assertEquals("苏州", Text(address, R.id.original_address_select_id));
		// Picking a city fills the field with its name while the grid still lists three entries.
		assertEquals(3, grid.getAdapter().getCount());

		// A key release takes the grid back up to the four top-level areas.
		address.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		assertEquals(4, grid.getAdapter().getCount());
		TapArea(grid, "江苏");
		assertEquals(3, grid.getAdapter().getCount());
		// Choosing the same area again gives its three children without showing the loading
		// dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		TapArea(grid, "苏州");
		WaitForAreas();

		address.findViewById(R.id.destination_address_select_id).performClick();
		// The country button sets the destination to 全国.
		address.findViewById(R.id.country_all_btn_id).performClick();
		assertEquals("全国", Text(address, R.id.destination_address_select_id));
		assertTrue(((CheckBox) address.findViewById(R.id.goods_source_check_id)).isChecked());
		// Goods is checked by default; checking vehicle as well makes the result's select_type 5,
		// also stored under UserRecord 650.
		address.findViewById(R.id.carriage_ability_check_id).performClick();
		address.findViewById(R.id.active_btn_id).performClick();
		assertTrue(address.isFinishing());
		Intent result = shadowOf(address).getResultIntent();
		assertEquals(5, result.getIntExtra("select_type", 0));
		assertEquals("5", new UserRecord(main).ReadUserData(650, 5));

		// The result is handed back by hand since the two activities were built separately.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
		assertEquals("苏州", Text(main, R.id.original_address_select_id));
		assertEquals("全国", Text(main, R.id.destination_address_select_id));
		IdleUntil(() -> list.getAdapter().getCount() >= 2);
		for (int ri = 0; ri < list.getAdapter().getCount(); ri++)
			assertTrue(((TextView) CarriageMainTest.Row(list, ri).findViewById(R.id.carriage_line_view_id)).getText().toString().startsWith("苏州 → "));
		// Every row runs from 苏州, and the vehicle info, published last, is on top.
		assertEquals("vehicle " + other, CarriageMainTest.RowText(list, 0));

		main.findViewById(R.id.original_address_select_id).performClick();
		AddressSelectView again = Robolectric.buildActivity(AddressSelectView.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		Spinner history = again.findViewById(R.id.serach_history_spinner_id);
		// The route just searched is now the only history entry.
		assertEquals(1, history.getAdapter().getCount());
		assertEquals("苏州", ((Map<?, ?>) history.getAdapter().getItem(0)).get("Original"));
	}

	@Test
	public void TypeBoxRules() {
		AddressSelectView search = Open(AddressSelectView.SEARCH_ADDRESS);
		CheckBox goods = search.findViewById(R.id.goods_source_check_id);
		CheckBox vehicle = search.findViewById(R.id.carriage_ability_check_id);
		assertTrue(goods.isChecked());
		goods.performClick();
		// In search mode the only checked box cannot be cleared; once vehicle is checked, goods
		// can be.
		assertTrue(goods.isChecked());
		vehicle.performClick();
		goods.performClick();
		assertFalse(goods.isChecked());
		assertTrue(vehicle.isChecked());

		AddressSelectView publish = Open(AddressSelectView.PUBLISH_ADDRESS);
		goods = publish.findViewById(R.id.goods_source_check_id);
		vehicle = publish.findViewById(R.id.carriage_ability_check_id);
		assertTrue(goods.isChecked());
		vehicle.performClick();
		// In publish mode the boxes exclude each other, and clearing vehicle leaves neither
		// checked.
		assertFalse(goods.isChecked());
		vehicle.performClick();
		assertFalse(vehicle.isChecked());
		publish.findViewById(R.id.active_btn_id).performClick();
		// With no box checked the result is UNKNOWN and UserRecord 660 holds "-1".
		assertEquals(AddressSelectView.UNKNOWN, shadowOf(publish).getResultIntent().getIntExtra("select_type", 0));
		assertEquals("-1", new UserRecord(publish).ReadUserData(660, 5));
	}

	@Test
	public void HistoryRepeatAndDelete() {
		for (int ti = 0; ti < 2; ti++) {
			AddressSelectView address = Open(AddressSelectView.SEARCH_ADDRESS);
			((TextView) address.findViewById(R.id.original_address_select_id)).setText("南京");
			((TextView) address.findViewById(R.id.destination_address_select_id)).setText("广州");
			address.findViewById(R.id.active_btn_id).performClick();
		}
		Spinner history = Open(AddressSelectView.SEARCH_ADDRESS).findViewById(R.id.serach_history_spinner_id);
		assertEquals(1, history.getAdapter().getCount());
		// Two searches of the same route make one entry whose count is "2".
		assertEquals("2", ((Map<?, ?>) history.getAdapter().getItem(0)).get("SerachCount"));
		history.performClick();
		ListView shown = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Idling the main looper lays out the dialog's rows so getChildAt finds them.
		shadowOf(Looper.getMainLooper()).idle();
		shown.getChildAt(0).findViewById(R.id.delete_button_id).performClick();
		// The delete button removes the entry from the spinner's own adapter.
		assertEquals(0, history.getAdapter().getCount());
	}
}
