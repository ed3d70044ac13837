/*
 * Opens the game details screen with the game key and source as extras, reporting the screen
 * switch to analytics before the start. Shared-element transitions are used only from API 21
 * (LOLLIPOP) up to, but not including, API 24 (N); on other versions a plain start is used and the
 * pairs are ignored. toPairArray builds the typed pair array that callers pass as sharedElements.
 */
package com.beldedor.dailygames.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.View;

import com.beldedor.dailygames.analytics.AnalyticsReporter;
import com.beldedor.dailygames.ui.GameDetailsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActivityLauncher {

    /**
     * A null array, or a single null element (as from passing one null to the varargs), yields an
     * empty array. Any other input is copied as given, including nulls among several pairs.
     */
    @SuppressWarnings("unchecked")
    public static android.support.v4.util.Pair<View, String>[] toPairArray(@Nullable android.support.v4.util.Pair... pairs) {

        List<android.support.v4.util.Pair> list = new ArrayList<>();
        if (pairs != null) {
            if (pairs.length != 1 || pairs[0] != null) {
                list.addAll(Arrays.asList(pairs));
            }
        }
        return list.toArray(new android.support.v4.util.Pair[list.size()]);
    }

    public static void startGameDetails(Activity activity, String gamekey, String from, android.support.v4.util.Pair<View,String>... sharedElements) {
        AnalyticsReporter.trackActivitySwitch(GameDetailsActivity.class.getName());

        Intent intent = new Intent(activity, GameDetailsActivity.class);
        intent.putExtra("key_game_key", gamekey);
        intent.putExtra("key_from", from);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            activity.startActivity(intent);
        } else{
            startActivityWithTransition(activity, intent, sharedElements);
        }
    }

    private static void startActivityWithTransition(Activity activity, Intent intent, android.support.v4.util.Pair<View,String>[] sharedElements) {
        // Builds the transition options from the pairs, which bind each view to a transition name
        // in the started activity.
        final ActivityOptionsCompat options =
                ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                        sharedElements);
        activity.startActivity(intent, options.toBundle());
    }


}
