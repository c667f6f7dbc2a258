/*
 * Runs the result screen: a header with a thermometer and title, a card ListView, a background
 * strip and a slide hint. setCards installs the adapter and, on a posted pass, plays the list
 * entrance. That entrance plays the header entrance, may start a countdown from 30 that ends in a
 * cool-down message, and may show the slide hint. setTitle and setEntranceType are expected before
 * that posted pass runs, because playEntrance skips the header without a title and the hint report
 * reads the entrance type. Vertical drags move the content and background top margins together and
 * scale the header by the drag fraction, and on release the content settles fully up or fully
 * down. List scroll state feeds both the drag interception and the position report in
 * logCardResult.
 */
package com.lanrono.cpucooler.master.card.ui;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrono.cpucooler.master.AppSettings;
import com.lanrono.cpucooler.master.CoolerMasterApp;
import com.lanrono.cpucooler.master.R;
import com.lanrono.cpucooler.master.StatsReportHelper;
import com.lanrono.cpucooler.master.card.PageKey;
import com.lanrono.cpucooler.master.cpuguard.ui.CardAnimHelper;
import com.lanrono.cpucooler.master.cpuguard.ui.ThermometerView;
import com.lanrono.cpucooler.master.utils.ScreenUtils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 结果页卡片
 */
public class ResultCardLayout extends RelativeLayout {

    private Context context;

    /**
     * Background strip whose top margin follows drags between 0 and bgMinMargin, and which
     * playExitAnimation moves down from screen height.
     */
    private View viewBg;

    private ListView listView;
    private View contentView;
    /**
     * Kept from findViews and changed in place by drags and settle animations; each change is
     * pushed back with setLayoutParams.
     */
    private RelativeLayout.LayoutParams contentParams, bgParams;

    private View slideArrow, slideArrowText;  // 上滑箭头与提示文字
    private ThermometerView thermometer;
    private View titleView;
    private View titleContent;              // 头部扩大缩小动画的本体
    private TextView countdownText;           // 倒计时文字
    private AnimatorSet slideTipAnimation;

    /**
     * Horizontal offset in px from which the title and countdown slide in during playEntrance.
     */
    private int slideDistance;

    private PageKey entranceType;       // 卡片入口类型

    private int minMargin = 0;  // 最小margin
    private int maxMargin;      // 最大margin
    private int bgMinMargin;  // viewbg最小margin
    /**
     * Screen height in px, where the exit animation starts the background margin.
     */
    private int maxBgTopMargin;

    public ResultCardLayout(Context context) {
        super(context);
        init(context);
    }

    public ResultCardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ResultCardLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ResultCardLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }


    private void init(Context context) {
        this.context = context;
        // Children are inflated into this layout itself, so findViewById on this view reaches
        // them.
        inflate(context, R.layout.result_card_view, this);
        slideDistance = ScreenUtils.dpToPx(context, 7);
        touchSlop = ScreenUtils.dpToPx(context, 2);
        maxMargin = getResources().getDimensionPixelSize(R.dimen.result_card_header_height);
        // 最大位移
        dragRange = maxMargin - minMargin;
        bgMinMargin = getResources().getDimensionPixelSize(R.dimen.result_card_view_bg_height);
        // dragRange equals maxMargin because minMargin is 0; for example, a 300px header gives a
        // 300px range.
        maxBgTopMargin = ScreenUtils.getScreenHeight(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViews();
    }

    private void findViews() {
        viewBg = findViewById(R.id.view_bg);

        // 卡片
        listView = (ListView) findViewById(R.id.card_list_view);

        // 列表头部留白
        View headerSpacer = new View(context);
        // The spacer takes list position 0, so every card position seen by the scroll listener and
        // the slide-hint check is shifted up by one.
        headerSpacer.setLayoutParams(new AbsListView.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelOffset(R.dimen.cpu_guard_progress_bar_item_margin)));
        listView.addHeaderView(headerSpacer);
        // Read once here; onScroll compares the first row's top against it.
        listPaddingTop = listView.getPaddingTop();

        contentView = findViewById(R.id.list_content);
        contentParams = (LayoutParams) contentView.getLayoutParams();
        bgParams = (LayoutParams) viewBg.getLayoutParams();

        // 底部向上图标
        slideArrow = findViewById(R.id.slide_arrow);

        // 提示
        slideArrowText = findViewById(R.id.slide_arrow_tv);
        // Tapping the hint text only reports an event, tagged with the entrance label, or other
        // when no entrance type is set.
        slideArrowText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONObject obj = new JSONObject();
                String type = entranceType == null ? "other" : entranceType.getLabel();
                try {
                    obj.put("rcbtf", type);
                    StatsReportHelper.reportJson("rcbtc", obj);
                } catch (JSONException ignore) {
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case SCROLL_STATE_IDLE:
                        // 滑动停止时，记录可见卡片的最大位置
                        int lastVisiblePosition = view.getLastVisiblePosition();
                        if (lastVisiblePosition > maxVisiblePosition) {
                            maxVisiblePosition = lastVisiblePosition;
                        }
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // 滚动时打开标识
                if (visibleItemCount < totalItemCount) {
                    // Set whenever onScroll reports fewer visible rows than the adapter holds; it
                    // is never cleared, and logCardResult requires it.
                    hasScrolled = true;
                }

                // 第一项可见时判断列表是否在顶部
                if (firstVisibleItem == 0) {
                    View firstVisibleChild = listView.getChildAt(0);
                    if (firstVisibleChild == null) {
                        atListTop = false;
                    } else {
                        int firstVisibleItemTop = firstVisibleChild.getTop();
                        // The tolerance is touchSlop: with 0 padding and a 4px slop, a top of -3
                        // still counts as at the top, while -4 does not.
                        atListTop = firstVisibleItemTop > listPaddingTop - touchSlop;
                    }
                } else {
                    atListTop = false;
                }
            }
        });
    }

    /**
     * 设置结果卡片列表
     *
     * @param adapter
     */
    public void setCards(CardAdapter adapter, final ResultCardCallback callback,
                         final boolean showHint) {
        listView.setAdapter(adapter);
        // Runs the entrance on a later main-thread pass rather than inside setCards.
        listView.post(new Runnable() {
            @Override
            public void run() {
                if (showHint) {
                    // entranceType must already be set when showHint is true, because this line
                    // has no null fallback.
                    StatsReportHelper.reportNumber("rpssk", entranceType.getLabel(), 1);
                }
                // Drags in onTouchEvent move the content only while the list is visible, so drags
                // before this point change nothing.
                listView.setVisibility(VISIBLE);
                // Callback order: onEntranceStart once at start, onEntranceUpdate on every update,
                // onEntranceEnd once at the end.
                CardAnimHelper.animateListIn(listView, null, new CardAnimHelper.AnimationListener() {
                    @Override
                    public void onAnimationEnd() {
                        if (callback != null) {
                            callback.onEntranceEnd();
                        }

                        maybeShowSlideHint();
                    }

                    @Override
                    public void onAnimationStart() {
                        if (callback != null) {
                            callback.onEntranceStart();
                        }

                        playEntrance();
                    }

                    @Override
                    public void onAnimationUpdate() {
                        if (callback != null) {
                            callback.onEntranceUpdate();
                        }
                    }
                });
            }
        });
    }


    /**
     * ====================================================
     * 开始结果卡片和气温卡片入场动画
     */

    private void playEntrance() {
        // setTitle must have run first; without it the header animation, the countdown and the
        // cisa report are all skipped.
        if (thermometer == null || titleView == null) {
            return;
        }

        ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 1.0F);
        animator.setDuration(300L);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (Float) animation.getAnimatedValue();
                ViewHelper.setScaleX(thermometer, progress);
                ViewHelper.setScaleY(thermometer, progress);
                ViewHelper.setAlpha(thermometer, progress);

                // Slides from slideDistance to 0: at 2x density, 7dp is 14px, so progress 0.5
                // gives 7px.
                int translate = (int) (slideDistance * (1 - progress));
                ViewHelper.setTranslationX(titleView, translate);
                ViewHelper.setAlpha(titleView, progress);
                if (countdownText != null) {
                    ViewHelper.setTranslationX(countdownText, translate);
                    ViewHelper.setAlpha(countdownText, progress);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The countdown starts only after the header has finished appearing.
                if (hasCountdown) {
                    scheduleCountdown();
                }

                StatsReportHelper.reportCardClick(entranceType, "cisa");
            }
        });

        // Log animation being tapped
        titleContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                StatsReportHelper.reportCardClick(entranceType, "cica");
            }
        });

        // setTitle left these INVISIBLE, so they must be shown before the animator runs.
        thermometer.setVisibility(VISIBLE);
        titleView.setVisibility(VISIBLE);
        if (countdownText != null) {
            countdownText.setVisibility(VISIBLE);
        }

        animator.start();
    }


    public void setEntranceType(PageKey type) {
        entranceType = type;
    }

    /**
     * 埋点
     */
    private void logTipShown() {
        // The handle is kept so the first real drag can stop it through stopSlideTipAnimation.
        slideTipAnimation = CardAnimHelper.startTipAnimation(context, slideArrowText);

        JSONObject obj = new JSONObject();
        String type = entranceType == null ? "other" : entranceType.getLabel();
        try {
            obj.put("rcbtf", type);
            StatsReportHelper.reportJson("rcbts", obj);
        } catch (JSONException ignore) {
        }
    }

    private void showSlideHint() {
        CardAnimHelper.startArrowAnimation(context, slideArrow);
    }

    private void maybeShowSlideHint() {
        if (listView != null && listView.getAdapter() != null &&
                listView.getAdapter().getCount() - 1 > listView.getLastVisiblePosition()) {
            // While the first-drag flag is pending, the tip text animation and its report run;
            // once moveContent clears the flag, only the arrow animation runs.
            if (AppSettings.isSlideTipPending()) {
                logTipShown();
            } else {
                showSlideHint();
            }
        }
    }

    /**
     * ===================================================================================
     * 退出动画
     */
    public void playExitAnimation(final AnimatorListenerAdapter listener) {
        ValueAnimator anim = ValueAnimator.ofFloat(1.0F, 0.0F);
        anim.setDuration(300L);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                // The margin falls from screen height toward 0, but setViewBgMarginTop floors it:
                // with a 1920px screen and a 480px minimum, it stops at 480 once value reaches
                // 0.25.
                int margin = (int) (value * maxBgTopMargin);
                setViewBgMarginTop(margin);
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // Only the start is forwarded to the caller, so listener must be non-null and gets
                // no end event.
                listener.onAnimationStart(animation);
            }
        });
        anim.start();
    }

    /**
     * 更新顶部视图高度
     *
     * @param marginTop
     */
    private void setViewBgMarginTop(int marginTop) {
        if (viewBg != null) {
            LayoutParams params = (LayoutParams) viewBg.getLayoutParams();
            // Values below bgMinMargin are raised to it, so this never moves the strip above its
            // resting margin.
            params.topMargin = marginTop < bgMinMargin ? bgMinMargin : marginTop;
            viewBg.setLayoutParams(params);
        }
    }

    /**
     * ===================================================================================
     * 头部视图
     * hasCountdown --- 是否显示倒计时
     * thermometer --- 气温计View
     * thermometer、titleView、countdownText(只用作倒计时卡片)
     */

    private boolean hasCountdown = false;

    public void setTitle(String titleString, boolean showCount) {
        hasCountdown = showCount;

        // Each call inflates and adds one more header layout and repoints thermometer, titleView
        // and titleContent at the newest one.
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.result_card_layout_title_one, null);
        thermometer = (ThermometerView) layout.findViewById(R.id.header_icon_one);
        titleView = layout.findViewById(R.id.header_title_one);
        thermometer.setVisibility(INVISIBLE);
        titleView.setVisibility(INVISIBLE);
        // The thermometer animates only on countdown titles.
        thermometer.setAnimationEnabled(hasCountdown);

        ((TextView) titleView).setText(Html.fromHtml(titleString));

        // 将标题动画加到titleContainer中
        FrameLayout headerContainer = (FrameLayout) findViewById(R.id.title_content_container);
        ViewGroup.LayoutParams titleParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, bgMinMargin);
        headerContainer.addView(layout, titleParams);

        // titleContent 执行扩大和缩小动画
        titleContent = layout.findViewById(R.id.title_content);

        if (hasCountdown) {
            // countdown ui
            countdownText = (TextView) layout.findViewById(R.id.header_number_tv_one);
            // Shows the starting value, 30s, hidden until playEntrance reveals it.
            String text = countdown + "s";
            countdownText.setText(text);
            countdownText.setVisibility(INVISIBLE);
        }
    }

    /**
     * Only ever decremented in this class, never reset.
     */
    private int countdown = 30;     // 倒计时

    /**
     * Each tick decrements and then shows the value: the first tick shows 29s. The tick that shows
     * 1s stops rescheduling and plays the cool-down instead, so there are 29 ticks about a second
     * apart.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            countdown--;
            String text = countdown + "s";
            countdownText.setText(text);

            if (countdown > 1) {
                scheduleCountdown();
            } else {
                showCooldownResult();
            }
        }
    };

    private void scheduleCountdown() {
        // Posted through the app object rather than this view, so the cancel in
        // onDetachedFromWindow is what stops it once the layout leaves the window.
        CoolerMasterApp.instance.postTaskDelayed(countdownTask, 1000L);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops a pending tick so it cannot update countdownText after detach.
        CoolerMasterApp.instance.cancelTask(countdownTask);
    }

    private void showCooldownResult() {
        ValueAnimator anim = ValueAnimator.ofFloat(0.0F, 2.0F);     // Need two bounds to fade out and in
        anim.setDuration(800L);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();

                if (value < 1) {    // First bound - fade out number
                    ViewHelper.setAlpha(countdownText, 1 - value);
                    ViewHelper.setAlpha(titleView, 1 - value);
                } else {
                    // The first frame of the second half hides the number and swaps the title text
                    // without touching alpha. Later frames fade the title back in with value - 1.
                    if (countdownText.getVisibility() == GONE) {
                        ViewHelper.setAlpha(titleView, value - 1);
                    } else {
                        countdownText.setVisibility(GONE);
                        // Math.random() * 3 + 2 lies in [2, 5), so temp is an integer from 20 to
                        // 49, read as tenths of a degree.
                        int temp = (int) ((Math.random() * 3 + 2) * 10);
                        String number;
                        String unit = "";
                        if (AppSettings.isCelsius()) {
                            // Celsius shows temp / 10, for example 23 becomes 2.3.
                            number = Double.toString(temp / 10.0);
                            unit = getContext().getString(R.string.celsius);
                        } else {
                            // Fahrenheit scales the difference by 9/5 and rounds to tenths: 23
                            // becomes 41.4, rounded to 41, shown as 4.1.
                            number = Float.toString(Math.round(temp * 9 / 5f) / 10f);
                            unit = getContext().getString(R.string.fahrenheit);
                        }
                        String s = getResources().getString(R.string.cooler_temp_has_down,
                                number + unit);
                        ((TextView) titleView).setText(Html.fromHtml(s));
                    }
                }
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The thermometer's cool-down plays only after the new text has faded in.
                thermometer.playCoolDownAnimation();
            }
        });
        anim.start();
    }

    private void stopSlideTipAnimation() {
        if (slideTipAnimation != null) {
            slideTipAnimation.cancel();
            slideTipAnimation = null;
        }
    }

    // 滑动到的最大位置
    private int maxVisiblePosition;
    // 是否滑动过
    private boolean hasScrolled;

    public void logCardResult(PageKey key) {
        // Nothing is reported unless the list was ever longer than its visible rows and an idle
        // scroll recorded a position above 0; positions count the header spacer as 0.
        if (maxVisiblePosition > 0 && hasScrolled) {
            StatsReportHelper.reportCardPosition(key, maxVisiblePosition);
        }
    }


    /**
     * ====================================================
     * 上拉下拉动画
     */
    private int lastY, downY;
    private int touchSlop;        // 移动距离
    /**
     * 0 when the content sits at minMargin, 1 at maxMargin; starts at 1.
     */
    private float expandFraction = 1;
    /**
     * A float, so computeProgress divides in floating point.
     */
    private float dragRange;
    private boolean atListTop;    // 列表是否在头部
    /**
     * True only while expandFraction is exactly 0, that is, while the content is at minMargin and
     * the header is scaled to nothing.
     */
    private boolean expanded;

    // ListView的paddingTop
    private int listPaddingTop;

    private VelocityTracker velocityTracker;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int y = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // downY is the reference for the slop check; onTouchEvent keeps its own lastY for
                // incremental deltas.
                downY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                int dy = y - downY;
                // At 2x density touchSlop is 4px, so a 3px move is not yet intercepted.
                if (Math.abs(dy) >= touchSlop) {
                    // expanded 时只在手指向下滑动且 list 已经到达顶部时拦截事件，否则一律拦截
                    if ((expanded && atListTop && dy > 0) || (!expanded)) {
                        return true;
                    }
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int y = (int) event.getY();

        // Created lazily on the first event and released on up or cancel.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Once a drag is intercepted mid-gesture, this method never saw the down, so the
                // first move only resets lastY and yields a delta of 0.
                if (firstMove) {
                    lastY = y;
                    firstMove = false;
                }
                int dy = y - lastY;
                // moveContent must run before moveBackground, because moveBackground reads the
                // expandFraction that moveContent just updated.
                if (listView.getVisibility() == VISIBLE) {
                    moveContent(contentView, contentParams, dy);
                    moveBackground(viewBg, bgParams, dy);
                    if (expandFraction == 0) {
                        // The event goes back through this layout as a down. onInterceptTouchEvent
                        // never intercepts a down, so it reaches the children, which take the
                        // gesture once the content is fully up.
                        event.setAction(MotionEvent.ACTION_DOWN);
                        dispatchTouchEvent(event);
                    }
                }
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                firstMove = true;
                // Both up and cancel settle from the current content margin, so a cancelled drag
                // never leaves the content between its two rest positions.
                animateSettle(contentParams.topMargin);
                recycleVelocityTracker();
                break;
            case MotionEvent.ACTION_CANCEL:
                firstMove = true;
                animateSettle(contentParams.topMargin);
                recycleVelocityTracker();
                break;
        }

        return super.onTouchEvent(event);
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.clear();
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private boolean firstMove = true;

    /**
     * 移动内容（这里的内容=上层的黑色+波纹）
     *
     * @param target
     * @param params
     * @param dy     手指的位移
     */
    private void moveContent(View target, LayoutParams params, int dy) {
        // Skips a downward move when the content is already fully down at maxMargin.
        if (!(dy > 0 && contentParams.topMargin == maxMargin)) {
            if (dy != 0) {
                // The first real drag ends the pending tip for good, so later hints use the arrow
                // animation.
                if (AppSettings.isSlideTipPending()) {
                    stopSlideTipAnimation();
                    AppSettings.setSlideTipPending(false);
                }

                // Turns the finger delta into the new top margin, clamped to [minMargin,
                // maxMargin]: with maxMargin 300, top 280 and dy 40, the sum 320 becomes 300.
                dy += contentParams.topMargin;
                if (dy <= minMargin) {
                    dy = minMargin;
                }

                if (dy >= maxMargin) {
                    dy = maxMargin;
                }

                params.topMargin = dy;

                // Progress is updated before the params are applied, so the header scale and the
                // content margin change on the same frame.
                updateProgress(dy);

                target.setLayoutParams(params);
            }
        }
    }

    /**
     * 移动背景view
     *
     * @param target
     * @param params
     * @param dy     手指的位移
     */
    private void moveBackground(View target, LayoutParams params, int dy) {
        // Skips a downward move when the strip is already at bgMinMargin.
        if (!(dy > 0 && bgParams.topMargin == bgMinMargin)) {
            if (dy != 0) {
                // The delta is scaled by bgMinMargin / maxMargin; with 200 and 400, a -20px drag
                // moves the strip -10px. The int cast truncates, so a 1px step from 100 gives 100
                // downward but 99 upward.
                dy = (int) (bgParams.topMargin + (float) (bgMinMargin * dy) / maxMargin);
                // Once the content is fully up, the strip is pinned to 0 whatever the delta.
                if (dy <= minMargin || expandFraction <= 0) {
                    dy = minMargin;
                }
                if (dy >= bgMinMargin) {
                    dy = bgMinMargin;
                }
                params.topMargin = dy;
                target.setLayoutParams(params);
            }
        }
    }

    private void updateProgress(int newTop) {
        computeProgress(newTop);
        updateExpandedState();

        if (0 <= expandFraction && expandFraction <= 1) {
            // Pivot at top center, so the header shrinks toward the top edge as the content covers
            // it.
            ViewHelper.setPivotX(titleContent, titleContent.getWidth() / 2);
            ViewHelper.setPivotY(titleContent, 0.0F);
            ViewHelper.setScaleX(titleContent, expandFraction);
            ViewHelper.setScaleY(titleContent, expandFraction);
            ViewHelper.setAlpha(titleContent, expandFraction);
        }
    }

    private void updateExpandedState() {
        if (expandFraction == 0) {
            expanded = true;
        } else if (expandFraction <= 1) {
            expanded = false;
        }
    }

    /**
     * 更新位移
     *
     * @param newTop 当前位移
     */
    private float computeProgress(int newTop) {
        // Maps the margin to [0, 1]: with maxMargin 300, a top of 150 gives 0.5.
        expandFraction = (newTop - minMargin) / dragRange;
        if (expandFraction <= 0) {
            expandFraction = 0;
        } else if (expandFraction >= 1) {
            expandFraction = 1;
        }
        return expandFraction;
    }

    /**
     * 监听手指抬起之后的margin值，大于0.5展开，小于0.5缩回
     *
     * @param newTop
     */
    private void animateSettle(int newTop) {
        // State is updated from the release point before the titleContent null check, so it
        // changes even when there is no header to animate.
        float releaseFraction = computeProgress(newTop);
        updateExpandedState();

        if (titleContent == null)
            return;
        ViewHelper.setPivotX(titleContent, titleContent.getWidth() / 2);
        ViewHelper.setPivotY(titleContent, 0.0F);

        ValueAnimator contentValue = null, bgValue = null;
        ObjectAnimator titleX = null, titleY = null, titleAlpha = null;

        // Exactly 0.5 counts as down: with maxMargin 300, a release at 140 (0.467) collapses to 0,
        // and one at 150 returns to 300.
        if (releaseFraction < 0.5f) {
            // The target state is set before the animation starts, so interception during the
            // 150ms settle already follows the final position.
            expandFraction = 0;
            updateExpandedState();

            // Both the content and the strip end at minMargin, matching the pin moveBackground
            // applies when fully up.
            contentValue = ValueAnimator.ofFloat(contentParams.topMargin, minMargin);
            contentValue.setDuration(150L);

            bgValue = ValueAnimator.ofFloat(bgParams.topMargin, minMargin);
            bgValue.setDuration(150L);

            titleX = ObjectAnimator.ofFloat(titleContent, "scaleX", releaseFraction, 0);
            titleX.setDuration(150L);
            titleY = ObjectAnimator.ofFloat(titleContent, "scaleY", releaseFraction, 0);
            titleY.setDuration(150L);
            titleAlpha = ObjectAnimator.ofFloat(titleContent, "alpha", releaseFraction, 0);
            titleAlpha.setDuration(150L);
        } else {
            // The content returns to maxMargin and the strip to bgMinMargin, their resting
            // positions.
            expandFraction = 1;
            updateExpandedState();

            contentValue = ValueAnimator.ofFloat(contentParams.topMargin, maxMargin);
            contentValue.setDuration(150L);

            bgValue = ValueAnimator.ofFloat(bgParams.topMargin, bgMinMargin);
            bgValue.setDuration(150L);

            titleX = ObjectAnimator.ofFloat(titleContent, "scaleX", releaseFraction, 1);
            titleX.setDuration(150L);
            titleY = ObjectAnimator.ofFloat(titleContent, "scaleY", releaseFraction, 1);
            titleY.setDuration(150L);
            titleAlpha = ObjectAnimator.ofFloat(titleContent, "alpha", releaseFraction, 1);
            titleAlpha.setDuration(150L);
        }

        contentValue.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float margin = (Float) animation.getAnimatedValue();
                contentParams.topMargin = (int) (margin);
                contentView.setLayoutParams(contentParams);
            }
        });
        bgValue.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float margin = (Float) animation.getAnimatedValue();
                bgParams.topMargin = (int) (margin);
                viewBg.setLayoutParams(bgParams);
            }
        });

        // All five animators run together for 150ms, each starting from the release state so
        // nothing jumps.
        AnimatorSet set = new AnimatorSet();
        set.playTogether(bgValue, contentValue, titleX, titleY, titleAlpha);
        set.start();
    }


    // 结果卡片对外callback
    public interface ResultCardCallback {
        void onEntranceStart();

        void onEntranceUpdate();

        void onEntranceEnd();
    }

}
