/*
 * Tests the card rules of the CPU temperature page. It covers how SequenceConfig parses a
 * delivered JSON sequence (time window, total and per-page limits, fallback to defaults) and how
 * CardPlanner gives each planned ad a status code for what held it back. It also covers how
 * AdCountLimiter counts shown ads per page and in total over a day, and how CardDataHelper orders
 * loaded cards with inserts merged in. Each test builds its input with sequence and reads results
 * back through entries, adStatuses or the load callback.
 */
package com.lanrono.cpucooler.master.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.lanrono.cpucooler.master.CoolerMasterApp;
import com.lanrono.cpucooler.master.card.CardPlanner.PlannedCard;
import com.lanrono.cpucooler.master.card.SequenceConfig.SectionType;
import com.lanrono.cpucooler.master.card.items.BaseCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CardRulesTest {

    /** A time window that is open now (until 2100). */
    private static final String OPEN = "\"start_time\":0,\"end_time\":4102444800000";

    /**
     * Wraps the card sections in a single result page with key "ct", which the tests read back as
     * PageKey.CPU_TEMP. The cards text is spliced in raw, so it must be a valid JSON member list
     * or empty. For example, sequence(4, "") gives a page whose cards object is empty.
     */
    private static String sequence(int totalLimit, String cards) {
        return "{\"total_limit\":" + totalLimit + ",\"result_page\":[{\"page_key\":\"ct\",\"cards\":{"
                + cards + "}}]}";
    }

    /**
     * Renders each entry as order:key, with ":noimg" appended when hasImage is false, so one list
     * compare checks order, key and image flag together. For example, an ad at seq 3 with img
     * false reads "3:ad:noimg".
     */
    private static List<String> entries(SectionType section) {
        List<String> list = new ArrayList<>();
        for (CardEntry entry : SequenceConfig.getInstance().getSequenceMap()
                .get(PageKey.CPU_TEMP).get(section)) {
            list.add(entry.order + ":" + entry.key + (entry.hasImage ? "" : ":noimg"));
        }
        return list;
    }

    /**
     * Asks CardPlanner for the page's ad plan and keeps only each planned card's status, in plan
     * order; in these tests that is one status per ad entry of the section.
     */
    private static List<Integer> adStatuses() {
        List<PlannedCard> plan = new ArrayList<>();
        CardPlanner.buildAdPlan(PageKey.CPU_TEMP, plan);
        List<Integer> statuses = new ArrayList<>();
        for (PlannedCard card : plan) {
            statuses.add(card.status);
        }
        return statuses;
    }

    @Test
    public void sequenceParseHonoursTimeWindowAndLimitsAndFallsBackToDefaults() {
        SequenceConfig config = SequenceConfig.getInstance();
        List<String> defaults = Arrays.asList("0:common_card", "1:fun_screen_card", "2:rate",
                "3:principle_card", "4:danger_card");
        // Before any parse, the singleton already holds these five defaults in this order.
        assertEquals(defaults, entries(SectionType.func));

        // Inside the window the delivered cards replace the defaults; a negative seq is skipped.
        config.parse(sequence(4, "\"func\":{" + OPEN + ",\"detail\":[{\"seq\":0,\"key\":\"rate\"},"
                + "{\"seq\":-1,\"key\":\"danger_card\"}]},"
                + "\"ad\":{\"page_limit\":2,\"detail\":[{\"seq\":3,\"img\":false},{\"seq\":5}]}"));
        assertTrue(config.isParsed());
        assertTrue(config.isFromServer());
        assertEquals(Arrays.asList("0:rate"), entries(SectionType.func));
        // An ad entry without "img" counts as having an image.
        assertEquals(Arrays.asList("3:ad:noimg", "5:ad"), entries(SectionType.ad));
        // total_limit feeds PageKey.TOTAL, while the ad section's page_limit feeds the page's own
        // limit.
        assertEquals(4, (int) config.getLimits().get(PageKey.TOTAL));
        assertEquals(2, (int) config.getLimits().get(PageKey.CPU_TEMP));

        // Outside the window the defaults apply; without an ad section there is one ad at 0.
        config.parse(sequence(4, "\"func\":{\"start_time\":1,\"end_time\":2,\"detail\":[]}"));
        assertTrue(config.isParsed());
        // Parsed but not from the server: the window was closed, so the defaults are in force.
        assertFalse(config.isFromServer());
        assertEquals(defaults, entries(SectionType.func));
        assertEquals(Arrays.asList("0:ad"), entries(SectionType.ad));

        // A page left without function cards gives none.
        config.parse(sequence(4, "\"func\":{" + OPEN + ",\"detail\":[]}"));
        List<CardEntry> func = new ArrayList<>();
        CardPlanner.addFuncCards(PageKey.CPU_TEMP, func);
        // An open window with an empty detail list replaces the defaults with nothing, unlike the
        // closed window above, which keeps them.
        assertTrue(func.isEmpty());

        // A window that ends before it starts, or a negative limit, restores defaults and limits.
        for (String broken : new String[]{
                sequence(4, "\"func\":{\"start_time\":5,\"end_time\":1,\"detail\":[]}"),
                sequence(4, "\"ad\":{\"page_limit\":-1,\"detail\":[]}"),
                sequence(-1, "")}) {
            // A valid parse first moves the ad section and both limits away from their defaults,
            // so the checks below prove the broken parse restored them, not that they never
            // changed.
            config.parse(sequence(4, "\"ad\":{\"page_limit\":2,\"detail\":[{\"seq\":3}]}"));
            config.parse(broken);
            // The broken JSON text is the failure message, so it shows which case failed.
            assertFalse(broken, config.isParsed());
            assertEquals(defaults, entries(SectionType.func));
            assertEquals(Arrays.asList("0:ad"), entries(SectionType.ad));
            // 30 is the default limit, both in total and for the page.
            assertEquals(30, (int) config.getLimits().get(PageKey.TOTAL));
            assertEquals(30, (int) config.getLimits().get(PageKey.CPU_TEMP));
        }
    }

    @Test
    public void adPlanChecksPageLimitThenTotalLimitThenAdsAndNetwork() {
        // Two ad slots with a page limit of 2; only the total limit changes between the parses
        // below.
        String ads = "\"ad\":{\"page_limit\":2,\"detail\":[{\"seq\":0},{\"seq\":2}]}";
        SequenceConfig.getInstance().parse(sequence(3, ads));
        // Room on the page and in total, but the ad stand-in has no ad.
        assertEquals(Arrays.asList(4, 4), adStatuses());
        // With no limit reached, canFillPage gives 0 even though the plan says 4. When a limit is
        // reached it gives the same code as the plan, as the later checks show.
        assertEquals(0, CardAdController.canFillPage(PageKey.CPU_TEMP));

        AdCountLimiter.getInstance().increment(PageKey.CPU_TEMP);
        SequenceConfig.getInstance().parse(sequence(1, ads));
        // One ad counted against a total limit of 1: the total is reached while the page limit of
        // 2 is not, so both slots get 2.
        assertEquals(Arrays.asList(2, 2), adStatuses());
        assertEquals(2, CardAdController.canFillPage(PageKey.CPU_TEMP));

        AdCountLimiter.getInstance().increment(PageKey.CPU_TEMP);
        // A second ad reaches the page limit of 2 as well, and 3 replaces 2, so the page limit is
        // checked before the total.
        assertEquals(Arrays.asList(3, 3), adStatuses());
        assertEquals(3, CardAdController.canFillPage(PageKey.CPU_TEMP));

        shadowOf((ConnectivityManager) CoolerMasterApp.instance
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network both slots get 1 although both limits are still reached.
        assertEquals(Arrays.asList(1, 1), adStatuses());
    }

    @Test
    // Instrumented, so its clock (System.currentTimeMillis) is Robolectric's, which the test moves.
    @Config(instrumentedPackages = "com.lanrono.cpucooler.master.card.AdCountLimiter")
    public void adCountsAddUpToTotalAndResetAfterADay() {
        AdCountLimiter limiter = AdCountLimiter.getInstance();
        assertEquals(0, limiter.getCount(PageKey.CPU_TEMP));
        limiter.increment(PageKey.CPU_TEMP);
        limiter.increment(PageKey.CPU_TEMP);
        // A null page adds to no count, not even TOTAL, as the 2 below shows.
        limiter.increment(null);
        assertEquals(2, limiter.getCount(PageKey.CPU_TEMP));
        // TOTAL is the sum of the per-page increments and is never incremented directly here.
        assertEquals(2, limiter.getCount(PageKey.TOTAL));

        // Counts still stand 23 h after the increments and are back to 0 once 24 h have passed,
        // for the page and for TOTAL alike.
        ShadowSystemClock.advanceBy(Duration.ofHours(23));
        assertEquals(2, limiter.getCount(PageKey.TOTAL));
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        assertEquals(0, limiter.getCount(PageKey.CPU_TEMP));
        assertEquals(0, limiter.getCount(PageKey.TOTAL));
    }

    @Test
    public void loadedCardsKeepTheirOrderWithInsertsSplicedIn() {
        // Runs AsyncTask work at once on the calling thread, so the load is done before the main
        // looper is idled below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SequenceConfig.getInstance().parse(sequence(30, "\"func\":{" + OPEN + ",\"detail\":["
                + "{\"seq\":2,\"key\":\"danger_card\"},{\"seq\":0,\"key\":\"common_card\"},"
                + "{\"seq\":1,\"key\":\"principle_card\"},{\"seq\":3,\"key\":\"unknown\"}]},"
                + "\"other\":{\"insert\":[{\"seq\":9,\"key\":\"principle_card\"},"
                + "{\"seq\":1,\"key\":\"danger_card\"}]}"));
        final List<String> names = new ArrayList<>();
        CardDataHelper helper = new CardDataHelper(PageKey.CPU_TEMP,
                Robolectric.buildActivity(Activity.class).get());
        helper.setSleepMs(0);
        helper.load(new CardDataHelper.CardListener() {
            @Override
            public void onCardUpdated(int progress, int total, BaseCard card) {
            }

            @Override
            public void onCardsReady(List<BaseCard> sortedCards) {
                for (BaseCard card : sortedCards) {
                    // Names are collected in delivered order, so the check covers order as well as
                    // content.
                    names.add(card.getCardName());
                }
            }

            @Override
            public void onLoadStart() {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // The insert at 1 goes before the second function card; the one at 9 goes last.
        assertEquals(Arrays.asList("common_card", "danger_card", "principle_card", "danger_card",
                "principle_card"), names);
        // Counts only the function cards that loaded, 3 of the 4: the unknown key and the two
        // inserts are not included.
        assertEquals(3, helper.getCount());
    }
}
