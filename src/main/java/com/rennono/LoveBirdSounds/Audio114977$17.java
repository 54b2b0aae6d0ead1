package com.rennono.LoveBirdSounds;

final class Audio114977$17 implements TrackMetadataCallback {
	final Audio114977 audio;
	final AudioItem item;

	Audio114977$17(Audio114977 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * A null metadata result blanks artist, album and year so the previous track's values are not
	 * shown.
	 */
	@Override
	public final void onMetadata(TrackMetadata trackInfo) {
		audio.removeDialog(3);
		Audio114977.access$5300(audio);
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist =
			audio.trackInfoAlbum =
			audio.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared for this item.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio114977.access$5100(audio);
		audio.trackInfoShowing = true;
		Audio114977.access$5500(audio);
		// Every field is filled before dialog 2 is shown.
		audio.showDialog(2);
	}
}
