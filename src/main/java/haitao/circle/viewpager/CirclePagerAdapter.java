/*
 * Makes the pager's page count Integer.MAX_VALUE once getRealCount exceeds one, so positions can
 * run on far and map back to real pages by modulo.
 */
package haitao.circle.viewpager;

import android.support.v4.view.PagerAdapter;
import android.view.View;

public class CirclePagerAdapter extends PagerAdapter {
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return false;
	}

	@Override
	public int getCount() {
		if(getRealCount() > 1) {
			return Integer.MAX_VALUE;
		}
		else return getRealCount();
	}
	
	public int getRealCount() {
		return 0;
	}
}
