package org.galvetec.tickets.ui.vendeur

import android.widget.Toast
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.launch

import org.galvetec.tickets.data.Api
import org.galvetec.tickets.ui.CarteVerre
import org.galvetec.tickets.ui.CarteTarifs
import org.galvetec.tickets.ui.ChampTexte
import org.galvetec.tickets.ui.AvecDonnees
import org.galvetec.tickets.ui.BoutonNeon
import org.galvetec.tickets.ui.EnTete
import org.galvetec.tickets.ui.fcfa
import org.galvetec.tickets.ui.Libelle
import org.galvetec.tickets.ui.Navigateur
import org.galvetec.tickets.ui.Selecteur
import org.galvetec.tickets.ui.rememberChargeur
import org.galvetec.tickets.ui.admin.BandeauHud
import org.galvetec.tickets.ui.admin.StatHud
import org.galvetec.tickets.ui.theme.Neon

private val OPERATEURS = listOf("Orange", "MTN", "Moov", "Wave")

// ── Écran principal ──────────────────────────────────────────────────────────

/** Tableau de bord du compte vendeur : mon stock, ce que je dois, mes déclarations. */
@Composable
fun EcranVendeur(nom: String?, api: Api, onAdmin: (() -> Unit)? = null) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val chargeur = rememberChargeur { api.moi() }
    val nav = LocalNavigateur.current
    val surScanner = LocalSurScannerOuvert.current

    // Logout clears the local profile, then the key store, in order, inside a coroutine.
    VueMoi(chargeur, onDeconnexion = {
        scope.launch { MoiLocal.effacer(context); api.original.keyStore_effacer() }
    }, onAdmin = onAdmin) { moi ->
        val signe = { montant: Int -> if (montant > 0) "+${fcfa(montant)}" else "—" }
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {

            // ── En-tête target lock ─────────────────────────────────────────
            Bandeau(
                verre = false,
                couleurBord = Neon.cyan,
                depuis = Neon.cyan, vers = Neon.magenta
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.size(24.dp), contentAlignment = Alignment.Center) {
                        TargetLockGlyphe(couleur = Neon.cyan, tourne = true)
                    }
                    Column(Modifier.padding(start = 12.dp).weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Pastille de statut
                            val pulsation = rememberInfinite("vendeur_statut_pulsation", atMin = 0.5f, atMax = 1f, duration = 1500, mode = RepeatMode.Reverse)
                            Box(
                                modifier = Modifier
                                    .padding(end = 8.dp).size(6.dp)
                                    .alpha(pulsation).background(Neon.vert, CircleShape)
                            )
                            Titre("● $nom")
                        }
                        // The zone line is shown only when a zone is set.
                        if (moi.compte.zone != null) Libelle("▰ ZONE: ${moi.compte.zone}", taille = 12.5.sp, couleur = Neon.cyan)
                        
                        val statut = if (moi.compte.actif) "AGENT_ACTIF" else "AGENT_INACTIF"
                        Libelle("▲ STATUT: $statut", taille = 11.5.sp, couleur = Neon.dim)
                    }
                }
            }

            // ── Bandeau HUD : jauge de versement, argent + compteur rapide ──
            val reversé = (moi.duAuGerant - moi.aVerser).coerceAtLeast(0)
            // Divides only when something is owed, so a zero total gives an empty gauge instead of
            // a division by zero. For example, duAuGerant 10000 and aVerser 4000 give reversé 6000
            // and progression 0.6. If aVerser exceeds duAuGerant, reversé is clamped to 0.
            val progression = if (moi.duAuGerant > 0) reversé.toFloat() / moi.duAuGerant else 0f
            BandeauHud(
                titre = "État des versements",
                progression = progression,
                valeurPrincipale = fcfa(moi.aVerser),
                libellePrincipal = "à verser au gérant",
                couleurAccent = Neon.magenta,
                stats = listOf(
                    StatHud("Commissions totales", fcfa(moi.totalVendu), Neon.cyan),
                    StatHud("Déjà versé", fcfa(reversé), Neon.vert),
                    if (moi.commission > 0) StatHud("Ma commission", fcfa(moi.commission), Neon.ambre)
                    else StatHud("Tickets vendus", moi.ticketsVendus.toString(), Neon.texte),
                )
            )

            // Action principale selon la règle de scan choisie.
            if (moi.regleScan == "vendeur") {
                BoutonNeon("Vendre sur un seul scan", onClick = {
                    scope.launch {
                        when (val e = api.emettre()) {
                            is ResultatApi.Ok -> {
                                // With no amount in the response, the suffix is empty and the
                                // toast shows only the code.
                                val montant = e.donnees.montant?.let { "  ·  ${fcfa(it)}" }.orEmpty()
                                Toast.makeText(context, "✓ Scanné: ${e.donnees.code}$montant", Toast.LENGTH_SHORT).show()
                                // Reloads moi so the counters and balance reflect the sale that
                                // was just scanned.
                                chargeur.recharger()
                            }
                            is ResultatApi.Pas -> Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
                            // Expired session: sends back to the login screen instead of showing a
                            // message.
                            ResultatApi.ExpirationSession -> nav.versConnexion()
                        }
                    }
                })
            } else {
                BoutonNeon("Émettre un ticket", onClick = {
                    scope.launch {
                        when (val e = api.emettre()) {
                            is ResultatApi.Ok -> {
                                val code = e.donnees.code
                                val lot = e.donnees.lot?.let { "  ·  » $it" }.orEmpty()
                                val montant = e.donnees.montant?.let { "  ·  ${fcfa(it)}" }.orEmpty()
                                Toast.makeText(context, "✓ Émis: $code$lot$montant", Toast.LENGTH_SHORT).show()
                            }
                            is ResultatApi.Pas -> Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
                            ResultatApi.ExpirationSession -> nav.versConnexion()
                        }
                    }
                })
            }
            BoutonNeonSecondaire("Émettre une série", onClick = { nav.allerAEmission() })
            // Disabled when no scanner opener is provided, because the click would then do
            // nothing.
            BoutonNeonSecondaire("Scanner un ticket", onClick = { surScanner?.invoke() }, enabled = surScanner != null)

            // ── Fiche comptable : le solde net à verser ─────────────────────
            CarteGP { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Titre("Mon solde à verser")
                Q("Tickets vendus", "${moi.ticketsVendus}")
                Q("Commissions totales", signe(moi.totalVendu), couleur = Neon.cyan)
                Q("Montant reversé", signe(reversé), couleur = Neon.vert)
                Q("Atteignable au total", signe(moi.duAuGerant), couleur = Neon.dim)
                Q("Ce que je dois au gérant", signe(moi.aVerser), gras = true, couleur = Neon.magenta)
                Q("Mon gérant", nom, couleur = Neon.dim)
                if (moi.commission > 0) {
                    Q(
                        "Ma commission (${moi.pourcentage ?: "-"})",
                        "+${fcfa(moi.commission)}",
                        couleur = Neon.ambre
                    )
                }
                Libelle("Ne prévient jamais directement l’admin: vos demandes passent par le gérant.")
            } }

            // ── Détail par tarif ────
            CarteTarifs("Détail par tarif", moi.parTarif, false)

            // ── Actions ───────────────────────────────
            BoutonNeon("Déclarer un versement", { nav.allerADeclaration() },
                accent = Neon.vert)

            // ── Historique de mes versements ─────────────────────────────
            if (moi.versements.isNotEmpty()) {
                CarteGP { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Titre("Mes derniers versements")
                    // Shows at most the first five entries, in the order of the list.
                    moi.versements.take(5).forEach {
                        // Any unknown status falls back to a plain label. Only "valide" gets the
                        // green colour.
                        val statut = when (it.statut) {
                            "valide" -> "Versement approuvé par le gérant"
                            "declare" -> "Versement envoyé · En attente"
                            "refuse" -> "Versement refusé"
                            else -> "Versement"
                        }
                        Q(statut, fcfa(it.montant),
                            couleur = if (it.statut == "valide") Neon.vert else Color.Unspecified)
                    }
                } }
            }

            Libelle("Tout équipement orange, c’est de l’argent physique. " +
                    "Remettez‑le à votre gérant ou validez ici un versement Mobile Money. " +
                    "Le montant suit automatiquement le compteur.")
        }
    } ?: Unit
}

/** Déclaration d’un versement au gérant. Le montant est prérempli avec ce qui reste à verser. */
@Composable
fun EcranDeclarer(api: Api, nav: Navigateur) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val chargeur = rememberChargeur { api.moi() }

    Column(Modifier.fillMaxSize()) {
        EnTete("Déclarer un versement", onRetour = { nav.retour() })
        AvecDonnees(chargeur) { moi ->
            var montant by remember { mutableStateOf(moi.aVerser.toString()) }
            var mode by remember { mutableStateOf("especes") }
            // The default operator is one of the OPERATEURS entries, where key and label are the
            // same text.
            var operateur by remember { mutableStateOf("Wave") }
            var reference by remember { mutableStateOf("") }
            var envoi by remember { mutableStateOf(false) }
            var erreur by remember { mutableStateOf<String?>(null) }

            // Keeps only the digits, so an empty field or one without digits counts as 0. The
            // nine-digit cap set in onChange keeps the value within Int range, so toIntOrNull does
            // not return null from overflow.
            val montantSortie = montant.filter { it.isDigit() }.toIntOrNull() ?: 0
            // Valid only from 1 up to what is owed, so the button stays disabled when aVerser is
            // zero or negative (empty range) or the field is empty (montantSortie 0). Mobile Money
            // also needs a non-blank transaction number; cash does not.
            val ok = montantSortie in 1..moi.aVerser &&
                (mode == "especes" || reference.isNotBlank())

            Column(Modifier.fillMaxSize().verticalScroll(androidx.compose.foundation.rememberScrollState()).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)) {

                BoutonNeon("Valider le versement", enabled = ok, enCours = envoi, onClick = {
                    scope.launch {
                        // declarer gets the sending and error setters as callbacks and drives
                        // envoi and erreur itself. Operator and reference are passed even in cash
                        // mode.
                        api.declarer(montantSortie, context, nav, { envoi = it }, { erreur = it }, mode, operateur, reference)
                    }
                })

                // ── Bandeau HUD : progression du versement ─────
                val reversé = (moi.duAuGerant - moi.aVerser).coerceAtLeast(0)
                val progression = if (moi.duAuGerant > 0) reversé.toFloat() / moi.duAuGerant else 0f
                BandeauHud(
                    titre = "Versement · ${moi.zone}",
                    progression = progression,
                    valeurPrincipale = fcfa(moi.aVerser),
                    libellePrincipal = "à verser",
                    couleurAccent = Neon.magenta,
                    stats = listOf(
                        StatHud("Vendu au total", fcfa(moi.totalVendu), Neon.cyan),
                        StatHud("Déjà versé", fcfa(reversé), Neon.vert),
                        if (moi.commission > 0) StatHud("Ma commission", fcfa(moi.commission), Neon.ambre)
                        else StatHud("Tickets vendus", moi.ticketsVendus.toString(), Neon.texte),
                    )
                )

                CarteTarifs("Détail par tarif", moi.parTarif, avecRepartitionVendeur = false)

                // Drops any non-digit character and keeps at most 9 digits, enough for 999 999 999
                // F without overflowing an Int.
                ChampTexte(montant, onChange = { montant = it.filter { c -> c.isDigit() }.take(9) },
                    libelle = "Montant versé", clavier = KeyboardType.Number, suffixe = "F", uniquementChiffres = true)
                // Only a warning; the button is already disabled by ok in this case.
                if (montantSortie > moi.aVerser) {
                    Text("Le montant dépasse ce que vous devez (${fcfa(moi.aVerser)}).",
                        color = Neon.ambre, fontSize = 13.sp)
                }

                Libelle("Mode de versement", couleur = Neon.doux, taille = 13.sp)
                Selecteur(listOf("especes" to "Espèces au gérant", "mobile_money" to "Mobile Money"),
                    mode, onChange = { mode = it })
                // Operator and reference stay in state when switching back to cash, so a return to
                // Mobile Money shows them again.
                if (mode == "mobile_money") {
                    Selecteur(OPERATEURS.map { it to it }, operateur, onChange = { operateur = it },
                        accent = Neon.magenta)
                    // The transaction number is limited to 60 characters.
                    ChampTexte(reference, onChange = { reference = it.take(60) }, libelle = "N° de transaction")
                } else {
                    CarteVerre(Modifier.fillMaxWidth(), coin = 12.dp) {
                        Text("Remettez les espèces à votre gérant puis déclarez le versement. " +
                             "Il devra confirmer la réception avant que votre solde baisse.", fontSize = 13.sp)
                    }
                }

                erreur?.let { Text(it, color = Neon.rouge, fontSize = 14.sp) }
                Libelle("La date et l’heure sont ajoutées automatiquement.")
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}
