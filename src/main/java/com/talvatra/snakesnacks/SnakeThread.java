package com.talvatra.snakesnacks;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.HashMap;

/**
 * Game loop and state for one game. Game coordinates have the origin at the bottom-left with y
 * growing upwards, and every draw flips them with mCanvasHeight - y. Most updates take the
 * SurfaceHolder lock, which the frame loop holds for a whole frame.
 */
public class SnakeThread extends Thread{
	
	public final static int STATE_NONE = 0;
	public final static int STATE_MENU = 1;
	public final static int STATE_RUNNING = 2;
	public final static int STATE_PAUSE = 3;
	public final static int STATE_LOSE = 4;
	public final static int STATE_WIN = 5;
	
	public final static int LAYOUT_PORTRAIT = 0;
	public final static int LAYOUT_LANDSCAPE = 1;
	
	private final static int SOUND_GOBBLE = 1;
	
	/** Movement speed of the snake in pixels per second */
	private final static double SPEED = 100;
	
	/** Set to zero to disable debugging functions */
	public final static int DEBUG_NONE = 0;
	/**
	 * Display frame rate if game running
	 */
	public final static int DEBUG_FPS = 1 << 0;
	/**
	 * Display surface dimensions if game running
	 */
	private final static int DEBUG_DIMENSIONS = 
		1 << 1;
	/**
	 * Show the apple hit circle and the tail points as well
	 */
	private final static int DEBUG_FULL = DEBUG_DIMENSIONS | DEBUG_FPS;
	
	private boolean mRun;

	private double mX,mY;
	private double mAppleX,mAppleY;
	private double mHeading; // angle in radians, 0 = North, PI/2 = East etc
	private MotionEvent mNextEvent;

	private int mTailLength;
	private Point[] mTailPoints;
	private int mLayout;
	private int mScore;
	
	private int mMode = STATE_MENU;
	
	private int mDebug;
	/**
	 * -1 in both means no pending touch target.
	 */
	private int mTargetX = -1, mTargetY = -1;
	
	private long mLastTime, mLastFrameTime, mLastFPSTime;
	private int mFramesSec, mFramesPerSec;
	private final Long[] mFrameTimes = new Long[10];
	
	/** The drawable to use as the background of the animation canvas */
	private Bitmap mBackgroundLand,mBackgroundPort;
	private Bitmap mBackgroundImage;
	private Drawable mHeadImage, mAppleImage, mHeadNoTongue,mHeadTongue;
	private SurfaceHolder mSurfaceHolder;
	private int mCanvasWidth,mCanvasHeight;
	private int mHeadWidth,mHeadHeight;
	private int mAppleWidth,mAppleHeight;
	private Paint mRedPaint, mTextPaint, mTailPaint, mTailBgPaint, mButtonPaint;
	private Path mPath;
	private PathEffect mDashEffect,mCornerEffect,mTailEffect;
	private MediaPlayer mMediaPlayer;
	
	private SoundPool mSoundPool;
	private HashMap<Integer, Integer> mSoundPoolMap;

	public SnakeThread(SurfaceHolder surfaceHolder, Context context,
            Handler handler) {
		// get handles to some important objects
        mSurfaceHolder = surfaceHolder;
        
    	Resources res = context.getResources();
        // cache handles to our key sprites & other drawables
        mHeadNoTongue 	= res.getDrawable(R.drawable.head_sm);
        mHeadImage 		= mHeadNoTongue;
        mHeadTongue 	= res.getDrawable(R.drawable.head_sm_tng);
        mAppleImage 	= res.getDrawable(R.drawable.apple);
        mBackgroundLand = BitmapFactory.decodeResource(res, R.drawable.bg_bl_land);
        mBackgroundImage = mBackgroundLand;
        mBackgroundPort = BitmapFactory.decodeResource(res, R.drawable.bg_bl_port);
        
        mHeadWidth 		= mHeadImage.getIntrinsicWidth();
        mHeadHeight 	= mHeadImage.getIntrinsicHeight();
        mAppleWidth 	= mAppleImage.getIntrinsicWidth();
        mAppleHeight 	= mAppleImage.getIntrinsicHeight();
        
        mCanvasWidth 	= mBackgroundImage.getWidth();
        mCanvasHeight 	= mBackgroundImage.getHeight(); 
        mLayout = mCanvasWidth < mCanvasHeight ? LAYOUT_PORTRAIT : LAYOUT_LANDSCAPE;
        
        mSoundPool = new SoundPool(4,AudioManager.STREAM_MUSIC,100);
        mSoundPoolMap = new HashMap<Integer, Integer>();
        mSoundPoolMap.put(SOUND_GOBBLE, mSoundPool.load(context, R.raw.gobble, 1));
        
        initPaints();
        
        // Must come before initialiseGame, since placeApple draws positions from mCanvasWidth and
        // mCanvasHeight.
        setSurfaceSize(320,480);
        
        initialiseGame();
        
        mLastTime = System.currentTimeMillis();
        
        mMediaPlayer = MediaPlayer.create(context,R.raw.background);
        mMediaPlayer.setLooping(true);
        
        // setState starts or pauses mMediaPlayer, so it can only run once the player exists.
        setState(STATE_MENU);
    }
	
	private void initialiseGame(){
		mTailLength = 10;
		mScore = 0;
		// init segments
		initPosition();
		placeApple();
	}
	
	private void placeApple(){
		// Starting at 0 forces at least one draw for each axis; draws repeat until the apple is at
		// least 15 px from every edge.
		mAppleX = 0D;
		mAppleY = 0D;
		while(mAppleX < 15 || mCanvasWidth - mAppleX < 15)
		{
			mAppleX = Math.random()*mCanvasWidth;
		}
		while(mAppleY < 15 || mCanvasHeight - mAppleY < 15)
		{
			mAppleY = Math.random()*mCanvasHeight;
		}
	}

	private void initPaints(){
		mRedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mRedPaint.setARGB(255,255,0,0);
		
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setARGB(255,255,0,0);
		mTextPaint.setTextSize(28);
		
		// Stamps the triangle from makePathDash every 16 px along the path, bent to follow its
		// curves.
		mDashEffect = new PathDashPathEffect(makePathDash(),
				16,0,PathDashPathEffect.Style.MORPH);
		
		mCornerEffect = new CornerPathEffect(12);
		
		// The inner corner effect runs first, so the dashes follow the rounded tail.
		mTailEffect = new ComposePathEffect(mDashEffect,mCornerEffect);
		
		// Tail outline paint
		mTailPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The tail is drawn twice over the same path: a plain stroke underneath, then this dashed
		// outline on top.
		mTailPaint.setStyle(Paint.Style.STROKE);
		mTailPaint.setStrokeWidth(10);
		mTailPaint.setPathEffect(mTailEffect);
		mTailPaint.setARGB(255, 71, 141, 0);
		// Tail fill paint
		mTailBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTailBgPaint.setStyle(Paint.Style.STROKE);
		mTailBgPaint.setStrokeWidth(10);
		mTailBgPaint.setARGB(255,102,204,0);
		mTailBgPaint.setPathEffect(mCornerEffect);
		
		// Button paint
		mButtonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mButtonPaint.setARGB(180,19,177,0);
	}
	
	private void initPosition(){
		
		// Points are 6 px apart, the same gap updatePhysics waits for before adding a point, so
		// the starting tail is spaced like a grown one.
		mTailPoints = new Point[] {
				new Point(70, 62),
				new Point(64, 62),
				new Point(58, 62),
				new Point(52, 62),
				new Point(46, 62),
				new Point(40, 62),
				new Point(34, 62),
				new Point(28, 62),
				new Point(22, 62),
				new Point(16, 62)
		};
		
		// Head sits on the first tail point; heading PI/2 is East.
		mX = 70;
		mY = 62D;
		mHeading = Math.PI/2;
		mPath = new Path();
	}
	
	public void doStart() {
        synchronized (mSurfaceHolder) {                         
        }
    }
	
	/**
	 * Queues a touch event to be handled on the next frame.
	 */
	boolean doTouchEvent(MotionEvent event) {
		// Only the latest touch is kept; earlier touches arriving before the next frame are
		// dropped.
		mNextEvent = event;
		return true;
	}
	
	/**
     * Handle a key-down event.
     * 
     * @param keyCode the key that was pressed
     * @param msg the original event object
     * @return true if the key was handled
     */
    boolean doKeyDown(int keyCode, KeyEvent msg) {
    	boolean handled = false;
        synchronized (mSurfaceHolder) {
        	// Menu, pause and running button support
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                handled = true;
                if (mMode == STATE_MENU) {
                	unpause();
                } else if (mMode == STATE_RUNNING) {
                	pause(); 
                } else if (mMode == STATE_PAUSE){
                	unpause();
                }
            }
        }
        return handled;
    }
	
	/**
     * Callback invoked when the surface dimensions change.
     */
    public void setSurfaceSize(int width, int height) {
        // synchronized to make sure these all change atomically
        synchronized (mSurfaceHolder) {
            mCanvasWidth = width;
            mCanvasHeight = height;
            
            mLayout = mCanvasWidth < mCanvasHeight ? LAYOUT_PORTRAIT : LAYOUT_LANDSCAPE;
            
            // pick the background for the layout and scale it to the surface
            mBackgroundImage = (mLayout == LAYOUT_LANDSCAPE) ? mBackgroundLand : mBackgroundPort;
            // Scales from the unscaled source bitmap each time, so repeated size changes do not
            // compound the loss from earlier scaling.
            mBackgroundImage = Bitmap.createScaledBitmap(
            		mBackgroundImage, width, height, true);
        }
    }

	/**
     * Returns the current game state.
     * 
     * @return one of the STATE_ constants
     */
    public int getGameState(){
    	return mMode;
    }
    
    public void setState(int mode){
        synchronized (mSurfaceHolder) {
        	// STATE_NONE and STATE_WIN leave the music as it is.
        	switch(mode){
        	    case STATE_MENU:
        	    case STATE_RUNNING:
        	    	mMediaPlayer.start();
        	    	break;
        	    case STATE_PAUSE:
        	    case STATE_LOSE:
        	    	mMediaPlayer.pause();
        	    	break;
        	}
        	mMode = mode;
        }
    }
    
   /**
    * Build the triangle Path used to dash the tail
    */
    private static Path makePathDash() {
    	Path p = new Path();
    	// Triangle 18 px long and 12 px tall, centred across the path line.
    	p.moveTo(9,-6);
    	p.lineTo(18,6);
    	p.lineTo(0,6);
    	return p;
    }
	
	/**
	 * Pushes point onto the front of the tail, dropping the oldest point when the length is
	 * unchanged. Negative coordinates are clamped to 0, which changes the caller's Point.
	 */
	private void addPoint(Point point){
		Point[] p = new Point[mTailLength];
		if(point.x < 0) point.x = 0;
		if(point.y < 0) point.y = 0;
		
		int oldLength = mTailPoints.length;
		
		p[0] = point;
		
		for(int i=1, j=0;i < oldLength;i++){
			p[i] = mTailPoints[j++];
		}
		// Add extra delay dots
		if(oldLength < mTailLength){
			for(int j=oldLength;j<mTailLength;j++){
				p[j] = mTailPoints[oldLength - 1];
			}
		}
		
		mTailPoints = p;
	}
	
	/**
     * Used to signal the thread whether it should be running or not.
     * Passing true allows the thread to run; passing false will shut it
     * down if it's already running. Calling start() after this was most
     * recently called with false will result in an immediate shutdown.
     * 
     * @param b true to run, false to shut down
     */
    public void setRunning(boolean b) {
        mRun = b;
    }
	/**
     * Restores game state from the indicated Bundle. Typically called when
     * the Activity is being restored after having been previously
     * destroyed.
     * 
     * @param savedState Bundle containing the game state
     */
    public synchronized void restoreState(Bundle savedState) {
        synchronized (mSurfaceHolder) {
            // A restored game comes back paused, with the music paused.
            setState(STATE_PAUSE);
            
            // Read doubles
            mX 			= savedState.getDouble("mX");
            mY 			= savedState.getDouble("mY");
            mHeading 	= savedState.getDouble("mHeading");

            mLayout 	= savedState.getInt("mLayout");
            mScore 		= savedState.getInt("mScore");

            int[] xArray = savedState.getIntArray("xArray");
            int[] yArray = savedState.getIntArray("yArray");
            
            mTailPoints	= new Point[xArray.length];
            for(int i=0;i<xArray.length;i++){
            	mTailPoints[i] = new Point(xArray[i], yArray[i]);
            }
            // Keeps the array size in addPoint equal to the restored tail.
            mTailLength = mTailPoints.length;
        }
    }
    
    /**
     * Dump game state to the provided Bundle. Typically called when the
     * Activity is being suspended.
     * 
     * @return Bundle with this view's state
     */
    public Bundle saveState(Bundle outState) {
        synchronized (mSurfaceHolder) {
            if (outState != null) {
                // Save doubles
            	outState.putDouble("mX", mX);
            	outState.putDouble("mY", mY);
            	outState.putDouble("mHeading", mHeading);
            	outState.putInt("mLayout", mLayout);
            	outState.putInt("mScore", mScore);
            	// Parallel arrays of equal length; restoreState reads the same keys and rebuilds
            	// one Point per index.
            	int[] xArray = new int[mTailPoints.length];
            	int[] yArray = new int[mTailPoints.length];
            	for(int i=0;i<mTailPoints.length;i++){
            		xArray[i] = mTailPoints[i].x;
            		yArray[i] = mTailPoints[i].y;
            	}
            	outState.putIntArray("xArray", xArray);
            	outState.putIntArray("yArray", yArray);
            }
        }
        
        return outState;
    }
    
    /**
     * Pauses the physics update & animation.
     */
    public void pause() {
        synchronized (mSurfaceHolder) {
            if (mMode == STATE_RUNNING) setState(STATE_PAUSE);
        }
    }

    /**
     * Resumes from a pause.
     */
    public void unpause() {
    	
        // Move the real time clock up to now
        synchronized (mSurfaceHolder) {
        	// Without this, the first dt after a pause would span the whole pause: 5 s at SPEED
        	// 100 would jump the head 500 px.
        	mLastTime = System.currentTimeMillis();
        	setState(STATE_RUNNING);
        }
        
    }
    
    @Override
    public void run() {
    	// Set directly rather than through setState, so the music is left as it is.
    	mMode = STATE_MENU;
        while (mRun) {
        	Canvas c = null;
            try {
                // lockCanvas can return null; the updates still run and only drawing is skipped.
                // The finally posts the canvas even if an update throws.
                c = mSurfaceHolder.lockCanvas(null);
                // Holding the lock for the whole frame keeps UI-thread calls such as pause or
                // setSurfaceSize from landing mid-frame.
                synchronized (mSurfaceHolder) {
                	// Test state
                	updateState();
                	// Collect user input
                	updateInput();
                    // Handle AI
                	updateAI();
                    // Update physics
                	if(mMode == STATE_RUNNING){
                		updatePhysics();
                	}
                    // Update animations
                    updateAnimations();
                    // Update FX levels
                    updateSound();
                	if (c != null) updateVideo(c); // no canvas while the surface changes or goes
                }
            } finally {
                if (c != null) {
                    mSurfaceHolder.unlockCanvasAndPost(c);
                }
            }
	    }
    }
    
    private void updateState(){
    	// Touching or leaving any edge loses the game.
    	if((mX <= 0 || mX >= mCanvasWidth) ||
    			(mY <= 0 || mY >= mCanvasHeight)){
    		setState(STATE_LOSE);
    		mMediaPlayer.pause();
    	}
    	// Check apple collision
    	// c^2 = a^2 + b^2
    	if(Math.pow(mX - mAppleX,2) + Math.pow(mY - mAppleY, 2) <
    			Math.pow(mAppleWidth/2.0,2)){
    		// Reached when the head centre is within half the apple's width of the apple centre,
    		// e.g. within 15 px for a 30 px wide apple.
    		mSoundPool.play(mSoundPoolMap.get(SOUND_GOBBLE), 100, 100, 1, 0, 1.0f);
    		mScore++;
    		// addPoint fills the two extra slots by repeating the last tail point.
    		mTailLength += 2;
    		placeApple();
    	}
    }
    
    private void updateInput(){
    	if(mNextEvent != null){
    		if(mMode == STATE_RUNNING){
    			mTargetX = Math.round(mNextEvent.getX());
    			// Flips the touch y from screen coordinates to game coordinates.
    			mTargetY = mCanvasHeight - Math.round(mNextEvent.getY());
    		}
    		// Touches that arrive while not running are discarded, not kept for later.
    		mNextEvent = null;
    	}
    }
    
    private void updateAI(){
    }
    
    private void updatePhysics(){
    	
    	long now = System.currentTimeMillis();
    	// E.g. a 40 ms frame gives dt 0.04 and, at SPEED 100, a 4 px step.
    	double dt = (now - mLastTime)/ 1000D;	// dt in seconds
    	
    	mLastTime = now;
    	
    	// Distance traversed this frame
    	double dist = SPEED * dt;	// px per sec * fraction of a second = px this frame

		// Update heading towards the last touched point
    	if(mTargetX != -1 && mTargetY != -1){
    		double targetdX = mTargetX - mX;
    		double targetdY = mTargetY - mY;
    		
    		// Angle from North, clockwise. A zero targetdY gives an infinite ratio, so atan
    		// returns PI/2 (East) or -PI/2, which the 2 PI branch below turns into 3 PI/2 (West).
    		double newHeading = Math.atan(targetdX / targetdY);
    		
    		// E.g. dx 10, dy -10 gives atan(-1) = -PI/4, plus PI = 3PI/4, South-East; dx -10, dy
    		// 10 gives -PI/4 plus 2 PI = 7PI/4, North-West.
    		if(targetdY < 0){
    			// Target is below: turn into the southern half
    			newHeading += Math.PI;
    		} else if(targetdX < 0){
    			// Target is up and to the left: keep the angle positive
    			newHeading += 2 * Math.PI;
    		}
    		
    		// Set new heading
    		mHeading = newHeading;
    		// reset values
    		mTargetX = mTargetY = -1;
    	}
    	
        // sin for x and cos for y because heading 0 points North, towards +y.
        mX += dist * Math.sin(mHeading);
        mY += dist * Math.cos(mHeading);

        // Has the head moved far enough from the last tail point?
        if(Math.sqrt(
        		Math.pow(mX - mTailPoints[0].x,2) + Math.pow(mY - mTailPoints[0].y,2)
        	) > 6){
	        // Record the position this frame
	
	        Point p = new Point();
	        // Runs only once the head is more than 6 px from the newest tail point, the same
	        // spacing initPosition uses, so mPath changes only on those frames.
	        p.set((int)Math.round(mX),(int)Math.round(mY) );
	        
	        addPoint(p);
	        // The path starts at the head's exact position, then runs through every tail point,
	        // flipped to screen y.
	        mPath.reset();
	        mPath.incReserve(mTailLength);
	        // go to start of tail
	        mPath.moveTo((float)mX, (float)(mCanvasHeight - mY));
	        // Draw tail (Follow)
			for(int i=0;i < mTailPoints.length;i++){
				mPath.lineTo(mTailPoints[i].x,mCanvasHeight - mTailPoints[i].y);
			}
        }
    }
    
    private void updateAnimations(){
    	// Flick the tongue out briefly every two seconds
    	int frac = (int)(System.currentTimeMillis() % 2000);
    	
    	// The tongue shows for about 100 ms (801-899) in each 2 s cycle.
    	if(frac > 800 && frac < 900){
    		mHeadImage = mHeadTongue;					
    	} else {
    		mHeadImage = mHeadNoTongue;
    	}
    }
    
    private void updateSound(){
    }
    
    private void updateVideo(Canvas canvas){
    	int x,y;
    	int applex,appley;
    	
    	x = (int) Math.round(mX);
    	y = (int) Math.round(mY);
    	
    	// Background goes first; everything else paints over it.
    	canvas.drawBitmap(mBackgroundImage, 0, 0, null);

		// Bounds are centred on the apple and converted to screen y.
		appley  = mCanvasHeight - ((int) mAppleY + (mAppleHeight / 2));
		applex = (int) mAppleX - mAppleWidth/2;
		
    	// Draw tail
        canvas.drawPath(mPath, mTailBgPaint);
		canvas.drawPath(mPath, mTailPaint);
		
		// Draw apple
		mAppleImage.setBounds(applex,appley,applex+mAppleWidth,appley+mAppleHeight);
		mAppleImage.draw(canvas);
		
		if((mDebug & DEBUG_FPS) == DEBUG_FPS){
			// Counts frames in one-second windows; mFramesPerSec holds the count of the last
			// complete window.
			if(mLastFPSTime == 0) mLastFPSTime = System.currentTimeMillis();
			long now = System.currentTimeMillis();
			if(now - mLastFPSTime < 1000){
				mFramesSec++;
			} else {
				mFramesPerSec = mFramesSec;
				mFramesSec = 0;
				mLastFPSTime = now;
			}
		}
		
		// Equality, so this holds only when mDebug is exactly both flags.
		if(mDebug == DEBUG_FULL){
			canvas.drawCircle((float) mAppleX ,(float) (mCanvasHeight - mAppleY), (float) (mAppleWidth/2.0),mRedPaint);
		}
		if((mDebug & DEBUG_FPS) == DEBUG_FPS){
			String fpsMsg = "fps: " + mFramesPerSec + " mTailLength: " + mTailLength + " mMode: " + mMode;
			canvas.drawText(fpsMsg, 50, 50, mRedPaint);
		}
		if((mDebug & DEBUG_DIMENSIONS) == DEBUG_DIMENSIONS){
			String dimensionsMsg = "mCanvasWidth: " + mCanvasWidth + " mCanavsHeight: " + mCanvasHeight;
			canvas.drawText(dimensionsMsg, 50, 74, mRedPaint);
		}
		// draw tail debug
		if(mDebug == DEBUG_FULL){
			for(int i=0;i < mTailPoints.length;i++){
				canvas.drawCircle(mTailPoints[i].x,
						mCanvasHeight - mTailPoints[i].y, 1, mRedPaint);
			}
		}
		
		String scoreMsg = "Score: " + mScore;
		canvas.drawText(scoreMsg, 50, 62, mRedPaint);

		switch(mMode){
		case STATE_MENU:
			canvas.drawRoundRect(new RectF(10,170,310,230), 5,5, mButtonPaint);
			canvas.drawText("Press Menu then Start", (mCanvasWidth/2) - 150,
				(mCanvasHeight/2) - 20, mTextPaint);
			break;
		case STATE_PAUSE:
			canvas.drawText("PAUSED", (mCanvasWidth/2) - 60,
				(mCanvasHeight/2) - 20, mTextPaint);
			break;
		case STATE_LOSE:
			canvas.drawText("YOU LOST", (mCanvasWidth/2) - 60,
					(mCanvasHeight/2) - 20, mTextPaint);
			break;
		}

		// Rotate using center pivot point of the head image
		canvas.rotate((float) Math.toDegrees(mHeading), x, mCanvasHeight - y);
		// These draws come after the rotation, so only the head and the debug pivot turn. Heading
		// and Canvas.rotate both run clockwise, so the degrees pass through unchanged.
		int yTop = mCanvasHeight - (y + (mHeadHeight / 2));
		int xLeft = x - (mHeadWidth / 2);
    	mHeadImage.setBounds(xLeft,yTop,xLeft+mHeadWidth,yTop+mHeadHeight);
        mHeadImage.draw(canvas);
        
        // DEBUG full
        if(mDebug == DEBUG_FULL){
        	// draw center pivot point of the head image
        	canvas.drawCircle(x, mCanvasHeight - y, 1, mRedPaint);
        }
    }
    
    /**
     * Releases the background music player
     */
    public void endall() {
    	// Until reloadMusic runs, setState must not be called, since it starts or pauses this
    	// player.
    	mMediaPlayer.release();
    }

    /** A new music player for the one that endall() released */
    public void reloadMusic(Context context) {
        mMediaPlayer = MediaPlayer.create(context,R.raw.background);
        mMediaPlayer.setLooping(true);
    }

	public void goToMenu() {
		// STATE_NONE keeps updatePhysics from moving the snake while initialiseGame rebuilds it
		// outside the lock.
		setState(STATE_NONE);
		initialiseGame();
		setState(STATE_MENU);
	}
	
	public void restart() {
		setState(STATE_NONE);
		initialiseGame();
		// unpause also resets the frame clock, so the new game does not start with a large step.
		unpause();
	}
}
