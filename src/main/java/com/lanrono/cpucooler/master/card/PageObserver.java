package com.lanrono.cpucooler.master.card;

/**
 * Cards carry this as their listener. LoadTask replaces it with AdCardReportWrapper.
 */
public interface PageObserver {

	public void onPageEnter(PageKey pageKey, int type);

	public void onPageExit(PageKey pageKey, int type);

}
