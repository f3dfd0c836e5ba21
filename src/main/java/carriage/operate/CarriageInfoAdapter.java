/*
 * Backs a list view with a list of info maps; each row shows the item's text, its route, an image
 * button, an audio play button and a call button. getView fills an inflated or reused row and tags
 * the image and call buttons with a map of their type and position, so one click listener serves
 * both. The call button opens a dialog that lists three numbers, and picking one starts an
 * ACTION_CALL intent. AddCarriageInfoList prepends items and can mark the next bound row's audio
 * button as the one that PlayInfoAudio drives.
 */
package carriage.operate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldabex.main.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CarriageInfoAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, String>> info_list;
	private InfoImageListView info_image_list_view;
	private AudioPlayButton audio_play_button;
	private AlertDialog.Builder telephone_builder;
	private String mobile_phone,home_phone,telphone_number;
	/**
	 * This is set by AddCarriageInfoList and cleared by the next getView call, which keeps that
	 * row's AudioPlayButton in audio_play_button.
	 */
	private boolean play_new_audio;
	private AlertDialog telephone_dialog;

	public CarriageInfoAdapter(Context in_context,
			List<Map<String, String>> in_info_list) {

		context = in_context;
		info_list = in_info_list;
		info_image_list_view = new InfoImageListView(context);
		telephone_builder = new AlertDialog.Builder(context).setTitle("拨打电话");
	}

	public int getCount() {
		return info_list.size();
	}

	/**
	 * Positions travel in the view tags, so these two methods are not relied on here.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A reused row keeps its old widgets, so every field below is set again on each bind.
		if (convertView == null)
			convertView = View.inflate(context,
					R.layout.carriage_info_item_layout, null);
		Map<String, String> info_item = info_list.get(position);
		TextView contenttext_view = (TextView) convertView
				.findViewById(R.id.contenttext_view_id);
		TextView carriage_line_view = (TextView) convertView
				.findViewById(R.id.carriage_line_view_id);
		contenttext_view.setText(info_item.get("ContentText").toString());
		carriage_line_view.setText(info_item.get("Origin").toString() + " → "
				+ info_item.get("Destination").toString());
		Map<String, Object> btn_index = new HashMap<String, Object>();
		CarriageInfoImageView image_list_btn = (CarriageInfoImageView) convertView
				.findViewById(R.id.image_list_btn_id);
		image_list_btn.ShowInfoImage(info_item.get("InfoID"), 0, null, null);
		image_list_btn.setOnClickListener(button_click_listener);
		btn_index.put("type", "image");
		btn_index.put("index", position);
		image_list_btn.setTag(btn_index);
		AudioPlayButton audio_play_button = (AudioPlayButton)convertView.findViewById(R.id.audio_play_btn_id);
		// With no progress bar and no notifier passed, the row's download sends no start or finish
		// callbacks.
		audio_play_button.SetInfoAudio(info_item.get("InfoID"), null, null);
		// The button kept is from the first row bound after AddCarriageInfoList was called with
		// true, whichever position the list asks for first.
		if (play_new_audio)
		{
			this.audio_play_button = audio_play_button;
		}

		play_new_audio = false;
		ImageButton telephone_button = (ImageButton) convertView
				.findViewById(R.id.teletphone_btn_id);
		telephone_button.setOnClickListener(button_click_listener);
		Map<String, Object> telephone_index = new HashMap<String, Object>();
		telephone_index.put("type", "telephone");
		telephone_index.put("index", position);
		telephone_button.setTag(telephone_index);
		return convertView;
	}

	private View.OnClickListener button_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Map<String, Object> btn_index = (Map<String, Object>) v.getTag();
			String type = (String) btn_index.get("type");
			// The index is the position at bind time, which is also where info_list is read for
			// this click.
			int pos = (Integer) btn_index.get("index");
			Map<String, String> info_item = info_list.get(pos);
			if (type.equals("telephone")) {
				mobile_phone = info_item.get("MobilePhone");
				home_phone = info_item.get("HomePhone");
				telphone_number = info_item.get("TelphoneNumber");
				// Dialog items 0, 1 and 2 stand for MobilePhone, HomePhone and TelphoneNumber, in
				// the same order dialog_click_listener matches "which" against.
				telephone_builder.setItems(new String[] {
						"手机:" + mobile_phone, "座机:" + home_phone,
						"物流:" + telphone_number }, dialog_click_listener);
				
				telephone_dialog = telephone_builder.create();
				telephone_dialog.show();
			} else if (type.equals("image")) {
				CarriageInfoImageView image_list_btn = (CarriageInfoImageView)v;

				if (!image_list_btn.IsShowInfoImage())
				{
					Toast.makeText(context, "本信息没有图片信息", Toast.LENGTH_LONG).show();
				}
				else
				{
					info_image_list_view.SetInfoImageList(info_item.get("InfoID"));
					info_image_list_view.ShowInfoImageList(v);
				} 
			}

		}
	};

	private DialogInterface.OnClickListener dialog_click_listener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only a click in the dialog created most recently places a call.
			if (telephone_dialog == dialog) {
				// If "which" is outside 0 to 2, the number stays empty and the URI is just "tel:".
				// ACTION_CALL needs the CALL_PHONE permission.
				String call_number = new String();
				if (which == 0)
					call_number = mobile_phone;
				else if (which == 1)
					call_number = home_phone;
				else if (which == 2)
					call_number = telphone_number;
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
						+ call_number));
				context.startActivity(intent);
			}
		}
	};

	public void AddCarriageInfoList(List<Map<String, String>> add_carriage_list,boolean in_play_new_audio) {
		play_new_audio = in_play_new_audio;
		// Each item is inserted at index 0 in turn, so the batch lands at the top in reverse
		// order: adding [A, B] to [X] gives [B, A, X].
		for (int ai = 0; ai < add_carriage_list.size(); ai++) {
			Map<String, String> add_item = add_carriage_list.get(ai);
			info_list.add(0, add_item);
		}
		notifyDataSetChanged();

	}
	
	public void PlayInfoAudio(int index)
	{
		// This uses the button captured in getView, which starts at clip 0 or waits for its
		// download to finish.
		audio_play_button.PlayInfoAudio();
	}
}
