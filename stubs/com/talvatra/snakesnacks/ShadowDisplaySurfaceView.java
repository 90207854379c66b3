// Stand-in for the device's display, not the real one: a Robolectric shadow of SurfaceView whose
// holder locks a Canvas over a Bitmap, the surface's size, and posts a frame about 60 times a second.
// Once the surface is taken away it gives no canvas (null), as a device does.
package com.talvatra.snakesnacks;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.locks.ReentrantLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {
	
	private final BitmapSurfaceHolder mHolder = new BitmapSurfaceHolder();
	
	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return mHolder;
	}
	
	public static class BitmapSurfaceHolder extends FakeSurfaceHolder {
		private final ReentrantLock mLock = new ReentrantLock(true);
		private Bitmap mBitmap = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
		private volatile int mFrames;
		
		/** The window system gives the surface a new size, then tells the callbacks */
		@Override
		public void emitSurfaceChanged(int format, int width, int height) {
			mLock.lock();
			try {
				mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				mFrames = 0;
			} finally {
				mLock.unlock();
			}
			super.emitSurfaceChanged(format, width, height);
		}
		
		/** The window takes the surface away: drawing stops at once, and, as on a device, the
		 *  callbacks hear of it a little later */
		public void emitSurfaceDestroyed() {
			mLock.lock();
			mBitmap = null;
			mLock.unlock();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			for (SurfaceHolder.Callback callback : getCallbacks()) callback.surfaceDestroyed(this);
		}
		
		@Override
		public Canvas lockCanvas(Rect dirty) {
			mLock.lock();
			if (mBitmap != null) return new Canvas(mBitmap);
			mLock.unlock();
			return null; // no surface to draw on
		}
		
		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			mFrames++;
			mLock.unlock();
			try {
				Thread.sleep(16); // the display shows the frame until its next refresh
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		
		/** How many frames were posted at the surface's present size */
		public int getFrames() {
			return mFrames;
		}
		
		/** A copy of what the screen shows, taken between frames */
		public Bitmap getScreen() {
			mLock.lock();
			try {
				return mBitmap.copy(Bitmap.Config.ARGB_8888, false);
			} finally {
				mLock.unlock();
			}
		}
	}
}
