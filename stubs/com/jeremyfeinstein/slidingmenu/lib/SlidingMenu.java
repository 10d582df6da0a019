/*
 * Stand-in for the SlidingMenu library, which no package registry serves: a small working
 * replacement with only the members that NetworkRestart calls.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int SLIDING_WINDOW = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private final FrameLayout behind;
	private View above;
	private Drawable shadow;
	private int shadowWidth, behindOffset, touchMode;
	private float fadeDegree, downX, downY;
	private boolean open;

	public SlidingMenu(Activity activity) {
		super(activity);
		behind = new FrameLayout(activity);
		behind.setVisibility(INVISIBLE);
		addView(behind);
	}

	public void setTouchModeAbove(int mode) {
		touchMode = mode;
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
	}

	public void setShadowDrawable(int resId) {
		shadow = getResources().getDrawable(resId);
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	/** Puts the window's whole content, action bar included, above the menu layer. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		above = decor.getChildAt(0);
		TypedArray a = activity.getTheme().obtainStyledAttributes(
				new int[] { android.R.attr.windowBackground });
		above.setBackgroundResource(a.getResourceId(0, 0));
		a.recycle();
		decor.removeView(above);
		addView(above);
		decor.addView(this);
	}

	public void setMenu(int layoutId) {
		LayoutInflater.from(getContext()).inflate(layoutId, behind);
	}

	public void toggle() {
		toggle(true);
	}

	/** Slides the content aside, leaving the behind offset of it in view, or back. */
	public void toggle(boolean animate) {
		open = !open;
		if (open)
			behind.setVisibility(VISIBLE);
		final float openX = getWidth() - behindOffset;
		above.animate().translationX(open ? openX : 0).setDuration(animate ? 250 : 0)
				.setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					public void onAnimationUpdate(ValueAnimator animation) {
						behind.setAlpha(1 - fadeDegree * (1 - above.getTranslationX() / openX));
						invalidate();
					}
				}).withEndAction(new Runnable() {
					public void run() {
						if (!open)
							behind.setVisibility(INVISIBLE);
					}
				});
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int x = (int) above.getTranslationX();
		shadow.setBounds(x - shadowWidth, 0, x, getHeight());
		shadow.draw(canvas);
	}

	/** A horizontal swipe anywhere opens (to the right) or closes (to the left) the menu. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			downX = e.getX();
			downY = e.getY();
		} else if (e.getAction() == MotionEvent.ACTION_MOVE && touchMode == TOUCHMODE_FULLSCREEN) {
			float dx = e.getX() - downX;
			// Unlike the library, where the content follows the finger while dragging, this stub
			// only toggles once a horizontal move passes the touch slop and then animates the rest
			// of the way. Any mode other than TOUCHMODE_FULLSCREEN turns swiping off here.
			if (Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
					&& Math.abs(dx) > Math.abs(e.getY() - downY) && (dx > 0) != open) {
				toggle(true);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		onInterceptTouchEvent(e);
		return true;
	}
}
