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
		// Only error types -3 and -1 record the URL as the last bad one. Other errors are ignored.
		if (errorType == -3
				|| errorType == -1)
			outer.lastBadUrl = url;
	}
}
