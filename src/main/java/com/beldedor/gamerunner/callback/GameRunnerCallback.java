package com.beldedor.gamerunner.callback;

/**
 * Notifications the loading presenter sends to the activity hosting it.
 */
public interface GameRunnerCallback {

	public void onRetry();

	/**
	 * when game prepared, this one would be invoked.
	 */
	public void onProgressComplete();

	/**
	 * when game start launching, this one would be invoked.
	 */
	public void onLaunch();
}
