/*
 * A dialog whose only content view is a horizontal progress bar built with the same context.
 * getProgressBar exposes that bar so callers can set its max and progress.
 */
package com.lanlario.zf51.dailog;

import android.app.Dialog;
import android.content.Context;

/**
 * 下载新版本时的提示框(含进度条)
 */
public class MyUpdateDailog extends Dialog {

    private MyProgressBar progressBar;

    public MyUpdateDailog(Context context) {
        super(context);
        setTitle("正在升级");
        progressBar = new MyProgressBar(context);
        setContentView(progressBar);
    }

    public MyProgressBar getProgressBar() {
        return progressBar;
    }
}
