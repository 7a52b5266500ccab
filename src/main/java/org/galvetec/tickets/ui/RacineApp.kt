/*
 * Picks the first screen, links login and logout to push registration and the watch service, polls
 * unread counters while the UI is visible, and maps the navigator's current screen to its
 * composable. RacineApp keeps a Navigateur and a connecte flag in composition. entrer sets both on
 * login. fermer resets both, and it runs after push unregistration and stopping the watch in
 * deconnecter, or from the session-expiry callback set on the shared Api. The polling loop writes
 * nav.compteurs for the screens to read.
 */
package org.galvetec.tickets.ui

import android.os.Handler
import android.os.Looper
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.galvetec.tickets.data.Api
import org.galvetec.tickets.data.Compteurs
import org.galvetec.tickets.data.Session
import org.galvetec.tickets.push.Push
import org.galvetec.tickets.push.Veille
import org.galvetec.tickets.ui.admin.AdminAccueil
import org.galvetec.tickets.ui.admin.EcranDetailLot
import org.galvetec.tickets.ui.admin.EcranImport
import org.galvetec.tickets.ui.admin.EcranRapports
import org.galvetec.tickets.ui.commun.EcranConnexion
import org.galvetec.tickets.ui.commun.EcranConversation
import org.galvetec.tickets.ui.commun.EcranInscription
import org.galvetec.tickets.ui.commun.EcranNotifications
import org.galvetec.tickets.ui.vendeur.EcranDeclarer
import org.galvetec.tickets.ui.vendeur.VendeurAccueil

/** Accueil du rôle : admin ou vendeur. */
fun accueil(role: String?): Ecran = if (role == "admin") Ecran.AdminAccueil else Ecran.VendeurAccueil

/**
 * Racine de l'appli : la pile d'écrans sur le fond néon. Sans session, la connexion ; sinon
 * l'accueil du rôle enregistré. Tant qu'une session est ouverte, les compteurs sont relevés.
 */
@Composable
fun RacineApp(session: Session, api: Api) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Chosen once, when first composed: the login screen with no stored token, otherwise the
    // role's home. accueil sends any role other than "admin", null included, to the seller home.
    val nav = remember { Navigateur(if (session.jeton == null) Ecran.Connexion else accueil(session.role)) }
    // Key of the polling effect below. False ends its while loop at the next check, and true
    // starts the effect again.
    var connecte by remember { mutableStateOf(session.jeton != null) }

    // Local logout: clears the session, empties the badges, resets the admin tab and switches to
    // login through nav.remplacer.
    val fermer = {
        session.deconnecter()
        connecte = false
        nav.compteurs = Compteurs()
        nav.ongletAdmin = 0
        nav.remplacer(Ecran.Connexion)
    }
    // Typed as () -> Unit so both home screens can take it as their logout action.
    val deconnecter: () -> Unit = {
        scope.launch {
            // The push token is removed while the session token can still authorise the call.
            Push.desinscrire(api)
            Veille.arreter(ctx)
            fermer()
        }
    }
    // Called by the login screen with the role it got, and by registration with "admin". connecte
    // is set first so polling restarts. Veille.demarrer itself does nothing when the choice is off
    // or no token is stored.
    val entrer = { role: String ->
        connecte = true
        nav.remplacer(accueil(role))
        scope.launch { Push.enregistrer(api) }
        Veille.demarrer(ctx)
    }

    // The watch service shares this Api, so a 401 may arrive off the main thread.
    DisposableEffect(api) {
        // surSessionExpiree may be invoked on any thread, so fermer is posted to the main looper.
        // The jeton check skips it when a logout already closed the session.
        val principal = Handler(Looper.getMainLooper())
        api.surSessionExpiree = { principal.post { if (session.jeton != null) fermer() } }
        // Cleared when the composable leaves or api changes, so the Api never calls into a
        // disposed composition.
        onDispose { api.surSessionExpiree = null }
    }
    // Only while the screen is shown: in the background, the watch service polls.
    val cycle = LocalLifecycleOwner.current
    // repeatOnLifecycle cancels the loop when the screen drops below STARTED and restarts it on
    // return, so coming back polls at once.
    LaunchedEffect(connecte, cycle) {
        cycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (connecte) {
                // A failed poll keeps the previous counters rather than clearing the badges.
                // Cancellation is rethrown so leaving STARTED stops the loop.
                nav.compteurs = try { api.compteurs(actif = true) } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) { nav.compteurs }
                delay(10_000L)
            }
        }
    }

    FondNeon {
        // Back pops a screen only when more than one is stacked. With one, the system handles
        // Back.
        BackHandler(enabled = nav.pile.size > 1) { nav.retour() }
        // Each Ecran value maps to one composable. Conversation and AdminLot pass their own fields
        // on.
        when (val e = nav.courant) {
            Ecran.Connexion -> EcranConnexion(session, api, surCreerCompte = { nav.aller(Ecran.Inscription) }, surConnecte = entrer)
            // Registration always leads to the admin home, through entrer.
            Ecran.Inscription -> EcranInscription(session, api, surRetour = nav::retour, surInscrit = { entrer("admin") })
            Ecran.VendeurAccueil -> VendeurAccueil(api, session, nav, deconnecter)
            Ecran.VendeurDeclarer -> EcranDeclarer(api, nav)
            is Ecran.Conversation -> EcranConversation(api, session, nav, e.vendeurId, e.nom)
            Ecran.Notifications -> EcranNotifications(api, nav)
            Ecran.AdminAccueil -> AdminAccueil(api, session, nav, deconnecter)
            Ecran.AdminImport -> EcranImport(api, nav)
            is Ecran.AdminLot -> EcranDetailLot(api, nav, e.id)
            Ecran.AdminRapports -> EcranRapports(api, nav)
        }
    }
}
