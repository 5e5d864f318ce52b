package com.zoho.livechat.android.utils

import android.media.MediaPlayer

/** The one player of voice notes in the chat. */
object AudioPlayer {

    /** The player of the voice note being played; null when none is. */
    @JvmStatic
    var mediaPlayer: MediaPlayer? = null

    /** Stops the voice note being played, if any, and frees its player. */
    @JvmStatic
    fun closeMediaPlayer() {
        // Nothing to stop when no note is playing.
        val player = mediaPlayer ?: return
        // Cleared first, so the player is released only once even if this runs again.
        mediaPlayer = null
        // stop() can throw in some player states; the release below still runs.
        runCatching { if (player.isPlaying) player.stop() }
        player.release()
    }
}
