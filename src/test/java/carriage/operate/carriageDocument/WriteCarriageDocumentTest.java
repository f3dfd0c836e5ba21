/*
 * Robolectric tests of the bill-writing screen: bill numbers, choosing a company and a line,
 * saving, printing to a Bluetooth printer, the payment boxes and the print options. OpenBill logs
 * in first so the screen has a user id, and PrintDialog opens the print dialog and presses one of
 * its buttons. For printing, a daemon thread copies everything written to the shadow printer
 * socket into a buffer, and Printout splits that buffer into raster images, decoded with ZXing,
 * and GBK text.
 */
package carriage.operate.carriageDocument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import carriage.operate.carriageDocument.carriageBillPrint.BlueToothPrinterOperate;
import carriage.operate.carriageDocument.carriageBillPrint.CarriageBillPrintUserDefinedView;
import carriage.operate.carriageDocument.carriageBillPrint.PrintFieldRecord;
import carriage.operate.carriageDocument.carriageBillPrint.PrinterSetupView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.jaldabex.main.AppTest;
import com.jaldabex.main.R;
import com.jaldabex.main.UserRecord;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class WriteCarriageDocumentTest extends AppTest {

	static WriteCarriageDocument OpenBill() throws Exception {
		LoginToMain(NewUserName());
		return Robolectric.buildActivity(WriteCarriageDocument.class).setup().get();
	}

	static String Text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void Fill(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Clicks a button of the print dialog. */
	static void PrintDialog(WriteCarriageDocument bill, int button_id) {
		bill.findViewById(R.id.print_bill_btn_id).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(button_id).performClick();
	}

	@Test
	public void WriteAndSaveBill() throws Exception {
		WriteCarriageDocument bill = OpenBill();
		String user_id = new UserRecord(bill).ReadUserID();
		String prefix = "Q" + user_id;
		String code = Text(bill, R.id.carriage_number_edit_id);
		// The number is "Q" and the user id, then 1 to 3 digits, then 6 digits.
		assertTrue(code, code.matches(prefix + "\\d{1,3}\\d{6}"));
		assertTrue(Text(bill, R.id.carriage_send_date_edit_id).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

		bill.findViewById(R.id.select_carriage_company_btn_id).performClick();
		ShadowActivity.IntentForResult company_request = shadowOf(bill).getNextStartedActivityForResult();
		SelectCarriageCompanyView companies = Robolectric.buildActivity(SelectCarriageCompanyView.class, company_request.intent).setup().get();
		ListView company_list = companies.findViewById(R.id.carriage_company_list_id);
		// More than one child means the company list has loaded.
		IdleUntil(() -> company_list.getChildCount() > 1);
		String company = ((TextView) company_list.getChildAt(0)).getText().toString();
		company_list.performItemClick(company_list.getChildAt(0), 0, 0);
		// The company screen's result is passed back by hand, as the two activities were built
		// separately.
		shadowOf(bill).receiveResult(company_request.intent, shadowOf(companies).getResultCode(), shadowOf(companies).getResultIntent());
		assertEquals("当前物流:" + company, Text(bill, R.id.select_arriage_company_id));

		// An info published by this user gives the line dialog one line to offer.
		PublishInfo(user_id, new UserRecord(bill).ReadName(), "南京", "深圳", 2, "line source");
		bill.findViewById(R.id.select_carriage_line_btn_id).performClick();
		IdleUntil(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.carriage_line_list_view_id) != null);
		ListView lines = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.carriage_line_list_view_id);
		assertEquals(1, lines.getAdapter().getCount());
		lines.performItemClick(null, 0, 0);
		assertEquals("南京------>深圳", Text(bill, R.id.carriage_line_view_id));

		Fill(bill, R.id.addresser_name_edit_id, "张三");
		Fill(bill, R.id.goods_count_edit_id, "3");
		PrintDialog(bill, R.id.save_btn_id);
		IdleUntil(() -> "运输单据保存成功".equals(ShadowToast.getTextOfLatestToast()));
		PrintDialog(bill, R.id.save_btn_id);
		// Saving the same bill again is refused with a duplicate notice.
		IdleUntil(() -> "运输单据提交重复".equals(ShadowToast.getTextOfLatestToast()));

		PrintDialog(bill, R.id.save_copy_btn_id);
		// Saving a copy moves to a new number and clears the fields and the line.
		assertNotEquals(code, Text(bill, R.id.carriage_number_edit_id));
		assertEquals("", Text(bill, R.id.addresser_name_edit_id));
		assertEquals("", Text(bill, R.id.goods_count_edit_id));
		assertEquals("", Text(bill, R.id.carriage_line_view_id));
	}

	/** Title images (raster rows of 576 dots) and the text bytes around them, as the printer got them. */
	static class Printout {
		java.util.List<int[]> images = new java.util.ArrayList<int[]>();
		ByteArrayOutputStream text = new ByteArrayOutputStream();

		Printout(byte[] data) {
			int[] image = null;
			int rows = 0;
			for (int bi = 0; bi < data.length;) {
				// A raster row is 1F 10 48 00 followed by 72 bytes, 576 dots, 76 bytes in all; the
				// length check keeps a cut-off command from reading past the end.
				if (bi + 76 <= data.length && data[bi] == 0x1F && data[bi + 1] == 0x10 && data[bi + 2] == 72 && data[bi + 3] == 0) {
					// Rows that follow each other build one image; any other byte ends it, so the
					// next row starts a new image.
					if (image == null) {
						image = new int[576 * 150];
						images.add(image);
						rows = 0;
					}
					for (int xi = 0; xi < 576; xi++)
						image[rows * 576 + xi] = (data[bi + 4 + xi / 8] >> (7 - xi % 8) & 1) != 0 ? 0xFF000000 : 0xFFFFFFFF;
					rows++;
					bi += 76;
				} else {
					image = null;
					text.write(data[bi++]);
				}
			}
		}

		String Code(int index) throws Exception {
			RGBLuminanceSource source = new RGBLuminanceSource(576, 150, images.get(index));
			// Throws if ZXing finds no code in the image.
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		}

		String Text() {
			return new String(text.toByteArray(), Charset.forName("GBK"));
		}
	}

	static Printout Printed(ByteArrayOutputStream printed) {
		// Locks the same object as the reader thread, so the copy never catches a half-written
		// chunk.
		synchronized (printed) {
			return new Printout(printed.toByteArray());
		}
	}

	@Test
	public void PrintBillOnBluetoothPrinter() throws Exception {
		WriteCarriageDocument bill = OpenBill();
		PrintDialog(bill, R.id.print_btn_id);
		// The save reply may land after the print toast, so the toast is looked for among all shown.
		assertTrue(ShadowToast.showedToast("没有连接打印机"));

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(printer).setName("BT-Printer");
		// One bonded device, so the setup screen's device list has exactly one entry.
		shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
		PrintDialog(bill, R.id.connect_printer_btn_id);
		ShadowActivity.IntentForResult setup_request = shadowOf(bill).getNextStartedActivityForResult();
		PrinterSetupView setup = Robolectric.buildActivity(PrinterSetupView.class, setup_request.intent).setup().get();
		assertEquals("未连接", Text(setup, R.id.connect_printer_name_id));
		setup.findViewById(R.id.list_bluetooth_device_btn_id).performClick();
		AlertDialog devices = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("BT-Printer", shadowOf(devices).getItems()[0].toString());
		shadowOf(devices).clickOnItem(0);
		// Choosing the device connects it and closes the setup screen.
		IdleUntil(setup::isFinishing);
		assertEquals("00:11:22:33:44:55", Text(setup, R.id.connect_printer_address_id));
		// A cancelled result with no data; the printer connection is still found later through
		// BlueToothPrinterOperate's static socket.
		shadowOf(bill).receiveResult(setup_request.intent, Activity.RESULT_CANCELED, null);

		BluetoothSocket socket = ReflectionHelpers.getStaticField(BlueToothPrinterOperate.class, "printer_socket");
		// The shadow socket sends what the app writes into a pipe that this stream reads.
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		Thread reader = new Thread(() -> {
			byte[] buffer = new byte[4096];
			try {
				// The loop drains the pipe as data arrives so the app's writes do not stall, and
				// ends when the stream reports end or fails.
				for (int count; (count = sink.read(buffer)) > 0;) {
					synchronized (printed) {
						printed.write(buffer, 0, count);
					}
				}
			} catch (java.io.IOException e) {
				// the printer was disconnected
			}
		});
		// As a daemon the reader does not keep the JVM running after the test.
		reader.setDaemon(true);
		reader.start();

		PrintFieldRecord record = new PrintFieldRecord(bill);
		record.SavePrintCode(PrintFieldRecord.PRINT_LABEL_COUNT, (byte) 1);
		record.SavePrintField(PrintFieldRecord.ADDRESSER_TELEPHONE_NUMBER, false);
		// Label count 1 with the phone and commentary fields turned off.
		record.SavePrintField(14, false); // the options screen's commentary box
		String code = Text(bill, R.id.carriage_number_edit_id);
		Fill(bill, R.id.addresser_name_edit_id, "李四");
		Fill(bill, R.id.addresser_telephone_number_edit_id, "13912345678");
		Fill(bill, R.id.addressee_name_edit_id, "王五");
		Fill(bill, R.id.send_goods_name_edit_id, "钢材");
		Fill(bill, R.id.goods_count_edit_id, "2");
		Fill(bill, R.id.carriage_bill_commentary_edit_id, "轻放");
		PrintDialog(bill, R.id.print_btn_id);
		// Printing moves to a new number; the sender's name stays and the goods name is cleared.
		IdleUntil(() -> !code.equals(Text(bill, R.id.carriage_number_edit_id)));
		assertEquals("李四", Text(bill, R.id.addresser_name_edit_id));
		assertEquals("", Text(bill, R.id.send_goods_name_edit_id));
		Printout printout = Printed(printed);
		// The first two images carry the number with -A000 and -A001 and the third carries the
		// plain number.
		assertEquals(3, printout.images.size());
		assertEquals(code + "-A000", printout.Code(0));
		assertEquals(code + "-A001", printout.Code(1));
		assertEquals(code, printout.Code(2));
		assertTrue(printout.Text().contains("李四"));
		assertTrue(printout.Text().contains("王五"));
		assertTrue(printout.Text().contains("钢材"));
		// The fields turned off above are absent from the printed text.
		assertFalse(printout.Text().contains("13912345678"));
		assertFalse(printout.Text().contains("轻放"));
		assertTrue(printout.Text().contains(code + "-A001"));

		String copy_code = Text(bill, R.id.carriage_number_edit_id);
		Fill(bill, R.id.addresser_name_edit_id, "赵六");
		Fill(bill, R.id.addressee_name_edit_id, "钱七");
		// Fourteen repeats make 42 characters; the stored value keeps 32, ten repeats and 南京.
		Fill(bill, R.id.addresser_address_edit_id, "南京市".repeat(14));
		record.SavePrintCode(PrintFieldRecord.PRINT_LABEL_COUNT, (byte) 0);
		record.SavePrintCode(PrintFieldRecord.SCAN_CODE, (byte) 0);
		PrintDialog(bill, R.id.print_save_btn_id);
		IdleUntil(() -> !copy_code.equals(Text(bill, R.id.carriage_number_edit_id)));
		assertEquals("", Text(bill, R.id.addresser_name_edit_id));
		assertEquals("", Text(bill, R.id.addressee_name_edit_id));
		assertEquals("赵六", record.ReadAutoWriteData(240));
		assertEquals("钱七", record.ReadAutoWriteData(400));
		assertEquals("南京市".repeat(10) + "南京", record.ReadAutoWriteData(300));
		// The fourth image in the stream is this bill's code.
		assertEquals(copy_code, Printed(printed).Code(3));

		PrinterSetupView again = Robolectric.buildActivity(PrinterSetupView.class, setup_request.intent).setup().get();
		assertEquals("BT-Printer", Text(again, R.id.connect_printer_name_id));
		// The disconnect button resets the label at once; the broadcast is what clears
		// IsPrinterConnect.
		again.findViewById(R.id.disconnect_bluetooth_device_btn_id).performClick();
		assertEquals("未连接", Text(again, R.id.connect_printer_name_id));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
		IdleUntil(() -> !BlueToothPrinterOperate.IsPrinterConnect());
	}

	@Test
	public void PaymentBoxesAreSingleChoice() throws Exception {
		WriteCarriageDocument bill = OpenBill();
		CheckBox first = bill.findViewById(R.id.goods_outlay_item_0_id);
		CheckBox second = bill.findViewById(R.id.goods_outlay_item_1_id);
		CheckBox freight = bill.findViewById(R.id.carriage_outlay_item_2_id);
		first.performClick();
		freight.performClick();
		second.performClick();
		assertFalse(first.isChecked());
		assertTrue(second.isChecked());
		// The two goods-payment boxes exclude each other while the freight box stays checked.
		assertTrue(freight.isChecked());
		second.performClick();
		// Clicking the checked box clears it, leaving neither goods box checked.
		assertFalse(first.isChecked() || second.isChecked());
	}

	@Test
	public void PrintOptionsAreSavedAndRestored() throws Exception {
		WriteCarriageDocument bill = OpenBill();
		PrintDialog(bill, R.id.print_setup_btn_id);
		Intent options_intent = shadowOf(bill).getNextStartedActivityForResult().intent;
		assertEquals(CarriageBillPrintUserDefinedView.class.getName(), options_intent.getComponent().getClassName());
		CarriageBillPrintUserDefinedView options = Robolectric.buildActivity(CarriageBillPrintUserDefinedView.class, options_intent).setup().get();
		CheckBox phone = options.findViewById(R.id.print_addresser_phone_check_id);
		assertTrue(phone.isChecked());
		assertTrue(((CompoundButton) options.findViewById(R.id.print_scan_bar_code_check_id)).isChecked());
		// Defaults: phone printed, bar code as scan code, one label.
		assertTrue(((CompoundButton) options.findViewById(R.id.print_one_label_check_id)).isChecked());
		phone.performClick();
		options.findViewById(R.id.print_goods_carrage_outlay_check_id).performClick();
		options.findViewById(R.id.print_scan_2dcode_check_id).performClick();
		options.findViewById(R.id.print_there_label_check_id).performClick();
		options.findViewById(R.id.return_carriage_main_btn_id).performClick();
		// The return button saves the options and finishes the screen.
		assertTrue(options.isFinishing());

		CarriageBillPrintUserDefinedView again = Robolectric.buildActivity(CarriageBillPrintUserDefinedView.class, options_intent).setup().get();
		assertFalse(((CheckBox) again.findViewById(R.id.print_addresser_phone_check_id)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.print_addresser_name_check_id)).isChecked());
		assertTrue(((CompoundButton) again.findViewById(R.id.print_scan_2dcode_check_id)).isChecked());
		assertFalse(((CompoundButton) again.findViewById(R.id.print_scan_bar_code_check_id)).isChecked());
		// A new options screen reads back the choices saved above.
		assertTrue(((CompoundButton) again.findViewById(R.id.print_there_label_check_id)).isChecked());
		PrintFieldRecord record = new PrintFieldRecord(again);
		assertFalse(record.ReadPrintField(10)); // 运费
		assertEquals(0, record.ReadPrintCode(PrintFieldRecord.SCAN_CODE));
		// The stored codes after picking the 2D code and the three-label box.
		assertEquals(2, record.ReadPrintCode(PrintFieldRecord.PRINT_LABEL_COUNT));
	}
}
