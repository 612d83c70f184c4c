package com.daldedor.radioapp;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the platform's own ViewAnimator run in place of Robolectric's shadow of it, which does not
 * wrap an index outside the children in setDisplayedChild, and keeps the shown child apart from
 * the platform's count that addView and TextSwitcher read. Named in robolectric.properties.
 */
@Implements(ViewAnimator.class)
public class PlatformViewAnimator extends ShadowViewGroup {
}
