/*
 * Activity for picking an origin and a destination area by drilling down an area tree, and for
 * choosing goods, vehicle or both through two check boxes. Both texts and the chosen type go back
 * to the caller in a result intent. Each level is the set of AreaInfo rows sharing one ParentID.
 * It is read from the local table, or fetched over HTTP when none are stored and then inserted, so
 * later visits read locally. parent_id_list works as a stack of visited parent ids: ReadAreaList
 * pushes, while a key release, an empty reply or a failed fetch pops. select_area_text points at
 * whichever field receives grid taps.
 */
package carriage.operate.address;

import InternetAccess.HttpConnectedCommand;
import InternetAccess.UnscrambleXml;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import carriage.setup.CarriageInfoDatabase;
import carriage.setup.NetworkConfig;

import com.jaldabex.main.R;
import com.jaldabex.main.UserRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import notify.InternetReturn;

public class AddressSelectView extends Activity implements InternetReturn {
	/**
	 * Input extra holding ORIGINAL_ADDRESS or DESTINATION_ADDRESS, which picks the field
	 * highlighted and active at start; with any other value no field is active.
	 */
	public static final String ADDRESS_TYPE = "address_type";
	public static final int SEARCH_ADDRESS = 0;
	public static final int PUBLISH_ADDRESS = 1;
	
	public static final int UNKNOWN = -1;
	public static final int GOODS = 2;
	public static final int VOITURE = 3;
	public static final int GOODS_AND_VOITURE = 5;

	public static final int ORIGINAL_ADDRESS = 6;
	public static final int DESTINATION_ADDRESS = 7;
	/**
	 * These two keys are read as the initial field texts on input and written as the chosen texts
	 * in the result.
	 */
	public static final String RESULT_ORIGINAL_ADDRESS = "result_original_address";
	public static final String RESULT_DESTINATION_ADDRESS = "result_destination_address";
	public static final String ACTIVE_BTN_NAME = "active";

	/**
	 * As input, SELECT_TYPE carries SEARCH_ADDRESS or PUBLISH_ADDRESS; in the result it carries
	 * GOODS, VOITURE, GOODS_AND_VOITURE or UNKNOWN.
	 */
	public static final String SELECT_TYPE = "select_type";
	
	private GridView address_select_view;
	private ProgressDialog area_progress_dialog;
	private List<Map<String, String>> address_list;
	private SimpleAdapter address_list_adapter;
	private CarriageInfoDatabase carriage_info_database;
	private HttpConnectedCommand area_list_http;
	private List<String> parent_id_list;
	
	private Button active_btn;
	private int select_type;
	private AddressSelectView address_select_local;
	private TextView select_area_text;
	private String select_area_name;
	private TextView original_address_select;
	private TextView destination_address_select;
	private CheckBox goods_source_check;
	private CheckBox carriage_ability_check;
	private int search_type;
	private Button country_all_btn;
	private Spinner search_history_spinner;
	private HistoryListAdapter search_history_list_adapter;
	private OnClickListener address_select_click_listener = new OnClickListener()
	{
		public void onClick(View v) {
			// The confirm button reports the current texts and the box states, records the pair in
			// search history and finishes with RESULT_OK.
			if (active_btn == v)
			{
				Intent intent = new Intent();
				intent.putExtra(RESULT_ORIGINAL_ADDRESS, original_address_select.getText().toString());
				intent.putExtra(RESULT_DESTINATION_ADDRESS, destination_address_select.getText().toString());
				
				// The four branches cover every combination of the two boxes, so search_type is
				// always set; for example, both checked gives GOODS_AND_VOITURE, which is 5.
				if (carriage_ability_check.isChecked() == false && goods_source_check.isChecked() == true)
				{
					intent.putExtra(SELECT_TYPE, GOODS);
					search_type = GOODS;
				}
				else if (carriage_ability_check.isChecked() == true && goods_source_check.isChecked() == false)
				{
					intent.putExtra(SELECT_TYPE, VOITURE);
					search_type = VOITURE;
				}
				else if (carriage_ability_check.isChecked() == true && goods_source_check.isChecked() == true)
				{
					intent.putExtra(SELECT_TYPE, GOODS_AND_VOITURE);
					search_type = GOODS_AND_VOITURE;
				}
				else if (carriage_ability_check.isChecked() == false && goods_source_check.isChecked() == false)
				{
					intent.putExtra(SELECT_TYPE, UNKNOWN);
					search_type = UNKNOWN;
				}

				// The history entry uses the same Original and Destination keys the spinner's
				// adapter binds, so it can be shown and picked again later.
				Map<String, String> insert_item = new HashMap<String, String>(); 
				insert_item.put("Original", original_address_select.getText().toString());
				insert_item.put("Destination", destination_address_select.getText().toString());
				search_history_list_adapter.AddDatabaseHistory(insert_item);

				UserRecord user_record = new UserRecord(address_select_local);
				// The type is stored in the search or the publish type record, and onCreate
				// reads the same record back to restore the boxes.
				if (select_type == SEARCH_ADDRESS) user_record.SaveUserData(String.valueOf(search_type), UserRecord.SEARCH_TYPE_POSITION, 5);
				else if (select_type == PUBLISH_ADDRESS) user_record.SaveUserData(String.valueOf(search_type), UserRecord.PUBLISH_TYPE_POSITION, 5);

				// setResult is called before finish so the caller receives the intent.
				setResult(RESULT_OK, intent);
				AddressSelectView.this.finish();
				AddressSelectView.this.overridePendingTransition(R.anim.in_right_to_left, R.anim.out_right_to_left);
			}
			else if (country_all_btn == v)
			{
				select_area_text.setText(R.string.country_all);
        		ReadAreaList("0");
			}
			else if (original_address_select == v)
			{
				original_address_select.setBackgroundResource(R.drawable.bg_2);
				destination_address_select.setBackgroundResource(R.drawable.bg_3);
				// From here on, grid taps write into the origin field.
				select_area_text = original_address_select;
        		ReadAreaList("0");
			}
			else if (destination_address_select == v)
			{
				destination_address_select.setBackgroundResource(R.drawable.bg_2);
				original_address_select.setBackgroundResource(R.drawable.bg_3);
				select_area_text = destination_address_select;
        		ReadAreaList("0");
			}
			else if (select_type == PUBLISH_ADDRESS)
			{
				// In publish mode the boxes exclude each other: checking one unchecks the other.
				if (goods_source_check == v && goods_source_check.isChecked()) carriage_ability_check.setChecked(false);
				else if (carriage_ability_check == v && carriage_ability_check.isChecked()) goods_source_check.setChecked(false);
			}
			else 
			{
				// In search mode at least one box stays checked: a click that would leave both
				// unchecked re-checks the clicked box.
				if (goods_source_check == v && carriage_ability_check.isChecked() == false)
					goods_source_check.setChecked(true);
				else if (carriage_ability_check == v && goods_source_check.isChecked() == false)
					carriage_ability_check.setChecked(true);
			}
		}
	};
	private OnItemSelectedListener item_selected_listener = new OnItemSelectedListener() {
        private boolean default_item = true;
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (search_history_spinner == parent)
            {
	            // The spinner fires a selection for its initial item once the adapter is set, and
	            // skipping that first call keeps the texts passed in from being overwritten by a
	            // history entry.
	            if (!default_item)
	            {
	                Map<String, String> item_map = search_history_list_adapter.getItem(position);
	                original_address_select.setText(item_map.get("Original"));
	                destination_address_select.setText(item_map.get("Destination"));
	            }
	            else default_item = false;
            }
        }//public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        public void onNothingSelected(AdapterView<?> parent) {
        }//public void onNothingSelected(AdapterView<?> parent)
	};
	
	private OnItemClickListener item_click_listener = new OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (address_select_view == parent)
			{
        		// Each grid row carries the ID and Title keys of an AreaInfo record; the tapped
        		// title replaces the field text, so after drilling down the field holds the
        		// deepest area tapped.
        		String parent_id = address_list.get(position).get("ID");
        		select_area_name = address_list.get(position).get("Title");
        		select_area_text.setText(select_area_name);
        		ReadAreaList(parent_id);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.address_select_layout);
		active_btn = (Button)findViewById(R.id.active_btn_id);
		active_btn.setText(this.getIntent().getStringExtra(ACTIVE_BTN_NAME));
		active_btn.setOnClickListener(address_select_click_listener);
		
		int addr_type = this.getIntent().getIntExtra(ADDRESS_TYPE, UNKNOWN);
		select_type = this.getIntent().getIntExtra(SELECT_TYPE, UNKNOWN);
		UserRecord user_record = new UserRecord(this);
		
		country_all_btn = (Button)findViewById(R.id.country_all_btn_id);
		country_all_btn.setOnClickListener(address_select_click_listener);
		goods_source_check = (CheckBox)findViewById(R.id.goods_source_check_id);
		goods_source_check.setOnClickListener(address_select_click_listener);
		carriage_ability_check = (CheckBox)findViewById(R.id.carriage_ability_check_id);
		carriage_ability_check.setOnClickListener(address_select_click_listener);
		// The stored type must be numeric text or Integer.parseInt throws; if select_type is
		// neither mode, search_type stays 0 and no box starts checked.
		if (select_type == SEARCH_ADDRESS)
		{
			search_type = Integer.parseInt(user_record.ReadUserData(UserRecord.SEARCH_TYPE_POSITION, 5));
		}
		else if (select_type == PUBLISH_ADDRESS)
		{
			search_type = Integer.parseInt(user_record.ReadUserData(UserRecord.PUBLISH_TYPE_POSITION, 5));
		}
		if (search_type == GOODS) goods_source_check.setChecked(true);
		else if (search_type == VOITURE) carriage_ability_check.setChecked(true);
		else if (search_type == GOODS_AND_VOITURE) 
		{
			goods_source_check.setChecked(true);
			carriage_ability_check.setChecked(true);
		}
		
		
		original_address_select = (TextView)findViewById(R.id.original_address_select_id);
		original_address_select.setText(this.getIntent().getStringExtra(RESULT_ORIGINAL_ADDRESS));
		original_address_select.setOnClickListener(address_select_click_listener);
		destination_address_select = (TextView)findViewById(R.id.destination_address_select_id);
		destination_address_select.setText(this.getIntent().getStringExtra(RESULT_DESTINATION_ADDRESS));
		destination_address_select.setOnClickListener(address_select_click_listener);

		if (addr_type == ORIGINAL_ADDRESS) 
		{
			original_address_select.setBackgroundResource(R.drawable.bg_2);
			select_area_text = original_address_select;
		}
		else if (addr_type == DESTINATION_ADDRESS) 
		{
			destination_address_select.setBackgroundResource(R.drawable.bg_2);
			select_area_text = destination_address_select;
		}
		
        search_history_spinner = (Spinner)findViewById(R.id.serach_history_spinner_id);
        // History rows are bound through the Original and Destination keys to the two text views
        // of each spinner row.
        search_history_list_adapter = new HistoryListAdapter(this, "UserSerach", 
    			R.layout.line_serach_history_list_item_layout,
    			new String[]{"Original", "Destination"}, 
    			new int[]{R.id.original_address_view_id, R.id.destination_address_view_id}, 
    			"SerachTime", "SerachCount",
    			R.id.delete_button_id);
        search_history_spinner.setAdapter(search_history_list_adapter);
        search_history_spinner.setOnItemSelectedListener(item_selected_listener);
		
		address_select_view = (GridView)findViewById(R.id.address_list_view_id);
		
		
		// The adapter reads this same list object, so every level is loaded by clearing and
		// refilling it in place and then calling notifyDataSetChanged.
		address_list = new ArrayList<Map<String, String>>();
		address_list_adapter = new SimpleAdapter(this, address_list, 
				R.layout.address_list_item_layout, new String[]{"Title"}, 
        		new int[]{R.id.address_item_text_id});
		address_select_view.setAdapter(address_list_adapter);
		address_select_view.setOnItemClickListener(item_click_listener);
		
		address_select_local = this;
		
		area_progress_dialog = new ProgressDialog(this);
		// The dialog cannot be dismissed by the user; only the reply and error callbacks close it.
		area_progress_dialog.setCancelable(false);
		area_progress_dialog.setMessage("正在更新地址，请稍后。。。。。。");
		// This activity is passed as the InternetReturn receiver, so replies arrive in
		// InternetReturnNotify and failures in ReturnErrorNotify.
		area_list_http = new HttpConnectedCommand(this, 
				"GetAreaList.aspx", this, "POST");
    	
		parent_id_list = new ArrayList<String>();
    	carriage_info_database = new CarriageInfoDatabase(this, 
    			"info_database.db", null, 1);
        
        // Id "0" is the root level that every drill-down starts from.
        ReadAreaList("0");
	}
	
	private void ReadAreaList(String parent_id)
	{
		// The id is pushed before anything is known about the level, so the fetch callbacks pop it
		// again when no areas come back.
		parent_id_list.add(parent_id);
		// sqlEscapeString quotes the id for the WHERE clause, so "0" becomes ParentID = '0'.
		int read_count = carriage_info_database.GetTableRecordCount("AreaInfo", 
				"ParentID = " + DatabaseUtils.sqlEscapeString(parent_id));
		if (read_count <= 0){
			// not cached locally yet, fetch from the server
			area_progress_dialog.show();
			new NetworkConfig(this);
			String request = "request=parentid_list&parent_id=" + parent_id; 
			area_list_http.SendCommand("r.carrier.example", null, request.getBytes(), "UTF-8", false);
		}
		else {
			address_list.clear();
			carriage_info_database.Query("AreaInfo", 
					"ParentID = " + DatabaseUtils.sqlEscapeString(parent_id), address_list, null);
			address_list_adapter.notifyDataSetChanged();
		}
	}
	private void ReadParentAreaList()
	{
		// Requires at least two entries, which onKeyUp checks. For a stack of "0", "12", "345",
		// this requeries "12" and leaves "0", "12". Only the local table is read, because every
		// shown level was either read from it or inserted after a fetch.
		String parent_id = parent_id_list.get(parent_id_list.size() - 2);
		parent_id_list.remove(parent_id_list.size() - 1);
		address_list.clear();
		carriage_info_database.Query("AreaInfo", 
				"ParentID = " + DatabaseUtils.sqlEscapeString(parent_id), address_list, null);
		address_list_adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Any key release is handled here: while below the root it moves up one level and skips
		// super, so the activity stays open; at the root, super handles the key.
		if (parent_id_list.size() > 1){
			ReadParentAreaList();
		}else{
			ret = super.onKeyUp(keyCode, event); 
			AddressSelectView.this.overridePendingTransition(R.anim.in_right_to_left, R.anim.out_right_to_left);
		}
      return ret;
	}
	@Override
	public void InternetReturnNotify(HttpConnectedCommand http_connected,
			Object internet_return_data) {
		UnscrambleXml unscramble_xml = new UnscrambleXml();
		String internet_return_text = (String)internet_return_data;
		List<Map<String, String>> address_list_map = new ArrayList<Map<String, String>>();
        // The reply is first parsed into a scratch list so that an empty reply does not clear the
        // level currently on screen.
        unscramble_xml.ReadXmlFile(internet_return_text, "area", address_list_map);
		area_progress_dialog.cancel();
		if (address_list_map.size() > 0){
			address_list.clear();
			// Parsing again straight into address_list keeps the adapter's list object, and the
			// Insert caches these rows so the next visit to this parent reads locally.
			unscramble_xml.ReadXmlFile(internet_return_text, "area", address_list);
	    	carriage_info_database.Insert("AreaInfo", address_list);
			address_list_adapter.notifyDataSetChanged();
		}else{
			// no child areas: stay on the current level
			parent_id_list.remove(parent_id_list.size() - 1);
		}
	}

	@Override
	public void InternetDownloadProgress(HttpConnectedCommand http_connected,
			int download_progress_value) {
		
	}

	@Override
	public void InternetDownloadProgressMax(HttpConnectedCommand http_connected,
			int download_progress_max) {
		
	}

	@Override
	public void InternetUploadProgress(HttpConnectedCommand http_connected,
			int upload_progress_value) {
		
	}

	@Override
	public void InternetUploadProgressMax(HttpConnectedCommand http_connected,
			int upload_progress_max) {
		
	}

	@Override
	public void ReturnErrorNotify(HttpConnectedCommand http_connected,
			int err_on, String ret_html) {
		// As with an empty reply, the level on screen stays and the pushed id is popped.
		area_progress_dialog.cancel();
		parent_id_list.remove(parent_id_list.size() - 1);
		Toast.makeText(this, "地区读取失败，请稍后重试", Toast.LENGTH_LONG).show();
	}
}
