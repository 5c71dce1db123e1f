/*
 * Counts down to a deadline on SystemClock.elapsedRealtime, calling onTick about once per interval
 * and onFinish when time is up. start fixes the deadline and posts one message. Each handled
 * message computes the time left, calls back and posts the next message, so the countdown exists
 * only as that pending message. cancel and reset remove it, and reset does not restart, so call
 * start afterwards.
 */
package com.drataro.components;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public abstract class CountDownTimer {

    private long mMillisInFuture;

    private long mCountdownInterval;

    private long mStopTimeInFuture;

	
    public CountDownTimer(long millisInFuture, long countDownInterval) {
        mMillisInFuture = millisInFuture;
        mCountdownInterval = countDownInterval;
    }

    public final void cancel() {
        mHandler.removeMessages(MSG);
    }

    /**
     * A non-positive duration calls onFinish at once, on the calling thread, and posts nothing.
     */
    public synchronized final CountDownTimer start() {
        if (mMillisInFuture <= 0) {
            onFinish();
            return this;
        }
        mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
        mHandler.sendMessage(mHandler.obtainMessage(MSG));
        return this;
    }
    

    abstract public void onTick(long millisUntilFinished);

    abstract public void onFinish();


    public void reset(long millisInFuture,long countDownInterval)
    {
    	mMillisInFuture=millisInFuture;
    	mCountdownInterval=countDownInterval;
    	mHandler.removeMessages(MSG);
    }
    
    private static final int MSG = 1;


    /**
     * Built with the no-arg Handler constructor, so the timer must be created on a thread that has
     * a Looper, and callbacks run on that thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            synchronized (CountDownTimer.this) {
                final long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();

                if (millisLeft <= 0) {
                    onFinish();
                } else if (millisLeft < mCountdownInterval) {
                    sendMessageDelayed(obtainMessage(MSG), millisLeft);
                } else {
                    long lastTickStart = SystemClock.elapsedRealtime();
                    onTick(millisLeft);

                    // If onTick ran long, whole intervals are added back until the delay is
                    // non-negative. With a 1000 ms interval and a 2300 ms tick, the delay goes
                    // -1300, then -300, then 700.
                    long delay = lastTickStart + mCountdownInterval - SystemClock.elapsedRealtime();

                    while (delay < 0) delay += mCountdownInterval;

                    sendMessageDelayed(obtainMessage(MSG), delay);
                }
            }
        }
    };
}
