/*
 * Listens for Shoutcast details for one item, passing a result to Audio521282.access$3300 and, for
 * status codes -1 and -3 only, storing the failure reason in lastBadHtml.
 */
package com.mivorio.dev842139.app960923;

final class Audio521282$16 implements ShoutcastInfoFetcher.AudioDetailsListener {

	final Audio521282 audio;
	final AudioItem item;
	
    Audio521282$16(Audio521282 audio2, AudioItem item2) {
		audio = audio2;
		item = item2;
	}

	@Override
    public final void onResult(ShoutcastInfo info) {
        Audio521282.access$3300(audio, item, info);
    }

    @Override
    public final void onFailure(String reason, int statusCode) {
        if (statusCode == -3 || statusCode == -1) audio.lastBadHtml = reason;
    }
	
}
