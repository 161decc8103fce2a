package com.cylebex.pos;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /**
     * The app's own plugin is not picked up automatically, so it is registered here by class.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate, which is what starts the bridge and
        // snapshots the set of plugins it will serve.
        registerPlugin(AndroidPrintPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
