/*
 * Launcher activity that stores its latest created instance in a static field; the tests check
 * that the upgrade dialog is built on it.
 */
package com.lanlario.zf51;

import android.app.Activity;
import android.os.Bundle;

/**
 * 全屏启动页(主题见 AndroidManifest)，同时作为升级对话框的基底
 */
public class FullscreenActivity extends Activity {

    public static FullscreenActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }
}
