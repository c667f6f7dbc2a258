/*
 * Callbacks for entering or leaving a page at a position.
 */
package com.lanrono.cpucooler.master.card;

public interface PageObserver {

	public void onPageEnter(PageKey pageKey, int position);

	public void onPageExit(PageKey pageKey, int position);

}
