/*
 * Image view that handles its own touches. A press shrinks it to 90% around its center over 100
 * ms, and a release restores the size and performs a click. Holding for 750 ms performs a long
 * click instead, and drifting more than 20 px outside the view drops the press without a click.
 * The isPressed flag, read by both the touch handler and the delayed long-click task, decides
 * whether a click fires.
 */
package com.renlavio.clonervision;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

public class ClickableImageView extends ImageView {

	/**
	 * Cleared by toNormalState, so after a long click, a drift out or a cancel, the following up
	 * event performs no click.
	 */
	private boolean isPressed;
	private ScaleAnimation zoomInAnimation;
	private ScaleAnimation zoomOutAnimation;

	
	// Constructor
	public ClickableImageView(Context context) {
		this(context, null);
	}
	public ClickableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	
	// Methods
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	private void init() {
		zoomInAnimation = new ScaleAnimation(1f, 0.90f, 1f, 0.90f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		// Fill-after keeps the shrunken scale for as long as the finger stays down.
		zoomInAnimation.setFillAfter(true);
		zoomInAnimation.setDuration(100);
		
		zoomOutAnimation = new ScaleAnimation(0.90f, 1f, 0.90f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		zoomOutAnimation.setFillAfter(true);
		zoomOutAnimation.setDuration(100);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	
	
	/** Handle OnLongClick Event */
	Handler handler;
	
	/** Reset to init state */
	private void toNormalState() {
		// Removing every pending callback drops the long-click task. The handler is only created
		// on ACTION_DOWN, so this relies on a down event having come first.
		handler.removeCallbacksAndMessages(null);
		isPressed = false;
		invalidate();
		startAnimation(zoomOutAnimation);
	}
	/** Check whether the touch point lies inside the view, widened by slop */
	public boolean pointInView(float localX, float localY, float slop) {
		// Example: for width 100 and slop 20, x is inside from -20 up to but not including 120.
		return localX >= -slop && localY >= -slop && localX < ((getWidth()) + slop) && localY < ((getHeight()) + slop);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every action returns true, so the view keeps receiving the rest of the gesture after
		// ACTION_DOWN.
		boolean ret = true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			isPressed = true;
			invalidate();
			startAnimation(zoomInAnimation);
			
			// A new Handler is made on each press, and its pending task is the one toNormalState
			// removes.
			handler = new Handler();
			// Long Click
			handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                        // The flag is checked again because an up or drift event may already have
                        // reset the press before the delay ran out.
                        if (isPressed) {
                                toNormalState();
                                performLongClick();
                        }
                }
			}, 750); // ms
			break;
			
		case MotionEvent.ACTION_UP:
			// The flag is read before toNormalState clears it; otherwise no click would ever fire.
			boolean doClick = isPressed;
			toNormalState();
			if (doClick) {
				performClick();
			}
			break;
			
		case MotionEvent.ACTION_MOVE:
			int x = (int) event.getX();
			int y = (int) event.getY();
			// A touch may drift 20 px past any edge before the press is dropped, and later moves
			// leave it dropped. After that, lifting the finger performs no click.
			int slop = 20;
			boolean isInView = pointInView(x, y, slop);
			if( !isInView && isPressed ) {  
				toNormalState();
			}
			break;
			
		case MotionEvent.ACTION_CANCEL:
		// These events reset the view without performing a click.
		case MotionEvent.ACTION_OUTSIDE:
			toNormalState();
			break;
		}
		return ret;
	}
}
