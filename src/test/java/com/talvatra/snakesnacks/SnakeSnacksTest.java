/*
 * Drives the SnakeSnacks activity under Robolectric through Launcher, feeding touches, keys and
 * menu selections to the SnakeView and checking the SnakeThread's game state, its saved Bundle,
 * private fields read by reflection and the pixels the surface holder captured. The game loop runs
 * on its own thread, so checks poll with await until a condition holds or ten seconds pass. Each
 * test calls launch first to fill the shared fields controller, activity, view, thread and holder,
 * and shutDown stops a loop still alive after the test.
 */
package com.talvatra.snakesnacks;

import static com.talvatra.snakesnacks.SnakeThread.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SnakeSnacksTest {
	// colours of the placeholder art
	private static final int BG_LAND = Color.rgb(40, 60, 120);
	/**
	 * Expected background on a taller-than-wide surface, checked against a 320x480 and a 400x600
	 * size.
	 */
	private static final int BG_PORT = Color.rgb(120, 60, 40);
	private static final int HEAD = Color.rgb(240, 220, 0);
	/**
	 * The head shows in either colour, so pixel checks accept both HEAD and HEAD_TONGUE.
	 */
	private static final int HEAD_TONGUE = Color.rgb(240, 120, 0);

	private ActivityController<SnakeSnacks> controller;
	private SnakeSnacks activity;
	private SnakeView view;
	private SnakeThread thread;
	private ShadowDisplaySurfaceView.BitmapSurfaceHolder holder;

	/**
	 * A width of 0 shows no surface and waits for no frame, for tests that only call menu and
	 * thread methods; with a size, waiting for a posted frame means the loop is drawing before the
	 * test acts.
	 */
	private void launch(int width, int height) throws InterruptedException {
		controller = Launcher.launch();
		activity = controller.get();
		view = activity.findViewById(R.id.surface);
		thread = view.getThread();
		if (width > 0) {
			holder = Launcher.showSurface(view, width, height);
			await(() -> holder.getFrames() > 0); // the game shows before a user acts on it
		}
	}

	@After
	public void shutDown() {
		// Stops only a thread that is still alive; surfaceDestroyed joins the loop, so no game
		// thread outlives the test.
		if (thread != null && thread.isAlive()) view.surfaceDestroyed(holder);
	}

	@Test
	public void launchDrawsTheMenuScreenAndPlaysTheMusic() throws Exception {
		launch(320, 480);
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertEquals(STATE_MENU, thread.getGameState());
		MediaPlayer player = field("mMediaPlayer");
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
		Bitmap screen = holder.getScreen();
		assertEquals(BG_PORT, screen.getPixel(315, 475));
		// Screen y runs down and game y up, so the start head at game point (70, 62) sits on
		// screen row 480 - 62 = 418.
		int head = screen.getPixel(70, 480 - 62);
		assertTrue(head == HEAD || head == HEAD_TONGUE);
		assertNotEquals(BG_PORT, screen.getPixel(305, 175)); // the button box
	}

	@Test
	public void optionsMenuItemsCallTheirThreadMethods() throws Exception {
		launch(0, 0);
		RoboMenu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		String titles = "";
		// Each title gets a trailing space, which the expected string keeps.
		for (int i = 0; i < menu.size(); i++) titles += menu.getItem(i).getTitle() + " ";
		assertEquals("Menu Start Pause Resume Restart ", titles);
		assertSelects("Menu", STATE_MENU);
		assertSelects("Start", STATE_RUNNING);
		assertSelects("Pause", STATE_PAUSE);
		assertSelects("Resume", STATE_RUNNING);
		select("Pause");
		assertSelects("Restart", STATE_RUNNING);
		// An item id the activity does not handle makes onOptionsItemSelected return false.
		assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(99)));
	}

	@Test
	public void menuAfterALostGameSetsUpAFreshGame() throws Exception {
		launch(320, 480);
		select("Start");
		// A touch straight below the head at (70, 62) turns it down toward the bottom edge.
		touch(70, 480); // straight down, out of the playfield
		await(() -> thread.getGameState() == STATE_LOSE);
		assertSelects("Menu", STATE_MENU);
		Bundle s = state();
		assertEquals(0, s.getInt("mScore"));
		assertEquals(70, s.getDouble("mX"), 0);
		assertEquals(62, s.getDouble("mY"), 0);
		// A fresh game's xArray has 10 entries; eating the apple grows it to 12.
		assertEquals(10, s.getIntArray("xArray").length);
		long t0 = System.currentTimeMillis();
		assertSelects("Start", STATE_RUNNING);
		assertMovesFrom(70, t0);
		assertEquals(STATE_RUNNING, thread.getGameState());
	}

	@Test
	public void touchTurnsTheHeadTowardThePointOnlyWhileRunning() throws Exception {
		launch(320, 480);
		// The touch comes before Start; waiting two more frames gives the loop time to handle it,
		// and the heading must still be PI/2 once running.
		touch(300, 80); // on the menu screen
		int frames = holder.getFrames();
		await(() -> holder.getFrames() > frames + 1);
		select("Start");
		await(() -> state().getDouble("mX") > 75);
		// Heading is atan2(dx, dy), so PI/2 points along +x, which is why mX grows.
		assertEquals(Math.PI / 2, state().getDouble("mHeading"), 0);

		// Screen y 80 on a 480-high surface is game y 400.
		touch(300, 80); // the point (300, 400) with y up
		await(() -> state().getDouble("mHeading") != Math.PI / 2);
		Bundle s = state();
		// The 0.05 tolerance covers the head moving between the touch and the read.
		assertEquals(Math.atan2(300 - s.getDouble("mX"), 400 - s.getDouble("mY")), s.getDouble("mHeading"), 0.05);
	}

	@Test
	public void dpadCentreStartsPausesAndResumesWithoutAJump() throws Exception {
		launch(320, 480);
		Thread.sleep(1000); // the menu screen stays a while: the game clock must not count it
		long t0 = System.currentTimeMillis();
		assertTrue(key(KeyEvent.KEYCODE_DPAD_CENTER));
		assertEquals(STATE_RUNNING, thread.getGameState());
		assertMovesFrom(70, t0);
		assertTrue(key(KeyEvent.KEYCODE_DPAD_CENTER));
		assertEquals(STATE_PAUSE, thread.getGameState());
		assertTrue(key(KeyEvent.KEYCODE_DPAD_CENTER));
		assertEquals(STATE_RUNNING, thread.getGameState());
		// DPAD_LEFT is not handled, so dispatch returns false and the state stays RUNNING.
		assertFalse(key(KeyEvent.KEYCODE_DPAD_LEFT));
		assertEquals(STATE_RUNNING, thread.getGameState());
	}

	@Test
	public void eatingTheAppleScoresGrowsTheTailAndPlacesANewApple() throws Exception {
		launch(320, 480);
		select("Start");
		double appleX = field("mAppleX"), appleY = field("mAppleY");
		// Flips the apple's game y to a screen y so the head turns straight at it.
		touch((float) appleX, (float) (480 - appleY));
		await(() -> state().getInt("mScore") == 1);
		SoundPool sounds = field("mSoundPool");
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.gobble));
		assertNotEquals(appleX, (double) field("mAppleX"), 0);
		await(() -> state().getIntArray("xArray").length == 12);
	}

	@Test
	public void losingPausesTheMusicAndRestartStartsAFreshGame() throws Exception {
		launch(320, 480);
		select("Start");
		touch(70, 480);
		await(() -> thread.getGameState() == STATE_LOSE);
		MediaPlayer player = field("mMediaPlayer");
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
		Thread.sleep(1000); // the lost game stays a while: the new game's clock must not count it
		long t0 = System.currentTimeMillis();
		assertSelects("Restart", STATE_RUNNING);
		assertEquals(0, state().getInt("mScore"));
		assertEquals(10, state().getIntArray("xArray").length);
		assertMovesFrom(70, t0);
		assertEquals(STATE_RUNNING, thread.getGameState());
	}

	@Test
	public void leavingPausesAndResumeContinues() throws Exception {
		launch(320, 480);
		select("Start");
		await(() -> state().getDouble("mX") > 80);
		// Pausing the activity must pause both the game and the music.
		controller.pause();
		assertEquals(STATE_PAUSE, thread.getGameState());
		MediaPlayer player = field("mMediaPlayer");
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
		double x = state().getDouble("mX");
		// Two more frames are drawn while paused, proving mX holds still rather than only not yet
		// changed.
		int frames = holder.getFrames();
		await(() -> holder.getFrames() > frames + 1);
		assertEquals(x, state().getDouble("mX"), 0);
		long t0 = System.currentTimeMillis();
		assertSelects("Resume", STATE_RUNNING);
		assertMovesFrom(x, t0);
	}

	@Test
	public void recreatedActivityGetsTheGameBackPaused() throws Exception {
		launch(480, 320);
		select("Start");
		touch(300, 80);
		await(() -> state().getDouble("mHeading") != Math.PI / 2 && state().getDouble("mX") > 80);
		controller.pause();
		// Stopping the loop first means the state saved before recreation no longer changes.
		view.surfaceDestroyed(holder);
		Bundle before = state();

		controller.recreate();
		thread = ((SnakeView) controller.get().findViewById(R.id.surface)).getThread();
		assertEquals(STATE_PAUSE, thread.getGameState());
		Bundle after = state();
		for (String key : new String[] {"mX", "mY", "mHeading"})
			assertEquals(key, before.getDouble(key), after.getDouble(key), 0);
		// A 480x320 surface is wider than tall, hence the landscape layout.
		assertEquals(LAYOUT_LANDSCAPE, after.getInt("mLayout"));
		assertEquals(before.getInt("mScore"), after.getInt("mScore"));
		assertArrayEquals(before.getIntArray("xArray"), after.getIntArray("xArray"));
		assertArrayEquals(before.getIntArray("yArray"), after.getIntArray("yArray"));
	}

	@Test
	public void surfaceSizePicksTheBackgroundAndScalesIt() throws Exception {
		launch(600, 400);
		await(() -> holder.getScreen().getPixel(595, 395) == BG_LAND);
		assertEquals(LAYOUT_LANDSCAPE, state().getInt("mLayout"));
		// Swapping the sides makes the loop pick and scale the other background.
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 400, 600);
		await(() -> holder.getScreen().getPixel(395, 595) == BG_PORT);
		assertEquals(LAYOUT_PORTRAIT, state().getInt("mLayout"));
	}

	@Test
	public void destroyingTheSurfaceStopsTheThreadAndReleasesTheMusic() throws Exception {
		launch(320, 480);
		// A one-element array lets the handler lambda record the exception.
		Throwable[] crash = {null};
		thread.setUncaughtExceptionHandler((t, e) -> crash[0] = e);
		// The holder drops its bitmap 50 ms before the callbacks run, so the loop meets a null
		// canvas and must not crash.
		holder.emitSurfaceDestroyed(); // the loop gets no canvas before it is stopped
		assertNull(crash[0]);
		assertFalse(thread.isAlive());
		MediaPlayer player = field("mMediaPlayer");
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	// the user leaves the app and comes back to it
	@Test
	public void theGameRunsAgainWhenTheSurfaceComesBack() throws Exception {
		launch(320, 480);
		MediaPlayer released = field("mMediaPlayer");
		// Makes calls on a released player fail as a device does instead of being ignored, so the
		// check below needs a new player.
		shadowOf(released).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as on a device
		holder.emitSurfaceDestroyed();
		// A started thread cannot start again, so surfaceCreated wraps the SnakeThread in a new
		// Thread and reloads the music.
		Launcher.showSurface(view, 320, 480);
		await(() -> holder.getFrames() > 0);
		assertSelects("Start", STATE_RUNNING);
		// Read again because reloading replaced the player.
		MediaPlayer player = field("mMediaPlayer");
		assertTrue(player.isPlaying());
		await(() -> state().getDouble("mX") > 75);
		// The loop now runs in a wrapper thread while the SnakeThread itself is finished, so
		// shutDown would skip it; the test stops it here.
		holder.emitSurfaceDestroyed();
	}

	private Bundle state() {
		return thread.saveState(new Bundle());
	}

	/** The head leaves x0 at the game's speed, 100 px a second, with no jump */
	private void assertMovesFrom(double x0, long t0) throws InterruptedException {
		// At 100 px a second, 1000 ms lets the head move at most 1000 / 10 + 2 = 102 px; the 2 px
		// covers rounding and timing slack.
		await(() -> state().getDouble("mX") > x0);
		double moved = state().getDouble("mX") - x0;
		assertTrue("jumped " + moved + " px", moved <= (System.currentTimeMillis() - t0) / 10.0 + 2);
	}

	/**
	 * Builds a fresh menu each time, as the options menu is not kept, and returns the activity's
	 * handled flag.
	 */
	private boolean select(String title) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(title)) return activity.onOptionsItemSelected(item);
		}
		// A misspelled title fails the test rather than selecting nothing.
		throw new AssertionError("no menu item " + title);
	}

	private void assertSelects(String title, int state) {
		assertTrue(select(title));
		assertEquals(title, state, thread.getGameState());
	}

	private void touch(float x, float y) {
		// Down and event time 0 and meta state 0 are enough for the view to pass the point on to
		// doTouchEvent, which must report it handled.
		assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0)));
	}

	private boolean key(int keyCode) {
		return view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	@SuppressWarnings("unchecked")
	private <T> T field(String name) throws ReflectiveOperationException {
		// Reads private SnakeThread fields that saveState does not expose, such as the media
		// player and apple position.
		Field f = SnakeThread.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(thread);
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms and fails with "timed out" after 10 seconds, so a stuck loop cannot
		// hang the run.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}
}
