package com.daldedor.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * A ViewFlipper that survives being detached from its window. The platform's flipper can throw
 * when it is detached while its receiver is already gone, so that error is swallowed here.
 */
public class FixedViewFlipper extends ViewFlipper {

	public FixedViewFlipper(Context objContext, AttributeSet objAttrs) {
		super(objContext, objAttrs);
	}

	@Override
	protected void onDetachedFromWindow() {
		try {
			super.onDetachedFromWindow();
		} catch (IllegalArgumentException e) {
			// Receiver already unregistered: stop flipping and carry on
			stopFlipping();
		}
	}
}
