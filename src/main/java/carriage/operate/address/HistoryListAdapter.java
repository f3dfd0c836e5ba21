/*
 * Lists the rows of one local table, highest SerachCount first, and keeps that list in step with
 * the table. ReadDatabaseHistory reloads search_history_list and resizes delete_button_list to
 * match. getView fills each row's text views and tags its delete button with the row position, so
 * a click deletes that record and reloads. AddDatabaseHistory only writes to the table, raising
 * the repeat count and time of matching rows or inserting a new row; the list changes only after
 * ReadDatabaseHistory and notifyDataSetChanged run.
 */
package carriage.operate.address;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import carriage.setup.CarriageInfoDatabase;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HistoryListAdapter extends BaseAdapter
{
/*变量*/	
	/*成员变量*/	
		private Context					context;
		private String					table;
		private int						resource;

		private int						delete_button_id;	
		private ImageView[]				delete_button_list;		
		/**
		 * Parallel to map_keys: the view with id view_id[i] shows the value stored under
		 * map_keys[i], and AddDatabaseHistory uses map_keys as its match columns.
		 */
		private int[]					view_id;
		private String					repeat_field;
		private String					add_time_field;
		private String[]				map_keys;
		private List<Map<String,String>>search_history_list;	
		private CarriageInfoDatabase	carriage_info_database;
		
/*实现*/		
	/*构造函数*/		
		HistoryListAdapter(Context in_context,String in_table,int in_resource,String[] in_map_keys,
						int[] in_view_id,String in_add_time_field,String in_repeat_field,int in_delete_button_id)
		{			
			context							= in_context;
			table							= in_table;
			resource						= in_resource;
			map_keys						= in_map_keys;
			view_id							= in_view_id;
			add_time_field					= in_add_time_field;
			repeat_field					= in_repeat_field;
			delete_button_id				= in_delete_button_id;
			search_history_list				= new ArrayList<Map<String,String>>();			
			carriage_info_database			= new CarriageInfoDatabase(context,"info_database.db",null, 1);
			ReadDatabaseHistory();			
		}		
	/*成员函数*/		
		public void ReadDatabaseHistory()
		{			
			search_history_list.clear();
			carriage_info_database.Query(table, null, search_history_list, "SerachCount DESC");
			// Sized to the new row count so that getView's writes by position stay in range.
			delete_button_list = new ImageView[search_history_list.size()];			
		}		
		@Override
		public int getCount()
		{
			return search_history_list.size();
		}
		@Override
		public Map<String,String> getItem(int position)
		{
			return search_history_list.get(position);
		}
		@Override
		public long getItemId(int position)
		{
			return 0;
		}
		@Override
		public View getView(int position,View convertView,ViewGroup parent)
		{
			View[]				out_view					= new View[view_id.length];
			
			if( convertView == null )
			{
				convertView								= View.inflate(context,resource,null);				
			}
			Map<String,String>	item_map					= search_history_list.get(position);
			// Records which button belongs to which position. The button carries its position as
			// its tag, which the click listener reads to find the row.
			delete_button_list[position]				= (ImageView)convertView.findViewById(delete_button_id);
			delete_button_list[position].setTag(position);
			delete_button_list[position].setOnClickListener(button_click_listener);
			
			for( int vi = 0 ; vi < view_id.length ; vi++ )
			{
				out_view[vi]						= convertView.findViewById(view_id[vi]);			
				// Only views whose class is exactly TextView are filled; the match is on the
				// simple name, so subclasses are skipped.
				if( out_view[vi].getClass().getSimpleName().equals("TextView") )
				{
					TextView				out_textview	= (TextView)out_view[vi];
					out_textview.setText(item_map.get(map_keys[vi]));					
				}
			}
			return convertView;
		}		
		private View.OnClickListener button_click_listener = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				for( int si = 0 ; si < delete_button_list.length ; si++ )
				{
					// The tag is the boxed row position, so exactly one index matches and one
					// record is deleted per click.
					if( v.getTag().equals(si) )
					{
						Map<String,String>	item						= search_history_list.get(si);
						carriage_info_database.Delete(table,item);						
						ReadDatabaseHistory();
						notifyDataSetChanged();
					}
				}
			}			
		};		
		public void AddDatabaseHistory(Map<String,String> add_item)
		{
			SimpleDateFormat	formatter				= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String				now_time_str			= formatter.format(new java.sql.Date(System.currentTimeMillis())); 			
			StringBuffer		where					= new StringBuffer();
			
			// Takes the first add_item.size() keys of map_keys, so add_item must hold those keys
			// and have no more entries than map_keys. Example: keys City and Street with values A
			// and B'x build City = 'A' and Street = 'B''x' and .
			for( int ri = 0 ; ri < add_item.size() ; ri++ )
			{
				where.append(map_keys[ri] + " = '" + EscapeSqlValue(add_item.get(map_keys[ri])) + "' and ");
			}
			// Strips the trailing " and ". With an empty add_item the start index is -5, and
			// StringBuffer.delete throws StringIndexOutOfBoundsException.
			int			delete_tail						= where.length() - " and ".length();
			where.delete(delete_tail, where.length());
			if( carriage_info_database.GetTableRecordCount(table,where.toString()) > 0 )
			{
				// Every matching row has its repeat_field raised by one and its add_time_field set
				// to now.
				String				update_sql					= "update " + table + " set "
															+ repeat_field + " = " + repeat_field + " + 1, " 
															+ add_time_field + " = '" + now_time_str + "' where " + where;
				carriage_info_database.Update(update_sql);
			}
			else
			{
				// The time is written into add_item itself, so the caller's map gains this entry.
				add_item.put(add_time_field, now_time_str);
				carriage_info_database.Insert(table,add_item);
			}				
		}
		/*转义单引号，使值可安全放入SQL字符串字面量*/
		private static String EscapeSqlValue(String value)
		{
			if( value == null )
			{
				return null;
			}
			// Example: it's becomes it''s.
			return value.replace("'", "''");
		}
}
