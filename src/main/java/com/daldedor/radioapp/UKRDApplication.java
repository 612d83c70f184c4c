/*
 * A subclass of Application with no members, adding nothing to it.
 */
package com.daldedor.radioapp;

import android.app.Application;

public class UKRDApplication extends Application {
}
