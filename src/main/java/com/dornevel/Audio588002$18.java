package com.dornevel;

final class Audio588002$18 implements Runnable {
	final Audio588002 owner;
	final AudioItem item;
	Audio588002$18(Audio588002 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Gives the same fields as a null TrackInfo: everything is cleared except the title and
		// description, which come from the item.
		owner.removeDialog(3); Audio588002.access$5300(owner);
		Audio588002.access$5500(owner);
		owner.trackInfoTitle = item.title; owner.trackInfoArtist = ""; owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";	owner.trackInfoShoutcast = ""; owner.trackInfoDescription = item.description;
		Audio588002.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
