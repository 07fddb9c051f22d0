package com.dornevel;

final class EmptyTrackInfoRunnable implements Runnable {
		final Audio588054 owner;
        final AudioItem item;

		EmptyTrackInfoRunnable(Audio588054 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			owner.clearTrackInfoItem();
			// Unlike TrackInfoReceiver, the track info task is dropped before
			// the fields are filled, and artist, album and year are always blank.
			owner.clearTrackInfoTask();
			owner.trackInfoTitle = this.item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = this.item.description;
			owner.resetTrackInfoScrollY();
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
	}
