/*
 * Relays a stream metadata fetch for one item back to its Audio588002 owner. Stream info goes to
 * owner.showTrackInfo together with the item, and some errors store the returned HTML in
 * owner.lastBadHtml.
 */
package com.dornevel;

final class Audio588002_StreamTrackListener implements MetadataLoader.TrackListener {
	final Audio588002 owner;
	final AudioItem item;
	Audio588002_StreamTrackListener(Audio588002 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int errorType) {
		// Only error types -3 and -1 keep the failing HTML on the owner. Other failures are
		// dropped.
		if (errorType == -3 || errorType == -1) owner.lastBadHtml = html;
	}
}
