package com.dalsavel.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.Snapshots;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** DalsavelActivity with its engine calls recorded, and the tests' ways to reach the cloud. */
public class RecordingActivity extends DalsavelActivity {
	/**
	 * Calls holds engine and GL calls in order. Merges holds each string the save code passes to
	 * the engine.
	 */
	final List<String> calls = new ArrayList<>();
	final List<String> merges = new ArrayList<>();

	@Override
	public void native_gl_resize(int width, int height) {
		calls.add("resize " + width + " " + height);
	}

	@Override
	public void native_gl_render() {
		calls.add("render");
	}

	@Override
	public void native_update_touch(int id, int action, int x, int y) {
		calls.add("touch " + id + " " + action + " " + x + " " + y);
	}

	@Override
	public void native_merge_save_conflict(String data) {
		merges.add(data);
	}

	/**
	 * The device's GL context: its buffer is black but for a red pixel at the start of GL's
	 * bottom row; glLoadIdentity is recorded in calls, when given.
	 */
	static GL10 gl(List<String> calls) {
		// Every GL10 method returns null, so only void methods may be called; a primitive return
		// would unbox null and throw.
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
				(proxy, method, args) -> {
					if (method.getName().equals("glReadPixels"))
						((ByteBuffer) args[6]).put(0, (byte) 255).put(3, (byte) 255);
					else if (method.getName().equals("glLoadIdentity") && calls != null)
						calls.add("glLoadIdentity");
					return null;
				});
	}

	/** The sync tasks that DalsavelSave queued, run only by runSyncs. */
	static final List<Runnable> syncs = new ArrayList<>();

	static <T extends Activity> ActivityController<T> start(Class<T> type) {
		// Syncs is static and would carry tasks over from an earlier test.
		syncs.clear();
		// Background work goes into syncs instead of running, so a test decides when each sync
		// runs.
		ShadowPausedAsyncTask.overrideExecutor(syncs::add);
		return Robolectric.buildActivity(type).setup();
	}

	/** Runs the posted onPostExecute calls and each queued sync, until none is left. */
	static void runSyncs() {
		// Delivers the posted results first, because they may queue further syncs.
		shadowOf(Looper.getMainLooper()).idle();
		while (!syncs.isEmpty()) {
			// Runs in first-in, first-out order.
			syncs.remove(0).run();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void writeSave(String data) throws Exception {
		// The same file in the app's files dir that DalsavelSave reads.
		Files.writeString(new File(RuntimeEnvironment.getApplication().getFilesDir(), "save.txt").toPath(), data);
	}

	/** Another device on the same cloud. */
	static GoogleApiClient device() {
		// A second client on the shared stub cloud, connected at once.
		GoogleApiClient client = new GoogleApiClient.Builder(null).build();
		client.connect();
		return client;
	}

	static Snapshots.OpenSnapshotResult openCloud(GoogleApiClient client) {
		return Games.Snapshots.open(client, "save", true).await();
	}

	static String cloud() throws Exception {
		return new String(openCloud(device()).getSnapshot().getSnapshotContents().readFully());
	}

	static void commit(GoogleApiClient client, Snapshot snapshot, String data) {
		// Commits at the version the snapshot was opened at. If the cloud has moved on since, it
		// becomes a conflict.
		snapshot.getSnapshotContents().writeBytes(data.getBytes());
		Games.Snapshots.commitAndClose(client, snapshot, null).await();
	}

	static void setCloud(String data) {
		GoogleApiClient device = device();
		// Opened just before committing, so the version is current and the data replaces the cloud
		// copy.
		commit(device, openCloud(device).getSnapshot(), data);
	}
}
