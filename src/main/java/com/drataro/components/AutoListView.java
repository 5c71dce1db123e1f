/*
 * A ListView that keeps a pull-to-refresh header as row 0 and a load-more footer as the last row,
 * both built in initView. Touches drive a state machine: onTouchEvent records where a pull starts,
 * whenMove moves the header and switches between NONE, PULL and RELEASE, and a release in RELEASE
 * enters REFRESHING and calls the refresh listener. Scroll events note the first visible row, and
 * when scrolling stops on the footer a load starts. The owner must end each refresh or load with
 * onRefreshComplete or onLoadComplete and report page sizes through setResultSize, since isLoading
 * and isLoadFull block further loads until then.
 */
package com.drataro.components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 下拉刷新、滑到底部自动加载更多的ListView
 * <li>第0行是下拉刷新的header，最后一行是加载更多的footer，两者一直存在，数据从第1行开始
 * <li>header和footer在代码中创建，不用布局文件
 */
public class AutoListView extends ListView implements AbsListView.OnScrollListener {

	/** 下拉刷新的状态 */
	private static final int NONE = 0;
	private static final int PULL = 1;
	private static final int RELEASE = 2;
	/**
	 * REFRESHING lasts until onRefreshComplete, and whenMove ignores every move meanwhile.
	 */
	private static final int REFRESHING = 3;

	/** 手指移动距离与header露出距离之比 */
	private static final int RATIO = 2;

	private static final String TEXT_PULL = "下拉刷新";
	private static final String TEXT_RELEASE = "松开刷新";
	private static final String TEXT_REFRESHING = "正在刷新...";
	private static final String TEXT_LAST_UPDATE = "上次更新：";
	private static final String TEXT_MORE = "上拉加载更多";
	private static final String TEXT_LOADING = "正在加载...";
	private static final String TEXT_FULL = "没有更多了";

	private OnRefreshListener onRefreshListener;
	private OnLoadListener onLoadListener;

	private LinearLayout header;
	private ProgressBar headerProgress;
	private TextView headerTip;
	private TextView headerLastUpdate;
	/**
	 * Measured height of the header with its last-update line shown; a top padding of minus this
	 * value hides the header above the list.
	 */
	private int headerContentHeight;

	private LinearLayout footer;
	private ProgressBar footerProgress;
	private TextView footerText;

	/**
	 * Set by onScroll; 0 means the header row is at the top, the only place a pull can start.
	 */
	private int firstVisibleItem;

	private boolean refreshEnable = true;
	/**
	 * True once startY holds the finger's Y for the current gesture; cleared on release or cancel.
	 */
	private boolean isRecorded;
	private float startY;
	private int state = NONE;

	/**
	 * isLoading runs from onLoad to onLoadComplete; isLoadFull comes from setResultSize and is
	 * cleared after a completed refresh.
	 */
	private boolean isLoading;
	private boolean isLoadFull;
	private int pageSize = 10;
	private String noDataText = "暂无数据";

	public AutoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	/**
	 * 加载更多的监听
	 */
	public interface OnLoadListener {
		public void onLoad();
	}

	/**
	 * 下拉刷新的监听
	 */
	public interface OnRefreshListener {
		public void onRefresh();
	}

	public void setOnLoadListener(OnLoadListener onLoadListener) {
		this.onLoadListener = onLoadListener;
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * false hides the pull-to-refresh header for good; the header row itself stays at position 0.
	 */
	public void setRefreshEnable(boolean refreshEnable) {
		this.refreshEnable = refreshEnable;
	}

	/**
	 * The footer text shown when a load finds no data and the list is empty.
	 */
	public void setNoDateText(String noDataText) {
		this.noDataText = noDataText;
		updateFooter();
	}

	private void initView(Context context) {
		// For example, a density of 2.0 gives dp(10) = 20 px.
		int padding = dp(10);

		header = new LinearLayout(context);
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setGravity(Gravity.CENTER);
		header.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		headerProgress = new ProgressBar(context, null,
				android.R.attr.progressBarStyleSmall);
		headerProgress.setVisibility(View.GONE);
		header.addView(headerProgress);
		LinearLayout headerTexts = new LinearLayout(context);
		headerTexts.setOrientation(LinearLayout.VERTICAL);
		headerTexts.setGravity(Gravity.CENTER);
		headerTexts.setPadding(padding, padding, padding, padding);
		headerTip = new TextView(context);
		headerTip.setGravity(Gravity.CENTER);
		headerTip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		headerTip.setText(TEXT_PULL);
		headerTexts.addView(headerTip);
		headerLastUpdate = new TextView(context);
		headerLastUpdate.setGravity(Gravity.CENTER);
		headerLastUpdate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		headerLastUpdate.setVisibility(View.GONE);
		headerTexts.addView(headerLastUpdate);
		header.addView(headerTexts);

		footer = statusRow(context, padding);
		// statusRow adds the spinner first and the text second, which these indexes rely on.
		footerProgress = (ProgressBar) footer.getChildAt(0);
		footerText = (TextView) footer.getChildAt(1);
		footerText.setText(TEXT_MORE);

		// the header is measured once with its tallest content so it can be hidden above the top
		headerLastUpdate.setText(TEXT_LAST_UPDATE);
		headerLastUpdate.setVisibility(View.VISIBLE);
		measureView(header);
		headerContentHeight = header.getMeasuredHeight();
		// The stored height stays that of the taller header, so the negative padding still hides
		// the header once a refresh time is shown.
		headerLastUpdate.setVisibility(View.GONE);
		setHeaderTopPadding(-headerContentHeight);

		// header and footer are not selectable, so they give no item clicks
		addHeaderView(header, null, false);
		addFooterView(footer, null, false);
		// The list is its own scroll listener, so another setOnScrollListener call would replace
		// it and stop both firstVisibleItem updates and auto-loading.
		setOnScrollListener(this);
	}

	/** A row of a hidden small spinner and a text: this list's footer, and ChatListView's header. */
	static LinearLayout statusRow(Context context, int padding) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER);
		row.setPadding(padding, padding, padding, padding);
		row.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		ProgressBar progress = new ProgressBar(context, null,
				android.R.attr.progressBarStyleSmall);
		progress.setVisibility(View.GONE);
		row.addView(progress);
		TextView text = new TextView(context);
		text.setGravity(Gravity.CENTER);
		text.setPadding(padding, 0, padding, 0);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		row.addView(text);
		return row;
	}

	private int dp(int value) {
		// Rounds to the nearest pixel: a density of 1.5 gives 15.5, truncated to 15; a density of
		// 2.75 gives 28.
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}

	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int childHeightSpec;
		// Only a fixed pixel height is measured exactly; MATCH_PARENT and WRAP_CONTENT are
		// negative constants, so the header's WRAP_CONTENT is measured unspecified and takes its
		// natural height.
		if (p.height > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(p.height,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	private void setHeaderTopPadding(int top) {
		// Only the top padding changes; a negative value pushes the content above the row, where
		// it is clipped.
		header.setPadding(header.getPaddingLeft(), top,
				header.getPaddingRight(), header.getPaddingBottom());
	}

	/**
	 * 开始加载：通知监听者加载下一页，直到onLoadComplete前不再自动加载
	 */
	public void onLoad() {
		// Without a load listener nothing changes, and the footer keeps its text.
		if (onLoadListener != null) {
			isLoading = true;
			updateFooter();
			onLoadListener.onLoad();
		}
	}

	/**
	 * 加载结束
	 */
	public void onLoadComplete() {
		isLoading = false;
		updateFooter();
	}

	/**
	 * 刷新结束，隐藏header
	 */
	public void onRefreshComplete() {
		if (state == REFRESHING) {
			// a refresh may have replaced the whole list, so loading more is possible again
			isLoadFull = false;
		}
		// Called with no refresh running, this still puts the header back to hidden.
		state = NONE;
		refreshHeaderViewByState();
		updateFooter();
	}

	/**
	 * 刷新结束，并显示刷新时间
	 */
	public void onRefreshComplete(String updateTime) {
		headerLastUpdate.setText(TEXT_LAST_UPDATE + updateTime);
		headerLastUpdate.setVisibility(View.VISIBLE);
		onRefreshComplete();
	}

	/**
	 * 本次加载到的条数：少于pageSize表示没有更多数据，不再自动加载
	 */
	public void setResultSize(int resultSize) {
		// For example, with a pageSize of 10, a result of 10 rows keeps auto-loading on; 7 or 0
		// turn it off, and 0 with an empty list shows noDataText in the footer.
		isLoadFull = resultSize < pageSize;
		updateFooter();
	}

	private void updateFooter() {
		if (isLoading) {
			footerProgress.setVisibility(View.VISIBLE);
			footerText.setText(TEXT_LOADING);
		} else if (isLoadFull) {
			footerProgress.setVisibility(View.GONE);
			footerText.setText(getDataCount() == 0 ? noDataText : TEXT_FULL);
		} else {
			footerProgress.setVisibility(View.GONE);
			footerText.setText(TEXT_MORE);
		}
	}

	/**
	 * Rows of the adapter without the header and footer.
	 */
	private int getDataCount() {
		// For example, 12 rows with one header and one footer give 10; the clamp keeps the result
		// from going below zero.
		int count = getCount() - getHeaderViewsCount() - getFooterViewsCount();
		return count < 0 ? 0 : count;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		ifNeedLoad(view, scrollState);
	}

	/**
	 * Starts a load when scrolling stops with the footer in view, unless a load is running or
	 * there is no more data.
	 */
	private void ifNeedLoad(AbsListView view, int scrollState) {
		if (onLoadListener == null || isLoading || isLoadFull) {
			return;
		}
		if (scrollState == SCROLL_STATE_IDLE
				&& view.getLastVisiblePosition() == view.getCount() - 1) {
			onLoad();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A gesture that starts lower in the list records nothing here; whenMove records the
			// start once the list reaches its top.
			if (firstVisibleItem == 0) {
				isRecorded = true;
				startY = ev.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			whenMove(ev);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Releasing short of the header's height hides the header again, and releasing past it
			// starts the refresh; in NONE or REFRESHING a release changes nothing.
			if (state == PULL) {
				state = NONE;
				refreshHeaderViewByState();
			} else if (state == RELEASE) {
				state = REFRESHING;
				refreshHeaderViewByState();
				if (onRefreshListener != null) {
					onRefreshListener.onRefresh();
				}
			}
			isRecorded = false;
			break;
		}
		// The event still goes to ListView, so the list scrolls as usual alongside the header.
		return super.onTouchEvent(ev);
	}

	/**
	 * Follows the finger while the list is at its top: the header comes down at half the finger's
	 * distance, and past its own height a release starts a refresh.
	 */
	private void whenMove(MotionEvent ev) {
		if (!refreshEnable || state == REFRESHING) {
			return;
		}
		if (!isRecorded) {
			// the list reached its top during this gesture
			if (firstVisibleItem == 0) {
				isRecorded = true;
				startY = ev.getY();
			}
			return;
		}
		// For example, a headerContentHeight of 60 and an 80 px pull give a space of 80 and a
		// topPadding of 40 - 60 = -20, with 40 px of header showing; at 130 px, 65 exceeds 60 and
		// the state becomes RELEASE.
		int space = (int) (ev.getY() - startY);
		int topPadding = space / RATIO - headerContentHeight;
		switch (state) {
		case NONE:
			// The switch to PULL only changes the text; the header starts moving on the next move
			// event.
			if (space > 0) {
				state = PULL;
				refreshHeaderViewByState();
			}
			break;
		case PULL:
			setHeaderTopPadding(topPadding);
			// This is integer division: a space of 121 gives 60, which is not over 60, so the
			// state stays PULL.
			if (space / RATIO > headerContentHeight) {
				state = RELEASE;
				refreshHeaderViewByState();
			} else if (space <= 0) {
				state = NONE;
				refreshHeaderViewByState();
			}
			break;
		case RELEASE:
			setHeaderTopPadding(topPadding);
			if (space <= 0) {
				state = NONE;
				refreshHeaderViewByState();
			} else if (space / RATIO <= headerContentHeight) {
				state = PULL;
				refreshHeaderViewByState();
			}
			break;
		}
	}

	/**
	 * Only NONE and REFRESHING set the padding; in PULL and RELEASE, whenMove sets it from the
	 * finger.
	 */
	private void refreshHeaderViewByState() {
		switch (state) {
		case NONE:
			setHeaderTopPadding(-headerContentHeight);
			headerTip.setText(TEXT_PULL);
			headerProgress.setVisibility(View.GONE);
			break;
		case PULL:
			headerTip.setText(TEXT_PULL);
			headerProgress.setVisibility(View.GONE);
			break;
		case RELEASE:
			headerTip.setText(TEXT_RELEASE);
			headerProgress.setVisibility(View.GONE);
			break;
		case REFRESHING:
			setHeaderTopPadding(0);
			headerTip.setText(TEXT_REFRESHING);
			headerProgress.setVisibility(View.VISIBLE);
			break;
		}
	}
}
