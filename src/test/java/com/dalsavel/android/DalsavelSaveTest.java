/*
 * Checks save syncing through RecordingActivity: DalsavelSave's sync tasks run only inside
 * runSyncs, merges records every copy handed to native_merge_save_conflict, and a second client
 * from device() reads and writes the same shared cloud store.
 */
package com.dalsavel.android;

import static com.dalsavel.android.RecordingActivity.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.snapshot.Snapshot;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DalsavelSaveTest {
	private ActivityController<RecordingActivity> controller;

	@Before
	public void emptyCloud() {
		setCloud("");
	}

	private RecordingActivity startAndSync() {
		controller = start(RecordingActivity.class);
		runSyncs();
		return controller.get();
	}

	@Test
	public void connectMergesTheCloudCopyOnceAndUploadsSaveTxt() throws Exception {
		setCloud("cloud");
		writeSave("local");
		// The cloud copy "cloud" is merged once after connecting, and save.txt's "local" is then
		// uploaded over it.
		RecordingActivity activity = startAndSync();
		assertEquals(List.of("cloud"), activity.merges);
		assertEquals("local", cloud());

		// A pause uploads again; merges staying at one entry shows that the upload does not merge
		// the cloud copy again.
		controller.pause();
		runSyncs();
		assertEquals(List.of("cloud"), activity.merges);
	}

	@Test
	public void conflictMergesBothCopiesAndResolvesWithTheServerCopy() throws Exception {
		GoogleApiClient device = device();
		// opened is taken before the activity connects and uploads "mine", so committing it
		// afterwards is at a stale version and Snapshots keeps "other" as a conflict.
		Snapshot opened = openCloud(device).getSnapshot();
		writeSave("mine");
		RecordingActivity activity = startAndSync();
		commit(device, opened, "other");

		writeSave("merged");
		controller.pause();
		runSyncs();
		// The connect-time cloud copy "" comes first, then the server copy "mine" and the
		// conflicting "other"; the cloud ends as save.txt's "merged" with no conflict left open.
		assertEquals(List.of("", "mine", "other"), activity.merges);
		assertEquals("merged", cloud());
		assertNull(openCloud(device).getConflictId());

		// Four more stale commits leave four conflicts; Snapshots reports the oldest each time,
		// yet the cloud must still end as save.txt's content.
		for (int i = 0; i < 4; i++)
			commit(device, opened, "other " + i);
		writeSave("merged again");
		controller.resume().pause();
		runSyncs();
		assertEquals("merged again", cloud());
	}

	@Test
	public void uploadRequestsAreNeverLost() throws Exception {
		controller = start(RecordingActivity.class);
		controller.pause();
		// Only the first queued sync runs before save.txt changes; the rest still run, and the
		// cloud ends with the file's content at the time the upload runs.
		syncs.remove(0).run();
		writeSave("after the first sync");
		runSyncs();
		assertEquals("after the first sync", cloud());

		// After stop the client is disconnected, so Snapshots answers status 4 and the cloud keeps
		// its copy; restarting reconnects and the held upload sends the latest save.txt.
		controller.stop();
		writeSave("while offline");
		DalsavelSave save = ReflectionHelpers.getField(controller.get(), "dalsavelSave");
		save.uploadCloudSave();
		runSyncs();
		assertEquals("after the first sync", cloud());
		controller.restart();
		runSyncs();
		assertEquals("while offline", cloud());
	}

	@Test
	public void loadSaveReadsSaveTxt() throws Exception {
		DalsavelSave save = ReflectionHelpers.getField(startAndSync(), "dalsavelSave");
		// Nothing has been written to save.txt yet, so it reads as empty.
		assertEquals("", save.loadSave());
		writeSave("{\"removedAds\":true}");
		assertEquals("{\"removedAds\":true}", save.loadSave());
	}

	@Test
	public void onlyJsonWithRemovedAdsTrueRemovesAds() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		assertFalse(DalsavelSave.hasRemoveAds(context));
		// A bare word and JSON without the key both leave ads on; only removedAds set to true
		// removes them.
		writeSave("removedAds");
		assertFalse(DalsavelSave.hasRemoveAds(context));
		writeSave("{}");
		assertFalse(DalsavelSave.hasRemoveAds(context));
		writeSave("{\"removedAds\":true}");
		assertTrue(DalsavelSave.hasRemoveAds(context));
	}

	@Test
	public void adsStartUnlessRemoved() throws Exception {
		startAndSync();
		// FairBid logs under its own tag: start with the app id first, then the banner with its
		// placement id.
		assertEquals("start " + DalsavelConstants.FAIRBID_APP_ID, ShadowLog.getLogsForTag("FairBid").get(0).msg);
		assertEquals("banner " + DalsavelConstants.FAIRBID_BANNER, ShadowLog.getLogsForTag("FairBid").get(1).msg);

		ShadowLog.reset();
		// With removedAds true in save.txt, a new start makes no FairBid call at all.
		writeSave("{\"removedAds\":true}");
		startAndSync();
		assertTrue(ShadowLog.getLogsForTag("FairBid").isEmpty());
	}
}
