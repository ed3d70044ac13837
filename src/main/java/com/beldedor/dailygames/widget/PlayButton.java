/*
 * Centered text button that opens the GameData stored in its tag through AppUtils.openGame, using
 * the application context, when tapped.
 */
package com.beldedor.dailygames.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.beldedor.dailygames.dtd.game.GameData;
import com.beldedor.dailygames.util.AppUtils;

public class PlayButton extends TextView implements View.OnClickListener {

    private int fromType;
    public PlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        setGravity(Gravity.CENTER);
        setHorizontallyScrolling(false);
    }

    @Override
    public void onClick(View v) {
        // The tag must be set to a GameData beforehand; any other tag type throws
        // ClassCastException here.
        GameData gameData = (GameData) getTag();
        AppUtils.openGame(v.getContext().getApplicationContext(), gameData);
    }

    public void setFromType(int fromType) {
        this.fromType = fromType;
    }
}
