/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which is not served:
 * wraps the activity's window (or content) in a frame that holds the menu layout above it, shows,
 * hides and toggles the menu, opens it on a swipe from the edge, and closes it on a tap beside it.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int SLIDING_WINDOW = 0;

    public interface OnOpenListener {
        void onOpen();
    }

    private static final int MARGIN_DP = 32;

    private final View mScrim;
    private final LinearLayout mHolder;
    private final View mShadow;
    private int mMode = LEFT;
    private int mTouchMode = -1;
    private float mDownX = -1;
    private OnOpenListener mOpenListener;

    public SlidingMenu(Context context) {
        super(context);
        mScrim = new View(context);
        mScrim.setVisibility(GONE);
        mScrim.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(false);
            }
        });
        addView(mScrim, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mHolder = new LinearLayout(context);
        mHolder.setClickable(true);
        mHolder.setVisibility(GONE);
        mShadow = new View(context);
        mHolder.addView(mShadow, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT));
        // The menu lies over the content here; in the library the content slides aside to uncover
        // it.
        addView(mHolder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMode(int mode) {
        mMode = mode;
        ((LayoutParams) mHolder.getLayoutParams()).gravity = mode == LEFT ? Gravity.LEFT : Gravity.RIGHT;
        mHolder.requestLayout();
    }

    public void setTouchModeAbove(int touchMode) {
        mTouchMode = touchMode;
    }

    public void setShadowWidthRes(int resId) {
        mShadow.getLayoutParams().width = getResources().getDimensionPixelSize(resId);
        mShadow.requestLayout();
    }

    public void setShadowDrawable(int resId) {
        mShadow.setBackgroundResource(resId);
    }

    /** The part of the screen left uncovered beside the open menu. */
    public void setBehindOffsetRes(int resId) {
        int offset = getResources().getDimensionPixelSize(resId);
        LayoutParams lp = (LayoutParams) mHolder.getLayoutParams();
        lp.setMargins(mMode == LEFT ? 0 : offset, 0, mMode == LEFT ? offset : 0, 0);
        mHolder.requestLayout();
    }

    /** Dims the uncovered part by this fraction while the menu shows. */
    public void setFadeDegree(float degree) {
        // Here a fixed scrim dims the content, whereas the library fades the menu itself as it
        // opens.
        mScrim.setBackgroundColor(Color.argb((int) (degree * 255), 0, 0, 0));
    }

    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup parent = (ViewGroup) (slideStyle == SLIDING_WINDOW ? activity.getWindow().getDecorView()
                : activity.findViewById(android.R.id.content));
        View content = parent.getChildAt(0);
        parent.removeView(content);
        addView(content, 0);
        parent.addView(this, 0, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        View menu = LayoutInflater.from(getContext()).inflate(layoutResId, mHolder, false);
        // Each call adds one more menu view, where the library's setMenu replaces the menu it had.
        mHolder.addView(menu, mMode == LEFT ? 0 : 1, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    public void setOnOpenListener(OnOpenListener listener) {
        mOpenListener = listener;
    }

    public void toggle() {
        showMenu(!isMenuShowing());
    }

    public boolean isMenuShowing() {
        return mHolder.getVisibility() == VISIBLE;
    }

    /**
     * Shows or hides the menu at once, with no slide animation, unlike the library.
     */
    private void showMenu(boolean show) {
        mHolder.setVisibility(show ? VISIBLE : GONE);
        mScrim.setVisibility(show ? VISIBLE : GONE);
        if (show && mOpenListener != null) {
            mOpenListener.onOpen();
        }
    }

    /** With TOUCHMODE_MARGIN, a touch that starts at the menu's edge and moves inward opens it. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // An open menu closes only on a tap beside it; the library also closes it on a drag.
        if (isMenuShowing() || mTouchMode != TOUCHMODE_MARGIN) {
            return false;
        }
        float x = mMode == LEFT ? ev.getX() : getWidth() - ev.getX();
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = x <= MARGIN_DP * getResources().getDisplayMetrics().density ? x : -1;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mDownX >= 0
                && x - mDownX > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            mDownX = -1;
            showMenu(true);
            return true;
        }
        return false;
    }
}
