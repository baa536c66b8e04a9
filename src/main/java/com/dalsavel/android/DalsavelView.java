/*
 * Hosts the OpenGL surface that native code draws into, and moves touch input and screenshot
 * requests from the UI thread onto the render thread. Touch events and other work are queued as
 * Runnables under a lock and drained at the start of each frame, before native rendering. A
 * one-shot screenshot callback is handed over through a synchronized field and served by a pixel
 * readback in the next frame. At most one down or up action reaches native code per frame; later
 * touch events wait for following frames.
 */
package com.dalsavel.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DalsavelView extends GLSurfaceView{
	private static class TouchEvent {
		public int id, action;
		public float x, y;
		public int minFrame;
		
		TouchEvent(final int id, final int action, 
				final float x, final float y,
				final int minFrame) {
			this.id = id;
			this.action = action;
			this.x = x;
			this.y = y;
			this.minFrame = minFrame;
		}
	}
	
	private DalsavelActivity dalsavelActivity;
	private String TAG = "DalsavelView";
	/**
	 * Work queued from any thread for the render thread, guarded by synchronizing on the queue
	 * itself.
	 */
	private Queue<Runnable> todos;
	private int frame;
	/**
	 * Set after a down or up reaches native code and cleared at the start of each frame; it is
	 * only touched by render-thread code.
	 */
	private boolean lockTouch;
	/**
	 * Pending one-shot screenshot request, guarded by the view's monitor, which programScreenshot
	 * and onDrawFrame both take.
	 */
	private OnScreenshotCallback onScreenshotCallback;
	/**
	 * Fixed surface size; screenshots use it when both values are nonzero.
	 */
	private int innerWidth, innerHeight;
	
	public interface OnScreenshotCallback {
		public void onScreenshot(Bitmap bitmap);
	}

	public DalsavelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setRenderer(new DalsavelRenderer());
		requestFocus();
		setFocusableInTouchMode(true);
		
		// Keeps the EGL context across a pause, where the device allows it, so GL objects survive.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
			setPreserveEGLContextOnPause(true);
		
		todos = new LinkedList<Runnable>();
		
		onScreenshotCallback = null;
		
		frame = 0;
		
		lockTouch = false;
	}
	
	public void setFixedSize(int w, int h) {
		getHolder().setFixedSize(w, h);
		innerWidth = w;
		innerHeight = h;
	}
	
	public void setDalsavelActivity(DalsavelActivity dalsavelActivity) {
		this.dalsavelActivity = dalsavelActivity;
	}
	
	public void addTodo(Runnable run) {
		synchronized (todos) {
			todos.add(run);
		}
	}
	
	/**
	 * Moves all queued items into a new list under the lock, so they run outside it and new items
	 * can be added meanwhile. Items added while the list runs wait for the next drain.
	 */
	public List<Runnable> flushTodos() {
		List<Runnable> list;
		
		synchronized (todos) {
			if (todos.isEmpty())
				return Collections.emptyList();
			
			list = new ArrayList<Runnable>();
			
			while (!todos.isEmpty())
				list.add(todos.poll());
		}
		
		return list;
	}
	
	private class DalsavelRenderer implements GLSurfaceView.Renderer {

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			DalsavelView.this.dalsavelActivity.native_gl_resize(width, height);
		}
		public long time = 0;
		public long prevTime = 0;
		public short framerate = 0;
		public long fpsTime = 0;
		public long frameTime = 0;
		public float avgFPS = 0;
		
		@Override
		public void onDrawFrame(GL10 gl) {
			time = SystemClock.uptimeMillis();
			prevTime = time;
			
			if (time >= frameTime + 1000) {
				frameTime = time;
				avgFPS += framerate;
				framerate = 0;
			}
			
			if (time >= fpsTime + 3000) {
				fpsTime = time;
				avgFPS /= 3;
				avgFPS = 0;
			}
			
			framerate++;
			
			// Unlocking before the drain lets the first queued down or up of this frame through.
			lockTouch = false;
			
			for (Runnable todo : flushTodos())
				todo.run();
			
			OnScreenshotCallback callback;
			
			// Taking and clearing the request under the lock means each programScreenshot call is
			// served by at most one frame.
			synchronized (DalsavelView.this) {
				callback = onScreenshotCallback;
				onScreenshotCallback = null;
			}
			
			if (callback != null) {
				Bitmap bitmap = takeScreenshot(gl);
				callback.onScreenshot(bitmap);
			}
			
			gl.glLoadIdentity();
			DalsavelView.this.dalsavelActivity.native_gl_render();
			frame++;
		}
		
		/**
		 * Reads the RGBA framebuffer into ints and writes them into an RGB_565 bitmap, bottom row
		 * first. It then swaps the 5-bit red and blue fields of each 16-bit pixel.
		 */
		private Bitmap takeScreenshot(GL10 gl) {
			Rect rect = DalsavelView.this.getHolder().getSurfaceFrame();
			int w, h;
			
			w = rect.width();
			h = rect.height();
			
			// If either inner size is zero, no fixed size was set and the surface frame is used.
			if (innerWidth != 0 && innerHeight != 0) {
				w = innerWidth;
				h = innerHeight;
			}
			
		    int size = w*h;
		    ByteBuffer pixels = ByteBuffer.allocateDirect(size*4);
		    pixels.order(ByteOrder.nativeOrder());
		    gl.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixels);

		    int b[] = new int[size];
		    pixels.asIntBuffer().get(b);

		    // setPixels below starts at offset size-w with stride -w: with w=2 and h=2, size is 4
		    // and the offset is 2, so bitmap row 0 takes b[2..3] and row 1 takes b[0..1].
		    Bitmap bitmap = Bitmap.createBitmap(
		        w, 
		        h, 
		        Bitmap.Config.RGB_565);
		    
		    // Negative stride flips the OpenGL image vertically
		    bitmap.setPixels(b, size-w, -w, 0, 0, w, h);
		    
		    short stArr[] = new short[size];
		    
		    ShortBuffer sb = ShortBuffer.wrap(stArr);
		    bitmap.copyPixelsToBuffer(sb);
		    
		    //Making created bitmap (from OpenGL points) compatible with Android bitmap
		    //by swapping the red and blue channels
		    for(int i=0; i < stArr.length; i++) {
		        short v = stArr[i];
		        // For example, 0x001F becomes 0xF800 and 0xF800 becomes 0x001F, while the middle
		        // six bits under 0x07E0 stay put.
		        stArr[i] = (short) (((v&0x1f) << 11) | (v&0x7e0) | ((v&0xf800) >> 11));
		    }
		    
		    ((Buffer) sb).rewind();
		    
		    bitmap.copyPixelsFromBuffer(sb);
		    
		    return bitmap;
		}
	}
	
	/**
	 * Replaces any request not yet served; the callback runs on the render thread with the bitmap.
	 */
	public synchronized void programScreenshot(OnScreenshotCallback osc) {
		onScreenshotCallback = osc;
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		int action = event.getActionMasked(),
        index = event.getActionIndex(),
        id = event.getPointerId(index);
		
		// MOVE reports every pointer. POINTER_DOWN and POINTER_UP become DOWN and UP, so native
		// code sees only three actions.
		if (action == MotionEvent.ACTION_MOVE) {
            for (int i=0; i<event.getPointerCount(); i++)
                updateTouch(event.getPointerId(i), action, event.getX(i), event.getY(i));
		} else {
			if (action == MotionEvent.ACTION_POINTER_DOWN) action = MotionEvent.ACTION_DOWN;
			else if (action == MotionEvent.ACTION_POINTER_UP) action = MotionEvent.ACTION_UP;
			
			updateTouch(id, action, event.getX(index), event.getY(index));
		}

		return true;
	}
	
	/**
	 * Queues the event for the render thread. If touch is locked when the runnable runs, it queues
	 * a copy of itself, which waits for the next frame because this frame's items were already
	 * drained.
	 */
	private void updateTouch(final int id, final int action,
			final float x, final float y) {
		addTodo(new Runnable() {
			@Override
			public void run() {
				if (lockTouch)
					updateTouch(id, action, x, y);
				else {
					// Coordinates are scaled and then truncated: with touchScale 0.5, x 301.6
					// becomes 150.
					float scale = DalsavelView.this.dalsavelActivity.touchScale;
					
					DalsavelView.this.dalsavelActivity.native_update_touch(
						id, 
						action, 
						(int)(scale*x), 
						(int)(scale*y));
					
					//We lock touch input after one single action (touched or released)
					//until the next frame
					
					if (action==MotionEvent.ACTION_DOWN || action==MotionEvent.ACTION_UP)
						lockTouch = true;
				}
			}
		});
	}
}
