/*
 * Keeps the game's local save file in step with a Play Games snapshot of the given name. Each
 * connection of the API client, and each upload request, opens the snapshot in a background task.
 * On the first successful open, the cloud copy goes to native code to merge, and so do both
 * versions of any conflict. Then the local save.txt contents are written into the snapshot and
 * committed. The isLoading and pendingUpload flags keep these tasks from overlapping: a request
 * made while one runs is remembered and replayed when it finishes. hasRemoveAds reads the same
 * local file on its own to check a purchase flag.
 */
package com.dalsavel.android;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class DalsavelSave {
	final private static String TAG = "DalsavelSave";
	private final DalsavelActivity mActivity;
	private final GoogleApiClient mGoogleApiClient;
	/**
	 * Depth limit for the recursive conflict resolution in processSnapshotOpenResult.
	 */
	final private static int MAX_SNAPSHOT_RESOLVE_RETRIES = 3;
	
	final private String mSaveName;
	
	/**
	 * Stays true until the first successful open has handed the cloud copy to native code, so that
	 * merge happens once per instance.
	 */
	private boolean isFirstLoad;
	/**
	 * isLoading is true from construction until a task's onPostExecute, so uploads requested
	 * before the client connects are deferred; pendingUpload records such a request.
	 */
	private boolean pendingUpload;
	private boolean isLoading;
	
	public DalsavelSave(
			final DalsavelActivity activity, 
			final String saveName, 
			final GoogleApiClient googleApiClient) {
		mActivity = activity;
		mGoogleApiClient = googleApiClient;
		mSaveName = saveName;
		
		isFirstLoad = true;
		pendingUpload = false;
		isLoading = true;

	    Log.i(TAG, "registerConnectionCallbacks");
	    // Every connection or reconnection starts a sync, and that sync is what first clears
	    // isLoading.
	    mGoogleApiClient.registerConnectionCallbacks(
	        new GoogleApiClient.ConnectionCallbacks() {
				@Override
				public void onConnectionSuspended(int cause) {}
				
		        @Override
		        public void onConnected(final Bundle connectionHint) {
		        	Log.i(TAG, "onConnected");
		            doCloudSave();
		        }
	    });
	}
	
	/**
	 * Decodes the snapshot bytes with the platform default charset; null, empty or unreadable
	 * contents give an empty string.
	 */
	private static String extractString(final Snapshot snapshot) {
		try {
			byte[] data = snapshot.getSnapshotContents().readFully();
			
			if (data == null || data.length==0)
				return "";
			else {
				Log.i(TAG, "Save of size "+(new String(data).length()));
				return new String(data);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Runs inside the background task and blocks on each await. On a conflict, both versions go to
	 * native merge and the conflict is resolved by keeping the opened snapshot; the resolve result
	 * is then processed again with retryCount + 1. On a plain success, the snapshot is overwritten
	 * with the local save and committed.
	 */
	private void processSnapshotOpenResult(final Snapshots.OpenSnapshotResult result, int retryCount) {
		if (result.getConflictId() != null) {
			Log.w(TAG, "Snapshot conflict found");
			
			Snapshot snapshot = result.getSnapshot();
			Snapshot conflictSnapshot = result.getConflictingSnapshot();
			
			String data = extractString(snapshot);
			String conflictData = extractString(conflictSnapshot);

			mActivity.native_merge_save_conflict(data);
			mActivity.native_merge_save_conflict(conflictData);
			
			Snapshots.OpenSnapshotResult resolveResult = Games.Snapshots.resolveConflict(
					mGoogleApiClient, result.getConflictId(), snapshot).await();
			
			// Recurses while fewer than three resolves have run, or when the latest resolve shows
			// no conflict; a call with retryCount 3 whose resolve still conflicts logs and stops.
			if (retryCount < MAX_SNAPSHOT_RESOLVE_RETRIES || resolveResult.getConflictId() == null)
				processSnapshotOpenResult(resolveResult, retryCount+1);
			else
				Log.e(TAG, "Could not resolve snapshot conflicts");
			
			return;
		}
		
		if (result.getStatus().isSuccess()) {
			Snapshot snapshot = result.getSnapshot();
			
			// Without this step, the first commit would overwrite the cloud copy with save.txt
			// before native code had seen it.
			if (isFirstLoad) {
				Log.w(TAG, "Load initial save");
				String data = extractString(snapshot);
				mActivity.native_merge_save_conflict(data);
				isFirstLoad = false;
			}
			
			// The local file, not the snapshot, is what gets committed, so on success the cloud
			// copy equals save.txt as read here.
			String data = loadSave();
			
			snapshot.getSnapshotContents().writeBytes(data.getBytes());
			
			SnapshotMetadataChange metadata = new SnapshotMetadataChange.Builder()
				.setDescription("Modified data at: " + Calendar.getInstance().getTime())
				.build();
			
			Snapshots.CommitSnapshotResult commitResult = Games.Snapshots.commitAndClose(
		        mGoogleApiClient, snapshot, metadata).await();

		    if (commitResult.getStatus().isSuccess())
		        Log.i(TAG, "Save commit successful");
		    else 
		        Log.e(TAG, "Error while committing: " + commitResult.getStatus().getStatusCode());
		} else {
			Log.e(TAG, "Error while loading: " + result.getStatus().getStatusCode());
		}
	}

	/**
	 * While a task runs, the request is only flagged, and onPostExecute replays it once.
	 */
	public void uploadCloudSave() {
		if (isLoading)
			pendingUpload = true;
		else
			doCloudSave();
	}

	/**
	 * Marks a task as running before starting it, and drops any pending request because this run
	 * uploads the latest file.
	 */
	private void doCloudSave() {
		isLoading = true;
		pendingUpload = false;

		Log.i(TAG, "uploadCloudSave");
		new AsyncTask<Void, Void, Void>() {
		    @Override
		    protected Void doInBackground(Void... params) {
		        try {
		        	// When the client is not connected, nothing is opened, but onPostExecute still
		        	// clears isLoading.
		        	if (mGoogleApiClient.isConnected()) {
				        Snapshots.OpenSnapshotResult openResult = Games.Snapshots.open(
				        	mGoogleApiClient, 
				        	mSaveName, 
				        	true).await();
				        
				        processSnapshotOpenResult(openResult, 0);
					}
		        } catch (Exception ex) {
		            Log.e(TAG, "Error saving game", ex);
		        }
		        return null;
		    }
		    
		    @Override
		    protected void onPostExecute(Void result) {
		    	// Clearing isLoading first lets the replayed uploadCloudSave start a new task
		    	// instead of only flagging again.
		    	isLoading = false;
		    	
		    	if (pendingUpload)
		    		uploadCloudSave();
		    }
		}.execute();
	}
	
	/**
	 * Reads save.txt from the app files directory into a buffer sized by file.length(), using one
	 * read call. A missing file has length 0 and throws FileNotFoundException, so the result is an
	 * empty string, as it is for any IOException.
	 */
	public String loadSave() {
		File file;
		int size;
		byte[] bytes;
		
		file = new File(mActivity.getFilesDir().getAbsolutePath(), "save.txt");
		size = (int) file.length();
		bytes = new byte[size];
		
		FileInputStream fis = null;
		
		// Read file contents into the final string
		try {
			fis = new FileInputStream(file);
			fis.read(bytes);
			return new String(bytes);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return "";
	}
	
	/**
	 * Reads save.txt line by line, adding a newline after each line, parses the text as JSON and
	 * returns its removedAds flag. A missing or unreadable file, invalid JSON or an absent key
	 * gives false.
	 */
	public static boolean hasRemoveAds(Context con) {
		File file;
		StringBuilder text;
		BufferedReader br;
		String line;
		JSONObject saveJSON;
		
		file = new File(con.getFilesDir().getAbsolutePath(), "save.txt");
		text = new StringBuilder();
		br = null;
		
		// Read file contents into the final string
		
		try {
			br = new BufferedReader(new FileReader(file));
			
			while ((line = br.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
			
		} catch (IOException e) {
			return false;
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (Exception e) {}
		}
		
		// Transform the data into json
		
		try {
			saveJSON = new JSONObject(text.toString());
			Log.i(TAG, "hasRemovedAds: "+saveJSON.optBoolean("removedAds", false));
			
			return saveJSON.optBoolean("removedAds", false);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}
}
