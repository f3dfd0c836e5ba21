/*
 * A full-screen activity that shows one image in a CarriageInfoImageView. The ShowType extra picks
 * the source. PREVIEW_PUBLISH_IMAGE shows a local image from the intent's data URI; any other
 * value loads by the InfoID and ImageOn extras through ShowInfoFullImage, which receives the
 * progress bar and this activity as its DownLoadFinishNotify callback. DownLoadStart and
 * DownLoadFinish show and hide the download hint layout. The return button and key releases both
 * play exit animations.
 */
package carriage.operate.publish;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import carriage.operate.CarriageInfoImageView;

import com.jaldabex.main.R;

import notify.DownLoadFinishNotify;

public class ImagePreviewView extends Activity implements DownLoadFinishNotify
{
	private CarriageInfoImageView image_preview;
	static public String PREVIEW_PUBLISH_IMAGE = "PreviewPublishImage";
	static public String INFO_IMAGE="InfoImage";
	private ImageButton return_button;
	private ProgressBar image_download_progessbar;
	private View image_download_hint_layout;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.carriage_image_preview_layout);
		Intent intent = getIntent();
		String show_type = intent.getStringExtra("ShowType");
		
		
		return_button = (ImageButton)findViewById(R.id.return_button_id);
		return_button.setOnClickListener(image_preview_click_listener);
		
		image_download_hint_layout = findViewById(R.id.image_download_himt_layout_id);
		image_download_progessbar = (ProgressBar)findViewById(R.id.image_download_progessbar_id);
		
		image_preview = (CarriageInfoImageView)findViewById(R.id.image_preview_id);
		// If the ShowType extra is missing, show_type is null and this call throws.
		if(show_type.equals(PREVIEW_PUBLISH_IMAGE))
		{
			Uri image_file_uri = intent.getData();
			image_preview.setImageURI(image_file_uri);
		}
		else
		{
			String info_id = intent.getStringExtra("InfoID");
			String image_on = intent.getStringExtra("ImageOn");
			// ImageOn must hold a decimal integer, because Integer.parseInt throws on anything
			// else, including null.
			image_preview.ShowInfoFullImage(info_id,Integer.parseInt(image_on),image_download_progessbar,this);
		}
	}
	 @Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		
		// Runs on every key release, not only Back, and sets the animation before the default
		// handling that may finish the activity.
		overridePendingTransition(R.anim.in_left_to_right, R.anim.out_left_to_right);
		return super.onKeyUp(keyCode, event);
	}

	private View.OnClickListener image_preview_click_listener = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if(return_button == v)
				{
					ImagePreviewView.this.finish();
					// finish() only requests closing and does not end this method, so clearing the
					// image and setting the animation still run.
					ImagePreviewView.this.image_preview.setImageURI(null);
					// 返回输入信息界面
					ImagePreviewView.this.overridePendingTransition(R.anim.in_right_to_left, R.anim.out_right_to_left);
				}
			}
			
		};
		/**
		 * These DownLoadFinishNotify callbacks change view visibility, so they have to be called
		 * on the UI thread.
		 */
		public void DownLoadFinish()
		{
			image_download_hint_layout.setVisibility(View.GONE);
			
		}
		public void DownLoadStart()
		{
			image_download_hint_layout.setVisibility(View.VISIBLE);
		}
}
