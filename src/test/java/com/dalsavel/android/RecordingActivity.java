package com.dalsavel.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.RuntimeEnvironment;

/** DalsavelActivity with its engine calls recorded, and the tests' ways to reach the cloud. */
public class RecordingActivity extends DalsavelActivity {
	final List<String> calls = Collections.synchronizedList(new ArrayList<>());
	final List<String> merges = Collections.synchronizedList(new ArrayList<>());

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
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
				(proxy, method, args) -> {
					if (method.getName().equals("glReadPixels"))
						((ByteBuffer) args[6]).put(0, (byte) 255).put(3, (byte) 255);
					else if (method.getName().equals("glLoadIdentity") && calls != null)
						calls.add("glLoadIdentity");
					return null;
				});
	}

	/** Waits until the sync tasks queued so far have done their background work. */
	static void awaitBackground() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await();
	}

	/** Runs the queued syncs and those that their onPostExecute starts. */
	static void awaitSyncs() throws InterruptedException {
		for (int i = 0; i < 3; i++) {
			awaitBackground();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void writeSave(String data) throws Exception {
		Files.writeString(new File(RuntimeEnvironment.getApplication().getFilesDir(), "save.txt").toPath(), data);
	}

	/** Another device on the same cloud. */
	static GoogleApiClient device() {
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
		snapshot.getSnapshotContents().writeBytes(data.getBytes());
		Games.Snapshots.commitAndClose(client, snapshot, new SnapshotMetadataChange.Builder().build()).await();
	}
}
