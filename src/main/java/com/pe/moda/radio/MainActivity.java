package com.pe.moda.radio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pe.moda.radio.Service.RadioService;

/**
 * The app's start: it starts RadioService on a fresh launch, closes when the notification is swiped
 * away, and tells the service to quit when it is finished for good.
 */
public class MainActivity extends Activity {

    public static boolean isPlaybackBlocked = false;

    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, new IntentFilter("player.close"));
        // A tap on the notification opens the activity while the service runs already.
        if (!getIntent().hasExtra("notificationOpen")) {
            startRadioService("StartPlayer");
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
        if (isFinishing()) {
            startRadioService("QuitHome");
        }
        super.onDestroy();
    }

    private void startRadioService(String action) {
        startService(new Intent(this, RadioService.class).setAction(action).setPackage("com.pe.moda.radio"));
    }
}
