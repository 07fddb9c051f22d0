/*
 * Runnable that finishes a track info request for one item without fetched data: it fills the
 * owner's track fields from the item alone and opens dialog 2.
 */
package com.dornevel;

final class Audio587996_TrackInfoFallback implements Runnable {
	final Audio587996 owner;
	final AudioItem item;
	Audio587996_TrackInfoFallback(Audio587996 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Gives the same fields as a null TrackInfo: everything is cleared except the title and
		// description taken from the item.
		owner.removeDialog(3); owner.pendingItem = null;
		owner.metadataTask = null;
		owner.trackTitle = item.title; owner.trackArtist = ""; owner.trackAlbum = "";
		owner.trackYear = "";	owner.trackShoutcast = ""; owner.trackDescription = item.description;
		// Reset so that the newly filled dialog starts at the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
