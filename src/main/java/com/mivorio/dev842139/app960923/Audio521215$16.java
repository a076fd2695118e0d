/*
 * Listens for stream details of one AudioItem on behalf of an Audio521215 instance. Shoutcast info
 * is handed back with the item, and a stream status of -3 or -1 stores the reported URL.
 */
package com.mivorio.dev842139.app960923;

final class Audio521215$16 implements AudioDetailsFetcher.AudioDetailsListener {
@Override
public final void onShoutcastInfo(ShoutcastInfo icyInfo) {
	Audio521215.access$3300(this.this$0, this.item, icyInfo); }
@Override
public final void onStreamStatus(String icyURL, int flags) {
	// Only these two flag values update streamUrl; any other status is ignored.
	if (flags == -3 ||
			flags == -1) {
		this.this$0.streamUrl = icyURL;
	}
}
	final Audio521215 this$0;
	final AudioItem item;
	Audio521215$16(Audio521215 paramAudio521215, AudioItem paramAudioItem) {
		this.this$0 = paramAudio521215;
		this.item = paramAudioItem;
	}
}
