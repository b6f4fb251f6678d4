package com.unity3d.player;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

/**
 * Stand-in for the Unity engine's UnityPlayerActivity (the engine is not rebuilt here): an
 * Activity whose content is one plain view standing for the game screen. The game activity
 * extends it and overrides the lifecycle methods as it does with the real one.
 */
public class UnityPlayerActivity extends Activity {
    /** The plain view that stands for the Unity player's game screen. */
    protected View mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new View(this);
        mUnityPlayer.setBackgroundColor(Color.BLACK);
        setContentView(mUnityPlayer);
    }
}
