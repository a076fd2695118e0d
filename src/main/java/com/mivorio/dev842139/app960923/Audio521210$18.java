/*
 * Shows the item's details without track info: it removes dialog 3, stops the lookup, blanks
 * artist, album, genre and comment, keeps the item's title and description, and shows dialog 2.
 */
package com.mivorio.dev842139.app960923;

final class Audio521210$18 implements Runnable {
    final Audio521210 this$0;
    final AudioItem val$item;

    Audio521210$18(Audio521210 paramAudio521210, AudioItem paramAudioItem) {
        this$0 = paramAudio521210;
        val$item = paramAudioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.stopTrackInfoLookup();
        this$0.detailTitle = val$item.title;
        this$0.detailArtist = "";
        this$0.detailAlbum = "";
        this$0.detailGenre = "";
        this$0.detailComment = "";
        this$0.detailDescription = val$item.description;
        this$0.updateTrackInfoText();
        this$0.showingTrackInfo = true;
        this$0.refreshControls();

        this$0.showDialog(2);
    }
}
