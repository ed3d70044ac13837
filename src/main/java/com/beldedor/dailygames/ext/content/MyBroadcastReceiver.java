package com.beldedor.dailygames.ext.content;

import android.content.BroadcastReceiver;

/**
 * Common base of the app's broadcast receivers.
 */
public abstract class MyBroadcastReceiver extends BroadcastReceiver {
}
