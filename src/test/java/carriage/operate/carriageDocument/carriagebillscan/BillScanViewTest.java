/*
 * Drives the bill-scanning screen under Robolectric. NewBill posts a bill to the server. OpenScan
 * starts the activity and runs its surface callbacks by hand. Scan builds a synthetic NV21 preview
 * frame holding a printed barcode or QR code, feeds it to the camera's preview callback, and idles
 * until the screen reacts. Frame reads the screen's private scan rectangle, so it only works after
 * OpenScan, and any mode switch that moves the rectangle must come before the frame is built. The
 * tests take one bill through loading, collation, arrival and pickup fees, then check the preview
 * size choice and the upright turn of a cropped luminance area.
 */
package carriage.operate.carriageDocument.carriagebillscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;
import android.widget.TextView;

import carriage.operate.CarriageMainTest;
import carriage.operate.carriageDocument.carriageBillPrint.BlueToothPrinterOperate;

import com.jaldabex.main.AppTest;
import com.jaldabex.main.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class BillScanViewTest extends AppTest {

	/** A bill as another phone saved it: goods_count pieces. */
	static String NewBill(int goods_count) throws Exception {
		// nanoTime modulo one billion gives up to nine digits after the "B", so each call in a run
		// almost surely gets a new code; the reply must match exactly, otherwise the test stops
		// before any screen opens.
		String code = "B" + System.nanoTime() % 1000000000L;
		// The outlays posted here, 300 and 45, are the amounts the collate row later shows with
		// its two prefixes.
		String reply = Post("AppendCarriageBill.aspx", "order=OrderBill&order_code=" + code + "&goods_count=" + goods_count
				+ "&goods_outlay=300&goods_carrage_outlay=45");
		assertEquals("Append OK!!!", reply);
		return code;
	}

	/** Opens the scan screen on a 480x640 display, whose 4:3 ratio matches the camera's 640x480 preview; the host runs the surface callbacks. */
	static BillScanView OpenScan(int scan_mode) {
		return OpenScan(scan_mode, "w480dp-h640dp-mdpi");
	}

	/**
	 * Qualifiers are set before the activity is built so its layout sees that screen size. The
	 * fake holder never fires its callbacks, so each registered callback is driven through
	 * surfaceCreated and then surfaceChanged with 480x640, as a real surface would do.
	 */
	static BillScanView OpenScan(int scan_mode, String screen) {
		CarriageMainTest.RecordPlayers();
		RuntimeEnvironment.setQualifiers(screen);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BillScanView.class).putExtra(BillScanView.SCAN_MODE, scan_mode);
		BillScanView scan = Robolectric.buildActivity(BillScanView.class, intent).setup().get();
		SurfaceView surface = scan.findViewById(R.id.scan_camera_view_id);
		SurfaceHolder holder = surface.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, 480, 640);
		}
		return scan;
	}

	/**
	 * Reaches through two private fields, scan_camera_operate and then its scan_camera, so
	 * renaming either one breaks every test that injects a frame.
	 */
	static Camera CameraOf(BillScanView scan) {
		return ReflectionHelpers.getField(ReflectionHelpers.getField(scan, "scan_camera_operate"), "scan_camera");
	}

	/** An NV21 preview frame whose scan rectangle, turned upright, shows the code as printed on paper. */
	static byte[] Frame(BillScanView scan, String code, boolean qr) {
		// The rectangle is in preview coordinates: dstWidth spans frame columns and dstHeight
		// spans frame rows, and the upright bitmap below swaps the two.
		int left = ReflectionHelpers.getField(scan, "dstLeft"), top = ReflectionHelpers.getField(scan, "dstTop");
		int width = ReflectionHelpers.getField(scan, "dstWidth"), height = ReflectionHelpers.getField(scan, "dstHeight");
		// A QR code is drawn 180x180 and a barcode 380x100, each sized to fit inside the rectangle
		// once it is turned.
		Bitmap printed = qr ? BlueToothPrinterOperate.Get2dEncode(code, 180, 180) : BlueToothPrinterOperate.GetBarEncode(code, 380, 100);
		Bitmap upright = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
		upright.eraseColor(Color.WHITE);
		Paint ink = new Paint();
		// Each of red, green and blue becomes 255 minus itself while alpha is kept, so a channel
		// value of 0 is drawn as 255 and 255 as 0.
		ink.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[] { -1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0 })));
		// Centres the code; for example, an upright bitmap 400 wide with a 380-wide barcode gets a
		// left offset of (400-380)/2 = 10.
		new Canvas(upright).drawBitmap(printed, (height - printed.getWidth()) / 2, (width - printed.getHeight()) / 2, ink);
		// 640*480 luma bytes plus half again for the NV21 chroma gives 460800 bytes; filling with
		// 255 leaves every luma byte outside the rectangle white.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		java.util.Arrays.fill(frame, (byte) 255);
		// Upright pixel (c, r) lands on frame row top+height-1-c, column left+r. So c=0, r=0 goes
		// to the rectangle's bottom-left corner, and only the red channel is used as luma. This is
		// the same turn CropIsTurnedUpright checks in reverse.
		for (int c = 0; c < height; c++)
			for (int r = 0; r < width; r++)
				frame[(top + height - 1 - c) * 640 + left + r] = (byte) Color.red(upright.getPixel(c, r));
		return frame;
	}

	static void Scan(BillScanView scan, String code, boolean qr) {
		// The toast text and dialog are remembered before the frame goes in, so the wait can tell
		// a new reaction from an old one.
		String toast = ShadowToast.getTextOfLatestToast();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(CameraOf(scan)).invokePreviewCallback(Frame(scan, code, qr));
		// Waits until the query dialog has closed and then either a toast or dialog differs from
		// the remembered one by identity, or the bill list has a row. A repeated toast with the
		// same text therefore still counts only if it is a new string object.
		IdleUntil(() -> !((android.app.Dialog) ReflectionHelpers.getField(scan, "query_bill_dialog")).isShowing()
				&& (ShadowToast.getTextOfLatestToast() != toast || ShadowAlertDialog.getLatestAlertDialog() != dialog
						|| ((ListView) scan.findViewById(R.id.scan_carriage_bill_list_id)).getAdapter().getCount() > 0));
	}

	static String Cell(BillScanView scan, int row, int id) {
		ListView list = scan.findViewById(R.id.scan_carriage_bill_list_id);
		// A fresh row view is built with a null convertView, so the value comes from the adapter's
		// data whatever is laid out on screen.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void ScanBillsOnLoading() throws Exception {
		String code = NewBill(3);
		BillScanView scan = OpenScan(BillScanView.UP_VEHICLE);
		assertEquals("装车扫描", ((TextView) scan.findViewById(R.id.scan_layout_title_text_id)).getText().toString());
		// The first scanned piece creates the bill's row, showing 3 pieces in total and 1 scanned.
		Scan(scan, code + "-A001", false);
		assertEquals(code, Cell(scan, 0, R.id.carriage_bill_text_view_id));
		assertEquals("3", Cell(scan, 0, R.id.goods_count_text_view_id));
		assertEquals("1", Cell(scan, 0, R.id.scan_goods_count_text_view_id));

		// A second piece brings up a dialog whose message must contain the repeat text; the dialog
		// closes on its own and the scanned count still rises to 2.
		Scan(scan, code + "-A002", false);
		AlertDialog repeat = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(repeat).getMessage().toString().contains("扫描重复"));
		IdleUntil(() -> !repeat.isShowing());
		assertEquals("2", Cell(scan, 0, R.id.scan_goods_count_text_view_id));
		// Scanning the same piece again gives a dialog that is confirmed with the positive button,
		// and the list must still hold only one row.
		Scan(scan, code + "-A002", false);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		IdleUntil(() -> !again.isShowing());
		assertEquals(1, ((ListView) scan.findViewById(R.id.scan_carriage_bill_list_id)).getAdapter().getCount());

		// Switching to 2D-code mode must move the rectangle lower, so every later Frame call reads
		// the new dst fields.
		int bar_top = ReflectionHelpers.getField(scan, "dstTop");
		scan.findViewById(R.id.scan_2d_code_item_id).performClick();
		assertTrue((int) ReflectionHelpers.getField(scan, "dstTop") > bar_top);
		Scan(scan, code + "-A000", true);
		// After the QR scan the latest dialog is waited out before the count is read, which should
		// now reach all 3 pieces.
		IdleUntil(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("3", Cell(scan, 0, R.id.scan_goods_count_text_view_id));

		// A further scan once every piece is counted, an unknown code, and a fresh one-piece bill
		// scanned with piece suffix A004 must each end in their own toast.
		Scan(scan, code + "-A000", true);
		assertEquals("件数全部已扫描完毕", ShadowToast.getTextOfLatestToast());
		Scan(scan, "X" + code + "-A000", true);
		assertEquals("无此单号", ShadowToast.getTextOfLatestToast());
		Scan(scan, NewBill(1) + "-A004", true);
		assertEquals("件数添加失败", ShadowToast.getTextOfLatestToast());

		// The flash checkbox must leave the camera in torch mode.
		scan.findViewById(R.id.apply_flash_light_check_id).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, CameraOf(scan).getParameters().getFlashMode());
	}

	static ScanBillListView Collate(BillScanView scan) {
		// Collate starts the list screen through an intent; that intent is rebuilt into a new
		// activity because Robolectric does not launch it on its own.
		scan.findViewById(R.id.scan_collate_btn_id).performClick();
		Intent intent = shadowOf(scan).getNextStartedActivity();
		return Robolectric.buildActivity(ScanBillListView.class, intent).setup().get();
	}

	static void Press(ScanBillListView collate, int button_id, String message) {
		collate.findViewById(button_id).performClick();
		IdleUntil(() -> message.equals(ShadowToast.getTextOfLatestToast()));
		// The reset lets the next Press wait for its own message instead of matching one left over
		// from before.
		ShadowToast.reset();
	}

	@Test
	public void CollateLoadingArrivalAndFees() throws Exception {
		String code = NewBill(2);
		// Scanning on arrival before the bill has been loaded must be refused with a toast.
		Scan(OpenScan(BillScanView.DOWN_VEHICLE), code + "-A000", false);
		assertEquals("此单号未装车", ShadowToast.getTextOfLatestToast());

		// Collating a loading scan with nothing scanned leaves the verify button disabled.
		ScanBillListView empty = Collate(OpenScan(BillScanView.UP_VEHICLE));
		assertFalse(empty.findViewById(R.id.verify_operate_btm_id).isEnabled());

		BillScanView loading = OpenScan(BillScanView.UP_VEHICLE);
		Scan(loading, code + "-A000", false);
		ScanBillListView collate = Collate(loading);
		assertEquals("装车扫描核对", ((TextView) collate.findViewById(R.id.scan_list_title_view_id)).getText().toString());
		ListView bills = collate.findViewById(R.id.scan_carriage_bill_list_id);
		android.view.View row = bills.getAdapter().getView(0, null, bills);
		// The row shows scanned/total pieces, here 1 of 2, and the outlays posted by NewBill with
		// their prefixes.
		assertEquals("1/2", ((TextView) row.findViewById(R.id.scan_num_goods_count_text_view_id)).getText().toString());
		assertEquals("提45", ((TextView) row.findViewById(R.id.scan_main_Pay_text_view_id)).getText().toString());
		assertEquals("代300", ((TextView) row.findViewById(R.id.scan_goods_cost_text_view_id)).getText().toString());
		Press(collate, R.id.verify_operate_btm_id, "装车单生成完毕");

		// Arrival accepts the bill only because the loading collation above was verified first;
		// the order of these steps matters.
		BillScanView arrival = OpenScan(BillScanView.DOWN_VEHICLE);
		Scan(arrival, code + "-A000", false);
		Press(Collate(arrival), R.id.verify_operate_btm_id, "车辆已到站");

		BillScanView pick_up = OpenScan(BillScanView.GET_GOODS);
		Scan(pick_up, code + "-A001", false);
		ScanBillListView fees = Collate(pick_up);
		// In pickup mode the verify button is hidden, and the two fee buttons take its place.
		assertFalse(fees.findViewById(R.id.verify_operate_btm_id).isShown());
		Press(fees, R.id.get_carriage_fee_btm_id, "运费结算完成");
		// Pressing the goods-fee button twice must give two different messages: the first press
		// settles the fee, the second reports the settled state.
		Press(fees, R.id.get_goods_fee_btm_id, "货款结算成功");
		Press(fees, R.id.get_goods_fee_btm_id, "货款结算完成");
	}

	@Test
	public void TallScreenPreviewsAtTheCameraSize() {
		// A 360x780 screen's ratio does not match the 4:3 preview, and the camera is expected to
		// keep the first supported preview size.
		Camera camera = CameraOf(OpenScan(BillScanView.UP_VEHICLE, "w360dp-h780dp-mdpi"));
		assertEquals(camera.getParameters().getSupportedPreviewSizes().get(0), camera.getParameters().getPreviewSize());
	}

	@Test
	public void CropIsTurnedUpright() {
		// Luma values are 20 times their index: row 0 is 0,20,40,60, row 1 is 80,100,120,140 and
		// row 2 is 160,180,200,220.
		byte[] frame = new byte[4 * 3];
		for (int bi = 0; bi < frame.length; bi++)
			frame[bi] = (byte) (bi * 20);
		// The expected pixels fit a crop of columns 1–2 over all three rows (20,40 / 100,120 /
		// 180,200), turned so that upright (x, y) = crop(row 2-x, column y). Thus (0,0) is 180,
		// (2,0) is 20 and (2,1) is 40, in a 3-wide, 2-high bitmap.
		Bitmap upright = new PlanarYUVLuminanceSource(frame, 4, 3, 1, 0, 2, 3, false).renderCroppedGreyscaleBitmapVertical();
		assertEquals(3, upright.getWidth());
		assertEquals(2, upright.getHeight());
		assertEquals(Color.rgb(180, 180, 180), upright.getPixel(0, 0));
		assertEquals(Color.rgb(20, 20, 20), upright.getPixel(2, 0));
		assertEquals(Color.rgb(40, 40, 40), upright.getPixel(2, 1));
	}
}
