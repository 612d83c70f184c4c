/*
 * Serves as the base for screens that close with a slide-right animation. A static initializer
 * looks up Activity.overridePendingTransition by reflection once. doFinish finishes the activity
 * and applies the animation through that lookup, and the back key is routed through doFinish so it
 * looks the same as an explicit close.
 */
package com.daldedor.radioapp;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import java.lang.reflect.Method;

/**
 * Handle screen animations
 */
public class SlideInActivity extends FragmentActivity {
    /**
     * Null when the lookup fails, and then every animation request does nothing.
     */
    static private Method overridePendingTransition;

    static {
        try {
            overridePendingTransition = Activity.class.getMethod("overridePendingTransition", Integer.TYPE, Integer.TYPE);
        }
        catch (NoSuchMethodException e) {
            overridePendingTransition = null;
        }
    }	
	
	
    
    // Android back button
	@Override
	public boolean onKeyDown(int intKeyCode, KeyEvent objEvent) {
		boolean blnHandled = false;
		if  (intKeyCode == KeyEvent.KEYCODE_BACK) {
			doFinish();
			blnHandled = true;
		} else {
			blnHandled = super.onKeyDown(intKeyCode, objEvent);
		}
		return blnHandled;
	}	    
		
	
    
    protected void doFinish() {
		finish();
		// Called straight after finish so that this exit uses the slide-right animations.
		overridePendingTransition(this, R.anim.slide_right_in_no_fade, R.anim.slide_right_out_no_fade);
	}    
    
	
    /**
     * Calls Activity.overridePendingTransition or does nothing if the method does not exist.
     */
	public static void overridePendingTransition(Activity activity, int animEnter, int animExit) {
        if (overridePendingTransition != null) { 
            try {
                // Any exception from invoke is swallowed, so a failed animation never stops the
                // finish.
                overridePendingTransition.invoke(activity, animEnter, animExit);
            }
            catch (Exception e) {
                // ignore
            }
        }
    }	    
	
}
