package org.galvetec.tickets.push

import android.content.Context
import android.os.PowerManager

/** Allume l'écran quelques secondes à l'arrivée d'un message. */
object Reveil {
    /**
     * A timed wake lock releases itself, so nothing has to remember to turn the screen back off.
     * The screen flags are deprecated but still the way to light it from a notification.
     */
    @Suppress("DEPRECATION")
    fun allumer(ctx: Context) {
        val pm = ctx.getSystemService(PowerManager::class.java) ?: return
        pm.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "orion:reveil",
        ).acquire(8_000L)
    }
}
