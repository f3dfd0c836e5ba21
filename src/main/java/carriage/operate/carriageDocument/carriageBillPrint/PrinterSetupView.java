/*
 * An Android screen for picking a paired Bluetooth printer, connecting to it, disconnecting it and
 * opening the system Bluetooth settings. Connection work is delegated to BlueToothPrinterOperate.
 * This activity registers itself as that class's PrinterNotify listener, so connection results,
 * adapter on/off changes and discovery events come back through the callback methods below, which
 * update the status text, buttons and dialogs. The bonded-device list is filled when the list
 * button is pressed and later read by index in the chooser's listener. ConnectPrinterSetup keeps
 * the printer labels and the two buttons in step with the connection state. A successful
 * connection closes the screen.
 */
package carriage.operate.carriageDocument.carriageBillPrint;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldabex.main.R;

import java.util.List;

import notify.PrinterNotify;

public class PrinterSetupView extends Activity implements PrinterNotify {

	private ImageButton return_carriage_main_btn;
	private Button list_bluetooth_device_btn;
	private Button printer_disconnect_btn;
	private TextView connect_printer_name_view;
	private TextView connect_printer_address_view;
	private ProgressDialog blue_tooth_connect_progress_dialog;
	private ProgressDialog bluetooth_progress_dialog;
	private TextView blue_tooth_status_hit_text;
	private Button bluetooth_setup_btn;
	private Context context;
	/**
	 * Holds either the printer chooser or a result notice; the chooser listener compares the
	 * clicked dialog with this field, so only the chooser currently stored here starts a
	 * connection.
	 */
	private AlertDialog select_bule_tooth_dialog;
	/**
	 * One listener serves every button and picks the action by comparing view identity; the checks
	 * are separate ifs, and each view matches at most one.
	 */
	private View.OnClickListener printer_setup_click_listener=new View.OnClickListener()
	{

		@Override
		public void onClick(View v) {
			if(connect_printer_btn==v)
			{
				bluetooth_progress_dialog.setMessage("正在链接蓝牙设备......");
				bluetooth_progress_dialog.show();
			}
			if(list_bluetooth_device_btn == v)
			{
				// Re-read on every press so that devices paired since the last press appear in the
				// chooser.
				blue_tooth_bond_device_list=BlueToothPrinterOperate.GetBondedBlueToothDevice();
				// Names are stored by position so that a chooser index in select_bule_tooth_dialog_listener can be turned
				// back into its BluetoothDevice.
				String[] device_name_list=new String[blue_tooth_bond_device_list.size()];
				for(int si=0;si<device_name_list.length;si++)
				{
					BluetoothDevice bond_device=blue_tooth_bond_device_list.get(si);
					device_name_list[si]=bond_device.getName();
				}
				// With no bonded devices, a message dialog with only an OK button is shown instead
				// of an empty list.
				if(blue_tooth_bond_device_list.size()>0)
				{
					select_bule_tooth_dialog = new AlertDialog.Builder(PrinterSetupView.this).
					setItems(device_name_list, select_bule_tooth_dialog_listener).
					setTitle("请选择蓝牙打印机").
					setNegativeButton("取消",  null).
					create();
				}
				else
				{
					select_bule_tooth_dialog= new AlertDialog.Builder(PrinterSetupView.this).
					setTitle("请选择蓝牙打印机").
					setPositiveButton("确定",  null).
					setMessage("没有找到配对蓝牙设备").
					create();
				}

				select_bule_tooth_dialog.show();
			}
			if(return_carriage_main_btn == v)
			{
				PrinterSetupView.this.finish();
				// Called right after finish so that the slide animation replaces the default exit
				// transition.
				overridePendingTransition(R.anim.in_right_to_left, R.anim.out_right_to_left);
			}


			if(printer_connect_cancel_btn == v)
			{
				connect_bule_tooth_dialog.cancel();
			}
			if(printer_disconnect_btn == v)
			{
				BlueToothPrinterOperate.DisconnectPrinter();
				// The labels and buttons are reset here right away rather than waiting for a
				// callback after the disconnect.
				ConnectPrinterSetup(false, null);
			}
			if(bluetooth_setup_btn == v)
			{
				// The chooser lists only already-bonded devices, so new printers must be paired in
				// the system settings opened here.
				Intent intent=new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
				startActivity(intent);
			}
		}

	};
	private DialogInterface.OnClickListener select_bule_tooth_dialog_listener=new DialogInterface.OnClickListener()
	{


		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(select_bule_tooth_dialog == dialog)
			{
				// The index from setItems maps straight into the bonded list, because the name
				// array was filled in the same order from the same list.
				BluetoothDevice select_device=blue_tooth_bond_device_list.get(which);
				blue_tooth_connect_progress_dialog.setMessage("正在连接到："+select_device.getName());
				blue_tooth_connect_progress_dialog.show();
				// Returns before the outcome is known; PrinterConnectNotify later dismisses the
				// progress dialog and reports success or the error text.
				BlueToothPrinterOperate.ConnectPrinterDevice(select_device);
			}

		}

	};
	private Button printer_connect_cancel_btn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context is kept for reading string resources and for the Toast in
		// PrintFinishNotify.
		context=this.getApplicationContext();
		blue_tooth_connect_progress_dialog=new ProgressDialog(this);
		// Not cancelable, so it stays up until PrinterConnectNotify cancels it.
		blue_tooth_connect_progress_dialog.setCancelable(false);
		blue_tooth_connect_progress_dialog.setTitle("打印机设置");

		// From here on, connection, discovery and adapter-state events from
		// BlueToothPrinterOperate are delivered to this activity's PrinterNotify methods.
		BlueToothPrinterOperate.SetPrinterNotify(this);

		setContentView(R.layout.printer_setup_layout);
		return_carriage_main_btn = (ImageButton) findViewById(R.id.return_carriage_main_btn_id);
		return_carriage_main_btn.setOnClickListener(printer_setup_click_listener);

		bluetooth_setup_btn = (Button) findViewById(R.id.bluetooth_setup_btn_id);
		bluetooth_setup_btn.setOnClickListener(printer_setup_click_listener);

		list_bluetooth_device_btn = (Button) findViewById(R.id.list_bluetooth_device_btn_id);
		list_bluetooth_device_btn.setOnClickListener(printer_setup_click_listener);
		list_bluetooth_device_btn.setEnabled(BlueToothPrinterOperate.IsBlueToothActivity());
		
		printer_disconnect_btn = (Button) findViewById(R.id.disconnect_bluetooth_device_btn_id);
		printer_disconnect_btn.setOnClickListener(printer_setup_click_listener);
		// Both buttons first follow the adapter state; the ConnectPrinterSetup call at the end of
		// onCreate then sets them again from the connection state.
		printer_disconnect_btn.setEnabled(BlueToothPrinterOperate.IsBlueToothActivity());
		

		blue_tooth_status_hit_text = (TextView) findViewById(R.id.blue_tooth_status_hit_text_id);
		connect_printer_address_view = (TextView) findViewById(R.id.connect_printer_address_id);
		connect_printer_name_view = (TextView) findViewById(R.id.connect_printer_name_id);
		if(BlueToothPrinterOperate.IsBlueToothActivity())
			blue_tooth_status_hit_text.setText("开启");
		else
			blue_tooth_status_hit_text.setText("关闭");
		
		// Reopening the screen while a printer is connected shows that printer's name and address
		// and enables only disconnect.
		if(BlueToothPrinterOperate.IsPrinterConnect())
			ConnectPrinterSetup(true,BlueToothPrinterOperate.GetConnectDevice());
		else
			ConnectPrinterSetup(false, null);
	}

	/**
	 * Keeps the list and disconnect buttons mutually exclusive. When connect_setup is true,
	 * connect_device must be non-null because its name and address are read.
	 */
	private void ConnectPrinterSetup(boolean connect_setup,BluetoothDevice connect_device)
	{
		// Example: after a disconnect, (false, null) shows the none_connect text in both labels,
		// enables listing and disables disconnect.
		if(!connect_setup)
		{
			connect_printer_name_view.setText(context.getString(R.string.none_connect));
			connect_printer_address_view.setText(context.getString(R.string.none_connect));
			list_bluetooth_device_btn.setEnabled(true);
			printer_disconnect_btn.setEnabled(false);

		}
		else
		{

			connect_printer_name_view.setText(connect_device.getName());
			connect_printer_address_view.setText(connect_device.getAddress());
			list_bluetooth_device_btn.setEnabled(false);
			printer_disconnect_btn.setEnabled(true);
		}

	}

	public void EndDiscovery(){
		// Puts the status text back to the adapter-on text after a search ends.
		blue_tooth_status_hit_text.setText("开启");
	}

	private Button connect_printer_btn;

	private AlertDialog connect_bule_tooth_dialog;
	private List<BluetoothDevice> blue_tooth_bond_device_list;

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The default key handling runs first and its result is returned; on the back key, the
		// animation is then applied to the closing screen.
		boolean ret_key=super.onKeyUp(keyCode, event);
		// Back key closes the screen with the slide-out animation
		if(KeyEvent.KEYCODE_BACK==keyCode)
		{
			overridePendingTransition(R.anim.in_right_to_left, R.anim.out_right_to_left);
		}

		return ret_key;
	}

	@Override
	public void AbnormalConnect(BluetoothDevice connect_device) {
		// The device argument is not used; any abnormal connection end just resets the display to
		// not connected.
		ConnectPrinterSetup(false, null);
	}

	

	
	@Override
	public void FindDiscovery(BluetoothDevice find_device) {
		list_bluetooth_device_btn.setEnabled(true);
	}

	@Override
	public void StartDiscoveryNotify() {
		blue_tooth_status_hit_text.setText("设备搜索中。。。。。。");
	}

	@Override
	public void PrinterConnectNotify(boolean success_connect,
			 String err_str, BluetoothDevice connect_device) {
		// The progress dialog is dismissed first, whatever the result.
		blue_tooth_connect_progress_dialog.cancel();
		if(success_connect)
		{
			select_bule_tooth_dialog = new AlertDialog.Builder(PrinterSetupView.this).
			setTitle("打印机连接通知").
			setPositiveButton("确定",  null).
			setMessage("打印机连接成功。").
			create();
			// The display is updated and the screen is finished before the notice built above is
			// shown at the end of this method.
			ConnectPrinterSetup(true, connect_device);
			this.finish();
			overridePendingTransition(R.anim.in_right_to_left, R.anim.out_right_to_left);
		}
		else
		{
			select_bule_tooth_dialog = new AlertDialog.Builder(PrinterSetupView.this).
			setTitle("打印机连接通知").
			setPositiveButton("确定",  null).
			setMessage(err_str).
			create();
		}

		// Shows the notice built by whichever branch ran.
		select_bule_tooth_dialog.show();
		
	}

	@Override
	public void BlueToothEnabled(boolean enable) {
		// Both buttons get the same state here, unlike the either-or setting in
		// ConnectPrinterSetup.
		list_bluetooth_device_btn.setEnabled(enable);

		printer_disconnect_btn.setEnabled(enable);
		if(enable)
		{
			blue_tooth_status_hit_text.setText("开启");

		}
		else
		{
			blue_tooth_status_hit_text.setText("关闭");
		}
	}


	@Override
	public void PrintFinishNotify() {
		// A long Toast on the application context tells the user that the image has finished
		// printing.
		Toast.makeText(context, "图片打印完毕", Toast.LENGTH_LONG).show();
	}


}
