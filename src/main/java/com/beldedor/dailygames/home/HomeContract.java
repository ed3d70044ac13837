/*
 * Defines the contract for the home screen: a presenter drives a screen view and a side drawer
 * view through these interfaces. Both views receive the presenter through the Callback result
 * method and send user actions back to it, such as drawer taps, feedback requests, drawer-open
 * events and intents.
 */
package com.beldedor.dailygames.home;

import android.app.Fragment;
import android.content.Intent;
import android.support.annotation.ColorInt;

import com.beldedor.dailygames.callback.Callback;

public interface HomeContract {

	interface ViewContract extends Callback<PresenterContract> {

		void applyStatusBarColor(@ColorInt int color);

		void switchFragment(int position, boolean isTransparentIntent, Intent intent);

		int getCurrentType();

		Fragment getCurrentFragment();

		void onNotificationAdded();

		void dismissDrawer();

		void openFeedbackEmail();

		void openFeedbackChoice();

		void openFeedback();

		void refreshRecentCount();

		void onDrawerShown();
	}

	interface DrawerContract extends Callback<PresenterContract> {

		void open();

		void close();

		boolean isOpen();

		void switchSelection(int newPosition, int currentPosition);
	}

	interface PresenterContract {

		void showFeatured();

		void showFeedbackEmail();

		void showFeedbackChoice();

		void showFeedback();

		void onDrawerOpened();

		void handleIntent(Intent intent);
	}
}
