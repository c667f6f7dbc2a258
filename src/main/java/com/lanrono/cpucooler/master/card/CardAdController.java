/*
 * Decides whether a page may show another ad card, checking the per-page limit and then the
 * overall limit. Limits come from SequenceConfig and counts from AdCountLimiter. All three
 * collaborators are set up lazily on the first check. Only when both limits have room is
 * adManager.b called and STATUS_NORMAL returned.
 */
package com.lanrono.cpucooler.master.card;

import com.shockad.base.AdLoader;
import com.lanrono.cpucooler.master.CoolerMasterApp;
import com.lanrono.cpucooler.master.Logger;
import com.lanrono.cpucooler.master.utils.NativeAdConfig;

import java.util.HashMap;

public class CardAdController {

    /**
     * Volatile because of double-checked locking: countLimiter and counter are written before
     * adManager inside the lock, so a thread that sees adManager non-null also sees them.
     */
    private static volatile AdLoader adManager;
    private static AdCountLimiter countLimiter;
    private static SequenceConfig counter;

    private static void initAds() {
        if (adManager == null) {
            synchronized (CardAdController.class) {
                if (adManager == null) {
                    countLimiter = AdCountLimiter.getInstance();
                    counter = SequenceConfig.getInstance();
                    adManager = CoolerMasterApp.getAdInstance(NativeAdConfig.firstPid);
                }
            }
        }
    }

    public static int canFillPage(PageKey page) {
        initAds();
        HashMap<PageKey, Integer> limits = counter.getLimits();

        // A page with no configured limit counts as 0, so it always ends at the page limit; with
        // limit 3 and count 3 the result is again the page limit.
        Integer limit = limits.get(page);
        limit = limit == null ? 0 : limit;
        int count = countLimiter.getCount(page);
        // Check perPage limit
        if (limit - count <= 0) {
            Logger.log("CardAdController", "refreshAll: Do not fill results_page datas because of page limit");
            return CardPlanner.PlannedCard.STATUS_PAGE_LIMIT;
        }

        /* Check total limit */
        limit = limits.get(PageKey.TOTAL);
        // The total is checked only after the page passes; its count is the sum over all pages,
        // and a missing total limit again counts as 0.
        limit = limit == null ? 0 : limit;
        count = countLimiter.getCount(PageKey.TOTAL);
        if (limit - count <= 0) {
            Logger.log("CardAdController", "refreshAll: Do not fill results_page datas because of total limit");
            return CardPlanner.PlannedCard.STATUS_TOTAL_LIMIT;
        }

        // Reached only when both limits have room.
        adManager.b();
        return CardPlanner.PlannedCard.STATUS_NORMAL;
    }

}
