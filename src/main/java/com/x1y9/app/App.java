/*
 * Keeps the app-wide preferences, notification manager and application instance in static fields
 * set in onCreate, so other classes can reach them without a Context. onCreate fills in default
 * preference values, opens the default shared preferences and, on API 26 and up, registers the
 * "memo" channel that showNotification posts to. showNotification takes its title from the
 * "msg_title" preference, with #1 replaced by the index. Every notification uses the fixed id 1,
 * so each new one replaces the one before.
 */
package com.x1y9.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.x1y9.app.util.UiUtils;
import com.x1y9.band.R;

public class App extends Application {

    private static SharedPreferences preferences;
    private static NotificationManager notificationManager;
    private static App instance;

    public static SharedPreferences getAppPreferences(){
        return preferences;
    }
    public static String getResourceString(int resid){
        return instance.getString(resid);
    }
    public static void showNotification(String text, int index){
        String title = preferences.getString("msg_title", App.getResourceString(R.string.msg_title_default));
        Notification.Builder builder = new Notification.Builder(App.getContext())
                .setSmallIcon(R.drawable.icon)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setContentTitle(UiUtils.formatTemplate(title, ""+index))
                .setContentText(text);
        // Channels exist only from API 26; older builders take no channel id.
        if (Build.VERSION.SDK_INT >= 26){
            builder.setChannelId("memo");
        }
        Notification notification = builder.build();
        notificationManager.notify(1, notification);
    }

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Passing false keeps values the user already set, and only missing keys get their
        // defaults from the XML.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26){
            NotificationChannel notificationChannel =  new NotificationChannel("memo", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
