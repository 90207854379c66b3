/*
 * Connects the game screen's menu and lifecycle to the game thread that belongs to the surface
 * view. onCreate hides the title bar, inflates the layout and takes the thread from the view. The
 * thread's state then drives everything else: menu choices, pausing and saving all go through
 * calls on that thread, so the activity holds no game data of its own.
 */
package com.talvatra.snakesnacks;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

public class SnakeSnacks extends Activity {
	// Menu ids
    private static final int MENU_MENU = 1;
    private static final int MENU_START = 2;
    private static final int MENU_PAUSE = 3;
    private static final int MENU_RESUME = 4;
    private static final int MENU_RESTART = 5;

    private SnakeView mSnakeView;
    private SnakeThread mSnakeThread;
	private boolean isRunning;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.main);
        
        mSnakeView = findViewById(R.id.surface);
        
        mSnakeThread = mSnakeView.getThread();
                
        // A fresh launch goes straight to running; a restored bundle instead reloads position,
        // heading, score and tail and leaves the game paused.
        if (savedInstanceState == null) {
        	mSnakeThread.setState(SnakeThread.STATE_RUNNING);
        } else {
        	mSnakeThread.restoreState(savedInstanceState);
        }
    }
    
    /* Menu Stuff */
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
    	super.onCreateOptionsMenu(menu);
    	menu.add(0, MENU_MENU,		0, R.string.menu_menu);
    	menu.add(0, MENU_START,		0, R.string.menu_start);
    	menu.add(0, MENU_PAUSE,		0, R.string.menu_pause);
    	menu.add(0, MENU_RESUME,	0, R.string.menu_resume);
    	menu.add(0, MENU_RESTART,	0, R.string.menu_restart);
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
    	switch(item.getItemId()){
    	// goToMenu resets score, tail and apple before showing the menu.
    	case MENU_MENU:
    		mSnakeThread.goToMenu();
    		handled = true;
    		break;
    	// Start and Resume both call unpause, which resets the thread's clock so time spent paused
    	// does not count as movement.
    	case MENU_START:
    		mSnakeThread.unpause();
    		handled = true;
    		break;
    	case MENU_PAUSE:
    		mSnakeThread.pause();
    		handled = true;
    		break;
    	case MENU_RESUME:
    		mSnakeThread.unpause();
    		handled = true;
    		break;
    	case MENU_RESTART:
    		mSnakeThread.restart();
    		handled = true;
    		break;
    	default:
    		handled = false;
    	}
    	return handled;
    }
    
    /**
     * Invoked when the Activity loses user focus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mSnakeThread.pause(); // pause game when Activity pauses
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // just have the View's thread save its state into our Bundle
        super.onSaveInstanceState(outState);
        // Tail points are stored as parallel x and y int arrays that restoreState reads back in
        // onCreate.
        mSnakeThread.saveState(outState);
    }
}
