/*
 * Holds the card sequence and ad limits for each page as a lazily created singleton. Creation
 * fills default sections and limits, then parses the JSON string stored in AppPrefs; parse may be
 * called again to replace it. The result maps page to section type to a CardEntry list, which
 * CardPlanner reads, alongside limitMap with per-page and total limits. Each SectionType parses
 * its own part of a page's cards object and stores its list only when it is non-empty.
 */
package com.lanrono.cpucooler.master.card;

import android.text.TextUtils;

import com.lanrono.cpucooler.master.AppPrefs;
import com.lanrono.cpucooler.master.Logger;
import com.lanrono.cpucooler.master.card.CardEntry.CardType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SequenceConfig {

	/**
	 * parse calls every value for every known page, passing null when that section is absent.
	 */
	public enum SectionType {
		func {
			@Override
			public void parseSection(PageKey pageKey, JSONObject section) throws JSONException {
				SequenceConfig config = SequenceConfig.getInstance();
				ArrayList<CardEntry> cards = new ArrayList<CardEntry>();
				if (section != null) {
					// The list is used only while System.currentTimeMillis() lies within
					// start_time and end_time inclusive; end before start fails the whole parse.
					final long start = section.getLong("start_time");
					final long end = section.getLong("end_time");
					long effectTime = end - start;
					if (effectTime < 0) {
						throw new JSONException("effect time error");
					}
					long now = System.currentTimeMillis();
					if (now >= start && now <= end) {
						JSONArray details = section.getJSONArray("detail");

						final int length = details.length();
						for (int i = 0; i < length; i++) {
							JSONObject detail = details.getJSONObject(i);
							final int seq = detail.getInt("seq");
							// A negative seq drops just that entry.
							if (seq < 0) {
								continue;
							}
							final String key = detail.getString("key");
							cards.add(new CardEntry(seq, key, CardType.FUNC));
						}

						// This is the outer static flag, so the last func section parsed decides
						// its value.
						fromServer = true;
					}else{
						// Outside the window, or with no func section, CPU_TEMP gets the built-in
						// keys and other pages get nothing.
						addDefaultCards(pageKey, cards);
					}
				} else {
					addDefaultCards(pageKey, cards);
				}

				if (!cards.isEmpty()) {
					HashMap<PageKey, HashMap<SectionType, ArrayList<CardEntry>>> sequenceMap = config.sequenceMap;
					HashMap<SectionType, ArrayList<CardEntry>> sectionMap = sequenceMap.get(pageKey);
					if (sectionMap == null) {
						sectionMap = new HashMap<SectionType, ArrayList<CardEntry>>();
						sequenceMap.put(pageKey, sectionMap);
					}
					sectionMap.put(this, cards);
				}
			}

			private void addDefaultCards(PageKey pageKey, ArrayList<CardEntry> cards) {
				if (pageKey == PageKey.CPU_TEMP) {
					cards.addAll(SequenceConfig.toFuncCards(defaultFuncKeys));
				}

				fromServer = false;
			}
		},
		ad {
			@Override
			public void parseSection(PageKey pageKey, JSONObject section) throws JSONException {
				SequenceConfig config = SequenceConfig.getInstance();
				ArrayList<CardEntry> cards = new ArrayList<CardEntry>();
				if (section != null) {
					// Required when the section exists and stored as this page's limit at once; a
					// negative value fails the parse.
					final int limit = section.getInt("page_limit");
					if (limit < 0) {
						throw new JSONException("limit error");
					}
					config.limitMap.put(pageKey, limit);

					JSONArray details = section.getJSONArray("detail");
					final int length = details.length();
					for (int i = 0; i < length; i++) {
						JSONObject detail = details.getJSONObject(i);
						final int seq = detail.getInt("seq");
						if (seq < 0) {
							continue;
						}
						// img defaults to true; each entry becomes an AD entry with key ad.
						final boolean img = detail.optBoolean("img", true);
						cards.add(new CardEntry(seq, "ad", img));
					}
				} else {
					// With no ad section the page still gets one ad at order 0.
					cards.add(new CardEntry(0, "ad", CardType.AD));
				}

				if (!cards.isEmpty()) {
					HashMap<PageKey, HashMap<SectionType, ArrayList<CardEntry>>> sequenceMap = config.sequenceMap;
					HashMap<SectionType, ArrayList<CardEntry>> sectionMap = sequenceMap.get(pageKey);
					if (sectionMap == null) {
						sectionMap = new HashMap<SectionType, ArrayList<CardEntry>>();
						sequenceMap.put(pageKey, sectionMap);
					}
					sectionMap.put(this, cards);
				}
			}
		},
		other {
			@Override
			public void parseSection(PageKey pageKey, JSONObject section) throws JSONException {
				SequenceConfig config = SequenceConfig.getInstance();
				ArrayList<CardEntry> cards = new ArrayList<CardEntry>();
				if (section != null) {
					// Once the section exists, a missing insert array fails the whole parse and an
					// empty one stores nothing.
					JSONArray insert = section.getJSONArray("insert");
					if (insert != null && insert.length() > 0) {
						final int length = insert.length();
						for (int i = 0; i < length; i++) {
							JSONObject ji = insert.getJSONObject(i);
							final int seq = ji.getInt("seq");
							final String key = ji.getString("key");
							if (seq < 0) {
								continue;
							}
							cards.add(new CardEntry(seq, key, CardType.INSERT));
						}
					} else {
						return;
					}
				}

				if (!cards.isEmpty()) {
					HashMap<PageKey, HashMap<SectionType, ArrayList<CardEntry>>> sequenceMap = config.sequenceMap;
					HashMap<SectionType, ArrayList<CardEntry>> sectionMap = sequenceMap.get(pageKey);
					if (sectionMap == null) {
						sectionMap = new HashMap<SectionType, ArrayList<CardEntry>>();
						sequenceMap.put(pageKey, sectionMap);
					}
					sectionMap.put(this, cards);
				}
			}
		};

		public abstract void parseSection(PageKey pageKey, JSONObject section) throws JSONException;
	}

	/**
	 * Built-in func keys; each one's array index becomes its entry's order.
	 */
	private static final String[] defaultFuncKeys = { "common_card", "fun_screen_card", "rate",
			"principle_card", "danger_card" };

	/**
	 * buildDefaults throws for any page other than TOTAL that lacks an entry here.
	 */
	private static final Map<PageKey, String[]> defaultSequences = new Hashtable<PageKey, String[]>() {
		{
			put(PageKey.CPU_TEMP, SequenceConfig.defaultFuncKeys);
		}
	};

	/**
	 * Example: defaultFuncKeys gives common_card at order 0 through danger_card at order 4.
	 */
	private static ArrayList<CardEntry> toFuncCards(String[] defaultKeys) {
		ArrayList<CardEntry> list = new ArrayList<CardEntry>(defaultKeys.length);
		for (int i = 0; i < defaultKeys.length; i++) {
			list.add(new CardEntry(i, defaultKeys[i], CardType.FUNC));
		}
		return list;
	}

	private static SequenceConfig instance;
	/**
	 * Static, so shared by every instance; set by func parsing and cleared on a parse error.
	 */
	private static boolean fromServer;

	/**
	 * Pages and sections without entries have no key here.
	 */
	private HashMap<PageKey, HashMap<SectionType, ArrayList<CardEntry>>> sequenceMap = new HashMap<PageKey, HashMap<SectionType, ArrayList<CardEntry>>>();

	/**
	 * Per-page ad limits plus the overall limit under PageKey.TOTAL.
	 */
	private HashMap<PageKey, Integer> limitMap = new HashMap<PageKey, Integer>();
	/**
	 * True only after a parse that finished without JSONException.
	 */
	private boolean parsed;

	private SequenceConfig() {
		resetLimits();
		buildDefaults();
	}

	private void buildDefaults() {
		PageKey[] pages = PageKey.values();
		for (PageKey page : pages) {
			// TOTAL has no sections; it keys the overall limit.
			if (page == PageKey.TOTAL) {
				continue;
			}

			SectionType[] sections = SectionType.values();
			for (SectionType section : sections) {
				ArrayList<CardEntry> cardList = new ArrayList<CardEntry>();
				if (SectionType.func == section) {
					String[] defaultCards = defaultsFor(page);
					if (defaultCards == null) {
						throw new IllegalStateException("defaulSequenceMap need put another type");
					}
					cardList.addAll(SequenceConfig.toFuncCards(defaultCards));
				} else if (SectionType.ad == section) {
					// The default ad is a single slot at order 0 with an image.
					cardList.add(new CardEntry(0, "ad", CardType.AD));
				} else if (SectionType.other == section) {
					// no need additional cards
				} else {
					throw new IllegalStateException("need add CardType");
				}
				if (cardList.isEmpty()) {
					continue;
				}
				HashMap<SectionType, ArrayList<CardEntry>> sectionToCard = sequenceMap.get(page);
				if (sectionToCard == null) {
					sectionToCard = new HashMap<SectionType, ArrayList<CardEntry>>();
					sequenceMap.put(page, sectionToCard);
				}
				sectionToCard.put(section, cardList);
			}
		}
	}

	private String[] defaultsFor(PageKey page) {
		if (page == null) {
			return null;
		}
		return defaultSequences.get(page);
	}

	private void resetLimits() {
		limitMap.clear();
		// Both limits default to 30.
		limitMap.put(PageKey.TOTAL, 30);
		limitMap.put(PageKey.CPU_TEMP, 30);
	}

	/**
	 * Synchronized so the first caller builds and parses once and later callers share that
	 * instance.
	 */
	public synchronized static SequenceConfig getInstance() {
		if (instance == null) {
			instance = new SequenceConfig();
			instance.parse(AppPrefs.getCardSequence());
		}
		return instance;
	}

	public static boolean hasInstance() {
		return instance != null;
	}

	/**
	 * Parses the card sequence JSON; on error the defaults and limits are restored.
	 * 
	 * @param json
	 */
	public void parse(String json) {
		// Empty input keeps the current contents, which are the defaults on first creation.
		if (TextUtils.isEmpty(json)) {
			return;
		}
		// Pages missing from result_page have no sections after this.
		sequenceMap.clear();
		try {
			parsed = false;
			JSONObject base = new JSONObject(json);
			// total_limit is required; page limits come from each page's ad section.
			final int totalLimit = base.getInt("total_limit");
			if (totalLimit < 0) {
				throw new JSONException("limit error");
			}
			limitMap.put(PageKey.TOTAL, totalLimit);

			JSONArray result_page = base.getJSONArray("result_page");
			final int rpLength = result_page.length();
			for (int j = 0; j < rpLength; j++) {
				JSONObject actual = result_page.getJSONObject(j);
				// Unknown page keys are skipped rather than failing the parse.
				PageKey key = findPage(actual.getString("page_key"));
				if (key == null) {
					continue;
				}
				JSONObject cards = actual.getJSONObject("cards");
				SectionType[] sections = SectionType.values();
				for (SectionType section : sections) {
					// A missing section arrives as null: func and ad fall back to defaults, other
					// stores nothing.
					section.parseSection(key, cards.optJSONObject(section.name()));
				}
			}

			parsed = true;
		} catch (JSONException e) {
			// Restores func and ad sections, the limits and the fromServer flag. Other sections
			// stored before the error stay.
			buildDefaults();
			resetLimits();
			fromServer = false;
			Logger.log("CardSequenceParser", "JSONException:", e);
		}
	}

	/**
	 * Matches by label, skipping TOTAL; returns null when nothing matches.
	 */
	private PageKey findPage(String string) {
		PageKey[] keys = PageKey.values();
		int length = keys.length;
		for (int i = 0; i < length; i++) {
			PageKey _key = keys[i];
			if (_key == PageKey.TOTAL) {
				continue;
			}

			if (_key.getLabel().equals(string)) {
				return _key;
			}
		}
		return null;
	}

	public boolean isParsed() {
		return parsed;
	}

	public boolean isFromServer() {
		return fromServer;
	}

	public HashMap<PageKey, HashMap<SectionType, ArrayList<CardEntry>>> getSequenceMap() {
		return sequenceMap;
	}

	public HashMap<PageKey, Integer> getLimits() {
		return limitMap;
	}

}
