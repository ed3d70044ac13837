package com.beldedor.dailygames.ext.content;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

public abstract class ContentObserverBase extends ContentObserver {

    public ContentObserverBase(Handler handler) {
        super(handler);
    }

    /**
     * No content URI is observed, so nothing is registered; safe to call on every resume.
     */
    public void register(Context context) {
    }
}
