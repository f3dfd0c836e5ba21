/*
 * Shows the settings screen as three tappable lists (personal, company, app) and keeps the value
 * column of each list in step with the server and with child screens. onCreate builds the lists
 * and then sends a true-name query. Its reply triggers a company-name query, and that reply fills
 * the company list. All three requests share one HttpConnectedCommand, so InternetReturnNotify
 * tells them apart by the reply text alone. Tapping a row opens a child activity with
 * startActivityForResult, and onActivityResult writes returned names back into the row data.
 * Logout goes through a confirm dialog; a successful reply saves false as the login record and
 * finishes with RESULT_OK.
 */
package carriage.setup;

import InternetAccess.HttpConnectedCommand;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.jaldabex.main.R;
import com.jaldabex.main.UserRecord;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import notify.InternetReturn;

/**
 * The activity is its own InternetReturn callback, so every server reply for this screen arrives
 * in InternetReturnNotify on this instance.
 */
public class CarriageSetupView extends Activity implements InternetReturn{

	//ReturnErrorNotify()函数连接错误类型定义:
	//-1:网络连接错误，无法连接到网络。
	//-2:连接超时。-3:服务器错误。
	//-5:参数错误。
	
	
	//------------------------------
	//本地Activity请求信号量定义
	public static final int SETUP_NAME_ACTIVITY = 1000;
	public static final int SETUP_ALTER_PASSWORD_ACTIVITY = 1001;
	public static final int SETUP_MESSAGE_RECEIVE_ACTIVITY = 1002;
	public static final int SETUP_VERSIONS_INFO_ACTIVITY = 1003;
	public static final int SETUP_FEEDBACK_INFO = 1004;
	public static final int SETUP_NETWORK_INTERFACE_ACTIVITY = 1005;
	public static final int SETUP_SEND_POSTITON_ACTIVITY = 1006;
	/**
	 * onActivityResult reacts only to SETUP_NAME_ACTIVITY and SETUP_COMPANY_NAME_ACTIVITY; the
	 * codes for the message, version and feedback screens only tag launches whose results are
	 * ignored.
	 */
	public static final int SETUP_COMPANY_NAME_ACTIVITY = 1007;
	
	//------------------------------
	//Activity 之间数据传递信号量定义
	public static final String PERSONAGE_NAME = "personage_name";
	/**
	 * The value must equal the literal "company_name" key that CompanyNameSetupView uses for its
	 * extra, in both directions.
	 */
	public static final String COMPANY_NAME = "company_name";
	public static final String ALTER_PASSWORD = "alter_passWord";
	public static final String MESSAGE_RECEIVE = "message_receive";
	public static final String SEND_POSITION_INTERVAL_TIME = "send_position_interval_time";
	//------------------------------
	//Activity控件定义
	private Button logout_button;
	private ImageButton return_carriage_main_btn;
	private CarriageCircleListView personage_list_view;
	/**
	 * Each list view is paired with a SimpleAdapter over a list of row maps; the adapter reads
	 * those maps by reference, so an edited map shows once notifyDataSetChanged is called.
	 */
	private SimpleAdapter personage_list_view_adapter;
	private CarriageCircleListView software_setup_list;
	private SimpleAdapter software_setup_list_view_adapter;
	private CarriageCircleListView company_setup_list;
	private SimpleAdapter company_list_view_adapter;
	
	/**
	 * Holds this activity so the anonymous listeners can pass it as the Intent context, where a
	 * bare "this" would be the listener.
	 */
	private CarriageSetupView carriage_setup_local;
	//------------------------------
	//内存变量定义
	private Context context;
	/**
	 * Row data for the software list; index 1 is also where SetPositionSendIntervalTime writes its
	 * text.
	 */
	private List<Map<String,Object>> application_list_menu;
	/**
	 * Index 0 is changed through SetPersonageName, and index 1 gets the stored user name at the
	 * end of onCreate.
	 */
	private List<Map<String,Object>> personage_list_menu;
	/**
	 * Index 2 holds the company name, written by SetCompanyName and by the CompanyName reply.
	 */
	private List<Map<String,Object>> company_list_menu;
	/**
	 * One command object carries the true-name, company-name and logout requests, and their
	 * replies all reach the same callback.
	 */
	private HttpConnectedCommand http_logout_command;
	/**
	 * Built once in onCreate; the logout button only shows it, and the request itself is sent from
	 * its positive button.
	 */
	private AlertDialog setup_view_alert_dialog;
	
	//按钮相应函数
	private View.OnClickListener setup_button_click_listener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Compares by reference against the two buttons wired in onCreate; any other view does
			// nothing.
			if(logout_button == v)
			{
				setup_view_alert_dialog.show();
			}
			if(return_carriage_main_btn == v)
			{
				finish();
				// Called after finish() so the exit uses the right-to-left slide.
				overridePendingTransition(R.anim.in_right_to_left, R.anim.out_right_to_left);
			}
		}
	};
	
	//提示框按钮相应函数
	private DialogInterface.OnClickListener alert_dialog_click_listener = new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Both dialog buttons share this listener; only the positive button sends a request,
			// and the negative one just lets the dialog close.
			if(setup_view_alert_dialog == dialog)
			{
				if(which == DialogInterface.BUTTON_POSITIVE)
				{
					UserRecord user_record = new UserRecord(context);
					NetworkConfig network_config = new NetworkConfig(context);
					String logout_command;
					try {
						// The user name is URL-encoded in UTF-8 because it goes into a form-style
						// body; the user id is appended as read.
						logout_command = "request=logout&user_id=" + user_record.ReadUserID() + "&user_name=" + URLEncoder.encode(user_record.ReadName(),"UTF-8");
						// The outcome is handled in InternetReturnNotify, which matches the reply
						// text.
						http_logout_command.SendCommand(network_config.ReadServiceAddress(),null,logout_command.getBytes(), "UTF-8",false);
					} catch (UnsupportedEncodingException e) {
						// UTF-8 is a standard charset, so this catch exists only because encode
						// declares the checked exception.
						e.printStackTrace();
					}
				}
			}
			
		}
		

	};
	
	//用户设置函数定义
	private AdapterView.OnItemClickListener setup_list_listener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> list_view, View view, int index, long id) {
			
			// One listener serves all three lists. The list_view identity selects the table, and
			// index is the row position, matching the label arrays in the Set...SetupList methods.
			if(personage_list_view == list_view)
			{
				switch(index)
				{
				case 0:{
					    	Intent intent = new Intent(carriage_setup_local,SetupNameView.class);
					    	// Passes the name currently in row 0 so the name screen can start from
					    	// it; this is null until the true-name reply has arrived.
					    	intent.putExtra(PERSONAGE_NAME,(String)personage_list_menu.get(0).get("item_message"));
					    	CarriageSetupView.this.startActivityForResult(intent, SETUP_NAME_ACTIVITY);
					    	CarriageSetupView.this.overridePendingTransition(R.anim.in_left_to_right, R.anim.out_left_to_right);
					    }break;
				// Rows 1 and 3 to 5 have no action.
				case 1: break;
				case 2:{
						Intent intent = new Intent(carriage_setup_local,AlterPassWordView.class);
						CarriageSetupView.this.startActivityForResult(intent,SETUP_ALTER_PASSWORD_ACTIVITY);
						CarriageSetupView.this.overridePendingTransition(R.anim.in_left_to_right, R.anim.out_left_to_right);
					}break;
				case 3: break;
				case 4: break;
				case 5: break;
				default: break;
				}
			}
			
			
			if(company_setup_list == list_view)
			{
				switch(index)
				{
				case 2:{
						// Row 2 holds the company name, which is sent under the literal key that
						// CompanyNameSetupView reads.
						String company_name = (String)company_list_menu.get(2).get("item_message");
						Intent intent = new Intent(carriage_setup_local, CompanyNameSetupView.class);
						intent.putExtra("company_name", company_name);
						// A RESULT_FIRST_USER reply carrying the new name is applied in
						// onActivityResult.
						startActivityForResult(intent, CarriageSetupView.SETUP_COMPANY_NAME_ACTIVITY);
						overridePendingTransition(R.anim.in_left_to_right, R.anim.out_left_to_right);
					}break;
				default: break;
				}
			}
			
			if(software_setup_list == list_view)
			{
				switch(index)
				{
				// Each of rows 0 to 2 opens a screen; onActivityResult does not handle their
				// results.
				case 0:{
						Intent intent = new Intent(carriage_setup_local,MessageReceiveView.class);
				    	CarriageSetupView.this.startActivityForResult(intent,SETUP_MESSAGE_RECEIVE_ACTIVITY);
				    	CarriageSetupView.this.overridePendingTransition(R.anim.in_left_to_right, R.anim.out_left_to_right);
				    }break;
				case 1:{
						Intent intent = new Intent(carriage_setup_local,VersionsInformationView.class);
						CarriageSetupView.this.startActivityForResult(intent, SETUP_VERSIONS_INFO_ACTIVITY);
						CarriageSetupView.this.overridePendingTransition(R.anim.in_left_to_right, R.anim.out_left_to_right);
					}break;
				case 2:{
						Intent intent = new Intent(carriage_setup_local,FeedbackInformationView.class);
						CarriageSetupView.this.startActivityForResult(intent, SETUP_FEEDBACK_INFO);
						CarriageSetupView.this.overridePendingTransition(R.anim.in_left_to_right, R.anim.out_left_to_right);
					}break;
				default:
					break;
				}
			}
			
		}
	
	};
	
	
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // The layout must be set before the findViewById calls in the list setup methods, or they
	    // would find nothing.
	    setContentView(R.layout.carriage_setup_view_layout);
	    // The application context serves toasts, adapters and the storage helpers; the dialog is
	    // built with this activity instead, because a dialog needs an activity window.
	    context = getApplicationContext();
	    carriage_setup_local = this;
	    // The command gets this activity as its callback; the endpoint and the POST method are
	    // shared by every request sent from this screen.
	    http_logout_command = new HttpConnectedCommand(context,"UserLogin.aspx",this,"POST");
	    setup_view_alert_dialog = new AlertDialog.Builder(this)
	    							.setTitle("退出56Q")
	    							.setMessage("是否注销登陆？")
	    							.setNegativeButton("取消", alert_dialog_click_listener)
	    							.setPositiveButton("确定", alert_dialog_click_listener)
	    							.create();
	    return_carriage_main_btn = (ImageButton)findViewById(R.id.return_carriage_main_btn_id);
	    return_carriage_main_btn.setOnClickListener(setup_button_click_listener);
	    logout_button = (Button)findViewById(R.id.logout_button_id);
	    logout_button.setOnClickListener(setup_button_click_listener);
	    // The lists must exist before the query below and before the write into
	    // personage_list_menu at the end of this method.
	    SetPersonageSetupList(context);
	    SetCompanySetupList(context);
	    SetSoftwareSetupList(context);
	    NetworkConfig network_config = new NetworkConfig(context);
	    UserRecord user_record = new UserRecord(context);
	    String user_id = user_record.ReadUserID();
	    String user_name = user_record.ReadName();
	    try {
	    	// Starts the reply chain: a "TrueName is" reply makes InternetReturnNotify ask for the
	    	// company name next.
	    	String true_name_query = "request=GetTrueName&user_id="+user_id+"&user_name="+URLEncoder.encode(user_name,"UTF-8");
	    	http_logout_command.SendCommand(network_config.ReadServiceAddress(),null,true_name_query.getBytes(),"UTF-8",false);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	    
	    // Row 1 gets the stored user name directly in its map; no notifyDataSetChanged is called
	    // here.
	    personage_list_menu.get(1).put("item_message", user_record.ReadName());
	 }
	 
	 
	//设置个人信息设置列表
	private void SetPersonageSetupList(Context in_context)
	{
		// The label order fixes the row indices that the listener's cases and SetPersonageName's
		// index 0 depend on.
		String personage_list_item[] = {"姓名","用户名","修改密码","QQ","手机","固话"};
		
		personage_list_menu = GetCarriageApplicationItemName(personage_list_item);
	    personage_list_view_adapter = new SimpleAdapter(
	    		context,
	    		personage_list_menu,
	    		R.layout.carriage_applicaiton_setup_item,
	    		new String[]{"item_title","item_message"},
	    		new int[]{R.id.item_title_view_id,R.id.item_message_view_id}
	    		);
	    
	    
	    personage_list_view = (CarriageCircleListView)findViewById(R.id.personage_setup_list_id);
	    personage_list_view.setAdapter(personage_list_view_adapter);
	    personage_list_view_adapter.notifyDataSetChanged();
	    // Called after setAdapter, because SetListViewHeight measures the adapter's rows.
	    SetListViewHeight(personage_list_view);
	    personage_list_view.setOnItemClickListener(setup_list_listener);
	}
	
	//设置公司信息设置列表
	public void SetCompanySetupList(Context in_context)
	{
		// Row 2 is the company name row used by the listener, SetCompanyName and the CompanyName
		// reply, so reordering these labels shifts all three.
		String company_list_item[] = {"性别","地区","公司名称","业务介绍","网址"};
		
		company_list_menu = GetCarriageApplicationItemName(company_list_item);
		company_list_view_adapter = new SimpleAdapter(
	    		context,
	    		company_list_menu,
	    		R.layout.carriage_applicaiton_setup_item,
	    		new String[]{"item_title","item_message"},
	    		new int[]{R.id.item_title_view_id,R.id.item_message_view_id}
	    		);
	    
	    
	    company_setup_list = (CarriageCircleListView)findViewById(R.id.company_setup_list_id);
	    company_setup_list.setAdapter(company_list_view_adapter);
	    SetListViewHeight(company_setup_list);
	    company_setup_list.setOnItemClickListener(setup_list_listener);
	}
	
	
	
	//设置应用设置列表
	private void SetSoftwareSetupList(Context in_context)
	{
		// Index 1 here is the row that SetPositionSendIntervalTime overwrites.
		String carriage_application_item[] = {"消息通知","版本更新","信息反馈"};
		application_list_menu = GetCarriageApplicationItemName(carriage_application_item);
		software_setup_list_view_adapter = new SimpleAdapter(
	    		context,
	    		application_list_menu,
	    		R.layout.carriage_applicaiton_setup_item,
	    		new String[]{"item_title","item_message"},
	    		new int[]{R.id.item_title_view_id,R.id.item_message_view_id}
	    		);
	    
	    
	    software_setup_list = (CarriageCircleListView)findViewById(R.id.software_setup_list_id);
	    software_setup_list.setAdapter(software_setup_list_view_adapter);
	    SetListViewHeight(software_setup_list);
	    software_setup_list.setOnItemClickListener(setup_list_listener);
	}
	
	
	
	//动态改变ListView高度
	private void SetListViewHeight(ListView listView) {  
        // 获取ListView对应的Adapter  
        ListAdapter listAdapter = listView.getAdapter();   
        // Without an adapter, the list keeps its current height.
        if (listAdapter != null) {  
            int totalHeight = 0;  
            int len = listAdapter.getCount();
            for (int i = 0; i < len; i++) { // listAdapter.getCount()返回数据项的数目  
                // Each row view is created fresh, with no convert view, only to be measured; it is
                // never attached.
                View listItem = listAdapter.getView(i, null, listView);  
                // measure(0, 0) passes UNSPECIFIED specs, so each row reports the height it wants.
                listItem.measure(0, 0);  // 计算子项View 的宽高  
                totalHeight += listItem.getMeasuredHeight();  // 统计所有子项的总高度  
            }  
          
            ViewGroup.LayoutParams params = listView.getLayoutParams();  
          
            // listView.getDividerHeight()获取子项间分隔符占用的高度  
            params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));  
            listView.setLayoutParams(params);
        }
    } 
	
	
	//修改个人信息中姓名
	public void SetPersonageName(String personage_name)
	{
		// The map is edited in place, set() stores the same object back, and notifyDataSetChanged
		// makes the adapter re-read row 0.
		Map<String, Object> personage_item = personage_list_menu.get(0);
		personage_item.put("item_message", personage_name);
		personage_list_menu.set(0, personage_item);
		personage_list_view_adapter.notifyDataSetChanged();
	}
	
	
	
	//设置公司名称
	public void SetCompanyName(String company_name)
	{
		// Row 2 is the company name row; the update follows the same in-place pattern as
		// SetPersonageName.
		Map<String, Object> name_item = company_list_menu.get(2);
		name_item.put("item_message", company_name);
		company_list_menu.set(2,name_item);
		company_list_view_adapter.notifyDataSetChanged();
	}
	
	
	
	//名称修改界面返回的新名称
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Both name screens hand back the new name with result 1 (RESULT_FIRST_USER).
		if(resultCode == RESULT_FIRST_USER && requestCode == SETUP_NAME_ACTIVITY)
			SetPersonageName(data.getStringExtra(PERSONAGE_NAME));
		else if(resultCode == RESULT_FIRST_USER && requestCode == SETUP_COMPANY_NAME_ACTIVITY)
			SetCompanyName(data.getStringExtra(COMPANY_NAME));
	}
	
	
	
	//设置发送坐标数据间隔时间
	public void SetPositionSendIntervalTime(int interval_time)
	{
		String interval_time_str;
		// A positive minute count is shown with its unit, so 5 becomes "5分钟"; zero or a negative
		// value shows "关闭".
		if(interval_time > 0)
		{
			interval_time_str = interval_time + "分钟";
		}
		else
		{
			interval_time_str = "关闭";
		}
		// Writes into row 1 of the software list.
		Map<String,Object> interval_time_item = application_list_menu.get(1);
		interval_time_item.put("item_message", interval_time_str);
		application_list_menu.set(1, interval_time_item);
		software_setup_list_view_adapter.notifyDataSetChanged();
	}
	
	
	
	
	//设置标题函数定义
	private List<Map<String,Object>> GetCarriageApplicationItemName(String item_texts[])
	{
		// Each label gets one map: "item_title" holds the label, and "item_message" starts as
		// null, which SimpleAdapter binds as empty text until a value is written.
		List<Map<String,Object>> item_list = new ArrayList<Map<String,Object>>(); 
		
		for(int si = 0; si < item_texts.length; si++)
		{
			Map<String,Object> item_data = new HashMap<String,Object>();
			item_data.put("item_title",item_texts[si]);
			item_data.put("item_message",null);
			item_list.add(item_data);
		}
		
		return item_list;
	}


	@Override
	public void InternetReturnNotify(HttpConnectedCommand http_connected,
			Object internet_return_data) {
		// Replies from any other command object are ignored.
		if(http_connected == http_logout_command)
		{
			// Exact matches are checked first; the prefix checks use indexOf(...) == 0, so the
			// prefix must begin the text.
			String internet_return_text = (String)internet_return_data;
			// Either wording counts as a successful logout.
			if(internet_return_text.equals("Logout success") || internet_return_text.equals("Logout succeeded"))
			{
				Toast.makeText(context, "用户注销成功。", Toast.LENGTH_SHORT).show();
				UserRecord user_record = new UserRecord(context);
				// The login record is saved as false before finishing, and the caller receives
				// RESULT_OK.
				user_record.SaveUserLoginRecord(false);
				Intent intent = new Intent();
				CarriageSetupView.this.setResult(RESULT_OK, intent);
				CarriageSetupView.this.finish();
				CarriageSetupView.this.overridePendingTransition(R.anim.in_right_to_left,R.anim.out_right_to_left);
			}
			else if(internet_return_text.indexOf("TrueName is") == 0)
			{
				NetworkConfig network_config = new NetworkConfig(context);
				// The value starts two characters past "= ": for "TrueName is = Wang", indexOf
				// gives 12, pos is 14, and the name is "Wang".
				int pos = internet_return_text.indexOf("= ") + 2;
				String user_name = internet_return_text.substring(pos);
				SetPersonageName(user_name);
				UserRecord user_record = new UserRecord(context);
		    	String user_id = user_record.ReadUserID();
		    	// The company query uses the stored name from UserRecord, not the true name just
		    	// parsed.
		    	user_name = user_record.ReadName();
		    	try {
		    		String company_name_query = "request=GetCompanyName&user_id="+user_id+"&user_name="+URLEncoder.encode(user_name,"UTF-8");
		    		http_logout_command.SendCommand(network_config.ReadServiceAddress(),null,company_name_query.getBytes(),"UTF-8",false);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			else if(internet_return_text.indexOf("CompanyName is") == 0)
			{
				// Parsed the same way as the true name: everything after the first "= ".
				int pos = internet_return_text.indexOf("= ") + 2;
				String company_name = internet_return_text.substring(pos);
				Map<String,Object> name_item = company_list_menu.get(2);
				name_item.put("item_message", company_name);
				company_list_menu.set(2, name_item);
				company_list_view_adapter.notifyDataSetChanged();
				SetCompanyName(company_name);
			}
			else
			{
				// Any reply that matches none of the checks above lands here and shows the
				// logout-failure toast.
				Toast.makeText(context, "用户注销失败。", Toast.LENGTH_SHORT).show();
			}
		}
	}


	/**
	 * Errors from any request sent on this screen produce no message.
	 */
	@Override
	public void ReturnErrorNotify(HttpConnectedCommand http_connected,
			int err_on, String ret_html) {
		
	}

	/**
	 * The progress callbacks belong to the InternetReturn interface and do nothing on this screen.
	 */
	@Override
	public void InternetUploadProgressMax(HttpConnectedCommand http_connected,
			int upload_progress_max) {
		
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
	public void InternetDownloadProgress(HttpConnectedCommand http_connected,
			int download_progress_value) {
		
	}
	
}
