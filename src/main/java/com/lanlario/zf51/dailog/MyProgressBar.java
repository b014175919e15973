/*
 * A ProgressBar fixed to the platform's horizontal style and built in code without XML attributes.
 */
package com.lanlario.zf51.dailog;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * 水平进度条
 */
public class MyProgressBar extends ProgressBar {

    public MyProgressBar(Context context) {
        super(context, null, android.R.attr.progressBarStyleHorizontal);
    }
}
