package com.dornevel;

final class TrackInfoLookupListener implements MetadataLoader.TrackListener {
		final Audio588054 owner;
        final AudioItem item;

		TrackInfoLookupListener(Audio588054 aThis, AudioItem item) {
			this.owner = aThis;
			this.item = item;
		}

		@Override
		public final void onStreamInfo(StreamInfo lookedUpPlaylist) {
			owner.handleTrackLookup(this.item, lookedUpPlaylist);
		}

		@Override
		public final void onError(String html, int responseCode) {
			// Only codes -3 and -1 keep the returned HTML on the owner; other errors are ignored.
			if (responseCode == -3 || responseCode == -1) {
				owner.lastBadHtml = html;
			}
		}
}
