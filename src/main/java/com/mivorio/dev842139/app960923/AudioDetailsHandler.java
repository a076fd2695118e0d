/*
 * Passes stream info fetched for one AudioItem to Audio521268.handleStreamInfo. On an error, only
 * audio.streamInfoError may change.
 */
package com.mivorio.dev842139.app960923;

final class AudioDetailsHandler implements ShoutcastInfoFetcher.AudioDetailsListener {
	final Audio521268 audio;
	final AudioItem item;
	
	AudioDetailsHandler(Audio521268 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onInfoReceived(ShoutcastInfo siInfo) {
		audio.handleStreamInfo(item, siInfo);
	}

	@Override
	public final void onError(String sInfo, int bytes) {
		// Only the messages for codes -3 and -1 are kept.
		if (bytes == -3 || bytes == -1) {
			// For any other code, an earlier message stays in place.
			audio.streamInfoError = sInfo;
		}
	}
}
