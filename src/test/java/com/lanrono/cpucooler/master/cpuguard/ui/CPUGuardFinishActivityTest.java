/*
 * Opens CPUGuardFinishActivity under Robolectric with intents built by open, covering three
 * things: the result after apps were closed (status 35), the result when nothing was closed
 * (status 34), and how CardAdapter reuses rows. The main looper is paused, so animations and
 * delayed steps run only when idle advances its clock by a set time. The @Before executor override
 * removes the background thread from card loading, which leaves the looper as the only thing to
 * step. Each intent carries the status, a closed-apps count of 3 and an "fr" extra.
 */
package com.lanrono.cpucooler.master.cpuguard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.NativeExpressAdView;
import com.lanrono.cpucooler.master.CoolerMasterApp;
import com.lanrono.cpucooler.master.MainActivity;
import com.lanrono.cpucooler.master.R;
import com.lanrono.cpucooler.master.card.PageKey;
import com.lanrono.cpucooler.master.card.SequenceConfig;
import com.lanrono.cpucooler.master.card.items.BaseCard;
import com.lanrono.cpucooler.master.card.items.RateCard;
import com.lanrono.cpucooler.master.card.ui.CardAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CPUGuardFinishActivityTest {

    @Before
    public void loadCardsInline() {
        // The card load runs on the calling thread; its result still arrives through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * setup() takes the activity through create, start and resume, so the page is laid out when it
     * is returned.
     */
    private static CPUGuardFinishActivity open(int status) {
        Intent intent = new Intent(CoolerMasterApp.instance, CPUGuardFinishActivity.class)
                .putExtra("cpu_guard_temp_status", status)
                .putExtra("cpu_guard_kill_apps_cnt", 3)
                .putExtra("fr", "fm");
        return Robolectric.buildActivity(CPUGuardFinishActivity.class, intent).setup().get();
    }

    /**
     * Advances the paused main looper's clock by ms and runs every message that falls due within
     * that span.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void coolDownShowsClosedAppsThenRateRowOpensStoreAndBackGoesHome() {
        // The summary text is built from the kill-count extra, so a count of 3 gives "Apps closed:
        // 3", and status 35 shows the cool-down view.
        CPUGuardFinishActivity activity = open(35);
        assertEquals("Apps closed: 3",
                ((TextView) activity.findViewById(R.id.optimize_summary_text)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cool_down_view).getVisibility());

        // After 5 s of looper time the result cards are shown. Since cards loaded, the list has
        // more than one row and the no-content exit button stays gone.
        idle(5000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.result_card_layout).getVisibility());
        ListView list = (ListView) activity.findViewById(R.id.card_list_view);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertTrue(list.getAdapter().getCount() > 1);
        assertEquals(View.GONE, activity.findViewById(R.id.cpu_guard_no_content_btn).getVisibility());

        View rate = activity.findViewById(R.id.rate_card_button);
        assertNotNull(rate);
        rate.performClick();
        // getNextStartedActivity removes and returns the latest started intent. Tapping the rate
        // row is expected to start an ACTION_VIEW intent for the store details page of the app's
        // own package.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(),
                store.getDataString());

        // Back starts MainActivity and finishes this page.
        activity.onBackPressed();
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recycledRowGoesBackOnlyToItsOwnPosition() {
        CPUGuardFinishActivity activity = open(35);
        List<BaseCard> cards = new ArrayList<BaseCard>();
        for (int i = 0; i < 3; i++) {
            cards.add(new RateCard(PageKey.CPU_TEMP));
        }
        // Every card here is a RateCard, yet the rows differ by position. The checks below show
        // that a recycled view is reused only for the position it was built for.
        CardAdapter adapter = new CardAdapter(activity, cards, PageKey.CPU_TEMP);
        ListView list = (ListView) activity.findViewById(R.id.card_list_view);
        // The view for position 2 is built fresh. Offering it as convertView for position 0 must
        // still produce a rate row with its button.
        View blank = adapter.getView(2, null, list);
        View rate = adapter.getView(0, blank, list);
        assertNotNull(rate.findViewById(R.id.rate_card_button));
        // Position 1 produces a NativeExpressAdView even when a rate row is offered, while
        // offering that same rate row back to position 0 returns the identical view.
        assertTrue(adapter.getView(1, rate, list) instanceof NativeExpressAdView);
        assertSame(rate, adapter.getView(0, rate, list));
    }

    @Test
    public void nothingClosedPlaysPerfectAnimationAndExitButtonWhenNoCardLoads() {
        // A delivered sequence whose only function card is unknown: no card loads.
        SequenceConfig.getInstance().parse("{\"total_limit\":5,\"result_page\":[{\"page_key\":\"ct\","
                + "\"cards\":{\"func\":{\"start_time\":0,\"end_time\":4102444800000,"
                + "\"detail\":[{\"seq\":0,\"key\":\"unknown\"}]}}}]}");
        // Status 34 switches the summary to the no-closed-apps reminder string instead of a count.
        CPUGuardFinishActivity activity = open(34);
        assertEquals(activity.getString(R.string.cpu_no_close_app_remind_txt),
                ((TextView) activity.findViewById(R.id.optimize_summary_text)).getText().toString());

        // 400 ms of looper time is enough for the perfect view to show.
        idle(400);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cpu_perfect_view).getVisibility());
        // Another 2000 ms later, no card has loaded. The exit button is shown and the card area is
        // invisible (not gone), and clicking exit finishes the page.
        idle(2000);
        View exit = activity.findViewById(R.id.cpu_guard_no_content_btn);
        assertEquals(View.VISIBLE, exit.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.result_card_layout).getVisibility());
        exit.performClick();
        assertTrue(activity.isFinishing());
    }
}
