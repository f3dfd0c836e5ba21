/*
 * Main search screen. onCreate restores the newest saved search addresses from the local database,
 * starts loading the first page into CarriageInfoListView, and starts and binds
 * CarriageInfoService. The service receives the list view once connected. Tapping either address
 * opens AddressSelectView; a successful result replaces both addresses, clears the list, sets the
 * returned search type and reloads from row 0. The list view must be found before the first read
 * and before the service connects, and the binding is released in onDestroy.
 */
package carriage.operate;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import carriage.operate.address.AddressSelectView;
import carriage.setup.CarriageInfoDatabase;

import com.jaldabex.main.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import notify.CarriageInfoService;

public class CarriageMain extends Activity{
/**
 * Set to this in onCreate; the click listener uses it as the Context for its intents.
 */
private  CarriageMain carriage_main_local; //本地调用
private  MainMenuOperate   main_menu_operate;//菜单操作
private  TextView    original_address_select_view;//出发地址选择
private  TextView    destination_address_select_view;//目的地选择
private  CarriageInfoDatabase    carriage_info_database;       //读取数据库
private  CarriageInfoListView   carriage_info_list;   
private  List<Map<String,Object>>    original_address_list;

private  ImageButton    carriage_setup_menu_btn;  //搜索和菜单
/**
 * One listener serves three views and picks the action by comparing the view's identity.
 */
private  View.OnClickListener  carriage_main_click_listener=new  View.OnClickListener(){
	@Override
	public void onClick(View v) {
		// Both pickers open AddressSelectView with request code 0 and pass both current addresses
		// so both can come back. They differ only in address_type.
		if(original_address_select_view==v){
		Intent address_area_intent=new Intent(carriage_main_local,AddressSelectView.class);	
	    address_area_intent.putExtra("active", "搜索");
	    address_area_intent.putExtra("address_type", AddressSelectView.ORIGINAL_ADDRESS);
	    address_area_intent.putExtra("select_type", AddressSelectView.SEARCH_ADDRESS);
	    address_area_intent.putExtra("result_original_address", original_address_select_view.getText().toString());
	    address_area_intent.putExtra("result_destination_address", destination_address_select_view.getText().toString());
	    // Request code 0 is the one onActivityResult handles.
	    startActivityForResult(address_area_intent,0);
	    overridePendingTransition(R.anim.in_left_to_right,R.anim.out_left_to_right);
		};
		if(destination_address_select_view==v){
			Intent address_area_intent=new Intent(carriage_main_local,AddressSelectView.class);	
		    address_area_intent.putExtra("active", "搜索");
		    address_area_intent.putExtra("address_type", AddressSelectView.DESTINATION_ADDRESS);
		    address_area_intent.putExtra("select_type", AddressSelectView.SEARCH_ADDRESS);
		    address_area_intent.putExtra("result_original_address", original_address_select_view.getText().toString());
		    address_area_intent.putExtra("result_destination_address", destination_address_select_view.getText().toString());
		    startActivityForResult(address_area_intent,0);
		    overridePendingTransition(R.anim.in_left_to_right,R.anim.out_left_to_right);
		};
		if(carriage_setup_menu_btn==v){
			// The menu button only opens the menu.
			main_menu_operate.ShowMenu();
		}
	}
};


//创建函数
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	this.setContentView(R.layout.carriage_main_layout);
	
	InitListData();
	main_menu_operate=new MainMenuOperate(this, findViewById(R.id.title_bar_view_id));	
    
	// Opens the local database file at schema version 1.
	carriage_info_database=new CarriageInfoDatabase(this,"info_database.db",null,1);	 
	carriage_setup_menu_btn=(ImageButton)findViewById(R.id.carriage_setup_menu_btn_id);
	carriage_setup_menu_btn.setOnClickListener(carriage_main_click_listener);
	original_address_select_view=(TextView)findViewById(R.id.original_address_select_id);
	original_address_select_view.setOnClickListener(carriage_main_click_listener);
	destination_address_select_view=(TextView)findViewById(R.id.destination_address_select_id);
	destination_address_select_view.setOnClickListener(carriage_main_click_listener);
	carriage_info_list=(CarriageInfoListView)findViewById(R.id.carriage_info_list_id);
	List<Map<String,String>>search_list=new ArrayList<Map<String,String>>();
	// Sorted newest first, so row 0 is the latest search; with no rows the address views keep
	// their layout text.
	carriage_info_database.Query("UserSerach", null, search_list, "SerachTime desc");
	if(search_list.size()>0){
	  original_address_select_view.setText(search_list.get(0).get("Original"));
	  destination_address_select_view.setText(search_list.get(0).get("Destination"));
	}	

	carriage_main_local=this;
	//发起读取运输信息
	carriage_info_list.ReadCarriageInfo(original_address_select_view.getText().toString(),
	destination_address_select_view.getText().toString(),0,CarriageInfoListView.PAGE_COUNT);	
    // startService keeps the service running apart from the binding, and bindService lets
    // service_conn pass it the list view.
    Intent service_intent=new  Intent(CarriageMain.this,CarriageInfoService.class);
    startService(service_intent);
    bindService(service_intent,service_conn,BIND_AUTO_CREATE);
}

private void  InitListData(){
	original_address_list=new ArrayList<Map<String,Object>>();	 
	Map<String,Object>original_address_item=new HashMap<String,Object>();
	original_address_list.add(original_address_item);	
}



//返回键事件捕捉
@Override
public boolean onKeyUp(int keyCode, KeyEvent event) {
    boolean  ret=false;
    // Only the back key reaches the default handling; every other key returns false here.
    if(keyCode==KeyEvent.KEYCODE_BACK)ret=super.onKeyUp(keyCode, event);
    return(ret);
}


//活动返回函数
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	super.onActivityResult(requestCode, resultCode, intent);
	switch(requestCode){
	case 0:
		// A cancelled pick leaves the addresses and list as they were.
		if(resultCode==RESULT_OK){
			original_address_select_view.setText(intent.getStringExtra("result_original_address"));
			destination_address_select_view.setText(intent.getStringExtra("result_destination_address"));
			// If select_type is missing, UNKNOWN becomes the search type.
			int search_type=intent.getIntExtra("select_type", AddressSelectView.UNKNOWN);
			// Clearing first means the read from row 0 rebuilds the list and does not add onto old
			// rows.
			carriage_info_list.ClearInfoList();
			carriage_info_list.SetSearchType(search_type);
			//发起读取运输信息
			carriage_info_list.ReadCarriageInfo(original_address_select_view.getText().toString(),
			destination_address_select_view.getText().toString(),0,CarriageInfoListView.PAGE_COUNT);	
		}
		break;
	default:
	}
}




@Override
protected void onDestroy() {
    super.onDestroy();
    // Releases the binding made in onCreate; the started service is not stopped here.
    unbindService(service_conn);
}

private  ServiceConnection service_conn=new ServiceConnection(){
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
     // The cast expects the service's own binder type.
     CarriageInfoService.ServiceBinder  service_binder=(CarriageInfoService.ServiceBinder)service;
     // Passes the list view so the service can work with it.
     service_binder.SetCarriageInfoList(carriage_info_list);
	}
	@Override
	public void onServiceDisconnected(ComponentName name) {

		
	}
};


}
