/*
 * Shows a list of scanned bills handed over by the scanning screen and sends them to the server in
 * one POST request. onCreate reads a title, a query_mode and a FieldTextList whose first object is
 * the list of row maps, then gives that list to a ScanCarriageBillBaseAdapter in LIST_MODE.
 * query_mode decides which buttons show: goods-collection mode shows the two fee buttons, and
 * every other mode shows one collate button titled from bill_list. One click listener joins the
 * rows' OrderCode values into a form body and sends it through a single HttpConnectedCommand while
 * a progress dialog waits. InternetReturnNotify and ReturnErrorNotify close the dialog, and the
 * first also turns known reply texts into toasts.
 */
package carriage.operate.carriageDocument.carriagebillscan;

import InternetAccess.HttpConnectedCommand;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldabex.main.R;

import java.util.List;
import java.util.Map;

import notify.InternetReturn;

// 条码扫描结果显示界面
public class ScanBillListView extends Activity implements InternetReturn {
	
	// 显示按钮标题
	private static String[] bill_list = {"确认装车","确认到站","确认提货"};
	
	/**
	 * Shared by all three request buttons; its replies come back to this activity through the
	 * InternetReturn callbacks below.
	 */
	private HttpConnectedCommand http_scan_collate; // 网络连接对象
	private ScanBillListView scan_bill_list_local;
	private ProgressDialog scan_collate_progress_dialog; // 进度对话框
	private Context context;
	private Button scan_collate_btn; // 扫描核对按钮
	private Button get_carriage_fee_btn; // 收取运费
	private Button get_goods_fee_btn; // 收取货款
	private ListView scan_carriage_bill_list; //  装车列表
	private List<Map<String,String>> scan_code_list; // 记录扫描条码列表对象
	private ScanCarriageBillBaseAdapter scan_carriage_bill_base_adapter; 
	/**
	 * Used directly as an index into bill_list and bill_list_request, so the caller must pass a
	 * valid query_mode extra and both arrays must keep the same order.
	 */
	private int query_mode;
	
	/**
	 * request_type sent by the collate button, chosen by query_mode; each entry pairs with the
	 * bill_list title at the same index.
	 */
	private String[] bill_list_request = {"create_main_code",
			"main_bill_to_destination",""};
	private ImageButton return_carriage_main_btn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_bill_list_layout);
        context = this.getApplicationContext();
        Intent intent = getIntent();
        // 获取界面传递来的数据
        String query_title = intent.getStringExtra("query_title");
        query_mode = intent.getIntExtra("query_mode", -1);
    	// The code_list extra must be a FieldTextList whose object at index 0 is the List of row
    	// maps, each holding at least an OrderCode.
    	FieldTextList field_text_list = (FieldTextList) intent.getSerializableExtra("code_list");
    	scan_code_list = (List<Map<String,String>>) field_text_list.GetObject(0);
        // 设置网络连接请求对象
        http_scan_collate = new HttpConnectedCommand(context,
        		 "CarriageBillQuery.aspx",
        		 this,"POST");
        // 设置进度对话框
        scan_collate_progress_dialog = new ProgressDialog(ScanBillListView.this);
		// 返回按钮
		return_carriage_main_btn = (ImageButton) findViewById(R.id.return_carriage_main_btn_id);
		return_carriage_main_btn.setOnClickListener(button_click_listener);
        scan_collate_btn = (Button) findViewById(R.id.verify_operate_btm_id);
        scan_collate_btn.setOnClickListener(button_click_listener);
        // The button title follows the mode, e.g. query_mode 1 gives "确认到站" and the request type
        // main_bill_to_destination.
        scan_collate_btn.setText(bill_list[query_mode]);
        get_goods_fee_btn = (Button)findViewById(R.id.get_goods_fee_btm_id);
        get_goods_fee_btn.setOnClickListener(button_click_listener);
        get_carriage_fee_btn = (Button)findViewById(R.id.get_carriage_fee_btm_id);
        get_carriage_fee_btn.setOnClickListener(button_click_listener);
        // 创建结果显示列表内容适配器的实例
        scan_carriage_bill_base_adapter = new 
        		ScanCarriageBillBaseAdapter(context,ScanCarriageBillBaseAdapter.LIST_MODE);
        // 添加扫描的装车单号到装车列表适配器
        scan_carriage_bill_base_adapter.SetScanBillList(scan_code_list);
        
        TextView scan_list_title_view = (TextView) findViewById(R.id.scan_list_title_view_id);
		scan_list_title_view.setText(query_title);
        // 显示装车列表的列表控件
        scan_carriage_bill_list = (ListView)findViewById(R.id.scan_carriage_bill_list_id);
        scan_carriage_bill_list.setAdapter(scan_carriage_bill_base_adapter);
        // With an empty list the collate branch would trim the "=" of query_billcode_order instead
        // of a comma, so all request buttons are disabled up front.
        if(scan_code_list.size() <= 0){
        	scan_collate_btn.setEnabled(false);
        	get_carriage_fee_btn.setEnabled(false);
        	get_goods_fee_btn.setEnabled(false);
        }
        // Goods mode keeps only the two fee buttons; other modes keep only the collate button, and
        // the dialog title is set once here for the whole screen.
        if(query_mode == BillScanView.GET_GOODS)
        {
        	scan_collate_btn.setVisibility(View.GONE);
        	scan_collate_progress_dialog.setTitle("签收款项");
        }else{
            get_carriage_fee_btn.setVisibility(View.GONE);
            get_goods_fee_btn.setVisibility(View.GONE);
            scan_collate_progress_dialog.setTitle("扫描核对");
        }
    } 
    
    /**
     * One listener serves every button and tells them apart by reference identity with the fields
     * set in onCreate.
     */
    private View.OnClickListener button_click_listener = new View.OnClickListener(){
    	public void onClick(View v){
    		if(return_carriage_main_btn == v)
    		{
    			finish();
    		}else if(scan_collate_btn == v)
    		{
    			String user_id = "8467";
        		// 创建装车单请求参数
        		StringBuffer create_main_code = new StringBuffer("request_type=" + 
        		bill_list_request[query_mode]);
        		create_main_code.append("&user_id=" + user_id);
        		create_main_code.append("&query_billcode_order=");
        		// 设置需要核对的单号数组列表
        		for(int ri = 0;ri < scan_code_list.size();ri ++)
        		{
        			// Each code is followed by a comma, e.g. codes A1 and B2 give
        			// "query_billcode_order=A1,B2," and the last comma is then cut off.
        			create_main_code.append(scan_code_list.get(ri).get("OrderCode")+",");
        		}
        		// 将多添加的末尾逗号去掉
        		create_main_code.delete(create_main_code.length()-1, create_main_code.length());
        		// 显示等待提示
        		scan_collate_progress_dialog.show();
        		
    			// The call returns without waiting; the dialog stays up until InternetReturnNotify
    			// or ReturnErrorNotify cancels it.
    			http_scan_collate.SendCommand("r.logistics.example", null,
  					   create_main_code.toString().getBytes(), "UTF-8", 
  					   false);
    		}else if(get_carriage_fee_btn == v)
    		{
    			// 收取运费操作，确认收款
    			String user_id = "8467";
        		// 创建收款请求参数
        		StringBuffer take_carriage_fee = new StringBuffer();
        		take_carriage_fee.append("user_id=" + user_id);
        		take_carriage_fee.append("&request_type=bill_payment");
        		take_carriage_fee.append("&p_type=2");//收运费
        		take_carriage_fee.append("&query_billcode_order=");
        		// 设置需要核对的单号数组列表
        		for(int ri = 0;ri < scan_code_list.size();ri ++)
        		{
        			// The comma goes only between codes, so no trimming is needed: three codes A,
        			// B, C give "A,B,C".
        			take_carriage_fee.append(scan_code_list.get(ri).get("OrderCode"));
        			// 添加逗号间隔
        			if(ri < (scan_code_list.size()-1))
        				take_carriage_fee.append(",");
        		}
        		// 显示等待提示
        		scan_collate_progress_dialog.setMessage("正在记录收取运费，请稍后。。。");
        		// The message is set on each click because both fee buttons share this one dialog.
        		scan_collate_progress_dialog.show();
        		
    			http_scan_collate.SendCommand("r.logistics.example", null,
  					   take_carriage_fee.toString().getBytes(), "UTF-8", 
  					   false);
    		}else if(get_goods_fee_btn == v){
    			// 收取货款操作，确认收款
    			String user_id = "8467";
        		// 创建收款请求参数
        		StringBuffer take_carriage_fee = new StringBuffer();
        		take_carriage_fee.append("user_id=" + user_id);
        		take_carriage_fee.append("&request_type=bill_payment");
        		take_carriage_fee.append("&p_type=3");//收货款
        		take_carriage_fee.append("&query_billcode_order=");
        		// 设置需要核对的单号数组列表
        		for(int ri = 0;ri < scan_code_list.size();ri ++)
        		{
        			// Joined the same way as the carriage-fee branch; only p_type differs.
        			take_carriage_fee.append(scan_code_list.get(ri).get("OrderCode"));
        			// 添加逗号间隔
        			if(ri < (scan_code_list.size()-1))
        				take_carriage_fee.append(",");
        		}
        		// 显示等待提示
        		scan_collate_progress_dialog.setMessage("正在记录收取货款，请稍后。。。");
        		scan_collate_progress_dialog.show();
    			// Posts to the same page as the other buttons; the reply text tells which
    			// operation finished.
    			http_scan_collate.SendCommand("r.logistics.example", null,
  					   take_carriage_fee.toString().getBytes(), "UTF-8", 
  					   false);
    		}
    	}
    };
    
    // 网络请求成功返回
	@Override
	public void InternetReturnNotify(HttpConnectedCommand http_connected,
			Object internet_return_data) {
		// The connection object is expected to deliver the reply body as a String.
		String internet_return_text = (String)internet_return_data;
		// Closed before matching, so the dialog goes away for any reply, including texts not
		// listed below.
		scan_collate_progress_dialog.cancel();
		// Replies are matched by exact, case-sensitive text; an unmatched reply shows no toast at
		// all.
		if(internet_return_text.equals("MainOrderCode create success"))
		{
			Toast.makeText(context, "装车单生成完毕", Toast.LENGTH_LONG).show(); // 提示
		}else if(internet_return_text.equals("MainOrderCode create defeated"))
		{
			Toast.makeText(context, "装车单生成失败", Toast.LENGTH_LONG).show();
		}else if(internet_return_text.equals("Vehicle To Destination Success")){
			Toast.makeText(context, "车辆已到站", Toast.LENGTH_LONG).show();
		}else if(internet_return_text.equals("Carriage Fee Payment Finish")){
			// Both the Finish and the Success reply for the carriage fee show the same message.
			Toast.makeText(context, "运费结算完成", Toast.LENGTH_LONG).show();
		}else if(internet_return_text.equals("Carriage Fee Payment Success")){
			Toast.makeText(context, "运费结算完成", Toast.LENGTH_LONG).show();
		}else if(internet_return_text.equals("Goods Fee Payment Success")){
			Toast.makeText(context, "货款结算成功", Toast.LENGTH_LONG).show();
		}else if(internet_return_text.equals("Goods Fee Payment Finish")){
			Toast.makeText(context, "货款结算完成", Toast.LENGTH_LONG).show();
		}
	}
	
	// 上传进度最大值
	@Override
	public void InternetUploadProgressMax(HttpConnectedCommand http_connected,
			int upload_progress_max) {
		
	}
	
	// 下载进度最大值
	@Override
	public void InternetDownloadProgressMax(
			HttpConnectedCommand http_connected, int download_progress_max) {
		
	}
	
	// 上传进度
	@Override
	public void InternetUploadProgress(HttpConnectedCommand http_connected,
			int upload_progress_value) {
		
	}
	
	// 下载进度
	@Override
	public void InternetDownloadProgress(HttpConnectedCommand http_connected,
			int download_progress_value) {
		
	}
	
	// 网络请求失败返回
	@Override
	public void ReturnErrorNotify(HttpConnectedCommand http_connected,
			int err_on, String ret_html) {
		// On failure only the dialog is closed; err_on and ret_html are not shown to the user.
		scan_collate_progress_dialog.cancel();
	}

}
