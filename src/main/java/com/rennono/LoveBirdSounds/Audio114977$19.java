package com.rennono.LoveBirdSounds;

import android.widget.Toast;

final class Audio114977$19 implements Runnable {
	final Audio114977 audio;

	Audio114977$19(Audio114977 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 and shows a long toast instead of the track info.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
