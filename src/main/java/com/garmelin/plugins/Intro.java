/*
 * Plays the raw intro clip in the intro VideoView and finishes itself when playback completes,
 * which returns the user to the activity that started it.
 */
package com.garmelin.plugins;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import com.garmelin.alnashamauae.R;

public class Intro extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro);

		VideoView video = findViewById(R.id.intro);
		// An android.resource URI names the raw clip by the package and its numeric resource id.
		video.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.intro));
		// Back to the main screen once the clip has played.
		video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		video.start();
	}
}
