/*
 * Builds a centered, fixed-size modal dialog with two buttons, and the user cannot close it with
 * back or by touching outside. onCreate calls initViews, which inflates the layout, makes the
 * dialog non-cancelable and wires both buttons to onClick. show() sizes the window only after
 * super.show() has run, and on the first show super.show() is what creates the content.
 */
package com.beldedor.dailygames.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldedor.dailygames.util.AppUtils;
import com.beldedor.dailygames.ui.BaseActivity;
import com.casual.gameday.R;

public class ExitConfirmDialog extends Dialog implements View.OnClickListener {

    /**
     * Context for inflating the layout and reading resources, and the activity handed to AppUtils
     * when the email is sent.
     */
    private BaseActivity activity;

    public ExitConfirmDialog(BaseActivity activity) {
        super(activity, R.style.h3);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    public void initViews() {
        View contentView = LayoutInflater.from(activity).inflate(R.layout.an, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        Window window = getWindow();
        window.setWindowAnimations(R.style.eo);
        // With both flags off, the dialog can close only through one of the two buttons, because
        // each of them calls dismiss().
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
        // The content must be set before findViewById, or both lookups return null and
        // setOnClickListener throws.
        this.setContentView(contentView, params);
        TextView emailView = findViewById(R.id.eu);
        TextView cancel = findViewById(R.id.ev);
        emailView.setOnClickListener(this);
        cancel.setOnClickListener(this);
    }

    @Override
    public void show() {
        super.show();
        getWindow().setGravity(Gravity.CENTER);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // Width and height are dimension resources converted to whole pixels. setAttributes is
        // what pushes the edited params to the window that is already showing.
        layoutParams.width = activity.getResources().getDimensionPixelSize(R.dimen.fl);
        layoutParams.height = activity.getResources().getDimensionPixelSize(R.dimen.fk);
        getWindow().setAttributes(layoutParams);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The view bound to emailView sends a feedback email before closing, and the other view
            // only closes. Neither click finishes the activity.
            case R.id.eu:
                AppUtils.sendFeedbackEmail(activity, activity.getResources().getString(R.string.d_), activity.getResources().getString(R.string.d8));
                this.dismiss();
                break;
            case R.id.ev:
                this.dismiss();
                break;
        }
    }
}
