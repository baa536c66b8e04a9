/*
 * Starts the real DalsavelActivity under Robolectric with save.txt written, runs the queued sync
 * work, and checks that the content view is a DalsavelView whose renderer can draw a frame and
 * that the cloud copy then equals save.txt.
 */
package com.dalsavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DalsavelActivityTest {
	@Test
	public void startShowsTheEngineViewAndSyncsTheSave() throws Exception {
		GLSurfaceView.Renderer renderer;
		RecordingActivity.writeSave("{\"level\":3}");

		DalsavelActivity activity = RecordingActivity.start(DalsavelActivity.class).get();
		// Runs posted main-looper work and each queued sync until none is left, so the cloud read
		// below sees the finished upload.
		RecordingActivity.runSyncs();

		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof DalsavelView);
		renderer = ReflectionHelpers.getField(content.getChildAt(0), "mRenderer");
		renderer.onDrawFrame(RecordingActivity.gl(null));
		assertEquals("{\"level\":3}", RecordingActivity.cloud());
	}
}
