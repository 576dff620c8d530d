/*
 * Maps the pager's many positions onto a short list of views by taking each position modulo the
 * view count, so one view can stand for several positions at once. Each item's key is its position
 * itself. instantiateItem and destroyItem keep the positions list in step with the pager, and
 * isViewFromObject uses that list with primaryPosition to decide which position owns a shared
 * view.
 */
package haitao.circle.viewpager;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SimpleCirclePageAdapter extends CirclePagerAdapter {
	private List<View> views;
	// The positions the pager holds. With few pages several of them map to one view, which leaves
	// the pager only when the last of them is destroyed.
	private List<Integer> positions = new ArrayList<Integer>();
	private int primaryPosition;

	public SimpleCirclePageAdapter(List<View> views) {
		this.views = views;
	}

	@Override
	public int getRealCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		int position = (Integer) object;
		// With 3 views, positions 7 and 10 both map to view 1, so a view match alone does not
		// settle which key owns it.
		if(view != views.get(position % getRealCount())) {
			return false;
		}
		// a shared view belongs to the position nearest the page on screen
		for (int other : positions) {
			if(other % getRealCount() == position % getRealCount()
					&& Math.abs(other - primaryPosition) < Math.abs(position - primaryPosition)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position % getRealCount());
		// A view already in the container is not added again, because ViewGroup.addView throws for
		// a child that already has a parent.
		if(view.getParent() == null) {
			container.addView(view);
		}
		positions.add(position);
		return position;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// object is a boxed Integer, so this removes one entry by value, not the entry at that
		// index.
		positions.remove(object);
		for (int other : positions) {
			if(other % getRealCount() == position % getRealCount()) {
				return;
			}
		}
		container.removeView(views.get(position % getRealCount()));
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		if(position != primaryPosition) {
			// shared views move to the positions nearest the new page
			primaryPosition = position;
			container.requestLayout();
		}
	}
}
