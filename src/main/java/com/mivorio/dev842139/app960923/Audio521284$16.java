/*
 * Detail listener tied to one Audio521284 and one AudioItem: it stores the error text for codes -3
 * and -1, ignores other codes, and passes received details with the item to
 * Audio521284.access$3300.
 */
package com.mivorio.dev842139.app960923;

final class Audio521284$16 implements AudioListener.AudioDetailsListener {

	final Audio521284 this$0;
	final AudioItem item;

	Audio521284$16(Audio521284 paramAudio521282, AudioItem paramAudioItem) {
		this.this$0 = paramAudio521282;
		this.item = paramAudioItem;
	}

	@Override
	public final void onError(String paramString, int paramInt) {
		switch (paramInt) {
		case -3:
		case -1:
			this.this$0.audioDetailsError = paramString;
			return;
		default:
			return;
		}


	}

	@Override
	public final void onDetailsReceived(ShoutcastInfo paramShoutcastInfo) {
		Audio521284.access$3300(this.this$0, this.item, paramShoutcastInfo);
	}
}
