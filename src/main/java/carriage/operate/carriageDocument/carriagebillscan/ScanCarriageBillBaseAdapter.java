/*
 * Backs the bill ListView in two row layouts: SCAN_MODE rows show the code, Num and FinishNum, and
 * LIST_MODE rows show FinishNum/Num with pickup and agent fees. Rows are string maps keyed by
 * OrderCode and other fields; SetScanBillList keeps the caller's list by reference, so the screen
 * and the adapter share the same rows. AddCarriageBill appends a bill unless its OrderCode is
 * already listed; a duplicate opens a prompt that closes itself after 3 seconds, and when it
 * closes the dismiss listener asks for the next preview frame and swaps the new map into the old
 * row unless the prompt's button cleared that record. AddScanGoodsNumber counts each "-A" piece
 * code once against its bill's scan_goods_num.
 */
package carriage.operate.carriageDocument.carriagebillscan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jaldabex.main.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import notify.PreviewCallbackNotify;

public class ScanCarriageBillBaseAdapter extends BaseAdapter {

	private Context context;
	/**
	 * -1 means no duplicate is waiting to replace a row when the prompt closes.
	 */
	private int repeat_index_on; // 记录重复扫描的项位置
	private Map<String,String> repeat_scan_item; // 重复扫描的项数据
	private List<Map<String,String>> bill_list; // 装车单列表
	/**
	 * Piece codes already counted, so AddScanGoodsNumber counts each one only once.
	 */
	private List<String> scan_count_list;
	private AlertDialog repeat_dialog; // 重复扫描提示对话框
	private int list_style; // 列表样式
	public static final int SCAN_MODE = 0; // 扫描模式
	public static final int LIST_MODE = 1; // 列表模式
	private PreviewCallbackNotify preview_callback_notify; // 预览回调通知接口
	private String[] pay_type_hint = {"现","到","回"};
	private String[] pay_field = {"NowPay","PickPay","BackPay"};
	
	ScanCarriageBillBaseAdapter(Context in_context,int in_list_style) {
		context = in_context;
		list_style = in_list_style;
		repeat_index_on = -1;
		repeat_dialog = new AlertDialog.Builder(in_context)
							.setTitle("扫描提示").create();
		bill_list = new ArrayList<Map<String,String>>();
		scan_count_list = new ArrayList<String>();
		// This setButton overload registers the positive button, which is why the click listener
		// checks BUTTON_POSITIVE.
		repeat_dialog.setButton("取消", dialog_click_listener);
		// Every way the prompt closes runs this listener: the button, the 3-second timer or a
		// cancel.
		repeat_dialog.setOnDismissListener(dialog_dismiss_listener);
	}

	@Override
	public int getCount() {
		return bill_list.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows are not exposed here; callers read them through GetScanBillList instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        Map<String,String> bill_list_item = bill_list.get(position);
        // A recycled view is reused as is, so its layout matches because one adapter always uses a
        // single list_style.
        if(convertView == null){
        	if(list_style == SCAN_MODE)
        	{
        		// 载入单条条码列表的视图
            	convertView = View.inflate(context, 
    		       R.layout.scan_bill_item, null);
        	}else if(list_style == LIST_MODE)
        	{
        		// 载入单条列表项的视图
            	convertView = View.inflate(context, 
    		       R.layout.scan_bill_list_item, null);
        	}
        }
        // 读取列表项文本控件显示内容
        TextView carriage_bill_text_view = (TextView)convertView.findViewById(R.id.carriage_bill_text_view_id);
        // Every row's code comes from OrderCode, the same key the duplicate checks compare.
        carriage_bill_text_view.setText(bill_list_item.get("OrderCode"));
        if(list_style == SCAN_MODE){
	        TextView goods_count_text_view = (TextView)convertView.findViewById(R.id.goods_count_text_view_id);
	        TextView scan_goods_count_text_view = (TextView)convertView.findViewById(R.id.scan_goods_count_text_view_id);
	        goods_count_text_view.setText(bill_list_item.get("Num"));
	        String scan_goods_num_text = bill_list_item.get("FinishNum");
	        scan_goods_count_text_view.setText(scan_goods_num_text);
        }else if(list_style == LIST_MODE){
        	// 设置列表项数据
        	String agent_fee = bill_list_item.get("AgentFee");
        	String pick_pay = bill_list_item.get("PickPay");
        	String goods_cost = "代" + agent_fee;
        	// 获取控件句柄
        	TextView scan_num_goods_count_text_view = (TextView)convertView.findViewById(R.id.scan_num_goods_count_text_view_id);
        	TextView scan_main_pay_text_view = (TextView)convertView.findViewById(R.id.scan_main_Pay_text_view_id);
        	// The middle text is "FinishNum/Num" and the fees get fixed prefixes, e.g. PickPay 20
        	// shows "提20" and AgentFee 50 shows "代50".
        	TextView scan_goods_cost_text_view = (TextView)convertView.findViewById(R.id.scan_goods_cost_text_view_id);
            // 设置显示内容
        	scan_num_goods_count_text_view.setText(bill_list_item.get("FinishNum")+"/"+
        										   bill_list_item.get("Num"));
        	scan_main_pay_text_view.setText("提" + pick_pay);
        	scan_goods_cost_text_view.setText(goods_cost);
        }
		return convertView;
	}
	
	// 添加装车条码
	public boolean AddCarriageBill(Map<String,String> add_bill_item){
		// 获取单号
		String add_order_code = add_bill_item.get("OrderCode");
		// 过滤重复扫描问题
		for(int ri = 0;ri < bill_list.size();ri++)
		{
			// 读取已有单号
			String save_order_code = bill_list.get(ri).get("OrderCode");
			// Compared by exact text; every stored row needs a non-null OrderCode for this call.
			if(save_order_code.equals(add_order_code))
			{
				// 显示重复扫描提示
				repeat_dialog.setMessage("单号：" + add_order_code + "。扫描重复，是否取消。。");
				repeat_dialog.show();
				// 创建延时定时器
				dismiss_timer = new Timer();
				// After 3000 ms the task cancels the prompt, which fires the dismiss listener,
				// then cancels its own timer so the 1000 ms period never repeats.
				dismiss_timer.schedule(new TimerTask(){
					@Override
					public void run() {
						repeat_dialog.cancel();
						// 取消定时
						dismiss_timer.cancel();
					}},
					3000, // 3秒后关闭提示
					1000);
				// 记录重复扫描内容
				repeat_index_on = ri;
				// The duplicate is not added now; it waits for the dismiss listener to overwrite
				// the row at repeat_index_on.
				repeat_scan_item = add_bill_item;
				return false;
			}
		}
		// 载入单号
		bill_list.add(add_bill_item);
		// 刷新列表操作
		this.notifyDataSetChanged();
		// true only when the bill was new and appended.
		return true;
	}
	
	// 删除装车条码
	public void RemoveCarriageBill(int item_id)
	{
		
	}
	
	private Timer dismiss_timer; // 延时取消定时器
    private DialogInterface.OnClickListener dialog_click_listener = new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(dialog == repeat_dialog){
		        // Pressing the prompt's button drops the pending duplicate, so the dismiss that
		        // follows leaves the old row alone.
		        if(which == DialogInterface.BUTTON_POSITIVE){
		        	// 清除重复记录数据
		        	repeat_index_on = -1;
		        	repeat_scan_item = null;
		        } 
			}
		} 
    };
    
    // 对话框关闭监听器
    private DialogInterface.OnDismissListener dialog_dismiss_listener = new DialogInterface.OnDismissListener(){
		// Asking for the next preview frame here restarts scanning only after the prompt has
		// closed.
		@Override
		public void onDismiss(DialogInterface dialog) {
			// 触发下次预览回调
			if(preview_callback_notify != null)
				preview_callback_notify.ShotPreviewCallback();
			// 用重复扫描的项替换原有项
			if(repeat_index_on >= 0&&repeat_scan_item != null){
				// The newer scan wins, e.g. a duplicate of the bill at index 2 overwrites
				// bill_list entry 2.
				bill_list.set(repeat_index_on, repeat_scan_item);
			}
			// 通知界面刷新
			notifyDataSetChanged();
		} 
    };
    
    // 载入预览回调通知接口对象
    public void SetPreviewCallbackNotify(PreviewCallbackNotify in_preview_callback_notify){
    	preview_callback_notify = in_preview_callback_notify;
    }
    
    // 遍历列表，查看扫描的单号是否已存在
    public boolean IsScanBillExist(String scan_bill){
    	int list_size = bill_list.size();
    	boolean bill_exist = false;
    	String scan_code;
    	// A piece code is reduced to its bill code, e.g. "123-A2" becomes "123"; "-A" at position
    	// 0 is not treated as a suffix.
    	int pos_on = scan_bill.indexOf("-A");
    	if(pos_on > 0)
    	{
    		scan_code = scan_bill.substring(0, pos_on);
    	}else{
    		scan_code = scan_bill;
    	}
    	for(int qi = 0;qi < list_size;qi++)
    	{
    		String order_code = bill_list.get(qi).get("OrderCode");
    		if(order_code.equals(scan_code))
    		{
    			bill_exist = true;
    			break;
    		}
    	}
    	return bill_exist;
    }
    
    // 取送货单列表数据
    public List<Map<String,String>> GetScanBillList()
    {
    	return bill_list;
    }
    
    // 设置送货单列表数据
    public void SetScanBillList(List<Map<String,String>> in_bill_list)
    {
    	// Only the reference is stored and no refresh is triggered, so it is set before the
    	// adapter is attached to a list.
    	bill_list = in_bill_list;
    }
    
    // 将扫描的货品条码添加到扫描对应列表中
    public boolean AddScanGoodsNumber(String goods_number_code)
    {
    	// An exact repeat of a piece code returns false before anything is counted.
    	for(int ri = 0;ri < scan_count_list.size();ri ++)
    	{
    		String save_code = scan_count_list.get(ri);
    		if(save_code.equals(goods_number_code))
    			return false;
    	}
    	// 截取运单号
    	int pos_on = goods_number_code.indexOf("-A");
    	// A code without "-A" after its first character is rejected and not recorded.
    	if(pos_on > 0)
    	{
    		String scan_code = goods_number_code.substring(0,pos_on);
    		// 将单号对应条码数增加
        	for(int ri = 0;ri < bill_list.size();ri ++)
        	{
        		Map<String,String> bill_code = bill_list.get(ri);
        		String order_code = bill_code.get("OrderCode");
        		if(order_code.equals(scan_code))
        		{
        			// scan_goods_num must hold an integer string; Integer.valueOf throws
        			// NumberFormatException otherwise.
        			int scan_num = Integer.valueOf(bill_code.get("scan_goods_num"));
        			// 记录最新的货品条码数
        			bill_code.put("scan_goods_num", String.valueOf(scan_num + 1));
        			bill_list.set(ri, bill_code);
        			// 记录已扫的货品条码
        			scan_count_list.add(goods_number_code);
        			// 刷新界面
        			this.notifyDataSetChanged();
        		}
        	}
    	}else{
    		return false;
    	}
    	// true whenever the code has an "-A" part and was not seen before, even if no bill
    	// matched; then nothing is recorded.
    	return true;
    }
    
}
