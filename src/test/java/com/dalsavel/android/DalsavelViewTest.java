/*
 * Drives DalsavelView through RecordingActivity: the view's renderer, taken by reflection, draws
 * into a GL10 proxy that records glLoadIdentity, and each native call the view makes lands in
 * activity.calls. frame() draws one frame, returns the recorded calls joined in order and clears
 * them, so each assertion sees only one frame's work. The tests cover resizing, queued tasks,
 * touch delivery and screenshots of a 4 by 3 surface frame.
 */
package com.dalsavel.android;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DalsavelViewTest {
	private RecordingActivity activity;
	private DalsavelView view;
	private GLSurfaceView.Renderer renderer;
	private final List<Bitmap> screenshots = new ArrayList<>();

	@Before
	public void start() {
		activity = RecordingActivity.start(RecordingActivity.class).get();
		view = (DalsavelView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		renderer = ReflectionHelpers.getField(view, "mRenderer");
		// The device's surface frame, 4 x 3; Robolectric's holder has none.
		ReflectionHelpers.setField(Shadow.extract(view), "fakeSurfaceHolder", new FakeSurfaceHolder() {
			@Override
			public Rect getSurfaceFrame() {
				return new Rect(0, 0, 4, 3);
			}
		});
	}

	/** Draws one frame and returns what it handed on, in order. */
	private String frame() {
		renderer.onDrawFrame(RecordingActivity.gl(activity.calls));
		String calls = String.join(", ", activity.calls);
		activity.calls.clear();
		return calls;
	}

	private void touch(int action, int... pointers) {
		// pointers holds flat triples of id, x, y; for example 4, 10, 20, 9, 30, 40 gives two
		// pointers with ids 4 and 9.
		int count = pointers.length / 3;
		int[] ids = new int[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			ids[i] = pointers[3 * i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = pointers[3 * i + 1];
			coords[i].y = pointers[3 * i + 2];
		}
		// Times, meta state, device, edge flags, source and flags are all 0 and precision is 1;
		// only the action, ids and coordinates matter here.
		view.onTouchEvent(MotionEvent.obtain(0, 0, action, count, ids, coords, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void surfaceSizeReachesTheEngine() {
		// The renderer hands the surface width and height to native_gl_resize unchanged.
		renderer.onSurfaceChanged(null, 320, 240);
		assertEquals(List.of("resize 320 240"), activity.calls);
	}

	@Test
	public void frameRunsQueuedTasksThenRendersOnce() {
		view.addTodo(() -> activity.calls.add("todo"));
		// The queued task runs before the frame's glLoadIdentity and render and is dropped once
		// run, so the next frame only renders.
		assertEquals("todo, glLoadIdentity, render", frame());
		assertEquals("glLoadIdentity, render", frame());
	}

	@Test
	public void touchesReachTheEngineScaledOneDownOrUpAFrame() {
		activity.touchScale = 2;
		// second puts pointer index 1 in the action's index bits, so POINTER_DOWN and POINTER_UP
		// refer to pointer id 9.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(MotionEvent.ACTION_DOWN, 4, 10, 20);
		touch(MotionEvent.ACTION_POINTER_DOWN | second, 4, 10, 20, 9, 30, 40);
		touch(MotionEvent.ACTION_MOVE, 4, 11, 21, 9, 31, 41);
		touch(MotionEvent.ACTION_POINTER_UP | second, 4, 11, 21, 9, 32, 42);
		touch(MotionEvent.ACTION_UP, 4, 12, 22);

		// touchScale 2 doubles coordinates (10, 20 becomes 20, 40), and actions read 0 down, 1 up,
		// 2 move. Each frame passes on at most one down or up: pointer 9's down waits for the
		// second frame, the moves share the third with 9's up at 64, 84, and 4's up comes in the
		// fourth.
		assertEquals("touch 4 0 20 40, glLoadIdentity, render", frame());
		assertEquals("touch 9 0 60 80, glLoadIdentity, render", frame());
		assertEquals("touch 4 2 22 42, touch 9 2 62 82, touch 9 1 64 84, glLoadIdentity, render", frame());
		assertEquals("touch 4 1 24 44, glLoadIdentity, render", frame());
		assertEquals("glLoadIdentity, render", frame());
	}

	private Bitmap screenshot() {
		view.programScreenshot(bitmap -> {
			activity.calls.add("screenshot");
			screenshots.add(bitmap);
		});
		// The callback runs inside the frame, before glLoadIdentity; the following frame must not
		// call it again, so only one bitmap is collected.
		assertEquals("screenshot, glLoadIdentity, render", frame());
		frame();
		assertEquals(1, screenshots.size());
		return screenshots.get(0);
	}

	@Test
	public void screenshotIsTheUprightGlBufferOnce() {
		Bitmap bitmap = screenshot();
		assertEquals(4, bitmap.getWidth());
		assertEquals(3, bitmap.getHeight());
		assertEquals(Bitmap.Config.RGB_565, bitmap.getConfig());
		// gl() puts red at the start of GL's bottom row, and it shows at y 2, the bitmap's
		// bottom-left, so rows come out upright while the top-left stays black.
		assertEquals(Color.RED, bitmap.getPixel(0, 2));
		assertEquals(Color.BLACK, bitmap.getPixel(0, 0));

		// The outer callback keeps nothing and only asks for another screenshot, so reaching two
		// bitmaps shows that a request made inside a callback is served on the next frame.
		view.programScreenshot(first -> view.programScreenshot(screenshots::add));
		frame();
		frame();
		assertEquals(2, screenshots.size());
	}

	@Test
	public void fixedSizeSetsTheScreenshotSize() {
		// A fixed size of 2 by 5 replaces the 4 by 3 surface frame as the screenshot's size.
		view.setFixedSize(2, 5);
		Bitmap bitmap = screenshot();
		assertEquals(2, bitmap.getWidth());
		assertEquals(5, bitmap.getHeight());
	}
}
