/*
 * A ListView whose press highlight follows the row's place in a rounded group. On touch down it
 * picks a top, bottom or middle selector drawable for the row under the finger, and on release or
 * cancel it restores the normal one.
 */
package carriage.setup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.jaldabex.main.R;

public class CarriageCircleListView extends ListView
{

	public CarriageCircleListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public boolean onTouchEvent (MotionEvent ev)
	{
			int action = ev.getAction();
			// 选中一个Item的时候或者取消一个Item的时候，调用这个方法背景都会同步更新
			boolean ret_action = super.onTouchEvent(ev);
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			// This is -1 when the touch misses every row, and that case gets the middle selector.
			// The exception is an empty adapter, where getCount()-1 is also -1 and the bottom
			// selector is chosen.
			int item_num = this.pointToPosition(x, y);
			
			switch(action)
			{
			case MotionEvent.ACTION_DOWN:
				{
					// 第0个Item
					if(item_num == 0)
						this.setSelector(R.drawable.list_corner_pressed_top);
					else if(item_num == this.getAdapter().getCount()-1)
						this.setSelector(R.drawable.list_corner_pressed_bottom);
					else 
						this.setSelector(R.drawable.list_corner_pressed_middle);
					// Returning true on touch down keeps the rest of the gesture coming to this
					// view.
					ret_action = true;
					break;
				}
					
			case MotionEvent.ACTION_UP:
			{
				this.setSelector(R.drawable.list_corner_normal);
				ret_action = true;
				break;
			}
			case MotionEvent.ACTION_CANCEL:
			{
				this.setSelector(R.drawable.list_corner_normal);
				ret_action = false;
				break;
			}
			}
			return ret_action;
	}
}
