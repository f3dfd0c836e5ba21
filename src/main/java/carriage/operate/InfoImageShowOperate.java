/*
 * AddImageInfo sends a get_image_list request unless image_list already has an entry whose InfoID
 * matches. The reply is parsed from XML "image_item" entries into image_list, replacing its
 * contents, and an error empties the list. GetImageUrlList returns that same list object, so
 * callers see each later refill.
 */
package carriage.operate;

import InternetAccess.HttpConnectedCommand;
import InternetAccess.UnscrambleXml;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import notify.InternetReturn;

/**
 * Fetches and keeps the image list for one info id. http_read_status is true while a request is
 * outstanding.
 */
public class InfoImageShowOperate implements InternetReturn{
private  Context  context;
private  String	 info_id;
private  List<Map<String,String>> image_list;           //图片列表
private  HttpConnectedCommand     image_audio_read_http;//读取图片和音频的网络链接
private  boolean                  http_read_status;     //请求是否完成

	InfoImageShowOperate(Context in_context) {
		context=in_context;
		image_list=new ArrayList<Map<String,String>>();
        image_audio_read_http =new HttpConnectedCommand(context,"CarriageInfo/GetCarriageInfoImageAudioList.aspx",this,"POST");
	}
	
	//添加信息图片	
	public  void  AddImageInfo(String in_info_id,ImageView in_first_image_show){
       info_id=in_info_id;  //信息编号
       // A match means the list is already loaded for this id, so nothing is sent and no request
       // is marked as pending.
       for(int ri=0;ri<image_list.size();ri++){
    	 if(image_list.get(ri).get("InfoID").equals(in_info_id)){
    		 http_read_status=false;
    		 return;
    	 }
       }
       String  request="request=get_image_list&info_id="+info_id;
       image_audio_read_http.SendCommand("info-host.example",null, request.getBytes(),"UTF-8",false);
       http_read_status=true;
	}
	
	
	//获取第一张图片
	public  Bitmap  GetFirstImage(){
		return null;
	}
	
	//获取图片列表
	public  List<Map<String,String>>GetImageUrlList(){ 
      // Returns the live list, not a copy; the next reply or error clears and refills it.
      return(image_list);	
	}

	@Override
	public void InternetReturnNotify(HttpConnectedCommand http_connected,
			Object internet_return_data) {
		if(image_audio_read_http==http_connected){
		  final String   internet_return_text=(String)internet_return_data;
		  UnscrambleXml  unscramble_xml=new UnscrambleXml();
		  // Clearing first means the list holds only the latest reply's entries.
		  image_list.clear();
		  unscramble_xml.ReadXmlFile(internet_return_text, "image_item", image_list);
		  http_read_status=false;	
		}
	}
	@Override
	public void ReturnErrorNotify(HttpConnectedCommand http_connected,int err_on, String ret_html) {
       // An error also ends the pending state, and the list is left empty.
       http_read_status=false;
       image_list.clear();
	}
	@Override
	public void InternetUploadProgressMax(HttpConnectedCommand http_connected,int upload_progress_max) {

	}
	@Override
	public void InternetDownloadProgressMax(HttpConnectedCommand http_connected,	int download_progress_max) {


	}
	@Override
	public void InternetUploadProgress(HttpConnectedCommand http_connected,
			int upload_progress_value) {
	}
	@Override
	public void InternetDownloadProgress(HttpConnectedCommand http_connected,
			int download_progress_value) {
	}

}
