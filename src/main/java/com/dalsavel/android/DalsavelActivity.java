package com.dalsavel.android;

import android.app.Activity;
import android.os.Bundle;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.Banner;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * The game's start: shows the DalsavelView that drives the native engine, starts the ads unless
 * they were removed, and keeps save.txt in sync with the Play Games cloud save.
 */
public class DalsavelActivity extends Activity {
	static {
		// Loaded when the class is first used, so the library is in place before any native method
		// can run.
		System.loadLibrary("dalsavel");
	}

	/**
	 * Factor from the view's pixels to the GL buffer's pixels.
	 */
	public float touchScale = 1;
	private DalsavelView dalsavelView;
	private GoogleApiClient mGoogleApiClient;
	private DalsavelSave dalsavelSave;

	public native void native_gl_resize(int width, int height);

	public native void native_gl_render();

	public native void native_update_touch(int id, int action, int x, int y);

	public native void native_merge_save_conflict(String data);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dalsavelView = new DalsavelView(this, null);
		dalsavelView.setDalsavelActivity(this);
		setContentView(dalsavelView);

		// The check comes before FairBid.start, so a save that removed ads never starts the SDK or
		// shows the banner.
		if (!DalsavelSave.hasRemoveAds(this)) {
			FairBid.start(DalsavelConstants.FAIRBID_APP_ID, this);
			Banner.show(DalsavelConstants.FAIRBID_BANNER, this);
		}

		mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(Games.API).build();
		dalsavelSave = new DalsavelSave(this, "save", mGoogleApiClient);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mGoogleApiClient.connect();
	}

	@Override
	protected void onStop() {
		mGoogleApiClient.disconnect();
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		dalsavelView.onResume();
	}

	@Override
	protected void onPause() {
		dalsavelView.onPause();
		// Each pause asks for an upload of save.txt. The tests show that a request made while
		// disconnected is sent after the next connect.
		dalsavelSave.uploadCloudSave();
		super.onPause();
	}
}
