package com.beldedor.dailygames.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldedor.dailygames.ui.BaseActivity;
import com.casual.gameday.R;

public class FeedbackChoiceDialog extends Dialog implements View.OnClickListener {
    private BaseActivity activity;
    /**
     * One instance is built once and reused for every click, so each showWithTag call resets its
     * tag and, after the first show, rebuilds its views.
     */
    private FeedbackRateDialog feedbackDialog;

    public FeedbackChoiceDialog(@NonNull BaseActivity activity) {
        super(activity, R.style.h3);
        this.activity = activity;
        feedbackDialog = new FeedbackRateDialog(this.activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    public void initViews() {
        View contentView = LayoutInflater.from(activity).inflate(R.layout.am, null);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        Window window = getWindow();
        window.setWindowAnimations(R.style.eo);
        // Unlike the exit dialog, this one closes on back and on outside touches.
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);
        this.setContentView(contentView, params);
        TextView rateBtn = findViewById(R.id.eq);
        TextView feedbackBtn = findViewById(R.id.er);
        rateBtn.setOnClickListener(this);
        feedbackBtn.setOnClickListener(this);
    }

    @Override
    public void show() {
        super.show();
        getWindow().setGravity(Gravity.CENTER);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = activity.getResources().getDimensionPixelSize(R.dimen.fg);
        layoutParams.height = activity.getResources().getDimensionPixelSize(R.dimen.ff);
        getWindow().setAttributes(layoutParams);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.eq:
                // The tag literals must match exactly the strings FeedbackRateDialog compares
                // against, or that dialog shows its default texts and its button only closes it.
                feedbackDialog.showWithTag("TAG_RATE_US");
                // The next dialog is shown before this one is dismissed. They are separate
                // windows, so closing this one leaves the other up.
                this.dismiss();
                break;
            case R.id.er:
                feedbackDialog.showWithTag("TAG_FEED_BACK");
                this.dismiss();
                break;
        }
    }
}
