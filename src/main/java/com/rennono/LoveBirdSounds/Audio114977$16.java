package com.rennono.LoveBirdSounds;

final class Audio114977$16 implements TrackInfoFetcher.Listener {
	final Audio114977 audio;
	final AudioItem item;

	Audio114977$16(Audio114977 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfoResult trackInfo) {
		Audio114977.access$3300(audio, item, trackInfo);
	}

	@Override
	public final void onError(String html, int position) {
		// Only positions -3 and -1 keep the returned html. Other errors are dropped.
		if (position == -3 || position == -1)
			audio.lastBadHtml = html;
	}
}
