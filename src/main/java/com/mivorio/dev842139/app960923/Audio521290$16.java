/*
 * Receives details results for one AudioItem on behalf of an Audio521290, forwarding Shoutcast
 * info with that item and recording the error message only for error codes -3 and -1.
 */
package com.mivorio.dev842139.app960923;

final class Audio521290$16 implements AudioListener.AudioDetailsListener {
	final Audio521290 outer;
	final AudioItem item;
	Audio521290$16(Audio521290 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		Audio521290.access$3300(outer, item, shoutcastInfo);
	}
	@Override
	public final void onDetailsError(String detailsError, int errorCode) {
		// Other error codes are dropped, leaving detailsErrorMessage unchanged.
		if (errorCode == -3
				|| errorCode == -1) {
			this.outer.detailsErrorMessage = detailsError;
		}
	}
}
