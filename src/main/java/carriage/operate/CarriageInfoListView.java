/*
 * Lists carriage info fetched over TCP, page by page, into info_list, which the adapter shares.
 * ReadCarriageInfo sends a query, and InternetTCPReturnNotify parses the XML reply into the list
 * and refreshes the adapter. When the list is dragged past its end by the full overscroll limit
 * and released, the next page is requested from the current row count. The search type comes from
 * saved user data and can be changed with SetSearchType; ClearInfoList empties the list before a
 * fresh search.
 */
package carriage.operate;

import InternetAccess.TCPSocketOperation;
import InternetAccess.UnscrambleXml;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.Toast;

import com.jaldabex.main.UserRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import notify.InternetTCPReturn;

public class  CarriageInfoListView  extends  ListView  implements InternetTCPReturn{
private  static final int MAX_Y_OVERSCROLL_DISTANCE = 200;
/**
 * Mutable and shared; CarriageMain uses it as the page size for first loads.
 */
public  static    int   PAGE_COUNT=10;                                //默认每一次请求的个数。

private  TCPSocketOperation  tcp_socket_operation;                  //客户端TCP请求
private  Context   context;
private  int  mMaxYOverscrollDistance;                                                 //拖曳上边不没有内容最大的范围
private  int  scroll_y; 
private  int  search_type;   //搜索的类型

private  List<Map<String,String>> info_list; 

private  CarriageInfoAdapter    carriage_info_adapter;
private   String  original_address,destination_address;

//初始化在视图中的
	public CarriageInfoListView(Context in_context, AttributeSet attrs) {
		super(in_context, attrs);
		context=in_context;
		// Integer.parseInt throws if the stored value is not numeric text.
		search_type=Integer.parseInt(new  UserRecord(context).ReadUserData(UserRecord.SEARCH_TYPE_POSITION,5));
		info_list=new ArrayList<Map<String,String>>();
		carriage_info_adapter=new CarriageInfoAdapter(context,info_list);
		this.setAdapter(carriage_info_adapter);
    	initListView();
    	tcp_socket_operation=new  TCPSocketOperation(this, "info-host.example", TCPSocketOperation.PORT);
	}
	
	//读取物流信息	
    public  void  ReadCarriageInfo(String in_original_address,String in_destination_address,int start_position,int search_count){
       original_address=in_original_address;
       destination_address=in_destination_address;
       // Values are joined as they are; for example, start 20 and count 10 give
       // ...&start_position=20&search_count=10&search_type=...
       String  send_str="request=get_carriage_info_list&original_address="+original_address+"&destination_address="+destination_address+"&start_position="+start_position+"&search_count="+search_count+"&search_type="+search_type;
       tcp_socket_operation.SendTCPStringData(send_str);
    }
    
	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
			int scrollY, int scrollRangeX, int scrollRangeY,
			int maxOverScrollX, int maxOverScrollY,
			boolean isTouchEvent) {
		// Remembers how far the list is overscrolled, for the release check in onTouchEvent.
		scroll_y=scrollY;
		// Our own limit replaces maxOverScrollY, so the list can be dragged beyond its content by
		// up to that amount.
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
        maxOverScrollX, mMaxYOverscrollDistance, isTouchEvent);
	}
	
	//初始化ListView	
	private void initListView() {
     DisplayMetrics metrics = context.getResources().getDisplayMetrics();
     float density = metrics.density;
     // Converts the 200 dp limit to pixels; at density 2.0 it is 400 px.
     mMaxYOverscrollDistance= (int)(MAX_Y_OVERSCROLL_DISTANCE * density);
	}
	
    //设置当前搜索的方式
    public   void   SetSearchType(int in_search_type){
      search_type=in_search_type;	
    }
    
    //清除数据
    public   void   ClearInfoList(){
      info_list.clear();	
      carriage_info_adapter.notifyDataSetChanged();
    }
    
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
	     switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:  
                break;	
	     case MotionEvent.ACTION_UP:
            // Overscroll is capped at the limit, so this holds only when the list was dragged the
            // full distance.
            if(scroll_y>=mMaxYOverscrollDistance) {
            	// The start position is the number of rows already loaded (20 rows → start 20),
            	// and the last addresses are reused.
            	ReadCarriageInfo(original_address,destination_address,info_list.size(),PAGE_COUNT);
            	Toast.makeText(context, "更新", Toast.LENGTH_LONG).show();
            }
            break;
       default:
	}
	    return super.onTouchEvent(ev);
	}


	@Override
	public void InternetTCPReturnNotify(Object tcp_operation,Object internet_return_data) {
		if(tcp_socket_operation==tcp_operation){
		  // The reply is expected to be a String.
		  String   internet_return_text=(String)internet_return_data;
		  UnscrambleXml  unscramble_xml=new UnscrambleXml();
		  // Fills info_list with the "info_item" entries; the adapter reads the same list.
		  unscramble_xml.ReadXmlFile(internet_return_text,"info_item",info_list);
		  carriage_info_adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void ReturnTCPErrorNotify(Object tcp_operation, int err_on) {


		
	}

	@Override
	public void InternetTCPUploadProgress(Object tcp_operation,
			int upload_progress_value) {


		
	}

	@Override
	public void InternetTCPDownloadProgress(Object tcp_operation,
			int upload_progress_value) {


	}

	@Override
	public void InternetTCPDownloadMaxProgress(Object tcp_operation,
			int upload_progress_value) {
		
	}

	
	
	
	
	
}
