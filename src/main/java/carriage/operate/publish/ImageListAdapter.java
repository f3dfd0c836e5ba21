/*
 * Shows a list in which each row is one ImageView. In image mode each row's picture is decoded off
 * the UI thread from a file path; in audio mode every row shows the same play icon. getView reuses
 * the row view, tags it with the path it should show and starts a ShowItemImage. That object's
 * worker thread decodes a scaled-down bitmap and posts it to a Handler, which sets it only if the
 * view's tag still matches. The list is held by reference, so getCount follows later changes to
 * it.
 */
package carriage.operate.publish;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.jaldabex.main.R;

import java.util.List;

public class ImageListAdapter extends BaseAdapter
{
	private Context context;
	/**
	 * IMAGE_LIST and AUDIO_LIST are the values getView checks in list_type; any other value leaves
	 * a reused row showing its previous content.
	 */
	final public static int IMAGE_LIST = 0;
	final public static int AUDIO_LIST = 1;
	private List<String> image_list;
	private int list_type;
	
	/* PACKAGE */ImageListAdapter(Context in_context,List<String> in_image_list,int in_list_type)
	{
		context = in_context;
		image_list = in_image_list;
		list_type = in_list_type;
		
	}
	@Override
	public int getCount()
	{
		return image_list.size();
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if(convertView == null)
		{
			LayoutInflater layout_inflater = LayoutInflater.from(context);
			convertView = layout_inflater.inflate(R.layout.image_list_item_layout,null);
		}
		// The cast requires the root of the inflated row layout to be an ImageView.
		ImageView image_view = (ImageView)convertView;
		
		if(list_type == IMAGE_LIST)
		{
			String img = image_list.get(position);

			// The view keeps the path it shows last, so a slower decode for an earlier row is dropped.
			image_view.setTag(img);
			// The constructor starts the decode thread itself, so no reference to the object needs
			// to be kept.
			new ShowItemImage(image_view,img);
		}
		else if(list_type == AUDIO_LIST)
		{
			image_view.setImageResource(R.drawable.play_sound_icon);
		}
		return convertView;
	}
	
	private class ShowItemImage
	{
		private Object img;
		private ImageView show_view;
		private String class_name;
		/**
		 * Created while getView runs on the UI thread, so handleMessage also runs there and may
		 * touch the view.
		 */
		private Handler image_handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				
				super.handleMessage(msg);
				// msg.obj stays null when decoding fails or img is neither an Integer nor a
				// String, and then the view is left unchanged.
				if(msg.obj != null && img.equals(show_view.getTag()))
				{
					show_view.setImageBitmap((Bitmap)msg.obj);
				}
			}
		};
		ShowItemImage(ImageView in_show_view,Object in_img)
		{
			img = in_img;
			show_view = in_show_view;
			// The simple class name picks the decode path in run(): an Integer is a drawable
			// resource id and a String is a file path.
			class_name = img.getClass().getSimpleName();
			new Thread(new Runnable()
			{

				public void run()
				{
					Message msg = new Message();
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					if(class_name.equals("Integer"))
					{
						Resources res = context.getResources();
						msg.obj = BitmapFactory.decodeResource(res,(Integer)img);
					}
					else if(class_name.equals("String"))
					{
						// Reads only the image bounds into options
						BitmapFactory.decodeFile((String)img, options);
						msg.obj = ReadSmallImage((String)img,options,200);
					}
					image_handler.sendMessage(msg);
				}
				
				private Bitmap ReadSmallImage(String img_name, BitmapFactory.Options options,int new_height)
				{
					BitmapFactory.Options new_options = new BitmapFactory.Options();
					
					new_options.inJustDecodeBounds = false;
					// Integer division of the full height by the target height. For example, a
					// 1600-pixel-tall image with 200 gives 8 and decodes about 200 tall, while an
					// image under 200 tall gives 0, which is clamped to 1 below.
					new_options.inSampleSize = options.outHeight/new_height;
					if(new_options.inSampleSize <= 0)
					{
						new_options.inSampleSize = 1;
					}
					return BitmapFactory.decodeFile(img_name,new_options);
				}
			}).start();
		}

	}
}
