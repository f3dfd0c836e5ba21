/*
 * Builds a six-row popup menu that drops down from the title bar and opens one screen for each
 * row. The constructor fills the list view and measures one row, then sizes the popup from that
 * measurement. ShowMenu displays the popup. Tapping a row starts the matching activity, applies
 * the slide transition and dismisses the popup.
 */
package carriage.operate;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.PaintDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import carriage.operate.carriageDocument.WriteCarriageDocument;
import carriage.operate.carriageDocument.carriagebillscan.BillScanView;
import carriage.operate.publish.CarriagePublishView;
import carriage.setup.CarriageSetupView;

import com.jaldabex.main.R;

import count.StringOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainMenuOperate {
	private ListView menu_list_view;
	private PopupWindow menu_window;
	private Activity main_activity;
	private View title_bar_view;
	private List<Map<String, Object>> home_page_massage_list;
	private int home_page_title_height;
	MainMenuOperate(Activity in_main_activity, View in_title_bar_view)
	{
		main_activity = in_main_activity;
		title_bar_view = in_title_bar_view;
		// SetMainMenu assigns menu_list_view as a side effect, and the PopupWindow constructor on
		// the next line needs it, so these two steps cannot be swapped.
		StringOperate.Volume item_volume = SetMainMenu();
		menu_window = new PopupWindow(menu_list_view, item_volume.volume_width, item_volume.volume_height);
		menu_window.setFocusable(true);
		menu_window.setOutsideTouchable(true); 
		// The popup gets a background drawable so that, with outside touches enabled, a tap
		// outside it dismisses it; on older Android versions a popup without a background ignores
		// outside taps.
		menu_window.setBackgroundDrawable(new PaintDrawable());
	}
	private StringOperate.Volume SetMainMenu()
	{
		StringOperate.Volume item_volume = new StringOperate.Volume();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> map;
		// Each row is a map whose two keys the adapter below binds to the row layout's icon and
		// text views; the order in which rows are added is the position order the click listener
		// dispatches on.
		map = new HashMap<String, Object>();
		map.put("menu_item_ico", R.drawable.carriage_bill_input_icon);
		map.put("menu_item_text", "发布信息");
		list.add(map);
		
		map = new HashMap<String, Object>();
		map.put("menu_item_ico", R.drawable.get_goods_bill_scan_icon);
		map.put("menu_item_text", "填写运单");
		list.add(map);
		
		map = new HashMap<String, Object>();
		map.put("menu_item_ico", R.drawable.up_vehicle_icon);
		map.put("menu_item_text", "装车扫描");
		list.add(map);
		
		map = new HashMap<String, Object>();
		map.put("menu_item_ico", R.drawable.down_vehicle_icon);
		map.put("menu_item_text", "卸车扫描");
		list.add(map);
		
		map = new HashMap<String, Object>();
		map.put("menu_item_ico", R.drawable.receive_goods_icon);
		map.put("menu_item_text", "提货扫描");
		list.add(map);
		
		map = new HashMap<String, Object>();
		map.put("menu_item_ico", R.drawable.setup_ico_focus);
		map.put("menu_item_text", "软件设置");
		list.add(map);

		menu_list_view = new ListView(main_activity);
		menu_list_view.setBackgroundColor(0xff373737);
		menu_list_view.setOnItemClickListener(function_item_click_listener);
		SimpleAdapter menu_list_adapter = new SimpleAdapter(
				main_activity,
				list,
				R.layout.main_menu_item,
				new String[] { "menu_item_ico", "menu_item_text" },
				new int[] { R.id.menu_item_ico_id, R.id.menu_item_text_id });
		menu_list_view.setAdapter(menu_list_adapter);
		// measure one row to size the popup for all rows
		View list_item = menu_list_adapter.getView(0, null, menu_list_view);   
		// Passing 0 for both specs means UNSPECIFIED with no size, so the row reports its natural
		// width and height.
		list_item.measure(0, 0); 
		item_volume.volume_height = list_item.getMeasuredHeight();
		item_volume.volume_width = list_item.getMeasuredWidth(); 
		// For a row 60 pixels tall, the popup becomes 60 × 6 = 360 pixels; this holds only if
		// every row is as tall as the first.
		item_volume.volume_height *= list.size();
		return item_volume;
	}
	private OnItemClickListener function_item_click_listener = new OnItemClickListener() {
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			// Positions 2 to 4 open the same scan screen and differ only in the scan-mode extra.
			if (parent == menu_list_view) {
				if (position == 0)
				{
					Intent intent = new Intent(main_activity, CarriagePublishView.class);
					main_activity.startActivity(intent); 					
				}
				else if (position == 1)
				{
					Intent intent = new Intent(main_activity, WriteCarriageDocument.class);
					main_activity.startActivity(intent); 					
				}
				else if (position == 2)
				{					
					Intent intent = new Intent(main_activity, BillScanView.class);
					intent.putExtra(BillScanView.SCAN_MODE, BillScanView.UP_VEHICLE);
					main_activity.startActivity(intent); 					
				}
				else if (position == 3)
				{
					Intent intent = new Intent(main_activity, BillScanView.class);
					intent.putExtra(BillScanView.SCAN_MODE, BillScanView.DOWN_VEHICLE);
					main_activity.startActivity(intent); 					
				}
				else if (position == 4)
				{
					Intent intent = new Intent(main_activity, BillScanView.class);
					intent.putExtra(BillScanView.SCAN_MODE, BillScanView.GET_GOODS);
					main_activity.startActivity(intent); 					
				}
				else if (position == 5)
				{					
					Intent intent = new Intent(main_activity, CarriageSetupView.class);
					main_activity.startActivity(intent); 					
				}
				// This runs after startActivity so the slide animation applies to that launch; the
				// popup is dismissed on any tap in this list, even at a position outside 0 to 5
				// that starts nothing.
				main_activity.overridePendingTransition(R.anim.in_left_to_right, R.anim.out_left_to_right);
			    menu_window.dismiss();
			}
		}//public void onItemClick(AdapterView parent, View view, int position, long id)
	}; //private OnItemClickListener function_item_click_listener = new OnItemClickListener()
	public void ShowMenu()
	{
		// Metrics are read on every call, and the display height in pixels is passed as the
		// horizontal offset with 0 as the vertical offset.
		DisplayMetrics metric = new DisplayMetrics();
		main_activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		menu_window.showAsDropDown(title_bar_view, metric.heightPixels, 0); 
	}
}
