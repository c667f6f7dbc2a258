/*
 * Page keys; labels match JSON page_key, and TOTAL keys the overall limit.
 */
package com.lanrono.cpucooler.master.card;

public enum PageKey {

	TOTAL("to"), CPU_TEMP("ct");

	private final String label;

	private PageKey(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

}
