/*
 * Shows the result screen after a CPU guard run: an animation chosen by the status code in the
 * intent, followed by cards loaded in the background, or an exit button when there are none. Each
 * animation ends by sending message 16 after 500 ms. The handler waits in 500 ms steps while the
 * card loader is scanning, then swaps the animation for the card layout. The cardsShown flag gates
 * the adapter's lifecycle calls and the page reports, and banner and interstitial ads start
 * loading in onCreate.
 */
package com.lanrono.cpucooler.master.cpuguard.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanrono.cpucooler.master.CoolerMasterApp;
import com.lanrono.cpucooler.master.Logger;
import com.lanrono.cpucooler.master.MainActivity;
import com.lanrono.cpucooler.master.R;
import com.lanrono.cpucooler.master.StatsReportHelper;
import com.lanrono.cpucooler.master.card.CardDataHelper;
import com.lanrono.cpucooler.master.card.PageKey;
import com.lanrono.cpucooler.master.card.RateRecommendOverlay;
import com.lanrono.cpucooler.master.card.items.BaseCard;
import com.lanrono.cpucooler.master.card.items.RateCard;
import com.lanrono.cpucooler.master.card.ui.CardAdapter;
import com.lanrono.cpucooler.master.card.ui.ResultCardLayout;
import com.lanrono.cpucooler.master.setting.SettingMenuView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CPUGuardFinishActivity extends DXReportMainActivity {

    private ResultCardLayout resultCardLayout;
    private CardAdapter cardAdapter;
    private MainTitle titleBar;
    private SettingMenuView settingMenu;
    private CoolDownView coolDownView;
    private CPUPerfectView perfectView;
    private TextView summaryText;
    private CardDataHelper cardLoader;
    private List<BaseCard> cards;
    // status code 32..35 from the intent; selects the summary text and the animation
    private int tempStatus;
    private View noContentButton;
    /**
     * Set in onPause and cleared in onResume; the card setup reports the page only while not
     * paused.
     */
    private boolean paused;
    /**
     * Set whenever the result page is reported; stay time is measured from it.
     */
    private long resumeTime;
    /**
     * Start point of the card load time that onCardsReady reports.
     */
    private long scanStartTime;
    /**
     * A value of 1 is reported as the notification source; any other value as another source.
     */
    private int finishFrom;

    /**
     * Created without a Looper argument, so it runs messages on the thread that builds the
     * activity.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 16:
                    // While onLoadStart has run and onCardsReady has not, the check is retried
                    // later; if the loader has not started yet, cards is still null and the exit
                    // button is shown.
                    if (!scanning.get()) {
                        if (cards != null && cards.size() > 0) {
                            cardAdapter = new CardAdapter(CPUGuardFinishActivity.this,
                                    cards,
                                    PageKey.CPU_TEMP);
                            cardAdapter.setListener(new CardAdapter.CardActionListener() {
                                @Override
                                public void onCardRemoved(BaseCard card) {
                                    if (card == null) {
                                        return;
                                    }

                                    if (card instanceof RateCard) {
                                        final RateCard rateCard = (RateCard) card;
                                        if (!rateCard.isHandAnimationPlayed()) {
                                            // When a rate card is removed before its hand animation
                                            // has played, the animation plays after 1300 ms.
                                            resultCardLayout.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    rateCard.playHandAnimation();
                                                }
                                            }, 1300);
                                        }
                                    }
                                }
                            });

                            // Stops the cool-down view in the status 34 path too, where only the
                            // perfect view was shown.
                            coolDownView.stopCooling();

                            perfectView.setVisibility(View.GONE);
                            resultCardLayout.setVisibility(View.VISIBLE);

                            // The cards are set once the layout's exit animation starts, posted to
                            // run after the current frame.
                            resultCardLayout.playExitAnimation(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    resultCardLayout.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The last argument is true only for statuses 32 and
                                            // 35.
                                            resultCardLayout.setCards(
                                                    cardAdapter, null,
                                                    (tempStatus == 32
                                                            || tempStatus == 35));
                                            // Only set here; after this the lifecycle methods
                                            // expect cardAdapter to be non-null.
                                            cardsShown = true;
                                            if (!paused) {
                                                reportResultPage();
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            showExitButton();
                        }
                    } else {
                        // Re-sends itself every 500 ms with no limit until onCardsReady clears
                        // scanning.
                        sendEmptyMessageDelayed(16, 500);
                    }

                    break;
            }
        }
    };
    private boolean cardsShown = false;

    /**
     * Set by onLoadStart and cleared by onCardsReady; read by the handler to decide whether to
     * wait.
     */
    private AtomicBoolean scanning = new AtomicBoolean(false);
    /**
     * Defaults to normal when the intent has no such extra.
     */
    private boolean normalState = true;

    /**
     * The interstitial is shown as soon as it loads, whatever the screen shows then.
     */
    public void loadInterstitialAds(){
        final InterstitialAd interstitialAd=new InterstitialAd(this);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                interstitialAd.show();
            }
        });
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }


    /**
     * Opens the store listing built from this app's own package name in whatever app handles
     * ACTION_VIEW.
     */
    public void onClickRate(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cpu_guard_finish_layout);

        Intent intent = getIntent();
        // Without an intent tempStatus stays 0, which matches no animation case, so message 16 is
        // never sent.
        if (intent != null) {
            tempStatus = intent.getIntExtra("cpu_guard_temp_status", 32);
            finishFrom = intent.getIntExtra("finish_activity_from", 0);
            normalState = intent.getBooleanExtra("cpu_guard_is_normal", true);
        }

        // Taken before initViews so the reported load time includes view setup.
        scanStartTime = SystemClock.elapsedRealtime();
        // initViews reads tempStatus and normalState, so the extras must be read first.
        initViews();

        cardLoader =
                new CardDataHelper(PageKey.CPU_TEMP,
                        this);
        cardLoader.setSleepMs(0);
        cardLoader.load(new CardDataHelper.CardListener() {
            @Override
            public void onLoadStart() {
                scanning.set(true);
                Logger.debug("CPUGuardFinishActivity", "--scan facade start");
                // Statuses 33 and 34 drop the rate card from this page.
                if (tempStatus == 33 ||
                        tempStatus == 34) {
                    cardLoader.removeCard("rate");
                }
            }

            @Override
            public void onCardsReady(List<BaseCard> cards) {
                StatsReportHelper.reportTimedValue("rcgbctk", SystemClock.elapsedRealtime() - scanStartTime);
                Logger.debug("CPUGuardFinishActivity", "--scan facade end");
                // The cards are stored before scanning is cleared, so the handler never sees the
                // flag off with the list missing.
                CPUGuardFinishActivity.this.cards = cards;
                scanning.set(false);
            }

            @Override
            public void onCardUpdated(int index, int total, BaseCard card) {
                Logger.debug("CPUGuardFinishActivity", "--scan facade name = "+card.getTitle());
            }
        });
        AdView adView = (AdView) findViewById(R.id.bannerAds);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        loadInterstitialAds();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Redraws the cards whenever the window regains focus.
        if (hasFocus) {
            if (cardAdapter != null) {
                cardAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending message 16 so the card swap cannot run after destroy; runnables posted
        // to views are not removed here.
        handler.removeCallbacksAndMessages(null);
        if (cardsShown) {
            if (cardAdapter == null) {
                throw new RuntimeException("There must be bugs");
            }
            // Cards are paused before their results are logged.
            cardAdapter.pauseCards();
        }
        resultCardLayout.logCardResult(PageKey.CPU_TEMP);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open settings menu and does nothing else.
        if (settingMenu.getVisibility() == View.VISIBLE) {
            settingMenu.setVisibility(View.GONE);
            return;
        }

        // return to MainActivity
        Intent intent = getIntent();
        // When the extra "fr" is "fm", MainActivity is started before this screen finishes.
        if (intent != null && "fm".equals(intent.getStringExtra("fr"))) {
            startActivity(new Intent(this, MainActivity.class));
        }

        finish();
    }

    private void showExitButton() {
        noContentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        noContentButton.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        noContentButton.startAnimation(anim);
    }

    /**
     * Sets up the title bar, the summary and title text for each status, then starts the status
     * animation and the background gradient. Statuses 33 and 34 also replace the title and hide
     * the point, and any other status keeps the default title and summary.
     */
    private void initViews() {
        // init title bar
        boolean showPoint = true;
        titleBar = (MainTitle) findViewById(R.id.main_title);
        titleBar.setLeftButtonIcon(R.drawable.ic_title_back);
        titleBar.setLeftButtonOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleBar.setTitleText(R.string.app_name);
        titleBar.setRightButtonIcon(R.drawable.title_bar_button_info);
        titleBar.setRightButtonOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingMenu();
            }
        });

        // init setting menu
        settingMenu = (SettingMenuView) findViewById(R.id.setting_menu);

        summaryText = (TextView) findViewById(R.id.optimize_summary_text);

        String titleText = getString(R.string.cooler_temp_down_title);
        if (tempStatus == 32) {
            summaryText.setText(getString(R.string.cpu_haved_close_app_remind_txt));
        } else if (tempStatus == 33) {
            titleText = getString(R.string.cpu_guard_temp_lowing);
            summaryText.setText(getString(R.string.cpu_guard_temp_lowing));
            showPoint = false;
        } else if (tempStatus == 34) {
            summaryText.setText(getString(R.string.cpu_no_close_app_remind_txt));
            titleText = getString(R.string.cpu_no_close_app_remind_txt);
            showPoint = false;
        } else if (tempStatus == 35) {
            final Intent intent = getIntent();

            // Status 35 formats the count of closed apps from the intent, 0 when absent.
            summaryText.setText(intent != null
                    ? getString(R.string.cooler_temp_down,
                    intent.getIntExtra("cpu_guard_kill_apps_cnt", 0))
                    : getString(R.string.cpu_haved_close_app_remind_txt));
        }

        // init card layout
        resultCardLayout = (ResultCardLayout) findViewById(R.id.result_card_layout);
        resultCardLayout.setEntranceType(PageKey.CPU_TEMP);
        resultCardLayout.setTitle(titleText, showPoint);
        coolDownView = (CoolDownView) findViewById(R.id.cool_down_view);
        perfectView = (CPUPerfectView) findViewById(R.id.cpu_perfect_view);
        noContentButton = findViewById(R.id.cpu_guard_no_content_btn);

        // Status 34 plays the perfect animation and 32, 33 and 35 the cool-down; any other value
        // starts nothing, so no cards ever appear.
        switch (tempStatus) {
            case 32:
                startCoolDown();
                break;
            case 33:
                startCoolDown();
                break;
            case 34:
                startPerfectAnimation();
                break;
            case 35:
                startCoolDown();
                break;
        }

        final GradientView gradientView = (GradientView) findViewById(R.id.gradient_view);
        // An abnormal state starts red and fades to blue; a normal one starts blue and fades to
        // green.
        gradientView.setColorType(normalState ? GradientView.ColorType.BLUE : GradientView.ColorType.RED);
        if (!normalState) {
            gradientView.animateToColor(GradientView.ColorType.BLUE);
        } else {
            gradientView.animateToColor(GradientView.ColorType.GREEN);
        }

    }

    private void startPerfectAnimation() {
        // Starts after 150 ms; the view becomes visible when the animation starts and message 16
        // is sent when it ends.
        perfectView.postDelayed(new Runnable() {
            @Override
            public void run() {
                perfectView.playAnimation(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        perfectView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        handler.sendEmptyMessageDelayed(16, 500);
                    }
                });
            }
        }, 150);
    }

    private void startCoolDown() {
        coolDownView.setVisibility(View.VISIBLE);

        coolDownView.startCooling(new CoolDownView.CoolDownListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd() {
                // Same 500 ms hand-off to the handler as the perfect animation.
                handler.sendEmptyMessageDelayed(16, 500);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before reporting so a page shown while paused is reported on return.
        paused = false;
        if (cardsShown) {
            if (cardAdapter == null) {
                throw new RuntimeException("There must be bugs");
            }
            // Dismissed cards are removed before the rest resume.
            cardAdapter.removeDismissed();
            cardAdapter.resumeCards();
        }
        // Does nothing until cardsShown is set; the first report after the cards appear comes from
        // the card setup instead.
        reportResultPage();
        RateRecommendOverlay.getInstance().dismiss();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Set before reporting stay time, so a card setup that runs later skips its report.
        paused = true;
        if (cardsShown) {
            if (cardAdapter == null) {
                throw new RuntimeException("There must be bugs");
            }
            cardAdapter.pauseCards();
        }
        reportStayTime();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results reach the adapter only after the cards are shown; earlier ones are dropped.
        if (cardsShown && cardAdapter != null) {
            cardAdapter.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the source is updated; the status and state from the first intent stay.
        finishFrom = intent.getIntExtra("finish_activity_from", 0);
    }

    private void showSettingMenu() {
        settingMenu.setVisibility(View.VISIBLE);
        StatsReportHelper.reportNumber("setc", "smsh", 1);
        FirebaseAnalytics.getInstance(this).logEvent("overflow", null);
    }

    /**
     * Reports the page show and the Firebase events once cards are shown. content_type counts as
     * notification only when finishFrom is 1, and item_category counts as protecting only for
     * status 33.
     */
    private void reportResultPage() {
        if (cardsShown) {
            resumeTime = System.currentTimeMillis();
            StatsReportHelper.reportPageShow(this, PageKey.CPU_TEMP.getLabel());
            StatsReportHelper.reportCardScreen(
                    PageKey.CPU_TEMP.getLabel(), finishFrom);

            Bundle params = new Bundle();
            params.putString("content_type", finishFrom ==
                    1 ? "source_notification" : "source_other");
            params.putString("item_category", tempStatus == 33 ? "state_protecting" : "state_unprotecting");
            params.putString("item_name", normalState ? "result_page_normal" : "result_page_abnormal");
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(CoolerMasterApp.instance);
            firebaseAnalytics.logEvent("result_page", params);
            firebaseAnalytics.logEvent(finishFrom ==
                    1 ? "result_page_notify" : "result_page_icon", null);
            firebaseAnalytics.logEvent(tempStatus == 33 ? "result_page_protecting" : "result_page_unprotecting", null);
            firebaseAnalytics.logEvent(normalState ? "result_page_normal" : "result_page_abnormal", null);
        }
    }

    private void reportStayTime() {
        if (cardsShown) {
            // Time since the last reported show; reportResultPage sets resumeTime under the same
            // cardsShown gate.
            long stayTime = System.currentTimeMillis() - resumeTime;
            StatsReportHelper.reportPageDismiss(PageKey.CPU_TEMP.getLabel(), stayTime);
        }
    }
}
