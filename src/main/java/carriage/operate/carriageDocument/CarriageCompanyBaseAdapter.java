/*
 * Feeds a list view with one row per company map, showing its CompanyName, followed by one
 * trailing row that uses the add-item layout. company_list is the caller's own list object, so the
 * rows change once that list is refilled and notifyDataSetChanged is called. Paging state is kept
 * here too: page_on is the current page, and the page button listener steps it and asks the owning
 * SelectCarriageCompanyView to load that page behind its progress dialog.
 */
package carriage.operate.carriageDocument;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.jaldabex.main.R;

import java.util.List;
import java.util.Map;

public class CarriageCompanyBaseAdapter extends BaseAdapter
{
	/*成员变量*/
		private int								page_on;
		private Context							context;
		private Button							next_page_button;
		private Button							previous_page_button;
		private List<Map<String,String>>		company_list;
		private SelectCarriageCompanyView		select_carriage_company_view;
		
	/*成员函数*/		
		public CarriageCompanyBaseAdapter(Context		in_context,
											List<Map<String,String>>	in_company_list,
											SelectCarriageCompanyView	select_carriage_company_view)
		{
			context				= in_context;
			company_list		= in_company_list;
			this.select_carriage_company_view	= select_carriage_company_view;
		}
		
		@Override
		public int getCount()
		{
			// One extra row for the trailing add row.
			return company_list.size() + 1;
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
			View			item_view					= null;
			
			// Positions 0 to size-1 are companies, and position size is the add row. convertView
			// is ignored, so each call inflates a fresh view of the right layout.
			if( company_list.size() > position )
			{
				String			company_name				= company_list.get(position).get("CompanyName");
				
				item_view									= View.inflate(context,R.layout.select_carriage_company_item,null);
				// This local TextView shadows the select_carriage_company_view field inside this
				// block.
				TextView			select_carriage_company_view	= (TextView)item_view.findViewById(R.id.select_carriage_company_view_id);
				select_carriage_company_view.setText(company_name);
			}
			else
			{
				item_view									= View.inflate(context,R.layout.add_item_layout, null);				
			}
			return item_view;
		}
		private void SetPageButton(int reg_tail)
		{
			// The checks run in order, and later ones override earlier ones: -1 disables previous,
			// 1 disables next, -2 or at most one company disables both, and 0 enables both.
			// Example: reg_tail 0 with one company disables both buttons at the third check, then
			// the fourth check enables them again.
			if( reg_tail == -1 )
			{
				previous_page_button.setEnabled(false);
			}
			if( reg_tail == 1 )
			{
				next_page_button.setEnabled(false);
			}
			if( reg_tail == -2 || company_list.size() <= 1 )
			{
				previous_page_button.setEnabled(false);
				next_page_button.setEnabled(false);
			}
			if( reg_tail == 0 )
			{
				previous_page_button.setEnabled(true);
				next_page_button.setEnabled(true);
			}
		}
		private View.OnClickListener			page_button_listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				
				// Both buttons are disabled before the load starts, so they take no further clicks
				// until something enables them.
				previous_page_button.setEnabled(false);
				next_page_button.setEnabled(false);
				if( next_page_button == v )
				{
					page_on++;
					select_carriage_company_view.ReadCarriageCompanyList(page_on);
					select_carriage_company_view.OpenProgressDialog(true);
				}
				if( previous_page_button == v )
				{
					page_on--;
					select_carriage_company_view.ReadCarriageCompanyList(page_on);
					select_carriage_company_view.OpenProgressDialog(true);
				}				
			}			
		};
		public void SetPageOn(int in_page_on)
		{
			page_on				= in_page_on;
		}
}
