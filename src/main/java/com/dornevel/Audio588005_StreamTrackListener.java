/*
 * Bridges metadata loader callbacks to one Audio588005 instance, passing received stream info
 * together with the item fixed at construction to showTrackInfo; neither reference changes after
 * the constructor.
 */
package com.dornevel;

/**
 * Handles results of a stream info fetch started for one item of the activity.
 */
final class Audio588005_StreamTrackListener implements MetadataLoader.TrackListener {
	Audio588005_StreamTrackListener(Audio588005 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the raw text. Other codes are ignored.
		if (i == -3 || i == -1) {
			this.activity.lastBadHtml = s;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo p) {
		this.activity.showTrackInfo(this.item, p);
	}

	final AudioItem item;
	final Audio588005 activity;
}
