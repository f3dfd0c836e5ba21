/*
 * Exercises the freight-publishing screen under Robolectric: message text and phone, picking
 * origin and destination through the address screen, voice notes from a shadowed microphone, and
 * pictures from the camera screen or the album. The helpers act as a user would and hand back what
 * the screen produced. Record returns the new audio file, PickFromAlbum answers the content-picker
 * request with a file URI, and ConfirmDelete long-clicks a grid cell and accepts the dialog. Every
 * test logs in a fresh user before opening the screen. One test then checks that a publication's
 * picture and voice reach another user's main list byte for byte, and the others cover upload
 * order and stopping, refusal of empty text, the recorded file format, and adding and removing
 * media.
 */
package carriage.operate.publish;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import carriage.operate.AudioPlayButton;
import carriage.operate.CarriageInfoImageView;
import carriage.operate.CarriageMain;
import carriage.operate.CarriageMainTest;
import carriage.operate.address.AddressSelectView;

import com.jaldabex.main.AppTest;
import com.jaldabex.main.JpegCamera;
import com.jaldabex.main.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class CarriagePublishViewTest extends AppTest {

	static CarriagePublishView OpenPublish() throws Exception {
		// Each call logs in a new user name, so tests never share a session.
		LoginToMain(NewUserName());
		return Robolectric.buildActivity(CarriagePublishView.class).setup().get();
	}

	/** Holds the mic button while the microphone gives a tone; returns the recorded file. */
	static File Record(CarriagePublishView publish) throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// Every read sleeps 20 ms, so the recorder delivers data at a steady pace while the
			// button is held, instead of all at once.
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				// A sine with amplitude 8000 stays well inside the short range of ±32767; at 0.3
				// radians a sample, one cycle takes about 21 samples.
				for (int si = 0; si < size; si++)
					data[offset + si] = (short) (8000 * Math.sin(si * 0.3));
				return size;
			}
		});
		// The audio folder is listed before and after, so the new file is found by the count
		// growing by exactly one.
		File[] before = new File(Environment.getExternalStorageDirectory(), "56Q/Audio").listFiles();
		View mic = publish.findViewById(R.id.audio_add_button_id);
		// The button is held by a raw down event, kept down for 300 ms of real time while the
		// recorder thread runs, then released; the 100 ms afterwards gives the file time to be
		// written.
		mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		Thread.sleep(300);
		mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		Thread.sleep(100);
		File[] after = new File(Environment.getExternalStorageDirectory(), "56Q/Audio").listFiles();
		assertEquals(before.length + 1, after.length);
		// Returns whichever of the first and last listed files was modified later.
		return after[0].lastModified() >= after[after.length - 1].lastModified() ? after[0] : after[after.length - 1];
	}

	static void PickFromAlbum(CarriagePublishView publish, File file) {
		publish.findViewById(R.id.image_add_button_id).performClick();
		// The second item of the add-picture dialog is the album; the first, used in
		// PicturesFromCameraAndAlbum, is the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult pick = shadowOf(publish).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		// The result is handed back with the original request intent so the screen treats it as
		// the answer to its own picker request.
		shadowOf(publish).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	static void ConfirmDelete(GridView grid, int position) {
		// The grid's long-click listener is called directly with a null view, so the deletion
		// dialog appears without touch timing.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the deletion finish before the caller checks files and
		// adapter counts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void PublishWithVoiceAndPictureReachesOtherUsers() throws Exception {
		CarriagePublishView publish = OpenPublish();
		String text = "整车货 " + NewUserName();
		((TextView) publish.findViewById(R.id.content_text_view_id)).setText(text);
		((TextView) publish.findViewById(R.id.carriage_tel_edit_id)).setText("02566667777");

		publish.findViewById(R.id.publish_original_address_select_id).performClick();
		ShadowActivity.IntentForResult request = shadowOf(publish).getNextStartedActivityForResult();
		// Tapping the origin field must ask the address screen for select type 1.
		assertEquals(1, request.intent.getIntExtra("select_type", 0));
		AddressSelectView address = Robolectric.buildActivity(AddressSelectView.class, request.intent).setup().get();
		GridView areas = address.findViewById(R.id.address_list_view_id);
		// The address grid fills after a load, so the test waits for its four entries before
		// clicking. Item 2 is picked while the origin is selected, and item 3 after switching to
		// the destination.
		IdleUntil(() -> areas.getAdapter().getCount() == 4);
		areas.performItemClick(null, 2, 0);
		address.findViewById(R.id.destination_address_select_id).performClick();
		areas.performItemClick(null, 3, 0);
		address.findViewById(R.id.active_btn_id).performClick();
		// The address screen's result intent is passed back by hand, since Robolectric does not
		// return results between activities.
		shadowOf(publish).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(address).getResultIntent());
		assertEquals("发布货源信息", ((TextView) publish.findViewById(R.id.publish_view_title_id)).getText().toString());

		// The voice note is recorded before the picture is added, so both are waiting when publish
		// is pressed.
		File clip = Record(publish);
		File picture = CarriageMainTest.MakeImage("album.png", 50, 0xff0000ff);
		PickFromAlbum(publish, picture);
		publish.findViewById(R.id.publish_btn_id).performClick();
		// Publishing ends with the screen finishing; only then is the toast checked.
		IdleUntil(publish::isFinishing);
		assertEquals("上传完毕", ShadowToast.getTextOfLatestToast());

		// A second fresh user opens the main list with the two region arguments and must see the
		// posted text in the first row.
		CarriageMain main = CarriageMainTest.OpenMain(LoginToMain(NewUserName()), "江苏", "广东");
		ListView list = main.findViewById(R.id.carriage_info_list_id);
		IdleUntil(() -> list.getChildCount() > 0 && CarriageMainTest.RowText(list, 0).equals(text));
		CarriageInfoImageView thumbnail = list.getChildAt(0).findViewById(R.id.image_list_btn_id);
		AudioPlayButton play = list.getChildAt(0).findViewById(R.id.audio_play_btn_id);
		// The thumbnail and the play button become ready only after their files are downloaded, so
		// the test waits for both before comparing caches.
		IdleUntil(() -> thumbnail.IsShowInfoImage() && play.isEnabled());
		File cache = Environment.getExternalStorageDirectory();
		// Downloaded images whose names start with "s_" must match the picked picture exactly, and
		// the cached voice clip must match the recorded file.
		File[] images = new File(cache, "56Q/CarriegeInfo").listFiles((dir, name) -> name.startsWith("s_"));
		assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(images[0].toPath()));
		File[] clips = new File(cache, "AppData/CarriegeInfo").listFiles();
		assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(clips[0].toPath()));
	}

	@Test
	public void UploadSendsVoiceFirstAndStops() throws Exception {
		CarriagePublishView publish = OpenPublish();
		((TextView) publish.findViewById(R.id.content_text_view_id)).setText("upload order");
		File clip = Record(publish);
		// A 40000-byte zero-filled file named large.png is the picture. The upload dialog must
		// show the voice clip's name first and then switch to large.png.
		PickFromAlbum(publish, CarriageMainTest.MakeFile("large.png", new byte[40000]));
		publish.findViewById(R.id.publish_btn_id).performClick();
		// A one-element array lets the lambda store the dialog it finds, since a lambda cannot
		// assign a local variable.
		AlertDialog[] upload = new AlertDialog[1];
		IdleUntil(() -> (upload[0] = ShadowAlertDialog.getLatestAlertDialog()).findViewById(R.id.upload_file_hint_view_id) != null);
		TextView hint = upload[0].findViewById(R.id.upload_file_hint_view_id);
		assertEquals("正在上传：" + clip.getName(), hint.getText().toString());
		IdleUntil(() -> hint.getText().toString().equals("正在上传：large.png"));
		// The negative button stops the upload midway: a toast reports it, and the screen stays
		// open rather than finishing.
		upload[0].getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		IdleUntil(() -> "用户停止上传".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(publish.isFinishing());
	}

	@Test
	public void EmptyTextIsRefusedAndScreenCloses() throws Exception {
		CarriagePublishView publish = OpenPublish();
		// Publishing with no text must finish the screen with a failure toast rather than keep it
		// open.
		publish.findViewById(R.id.publish_btn_id).performClick();
		IdleUntil(publish::isFinishing);
		assertEquals("信息发布失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void VoiceNoteIsAmrPlaysAndDeletes() throws Exception {
		CarriagePublishView publish = OpenPublish();
		File clip = Record(publish);
		byte[] data = Files.readAllBytes(clip.toPath());
		// The file must start with the six-byte "#!AMR\n" header of an AMR file. After it come
		// more than five 18-byte frames, nothing left over, and the first frame beginning with
		// byte 0x1C.
		assertEquals("#!AMR\n", new String(data, 0, 6));
		assertTrue(data.length > 6 + 18 * 5);
		assertEquals(0, (data.length - 6) % 18);
		assertEquals(0x1C, data[6]);
		GridView clips = publish.findViewById(R.id.audio_list_id);
		assertEquals(1, clips.getAdapter().getCount());

		// Players are recorded before the tap, so the first player created by playback is
		// players.get(0).
		List<ShadowMediaPlayer> players = CarriageMainTest.RecordPlayers();
		// A plain tap plays the clip: the player's data source must be the clip's path.
		clips.performItemClick(null, 0, 0);
		assertEquals(DataSource.toDataSource(clip.toString()), players.get(0).getDataSource());
		shadowOf(Looper.getMainLooper()).idle();
		View cell = clips.getChildAt(0);
		// The long press is aimed at the cell's centre in grid coordinates so the grid's own touch
		// handling sees it.
		float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		clips.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// The main looper is advanced past the long-press timeout plus 200 ms between down and up,
		// which fires the long-press handler.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
		clips.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Still a single player means the long press did not also start playback.
		assertEquals(1, players.size());
		ConfirmDelete(clips, 0);
		// Deleting a voice note removes its file from storage as well as from the grid.
		assertFalse(clip.exists());
		assertEquals(0, clips.getAdapter().getCount());
	}

	@Test
	public void PicturesFromCameraAndAlbum() throws Exception {
		CarriagePublishView publish = OpenPublish();
		publish.findViewById(R.id.image_add_button_id).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult take = shadowOf(publish).getNextStartedActivityForResult();
		CameraView camera_view = Robolectric.buildActivity(CameraView.class, take.intent).setup().get();
		android.view.SurfaceView surface = camera_view.findViewById(R.id.surface_view_id);
		// The surface callbacks are called directly: first portrait 480x640, then landscape
		// 640x480. The picture-size spinner must then offer exactly the sizes kept in
		// picture_size_list.
		camera_view.surfaceCreated(surface.getHolder());
		camera_view.surfaceChanged(surface.getHolder(), 0, 480, 640);
		camera_view.surfaceChanged(surface.getHolder(), 0, 640, 480);
		android.widget.Spinner sizes = camera_view.findViewById(R.id.picture_size_spinner_id);
		List<?> size_list = ReflectionHelpers.getField(camera_view, "picture_size_list");
		assertEquals(size_list.size(), sizes.getAdapter().getCount());
		File jpeg = CarriageMainTest.MakeImage("shot.png", 60, 0xffffff00);
		// JpegCamera.picture holds the bytes the shadowed camera returns as the shot. The saved
		// file named in the result must hold exactly those bytes.
		JpegCamera.picture = Files.readAllBytes(jpeg.toPath());
		camera_view.findViewById(R.id.take_picture_btn_id).performClick();
		android.hardware.Camera camera = ReflectionHelpers.getField(camera_view, "take_camera");
		// Taking a picture waits for autofocus; reporting success through the callback lets the
		// shot go ahead, and the screen finishes with its result.
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		assertTrue(camera_view.isFinishing());
		Intent shot = shadowOf(camera_view).getResultIntent();
		assertArrayEquals(JpegCamera.picture, Files.readAllBytes(new File(shot.getStringExtra("image_file")).toPath()));
		shadowOf(publish).receiveResult(take.intent, Activity.RESULT_OK, shot);
		assertEquals("拍照完成", ShadowToast.getTextOfLatestToast());

		// A text file picked from the album is refused with a toast, while a real image is added.
		PickFromAlbum(publish, CarriageMainTest.MakeFile("notes.txt", "text".getBytes()));
		assertEquals("文件不是图片文件", ShadowToast.getTextOfLatestToast());
		File album = CarriageMainTest.MakeImage("album.jpg", 30, 0xff00ffff);
		PickFromAlbum(publish, album);
		assertEquals("添加完成", ShadowToast.getTextOfLatestToast());

		// A camera screen whose surface callbacks never ran has no camera, so pressing the shutter
		// must not finish it.
		CameraView no_camera = Robolectric.buildActivity(CameraView.class, take.intent).setup().get();
		no_camera.findViewById(R.id.take_picture_btn_id).performClick();
		assertFalse(no_camera.isFinishing());
		GridView images = publish.findViewById(R.id.image_list_view_id);
		assertEquals(2, images.getAdapter().getCount());

		// Tapping the second picture opens the preview screen with the publish type and the album
		// file's URI.
		images.performItemClick(null, 1, 0);
		Intent preview = shadowOf(publish).getNextStartedActivity();
		assertEquals(ImagePreviewView.PREVIEW_PUBLISH_IMAGE, preview.getStringExtra("ShowType"));
		assertEquals(Uri.fromFile(album), preview.getData());
		Robolectric.buildActivity(ImagePreviewView.class, preview).setup();

		// Deleting an album picture only removes it from the grid; the source file must still
		// exist, unlike a deleted voice note.
		ConfirmDelete(images, 1);
		assertTrue(album.exists());
		assertEquals(1, images.getAdapter().getCount());
	}
}
