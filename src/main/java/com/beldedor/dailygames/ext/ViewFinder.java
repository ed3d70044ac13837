/*
 * Thin wrappers over findViewById and LayoutInflater. The generic finds cast to whatever view type
 * the caller assigns to, and the Context inflate obtains an inflater and delegates to the
 * LayoutInflater form.
 */
package com.beldedor.dailygames.ext;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ViewFinder {
    /**
     * Unchecked cast: a wrong T surfaces as a ClassCastException where the result is assigned.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(Activity activity, int id) {
        return (T) activity.findViewById(id);
    }

    /**
     * Unchecked cast, as in {@link #find(Activity, int)}.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View view, int id) {
        return (T) view.findViewById(id);
    }

    public static View findView(View view, int id) {
        // Untyped form with no cast, so it cannot throw ClassCastException.
        return view.findViewById(id);
    }

    public static View inflate(Context context, int layoutId, ViewGroup parent, boolean attachToRoot) {
        return inflate(LayoutInflater.from(context), layoutId, parent, attachToRoot);
    }

    public static View inflate(LayoutInflater inflater, int layoutId, ViewGroup parent, boolean attachToRoot) {
        // With attachToRoot true, the inflated view is added to parent and parent itself is
        // returned instead of the new view.
        return inflater.inflate(layoutId, parent, attachToRoot);
    }
}
