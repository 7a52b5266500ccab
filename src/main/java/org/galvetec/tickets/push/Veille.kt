package org.galvetec.tickets.push

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

import androidx.core.content.ContextCompat

import org.galvetec.tickets.OrionApp

/**
 * Alertes même en veille : le choix de l'utilisateur (actif par défaut) et
 * le service qui surveille la messagerie, plus les réglages système utiles.
 */
object Veille {
    private const val PREFS = "veille"

    /** On by default, so the boot receiver restarts the watch without a visit to the card. */
    fun active(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("active", true)

    /** Stores the choice, then starts or stops the watch to match it. */
    fun regler(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("active", on).apply()
        if (on) demarrer(ctx) else arreter(ctx)
    }

    /** Starts the watch service only while the choice is on and a session token is stored. */
    fun demarrer(ctx: Context) {
        if (!active(ctx)) return
        val app = ctx.applicationContext as? OrionApp ?: return
        if (app.session.jeton == null) return
        ContextCompat.startForegroundService(ctx, Intent(ctx, VeilleService::class.java))
    }

    fun arreter(ctx: Context) {
        ctx.stopService(Intent(ctx, VeilleService::class.java))
    }

    /** True when Android's battery optimisation no longer applies to this app. */
    fun batterieLibre(ctx: Context): Boolean =
        ctx.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(ctx.packageName) == true

    fun demanderBatterieLibre(ctx: Context) {
        val demande = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + ctx.packageName))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Some phones have no screen for the direct request: the list of optimised apps is opened
        // instead.
        try {
            ctx.startActivity(demande)
        } catch (e: ActivityNotFoundException) {
            ctx.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /** Réglages des notifications de l'app : autorisation, son, écran verrouillé. */
    fun ouvrirReglagesNotifications(ctx: Context) {
        ctx.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
