/*
 * Relays Shoutcast info results for one AudioItem back to its Audio521294 activity: loaded info is
 * passed on, and chosen status messages are kept.
 */
package com.mivorio.dev842139.app960923;

final class Audio521294$16 implements ShoutcastInfoLoader.AudioDetailsListener {
	final Audio521294 activity;
	final AudioItem item;

	Audio521294$16(Audio521294 output, AudioItem input) {
		this.activity = output;
		this.item = input;
	}
	
	@Override
	public final void onInfoLoaded(ShoutcastInfo input) {
		 Audio521294.access$3300(this.activity, this.item, input);
	}
	
	@Override
	public final void onStatusMessage(String input1, int input2) {
		// Only codes -3 and -1 replace statusMessage; any other code is dropped.
		if (input2 == -3 || input2 == -1) {
			this.activity.statusMessage = input1;
		}
	}
}
