/*
 * A ListView of chat messages whose row 0 is a status header built by AutoListView.statusRow. When
 * a scroll stops with the header in view, it sets isLoading and calls the load listener for older
 * messages. The owner reports how many rows came back with setResultSize and ends the load with
 * onLoadComplete, which also restores the scroll position; until then no further load starts.
 */
package com.drataro.components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 聊天记录的ListView，滑到顶部时加载更早的消息
 * <li>第0行是"加载更早消息"的header，在代码中创建，消息从第1行开始
 */
public class ChatListView extends ListView implements AbsListView.OnScrollListener {

	/** 每次加载的条数，与ChatActivity2每次从数据库取的条数一致 */
	private static final int PAGE_SIZE = 10;

	private static final String TEXT_MORE = "下拉查看更早的消息";
	private static final String TEXT_LOADING = "正在加载...";
	private static final String TEXT_FULL = "没有更早的消息了";

	private OnLoadListener onLoadListener;

	private ProgressBar headerProgress;
	private TextView headerText;

	/**
	 * isLoading spans onLoad to onLoadComplete; isLoadFull, once set by setResultSize, stops loads
	 * until a later call clears it.
	 */
	private boolean isLoading;
	private boolean isLoadFull;

	public ChatListView(Context context) {
		super(context);
		initView(context);
	}

	public ChatListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public ChatListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * 加载更早消息的监听
	 */
	public interface OnLoadListener {
		public void onLoad();
	}

	public void setOnLoadListener(OnLoadListener onLoadListener) {
		this.onLoadListener = onLoadListener;
	}

	private void initView(Context context) {
		// Rounds 10 dp to pixels: a density of 2.0 gives 20 px.
		int padding = (int) (10 * getResources().getDisplayMetrics().density + 0.5f);

		LinearLayout header = AutoListView.statusRow(context, padding);
		// statusRow adds the spinner first and the text second, which these indexes rely on.
		headerProgress = (ProgressBar) header.getChildAt(0);
		headerText = (TextView) header.getChildAt(1);
		// Overrides the 14 sp set by statusRow.
		headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		headerText.setText(TEXT_MORE);

		// not selectable, so it gives no item clicks
		addHeaderView(header, null, false);
		setOnScrollListener(this);
	}

	/**
	 * 开始加载：通知监听者加载更早的消息，直到onLoadComplete前不再自动加载
	 */
	public void onLoad() {
		if (onLoadListener != null) {
			isLoading = true;
			updateHeader();
			onLoadListener.onLoad();
		}
	}

	/**
	 * 加载结束，并滚动到selection行(新插入的行数加header)，使原先顶部的消息留在原位
	 */
	public void onLoadComplete(int selection) {
		isLoading = false;
		updateHeader();
		// For example, 10 older rows inserted give a selection of 11, the new position of the
		// message that was first, which setSelection brings back to the top.
		setSelection(selection);
	}

	/**
	 * 本次加载到的条数：少于每页条数表示没有更早的消息，不再自动加载
	 */
	public void setResultSize(int resultSize) {
		// For example, 4 rows against a PAGE_SIZE of 10 mark the history as ended.
		isLoadFull = resultSize < PAGE_SIZE;
		updateHeader();
	}

	private void updateHeader() {
		if (isLoading) {
			headerProgress.setVisibility(View.VISIBLE);
			headerText.setText(TEXT_LOADING);
		} else if (isLoadFull) {
			headerProgress.setVisibility(View.GONE);
			headerText.setText(TEXT_FULL);
		} else {
			headerProgress.setVisibility(View.GONE);
			headerText.setText(TEXT_MORE);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Starts a load when a scroll by the user stops with the header in view, unless a load is
	 * running or there is no older message.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (onLoadListener == null || isLoading || isLoadFull) {
			return;
		}
		// Position 0 is the header row.
		if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0) {
			onLoad();
		}
	}
}
