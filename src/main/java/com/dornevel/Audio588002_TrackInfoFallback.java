/*
 * Runnable that finishes a track info request on its Audio588002 owner using only the item: the
 * owner's trackInfo fields are filled from it, and dialog 2 is opened.
 */
package com.dornevel;

final class Audio588002_TrackInfoFallback implements Runnable {
	final Audio588002 owner;
	final AudioItem item;
	Audio588002_TrackInfoFallback(Audio588002 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Gives the same fields as a null TrackInfo: everything is cleared except the title and
		// description, which come from the item.
		owner.removeDialog(3); owner.trackInfoItem = null;
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title; owner.trackInfoArtist = ""; owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";	owner.trackInfoShoutcast = ""; owner.trackInfoDescription = item.description;
		// Reset so that the new dialog content starts at the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
