package com.dornevel;

final class EmptyTrackInfoRunnable implements Runnable {
		final Audio588054 owner;
        final AudioItem item;

		EmptyTrackInfoRunnable(Audio588054 aThis, AudioItem item) {
			this.owner = aThis;
			this.item = item;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			owner.dismissProgressDialog();
			// Unlike TrackInfoReceiver, the track info task is dropped (showProgressDialog) before
			// the fields are filled, and artist, album and year are always blank.
			owner.showProgressDialog();
			owner.trackInfoTitle = this.item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = this.item.description;
			owner.checkAboutToShutdown();
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
	}
