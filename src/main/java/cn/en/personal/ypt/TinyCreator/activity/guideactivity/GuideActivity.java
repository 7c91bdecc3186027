/*
 * Runs a three-page intro: a ViewPager whose pages come from GuideFragmentAdapter, a row of three
 * indicator cells, and one GuideAnimationView per page held in animationViews. Page-change
 * callbacks pause, reset, start or resume those animations and recolour the indicators, with
 * currentPage recording the last page handled so a return to the same page resumes rather than
 * restarts. The lifecycle methods pause and restart the current page's animation. GuideAssets
 * lazily loads bitmaps and a media player in static fields, and onDestroy releases them only when
 * the views were built.
 */
package cn.en.personal.ypt.TinyCreator.activity.guideactivity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.FirstActivity;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

import app.drawing.BaseActivity;
import app.drawing.GuideFragment;
import app.drawing.MiscUtils;

/**
 * Three-page intro screen. When the app must restart it forwards to FirstActivity and finishes without
 * building any views.
 */
public class GuideActivity extends BaseActivity {

    /* package */ ViewPager pager;

    /* package */ LinearLayout indicatorLayout;
    /* package */ TextView[] indicators;

    /**
     * Indexed like pager positions 0 to 2. This class never assigns the slots, so each may be null
     * until something sets it through this public field.
     */
    public GuideAnimationView[] animationViews = new GuideAnimationView[3];
    /* package */ int currentPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With shouldFinish set, no layout is inflated and pager stays null; the activity forwards
        // and closes at once.
        if (shouldFinish) {
            FirstActivity.startFromApd(this);
            finish();
        } else {
            setContentView(R.layout.activity_guide);
            pager = (ViewPager) findViewById(R.id.id_vp_activity_guide);
            indicatorLayout = (LinearLayout) findViewById(R.id.id_indicator_activity_guide);

            // The adapter's fixed count of 3 must match the lengths of indicators and
            // animationViews, because pager positions index both arrays.
            pager.setAdapter(new GuideFragmentAdapter(getSupportFragmentManager()));

            indicators = new TextView[3];
            // Builds one fixed-size cell per page, each with a right margin only, so the cells sit
            // side by side. All start gray.
            for (int i = 0; i < 3; ++i) {
                indicators[i] = new TextView(this);
                indicators[i].setWidth((int) getResources().getDimension(R.dimen.IndicatorWidth));
                indicators[i].setHeight((int) getResources().getDimension(R.dimen.IndicatorHeight));
                indicators[i].setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams indicatorLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                indicatorLayoutParams.setMargins(0, 0,
                        (int) getResources().getDimension(R.dimen.IndicatorMargin), 0);
                indicators[i].setLayoutParams(indicatorLayoutParams);
                indicators[i].setBackgroundResource(R.drawable.cell_gray);
                indicatorLayout.addView(indicators[i]);
            }

            // Page 0 is shown first, so its cell starts red to match currentPage = 0.
            indicators[0].setBackgroundResource(R.drawable.cell_red);
            indicators[0].setGravity(Gravity.CENTER);

            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @SuppressLint("NewApi")
                @Override
                public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // Fades the indicator row only while scrolling between page 1 and page 2:
                    // positionOffset runs from 0 to 1, so an offset of 0.3 gives alpha 0.7, and at
                    // the last page the row is gone.
                    if (position == 1) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            try {
                                indicatorLayout.setAlpha(1.0f - positionOffset);
                            } catch (Throwable t) {
                                // If setAlpha fails, the row is shown or hidden at the halfway
                                // mark instead: an offset of 0.6 gives 0.4, below 0.5, so the row
                                // turns invisible.
                                if (1.0f - positionOffset < 0.5f) {
                                    indicatorLayout.setVisibility(View.INVISIBLE);
                                } else {
                                    indicatorLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            if (1.0f - positionOffset < 0.5f) {
                                indicatorLayout.setVisibility(View.INVISIBLE);
                            } else {
                                indicatorLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }

                @Override
                public final void onPageSelected(int position) {
                    // A page equal to currentPage only resumes its paused drawer. Any other page
                    // resets every animation, starts the new page's animation and moves the red
                    // cell to it.
                    int nowPage = pager.getCurrentItem();
                    if (nowPage == currentPage) {
                        GuideAnimationView nowView = animationViews[nowPage];
                        if (nowView.drawer != null) {
                            nowView.drawer.resume();
                        }
                    } else {
                        // Every animation is reset first, so only the newly selected page runs and
                        // a later visit starts from the beginning.
                        for (int i = 0; i < animationViews.length; ++i) {
                            if (animationViews[i] != null) {
                                animationViews[i].reset();
                            }
                        }
                        animationViews[nowPage].start();
                        for (int i = 0; i < indicators.length; ++i) {
                            if (i != nowPage) {
                                indicators[i].setBackgroundResource(R.drawable.cell_gray);
                            }
                        }
                        indicators[nowPage].setBackgroundResource(R.drawable.cell_red);
                    }
                    currentPage = nowPage;
                }

                @Override
                public final void onPageScrollStateChanged(int state) {
                    // Any drag pauses all animations. When the pager settles, onPageSelected has
                    // usually already set currentPage, so the idle branch resumes the paused
                    // drawer instead of restarting it.
                    if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                        for (GuideAnimationView animationView : animationViews) {
                            if (animationView != null) {
                                animationView.pause();
                            }
                        }
                    } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                        int nowPage = pager.getCurrentItem();
                        // If the drag ends on the page it began on, onPageSelected is not called,
                        // and this branch is what resumes the animation paused at drag start.
                        if (nowPage == currentPage) {
                            GuideAnimationView nowView = animationViews[nowPage];
                            if (nowView.drawer != null) {
                                nowView.drawer.resume();
                            }
                        } else {
                            for (int i = 0; i < animationViews.length; ++i) {
                                if (animationViews[i] != null) {
                                    animationViews[i].reset();
                                }
                            }
                            animationViews[nowPage].start();
                            for (int i = 0; i < indicators.length; ++i) {
                                if (i != nowPage) {
                                    indicators[i].setBackgroundResource(R.drawable.cell_gray);
                                }
                            }
                            indicators[nowPage].setBackgroundResource(R.drawable.cell_red);
                        }
                        currentPage = nowPage;
                    }
                }
            });

            // Moves the pager to the top of its parent's drawing order, above sibling views such
            // as the indicator row.
            pager.bringToFront();

            Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                @Override
                public final boolean queueIdle() {
                    // Returning true keeps this handler on the queue, so it runs on every idle
                    // until slot 0 is filled. It then starts page 0's animation once and returns
                    // false to remove itself.
                    boolean keepwatching = true;

                    if (animationViews[0] == null) {
                        keepwatching = true;
                    } else {
                        animationViews[0].start();
                        keepwatching = false;
                    }
                    return keepwatching;
                }
            });
        }
    }

    /**
     * A state adapter: the manager may destroy off-screen fragments and rebuild them later from
     * getItem, so each page fragment is created from its position alone.
     */
    static final class GuideFragmentAdapter extends FragmentStatePagerAdapter {
        public GuideFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int position) {
            return GuideFragment.newInstance(position);
        }

        @Override
        public final int getCount() {
            return 3;
        }
    }

    @Override
    protected void onPause() {
        // The bounds and null checks leave onPause a no-op when the current page has no animation
        // view yet.
        final int nowPage = pager.getCurrentItem();
        if (nowPage >= 0 && nowPage < animationViews.length && animationViews[nowPage] != null) {
            animationViews[nowPage].pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        final int nowPage = pager.getCurrentItem();
        if (nowPage >= 0 && nowPage < animationViews.length && animationViews[nowPage] != null) {
            // Reset comes before start, so returning to the activity replays the current page's
            // animation from the beginning rather than continuing it.
            animationViews[nowPage].reset();
            animationViews[nowPage].start();
        }
    }

    @Override
    protected void onDestroy() {
        // Assets are released only when shouldFinish was false, since only that path builds the
        // pages that load them.
        if (shouldFinish) {
            super.onDestroy();
        } else {
            super.onDestroy();
            GuideAssets.releaseAll();
        }
    }

    /**
     * Static caches shared by the guide pages. Each getter builds its object on first use, and
     * releaseAll frees everything so the next getter call builds it again.
     */
    public static final class GuideAssets {
        private static Bitmap handBitmap = null;
        private static Bitmap musicBitmap = null;
        private static Bitmap scratchBitmap = null;

        private static MediaPlayer bellsPlayer = null;

        public static Bitmap getHandBitmap() {
            // A bitmap recycled elsewhere counts as absent and is loaded again, so callers never
            // receive a recycled bitmap from this getter.
            if (handBitmap == null || handBitmap.isRecycled()) {
                handBitmap = MiscUtils.loadScaledBitmap(R.drawable.hand, 48);
            }
            return handBitmap;
        }

        public static Bitmap getMusicBitmap() {
            if (musicBitmap == null || musicBitmap.isRecycled()) {
                musicBitmap = MiscUtils.loadScaledBitmap(R.drawable.music, 32);
            }
            return musicBitmap;
        }

        public static Bitmap getScratchBitmap(int width, int height) {
            // The width and height are used only when a new bitmap is made; later calls with
            // another size return the cached one. RGB_565 has no alpha and takes 2 bytes per
            // pixel, so 100 by 200 takes 40000 bytes.
            if (scratchBitmap == null || scratchBitmap.isRecycled()) {
                scratchBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            }
            return scratchBitmap;
        }

        public static MediaPlayer getBellsPlayer() {
            if (bellsPlayer == null) {
                // The player is built from the Application instance, so it does not hold a
                // reference to this activity.
                bellsPlayer = MediaPlayer.create(GlobalData.getInstance(), R.raw.bells);
            }
            return bellsPlayer;
        }

        /* package */static void releaseAll() {
            // Bitmaps already recycled are skipped. The player is stopped only while playing and
            // is always released when present.
            if (handBitmap != null && !handBitmap.isRecycled()) {
                handBitmap.recycle();
            }
            if (musicBitmap != null && !musicBitmap.isRecycled()) {
                musicBitmap.recycle();
            }
            if (scratchBitmap != null && !scratchBitmap.isRecycled()) {
                scratchBitmap.recycle();
            }

            if (bellsPlayer != null) {
                if (bellsPlayer.isPlaying())
                    bellsPlayer.stop();
                bellsPlayer.release();
            }

            // Clearing the fields after recycling makes the next getter call create fresh objects
            // rather than return released ones.
            handBitmap = null;
            musicBitmap = null;
            scratchBitmap = null;

            bellsPlayer = null;
        }
    }
}
