package com.talvatra.snakesnacks;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class SnakeView extends SurfaceView implements SurfaceHolder.Callback {
	
	/** The thread that moves the snake and draws the game */
	private SnakeThread mThread;
	/** Runs the thread's game loop: a new Thread when the surface comes back, as a thread starts only once */
	private Thread mLoop;

	public SnakeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// register our interest in hearing about changes to our surface
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		
		// create thread only; it's started in surfaceCreated()
		mThread = new SnakeThread(holder, context, new Handler());
		
		setFocusable(true); // make sure we get key events
	}
	
	public SnakeThread getThread() {
		return mThread;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mThread.doTouchEvent(event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		return mThread.doKeyDown(keyCode, msg);
	}
	
	/* Callback invoked when the surface dimensions change. */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mThread.setSurfaceSize(width, height);
	}
	
	/* Callback invoked when the Surface has been created and is ready to be used. */
	public void surfaceCreated(SurfaceHolder holder) {
		// Set before starting, since clearing it is what ends the loop that surfaceDestroyed()
		// joins.
		mThread.setRunning(true);
		if (mThread.getState() == Thread.State.NEW) {
			// The same SnakeThread serves every surface, so the game state lives on; only its
			// first run starts it directly.
			mLoop = mThread;
		} else {
			mThread.reloadMusic(getContext()); // surfaceDestroyed() released it
			mLoop = new Thread(mThread);
		}
		mLoop.start();
	}
	
	/* Callback invoked when the Surface has been destroyed: the thread must stop touching it. */
	public void surfaceDestroyed(SurfaceHolder holder) {
		boolean retry = true;
		mThread.setRunning(false);
		// Retry until the loop has ended; returning earlier would let it draw on a surface that is
		// gone.
		while (retry) {
			try {
				mLoop.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
		// Only after the join, so the loop no longer uses what this releases.
		mThread.endall();
	}
}
