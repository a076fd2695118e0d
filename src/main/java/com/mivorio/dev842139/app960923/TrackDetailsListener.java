/*
 * Passes Shoutcast info for one AudioItem to the owner through a static accessor; on a download
 * error it keeps the HTML in lastBadHtml only for response codes -3 and -1.
 */
package com.mivorio.dev842139.app960923;

final class TrackDetailsListener implements ShoutcastInfoDownloader.AudioDetailsListener {
    final Audio521280 owner;
    final AudioItem item;

     TrackDetailsListener(Audio521280 owner,
    		  AudioItem item) {
        this.owner = owner;
    	this.item = item;
     }

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
        Audio521280.access$3300(owner, item, info);
	}

	@Override
	public final void onDownloadError(String bad_html, int responseCode) {
        if (responseCode == -3 || responseCode == -1) {
            owner.lastBadHtml = bad_html;
        }
	}
}
