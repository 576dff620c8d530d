/*
 * Extends ViewPager into a looping carousel: positions from the adapter's huge count are reduced
 * modulo getRealCount, and initMiddle starts the pager mid-range so both directions have room. A
 * ScrollHandler, bound to the looper of the thread that builds the view, advances one page every
 * intervalTime while isAutoScroll is set and isPause is clear, re-posting itself each time.
 * Touches cancel the pending message on press and post a new one on release or cancel, and a
 * release with under 8 pixels of horizontal travel is reported as a single tap. Page changes go to
 * the listener set through setOnRunPageChangeListener and to an optional ViewPagerIndicator.
 */
package haitao.circle.viewpager;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

public class CircleViewPager extends ViewPager {
	private ViewPagerIndicator indicator;
	private Context context;
	/**
	 * Delay in milliseconds between automatic advances; it is read at each post, so
	 * setIntervalTime takes effect from the next message.
	 */
	private long intervalTime = 3000;
	/**
	 * Checked by ScrollHandler with isAutoScroll; a message arriving while this is true ends the
	 * loop without re-posting.
	 */
	private boolean isPause;
	private boolean isAutoScroll;
	private Handler circleHandler;
	OnSingleTouchListener onSingleTouchListener;
	/**
	 * Pointer position at ACTION_DOWN and at the latest event; their difference decides drag
	 * direction and whether a release counts as a tap.
	 */
	PointF downP = new PointF();
	PointF curP = new PointF();
	/**
	 * Each message advances one page and schedules the next, so the loop sustains itself until a
	 * message finds auto scroll off or paused and falls through.
	 */
	class ScrollHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(isAutoScroll && !isPause) {
				setCurrentItem(getCurrentItem() + 1);
				sendEmptyMessageDelayed(0, intervalTime);
			}
		}
	}
	
	public CircleViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}

	public CircleViewPager(Context context) {
		super(context);
		this.context = context;
		initView();
	}
	
	private void initView() {
		circleHandler = new ScrollHandler();
		// The pager's own listener slot is taken here, so callbacks reach the field set by
		// setOnRunPageChangeListener and, on selection, the indicator.
		setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				if(onPageChangeListener != null) {
					onPageChangeListener.onPageSelected(position);
				}
				if(indicator != null) {
					// The raw, possibly huge position is passed on; the indicator reduces it
					// modulo its own size.
					indicator.onPageSelected(position);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				if(onPageChangeListener != null) {
					onPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
				}			
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if(onPageChangeListener != null) {
					onPageChangeListener.onPageScrollStateChanged(state);
				}				
			}
		});
	}
	
	public ViewPagerIndicator getIndicator() {
		return indicator;
	}

	public void setIndicator(ViewPagerIndicator indicator) {
		this.indicator = indicator;
	}

	public void initMiddle() {
		// An adapter must already be set, since getCirclePageAdapter casts getAdapter(); with no
		// real pages the early return avoids a modulo by zero.
		if(getCirclePageAdapter().getRealCount() == 0) return;
		// start near the middle, aligned to the first real page
		int currentItem = Integer.MAX_VALUE / 2;
		// Example: Integer.MAX_VALUE / 2 is 1073741823; with 5 real pages the remainder is 3,
		// giving 1073741820, which maps to real page 0.
		currentItem -= currentItem % getCirclePageAdapter().getRealCount();
		setCurrentItem(currentItem);
	}
	
	public void startAutoScroll() {
		isAutoScroll = true;
		// Clearing pending messages first keeps repeated calls from running several loops that
		// would advance faster than intervalTime.
		circleHandler.removeCallbacksAndMessages(null);
		circleHandler.sendEmptyMessageDelayed(0, intervalTime);
	}
	
	public void stopAutoScroll() {
		isAutoScroll = false;
		circleHandler.removeCallbacksAndMessages(null);
	}
	
	@Override
	public int getCurrentItem() {
		return super.getCurrentItem();
	}
	
	public int getRealCurrentItem() {
		// Requires a nonzero real count, as the int modulo would throw; e.g. position 1073741822
		// with 5 real pages gives 2.
		return getCurrentItem() % getCirclePageAdapter().getRealCount();
	}
	
	/**
	 * Example: at position 1073741822 with 5 real pages, real item 2, asking for 4 moves to
	 * 1073741824.
	 */
	public void setRealCurrentItem(int realItem){
		// Selects the page within the current cycle, so the pager keeps looping both ways.
		setCurrentItem(getCurrentItem() - getRealCurrentItem() + realItem);
	}
	
	public CirclePagerAdapter getCirclePageAdapter() {
		// The adapter must be a CirclePagerAdapter, or this cast throws ClassCastException.
		return (CirclePagerAdapter) getAdapter();
	}

	public void setCirclePageAdapter(SimpleCirclePageAdapter circlePageAdapter) {
		setAdapter(circlePageAdapter);
	}
	
	public long getIntervalTime() {
		return intervalTime;
	}

	public void setIntervalTime(long intervalTime) {
		this.intervalTime = intervalTime;
	}
	
	/**
	 * always intercept touch events so this view handles them itself
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Since every gesture is claimed here, child views never see the touch and all handling,
		// including tap detection, happens in onTouchEvent.
		return true;	
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// curP is updated for every action before the branches, so ACTION_UP compares the press
		// point with the final position.
		curP.x = event.getX();
		curP.y = event.getY();
		
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			
			downP.x = event.getX();
			downP.y = event.getY();
			
			// keep the parent from intercepting
			getParent().requestDisallowInterceptTouchEvent(true);
			// Pressing cancels the pending advance so the page does not move under the finger;
			// release or cancel posts a fresh one.
			if (circleHandler != null) {
				circleHandler.removeCallbacksAndMessages(null);
			}
		}

		if(event.getAction() == MotionEvent.ACTION_MOVE) {  

			int xMove = (int) (curP.x - downP.x);
	        int yMove = (int) (curP.y - downP.y);
	        
	        int lastItem = this.getAdapter().getCount() - 1;
	        
	        // The larger displacement picks the axis; equal displacements leave the parent's
	        // permission unchanged.
	        if(Math.abs(xMove)>Math.abs(yMove))
	        {
	        	// horizontal drag: the parent must not intercept
	            if(xMove>0 && getCurrentItem() == 0)
	            {
	            	this.getParent().requestDisallowInterceptTouchEvent(true);
	            }
	            else if(xMove<0 && getCurrentItem() == lastItem)
	            { 
	            	this.getParent().requestDisallowInterceptTouchEvent(true);
	            }
	            else
	            { 
	            	this.getParent().requestDisallowInterceptTouchEvent(true);
	            }
	        }
	        else if(Math.abs(xMove)<Math.abs(yMove)){ 
	        	// vertical drag: let the parent scroll
	        	this.getParent().requestDisallowInterceptTouchEvent(false);
	        }
		}
		
		if(event.getAction() == MotionEvent.ACTION_UP) {
			getParent().requestDisallowInterceptTouchEvent(true);
			isPause = false;
			if (circleHandler != null) {
				// Posted whether or not auto scroll is on; ScrollHandler checks isAutoScroll, so a
				// stopped pager stays still after this one message.
				circleHandler.sendEmptyMessageDelayed(0, intervalTime);
			}
			// barely moved horizontally: treat as a tap
			if(Math.abs(downP.x - curP.x) < 8){
				onSingleTouch();
				// Returning false skips super.onTouchEvent, so ViewPager does not process this
				// release.
				return false;
			}
		}
		if(event.getAction() == MotionEvent.ACTION_CANCEL) {
			getParent().requestDisallowInterceptTouchEvent(true);
			// the parent took the gesture: auto scroll goes on as after a release
			circleHandler.sendEmptyMessageDelayed(0, intervalTime);
		}
		
		// Every other path hands the event to ViewPager for dragging and settling.
		return super.onTouchEvent(event);
		
	}
	
	public void onSingleTouch() {
		if (onSingleTouchListener != null) {
			onSingleTouchListener.onSingleTouch();
		}
	}
	
	public void setOnSingleTouchListener(
			OnSingleTouchListener onSingleTouchListener) {
		this.onSingleTouchListener = onSingleTouchListener;
	}
	
	public interface OnSingleTouchListener {
		public void onSingleTouch();
	}
	
	/**
	 * Four fifths of the screen width, e.g. 1080 px wide gives 864 px; getLayoutParams() must be
	 * non-null, as in each height setter below.
	 */
	public void setWidthHeight(){
		int width = getScreenWidth(context);
		int height = width * 4 / 5;
		getLayoutParams().height = height;
	}
	
	public void setHeightRate(float rate){
		int width = getScreenWidth(context);
		// The product is truncated: 1080 px at rate 0.5 gives 540.
		int height = (int) (width * rate);
		getLayoutParams().height = height;
	}
	
	public void setDefaultHeight(){
		int width = getScreenWidth(context);
		// Integer division truncates: 1080 * 9 / 16 is 607.5, stored as 607.
		int height = width * 9 / 16;
		getLayoutParams().height = height;
	}
	
	public void setHeight(int height){
		getLayoutParams().height = height;
	}
	
    public int getScreenWidth(Context activity) {  
        // Uses the whole display width, not this view's measured width.
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();  
        return dm.widthPixels;  
    }  
	
	/**
	 * Target for the page callbacks forwarded by the listener installed in initView.
	 */
	private OnPageChangeListener onPageChangeListener;

	public OnPageChangeListener getOnRunPageChangeListener() {
		return onPageChangeListener;
	}

	public void setOnRunPageChangeListener(OnPageChangeListener onPageChangeListener) {
		this.onPageChangeListener = onPageChangeListener;
	}
	
}
