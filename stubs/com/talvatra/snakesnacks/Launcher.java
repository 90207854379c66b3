// The start, not part of the game: does the host's part (the launcher, the window system and the
// device's media) under Robolectric, lets the game run for two seconds on a 320x480 surface,
// writes the screen to target/screen.png and prints the game state and score.
// Run it with: mvn -q test -Dtest=Launcher
package com.talvatra.snakesnacks;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
	
	/** Starts SnakeSnacks as the launcher does, on a device that can play its media */
	static ActivityController<SnakeSnacks> launch() {
		// Every data source gets a 60 s clip that prepares at once; without this, Robolectric's
		// player has no media to play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		return Robolectric.buildActivity(SnakeSnacks.class).setup();
	}
	
	/** The window system creates the view's surface and gives it a size */
	static ShadowDisplaySurfaceView.BitmapSurfaceHolder showSurface(SnakeView view, int width, int height) {
		ShadowDisplaySurfaceView.BitmapSurfaceHolder holder =
				(ShadowDisplaySurfaceView.BitmapSurfaceHolder) view.getHolder();
		view.surfaceCreated(holder);
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
		return holder;
	}
	
	@Test
	public void start() throws Exception {
		SnakeView view = launch().get().findViewById(R.id.surface);
		ShadowDisplaySurfaceView.BitmapSurfaceHolder holder = showSurface(view, 320, 480);
		Thread.sleep(2000);
		
		Bitmap screen = holder.getScreen();
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Bundle state = view.getThread().saveState(new Bundle());
		System.out.println("Snake Snacks: game state " + view.getThread().getGameState()
				+ ", score " + state.getInt("mScore") + "; screen written to target/screen.png");
		view.surfaceDestroyed(holder);
	}
}
