/*
 * Robolectric tests of the main screen: the info list, its paging, pushed info with sound, the
 * image, phone and voice buttons on a row, and the menu. OpenMain registers a real
 * CarriageInfoService as the binder the screen gets when it binds, can seed a saved search in the
 * local database, then builds the activity. Each test logs in, publishes info as another user
 * through AppTest helpers and waits with IdleUntil for background work. RecordPlayers hooks
 * ShadowMediaPlayer so tests can check which clips played and in what order. Other tests reuse
 * OpenMain, Row and RowText.
 */
package carriage.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import carriage.operate.carriageDocument.WriteCarriageDocument;
import carriage.operate.carriageDocument.carriagebillscan.BillScanView;
import carriage.operate.publish.CarriagePublishView;
import carriage.operate.publish.ImagePreviewView;
import carriage.setup.CarriageInfoDatabase;
import carriage.setup.CarriageSetupView;

import com.jaldabex.main.AppTest;
import com.jaldabex.main.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import notify.CarriageInfoService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class CarriageMainTest extends AppTest {

	/** The info service that the host created for the latest main screen. */
	public static CarriageInfoService service;

	/** Opens the main screen, with origin and destination as the last saved search unless null; the host binds the info service. */
	public static CarriageMain OpenMain(Intent main_intent, String origin, String destination) {
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(CarriageInfoService.class).create().get();
		// The shadow application hands this binder to any bindService call for this component, so
		// the screen talks to the instance held in service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CarriageInfoService.class), service.onBind(null));
		if (origin != null) {
			Map<String, String> search = new HashMap<String, String>();
			search.put("Original", origin);
			search.put("Destination", destination);
			search.put("SerachTime", "2026-01-01 00:00:00");
			// The search goes into the UserSerach table of info_database.db; the test below relies
			// on the screen reading it back as the route to list.
			new CarriageInfoDatabase(app, "info_database.db", null, 1).Insert("UserSerach", search);
		}
		return Robolectric.buildActivity(CarriageMain.class, main_intent).setup().get();
	}

	public static View Row(ListView list, int position) {
		// Builds a fresh view with no convertView, so a row can be checked even if it is not laid
		// out on screen.
		return list.getAdapter().getView(position, null, list);
	}

	public static String RowText(ListView list, int position) {
		return ((TextView) Row(list, position).findViewById(R.id.contenttext_view_id)).getText().toString();
	}

	public static List<ShadowMediaPlayer> RecordPlayers() {
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Every source reports a 100 ms duration with no preparation delay, so clips end quickly
		// under idling and the next player can start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		// Players are added as they are created, so the list index gives the order in which sounds
		// were started.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		return players;
	}

	/** What the play button plays for clip n of an info. */
	static DataSource Clip(String info_id, int n) {
		// Builds the same external storage path the play button is expected to use, so DataSource
		// equality identifies the clip.
		return DataSource.toDataSource(app(), Uri.parse(Environment.getExternalStorageDirectory() + "/AppData/CarriegeInfo/info_" + info_id + "_" + n + ".info_aui"));
	}

	public static File MakeFile(String name, byte[] data) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.write(file.toPath(), data);
		return file;
	}

	public static File MakeImage(String name, int width, int color) throws Exception {
		// Height is fixed at 20; width and color vary so each image has different bytes.
		Bitmap bitmap = Bitmap.createBitmap(width, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	@Test
	public void ListShowsTheSearchAndLoadsTheNextPage() throws Exception {
		Intent main_intent = LoginToMain(NewUserName());
		String other = NewUserName();
		String other_id = RegisterAccount(other, "pw");
		String origin = "起点" + other, destination = "终点" + other;
		for (int ii = 1; ii <= 12; ii++)
			PublishInfo(other_id, other, origin, destination, 2, "goods " + ii);
		// The type 3 info shares the route, yet the list never counts past 12, so only the goods
		// infos are listed.
		PublishInfo(other_id, other, origin, destination, 3, "vehicle");

		CarriageMain main = OpenMain(main_intent, origin, destination);
		CarriageInfoListView list = main.findViewById(R.id.carriage_info_list_id);
		// The first page holds 10 rows, newest first, so row 0 is the last published.
		IdleUntil(() -> list.getAdapter().getCount() == 10);
		assertEquals("goods 12", RowText(list, 0));
		assertEquals(origin + " → " + destination, ((TextView) Row(list, 0).findViewById(R.id.carriage_line_view_id)).getText().toString());

		// Over-scrolling 1000 pixels as a touch and then releasing acts as a pull past the list's
		// end, which loads the next page.
		list.overScrollBy(0, 0, 0, 1000, 0, 0, 0, 0, true);
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		IdleUntil(() -> list.getAdapter().getCount() == 12);
		// The second page appended the two oldest infos, ending with goods 1.
		assertEquals("goods 1", RowText(list, 11));
		main.onDestroy();
		// Destroying the screen must release its binding to the info service.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void PushedInfoGoesOnTopWithChimeAndVoice() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent main_intent = LoginToMain(NewUserName());
		String other = NewUserName();
		String other_id = RegisterAccount(other, "pw");
		List<ShadowMediaPlayer> players = RecordPlayers();
		// A route that matches nothing keeps the list empty, so any row that appears came from the
		// push.
		CarriageMain main = OpenMain(main_intent, "无此路线" + other, "无此路线");
		ListView list = main.findViewById(R.id.carriage_info_list_id);

		String info_id = PublishInfo(other_id, other, "南京", "广州", 2, "pushed " + other);
		UploadFile(other_id, info_id, "Audio", MakeFile("clip.amr", "#!AMR\nclip".getBytes()));
		// Calling onStartCommand by hand runs one poll of the service for new infos.
		service.onStartCommand(new Intent(app, CarriageInfoService.class), 0, 1);
		IdleUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals("pushed " + other, RowText(list, 0));
		IdleUntil(() -> players.size() >= 2);
		// The first sound is not the clip and has ended before the clip player is created, so the
		// two never overlap.
		assertFalse(players.get(0).getDataSource().equals(Clip(info_id, 0)));
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		assertEquals(Clip(info_id, 0), players.get(1).getDataSource());

		String next_id = PublishInfo(other_id, other, "南京", "广州", 2, "next " + other);
		UploadFile(other_id, next_id, "Audio", MakeFile("next.amr", "#!AMR\nnext".getBytes()));
		service.onStartCommand(new Intent(app, CarriageInfoService.class), 0, 1);
		// The second push adds two more players; index 3 plays the new info's clip, which has been
		// saved to external storage.
		IdleUntil(() -> players.size() >= 4);
		assertEquals(Clip(next_id, 0), players.get(3).getDataSource());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "AppData/CarriegeInfo/info_" + next_id + "_0.info_aui").exists());

		PublishInfo(other_id, other, "南京", "广州", 2, "late " + other);
		service.onStartCommand(new Intent(app, CarriageInfoService.class), 0, 1);
		// The service is destroyed right after the poll starts; after idling 4.5 seconds the list
		// still has 2 rows, so the late info is never shown.
		service.onDestroy();
		IdleFor(4500);
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void InfoRowPhoneImagesAndVoice() throws Exception {
		Intent main_intent = LoginToMain(NewUserName());
		String other = NewUserName();
		String other_id = RegisterAccount(other, "pw");
		String origin = "起点" + other;
		String bare_id = PublishInfo(other_id, other, origin, "终点", 2, "bare");
		String info_id = PublishInfo(other_id, other, origin, "终点", 2, "with media");
		File second_image = MakeImage("b.png", 30, 0xff00ff00);
		UploadFile(other_id, info_id, "Image", MakeImage("a.png", 40, 0xffff0000));
		UploadFile(other_id, info_id, "Image", second_image);
		UploadFile(other_id, info_id, "Audio", MakeFile("a.amr", "#!AMR\nfirst".getBytes()));
		UploadFile(other_id, info_id, "Audio", MakeFile("b.amr", "#!AMR\nsecond".getBytes()));
		List<ShadowMediaPlayer> players = RecordPlayers();

		CarriageMain main = OpenMain(main_intent, origin, "终点");
		ListView list = main.findViewById(R.id.carriage_info_list_id);
		IdleUntil(() -> list.getChildCount() == 2);
		// Rows are newest first, so child 0 is the info with media and child 1 is the bare one.
		View row = list.getChildAt(0);

		row.findViewById(R.id.teletphone_btn_id).performClick();
		AlertDialog phone_dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("手机:13800000000", shadowOf(phone_dialog).getItems()[0].toString());
		assertEquals("物流:02588886666", shadowOf(phone_dialog).getItems()[2].toString());
		// Item 2 is the logistics number; picking it starts a call intent with a tel: URI of that
		// number.
		shadowOf(phone_dialog).clickOnItem(2);
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:02588886666", call.getDataString());

		CarriageInfoImageView thumbnail = row.findViewById(R.id.image_list_btn_id);
		// Waits until the thumbnail has loaded, since tapping it earlier would not open the image
		// list.
		IdleUntil(thumbnail::IsShowInfoImage);
		thumbnail.performClick();
		GridView grid = shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.carriage_info_image_list_view_id);
		IdleUntil(() -> grid.getAdapter().getCount() == 2);
		// Position 1 is the second image; the preview saves it as info_id_1.info_img, and its
		// bytes must equal the uploaded PNG.
		grid.performItemClick(null, 1, 0);
		Intent preview_intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ImagePreviewView.class.getName(), preview_intent.getComponent().getClassName());
		ImagePreviewView preview = Robolectric.buildActivity(ImagePreviewView.class, preview_intent).setup().get();
		CarriageInfoImageView full_image = preview.findViewById(R.id.image_preview_id);
		IdleUntil(full_image::IsShowInfoImage);
		File saved = new File(Environment.getExternalStorageDirectory(), "56Q/CarriegeInfo/" + info_id + "_1.info_img");
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(second_image.toPath()), Files.readAllBytes(saved.toPath())));

		AudioPlayButton play = row.findViewById(R.id.audio_play_btn_id);
		IdleUntil(play::isEnabled);
		play.performClick();
		// One tap plays both clips in upload order, and the first player has ended before the
		// second is created.
		IdleUntil(() -> players.size() == 2);
		assertEquals(Clip(info_id, 0), players.get(0).getDataSource());
		assertEquals(Clip(info_id, 1), players.get(1).getDataSource());
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

		View bare_row = list.getChildAt(1);
		CarriageInfoImageView no_thumbnail = bare_row.findViewById(R.id.image_list_btn_id);
		no_thumbnail.performClick();
		// An info without images shows a toast instead of the image list, and without audio its
		// play button stays disabled.
		assertEquals("本信息没有图片信息", ShadowToast.getTextOfLatestToast());
		assertFalse(bare_row.findViewById(R.id.audio_play_btn_id).isEnabled());

		// The first row is reused for the bare info while its own image is still on the way.
		new File(Environment.getExternalStorageDirectory(), "56Q/CarriegeInfo/s_" + info_id + "_0.info_img").delete();
		list.getAdapter().getView(0, row, list);
		// The pause lets that download begin before the row is rebound to the bare info.
		Thread.sleep(300);
		list.getAdapter().getView(1, row, list);
		assertFalse(thumbnail.IsShowInfoImage());
		IdleFor(2000);
		// Even after 2 seconds of idling the late image does not appear, and no small image is
		// written for the bare info.
		assertFalse(thumbnail.IsShowInfoImage());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "56Q/CarriegeInfo/s_" + bare_id + "_0.info_img").exists());
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	@Test
	public void MenuRowsOpenTheirScreens() throws Exception {
		// Empty strings, not null, so a search row is still saved before the screen opens.
		CarriageMain main = OpenMain(LoginToMain(NewUserName()), "", "");
		main.findViewById(R.id.carriage_setup_menu_btn_id).performClick();
		ListView menu = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView();
		assertEquals(6, menu.getAdapter().getCount());
		Class<?>[] screens = { CarriagePublishView.class, WriteCarriageDocument.class, BillScanView.class, BillScanView.class,
				BillScanView.class, CarriageSetupView.class };
		for (int mi = 0; mi < screens.length; mi++) {
			menu.performItemClick(null, mi, 0);
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[mi].getName(), next.getComponent().getClassName());
			// Rows 2 to 4 open the same scan screen, told apart by SCAN_MODE 0, 1 and 2.
			if (mi >= 2 && mi <= 4)
				assertEquals(mi - 2, next.getIntExtra(BillScanView.SCAN_MODE, -1));
		}
	}
}
