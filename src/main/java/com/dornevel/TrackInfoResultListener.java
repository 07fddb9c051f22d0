/*
 * Receives the result of a track info lookup for one item and copies it into the outer object's
 * display fields. It resets scroll, marks the info as showing and clears the running task.
 */
package com.dornevel;

final class TrackInfoResultListener implements TrackInfoListener {
	final Audio588037 outer;
	final AudioItem item;
	
	TrackInfoResultListener(Audio588037 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Removes dialog 3 and clears the pending item before showing dialog 2 with this result.
		outer. removeDialog(3);
		outer.  pendingItem = null;
		outer.  trackInfoTitle = item.title;
		// A null result still opens dialog 2, with artist, album and year set to empty strings
		// rather than null.
		if (info != null) {
			outer.  trackInfoArtist = info.artist;
			outer.  trackInfoAlbum = info.album;
			outer.  trackInfoYear = info.year;
		} else {
			outer.  trackInfoArtist = "";
			outer.  trackInfoAlbum = "";
			outer.  trackInfoYear = "";
		}
		outer.  trackInfoShoutcast = "";
		// Description and title always come from the item, never from the lookup result.
		outer.  trackInfoDescription = item.description;
		outer.  trackInfoScrollY = 0;
		outer.  showingTrackInfo = true;
		outer. metadataTask = null;
		outer.  showDialog(2);
	}
}
