package com.rennono.LoveBirdSounds;

final class Audio114977$18 implements Runnable {
	final Audio114977 audio;
	final AudioItem item;

	Audio114977$18(Audio114977 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio114977.access$5300(audio);
		Audio114977.access$5500(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist =
		audio.trackInfoAlbum =
		audio.trackInfoYear =
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio114977.access$5100(audio);
		audio.trackInfoShowing = true;
		audio.showDialog(2);
	}
}
