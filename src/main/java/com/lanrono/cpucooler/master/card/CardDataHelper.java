/*
 * Loads the cards for one page and hands them to a CardListener in display order. The constructor
 * builds a card for each func entry the configuration lists for the page and keeps them in
 * cardMap. Each load() starts a fresh LoadTask. On a background thread it filters those cards by
 * canShow and adds the page's insert cards and the ad cards the planner allows. On the main thread
 * it sorts them, attaches ad-report wrappers and delivers the shared cards list. Callbacks come as
 * onLoadStart, then onCardUpdated per titled func card, then onCardsReady.
 */
package com.lanrono.cpucooler.master.card;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.lanrono.cpucooler.master.Logger;
import com.lanrono.cpucooler.master.StatsReportHelper;
import com.lanrono.cpucooler.master.card.CardPlanner.PlannedCard;
import com.lanrono.cpucooler.master.card.items.AdCard;
import com.lanrono.cpucooler.master.card.items.BaseCard;
import com.lanrono.cpucooler.master.card.items.CommonCard;
import com.lanrono.cpucooler.master.card.items.DangerCard;
import com.lanrono.cpucooler.master.card.items.PrincipleCard;
import com.lanrono.cpucooler.master.card.items.RateCard;
import com.lanrono.cpucooler.master.card.items.ScreenSaverCard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * 按页面加载并排序卡片
 *
 */
public class CardDataHelper {

	/**
	 * One load; load() makes a new instance each time, so index, sequence and parsed start fresh.
	 */
	@SuppressWarnings("rawtypes")
	class LoadTask extends AsyncTask<Void, BaseCard, Map<CardEntry, BaseCard>> {
		/**
		 * Receives each func card with its canShow result; the callbacks given by doInBackground
		 * store only showable cards.
		 */
		class ResultCallback {
			void onCardLoaded(CardEntry entry, BaseCard card, boolean canShow) {
			}
		}

		private int index;
		/**
		 * Ad plans for this page, filled once by CardPlanner.buildAdPlan, which requires the list
		 * to be empty.
		 */
		private List<PlannedCard> sequence = new ArrayList<PlannedCard>();
		/**
		 * Whether the configuration came from a complete JSON parse; passed to each
		 * AdCardReportWrapper.
		 */
		private boolean parsed;

		@Override
		protected void onProgressUpdate(BaseCard... values) {
			if (listener != null) {
				listener.onCardUpdated(index++, total, values[0]);
			}
		}

		// Inserts each additional entry at the position given by its order; on conflict the rest is appended.
		@SuppressWarnings("unchecked")
		private void mergeOrder(List<CardEntry> order, List<CardEntry> additional) {
			// entry.order is read as a final position in the merged list. Example: order [A,B,C]
			// with entries at 1 and 3 gives [A,X,B,Y,C]; an order past the end is appended.
			ListIterator<CardEntry> lit = order.listIterator();
			int cursor = 0;
			try {
				for (CardEntry entry : additional) {
					boolean added = false;
					while (lit.hasNext()) {
						int nextIndex = lit.nextIndex();
						if (nextIndex == entry.order) {
							lit.add(entry);
							// Steps back so the new entry is next again; a following entry with
							// the same order is then inserted in front of it.
							lit.previous();
							cursor++;
							added = true;
							break;
						}
						// The iterator never moves backward, so an entry whose order is already
						// behind it cannot be placed here.
						if(nextIndex >= entry.order){
							throw new IllegalStateException();
						}
						lit.next();
					}
					if(!added){
						lit.add(entry);
						cursor++;
					}
				}
			} catch (IllegalStateException e) {
				Logger.log(TAG, e);
				// cursor counts placed entries, so the entry that failed and all after it are
				// appended in sorted order.
				for (int i = cursor; i < additional.size(); i++) {
					order.add(additional.get(i));
				}
			}
		}

		private int indexOf(List<CardEntry> entries, CardEntry card) {
			int listSize = entries.size();
			for (int i = 0; i < listSize; i++) {
				// Identity match, so the exact CardEntry held by a plan is found; -1 when that ad
				// was not loaded.
				if (entries.get(i) == card) {
					return i;
				}
			}
			return -1;
		}

		@Override
		protected void onPostExecute(Map<CardEntry, BaseCard> result) {
			// The listener receives this same list object on every load.
			cards.clear();
			List<CardEntry> order = sortCards(result);

			Collections.sort(sequence);

			for (CardEntry entry : order) {
				cards.add(result.get(entry));
			}

			if(cards.isEmpty()){
				StatsReportHelper.reportKeyValue("eclc",
						page.getLabel());
			}else{
				final int cardSize = cards.size();
				final int planCount = sequence.size();
				final BaseCard lastCard = cards.get(cardSize - 1);
				for(int i = 0;i < planCount;i++){
					PlannedCard plan = sequence.get(i);
					// Each plan is tied to a card: the ad's own slot if loaded, else the card at
					// its configured order, else the last card. Example: 3 cards and a blocked ad
					// at order 5 attach to the third card.
					int index = indexOf(order, plan.card);
					if(index < 0){
						index = plan.card.order;
					}
					BaseCard targetCard = null;
					if(index >= cardSize){
						targetCard = lastCard;
					}else{
						targetCard = cards.get(index);
					}
					// A card that already has a wrapper collects further plans on it instead of
					// being wrapped again.
					PageObserver old = targetCard.getListener();
					if(old instanceof AdCardReportWrapper){
						((AdCardReportWrapper)old).addSequence(plan);
					}else{
						AdCardReportWrapper wrapper = new AdCardReportWrapper(targetCard, parsed);
						targetCard.setListener(wrapper);
						wrapper.addSequence(plan);
					}
				}
			}

			if (listener != null) {
				listener.onCardsReady(cards);
			}
		}

		@Override
		protected Map<CardEntry, BaseCard> doInBackground(Void... params) {
			final HashMap<CardEntry, BaseCard> map = new HashMap<CardEntry, BaseCard>();

			collectCards(CardDataHelper.this.fromServer ? new ResultCallback() {
				@Override
				void onCardLoaded(CardEntry entry, BaseCard card, boolean canShow) {
					if (canShow) {
						map.put(entry, card);
					}
				}
			} : new ResultCallback() {
				@Override
				void onCardLoaded(CardEntry entry, BaseCard card, boolean canShow) {
					if (canShow) {
						map.put(entry, card);
					}
				}
			}, map);

			return map;
		}

		@SuppressWarnings("unchecked")
		private void collectCards(ResultCallback callback, Map<CardEntry, BaseCard> map) {
			for (Map.Entry<CardEntry, BaseCard> entry : cardMap.entrySet()) {
				try {
					// Spaces cards sleepMs apart (50 ms by default) so progress updates are paced;
					// an interrupt is only logged.
					Thread.sleep(sleepMs);
				} catch (InterruptedException e) {
					Logger.log(TAG, e);
				}
				final CardEntry k = entry.getKey();
				final BaseCard v = entry.getValue();
				// Only titled cards publish progress, so total can exceed the number of updates.
				if(listener != null && !TextUtils.isEmpty(v.getTitle())){
					this.publishProgress(v);
				}
				boolean canShow = v.canShow(page);
				if (callback != null) {
					callback.onCardLoaded(k, v, canShow);
				}
			}

			List<CardEntry> cardList = new ArrayList<CardEntry>();
			// Insert cards are created fresh on each load; unknown keys give null and are dropped.
			CardPlanner.addOtherCards(page, cardList);
			for (CardEntry entry : cardList) {
				final BaseCard card = createCard(page, entry, activity);
				if (card != null && card.canShow(page)) {
					map.put(entry, card);
				}
			}

			// Only plans with STATUS_NORMAL get an ad card; the rest stay in sequence for the
			// wrappers in onPostExecute.
			parsed = CardPlanner.buildAdPlan(page, sequence);
			
			for (PlannedCard plan : sequence) {
				if(plan.status == CardPlanner.PlannedCard.STATUS_NORMAL){
					final BaseCard card = createCard(page, plan.card, activity);
					if (card != null && card.canShow(page)) {
						map.put(plan.card, card);
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			index = 0;
			cards.clear();
			total = getCount();

			if (listener != null) {
				listener.onLoadStart();
			}
		}

		@SuppressWarnings("unchecked")
		private List<CardEntry> sortCards(Map<CardEntry, BaseCard> loadedCards) {
			List<CardEntry> funcList = new ArrayList<CardEntry>();
			List<CardEntry> insertAdList = new ArrayList<CardEntry>();
			for (CardEntry entry : loadedCards.keySet()) {
				// Func entries form the base list; ad and insert entries are merged into it by
				// their order values.
				if (entry.type.equals(CardEntry.CardType.FUNC)) {
					funcList.add(entry);
				} else {
					insertAdList.add(entry);
				}
			}

			Collections.sort(funcList);
			Collections.sort(insertAdList);
			mergeOrder(funcList, insertAdList);
			return funcList;
		}

	}

	/**
	 * All three are called from AsyncTask main-thread hooks.
	 */
	public interface CardListener {

		void onCardUpdated(int progress, int total, BaseCard card);

		void onCardsReady(List<BaseCard> sortedCards);

		void onLoadStart();

	}

	private static final String TAG = "CardDataHelper";
	
	private int total;
	private int sleepMs = 50;
	/**
	 * Func cards built once in the constructor and reused by every load; removeCard takes entries
	 * out.
	 */
	private final HashMap<CardEntry, BaseCard> cardMap = new HashMap<CardEntry, BaseCard>();
	private List<BaseCard> cards = new ArrayList<BaseCard>();

	private final boolean fromServer;
	/**
	 * Number of func entries that produced a card; fixed after construction and used as the
	 * progress total.
	 */
	private final int count;
	private CardListener listener;
	private PageKey page;
	
	private LoadTask loadTask;

	private Activity activity;
	
	public CardDataHelper(PageKey page,Activity activity) {
		this.page = page;
		this.activity = activity;
		List<CardEntry> entryList = new ArrayList<CardEntry>();
		// The list must be empty going in; the returned flag tells whether the func section came
		// from server data.
		fromServer = CardPlanner.addFuncCards(page, entryList);
		int index = 0;
		ListIterator<CardEntry> lit = entryList.listIterator();
		while(lit.hasNext()){
			CardEntry entry = lit.next();
			BaseCard card = createCard(page, entry, activity);
			if(card != null){
				index++;
				cardMap.put(entry, card);
			}else{
				// Entries with a key createCard does not know are dropped.
				lit.remove();
			}
		}
		count = index;
	}

	/**
	 * Maps a key to its card class; any other key returns null, which callers treat as a card to
	 * skip.
	 */
	public static BaseCard createCard(PageKey page, CardEntry entry,Activity activity) {
		BaseCard card = null;
		String key = entry.key;

		if ("rate".equals(key)) {
			card = new RateCard(page);
		} else if ("principle_card".equals(key)) {
			card = new PrincipleCard(page);
		} else if ("danger_card".equals(key)) {
			card = new DangerCard(page);
		} else if ("ad".equals(key)) {
			card = new AdCard(page, entry);
		} else if ("common_card".equals(key)) {
			card = new CommonCard(page);
		} else if ("fun_screen_card".equals(key)) {
			card = new ScreenSaverCard(page);
		} 
		return card;
	}

	public void setSleepMs(int sleepMs) {
		this.sleepMs = sleepMs;
	}

	@SuppressLint("NewApi")
	public void load(CardListener cardListener) {
		this.listener = cardListener;
		
		// AsyncTask does not call onPostExecute for a cancelled task, so only the new task
		// delivers onCardsReady.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		loadTask = new LoadTask();

		// From Honeycomb on, execute() runs tasks one after another; the thread pool lets this
		// load run alongside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			loadTask.execute();
		}
	}

	public int getCount() {
		return count;
	}
	
	public BaseCard removeCard(String key){
		CardEntry entry = null;
		for(CardEntry ent : cardMap.keySet()){
			if(ent.key.equals(key)){
				entry = ent;
				break;
			}
		}
		
		// With no matching key, entry stays null and the call returns null.
		return cardMap.remove(entry);
	}

}
