/*
 * Hosts one game launch: it reads the game from its intent, shows a full-screen loading bar
 * through LoadingPresenter, and either downloads the game package or goes straight to launching
 * it. The presenter's bar and this activity's DownloadManager callbacks meet on the main thread,
 * with download progress and success posted through the presenter's handler. The game is installed
 * and started through AppContainer on BackgroundExecutor, from onLaunch when nothing needed
 * downloading or from onSuccess after a download, and the activity then finishes itself four
 * seconds later. The paused flag, together with listener registration in onPause and onResume,
 * keeps download updates from reaching the bar while the screen is hidden.
 */
package com.beldedor.gamerunner.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.beldedor.dailygames.analytics.AnalyticsReporter;
import com.beldedor.dailygames.cache.CacheManager;
import com.beldedor.dailygames.dtd.game.GameData;
import com.beldedor.dailygames.ext.BackgroundExecutor;
import com.beldedor.dailygames.ext.DeviceUtils;
import com.beldedor.apkcache.ApkRecordCache;
import com.beldedor.apkcache.CacheRecord;
import com.beldedor.apkcache.DownloadManager;
import com.beldedor.download.storage.DownloadPaths;
import com.beldedor.download.DownloadRequest;
import com.beldedor.gamerunner.callback.GameRunnerCallback;
import com.beldedor.gamerunner.loader.LoadingPresenter;
import com.beldedor.gamerunner.model.GameInfo;
import com.casual.gameday.R;
import com.common.log.Logger;

import java.io.File;
import java.util.HashMap;

import ly.avid.container.AppContainer;

public class GameRunnerBaseActivity extends Activity implements DownloadManager.DownloadCallback,
        GameRunnerCallback {

	private static final String logTag = GameRunnerBaseActivity.class.getSimpleName();

	private boolean isShortcut;
	public GameData gameData;
    private String productId;
    private String channelId;
    private String vendorId;
    private String userId;
	private GameInfo gameInfo;
    private LoadingPresenter loader;

	/**
	 * Guards initComponents so its setup runs only once.
	 */
	private boolean initialized = false;

	/**
	 * Chooses the download path over a direct launch, and also keeps onLaunch from launching a
	 * second time after a download.
	 */
	private boolean downGame = false;
	
	private boolean paused = false;

	private Handler handler;

	private boolean destroyed = false;

	private boolean finishing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		setContentView(R.layout.a1);
		applyFullscreen();
		initComponents();
	}

    /**
     * Keeps the raw GameData in its field for the recent-games record, and returns null when the
     * intent carries no key_game_data.
     */
    private GameInfo readGameInfo(Intent intent) {
		gameData = (GameData) intent.getSerializableExtra("key_game_data");
		return gameData != null ? GameInfo.fromGameData(gameData) : null;
	}

	public void initComponents() {
		if (!initialized) {
			Logger.debug("test11", "initComponents........." + Process.myPid());

	        // start the main service
			Intent service = new Intent("com.beldedor.game.service.start");
			service.setPackage(getPackageName());
			startService(service);

			Intent intent = getIntent();

            isShortcut = intent.getBooleanExtra("is_shortcut", false);
            downGame = intent.getBooleanExtra("key_is_down_game", false);

            // The code below dereferences gameInfo, its orientation included, without a check, so
            // the intent must carry key_game_data with an orientation set.
            gameInfo = readGameInfo(intent);

            productId = intent.getStringExtra("product_id");
            channelId = intent.getStringExtra("channel_id");
            vendorId = intent.getStringExtra("vendor_id");
            userId = intent.getStringExtra("user_id");

            if (!intent.hasExtra("first_game_key")) {
                intent.putExtra("first_game_key", gameInfo.gameKey);
            }
            if (!intent.hasExtra("game_icon")) {
            }

			if (gameInfo.packageName != null) {
				// When a package name is set, the APK cache decides: the game is downloaded only
				// when no APK is recorded, which overrides the key_is_down_game extra.
				downGame = !ApkRecordCache.getInstance().existsApk(gameInfo.packageName);
			}
			// check if changed
			if (!downGame && ApkRecordCache.getInstance().isChanged(gameInfo.packageName, gameInfo.md5)) {
				downGame = true;
			}

			// "1" -> horizontal, otherwise vertical
			if (gameInfo.orientation.equals("1")) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
            // The activity is both the host and the callback, so the presenter's onLaunch and
            // onProgressComplete come back here.
            loader = new LoadingPresenter(this, this, gameInfo);
            loader.bindViews();

			// Borrowing the presenter's main-thread handler lets download callbacks arriving on
			// other threads reach the bar.
			handler = loader.getMainHandler();

            if (intent.getBooleanExtra("key_debug_engine_version", false)) {
                loader.showDebugInfo();
            }
			initialized = true;

            loader.onFinish();

			Logger.log("will down game: " + downGame);
			
			try {
				// A failure to prepare the container is only printed, and setup carries on.
				AppContainer.prepare(gameInfo.packageName);
			} catch (Exception ex) {
	            ex.printStackTrace();
	        }

			// When downloading, progress and success arrive through the DownloadCallback methods;
			// otherwise start runs the 1200 ms timed bar, whose completion calls onLaunch.
			if (downGame) {
				loader.stop();
				registerDownload();
			} else {
				loader.start();
			}
		}
	}
	
	public void applyFullscreen() {
		final Window win = getWindow();
		// From KITKAT on, IMMERSIVE_STICKY is added so that bars swiped into view hide again;
		// earlier versions get the same flags without it.
		int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

		int winFlags;
		// meizu device special process
        if (DeviceUtils.isMeizuDevice()) {
            winFlags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;

            // Hardware acceleration is added only for API levels from HONEYCOMB up to, but not
            // including, KITKAT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                winFlags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
            }
        } else {
            winFlags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
        }

		win.getDecorView().setSystemUiVisibility(flags);

		win.addFlags(winFlags);
	}

	private void registerDownload() {
		// Registering before starting lets the first progress reports reach this activity.
		DownloadManager.getInstance().registerListener(gameInfo.packageName, this);

		DownloadManager.getInstance().startDownload(gameInfo.packageName, gameInfo.resourceUrl, gameInfo.md5,
				gameInfo.size);
	}

    /**
     * Runs on BackgroundExecutor: it finds the downloaded package file, installs it into
     * AppContainer if it is not installed yet, launches it and reports the outcome as an analytics
     * event. When no file is found, neither install nor launch happens, but the cache record and
     * the recent list still update.
     */
    private void launchInstalledGame() {
        File apkFile = DownloadPaths.findGameFile(gameInfo.packageName);

        String path = apkFile == null ? null : apkFile.getAbsolutePath();
        Logger.log("path: " + path);
        if (path != null) {
            boolean r = AppContainer.isPackageInstalled(path);
            Logger.log("isPackageInstalled r: " + r);
            try {

                if (!r) {
                    r = AppContainer.install(path);
                    Logger.log("installAd r: " + r);
                }
                Logger.log("launchAd the r is : " + r);

                if (r) {
                    AppContainer.launch(gameInfo.packageName);
                    Logger.log("launchAd finish. ");
                } else {
                    Logger.log("launchAd failed. ");
                }

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("__play_game_pkg", gameInfo.packageName);
                if (r) {
                    AnalyticsReporter.trackEvent("_GD_GAME_OPEN_OK", map);
                } else {
                    AnalyticsReporter.trackEvent("_GD_GAME_OPEN_NO_OK", map);
                }

            } catch (Exception e) {
                Logger.log("launchAd fail: " + e);
                e.printStackTrace();
            }
        }

        final CacheRecord record = ApkRecordCache.getInstance().getRecord(gameInfo.packageName);
        if (record != null) {
            // Opening counts as use: createTime moves to now and openTimes grows by one before the
            // cache is written to file.
            record.createTime = System.currentTimeMillis();
            record.openTimes++;
            ApkRecordCache.getInstance().saveToFile();
        }

        if (gameData != null) {
            CacheManager.addRecentGame(gameData);
            // Clearing gameData means the recent-game entry is added only once.
            gameData = null;
        }
    }

	@Override
	public void onProgress(final long current, final long total, final long extra) {
		// Updates that arrive while paused are dropped; onResume registers again for later ones.
		if (paused)
			return;

		// On the main thread the bar updates directly; from any other thread the update is posted
		// through the presenter's handler.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			loader.setProgressRatio(current, total);
		} else if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					loader.setProgressRatio(current, total);
				}
			});
		}
	}

	@Override
	public boolean onSuccess(DownloadRequest task) {
		if (paused)
			return false;

		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			// Download ratios have already set a target, so start animates or jumps the bar to 100
			// rather than running the timed fill.
			loader.start();
		} else if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					loader.start();
				}
			});
		}
		// On this path downGame is true, so the presenter's later onLaunch does nothing and the
		// launch happens here instead.
		BackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				launchInstalledGame();
				finishWithDelay();
			}
		});
		return false;
	}

	@Override
	public boolean onFail(Exception e, int code, DownloadRequest task) {
		// The error view is shown on the main thread; onRetry starts the download again.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					loader.onFinish();
				}
			});
		}
		return false;
	}

    @Override
	public void onRetry() {
		registerDownload();
	}

	@Override
	public void onLaunch() {
		// Only the direct path launches from here; the download path launches from onSuccess.
		if (!downGame) {
			BackgroundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					launchInstalledGame();
					finishWithDelay();
				}
			});
		}
	}

	/**
	 * Finishing waits 4000 ms on the background executor, while the toast appears after 100 ms
	 * through the main handler.
	 */
	private void finishWithDelay() {
		BackgroundExecutor.executeDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 4000);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), R.string.du, Toast.LENGTH_SHORT).show();
			}
		}, 100);
	}

	@Override
	public void onProgressComplete() {
	}

	public void handleBackPressed(boolean fromDispatchKeyEvent) {

	}

	@Override
	protected void onDestroy() {
		// A second call only logs and returns, so release runs at most once.
		if (destroyed) {
			Logger.debug("test11", "onDestroy.........again   " + Process.myPid());
			
			return;
		} else {
			Logger.debug("test11", "onDestroy.........  " + Process.myPid());
		}
		
        gameData = null;
        destroyed = true;
        super.onDestroy();

        // When exit_direct is set, the presenter is not released.
        boolean debugFinish = getIntent().getBooleanExtra("exit_direct", false);
        if (!debugFinish) {
            if (isShortcut) {
            }

            if (loader != null) {
                loader.release();
            }
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
		
		Logger.log(logTag, "onPause........." + Process.myPid());
		
		paused = true;
		
		// Unregistering stops download callbacks while hidden; onResume registers again.
		if (downGame && gameInfo != null) {
			DownloadManager.getInstance().unregisterListener(gameInfo.packageName);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The full-screen flags are applied again each time the activity returns to the front.
		applyFullscreen();
		paused = false;
		if (downGame && gameInfo != null) {
			DownloadManager.getInstance().registerListener(gameInfo.packageName, this);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// When focus returns, for example after a dialog closes, full screen is applied again.
		if (hasFocus) {
			applyFullscreen();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean r = true;
		// Only the release of the back key is handled here; other keys, and the press itself, go
		// through the default dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			// While the bar has not reached 100, back finishes the activity after 200 ms and the
			// event is consumed.
			if (loader != null && !loader.isFinished()) {
				if (!finishing) {
					Handler h = new Handler(Looper.getMainLooper());
					h.postDelayed(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					}, 200);
				}
				return r;
			}
			// After loading, a processBack of "0" hands the key to handleBackPressed and consumes
			// the event; any other value falls through to the default back handling. processBack
			// must be non-null at this point.
			if (gameInfo != null && gameInfo.processBack.equals("0")) {
				handleBackPressed(true);
				return r;
			}
		}
		r = super.dispatchKeyEvent(event);
		return r;
	}
}
