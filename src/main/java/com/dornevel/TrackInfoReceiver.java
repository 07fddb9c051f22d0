/*
 * Fills the owner's track-info fields from a finished lookup and shows dialog 2 in place of dialog
 * 3; the title and description always come from the stored item, and only artist, album and year
 * come from the result.
 */
package com.dornevel;

final class TrackInfoReceiver implements TrackInfoListener {
		final Audio588054 owner;
        final AudioItem item;

		TrackInfoReceiver(Audio588054 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			owner.removeDialog(3);
			owner.clearTrackInfoItem();
			owner.trackInfoTitle = this.item.title;
			// A null result blanks artist, album and year instead of failing.
			if (trackInfo != null) {
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
				owner.trackInfoYear = trackInfo.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = this.item.description;
			owner.resetTrackInfoScrollY();
			owner.showingTrackInfo = true;
			// The track info task is dropped after the fields are filled,
			// right before dialog 2.
			owner.clearTrackInfoTask();
			owner.showDialog(2);
		}
}
