package com.daldedor.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A single line of text that scrolls sideways when it is wider than the view. With blnBounce it
 * runs back and forth between its ends; otherwise it runs off to the left and comes back in from
 * the right.
 */
public class MarqueeView extends TextView {

	public boolean blnBounce = true;

	private int intDirection = 1;

	private final Runnable objStep = new Runnable() {
		@Override
		public void run() {
			step();
		}
	};

	public MarqueeView(Context objContext, AttributeSet objAttrs) {
		super(objContext, objAttrs);
		setHorizontallyScrolling(true);
	}

	public void setMarqueeText(String strText) {
		setText(strText);
		scrollTo(0, 0);
	}

	public void startMarquee() {
		removeCallbacks(objStep);
		intDirection = 1;
		post(objStep);
	}

	private void step() {
		int intOverflow = (int) getPaint().measureText(getText().toString()) - getWidth();
		if (getWidth() > 0 && intOverflow > 0) {
			int intX = getScrollX() + intDirection * 2;
			if (blnBounce) {
				if (intX >= intOverflow || intX <= 0) intDirection = -intDirection;
			} else if (intX > intOverflow + getWidth()) {
				intX = -getWidth();
			}
			scrollTo(intX, 0);
		}
		postDelayed(objStep, 40);
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(objStep);
		super.onDetachedFromWindow();
	}
}
