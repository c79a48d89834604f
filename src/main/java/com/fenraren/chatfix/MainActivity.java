package com.fenraren.chatfix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Launcher screen: starts the OBD service that runs the local chat server, then checks for an update. */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        startForegroundService(new Intent(this, ObdService.class));
        UpdateChecker.checkOnLaunch(this);
    }
}
