package com.dornevel;

final class TrackInfoLookupListener implements MetadataLoader.TrackListener {
		final Audio588054 owner;
        final AudioItem item;

		TrackInfoLookupListener(Audio588054 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onStreamInfo(StreamInfo info) {
			owner.handleTrackLookup(this.item, info);
		}

		@Override
		public final void onError(String url, int errorType) {
			// Only these two error types keep the url on the owner; other errors are ignored.
			if (errorType == MetadataLoader.NO_STATUS_PAGE || errorType == MetadataLoader.NOT_A_STATUS_LINE) {
				owner.lastBadHtml = url;
			}
		}
}
