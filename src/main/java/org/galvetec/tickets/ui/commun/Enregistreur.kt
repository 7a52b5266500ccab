/*
 * Records microphone audio to an AAC file in the cache directory and tracks elapsed time across
 * pauses. The pause, reprendre, niveau and arreter methods only act once demarrer has succeeded.
 * arreter hands back the file and its length in seconds, while annuler deletes the file. Elapsed
 * time is cumul for finished segments plus the running segment since debut.
 */
package org.galvetec.tickets.ui.commun

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import kotlin.math.log10

class Enregistreur(private val context: Context) {
    private var rec: MediaRecorder? = null
    private var fichier: File? = null
    private var debut = 0L
    private var cumul = 0L
    var enPause = false
        private set

    /**
     * For example, 4000 ms recorded before a pause, then resumed 1500 ms ago, gives 5500.
     */
    fun dureeMs(): Long {
        return cumul +
            if (rec != null && !enPause) System.currentTimeMillis() - debut else 0L
    }

    fun niveau(): Float {
        val amp = try {
            rec?.maxAmplitude ?: 0
        } catch (e: Exception) {
            0
        }
        // An amplitude of zero, from silence or no recorder, returns the 0.04 floor instead of
        // taking the log of zero.
        if (amp <= 0) return 0.04f
        // Maps the amplitude in dBFS from [-50, 0] to [0.04, 1]
        val db = 20 * log10(amp / 32767.0)
        // For example, amp 327 gives about -40 dB, which maps to about 0.2.
        return (((db + 50) / 50).toFloat()).coerceIn(0.04f, 1f)
    }

    fun pause() {
        val r = rec ?: return
        if (enPause) return
        try {
            // cumul changes only after pause succeeds, so a failed pause leaves the timing
            // unchanged.
            r.pause(); cumul += System.currentTimeMillis() - debut; enPause = true
        } catch (e: Exception) {
            // ignore
        }
    }

    fun reprendre() {
        val r = rec ?: return
        if (!enPause) return
        try {
            r.resume(); debut = System.currentTimeMillis(); enPause = false
        } catch (e: Exception) {
            // ignore
        }
    }

    fun demarrer(): Boolean {
        val f = File(context.cacheDir, "envoi_${System.currentTimeMillis()}.m4a")
        var r: MediaRecorder? = null
        return try {
            r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context)
            else @Suppress("DEPRECATION") MediaRecorder()
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioEncodingBitRate(64000)
            r.setAudioSamplingRate(44100)
            r.setMaxDuration(180 * 1000)
            r.setOutputFile(f.absolutePath)
            r.prepare(); r.start()
            rec = r; fichier = f; debut = System.currentTimeMillis(); cumul = 0; enPause = false
            true
        } catch (e: Exception) {
            // The recorder and file of this failed start are not in the fields yet: free them here.
            r?.release(); f.delete()
            annuler(); false
        }
    }

    fun arreter(): Pair<File?, Int> {
        val r = rec ?: return null to 0
        val secondes = (dureeMs() / 1000).toInt()
        enPause = false
        // If stop throws, the file is not usable, so it is deleted and null is returned.
        val ok = try { r.stop(); true } catch (e: Exception) { false }
        r.release(); rec = null
        val f = fichier; fichier = null
        // Seconds are capped at 180, the same limit as setMaxDuration.
        return if (ok) f to secondes.coerceAtMost(180) else { f?.delete(); null to 0 }
    }

    fun annuler() {
        try { rec?.stop() } catch (e: Exception) { }
        rec?.release(); rec = null
        fichier?.delete(); fichier = null
    }
}
