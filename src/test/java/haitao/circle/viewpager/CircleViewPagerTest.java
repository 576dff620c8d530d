/*
 * Robolectric tests that drive CircleViewPager, SimpleCirclePageAdapter and ViewPagerIndicator
 * together through touch events and drawn frames. show builds a fresh pager, dot row and recording
 * parent for each test. touch, swipe and frames advance the main looper so that scrolls,
 * auto-scroll timers and listeners run. onScreen finds the visible page by its layout position
 * rather than by adapter state, so a shared view placed at the wrong position fails the check.
 */
package haitao.circle.viewpager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CircleViewPagerTest {
	/**
	 * Compared against current items: with 3 pages, initMiddle is expected to land within 2 of it.
	 */
	static final int MIDDLE = Integer.MAX_VALUE / 2;
	Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	CircleViewPager pager;
	LinearLayout dotLayout;
	List<View> pages;
	/**
	 * Holds the inverse of the last disallow request the root received, and stays null until the
	 * pager makes one.
	 */
	Boolean parentMayIntercept;

	/** Joins the classes as an app does: pages, adapter, dots, middle start. */
	void show(int size) {
		pager = new CircleViewPager(activity);
		dotLayout = new LinearLayout(activity);
		pages = new ArrayList<View>();
		// The root records disallow requests instead of acting on them, so a test can read whether
		// the pager let its parent take a drag.
		FrameLayout root = new FrameLayout(activity) {
			@Override
			public void requestDisallowInterceptTouchEvent(boolean disallow) {
				parentMayIntercept = !disallow;
			}
		};
		// A fixed 300 by 200 size gives pages a known width, and the swipes below stay within it
		// between x 50 and 250.
		root.addView(pager, new FrameLayout.LayoutParams(300, 200));
		root.addView(dotLayout);
		activity.setContentView(root);
		for (int i = 0; i < size; i++) {
			TextView page = new TextView(activity);
			page.setText("page " + i);
			pages.add(page);
		}
		pager.setCirclePageAdapter(new SimpleCirclePageAdapter(pages));
		ViewPagerIndicator indicator = new ViewPagerIndicator();
		indicator.setData(activity, size, dotLayout);
		pager.setIndicator(indicator);
		pager.initMiddle();
		frames(2);
	}

	/** A screen draws every 16 ms; drawing lets the pager finish its scroll. */
	void frames(int count) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < count; i++) {
			// Each step idles the looper 16 ms and then draws, so 63 frames come to about 1008 ms,
			// just past a 1000 ms interval.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			activity.getWindow().getDecorView().draw(canvas);
		}
	}

	void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	void swipe(int fromX, int toX) {
		touch(MotionEvent.ACTION_DOWN, fromX, 100);
		// Ten moves 30 ms apart spread a swipe over 300 ms in equal steps: from 250 to 50 the x
		// values run 230, 210 and so on down to 50.
		for (int i = 1; i <= 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
			touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, 100);
		}
		touch(MotionEvent.ACTION_UP, toX, 100);
		// 60 frames, about 960 ms, give the settle scroll time to end before the checks.
		frames(60);
	}

	/** The page laid out where the pager is scrolled to, as a screen shows it. */
	View onScreen() {
		for (int i = 0; i < pager.getChildCount(); i++) {
			if(pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
		}
		return null;
	}

	@Test
	public void pagesLoopBothWaysWithTheRightPageOnScreen() {
		for (int size = 2; size <= 3; size++) {
			show(size);
			assertEquals(Integer.MAX_VALUE, pager.getAdapter().getCount());
			int[] moves = {-1, -1, 1, 1, 1, 1, 1};
			int page = 0;
			for (int move : moves) {
				// A move of 1 swipes right to left, from 250 to 50, to go forward, and a move of
				// -1 swipes the other way.
				swipe(move > 0 ? 250 : 50, move > 0 ? 50 : 250);
				// Adding size keeps the result non-negative: with size 3, page 0 and a move of -1
				// give (0 - 1 + 3) % 3 = 2.
				page = (page + move + size) % size;
				assertEquals(page, pager.getRealCurrentItem());
				assertSame(pages.get(page), onScreen());
			}
		}
	}

	@Test
	public void onePageDoesNotLoop() {
		show(1);
		swipe(250, 50);
		// With one page the adapter reports a count of 1, so the swipe has nowhere to go.
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		assertSame(pages.get(0), onScreen());
	}

	@Test
	public void initMiddleStartsNearTheMiddleOnPageZero() {
		show(3);
		assertTrue(MIDDLE - pager.getCurrentItem() < 3);
		assertEquals(0, pager.getRealCurrentItem());
		assertSame(pages.get(0), onScreen());

		pager = new CircleViewPager(activity);
		// An empty view list is the edge case here, and initMiddle must then leave the pager at
		// item 0.
		pager.setCirclePageAdapter(new SimpleCirclePageAdapter(new ArrayList<View>()));
		pager.initMiddle();
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void setRealCurrentItemSelectsThePageInTheCurrentCycle() {
		show(3);
		pager.setRealCurrentItem(2);
		frames(60);
		assertEquals(2, pager.getRealCurrentItem());
		assertTrue(Math.abs(pager.getCurrentItem() - MIDDLE) < 3);
		assertSame(pages.get(2), onScreen());
	}

	@Test
	public void autoScrollAdvancesEachIntervalUntilStopped() {
		show(3);
		pager.setIntervalTime(1000);
		pager.startAutoScroll();
		frames(63);
		assertEquals(1, pager.getRealCurrentItem());
		frames(63);
		assertEquals(2, pager.getRealCurrentItem());
		pager.stopAutoScroll();
		// 200 frames, about 3.2 s, would span three more advances if stopping had no effect.
		frames(200);
		assertEquals(2, pager.getRealCurrentItem());
	}

	@Test
	public void indicatorSelectsTheDotOfTheCurrentPageAlone() {
		show(3);
		assertEquals(3, dotLayout.getChildCount());
		assertSelectedDot(0);
		swipe(50, 250);
		assertSelectedDot(2);
		assertNotEquals(dotColor(2), dotColor(0));
		pager.getIndicator().setData(activity, 2, dotLayout);
		pager.getIndicator().onPageSelected(1);
		assertSelectedDot(1);

		// A zero-count indicator must accept an out-of-range selection and leave the row empty.
		ViewPagerIndicator empty = new ViewPagerIndicator();
		empty.setData(activity, 0, dotLayout);
		empty.onPageSelected(5);
		assertEquals(0, dotLayout.getChildCount());
	}

	int dotColor(int dot) {
		// Reads pixel (8, 8) of the drawable for the dot's current state, so selected and
		// unselected dots can be told apart by color.
		return ((BitmapDrawable) dotLayout.getChildAt(dot).getBackground().getCurrent()).getBitmap().getPixel(8, 8);
	}

	void assertSelectedDot(int selected) {
		for (int i = 0; i < dotLayout.getChildCount(); i++) {
			assertEquals(i == selected, dotLayout.getChildAt(i).isSelected());
		}
	}

	@Test
	public void outsideListenerHearsThePagerWhileTheIndicatorFollows() {
		show(3);
		final List<String> heard = new ArrayList<String>();
		pager.setOnRunPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			public void onPageSelected(int position) {
				heard.add("selected " + position);
			}

			public void onPageScrolled(int position, float offset, int offsetPixels) {
				heard.add("scrolled");
			}

			public void onPageScrollStateChanged(int state) {
				heard.add("state " + state);
			}
		});
		swipe(250, 50);
		// The forward swipe from item MIDDLE must reach the outside listener as a selection of
		// MIDDLE + 1, while the indicator still moves to dot 1.
		assertTrue(heard.containsAll(Arrays.asList("selected " + (MIDDLE + 1), "scrolled",
				"state " + ViewPager.SCROLL_STATE_DRAGGING, "state " + ViewPager.SCROLL_STATE_IDLE)));
		assertSelectedDot(1);
	}

	@Test
	public void touchTapsPausesAutoScrollAndSharesDragsWithTheParent() {
		show(3);
		final int[] taps = {0};
		pager.setOnSingleTouchListener(new CircleViewPager.OnSingleTouchListener() {
			public void onSingleTouch() {
				taps[0]++;
			}
		});
		pager.setIntervalTime(1000);
		pager.startAutoScroll();
		touch(MotionEvent.ACTION_DOWN, 150, 100);
		// Holding the finger down for 130 frames, about 2 s, must keep auto-scroll from advancing.
		frames(130);
		assertEquals(0, pager.getRealCurrentItem());
		// A 5 pixel move between down and up still counts as one tap.
		touch(MotionEvent.ACTION_UP, 155, 100);
		assertEquals(1, taps[0]);
		frames(63);
		assertEquals(1, pager.getRealCurrentItem());

		touch(MotionEvent.ACTION_DOWN, 150, 100);
		// A move 10 pixels across and 40 down is mostly vertical, so the pager must let the parent
		// intercept.
		touch(MotionEvent.ACTION_MOVE, 140, 60);
		assertTrue(parentMayIntercept);
		touch(MotionEvent.ACTION_CANCEL, 140, 60);
		frames(63);
		assertEquals(2, pager.getRealCurrentItem());

		touch(MotionEvent.ACTION_DOWN, 150, 100);
		// A 50 pixel horizontal move is a drag the pager keeps for itself, and it must not count
		// as a tap.
		touch(MotionEvent.ACTION_MOVE, 100, 90);
		assertFalse(parentMayIntercept);
		touch(MotionEvent.ACTION_UP, 100, 90);
		assertEquals(1, taps[0]);
	}

	@Test
	public void heightHelpersSetTheLayoutHeightFromTheScreenWidth() {
		show(3);
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		pager.setWidthHeight();
		// For a screen width of 480 the expected heights are 384, then 240 at rate 0.5, then 270
		// for 9/16.
		assertEquals(width * 4 / 5, pager.getLayoutParams().height);
		pager.setHeightRate(0.5f);
		assertEquals(width / 2, pager.getLayoutParams().height);
		pager.setDefaultHeight();
		assertEquals(width * 9 / 16, pager.getLayoutParams().height);
		pager.setHeight(123);
		assertEquals(123, pager.getLayoutParams().height);
	}
}
