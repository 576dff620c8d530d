/*
 * Draws one dot per real page into a LinearLayout and marks the selected page's dot, unmarking the
 * previous one. setData must run before onPageSelected: it rebuilds the dots, resets the
 * remembered position to zero and records size for reducing pager positions.
 */
package haitao.circle.viewpager;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerIndicator {
	private LinearLayout dot_ly;
	private Context context;
	private List<View> dots;
	private int oldPosition = 0;
	private int size = 0;
	public void setData(Context context, int size, LinearLayout dot_ly) {
		dots = new ArrayList<View>();
		this.size = size;
		oldPosition = 0;
		if(dot_ly != null) {
			dot_ly.removeAllViews();
			for (int i = 0; i < size; i++) {
				View view = new View(context);
				
				int dotSize = dp2px(context, 8f);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						dotSize, dotSize);
				view.setLayoutParams(lp);
				view.setBackgroundResource(R.drawable.dot_round);
				lp.leftMargin = dp2px(context, 8f);
				dots.add(view);
				dot_ly.addView(view);
			}
		}
	}
	
	public void onPageSelected(int position) {
		if(size==0){
			return ;
		}
		// Example: with 4 dots, position 1073741822 maps to dot 2.
		position = position % size;
		if (dots != null && !dots.isEmpty()) {
			dots.get(oldPosition).setSelected(false);
			dots.get(position).setSelected(true);
		}
		oldPosition = position;
	}
	
    private int dp2px(Context context, float dpValue) {
        final float densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        // Scales by densityDpi over 160 and adds 0.5 to round; 8dp at 480 dpi gives 24 px.
        return (int) (dpValue * (densityDpi / DisplayMetrics.DENSITY_DEFAULT) + 0.5f);
    }
}
