package com.dornevel;

final class StreamTrackListener implements MetadataLoader.TrackListener {
	final Audio588037 outer;
	final AudioItem item;
	
	StreamTrackListener(Audio588037 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int errorType) {
		// Only these two error types record the URL as the last bad one. Other errors are ignored.
		if (errorType == MetadataLoader.NO_STATUS_PAGE
				|| errorType == MetadataLoader.NOT_A_STATUS_LINE)
			outer.lastBadUrl = url;
	}
}
