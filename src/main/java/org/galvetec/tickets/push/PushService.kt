/*
 * Firebase messaging entry point: it sends refreshed tokens to the server when a session exists
 * and routes incoming pushes to either the chat or the alert notification path. Network calls run
 * in a private IO scope whose SupervisorJob keeps one failed call from cancelling the others.
 */
package org.galvetec.tickets.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.galvetec.tickets.OrionApp

/** Réception des notifications push. */
class PushService : FirebaseMessagingService() {

    private val portee = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        val app = application as OrionApp
        // Without a session token there is no account to attach the device to, so the new token is
        // not sent.
        if (app.session.jeton == null) return
        portee.launch {
            try { app.api.enregistrerAppareil(token) } catch (e: Exception) { }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // A push with neither a notification title nor a data titre is dropped, and a missing body
        // becomes an empty string.
        val titre = message.notification?.title ?: message.data["titre"] ?: return
        val corps = message.notification?.body ?: message.data["message"] ?: ""
        if (message.data["type"] == "message") {
            // Message déjà affiché et annoncé : on ne double pas.
            val id = message.data["id"]?.toIntOrNull() ?: 0
            if (Voix.dejaAnnonce(this, id)) return
            // A body starting with ⚠ marks the message urgent, which switches its color in
            // afficherMessage.
            Push.afficherMessage(this, "\uD83D\uDCAC $titre", corps,
                corps.startsWith("⚠"))
            Voix.parler(this, message.data["voix"] ?: "Vous avez un nouveau message.")
            return
        }
        Push.afficher(this, titre, corps)
    }
}
