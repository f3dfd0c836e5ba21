/*
 * Lets the user pick a logistics company from a server list, one page at a time, and returns the
 * choice to the calling activity. Each request posts user_id, user_name and search_page for
 * CarriageCompanyList.aspx through HttpConnectedCommand. Replies come back through the
 * InternetReturn callbacks: progress moves the bar, a reply is parsed into company_list and shown,
 * and an error opens a retry dialog for the same page. Picking a company finishes with its phone,
 * user id and name. The trailing row opens an add-company dialog, and the return button finishes
 * with RESULT_CANCELED.
 */
package carriage.operate.carriageDocument;

import InternetAccess.HttpConnectedCommand;
import InternetAccess.UnscrambleXml;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import carriage.setup.NetworkConfig;

import com.jaldabex.main.R;
import com.jaldabex.main.UserRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import notify.InternetReturn;

public class SelectCarriageCompanyView extends Activity implements InternetReturn
{
/*常量定义*/
		public static final String			CARRIAGE_COMPANY_LIST	= "CarriageCompanyList.aspx";
/*变量*/
	/*成员变量*/
		private int							page_on;
		private ListView					carriage_company_list;
		private UserRecord					user_record;	
		private Context						context;
		private Button						ok_button;
		private Button						cancel_button;
		private View						add_company_dialog_view;
		private EditText					company_name_edit;
		private AlertDialog		 			add_company_dialog;
		private ImageButton					return_previous_button;
		private AlertDialog					carriage_company_dialog;	
		private HttpConnectedCommand		http_connected_command;
		private ProgressDialog				read_company_list_bar_dialog;
		private ProgressBar					read_carriage_company_progressbar;
		private List<Map<String,String>>	company_list;
		private CarriageCompanyBaseAdapter	carriage_company_base_adapter;	
		
/*实现*/
	/*成员函数*/
		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			
			// The application context serves the adapter, inflation and helpers. The dialogs below
			// take the activity itself, because a dialog window needs an activity.
			context													= getApplicationContext();
			carriage_company_dialog									= new AlertDialog.Builder(this).create();
			read_company_list_bar_dialog							= new ProgressDialog(this);
			// Back cannot close the loading dialog; only OpenProgressDialog(false) closes it.
			read_company_list_bar_dialog.setCancelable(false);
			read_company_list_bar_dialog.setTitle("公司列表");
			read_company_list_bar_dialog.setMessage("正在读取物流公司列表。。。。。。");
			company_list											= new ArrayList<Map<String,String>>();
			carriage_company_base_adapter							= new CarriageCompanyBaseAdapter(context,company_list,this);
			// Inflated once and reused by the add-company dialog each time it is shown; its
			// buttons are wired below.
			add_company_dialog_view									= View.inflate(context, R.layout.add_company_dialog_layout, null);			
			
			// The layout must be set before the findViewById calls that follow.
			setContentView(R.layout.select_carriage_company_layout);			

			read_carriage_company_progressbar						= (ProgressBar)this.findViewById(R.id.carriage_company_list_progress_id);
			carriage_company_list									= (ListView)this.findViewById(R.id.carriage_company_list_id);
			carriage_company_list.setAdapter(carriage_company_base_adapter);
			carriage_company_list.setOnItemClickListener(select_company_itemlistener);
			
			// Not cancelable, so it closes only through its OK or cancel button.
			add_company_dialog										= new AlertDialog.Builder(this).setTitle("添加物流公司").setView(add_company_dialog_view).setCancelable(false).create();
			
			return_previous_button									= (ImageButton)this.findViewById(R.id.return_write_carriage_document_btn_id);
			return_previous_button.setOnClickListener(select_carriage_company_clicklistener);
			ok_button												= (Button)add_company_dialog_view.findViewById(R.id.ok_btn_id);
			ok_button.setOnClickListener(select_carriage_company_clicklistener);
			cancel_button											= (Button)add_company_dialog_view.findViewById(R.id.cancel_btn_id);
			cancel_button.setOnClickListener(select_carriage_company_clicklistener);
			company_name_edit										= (EditText)add_company_dialog_view.findViewById(R.id.company_name_edit_id);
			
			user_record												= new UserRecord(context);
			// Replies and progress for every request come back to this activity through the
			// InternetReturn methods.
			http_connected_command									= new HttpConnectedCommand(context,CARRIAGE_COMPANY_LIST,this,"POST");
			
			// Runs last, once the progress bar, the list and the request helper all exist.
			ShowCarriageCompanyList();
		}
		public void ReadCarriageCompanyList(int in_page_on)
		{
			NetworkConfig			network_config									= new NetworkConfig(context);
			
			page_on															= in_page_on;
			// Form body: for example, user id 7, name abc and page 2 give
			// user_id=7&user_name=abc&search_page=2.
			String					read_command									= "user_id=" + user_record.ReadUserID()
																					+ "&user_name=" + user_record.ReadName()
																					+ "&search_page=" + page_on;			

			read_carriage_company_progressbar.setVisibility(View.VISIBLE);			
			http_connected_command.SendCommand(network_config.ReadServiceAddress(), null, read_command.getBytes(), "UTF-8", false);
		}
		private void ShowCarriageCompanyList()
		{
			// Resets the adapter's page counter so that it matches the first page loaded here.
			carriage_company_base_adapter.SetPageOn(0);
			read_carriage_company_progressbar.setVisibility(View.VISIBLE);
			ReadCarriageCompanyList(0);
		}
		@Override
		public void InternetUploadProgressMax(HttpConnectedCommand	http_connected,int upload_progress_max)
		{
			
		}
		@Override
		public void InternetDownloadProgressMax(HttpConnectedCommand	http_connected,int download_progress_max)
		{
			read_carriage_company_progressbar.setMax(download_progress_max);
		}
		@Override
		public void InternetUploadProgress(HttpConnectedCommand	http_connected,int up_load_progress_value)
		{
			
		}
		@Override
		public void InternetDownloadProgress(HttpConnectedCommand	http_connected,int download_progress_value)
		{			
			read_carriage_company_progressbar.setProgress(download_progress_value);
			// The bar is hidden once the whole reply has arrived.
			if( read_carriage_company_progressbar.getProgress() >= read_carriage_company_progressbar.getMax() )
			{
				read_carriage_company_progressbar.setVisibility(View.GONE);
			}
		}
		@Override
		public void InternetReturnNotify(HttpConnectedCommand http_connected,Object internet_return_data)
		{
			String						internet_return_text				= (String)internet_return_data;
			UnscrambleXml				unscramble_xml						= new UnscrambleXml();
			// Fills company_list, the same list object the adapter reads, so the notify call below
			// shows the new rows.
			unscramble_xml.ReadXmlFile(internet_return_text,"CompanyItem",company_list);	
			
			carriage_company_base_adapter.notifyDataSetChanged();
			// Returns to the first row for the new page.
			carriage_company_list.smoothScrollToPosition(0);
			read_carriage_company_progressbar.setVisibility(View.GONE);
			// Closes the loading dialog that the adapter's page buttons open.
			OpenProgressDialog(false);

		}
		@Override
		public void ReturnErrorNotify(HttpConnectedCommand http_connected,int err_on,String ret_html)
		{
			OpenProgressDialog(false);
			// -1 is a connection failure, -2 a timeout and -5 a read failure, and each offers
			// retry and cancel. Any other err_on shows the dialog with whatever message and
			// buttons an earlier error set, or with none on the first error.
			if( err_on == -1 )
			{
				carriage_company_dialog.setMessage("网络链接失败，是否重新搜索");
				// setButton sets the BUTTON1 (positive) button, which the listener treats as
				// retry. setButton2 sets the second button, which only dismisses the dialog.
				carriage_company_dialog.setButton("重试", dialog_btn_clicklistener);
				carriage_company_dialog.setButton2("取消", dialog_btn_clicklistener);
			}
			else if( err_on == -2 )
			{
				carriage_company_dialog.setMessage("网络链接超时，是否重新搜索");
				carriage_company_dialog.setButton("重试", dialog_btn_clicklistener);
				carriage_company_dialog.setButton2("取消", dialog_btn_clicklistener);
			}
			else if( err_on == -5 )
			{
				carriage_company_dialog.setMessage("数据读取失败，是否重新搜索");
				carriage_company_dialog.setButton("重试", dialog_btn_clicklistener);
				carriage_company_dialog.setButton2("取消", dialog_btn_clicklistener);
			}
			carriage_company_dialog.show();			
		}
		private DialogInterface.OnClickListener			dialog_btn_clicklistener	= new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog,int which)
			{
				// Only the error dialog's retry button acts, and it re-sends the request for the
				// same page_on.
				if( carriage_company_dialog == dialog )
				{
					if( which == DialogInterface.BUTTON1 )
					{
						ReadCarriageCompanyList(page_on);
					}
				}
			}			
		};		
		private View.OnClickListener				select_carriage_company_clicklistener		= new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if( return_previous_button == v )
				{
					CloseCompanyView();
				}
				else if( ok_button == v )
				{
					// OK and cancel both just close the dialog and clear the name, so the next
					// opening starts empty.
					add_company_dialog.cancel();
					company_name_edit.setText(null);
				}
				else if( cancel_button == v )
				{
					add_company_dialog.cancel();
					company_name_edit.setText(null);
				}
			}			
		};
		private void CloseCompanyView()
		{
			Intent					ret_intent						= new Intent();
			
			// RESULT_CANCELED tells the caller that no company was chosen.
			this.setResult(RESULT_CANCELED, ret_intent);
			this.finish();
			this.overridePendingTransition(R.anim.in_right_to_left, R.anim.out_right_to_left);
		}
		private AdapterView.OnItemClickListener		select_company_itemlistener		= new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> list_view,View item_view,int index,long item_id)
			{
				if( carriage_company_list == list_view )
				{
					// Indexes below the company count are companies; the index just past them is
					// the adapter's trailing add row.
					if( index < company_list.size() )
					{
						EnsureCarriageCompany(index);
					}
					else
					{
						add_company_dialog.show();
					}
				}
			}			
		};
		private void EnsureCarriageCompany(int company_index)
		{
			Intent				ret_intent										= new Intent();
			Map<String,String>	company_map									= company_list.get(company_index);
			
			// The caller reads these three extras. RESULT_FIRST_USER marks a real selection,
			// unlike the RESULT_CANCELED from the return button.
			ret_intent.putExtra("MobilePhone", company_map.get("MobilePhone"));
			ret_intent.putExtra("UserID", company_map.get("UserID"));
			ret_intent.putExtra("CompanyName", company_map.get("CompanyName"));
			setResult(RESULT_FIRST_USER, ret_intent);
			finish();
			// The transition override comes right after finish so that the slide animation applies
			// to this exit.
			this.overridePendingTransition(R.anim.in_right_to_left, R.anim.out_right_to_left);
		}
		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event)
		{
			// super.onKeyUp runs first and handles the back key; then the same slide animation as
			// the other exits is applied.
			boolean			ret_key				= super.onKeyUp(keyCode,event);			
			if( KeyEvent.KEYCODE_BACK == keyCode )
			{
				this.overridePendingTransition(R.anim.in_right_to_left, R.anim.out_right_to_left);
			}
			return ret_key;
		}
		public void OpenProgressDialog(boolean open_dialog)
		{
			// Shown when the adapter's page buttons start a load, and cancelled when a reply or an
			// error arrives.
			if( open_dialog == true )
			{
				read_company_list_bar_dialog.show();
			}
			else
			{
				read_company_list_bar_dialog.cancel();
			}
		}			
}
