package com.dornevel;

final class TrackInfoLookupListener implements PlaylistListenerHolder.PlaylistListener {
		final Audio588054 owner;
        final AudioItem item;

		TrackInfoLookupListener(Audio588054 aThis, AudioItem item) {
			this.owner = aThis;
			this.item = item;
		}

		@Override
		public final void onLookedUp(PlaylistData lookedUpPlaylist) {
			owner.handleTrackLookup(this.item, lookedUpPlaylist);
		}

		@Override
		public final void onLookupError(String html, int responseCode) {
			// Only codes -3 and -1 keep the returned HTML on the owner; other errors are ignored.
			if (responseCode == -3 || responseCode == -1) {
				owner.lastBadHtml = html;
			}
		}
}
