/*
 * Shows a popup grid of one info's small images. SetInfoImageList stores the info id and asks the
 * server how many images there are; a reply of "Image Count = N" sets info_image_count, which the
 * adapter uses as its item count. Each cell is a CarriageInfoImageView that loads its small image
 * by position. Tapping a cell opens ImagePreviewView at that position, and the close button
 * dismisses the popup. ShowInfoImageList may be called before the count arrives; the grid stays
 * empty until then.
 */
package carriage.operate;

import InternetAccess.HttpConnectedCommand;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;

import carriage.operate.publish.ImagePreviewView;

import com.jaldabex.main.R;

import notify.InternetReturn;

public class InfoImageListView  implements InternetReturn{
private  Context   context;
private  View   info_image_list_layout;
private  View.OnClickListener  image_list_click_listener=new   View.OnClickListener(){
	@Override
	public void onClick(View v) {
       if(close_info_image_list_btn==v){
    	  info_image_list_window.dismiss();   
       }
	}	  
};

//列表项点击
private  AdapterView.OnItemClickListener  image_list_item_click_listener=new  AdapterView.OnItemClickListener(){
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
      // Only taps in this grid open the preview.
      if(info_image_list_view==parent){
    	 Intent  preview_image_intent=new  Intent(context,ImagePreviewView.class);  
    	 preview_image_intent.putExtra("ShowType",ImagePreviewView.INFO_IMAGE);  //信息图片
    	 preview_image_intent.putExtra("InfoID",info_id);                        //信息编号
    	 // The image position is passed as a String, not an int.
    	 preview_image_intent.putExtra("ImageOn",String.valueOf(position));      //图片的位置
    	 context.startActivity(preview_image_intent);
      }
	}
};


private  GridView  info_image_list_view;
private  Button    close_info_image_list_btn;
private  PopupWindow       info_image_list_window;
private  String            info_id;
private  InfoImageListAdapter  info_image_list_adapter;

private  HttpConnectedCommand image_list_read_http;
/**
 * Zero keeps the grid empty until a count reply is parsed.
 */
private  int  info_image_count=0;                     //信息图片的个数，初始为0

	protected InfoImageListView(Context in_context) {
		context=in_context;
		WindowManager window_manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int width = window_manager.getDefaultDisplay().getWidth();
        info_image_list_adapter=new InfoImageListAdapter();
		info_image_list_layout=View.inflate(in_context,R.layout.info_image_list_layout, null);	
		info_image_list_view=(GridView)info_image_list_layout.findViewById(R.id.carriage_info_image_list_view_id);
		close_info_image_list_btn=(Button)info_image_list_layout.findViewById(R.id.close_btn_id);
		close_info_image_list_btn.setOnClickListener(image_list_click_listener);
		info_image_list_view.setAdapter(info_image_list_adapter);
		info_image_list_view.setOnItemClickListener(image_list_item_click_listener);
		// The popup is a square a little narrower than the screen; at 720 px wide it is 700×700.
		info_image_list_window=new PopupWindow(info_image_list_layout,width-20,width-20);
		info_image_list_window.setFocusable(true);
		info_image_list_window.setTouchable(true);
		info_image_list_window.setOutsideTouchable(true);
		image_list_read_http =new HttpConnectedCommand(context,"CarriageInfo/GetCarriageInfoImageAudioList.aspx",this,"POST");
	}
	
	//设置信息图片列表
	public  void  SetInfoImageList(String	in_info_id){
   	    // info_id is stored before sending so the cells and the preview use the same id.
   	    info_id=in_info_id;
	    String   image_request="request=get_image_count&info_id="+in_info_id;
	    image_list_read_http.SendCommand("info-host.example",null, image_request.getBytes(),"UTF-8",false);
	}
	
	//显示信息图片列表
	public  void   ShowInfoImageList(View view){
		info_image_list_window.showAtLocation(view, Gravity.CENTER, 0, 0);
	}
	
	
	
    @Override
	public void InternetReturnNotify(HttpConnectedCommand http_connected,Object internet_return_data) {
    	// The reply is expected to be a String.
    	final String   internet_return_text=(String)internet_return_data;
    	String check_str="Image Count = ";
    	// indexOf equal to 0 means the reply begins with the check text.
    	if(internet_return_text.indexOf(check_str)==0){
    		// Takes the text after " = "; for example, "Image Count = 4" gives 4. Integer.parseInt
    		// throws if that text is not a number.
    		info_image_count=Integer.parseInt(internet_return_text.substring(internet_return_text.indexOf(" = ")+3));
    		info_image_list_adapter.notifyDataSetChanged();
    	}
	}
	@Override
	public void ReturnErrorNotify(HttpConnectedCommand http_connected,
			int err_on, String ret_html) {
		

	}
	@Override
	public void InternetUploadProgressMax(HttpConnectedCommand http_connected,
			int upload_progress_max) {
		
	}
	@Override
	public void InternetDownloadProgressMax(HttpConnectedCommand http_connected,int download_progress_max) {
	
	}
	@Override
	public void InternetUploadProgress(HttpConnectedCommand http_connected,
			int upload_progress_value) {
		
	}
	@Override
	public void InternetDownloadProgress(HttpConnectedCommand http_connected,
			int download_progress_value) {
		
	}
	

	//图片列表适配器                                                                             
	private   class   InfoImageListAdapter  extends  BaseAdapter{
		@Override
		public int getCount() {
			return(info_image_count);
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		  // Cells are reused; each call rebinds the cell to the image at this position.
		  if(convertView==null) convertView=new  CarriageInfoImageView(context);
		  CarriageInfoImageView   info_image_view=(CarriageInfoImageView)convertView;
		  // With a null progress bar and a null notifier, cells show no progress and report no
		  // start or finish.
		  info_image_view.ShowInfoImage(info_id, position, null, null);	
		  return(convertView);
		}
	}
	

}
