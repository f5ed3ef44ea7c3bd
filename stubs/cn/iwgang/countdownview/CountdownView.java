// Stands for cn.iwgang:countdownview's CountdownView, which no registry serves: a text view that
// counts down from start(ms) as HH:MM:SS and calls its end listener when it reaches zero.
package cn.iwgang.countdownview;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * A TextView with fixed HH:MM:SS text, unlike the library's View, which draws fields set by XML
 * attributes.
 */
public class CountdownView extends TextView {
    private CountDownTimer timer;
    private OnCountdownEndListener endListener;

    public CountdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCountdownEndListener(OnCountdownEndListener listener) {
        endListener = listener;
    }

    /** Counts down from millisecond; nothing runs for a time already over. */
    public void start(long millisecond) {
        stop();
        show(Math.max(millisecond, 0));
        if (millisecond <= 0) return;
        timer = new CountDownTimer(millisecond, 1000) {
            @Override
            public void onTick(long left) {
                show(left);
            }

            @Override
            public void onFinish() {
                show(0);
                if (endListener != null) endListener.onEnd(CountdownView.this);
            }
        }.start();
    }

    public void stop() {
        if (timer != null) timer.cancel();
        timer = null;
    }

    private void show(long millisecond) {
        long s = millisecond / 1000;
        setText(String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stop();
    }

    public interface OnCountdownEndListener {
        void onEnd(CountdownView cv);
    }
}
