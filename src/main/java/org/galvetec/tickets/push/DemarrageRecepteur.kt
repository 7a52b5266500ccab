package org.galvetec.tickets.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import org.galvetec.tickets.OrionApp

/**
 * Rallume la veille après chaque redémarrage du téléphone ou mise à jour
 * de l'application.
 */
class DemarrageRecepteur : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Every other broadcast action is ignored.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED &&
            intent.action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) return
        // The watch restarts only while a session token is stored, so a logged-out phone stays
        // idle after a reboot.
        val app = context.applicationContext as? OrionApp ?: return
        if (app.session.jeton != null) {
            Veille.demarrer(context)
        }
    }
}
