/*
 * Shows one dialog in two modes, chosen by the public tag string. "TAG_FEED_BACK" sets the
 * feedback title, body and button text and makes the button send an email. "TAG_RATE_US" sets the
 * rating texts and makes the button open a fixed Play Store package. Callers go through
 * showWithTag, which stores the tag, rebuilds the views if the dialog was already created, shows
 * it and then sizes it in pixels. Any other tag, including the empty default, keeps the layout's
 * own texts, and the button then only dismisses.
 */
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

import com.beldedor.dailygames.util.AppUtils;
import com.beldedor.dailygames.ui.BaseActivity;
import com.casual.gameday.R;

public class FeedbackRateDialog extends Dialog implements View.OnClickListener {

    private BaseActivity activity;
    /**
     * titleView stays null until initViews first runs, so showWithTag also uses it as the marker
     * that the dialog has been created.
     */
    TextView titleView;
    TextView bodyView;
    /**
     * The empty default matches neither mode. tag must not be null, because initViews and onClick
     * call equals on it.
     */
    public String tag = "";

    public FeedbackRateDialog(@NonNull BaseActivity activity) {
        super(activity, R.style.h3);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    /**
     * Runs from onCreate, which Dialog calls only on the first show(), and from showWithTag on
     * later shows. Tag must therefore be set before it runs.
     */
    public void initViews() {
        View contentView = LayoutInflater.from(activity).inflate(R.layout.al, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        Window window = getWindow();
        window.setWindowAnimations(R.style.eo);
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);
        // When this runs again, setContentView replaces the earlier content, so the button found
        // below is a new view and must get its listener again.
        this.setContentView(contentView, params);
        titleView = findViewById(R.id.en);
        bodyView = findViewById(R.id.eo);
        TextView sendBtn = findViewById(R.id.ep);
        if (tag.equals("TAG_FEED_BACK")) {
            titleView.setText(activity.getResources().getText(R.string.gq));
            bodyView.setText(activity.getResources().getText(R.string.gp));
            sendBtn.setText(activity.getResources().getText(R.string.go));
        } else if (tag.equals("TAG_RATE_US")) {
            titleView.setText(activity.getResources().getText(R.string.gt));
            bodyView.setText(activity.getResources().getText(R.string.gs));
            sendBtn.setText(activity.getResources().getText(R.string.gr));
        }
        sendBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The action is chosen from the tag at click time, and the texts were set from the same
        // tag, so they stay consistent unless tag is assigned directly between show and click.
        switch (v.getId()) {
            case R.id.ep:
                if (tag.equals("TAG_FEED_BACK")) {
                    AppUtils.sendFeedbackEmail(activity, activity.getResources().getString(R.string.d9), activity.getResources().getString(R.string.d8));
                } else if (tag.equals("TAG_RATE_US")) {
                    AppUtils.openPlayStore(activity, "com.casual.gameday");
                }
                // The dialog closes after either action, and also when the tag matches no mode.
                dismiss();
                break;
        }
    }

    /**
     * Tag is set before show() so that initViews sees it; after an earlier show() has created the
     * dialog, initViews runs here again. The size is applied after show(), once the window exists,
     * in pixels from dimension resources.
     */
    public void showWithTag(String tag) {
        this.tag = tag;
        // Example: the first showWithTag("TAG_RATE_US") finds titleView null, and show() then runs
        // onCreate, which shows the rating texts. A later showWithTag("TAG_FEED_BACK") finds
        // titleView set and rebuilds with the feedback texts before showing.
        if (titleView != null) {
            initViews();
        }
        this.show();
        getWindow().setGravity(Gravity.CENTER);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = activity.getResources().getDimensionPixelSize(R.dimen.fe);
        layoutParams.height = activity.getResources().getDimensionPixelSize(R.dimen.fd);
        getWindow().setAttributes(layoutParams);
    }
}
