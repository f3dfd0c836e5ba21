/*
 * Collects one freight waybill on screen, posts it to a web server as a URL-encoded form, and
 * prints it on a Bluetooth printer as a drawn header image followed by text lines. Picking a route
 * sends a query whose reply is parsed into carriage_line_list, and a click on a row stores its
 * index in select_line_no, which sending, printing and GetCarriageBillField all read. Printing is
 * a callback chain: PrintCarriageBill prints the first header image, and each PrintFinishNotify
 * prints that copy's body and then either the next header or the final reset. The counters
 * print_bill_on, print_count, print_label_count and bmp_printer_no carry the chain's state between
 * these calls. CreateBillCode puts the form back to a fresh order code and timestamp after the
 * last copy.
 */
package carriage.operate.carriageDocument;

import InternetAccess.HttpConnectedCommand;
import InternetAccess.UnscrambleXml;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import carriage.operate.carriageDocument.carriageBillPrint.BlueToothPrinterOperate;
import carriage.operate.carriageDocument.carriageBillPrint.PrintFieldRecord;
import carriage.setup.NetworkConfig;

import com.jaldabex.main.R;
import com.jaldabex.main.UserRecord;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import notify.InternetReturn;
import notify.PrinterNotify;

/**
 * 写送货单据的类
 * 
 */
public class WriteCarriageDocument extends Activity implements
		PrinterNotify,InternetReturn {
	/**
	 * 用于连接Web服务器的命令
	 */
	public static final String APPEND_CARRIAGE_BILL = "AppendCarriageBill.aspx";
	/**
	 * 询问线路信息的命令页面
	 */
	public static final String QUERY_CARRIAGE_LINE = "query_carriage_line.aspx";
	/**
	 * 服务器通信的类
	 */
	private HttpConnectedCommand http_connected_command;
	/**
	 * 服务器通信的类查询线路
	 */
	private HttpConnectedCommand http_query_line_command;
	/**
	 * 公司的UserID号
	 */
	private String company_id;
	/**
	 * 公司的名称
	 */
	private String company_name;

	/**
	 * 是否是重新创建
	 */
	private boolean new_create = true;
	/**
	 * 发件人的电话号码
	 */
	public EditText addresser_telephone_number_edit;
	/**
	 * 发件人姓名
	 */
	public EditText addresser_name_edit;
	/**
	 * 发件人地址
	 */
	public EditText addresser_address_edit;
	/**
	 * 收件人电话号码
	 */
	public EditText addressee_telephone_number_edit;
	/**
	 * 收件人姓名
	 */
	public EditText addressee_name_edit;
	/**
	 * 收件人地址
	 */
	public EditText addressee_address_edit;
	/**
	 * 发货日期
	 */
	private TextView carriage_send_date_edit;
	/**
	 * 运输号码
	 */
	public EditText order_code_edit;
	/**
	 * 货物名称
	 */
	public EditText goods_name_edit;
	/**
	 * 货物件数
	 */
	public EditText goods_count_edit;
	/**
	 * 货款
	 */
	public EditText goods_outlay_edit;
	/**
	 * 运费
	 */
	public EditText goods_carrage_outlay_edit;
	/**
	 * 备注
	 */
	public EditText carriage_bill_commentary_edit;
	/**
	 * 货款项目选择按钮
	 */
	private CheckBox[] goods_outlay_item_check;
	/**
	 * 运费项目选择按钮
	 */
	private CheckBox[] carriage_outlay_item_check;
	/**
	 * 返回货主经营界面按钮
	 */
	private ImageButton return_goods_owner_operate_btn;
	/**
	 * 选择货运公司按钮
	 */
	private RelativeLayout select_carriage_company_btn;
	/**
	 * 当前选择的货运是哪个公司
	 */
	private TextView select_carriage_company_text;

	/**
	 * 打印提示框
	 */
	private ProgressDialog print_progress_dialog;
	/**
	 * 读取信息提示框
	 */
	private ProgressDialog read_progress_dialog;
	/**
	 * 运单录入对话框
	 */
	private WriteCarriageBillSetup write_carriage_bill_setup;
	/**
	 * 打印运单的按钮
	 */
	private Button print_bill_btn; 
	/**
	 * 用于上下文件
	 */
	private Context context;
	/**
	 * 打印时中文左对齐位置
	 */
	private byte left_print_pos = 1;
	/**
	 * 打印时右栏起始位置
	 */
	private byte right_print_pos = 25;
	/**
	 * 网络错误提示对话框
	 */
	private AlertDialog bill_msg_dialog;

	/**
	 * 人工选择线路列表按钮
	 */
	private Button select_carriage_line_btn;
	/**
	 * 用于显示所有的货运线路
	 */
	private ListView carriage_line_list_view;
	/**
	 * 所有货运线路
	 */
	public List<Map<String, String>> carriage_line_list;
	/**
	 * 货运线路列表适配器
	 */
	private SimpleAdapter select_line_dialog_list_adapter;
	/**
	 * 选择货运线路对话框界面
	 */
	private View select_line_view;
	/**
	 * 选择的线路号
	 */
	public int select_line_no;
	/**
	 * 当前选择的线路显示框
	 */
	private TextView carriage_line_view;
	/**
	 * 选择线路对话框
	 */
	private AlertDialog select_line_dialog;
	/**
	 * 公司名称文本
	 */
	private String company_title = "安途：www.antu.example";

	/**
	 * 取消按钮
	 */
	private Button cancel_btn;

	/**
	 * 时间日期选择对话框
	 */
	private AlertDialog date_select_dialog;

	/**
	 * 标准口径打印机宽度
	 */
	private static final int printer_width = 576;

	/**
	 * 用于利用类来画位图
	 */
	private Paint background_paint;
	/**
	 * 用于画字的类
	 */
	private Paint text_paint;
	/**
	 * 当前打印BMP打印的份数
	 */
	private int bmp_printer_no;
	/**
	 * 当前已经打印的订单数量
	 */
	private int print_bill_on;
	/**
	 * 当前打印的订单份数
	 */
	private int print_count;
	/**
	 * 当前打印条形码的份数
	 */
	private int print_label_count;

	/**
	 * 当前写运单类的运单号码
	 */
	private String order_code;

	/**
	 * 设置打印选项的数量
	 */
	private int printer_count = 18;

	/**
	 * Builds the route dialog and both HTTP command objects before any click can use them, and
	 * finds every view before CreateBillCode runs at the end, since that call writes into most of
	 * them; moving it earlier would hit unset fields.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Until onActivityResult records a picked company, bills are sent and printed with an
		// empty company name and company id "0".
		company_name = new String();
		company_id = "0";

		// The application context is used for toasts and the helper records; the dialogs below
		// take the activity itself because a dialog needs an activity window to show in.
		context = getApplicationContext();
		
		print_progress_dialog = new ProgressDialog(this);
		print_progress_dialog.setTitle("运单打印");
		print_progress_dialog.setMessage("正在打印。。。。。。");
		// Not cancelable, so the user cannot dismiss it while the print chain runs;
		// PrintFinishNotify cancels it after the last copy.
		print_progress_dialog.setCancelable(false);

		read_progress_dialog = new ProgressDialog(this);
		read_progress_dialog.setTitle("选择线路");
		read_progress_dialog.setMessage("正在读取线路列表请稍后......");

		NetworkConfig network_config = new NetworkConfig(context);
		// The service address read here replaces the default footer text drawn at the bottom of
		// every header image.
		company_title = "安途：" + network_config.ReadServiceAddress();
		
		select_line_view = View.inflate(context,
				R.layout.select_carriage_line_list_layout, null);

		carriage_line_list = new ArrayList<Map<String, String>>();

		// The adapter keeps a reference to carriage_line_list and maps each row's "Origin" and
		// "Destination" keys to two text views, so the list must be refilled in place, never
		// replaced, for the dialog to show new rows.
		select_line_dialog_list_adapter = new SimpleAdapter(this,
				carriage_line_list, R.layout.select_carriage_line_item,
				new String[] { "Origin", "Destination" }, new int[] {
						R.id.origin_title_view_id,
						R.id.destination_title_view_id, });

		carriage_line_list_view = (ListView) select_line_view
				.findViewById(R.id.carriage_line_list_view_id);
		carriage_line_list_view.setAdapter(select_line_dialog_list_adapter);

		carriage_line_list_view.setOnItemClickListener(list_item_listener);
		// 选择线路对话框
		select_line_dialog = new AlertDialog.Builder(this)
				.setTitle("选择线路列表").setView(select_line_view).create();

		// Bluetooth must be initialised before PrintCarriageBill checks IsPrinterConnect.
		BlueToothPrinterOperate.InitBluetooth(context);

		setContentView(R.layout.write_carriage_document_layout);

		// The cancel button belongs to the inflated route dialog view, not to the activity layout,
		// which is why it is searched in select_line_view.
		cancel_btn = (Button) select_line_view.findViewById(R.id.cancel_btn_id);
		cancel_btn.setOnClickListener(write_carriage_document_clicklistener);
		
		return_goods_owner_operate_btn = (ImageButton) findViewById(R.id.return_goods_owner_operate_btn_id);
		return_goods_owner_operate_btn
				.setOnClickListener(write_carriage_document_clicklistener);
		select_carriage_company_btn = (RelativeLayout) findViewById(R.id.select_carriage_company_btn_id);
		select_carriage_company_btn
				.setOnClickListener(write_carriage_document_clicklistener);

		select_carriage_line_btn = (Button) findViewById(R.id.select_carriage_line_btn_id);
		select_carriage_line_btn
				.setOnClickListener(write_carriage_document_clicklistener);

		carriage_line_view = (TextView) findViewById(R.id.carriage_line_view_id);
		order_code_edit = (EditText) findViewById(R.id.carriage_number_edit_id);
		
		carriage_send_date_edit = (TextView) findViewById(R.id.carriage_send_date_edit_id);
		carriage_send_date_edit
				.setOnClickListener(write_carriage_document_clicklistener);
		carriage_send_date_edit.setOnFocusChangeListener(dialog_focus_change_listener);
		addresser_telephone_number_edit = (EditText) findViewById(R.id.addresser_telephone_number_edit_id);
		addresser_name_edit = (EditText) findViewById(R.id.addresser_name_edit_id);
		addresser_address_edit = (EditText) findViewById(R.id.addresser_address_edit_id);
		addressee_telephone_number_edit = (EditText) findViewById(R.id.addressee_telephone_number_edit_id);
		addressee_name_edit = (EditText) findViewById(R.id.addressee_name_edit_id);
		addressee_address_edit = (EditText) findViewById(R.id.addressee_address_edit_id);
		goods_name_edit = (EditText) findViewById(R.id.send_goods_name_edit_id);
		goods_count_edit = (EditText) findViewById(R.id.goods_count_edit_id);
		goods_carrage_outlay_edit = (EditText) findViewById(R.id.goods_carrage_outlay_edit_id);
		goods_outlay_edit = (EditText) findViewById(R.id.goods_outlay_edit_id);
		
		// The setup dialog is given this activity, which exposes SaveWriteCarriageBill,
		// PrintCarriageBill and CreateBillCode as public methods.
		write_carriage_bill_setup = new WriteCarriageBillSetup(context, this);
		// The array index of each box is the item code that is sent and that picks the printed
		// label, so the order of these three assignments matters.
		carriage_outlay_item_check = new CheckBox[3];
		carriage_outlay_item_check[0] = (CheckBox) findViewById(R.id.carriage_outlay_item_0_id);
		carriage_outlay_item_check[1] = (CheckBox) findViewById(R.id.carriage_outlay_item_1_id);
		carriage_outlay_item_check[2] = (CheckBox) findViewById(R.id.carriage_outlay_item_2_id);
		
		for (int check_index = 0; check_index < carriage_outlay_item_check.length; check_index++) {
			carriage_outlay_item_check[check_index]
					.setOnCheckedChangeListener(carriage_outlay_item_change_listener);
		}

		goods_outlay_item_check = new CheckBox[3];
		goods_outlay_item_check[0] = (CheckBox) findViewById(R.id.goods_outlay_item_0_id);
		goods_outlay_item_check[1] = (CheckBox) findViewById(R.id.goods_outlay_item_1_id);
		goods_outlay_item_check[2] = (CheckBox) findViewById(R.id.goods_outlay_item_2_id);

		for (int check_index = 0; check_index < goods_outlay_item_check.length; check_index++) {
			goods_outlay_item_check[check_index]
					.setOnCheckedChangeListener(goods_outlay_item_change_listener);
		}

		carriage_bill_commentary_edit = (EditText) findViewById(R.id.carriage_bill_commentary_edit_id);

		print_bill_btn = (Button) findViewById(R.id.print_bill_btn_id);
		print_bill_btn.setOnClickListener(write_carriage_document_clicklistener);

		select_carriage_company_text = (TextView) findViewById(R.id.select_arriage_company_id);
		
		// 创建运单
		http_connected_command = new HttpConnectedCommand(context, APPEND_CARRIAGE_BILL, this,
				"POST");
		// 查询线路
		http_query_line_command = new HttpConnectedCommand(context, QUERY_CARRIAGE_LINE, this, "POST");
		background_paint = new Paint();
		background_paint.setARGB(255, 255, 255, 255);

		text_paint = new Paint();
		text_paint.setARGB(255, 255, 255, 255);
		
		// Passing true fills a new order code and the current time and also clears the sender,
		// receiver and route text.
		CreateBillCode(true);
	}

	/*
	 * 客户点击事件
	 */
	private View.OnClickListener write_carriage_document_clicklistener = new View.OnClickListener() {

		// Dispatches by comparing the clicked view with each stored view; the tests are separate
		// ifs, but a view matches at most one of them.
		@Override
		public void onClick(View v) {
			UserRecord user_record = new UserRecord(context);

			// 选择货运公司按钮
			if (select_carriage_company_btn == v) {
				Intent send_intent = new Intent(WriteCarriageDocument.this,
						SelectCarriageCompanyView.class);
				// Request code 1100 is the one onActivityResult checks before reading the company
				// extras.
				startActivityForResult(send_intent, 1100);
				WriteCarriageDocument.this.overridePendingTransition(
						R.anim.in_left_to_right, R.anim.out_left_to_right);
			}
			// 确定创建运单
			if (print_bill_btn == v) {
				// The print button does not print directly; it only opens the setup dialog.
				write_carriage_bill_setup.ShowDocumentAlertDialog();
			}
			// 返回到货主经营主界面
			if (return_goods_owner_operate_btn == v) {
				finish();
				WriteCarriageDocument.this.overridePendingTransition(
						R.anim.in_right_to_left, R.anim.out_right_to_left);
			}
			// 查询线路信息
			if (select_carriage_line_btn == v) {
				NetworkConfig network_config = new NetworkConfig(context);
				String parent_id = user_record.ReadParentID();
				String user_id = user_record.ReadUserID();
				// The query body is plain key=value pairs joined by &, sent as the POST data.
				String query_command = "parent_id=" + parent_id + "&user_id=" + user_id;
				
				// The progress dialog is closed by either InternetReturnNotify on a reply or
				// ReturnErrorNotify on a failure.
				read_progress_dialog.show();
				http_query_line_command.SendCommand(network_config.ReadServiceAddress(),
						null, query_command.getBytes(), "UTF-8", false);
			}
			if( cancel_btn == v )
			{
				select_line_dialog.cancel();
			}
		}
	};
	/**
	 * 货运费项目改变事件处理
	 */
	private CompoundButton.OnCheckedChangeListener carriage_outlay_item_change_listener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Makes the three boxes act like radio buttons: checking one unchecks the others, and
			// an uncheck changes nothing, so at most one stays checked. The nested
			// setChecked(false) calls re-enter this listener with isChecked false, which does
			// nothing, so there is no loop.
			for (int item_index = 0; item_index < carriage_outlay_item_check.length; item_index++) {
				if (carriage_outlay_item_check[item_index] != buttonView) {
					if (isChecked)
						carriage_outlay_item_check[item_index]
								.setChecked(false);
				}
			}
		}
	};
	/**
	 * 货款项目改变事件处理
	 */
	private CompoundButton.OnCheckedChangeListener goods_outlay_item_change_listener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Same single-choice rule as the freight boxes, for the goods-payment boxes.
			for (int item_index = 0; item_index < goods_outlay_item_check.length; item_index++) {
				if (goods_outlay_item_check[item_index] != buttonView) {
					if (isChecked)
						goods_outlay_item_check[item_index].setChecked(false);
				}
			}
		}
	};
	/**
	 * 对话框按钮处理
	 */
	private DialogInterface.OnClickListener dialog_button_listener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			if (date_select_dialog == dialog) {

			}

		}
	};

	/**
	 * 发送填写信息
	 */
	private void SendWriteCarriageBill() {

		// Builds the URL-encoded POST body for the bill from the current form and sends it with
		// http_connected_command; the reply comes back through InternetReturnNotify.
		String save_carriage_bill_command = new String();
		String origin_address;
		String destination_address;
		String carriage_send_date = carriage_send_date_edit.getText().toString();
		int goods_outlay_item = -1;
		int carriage_goods_outlay_item = -1;
		UserRecord user_record = new UserRecord(context);
		NetworkConfig network_config = new NetworkConfig(context);
		String goods_carrage_outlay;
		String goods_outlay;
		String goods_count;
		// Empty amount and count fields are sent as "0" rather than as empty values.
		if ( goods_carrage_outlay_edit.getText().length() == 0 )
			goods_carrage_outlay = "0";
		else
			goods_carrage_outlay = goods_carrage_outlay_edit.getText().toString();
		
		if ( goods_outlay_edit.getText().length() == 0 )
			goods_outlay = "0";
		else
			goods_outlay = goods_outlay_edit.getText().toString();
		
		if( goods_count_edit.getText().length() == 0 )
			goods_count = "0";
		else
			goods_count = goods_count_edit.getText().toString();
		
		// Keeps the index of the checked box, or -1 when none is checked; since the listeners
		// allow at most one checked box, the last match is the only one.
		for (int item_index = 0; item_index < goods_outlay_item_check.length; item_index++) {
			if (goods_outlay_item_check[item_index].isChecked()) {
				goods_outlay_item = item_index;
			}
		}
		
		for (int item_index = 0; item_index < carriage_outlay_item_check.length; item_index++) {
			if (carriage_outlay_item_check[item_index].isChecked()) {
				carriage_goods_outlay_item = item_index;
			}
		}
		
		// Uses the row chosen in the route dialog. When a list was loaded but no row was clicked,
		// select_line_no is still 0, so the first row is used; with no list loaded, both addresses
		// are sent as empty strings.
		if (carriage_line_list.size() > 0) {
			origin_address = carriage_line_list.get(select_line_no)
					.get("Origin");
			destination_address = carriage_line_list.get(select_line_no)
					.get("Destination");
		} else {
			origin_address = "";
			destination_address = "";
		}
		// Every value is URL-encoded as UTF-8, so characters such as &, = or Chinese text in a
		// field cannot break the key=value format.
		try{
			save_carriage_bill_command += "order="
				+ "OrderBill";
			save_carriage_bill_command += "&parent_id="
					+ URLEncoder.encode(user_record.ReadParentID(),"UTF-8");						// 父ID
			save_carriage_bill_command += "&user_id="
					+ URLEncoder.encode(user_record.ReadUserID(),"UTF-8");							// 用户ID
			save_carriage_bill_command += "&user_name="
					+ URLEncoder.encode(user_record.ReadName(),"UTF-8");									// 用户姓名
			save_carriage_bill_command += "&company_id="+
					URLEncoder.encode(company_id,"UTF-8");													// 运输公司ID
			// create_time is the text CreateBillCode wrote in yyyy-MM-dd HH:mm:ss form, not the
			// moment of sending.
			save_carriage_bill_command += "&create_time="
					+ URLEncoder.encode(carriage_send_date,"UTF-8");														// 填单时间
			save_carriage_bill_command += "&company_name="
					+ URLEncoder.encode(company_name,"UTF-8");											// 运输公司名称
			save_carriage_bill_command += "&order_code="
					+ URLEncoder.encode(order_code_edit.getText().toString(),"UTF-8");									// 运单号码
			save_carriage_bill_command += "&addresser_telephone_number="
					+ URLEncoder.encode(addresser_telephone_number_edit.getText()
							.toString(),"UTF-8");					// 发件人电话
			save_carriage_bill_command += "&addresser_name="
					+ URLEncoder.encode(addresser_name_edit.getText().toString(),"UTF-8");							// 发件人姓名
			save_carriage_bill_command += "&addresser_address="
					+ URLEncoder.encode(addresser_address_edit.getText().toString(),"UTF-8");				// 发件人地址
			save_carriage_bill_command += "&addressee_telephone_number="
					+ URLEncoder.encode(addressee_telephone_number_edit.getText()
							.toString(),"UTF-8");				// 收件人电话
			save_carriage_bill_command += "&addressee_name="
					+ URLEncoder.encode(addressee_name_edit.getText().toString(),"UTF-8");							// 收件人姓名
			save_carriage_bill_command += "&addressee_address="
					+ URLEncoder.encode(addressee_address_edit.getText().toString(),"UTF-8");				// 收件人地址
			save_carriage_bill_command += "&origin_address="
					+ URLEncoder.encode(origin_address,"UTF-8");											// 出发地址
			save_carriage_bill_command += "&destination_address="
					+ URLEncoder.encode(destination_address,"UTF-8");										// 终点地址
			save_carriage_bill_command += "&goods_count="
					+ URLEncoder.encode(goods_count,"UTF-8");									// 货物件数
			save_carriage_bill_command += "&goods_name="
					+ URLEncoder.encode(goods_name_edit.getText().toString(),"UTF-8");									// 货物名称
			save_carriage_bill_command += "&goods_outlay="
					+ URLEncoder.encode(goods_outlay,"UTF-8");									// 货款
			save_carriage_bill_command += "&goods_carrage_outlay="
					+ URLEncoder.encode(goods_carrage_outlay,"UTF-8");						// 运费
			save_carriage_bill_command += "&goods_outlay_item="
					+ URLEncoder.encode(String.valueOf(goods_outlay_item),"UTF-8");								// 货款项目
			save_carriage_bill_command += "&carriage_goods_outlay_item="
					+ URLEncoder.encode(String.valueOf(carriage_goods_outlay_item),"UTF-8");						// 运费项目
			save_carriage_bill_command += "&carriage_bill_commentary="
					+ URLEncoder.encode(carriage_bill_commentary_edit.getText().toString(),"UTF-8");						// 单据备注
			
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch is not expected
			// to run.
			e.printStackTrace();
		}
		
		http_connected_command.SendCommand(network_config.ReadServiceAddress(),null,
				save_carriage_bill_command.getBytes(), "UTF-8", false);

	}

	/**
	 * 打印运输单据
	 */
	public void PrintCarriageBill(boolean new_create) {
		
		// Stored so that PrintFinishNotify can pass the same flag to CreateBillCode when the last
		// copy is done.
		this.new_create = new_create;
		
		// With no printer connected, only a toast appears and none of the print counters are
		// touched.
		if (BlueToothPrinterOperate.IsPrinterConnect()) {
			
			print_progress_dialog.show();
			bmp_printer_no = 0;
			print_bill_on = 0;
			// One numbered copy is planned per goods piece; for example, a count of 3 with a label
			// count of 1 gives four copies in total, numbered with suffixes -A000, -A001 and
			// -A002, then one plain copy.
			if ( goods_count_edit.getText().length() > 0)
				print_count = Integer.parseInt(goods_count_edit.getText().toString());
			else
				print_count = 0;
			
			PrintFieldRecord print_field_record = new PrintFieldRecord(context);
			int print_scan_code;
			
			// Both settings are read once per job; SCAN_CODE picks which code the header draws and
			// PRINT_LABEL_COUNT gives how many plain copies follow the numbered ones.
			print_scan_code = print_field_record.ReadPrintCode(PrintFieldRecord.SCAN_CODE);
			print_label_count = print_field_record.ReadPrintCode(PrintFieldRecord.PRINT_LABEL_COUNT);
			
			Bitmap title_bmp = GetBillTitleBmp(print_scan_code);
			// Only the header image is sent here; the body of the copy is printed from
			// PrintFinishNotify, which this class implements as the PrinterNotify registered in
			// onActivityResult.
			BlueToothPrinterOperate.PrintImage(title_bmp);
				
		} else {
			Toast.makeText(context, "没有连接打印机", Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * 开始填写信息
	 */
	public void SaveWriteCarriageBill() {
		SendWriteCarriageBill();
	}

	/**
	 * Returns the same form values SendWriteCarriageBill sends, as a map with the same empty-field
	 * defaults ("0" for amounts and count, "-1" when no item box is checked). Some keys differ
	 * from the POST names: the date is under carriage_send_date and the freight item under
	 * carriage_outlay_item, and only user_id of the user record is included.
	 */
	public Map<String, String> GetCarriageBillField() {
		Map<String, String> carriage_bill_field = new HashMap<String, String>();
		String origin_address;
		String destination_address;
		String goods_outlay_item = "-1";
		String carriage_outlay_item = "-1";
		UserRecord user_record = new UserRecord(context);
		String goods_carrage_outlay;
		String goods_outlay;
		String goods_count;
		
		if (goods_carrage_outlay_edit.getText().length() == 0)
			goods_carrage_outlay = "0";
		else
			goods_carrage_outlay = goods_carrage_outlay_edit.getText()
					.toString();

		if (goods_outlay_edit.getText().length() == 0)
			goods_outlay = "0";
		else
			goods_outlay = goods_outlay_edit.getText().toString();

		if (goods_count_edit.getText().length() == 0)
			goods_count = "0";
		else
			goods_count = goods_count_edit.getText().toString();


		for (int item_index = 0; item_index < goods_outlay_item_check.length; item_index++) {
			if (goods_outlay_item_check[item_index].isChecked()) {
				goods_outlay_item = String.valueOf(item_index);
			}
		}

		for (int item_index = 0; item_index < carriage_outlay_item_check.length; item_index++) {
			if (carriage_outlay_item_check[item_index].isChecked()) {
				carriage_outlay_item = String.valueOf(item_index);
			}
		}
		if (carriage_line_list.size() > 0) {
			origin_address = carriage_line_list.get(select_line_no)
					.get("Origin");
			destination_address = carriage_line_list.get(select_line_no)
					.get("Destination");
		} else {
			origin_address = "";
			destination_address = "";
		}
		carriage_bill_field.put("company_id", company_id);
		carriage_bill_field.put("company_name", company_name);
		carriage_bill_field.put("user_id", user_record.ReadUserID());
		carriage_bill_field.put("order_code", order_code_edit.getText()
				.toString());
		carriage_bill_field.put("carriage_send_date", carriage_send_date_edit
				.getText().toString());
		carriage_bill_field.put("addresser_telephone_number",
				addresser_telephone_number_edit.getText().toString());
		carriage_bill_field.put("addresser_name", addresser_name_edit
				.getText().toString());
		carriage_bill_field.put("addresser_address", addresser_address_edit
				.getText().toString());
		carriage_bill_field.put("addressee_telephone_number",
				addressee_telephone_number_edit.getText().toString());
		carriage_bill_field.put("addressee_name", addressee_name_edit
				.getText().toString());
		carriage_bill_field.put("addressee_address", addressee_address_edit
				.getText().toString());
		carriage_bill_field.put("origin_address", origin_address);
		carriage_bill_field.put("destination_address", destination_address);
		carriage_bill_field.put("goods_count", goods_count);
		carriage_bill_field.put("goods_name", goods_name_edit.getText().toString());
		carriage_bill_field.put("goods_outlay", goods_outlay);
		carriage_bill_field.put("goods_carrage_outlay", goods_carrage_outlay);
		carriage_bill_field.put("goods_outlay_item", goods_outlay_item);
		carriage_bill_field.put("carriage_outlay_item", carriage_outlay_item);
		carriage_bill_field.put("carriage_bill_commentary",
				carriage_bill_commentary_edit.getText().toString());
		
		return carriage_bill_field;
	}
	/**
	 * Resets the form for the next bill. The order code and date are always renewed; with
	 * new_create true the route text and both parties are cleared, and with false they are kept,
	 * so a sender can reuse them. Goods fields, payment boxes and the remark are always cleared.
	 * select_line_no is not reset, so the previously chosen route index stays in use.
	 */
	public void CreateBillCode(boolean new_create) {
		String bill_code = CreateCarriageBillCode();
		NetworkConfig network_config = new NetworkConfig(context);
		order_code_edit.setText(bill_code);
		
		
		// Uses a 24-hour pattern, and the result is what is sent as create_time.
		SimpleDateFormat  formatter   =   new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
        String date = formatter.format(new Date(System.currentTimeMillis()));  
		
        carriage_send_date_edit.setText(date);
 
        if( new_create )
        {
        	carriage_line_view.setText(null);
    		addresser_telephone_number_edit.setText(null);
    		addresser_name_edit.setText(null);
    		addresser_address_edit.setText(null);
    		addressee_telephone_number_edit.setText(null);
    		addressee_name_edit.setText(null);
    		addressee_address_edit.setText(null);
        }
            
		goods_name_edit.setText(null);
		goods_count_edit.setText(null);
		goods_carrage_outlay_edit.setText(null);
		goods_outlay_edit.setText(null);
		
		for( int check_index = 0; check_index < carriage_outlay_item_check.length;check_index++)
		{
			// Unchecking fires the single-choice listeners with isChecked false, which leave the
			// other boxes alone.
			carriage_outlay_item_check[check_index].setChecked(false);
		}
		for( int check_index = 0; check_index < goods_outlay_item_check.length;check_index++)
		{
			goods_outlay_item_check[check_index].setChecked(false);
		}
		carriage_bill_commentary_edit.setText(null);
	}
	/**
	 * 网络返回事件
	 */
	@Override
	public void InternetReturnNotify(HttpConnectedCommand http_connected,
			Object internet_return_data) {
		// Both commands return text, so the reply is cast to String before either branch reads it.
		String internet_return_text = (String)internet_return_data;
		// 查询线路返回
		if (http_query_line_command == http_connected) {
			read_progress_dialog.cancel();
			
			UnscrambleXml unscramble_xml = new UnscrambleXml();
			// Cleared first so that the list holds only the rows from this reply; UnscrambleXml
			// then fills it, using the tag name CarriageLine, with the maps the adapter reads.
			carriage_line_list.clear();

			unscramble_xml.ReadXmlFile(internet_return_text,
					"CarriageLine", carriage_line_list);
			// The adapter does not watch its list, so it must be told that the rows changed before
			// the dialog is shown.
			select_line_dialog_list_adapter.notifyDataSetChanged();
			select_line_dialog.show();
		} 
		// 填写运单返回
		if (http_connected_command == http_connected) {
			// The reply text is compared exactly; any text other than the two known replies shows
			// no message.
			if (internet_return_text.equals("Append OK!!!")){
				Toast.makeText(context, "运输单据保存成功", Toast.LENGTH_LONG).show();
			}
			else {
				if (internet_return_text.equals("Append Repeat!!!"))
					Toast.makeText(context, "运输单据提交重复", Toast.LENGTH_LONG)
							.show();
			}
		}
	}
	@Override
	public void ReturnErrorNotify(HttpConnectedCommand http_connected,
			int err_on, String ret_html) {

		// Closes the route progress dialog whichever command failed, then chooses the message from
		// err_on: -1 connection failed, -2 timeout, -5 bad parameters, anything else unknown.
		read_progress_dialog.cancel();
		bill_msg_dialog = new AlertDialog.Builder(this).setTitle("填写运单")
				.setNegativeButton("重试", dialog_button_listener).setNeutralButton("取消",
						null).create();

		if (err_on == -1) {
			bill_msg_dialog.setMessage("网络链接失败，是否重新搜索");
		} else {
			if (err_on == -2) {
				bill_msg_dialog.setMessage("网络链接超时，是否重新搜索");
			} else {
				if (err_on == -5) {
					bill_msg_dialog.setMessage("参数错误。");
				} else {
					bill_msg_dialog.setMessage("未知网络错误。");
				}
			}
		}
		bill_msg_dialog.show();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Calls super first so the normal back handling finishes the activity, then sets the same
		// exit animation the return button uses.
		boolean ret = super.onKeyUp(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			overridePendingTransition(R.anim.in_right_to_left,
					R.anim.out_right_to_left);
		}
		return ret;
	}

	/**
	 * The discovery, enable and connection callbacks of PrinterNotify have empty bodies here;
	 * printing only checks IsPrinterConnect when it starts.
	 */
	@Override
	public void StartDiscoveryNotify() {

	}

	@Override
	public void FindDiscovery(BluetoothDevice find_device) {

	}

	/*
	 * 选择货运公司返回后记录公司信息，并重新设置打印机通知。
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent_data) {
		super.onActivityResult(requestCode, resultCode, intent_data);
		// Request 1100 with RESULT_FIRST_USER means a company was picked. Any other return leaves
		// company_id and company_name as they were.
		if (requestCode == 1100 && resultCode == RESULT_FIRST_USER) {

			// The picked company arrives as the extras UserID and CompanyName; the name is also
			// drawn large on the plain copies.
			company_id = intent_data.getStringExtra("UserID");
			company_name = intent_data.getStringExtra("CompanyName");
			select_carriage_company_text.setText("当前物流:" + company_name);
		}
		// Re-registers this activity as the printer notify target after any return from the child
		// screen, whatever the result.
		BlueToothPrinterOperate.SetPrinterNotify(this);
	}
	
	private AdapterView.OnItemClickListener list_item_listener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> list_view, View list_item_view, int index,
                        long item_id) {
        	String line_text;
        	
        	// Closes the dialog and shows the chosen row as origin, a dashed arrow, then
        	// destination; for example, a row with Origin A and Destination B displays as
        	// A------>B.
        	if (carriage_line_list_view == list_view) {
                select_line_dialog.cancel();
                // The index is kept in select_line_no and read when sending, printing and in
                // GetCarriageBillField.
                line_text = carriage_line_list.get(index).get("Origin") + "------>" + carriage_line_list.get(index).get("Destination");
                carriage_line_view.setText(line_text);
                select_line_no = index;
        	}
        }
	
	};


	@Override
	public void BlueToothEnabled(boolean enabled) {

	}
	/**
	 * 
	 * 一份运单的打印结束
	 */
	@Override
	public void PrintFinishNotify() {
		// Runs each time the printer reports a finished job. Only the first report after a header
		// image prints that copy's body; bmp_printer_no is then above 1, so later reports for the
		// same copy do nothing until the counter is reset before the next header.
		PrintFieldRecord print_field_record = new PrintFieldRecord(context);
		Bitmap title_bmp;
		String now_time;
		String addresser_name;
		String print_line_str = "------------------------------------------------";
		String print_line_str_2 = "================================================";
		boolean read_print;
		boolean goods_type_print = false;
		boolean addressee_line_print = false;
		int print_scan_code = print_field_record.ReadPrintCode(PrintFieldRecord.SCAN_CODE);

		
		bmp_printer_no++;
		if( bmp_printer_no == 1 )
		{
			// The first body line is the current time at the left, with the order code 30
			// positions further on the same line. Numbered copies add the same -A suffix that
			// their header code carries; when the order code field is off, PrintPage ends the line
			// after the time.
			read_print = print_field_record.ReadPrintField(PrintFieldRecord.ORDER_CODE);
			SimpleDateFormat  format   =   new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式            
			now_time = format.format(new Date()); //new Date()为获取当前系统时间     
			BlueToothPrinterOperate.PrintText(now_time,left_print_pos);
			if( read_print )
			{
				if( print_bill_on >= print_count )
					BlueToothPrinterOperate.PrintText(order_code_edit.getText().toString()+"\n",(byte) (left_print_pos + 30));
				else
					BlueToothPrinterOperate.PrintText(order_code_edit.getText().toString()+GetBillLabelOn()+"\n",(byte) (left_print_pos + 30));
			}
			else
				BlueToothPrinterOperate.PrintPage();//换页
			BlueToothPrinterOperate.PrintText(print_line_str_2,left_print_pos);
			BlueToothPrinterOperate.PrintPage();//换页
			// Walks field indices 0 to printer_count - 1 and prints only those the stored print
			// settings enable; indices with no case print nothing.
			for( int field_index = 0; field_index < printer_count; field_index++ )
			{
				read_print = print_field_record.ReadPrintField(field_index);
				switch( field_index )
				{
				
				// The name is printed at the left and the phone at right_print_pos on the same
				// line, so the line is ended here only when the phone field is off. The addressee,
				// the goods name and count, and the two payment fields use the same pairing.
				case PrintFieldRecord.ADDRESSER_NAME:if( read_print )
					{
						addresser_name = addresser_name_edit.getText().toString();
						BlueToothPrinterOperate.PrintText("发件人：",left_print_pos);
						BlueToothPrinterOperate.PrintText(addresser_name,(byte) (left_print_pos + 8));
						if( !print_field_record.ReadPrintField(PrintFieldRecord.ADDRESSER_TELEPHONE_NUMBER))
							BlueToothPrinterOperate.PrintPage();//换页
					}
					break;
				case PrintFieldRecord.ADDRESSER_TELEPHONE_NUMBER:if( read_print )
					{
						BlueToothPrinterOperate.PrintText("电话：",right_print_pos);
						BlueToothPrinterOperate.PrintText(addresser_telephone_number_edit.getText().toString(),(byte) (right_print_pos + 6));
						BlueToothPrinterOperate.PrintPage();//换页
					}
					break;
				case PrintFieldRecord.ADDRESSER_ADDRESS:if( read_print )
					{
						BlueToothPrinterOperate.PrintText("地址：",left_print_pos);
						BlueToothPrinterOperate.PrintText(addresser_address_edit.getText().toString(),(byte) (left_print_pos + 6));
						BlueToothPrinterOperate.PrintPage();//换页
					}
					break;
				case PrintFieldRecord.ADDRESSEE_NAME://通信信息栏收件人显示
					if( read_print )
					{//收件人信息前先打印一条分隔线
						// addressee_line_print makes the divider appear once, before whichever of
						// fields 4 to 6 is enabled first. goods_type_print does the same for
						// fields 7 to 10 and 14.
						if( !addressee_line_print )
						{
							BlueToothPrinterOperate.PrintText(print_line_str,(byte) 0); 
							BlueToothPrinterOperate.PrintPage();//换页
							addressee_line_print = true;
						}
						BlueToothPrinterOperate.PrintText("收件人：",left_print_pos);
						BlueToothPrinterOperate.PrintText(addressee_name_edit.getText().toString(),(byte) (left_print_pos + 8));
						if( !print_field_record.ReadPrintField(PrintFieldRecord.ADDRESSEE_TELEPHONE_NUMBER))
							BlueToothPrinterOperate.PrintPage();//换页
					}
					break;
				case PrintFieldRecord.ADDRESSEE_TELEPHONE_NUMBER:if( read_print )
					{
						if( !addressee_line_print )
						{
							BlueToothPrinterOperate.PrintText(print_line_str,(byte) 0); 
							BlueToothPrinterOperate.PrintPage();//换页
							addressee_line_print = true;
						}
						BlueToothPrinterOperate.PrintText("电话：",right_print_pos);
						BlueToothPrinterOperate.PrintText(addressee_telephone_number_edit.getText().toString(),(byte) (right_print_pos + 6));
						BlueToothPrinterOperate.PrintPage();//换页
					}
					break;
				case PrintFieldRecord.ADDRESSEE_ADDRESS:if( read_print )
					{
						if( !addressee_line_print )
						{
							BlueToothPrinterOperate.PrintText(print_line_str,(byte) 0); 
							BlueToothPrinterOperate.PrintPage();//换页
							addressee_line_print = true;
						}
						BlueToothPrinterOperate.PrintText("地址：",left_print_pos);
						BlueToothPrinterOperate.PrintText(addressee_address_edit.getText().toString(),(byte) (left_print_pos + 6));
						BlueToothPrinterOperate.PrintPage();//换页
					}
					break;
				case PrintFieldRecord.GOODS_NAME:if( read_print )
					{
						if( !goods_type_print )
						{
							BlueToothPrinterOperate.PrintText(print_line_str,(byte) 0); 
							BlueToothPrinterOperate.PrintPage();//换页
							goods_type_print = true;
						}
						BlueToothPrinterOperate.PrintText("货物名称：",left_print_pos);
						BlueToothPrinterOperate.PrintText(goods_name_edit.getText().toString(),(byte) (left_print_pos + 10));
						if( !print_field_record.ReadPrintField(PrintFieldRecord.GOODS_COUNT))
							BlueToothPrinterOperate.PrintPage();//换页
					}
					break;
				case PrintFieldRecord.GOODS_COUNT:if( read_print )
					{
						if( !goods_type_print )
						{
							BlueToothPrinterOperate.PrintText(print_line_str,(byte) 0); 
							BlueToothPrinterOperate.PrintPage();//换页
							goods_type_print = true;
						}
						BlueToothPrinterOperate.PrintText("货物总数：",right_print_pos);
						// The value is placed at the position
						// BlueToothPrinterOperate.GetPrintPosition reports, not at a fixed offset
						// from the label.
						BlueToothPrinterOperate.PrintText(goods_count_edit.getText().toString(),(byte)BlueToothPrinterOperate.GetPrintPosition());
						BlueToothPrinterOperate.PrintPage();//换页
					}
					break;
				case PrintFieldRecord.GOODS_OUTLAY:if( read_print )
					{
						if( !goods_type_print )
						{
							BlueToothPrinterOperate.PrintText(print_line_str,(byte) 0); 
							BlueToothPrinterOperate.PrintPage();//换页
							goods_type_print = true;
						}
						// The label follows the checked goods-payment box, in the same index order
						// whose number is sent as goods_outlay_item; with no box checked, the
						// generic label is used.
						if( goods_outlay_item_check[0].isChecked() )
							BlueToothPrinterOperate.PrintText("代收货款：",left_print_pos);
						else if( goods_outlay_item_check[1].isChecked() )
							BlueToothPrinterOperate.PrintText("垫付货款：",left_print_pos);
						else if( goods_outlay_item_check[2].isChecked() )
							BlueToothPrinterOperate.PrintText("自负货款：",left_print_pos);
						else 
							BlueToothPrinterOperate.PrintText("货款：",left_print_pos);
						BlueToothPrinterOperate.PrintText(goods_outlay_edit.getText().toString(),(byte) BlueToothPrinterOperate.GetPrintPosition());
						if( !print_field_record.ReadPrintField(PrintFieldRecord.GOODS_CARRAGE_OUTLAY))
							BlueToothPrinterOperate.PrintPage();//换页
					}
					break;
				case PrintFieldRecord.GOODS_CARRAGE_OUTLAY:if( read_print )
					{
						if( !goods_type_print )
						{
							BlueToothPrinterOperate.PrintText(print_line_str,(byte) 0); 
							BlueToothPrinterOperate.PrintPage();//换页
							goods_type_print = true;
						}
						// Same rule as the goods payment: the checked freight box picks the label,
						// and the generic label is used when none is checked.
						if( carriage_outlay_item_check[0].isChecked() )
							BlueToothPrinterOperate.PrintText("现付运费：",right_print_pos);
						else if( carriage_outlay_item_check[1].isChecked() )
							BlueToothPrinterOperate.PrintText("提付运费：",right_print_pos);
						else if( carriage_outlay_item_check[2].isChecked() )
							BlueToothPrinterOperate.PrintText("回付运费：",right_print_pos);
						else 
							BlueToothPrinterOperate.PrintText("运费：",right_print_pos);
						
						BlueToothPrinterOperate.PrintText(goods_carrage_outlay_edit.getText().toString(),(byte)BlueToothPrinterOperate.GetPrintPosition());
						BlueToothPrinterOperate.PrintPage();//换页
					}
					break;
				// Index 14 is the remark field, and it uses the same goods-section divider flag as
				// the goods fields.
				case 14:if( read_print )
					{
						if( !goods_type_print )
						{
							BlueToothPrinterOperate.PrintText(print_line_str,(byte) 0); 
							BlueToothPrinterOperate.PrintPage();//换页
							goods_type_print = true;
						}
						BlueToothPrinterOperate.PrintText("运单备注：",left_print_pos);
						BlueToothPrinterOperate.PrintText(carriage_bill_commentary_edit.getText().toString(),(byte) (left_print_pos + 10));
						BlueToothPrinterOperate.PrintPage();//换页
					}
					break;
				}
			}
			// Signature lines appear only on plain copies, where print_bill_on has reached
			// print_count; with a count of 3, copies 0 to 2 omit them and copy 3 onward has them.
			if( print_bill_on >= print_count )
			{
				BlueToothPrinterOperate.PrintPage();
				BlueToothPrinterOperate.PrintText("管理员签字：",left_print_pos);
				BlueToothPrinterOperate.PrintText("经手人签字：\n",(byte) (right_print_pos - 2));
				BlueToothPrinterOperate.PrintPage();//换页
			}	
			BlueToothPrinterOperate.PrintText(print_line_str_2,(byte) 0);
			BlueToothPrinterOperate.PrintPage();//换页

			// Counts the finished copy; the job goes on while the total is below print_count +
			// print_label_count. With both set to 0, the condition is already false after the
			// first copy, so one copy still prints.
			print_bill_on++;
			if( print_bill_on < print_count + print_label_count )
			{
				BlueToothPrinterOperate.PrintPage();
				// Resetting to 0 makes the report for the next header image count as that copy's
				// first report, so its body will print.
				bmp_printer_no = 0;
				title_bmp = GetBillTitleBmp(print_scan_code);
				BlueToothPrinterOperate.PrintImage(title_bmp);
			}
			else
			{
				// After the last copy, the progress dialog closes, four line feeds push the paper
				// out, and the form is reset using the flag PrintCarriageBill stored.
				print_progress_dialog.cancel();
				BlueToothPrinterOperate.PrintPage();//多换几页
				BlueToothPrinterOperate.PrintPage();//多换几页
				BlueToothPrinterOperate.PrintPage();//多换几页
				BlueToothPrinterOperate.PrintPage();//多换几页
				CreateBillCode(new_create);
			}
				
		}
	}
	/**
	 * 得到序号
	 * @return
	 */
	private String GetBillLabelOn()
	{
		// Builds "-A" plus print_bill_on padded with zeros to three digits: 0 gives -A000 and 12
		// gives -A012. A number of four or more digits, such as 1234, is appended unpadded as
		// -A1234.
		String label_on = "-A";
		String on_str = String.valueOf(print_bill_on);
		for( int label_index = 3; label_index > 0; label_index-- )
		{
			if( label_index > on_str.length() ) // 如果所剩长度不够则加零。
				label_on += "0";
			else
			{
				label_on += on_str;
				break;
			}
		}
		return label_on;
	}

	/**
	 * 得到运单标题图形。
	 * @return
	 */
	private Bitmap GetBillTitleBmp( int print_scan_code )
	{
		String origin = new String();
		String destination = new String();
		// The header is a 576 by 150 pixel bitmap, matching the printer width, which PrintImage
		// sends as the top of each copy.
		Bitmap result_title_bmp = Bitmap.createBitmap(printer_width,150,Bitmap.Config.ARGB_8888);
		Canvas title_bmp_canvas = new Canvas(result_title_bmp);
		Bitmap order_2d_code_bmp;
		Bitmap order_bar_code_bmp;
		// Route text comes from the selected row when a list is loaded; otherwise it stays empty.
		if( carriage_line_list.size() > 0 )
		{
			origin = carriage_line_list.get(select_line_no).get("Origin");
			destination = carriage_line_list.get(select_line_no).get("Destination");
		}
		order_code = order_code_edit.getText().toString();
		
		// Order codes shorter than six characters are replaced by the text "null" before they are
		// encoded and drawn.
		if( order_code.length() < 6 )
			order_code = "null";
			
		// Numbered copies draw the route and a code carrying the copy suffix; plain copies draw
		// the company name in large text and a code of the order number alone. Both kinds draw
		// company_title as the footer.
		if( print_bill_on < print_count )
		{
			//包装成后有后序号的
			order_2d_code_bmp = BlueToothPrinterOperate.Get2dEncode(order_code + GetBillLabelOn(),180, 180); 
			
			order_bar_code_bmp = BlueToothPrinterOperate.GetBarEncode(order_code + GetBillLabelOn(),380,100);
			
			text_paint.setTextSize(36);
			title_bmp_canvas.drawText("起："+origin,10,51,text_paint);//起始地址
			title_bmp_canvas.drawText("止："+destination,10,106,text_paint);//终点地址
			text_paint.setTextSize(26);
			title_bmp_canvas.drawText(company_title,10,147,text_paint);//显示公司
		}
		else
		{
			order_2d_code_bmp = BlueToothPrinterOperate.Get2dEncode(order_code,180, 180); 
			order_bar_code_bmp = BlueToothPrinterOperate.GetBarEncode(order_code,380,100);
			text_paint.setTextSize(60);
			// This drawText overload takes start and end indices within the string, and here it is
			// given the whole string.
			title_bmp_canvas.drawText(company_name,0 , company_name.length(),10 , 100 , text_paint);//显示公司名称
			text_paint.setTextSize(26);
			title_bmp_canvas.drawText(company_title,10,147,text_paint);//显示公司
		}
		// A print_scan_code of 0 draws the 2D code, 1 draws the bar code, and any other value
		// draws neither. Both codes end at 576, the right edge of the bitmap.
		if( print_scan_code == 0 )
			title_bmp_canvas.drawBitmap(order_2d_code_bmp,396,-20,new Paint());
		else if( print_scan_code == 1 )
			title_bmp_canvas.drawBitmap(order_bar_code_bmp,printer_width - order_bar_code_bmp.getWidth(),20,new Paint());
		
		return result_title_bmp;

	}

@Override
public void PrinterConnectNotify(boolean success_connect, String err_str,
		BluetoothDevice connect_device) {
	
}
@Override
public void AbnormalConnect(BluetoothDevice connect_device) {
	
}

private View.OnFocusChangeListener dialog_focus_change_listener = new View.OnFocusChangeListener() {
	
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Reacts only when the date view gains focus, not when it loses it.
		if( carriage_send_date_edit == v && hasFocus)
			date_select_dialog.show();
	}
};

	/**
	 * Joins the user's stored prefix, a random number from 0 to 998 with no zero padding, and the
	 * last six digits of the current time in milliseconds. For example, prefix AB, random 42 and a
	 * time ending in 123456 give AB42123456, so the code length changes with the random part.
	 */
	private String CreateCarriageBillCode() {
		// 获得用户信息的类
		UserRecord user_record = new UserRecord(context);
		String pre_fix = user_record.ReadUserData(UserRecord.PRE_FIX_POSITION, 0);
		
		String bill_code_timer = String.valueOf(System.currentTimeMillis());
		Random ran = new Random();
		String ran_code = String.valueOf(ran.nextInt(999));
		return pre_fix+ran_code+ bill_code_timer.substring(bill_code_timer.length()-6);
	}


	/**
	 * The upload and download progress callbacks have empty bodies; the requests are followed only
	 * through InternetReturnNotify and ReturnErrorNotify.
	 */
	@Override
	public void InternetUploadProgressMax(HttpConnectedCommand http_connected,
			int upload_progress_max) {
		
	}

	@Override
	public void InternetDownloadProgressMax(
			HttpConnectedCommand http_connected, int download_progress_max) {
		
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
