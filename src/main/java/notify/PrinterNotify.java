package notify;

import android.bluetooth.BluetoothDevice;

/**
 * Callbacks for Bluetooth printer handling: connection result with name and device, abnormal
 * connection, each device found, discovery start, Bluetooth enabled, and print completion.
 */
public interface PrinterNotify {
	public void PrinterConnectNotify(boolean connect_result, String printer_name, BluetoothDevice blue_device);
	public void AbnormalConnect(BluetoothDevice blue_device);
	public void FindDiscovery(BluetoothDevice blue_device);   //找到的设备
	public void StartDiscoveryNotify();   //搜索蓝牙设备
	public void BlueToothEnabled(boolean is_start_up_action);
	public void PrintFinishNotify();
}
