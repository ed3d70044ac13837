/*
 * Background task that downloads the game's background image and then, on the main thread, posts a
 * custom notification showing the game name, notify text and that image. doInBackground returns
 * the Bitmap, or null on any failure, and onPostExecute passes it to showNotification, which then
 * leaves the image out. Tapping the notification opens GameDetailsActivity for the game. Every
 * notification uses id 10, so each new one replaces the previous one.
 */
package com.beldedor.dailygames.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.beldedor.dailygames.dtd.game.GameData;
import com.beldedor.dailygames.ui.GameDetailsActivity;
import com.casual.gameday.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class NotificationTask extends AsyncTask {

    Context context;

    GameData game;

    @Override
    protected Object doInBackground(Object[] params) {
        return loadBackgroundImage();
    }

    @Override
    protected void onPostExecute(Object o) {
        showNotification((Bitmap) o);
    }

    public NotificationTask(Context context, GameData game) {
        this.context = context;
        this.game = game;
    }

    /**
     * Returns null when bgImg is not a valid URL, the connection fails or the image can't be
     * decoded; the connection is always disconnected in finally.
     */
    protected Bitmap loadBackgroundImage(Void... voids) {
        URL url = null;
        Bitmap bm = null;
        try {
            url = new URL(game.bgImg);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (url == null) {
            return bm;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bm = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return bm;
    }

    protected void showNotification(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        //创建构造器
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setTicker("Hello RemotesViews!");
        //设置小图片
        builder.setSmallIcon(R.drawable.icon);

        builder.setOngoing(false);
        builder.setAutoCancel(true);
        // Later updates under the same id do not sound or vibrate again.
        builder.setOnlyAlertOnce(true);
        // Default sound, vibration and lights.
        builder.setDefaults(Notification.DEFAULT_ALL);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.b7);
        views.setTextViewText(R.id.h_, game.name);
        views.setTextViewText(R.id.ha, game.notify);

        if (bitmap != null) {
            views.setImageViewBitmap(R.id.hc, bitmap);
        }

        // The uptime-based request code gives each PendingIntent its own code, so
        // FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier one that is still
        // pending.
        int requestCode = (int) SystemClock.uptimeMillis();
        //跳转页面的意图
        Intent intent = new Intent(context, GameDetailsActivity.class);
        intent.putExtra("key_game_key", game.key);
        intent.putExtra("key_from", "130");
        // The activity is started from a non-Activity context, which Android only allows with
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The tap action is attached to a view in the custom layout, not set with setContentIntent
        // on the builder.
        views.setOnClickPendingIntent(R.id.h8, pendingIntent);

        //设置精简
        builder.setCustomContentView(views);
        builder.setCustomBigContentView(views);

        Notification notification = builder.build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(10, notification);
    }

}
