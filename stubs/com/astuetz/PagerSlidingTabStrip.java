/*
 * Stand-in for the PagerSlidingTabStrip tab strip (com.astuetz). The build served on Maven Central
 * (com.jpardogo.materialtabstrip 1.1.1) is written against the pre-androidx support ViewPager
 * (android.support.v4.view.ViewPager), which can't take the androidx ViewPager the app uses. This one keeps the
 * members the app calls: a row of tabs bound to an androidx ViewPager, tab views from a CustomTabProvider adapter
 * (else the page titles), a tap selecting the page, the selected tab marked selected (so state-list drawables
 * show it) and underlined, and page changes passed on to the listener the app sets.
 */
package com.astuetz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class PagerSlidingTabStrip extends HorizontalScrollView {

	/** An adapter that draws its own tab for each page. */
	public interface CustomTabProvider {
		View getCustomTabView(ViewGroup parent, int position);

		/** Told when the tab becomes the selected one. */
		default void tabSelected(View tab) {
		}

		/** Told when the tab stops being the selected one. */
		default void tabUnselected(View tab) {
		}
	}

	/** An adapter whose tabs show an icon per page. */
	public interface IconTabProvider {
		int getPageIconResId(int position);
	}

	private final LinearLayout tabsContainer;
	private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int indicatorHeight;
	private ViewPager pager;
	private ViewPager.OnPageChangeListener delegatePageListener;
	private int currentPosition;
	private float currentPositionOffset;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFillViewport(true);
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(tabsContainer);
		indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
				getResources().getDisplayMetrics());
		indicatorPaint.setColor(Color.WHITE);
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		if (pager.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		pager.addOnPageChangeListener(new PageListener());
		notifyDataSetChanged();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.delegatePageListener = listener;
	}

	public void notifyDataSetChanged() {
		tabsContainer.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			View tab;
			if (adapter instanceof CustomTabProvider) {
				tab = ((CustomTabProvider) adapter).getCustomTabView(tabsContainer, i);
			} else if (adapter instanceof IconTabProvider) {
				android.widget.ImageButton icon = new android.widget.ImageButton(getContext());
				icon.setImageResource(((IconTabProvider) adapter).getPageIconResId(i));
				icon.setBackgroundColor(0);
				icon.setContentDescription(adapter.getPageTitle(i));
				tab = icon;
			} else {
				TextView text = new TextView(getContext());
				text.setText(adapter.getPageTitle(i));
				text.setGravity(Gravity.CENTER);
				text.setSingleLine();
				tab = text;
			}
			addTab(i, tab);
		}
		currentPosition = pager.getCurrentItem();
		updateSelection(currentPosition);
	}

	private void addTab(final int position, View tab) {
		tab.setFocusable(true);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(position);
			}
		});
		tabsContainer.addView(tab, position, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
	}

	private void updateSelection(int position) {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			View tab = tabsContainer.getChildAt(i);
			boolean wasSelected = tab.isSelected();
			tab.setSelected(i == position);
			if (pager != null && pager.getAdapter() instanceof CustomTabProvider && wasSelected != (i == position)) {
				if (i == position) {
					((CustomTabProvider) pager.getAdapter()).tabSelected(tab);
				} else {
					((CustomTabProvider) pager.getAdapter()).tabUnselected(tab);
				}
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isInEditMode() || tabsContainer.getChildCount() == 0) {
			return;
		}
		View current = tabsContainer.getChildAt(currentPosition);
		float left = current.getLeft();
		float right = current.getRight();
		if (currentPositionOffset > 0f && currentPosition < tabsContainer.getChildCount() - 1) {
			View next = tabsContainer.getChildAt(currentPosition + 1);
			left = currentPositionOffset * next.getLeft() + (1f - currentPositionOffset) * left;
			right = currentPositionOffset * next.getRight() + (1f - currentPositionOffset) * right;
		}
		int height = getHeight();
		canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
	}

	private class PageListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			currentPosition = position;
			currentPositionOffset = positionOffset;
			invalidate();
			if (delegatePageListener != null) {
				delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (delegatePageListener != null) {
				delegatePageListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageSelected(int position) {
			currentPosition = position;
			currentPositionOffset = 0f;
			updateSelection(position);
			invalidate();
			if (delegatePageListener != null) {
				delegatePageListener.onPageSelected(position);
			}
		}
	}
}
