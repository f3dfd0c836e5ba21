/*
 * Starts the two ways of getting a picture for publishing: the camera, which writes to a
 * timestamped file in a directory created on construction, or the system picker for images. Both
 * go through startActivityForResult on the given activity with different request codes. That
 * activity's onActivityResult can then tell the sources apart and, for the camera, read the file
 * at the path that OpenCameraView returned.
 */
package carriage.operate.publish;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageOperate
{
	static public final int REQUEST_CAMERA_VIEW = 100;
	static public final int IMAGE_WAREHOUSE = 50;
	private Activity main_activity;
	private File image_file_directory;
	private String now_image_file_name;
	ImageOperate(Activity in_main_activity)
	{
		main_activity = in_main_activity;
		image_file_directory = Environment.getExternalStorageDirectory();
		// The directory is created up front so the camera has a place to write to; mkdirs also
		// creates any missing parent directories.
		image_file_directory = new File(image_file_directory + "/56Q/Image");
		if(image_file_directory.exists() != true)
		{
			image_file_directory.mkdirs();
		}

	}
	 /**
	   * 打开摄像头界面调用startActivityForResult()方法进入摄像头，然后通过onActivityResult()得到获取的图像
	   
	   */ 
	 public String OpenCameraView()
	  {
		
	    SimpleDateFormat  formatter = new SimpleDateFormat("yyyyMMddHHmmss");
	    String  date_file_name = formatter.format(new Date()) + ".jpg";
	    // The name uses the pattern yyyyMMddHHmmss, so it changes only once per second.
	    now_image_file_name = image_file_directory.toString() + "/img_" + date_file_name;
	    Uri  now_file_uri = Uri.fromFile(new File(now_image_file_name));
	    
	    Intent  imageCaptureIntent  =  new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
	    imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, now_file_uri);
	    main_activity.startActivityForResult(imageCaptureIntent,REQUEST_CAMERA_VIEW);
	    return now_image_file_name;
	  }
	  
	  public void ShowWarehouse()
	    {
	        
			//结果码不同，但是这作为一个标记位，来判断应该从哪里获取图像
			Intent albumIntent = new Intent(Intent.ACTION_GET_CONTENT);
			albumIntent.addCategory(Intent.CATEGORY_OPENABLE);
			albumIntent.setType("image/*");
			albumIntent.putExtra("return-data", true);
			
			// IMAGE_WAREHOUSE is the request code that marks a result as coming from the picker
			// rather than from REQUEST_CAMERA_VIEW.
			main_activity.startActivityForResult(albumIntent, IMAGE_WAREHOUSE);
	    }
	  
}
