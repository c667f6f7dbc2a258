/*
 * Feeds a list of BaseCard items to a ListView. Each CardType gets a view-type id from its
 * ordinal. Each ad card present at construction gets its own id above those, so the list never
 * recycles one ad card's view for another. getView builds rows by position only: the rate layout
 * at 0, a 320x320 native express ad at 1, and empty views after that. Cards queued through
 * addPendingRemoval are removed together in one posted main-thread pass, while removeDismissed,
 * pauseCards and resumeCards walk the backing list directly.
 */
package com.lanrono.cpucooler.master.card.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.lanrono.cpucooler.master.R;
import com.lanrono.cpucooler.master.card.PageKey;
import com.lanrono.cpucooler.master.card.items.BaseCard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class CardAdapter extends ArrayAdapter<BaseCard> {

    private final Activity activity;
    private final List<BaseCard> cards;

    /**
     * Filled only in the constructor, so an ad card added to the list afterwards has no id here.
     */
    private final HashMap<BaseCard, Integer> viewTypeIds = new HashMap<BaseCard, Integer>();

    // 入口类型
    private final PageKey entranceType;

    public CardAdapter(Activity context, List<BaseCard> cards, PageKey entranceType) {
        super(context, 0, cards);
        this.cards = cards;
        activity = context;

        // 每张广告卡片分配独立的 view type，编号从 CardType 之后开始
        int typeID = CardType.values().length;
        // With the eight CardType values and two ad cards, the ads get ids 8 and 9 and
        // getViewTypeCount returns 10.
        for (int i = 0; i < this.cards.size(); i++) {
            BaseCard card = this.cards.get(i);
            if (card.getType() == CardType.AD) {
                viewTypeIds.put(card, typeID);
                typeID++;
            }
        }
        this.entranceType = entranceType;
    }

    // 外部监听卡片删除
    private CardActionListener listener;

    public void setListener(CardActionListener listener) {
        this.listener = listener;
    }

    private PendingRemoval pendingRemoval;

    private void addPendingRemoval(BaseCard card) {
        if (pendingRemoval == null) {
            pendingRemoval = new PendingRemoval();
        }
        pendingRemoval.add(card);
    }

    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public int getItemViewType(int position) {
        BaseCard card = getItem(position);
        // Ordinals run from 0 to 7, below the first ad id, so the two ranges never overlap;
        // ListView needs every value returned here to be under getViewTypeCount.
        return card.getType() == CardType.AD ? viewTypeIds.get(card) : getItem(position).getType().ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return CardType.values().length + viewTypeIds.size();
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final View view;

        // Position 0 is the rate layout, 1 is a 320x320 native ad, and anything past 1 is an empty
        // View. convertView is reused only for 0 and 1, and only when it was made for that position.
        if (position > 1) {
            view = new View(activity);
        } else if (convertView == null || !Integer.valueOf(position).equals(convertView.getTag())) {
            // A fresh view is built when nothing was passed for reuse or the passed view's tag
            // names the other position.
            if (position == 0) {
                LayoutInflater inflater = LayoutInflater.from(activity);
                view = inflater.inflate(R.layout.card_item_rate_layout, null);
            } else {
                NativeExpressAdView adView = new NativeExpressAdView(activity);
                AdSize adSize = new AdSize(320, 320);
                adView.setAdSize(adSize);
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                AdRequest adRequest = new AdRequest.Builder().build();
                // Loading starts at once, so each rebuild of position 1 issues a new ad request.
                adView.loadAd(adRequest);

                view = adView;
            }
            view.setTag(position);
        } else {
            view = convertView;
        }

        return view;
    }

    /**
     * Batches removals: any number of add calls before the posted run fires end in one removeAll
     * and one notifyDataSetChanged on the main looper.
     */
    private class PendingRemoval implements Runnable {
        private final HashSet<BaseCard> pendingCards = new HashSet<>();
        private final Handler handler = new Handler(Looper.getMainLooper());

        void add(BaseCard card) {
            pendingCards.add(card);
            // Removing before posting keeps at most one copy of this task queued.
            handler.removeCallbacks(this);
            handler.post(this);
        }

        @Override
        public void run() {
            handler.removeCallbacks(this);
            cards.removeAll(pendingCards);
            pendingCards.clear();
            // The next addPendingRemoval then starts a new batch with its own handler.
            pendingRemoval = null;
            notifyDataSetChanged();
        }
    }

    /**
     * 移除成功卡片
     */
    public final void removeDismissed() {
        // Cards are collected first and removed after the loop, since removing during a for-each
        // loop throws ConcurrentModificationException on fail-fast lists such as ArrayList.
        ArrayList<BaseCard> quitCards = new ArrayList<>();
        for (BaseCard card : cards) {
            if (card.shouldRemove()) {
                quitCards.add(card);
            } else {
                // Kept cards are refreshed in the same pass, before the single
                // notifyDataSetChanged.
                card.refresh();
            }
        }

        cards.removeAll(quitCards);
        notifyDataSetChanged();
    }

    /**
     * 卡片停止
     */
    public final void pauseCards() {
        for (BaseCard card : cards) {
            card.onPause();
        }
    }

    /**
     * 卡片开始
     */
    public final void resumeCards() {
        for (BaseCard card : cards) {
            card.onResume();
        }
    }

    public interface CardActionListener {
        void onCardRemoved(BaseCard card);
    }
}
