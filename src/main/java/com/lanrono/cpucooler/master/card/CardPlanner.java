/*
 * Reads the current SequenceConfig for one page and turns it into card entries and ad plans. Each
 * public method takes a list that must be non-null and empty, otherwise it throws
 * IllegalArgumentException, and fills it. Func entries are copied as configured and other entries
 * are sorted by order. Ad entries are sorted and each gets a status from the ad limits,
 * connectivity and the count of available ads.
 */
package com.lanrono.cpucooler.master.card;

import com.lanrono.cpucooler.master.CoolerMasterApp;
import com.lanrono.cpucooler.master.card.SequenceConfig.SectionType;
import com.lanrono.cpucooler.master.utils.ConnectionUtils;
import com.lanrono.cpucooler.master.utils.NativeAdConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class CardPlanner {

	public static boolean addFuncCards(PageKey page, List<CardEntry> cardEntries) {
		if (cardEntries == null || !cardEntries.isEmpty()) {
			throw new IllegalArgumentException();
		}
		SequenceConfig config = SequenceConfig.getInstance();
		HashMap<PageKey, HashMap<SectionType, ArrayList<CardEntry>>> sequenceMap = config.getSequenceMap();
		HashMap<SectionType, ArrayList<CardEntry>> sections = sequenceMap.get(page);
		List<CardEntry> func = null;
		if (sections != null) {
			func = sections.get(SectionType.func);
		}
		if (func != null) {
			cardEntries.addAll(func);
		}
		// Returns the static flag that a func section parsed inside its time window sets.
		return config.isFromServer();
	}

	public static void addOtherCards(PageKey page, List<CardEntry> cardEntries) {
		if (cardEntries == null || !cardEntries.isEmpty()) {
			throw new IllegalArgumentException();
		}

		HashMap<PageKey, HashMap<SectionType, ArrayList<CardEntry>>> sequenceMap = SequenceConfig
				.getInstance().getSequenceMap();
		HashMap<SectionType, ArrayList<CardEntry>> sections = sequenceMap.get(page);
		List<CardEntry> others = null;
		if (sections != null) {
			others = sections.get(SectionType.other);
		}
		if (others != null) {
			// Sorts the list held by SequenceConfig in place before copying it.
			Collections.sort(others);
			cardEntries.addAll(others);
		}
	}

	public static boolean buildAdPlan(PageKey page, List<PlannedCard> plans) {
		if (plans == null || !plans.isEmpty()) {
			throw new IllegalArgumentException();
		}

		SequenceConfig sequenceConfig = SequenceConfig.getInstance();
		HashMap<PageKey, HashMap<SectionType, ArrayList<CardEntry>>> sequenceMap = sequenceConfig
				.getSequenceMap();
		HashMap<SectionType, ArrayList<CardEntry>> sections = sequenceMap.get(page);
		List<CardEntry> ad = null;
		if (sections != null) {
			ad = sections.get(SectionType.ad);
		}
		// A page with no ad section at all gives IllegalStateException.
		if (ad == null) {
			throw new IllegalStateException();
		}
		
		Collections.sort(ad);
		plans.addAll(planCards(page, ad));
		
		return sequenceConfig.isParsed();
	}

	private static List<PlannedCard> planCards(PageKey page, List<CardEntry> cards) {
		List<PlannedCard> planned = new ArrayList<PlannedCard>();
		
		// A page or total limit missing from the map counts as 0, which blocks every ad.
		HashMap<PageKey, Integer> seqLimit = SequenceConfig.getInstance().getLimits();
		Integer pageLimit = seqLimit.get(page);
		if(pageLimit == null){
			pageLimit = 0;
		}
		Integer totalLimit = seqLimit.get(PageKey.TOTAL);
		if(totalLimit == null){
			totalLimit = 0;
		}
		
		int pageCount = 0;
		int totalCount = 0;
		
		AdCountLimiter counter = AdCountLimiter.getInstance();
		// Shown counts are summed over all pages but TOTAL, with the current page's own count kept
		// apart.
		for (PageKey pk : PageKey.values()) {
			if (pk == PageKey.TOTAL) {
				continue;
			}
			int count = counter.getCount(pk);
			if(pk == page){
				pageCount = count;
			}
			totalCount += count;
		}
		
		// These are the budgets left. Example: page limit 30 with 28 shown here, total 30 with 29
		// shown overall, gives pageRemaining 2 and totalRemaining 1. The first ad is STATUS_NORMAL
		// and the second STATUS_TOTAL_LIMIT.
		int pageRemaining = pageLimit - pageCount;
		int totalRemaining = totalLimit - totalCount;
		
		// Ads ready to be shown right now; each normal plan takes one.
		int adNum = CoolerMasterApp.getAdInstance(NativeAdConfig.firstPid).getAvailableAdCount();
		
		if (ConnectionUtils.isConnected(CoolerMasterApp.instance)) {
			// Checks go page limit, total limit, then ad count; only a normal plan spends from the
			// three budgets, so blocked ads use none.
			for (CardEntry card : cards) {
				int status = PlannedCard.STATUS_NORMAL;
				if (pageRemaining <= 0) {
					status = PlannedCard.STATUS_PAGE_LIMIT;
				} else if (totalRemaining <= 0) {
					status = PlannedCard.STATUS_TOTAL_LIMIT;
				} else if (adNum <= 0) {
					status = PlannedCard.STATUS_AD_NUM_LIMIT;
				} else {
					pageRemaining--;
					totalRemaining--;
					adNum--;
					status = PlannedCard.STATUS_NORMAL;
				}
				planned.add(new PlannedCard(card, status));
			}
		} else {
			// Without a network every ad is marked STATUS_NO_NETWORK and no budget is checked.
			for (CardEntry card : cards) {
				planned.add(new PlannedCard(card, PlannedCard.STATUS_NO_NETWORK));
			}
		}

		if (planned.size() != cards.size()) {
			throw new RuntimeException();
		}

		return planned;
	}

	/**
	 * An ad entry with the status chosen by planCards; sorting follows the entry's order.
	 */
	public static class PlannedCard implements Comparable {

		public static final int STATUS_TOTAL_LIMIT = 2;
		public static final int STATUS_PAGE_LIMIT = 3;
		public static final int STATUS_NORMAL = 0;
		public static final int STATUS_AD_NUM_LIMIT = 4;
		public static final int STATUS_NO_NETWORK = 1;

		public final CardEntry card;
		public final int status;

		public PlannedCard(CardEntry card, int status) {
			this.card = card;
			this.status = status;
		}

		@Override
		public int compareTo(Object another) {
			return compareOrder((PlannedCard) another);
		}

		public int compareOrder(PlannedCard another) {
			return this.card.compareOrder(another.card);
		}

	}

}
