/*
 * Shows a loading dialog in the MyDialog style with the message given at construction and an image
 * that plays a frame animation. onCreate fills the text and takes the AnimationDrawable from the
 * image, and onStart and onStop start and stop it, so the animation runs only while the dialog is
 * started.
 */
package com.dalvera.jsfy.mobilehospital.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvera.jsfy.mobilehospital.R;

/**
 * 加载中对话框：帧动画加提示文字
 */
public class ProgressAlertDialog extends Dialog {

    private String message;
    private AnimationDrawable animation;

    public ProgressAlertDialog(Context context, String message) {
        super(context, R.style.MyDialog);
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress_dialog_layout);
        ((TextView) findViewById(R.id.refreshing_tv)).setText(message);
        // The cast requires the drawable of refreshing_img to be an AnimationDrawable; any other
        // drawable throws ClassCastException when the dialog is created.
        animation = (AnimationDrawable) ((ImageView) findViewById(R.id.refreshing_img)).getDrawable();
    }

    @Override
    protected void onStart() {
        super.onStart();
        animation.start();
    }

    @Override
    protected void onStop() {
        animation.stop();
        super.onStop();
    }
}
