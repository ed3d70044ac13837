/*
 * Base for screens with a layout. onCreate routes the volume keys to the music stream, inflates
 * the subclass layout when its id is positive, makes an optional back view finish the screen, and
 * then calls initViews. The status bar is made transparent when isBackButtonEnabled returns true,
 * which is the default. The class also hides the soft keyboard when a touch goes down outside the
 * focused EditText, sends setTitle(int) text to the subtitle view, and shows messages as short
 * snackbars.
 */
package com.beldedor.dailygames.ui;

import android.app.Activity;
import android.app.Dialog;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.beldedor.dailygames.util.AppUtils;
import com.casual.gameday.R;

public abstract class BaseActivity extends BaseFragmentActivity {

    private static final String TAG = BaseActivity.class.getSimpleName();
    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final int layoutId = getLayoutId();
        // A subclass returning 0 or less skips setContentView. initViews runs after this step, so
        // lookups made there find the inflated views.
        if (layoutId > 0) {
            setContentView(layoutId);
        }

        // The back view is optional; layouts without it keep the system back behaviour only.
        final View back = findViewById(R.id.hi);
        if (null != back) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        initViews();
        // Status bar styling is gated by isBackButtonEnabled, so a subclass overriding it to false
        // keeps the default status bar.
        if (isBackButtonEnabled()) {
            setupStatusBar();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // force is true here, so the dialog is dismissed even though the activity is finishing.
        dismissDialog(true);
    }

    /**
     * super.setTitle is not called; the text goes only to the subtitle view, not to the window
     * title.
     */
    @Override
    public void setTitle(int resId) {
        String title = getString(resId);
        setSubtitle(title);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is checked, and the event is always passed on, so the check never
        // consumes a touch.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isOutsideEditText(v, event)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(event);
    }

    abstract protected void initViews();

    abstract protected int getLayoutId();

    public void setSubtitle(String subTitle) {
        TextView subtitleView = (TextView) findViewById(R.id.hj);
        if (subtitleView != null) {
            // A null or empty subtitle hides the view instead of showing blank space.
            if (TextUtils.isEmpty(subTitle)) {
                subtitleView.setVisibility(View.GONE);
            } else {
                subtitleView.setVisibility(View.VISIBLE);
                subtitleView.setText(subTitle);
            }
        }
    }

    public void showToast(int resId) {
        showToast(getString(resId));
    }

    public void showToast(String message) {
        AppUtils.showSnackbar(this, message, Snackbar.LENGTH_SHORT);
    }

    protected boolean isBackButtonEnabled() {
        return true;
    }

    protected void setupStatusBar() {
        AppUtils.makeStatusBarTransparent(this);
    }

    /**
     * Returns true only when the focused view is an EditText and the touch falls outside its
     * bounds in window coordinates. The comparisons are strict, so a touch exactly on an edge
     * counts as outside. For example, an EditText at (100,200) of size 300x50 spans x 100..400 and
     * y 200..250, so a touch at (50,220) is outside. A null focus or a non-EditText focus returns
     * false.
     */
    private boolean isOutsideEditText(View view, MotionEvent event) {
        boolean isOutsideEditText = false;
        if (view != null && view instanceof EditText) {
            int[] location = {0, 0};
            view.getLocationInWindow(location);
            int leftBound = location[0];
            int topBound = location[1];
            int bottomBound = topBound + view.getHeight();
            int rightBound = leftBound + view.getWidth();
            if (event.getX() > leftBound && event.getX() < rightBound && event.getY() > topBound && event.getY() < bottomBound) {
                // touch inside the EditText
            } else {
                isOutsideEditText = true;
            }
        }
        return isOutsideEditText;
    }

    private void hideKeyboard(IBinder windowToken) {
        // A view with no window token, such as a detached one, leaves the keyboard alone.
        if (windowToken != null) {
            InputMethodManager inputManager = (InputMethodManager) AppUtils.getSystemService(this, Activity.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void dismissDialog(boolean force) {
        // Without force, a dialog is dismissed only while the activity is not finishing.
        if ((force || !isFinishing()) && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
