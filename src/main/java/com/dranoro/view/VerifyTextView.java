/*
 * Counts down a resend button: beginWait shows "(60)" and a Handler ticks every second, showing 59
 * down to 1. About 60 s after the call, it restores the label saved by setMyText. canSend reports
 * whether no countdown is running.
 */
package com.dranoro.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

public class VerifyTextView extends TextView {
    /**
     * Label restored when a countdown ends; setMyText keeps it here because setText is overwritten
     * by the ticks.
     */
    private String text = "";

    public void setMyText(String text) {
        this.text = text;
        setText(text);
    }

    private final int waitSecond = 60;
    private int second = waitSecond;
    /**
     * Ticks run on the looper of the thread that created the view.
     */
    private Handler handler = new Handler();

    public VerifyTextView(Context context) {
        super(context);
    }

    public VerifyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void beginWait() {
        // second equals waitSecond only when no countdown is running, and it drops at once, so
        // repeated calls start one chain only.
        if (second == waitSecond) {
            setText("(" + second + ")");
            second--;
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Each tick shows the current value and then lowers it. Once second reaches 0,
                    // the tick restores the label and resets to waitSecond, which ends the chain
                    // and makes canSend true again.
                    if (second > 0) {
                        setText("(" + second + ")");
                        second--;
                        handler.postDelayed(this, 1000);
                    } else {
                        setText(text);
                        second = waitSecond;
                    }

                }
            }, 1000);
        }
    }

    public boolean canSend() {
        return second == waitSecond;
    }
}
