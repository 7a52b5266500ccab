package org.galvetec.tickets.push

import android.media.AudioManager
import android.media.ToneGenerator

/** Petits sons de l'interface. */
object Sons {
    /** Created at the first sound and kept, so each beep does not open a new audio track. */
    private var tonalite: ToneGenerator? = null

    /** Bip court : l'enregistrement d'un vocal commence. */
    @Synchronized
    fun debut() {
        // A phone whose audio cannot be opened just stays silent; the recording goes on.
        try {
            val t = tonalite ?: ToneGenerator(AudioManager.STREAM_MUSIC, 80).also { tonalite = it }
            t.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
        } catch (e: RuntimeException) { }
    }
}
