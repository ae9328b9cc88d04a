package com.elnonex.view.adapters;

import android.widget.AbsListView;

/**
 * An scroll listener that will allow us to perform custom behavior such as endless scrolling.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
	
	// The minimum amount of items to have below your current scroll position
	// before loading more.
	private int    visibleThreshold = 5;
	// The current offset index of data you have loaded
	private int    page             = 0;
	// The total number of items in the dataset after the last load
	private int    previousTotal    = 0;
	// True if we are still waiting for the last set of data to load.
	private boolean loading          = true;
	// Sets the starting page index
	private int    startingPageIndex = 0;
	
	public EndlessScrollListener() {
	}
	
	public EndlessScrollListener(int visibleThreshold) {
		this.visibleThreshold = visibleThreshold;
	}
	
	public EndlessScrollListener(int visibleThreshold, int startPage) {
		this.visibleThreshold = visibleThreshold;
		this.startingPageIndex = startPage;
		this.page = startPage;
	}
	
	public abstract void onLoadMore(int page, int totalItemsCount);
	
	/**
	 * Example with threshold 5: total 20, 8 visible, first visible 7 gives 20 - 8 = 12 <= 7 + 5 =
	 * 12, so the next page is requested.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// If the total item count has dropped below the previous one, assume the
		// list is invalidated and should be reset back to initial state
		if (totalItemCount < previousTotal) {
			this.page = this.startingPageIndex;
			this.previousTotal = totalItemCount;
			// Only an emptied list goes back to waiting for a first load. A shorter non-empty list
			// keeps its loading state.
			if (totalItemCount == 0) {
				this.loading = true;
			}
		}
		// If it's still loading, we check to see if the dataset count has
		// changed, if so we conclude it has finished loading and update the current page
		// number and total item count.
		if (loading && totalItemCount > previousTotal) {
			loading = false;
			previousTotal = totalItemCount;
			// The page counts only when new rows actually arrive. Starting at page 0, the first 20
			// rows make it 1, and the next request asks for page 2.
			page++;
		}
		
		// If it isn't currently loading, we check to see if we have breached
		// the visibleThreshold and need to reload more data.
		// If we do need to reload some more data, we execute onLoadMore to fetch the data.
		if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
			onLoadMore(page + 1, totalItemCount);
			// Blocks further requests until the item count grows past previousTotal.
			loading = true;
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
}
