/*
 * Shows one info image in this ImageView, taken from a cache folder on external storage or, if
 * absent, fetched by HTTP POST and then written to that folder. ShowInfoImage and
 * ShowInfoFullImage build a cache file name, read the file, and on a miss send a request whose
 * reply comes back through InternetReturnNotify. That callback decodes the bytes, shows them and
 * saves them. The latest Show call sets the file name, progress bar and finish notifier that the
 * callbacks then use. IsShowInfoImage tells whether a real image, not the placeholder, is on
 * screen.
 */
package carriage.operate;

import InternetAccess.HttpConnectedCommand;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.jaldabex.main.R;

import count.StringOperate;

import java.io.File;

import notify.DownLoadFinishNotify;
import notify.InternetReturn;

public class CarriageInfoImageView extends ImageView implements InternetReturn{
private HttpConnectedCommand image_audio_read_http; //图片和音频读取网络命令
private File  info_file_directory;               //图片的目录
private String  download_file_name;               //下载的文件名称
private  boolean   show_info_image;       //是否成功下载资源
private  DownLoadFinishNotify  download_finish_notify; //下载结束通知
private  ProgressBar  image_download_progessbar;//图片下载显示进度
	
	public CarriageInfoImageView(Context in_activity,AttributeSet attrs) {
		super(in_activity, attrs);
		PreviewImageViewInit(in_activity);
	}
	public CarriageInfoImageView(Context in_activity) {
		super(in_activity);
		PreviewImageViewInit(in_activity);
	}
	
    //控件的初始化
	private void PreviewImageViewInit(Context context){
        // The cache folder is created once here if it is missing, so later reads and saves have a
        // folder to use.
        info_file_directory = Environment.getExternalStorageDirectory(); //SD卡
        info_file_directory = new File(info_file_directory+"/56Q/CarriegeInfo");
        if(info_file_directory.exists()==false) info_file_directory.mkdirs();//如果目录不存在，就创建。
        image_download_progessbar=null;
        show_info_image=false;
        // A command is made here so that ShowInfoFullImage and the identity check in
        // InternetReturnNotify have a command before any ShowInfoImage call.
        image_audio_read_http =new HttpConnectedCommand(context,"CarriageInfo/GetCarriageInfoImageAudioList.aspx",this,"POST");
	}
	
	
   //显示一个小图片
   public  void ShowInfoImage(String info_id,int info_image_no,ProgressBar in_image_download_progessbar,DownLoadFinishNotify in_download_finish_notify){
	   download_finish_notify=in_download_finish_notify;
	   image_download_progessbar=in_image_download_progessbar;
       // Small images get an "s_" prefix; for example, info "A7", image 2 is cached as
       // s_A7_2.info_img, and the full image as A7_2.info_img.
       download_file_name="s_"+info_id+"_"+info_image_no+".info_img";
       // A null result means nothing is cached, so the image is downloaded. Each download has its
       // own command, so a reply for an earlier Show call on a reused row is dropped.
       byte[]img_bytes=StringOperate.ReadFileToBytes(info_file_directory, download_file_name);
       if(img_bytes==null){ //需要下载
           show_info_image=false;
           // The placeholder stays until a byte[] reply replaces it.
           this.setImageResource(R.drawable.no_image);
           image_audio_read_http =new HttpConnectedCommand(getContext(),"CarriageInfo/GetCarriageInfoImageAudioList.aspx",this,"POST");
           String request="request=get_small_image&info_id="+info_id+"&img_no="+info_image_no;
           image_audio_read_http.SendCommand("info-host.example",null, request.getBytes(),"UTF-8",false);
           // Pairs with the DownLoadFinish call at the end of InternetReturnNotify.
           if(download_finish_notify!=null)download_finish_notify.DownLoadStart();
       }else{  //已经有资源
    	   show_info_image=true; 
           Bitmap bmp=BitmapFactory.decodeByteArray(img_bytes, 0, img_bytes.length); 
           this.setImageBitmap(bmp);
       }
   }

   //显示一个完整图片
   public  void ShowInfoFullImage(String info_id,int info_image_no,ProgressBar in_image_download_progessbar,DownLoadFinishNotify in_download_finish_notify){
	   download_finish_notify=in_download_finish_notify;
	   image_download_progessbar=in_image_download_progessbar;
       download_file_name=info_id+"_"+info_image_no+".info_img";
       byte[]img_bytes=StringOperate.ReadFileToBytes(info_file_directory, download_file_name);
       // The full-image path sends on the current command and does not reset the picture, so
       // whatever is shown stays until the reply arrives.
       if(img_bytes==null){ //需要下载
           String request="request=get_full_image&info_id="+info_id+"&img_no="+info_image_no;
           image_audio_read_http.SendCommand("info-host.example",null, request.getBytes(),"UTF-8",false);
           if(download_finish_notify!=null)download_finish_notify.DownLoadStart();
       }else{
    	   show_info_image=true; 
           Bitmap bmp=BitmapFactory.decodeByteArray(img_bytes, 0, img_bytes.length); 
           this.setImageBitmap(bmp);
       }
   }
   

   //网络返回接收函数
	@Override
	public void InternetReturnNotify(HttpConnectedCommand http_connected,
			Object internet_return_data) {
	  	// Replies from any other command are not shown, but DownLoadFinish below still fires for
	  	// them.
	  	if(image_audio_read_http==http_connected){
    		// The reply type is chosen by runtime class: "String" for a text answer, "byte[]" for
    		// image data.
    		final String class_name=internet_return_data.getClass().getSimpleName();
    		if(class_name.equals("String")){
    			String error_str=(String)internet_return_data;
    			// Only the text "no file" resets to the placeholder; any other text leaves the
    			// view as it is.
    			if(error_str.equals("no file")){
    				show_info_image=false;
    				this.setImageResource(R.drawable.no_image);
    			} 	
    		}
    		if(class_name.equals("byte[]")){
    			show_info_image=true; 
       		    byte[]internet_return_byte=(byte[])internet_return_data;
                Bitmap bmp=BitmapFactory.decodeByteArray(internet_return_byte, 0, internet_return_byte.length); 
                this.setImageBitmap(bmp);
                // The bytes are saved under the current download_file_name, so the next Show call
                // for the same image reads them from the cache.
                StringOperate.BytesSaveToFile(info_file_directory, download_file_name, internet_return_byte);
            }
	 	}
	  	//下载完成
	  	if(download_finish_notify!=null)download_finish_notify.DownLoadFinish();
	}

	//网络返回错误
	@Override
	public void ReturnErrorNotify(HttpConnectedCommand http_connected,
			int err_on, String ret_html) {
		
	}

	//上载最大值
	@Override
	public void InternetUploadProgressMax(HttpConnectedCommand http_connected,
			int upload_progress_max) {}
     
	//下载最大值
	@Override
	public void InternetDownloadProgressMax(HttpConnectedCommand http_connected,
			int download_progress_max) {
		// The progress bar is optional; the grid adapter passes null.
		if(image_download_progessbar!=null)image_download_progessbar.setMax(download_progress_max);
	}

    //上载进度
	@Override
	public void InternetUploadProgress(HttpConnectedCommand http_connected,
			int upload_progress_value) {}

    //下载进度
	@Override
	public void InternetDownloadProgress(HttpConnectedCommand http_connected,
			int download_progress_value) {
		if(image_download_progessbar!=null)image_download_progessbar.setProgress(download_progress_value);
	}

    public  boolean  IsShowInfoImage(){
    	// Set true once a cached or downloaded image is shown, and set false when the placeholder
    	// is set.
    	return(show_info_image);
    }
	
	
}
