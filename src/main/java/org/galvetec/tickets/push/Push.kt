/*
 * Wraps Firebase Cloud Messaging and Android notification posting. messaging() turns a failing
 * FirebaseMessaging.getInstance into null, so jeton, enregistrer and desinscrire quietly do
 * nothing without Firebase. Since Android 8, a notification posted on a channel id that doesn't
 * exist is not shown, so creerCanal should run before afficher or afficherMessage post to CANAL
 * and CANAL_MESSAGES. afficherMessage reuses one notification id so each chat message replaces the
 * last, while afficher gives each alert its own id so alerts stack.
 */
package org.galvetec.tickets.push

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessaging

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

import org.galvetec.tickets.MainActivity
import org.galvetec.tickets.R
import org.galvetec.tickets.data.Api

/**
 * Notifications push : elles ne sont actives que si Firebase est
 * disponible. Sinon l'app fonctionne sans.
 */
object Push {
    const val CANAL = "alertes"
    const val CANAL_MESSAGES = "messages"
    const val CANAL_VEILLE = "veille"

    fun firebaseActif(): Boolean = messaging() != null

    /**
     * Any exception from getInstance, such as Firebase not being initialized, becomes null instead
     * of propagating.
     */
    private fun messaging(): FirebaseMessaging? = try {
        FirebaseMessaging.getInstance()
    } catch (e: Exception) {
        null
    }

    suspend fun jeton(): String? {
        val m = messaging() ?: return null
        // Bridges the Task callback to a suspend call. It resumes with the token on success, and
        // with null on a failed task or if attaching the listener throws.
        return suspendCancellableCoroutine { cont ->
            try {
                m.token.addOnCompleteListener { t ->
                    cont.resume(if (t.isSuccessful) t.result else null)
                }
            } catch (e: Exception) {
                cont.resume(null)
            }
        }
    }

    /** Associe l'appareil au compte côté serveur. */
    suspend fun enregistrer(api: Api) {
        // No token means no Firebase or a failed fetch, so nothing is sent. Server errors are
        // swallowed, so callers never see a failure.
        val jeton = jeton() ?: return
        try {
            api.enregistrerAppareil(jeton)
        } catch (e: Exception) { }
    }

    /**
     * Mirror of enregistrer: removes this device's token server-side, silently skipping when no
     * token is available or the call fails.
     */
    suspend fun desinscrire(api: Api) {
        val jeton = jeton() ?: return
        try { api.supprimerAppareil(jeton) } catch (e: Exception) { }
    }

    fun creerCanal(context: Context) {
        val canal = NotificationChannel(
            CANAL, context.getString(R.string.canal_alertes),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply { description = "Versements, écarts, lots terminés, routeurs hors ligne" }
        // Re-creating a channel with an existing id keeps the user's settings and only updates
        // name and description.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(canal)

        // Messagerie vendeur/admin : pensé pour réveiller le télé et
        // ameuter. Android ne laisse changer ces réglages qu'à la
        // création du canal (vibration + commande des LED).
        val canalMessages = NotificationChannel(
            CANAL_MESSAGES, "Messages du chat", NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Nouveaux messages et alertes des vendeurs / de l’administrateur"
            enableVibration(true)
            // Pairs of off/on durations in milliseconds: wait 0, vibrate 400, pause 200, vibrate
            // 400, pause 200, vibrate 600.
            vibrationPattern = longArrayOf(0, 400, 200, 400, 200, 600)
            enableLights(true)
            // 0xFFE879F9 is a Long literal above Int.MAX_VALUE, and toInt keeps its low 32 bits as
            // the ARGB value.
            lightColor = 0xFFE879F9.toInt()
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        nm.createNotificationChannel(canalMessages)

        // Service de surveillance : silencieux
        val canalVeille = NotificationChannel(
            CANAL_VEILLE, "Surveillance en veille",
            NotificationManager.IMPORTANCE_MIN,
        ).apply {
            description = "Garde la messagerie active quand le téléphone est en veille"
            setShowBadge(false)
        }
        nm.createNotificationChannel(canalVeille)
    }

    /** Notification de message : vibre et réveille l'écran. */
    fun afficherMessage(context: Context, titre: String, texte: String, urgent: Boolean) {
        // Reveil.allumer runs before the permission check, so it is called even when posting is
        // then refused.
        Reveil.allumer(context)
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return

        // Request code 1 keeps this PendingIntent distinct from the one in afficher (code 0).
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12.
        val intent = PendingIntent.getActivity(
            context, 1, Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Messages : toujours un identifiant fixe → la nouvelle notif
        // REMPLACE la précédente (une seule, réveille et vibre à chaque fois).
        val notif = NotificationCompat.Builder(context, CANAL_MESSAGES)
            .setSmallIcon(R.drawable.ic_notif)
            .setColor(if (urgent) 0xFFFBBF24.toInt() else 0xFFE879F9.toInt())
            .setContentTitle(titre)
            .setContentText(texte)
            .setStyle(NotificationCompat.BigTextStyle().bigText(texte))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setVibrate(longArrayOf(0, 400, 200, 400, 200, 600))
            .setAutoCancel(true)
            .setContentIntent(intent)
            .build()
        try {
            // A SecurityException, for example from a permission revoked between the check and the
            // post, is ignored so the caller continues.
            NotificationManagerCompat.from(context).notify(4242, notif)
        } catch (e: SecurityException) { }
    }

    /**
     * Posts a general alert on CANAL. On API 33 and above it returns silently without
     * POST_NOTIFICATIONS.
     */
    fun afficher(context: Context, titre: String, texte: String) {
        // Depuis Android 13 il faut la permission POST_NOTIFICATIONS
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) return

        val intent = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notif = NotificationCompat.Builder(context, CANAL)
            .setSmallIcon(R.drawable.ic_notif)
            .setColor(0xFF22E5F5.toInt())
            .setContentTitle(titre)
            .setContentText(texte)
            .setStyle(NotificationCompat.BigTextStyle().bigText(texte))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(intent)
            .build()
        try {
            // The time-based id keeps alerts from replacing each other. Example: 1700000000123 %
            // 2147483647 = 1340435346, which fits an Int.
            NotificationManagerCompat.from(context)
                .notify((System.currentTimeMillis() % Int.MAX_VALUE).toInt(), notif)
        } catch (e: SecurityException) { }
    }
}
