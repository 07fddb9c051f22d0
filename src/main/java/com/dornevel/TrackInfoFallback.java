/*
 * Shows track info for an item without fetched metadata: title and description come from the item,
 * the other text fields are blanked, and dialog 2 opens.
 */
package com.dornevel;

final class TrackInfoFallback implements Runnable {
	final Audio588037 outer;
	final AudioItem item;
	
	TrackInfoFallback(Audio588037 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer. removeDialog(3);
		outer.  pendingItem = null;
		outer.  metadataTask = null;
		outer.  trackInfoTitle = item.title;
		// Empty strings, not null, so dialog 2 can show these fields as blank.
		outer.  trackInfoArtist = "";
		outer.  trackInfoAlbum = "";
		outer.  trackInfoYear = "";
		outer.  trackInfoShoutcast = "";
		outer.  trackInfoDescription = item.description;
		outer. trackInfoScrollY = 0;
		outer.  showingTrackInfo = true;
		outer.  showDialog(2);
	}
}
