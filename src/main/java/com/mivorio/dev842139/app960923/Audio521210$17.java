/*
 * Fills the detail fields of the outer Audio521210 once track info for one item arrives: it
 * removes dialog 3, stops the lookup, sets the text and shows dialog 2.
 */
package com.mivorio.dev842139.app960923;

/**
 * Handler for retrieving detailed info about an item.
 */
final class Audio521210$17 implements TrackInfoCallback {
    final Audio521210 this$0;
    final AudioItem val$item;

    Audio521210$17(Audio521210 paramAudio521210, AudioItem paramAudioItem) {
        this$0 = paramAudio521210;
        val$item = paramAudioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo paramTrackInfo) {
        this$0.removeDialog(3);
        this$0.stopTrackInfoLookup();
        this$0.detailTitle = val$item.title;
        // With no track info, artist, album and genre are blanked, while title and description
        // still come from the item.
        if (paramTrackInfo != null) {
            this$0.detailArtist = paramTrackInfo.artist;
            this$0.detailAlbum = paramTrackInfo.album;
            this$0.detailGenre = paramTrackInfo.genre;
        } else {
            this$0.detailArtist = "";
            this$0.detailAlbum = "";
            this$0.detailGenre = "";
        }
        this$0.detailComment = "";
        this$0.detailDescription = val$item.description;
        this$0.updateTrackInfoText();
        this$0.showingTrackInfo = true;
        this$0.refreshControls();
        this$0.showDialog(2);
    }
}
