/*
 * Supplies the shared Neon-theme building blocks for every screen: a full-screen background with
 * two colour halos, translucent cards, glowing text, badges, progress rings and bars, buttons,
 * input fields, headers, and loading, error and empty states. Each composable reads its colours
 * from the Neon theme object and combines fixed sizes, shapes and shadow glows, so screens only
 * pass text, values and callbacks. The data-loading part is meant to be used in a fixed order:
 * rememberChargeur runs a suspend loader and keeps an Etat in Compose state, then AvecDonnees maps
 * that Etat to a spinner, an error card or the caller's content.
 */
package org.galvetec.tickets.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.galvetec.tickets.ui.theme.Neon

// Composants Neon partagés par toutes les vues : fonds avec halos, surfaces verre,
// bordures en dégradé, accents néons et typographie néon lumineuse.

/** Courbe douce utilisée par les cartes et les boutons. */
private val formeCarte = RoundedCornerShape(18.dp)
/**
 * Used by BoutonNeon as both the clip shape and the glow shadow shape, so the glow follows the
 * button's rounded outline.
 */
private val formeBouton = RoundedCornerShape(18.dp)

// ---------------------------------------------------------------------------
// Fond et surfaces
// ---------------------------------------------------------------------------

/** Conteneur plein écran posant le fond néon et ses halos cyan / magenta. */
@Composable
fun FondNeon(content: @Composable BoxScope.() -> Unit) {
    // The outer Box paints the background and halos edge to edge, including behind the system
    // bars; only the inner Box is inset, so the halos are never cut by padding.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Neon.fond)
            .drawBehind {
                // Brush centre and radius equal the circle's own centre and radius, so the
                // gradient reaches full transparency exactly at the circle's edge. Both are
                // derived from width only, e.g. a 400 px wide screen gives a 320 px cyan halo
                // centred at x = 40 px.
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(Neon.cyan.copy(alpha = 0.16f), Color.Transparent),
                        center = Offset(size.width * 0.10f, size.height * 0.08f),
                        radius = size.width * 0.8f,
                    ),
                    radius = size.width * 0.8f,
                    center = Offset(size.width * 0.10f, size.height * 0.08f),
                )
                // Second halo, magenta, near the right edge and about three quarters down; it is
                // drawn after the cyan one, so it is painted on top where the two overlap.
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(Neon.magenta.copy(alpha = 0.15f), Color.Transparent),
                        center = Offset(size.width * 0.95f, size.height * 0.72f),
                        radius = size.width * 0.85f,
                    ),
                    radius = size.width * 0.85f,
                    center = Offset(size.width * 0.95f, size.height * 0.72f),
                )
            }
    ) {
        // Insets for the system bars and the soft keyboard apply here, so content passed by
        // callers never sits under the status bar or the keyboard.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .imePadding(),
            content = content,
        )
    }
}

/** Carte « verre » : fond vertical translucide et fine bordure néon. */
@Composable
fun CarteVerre(
    modifier: Modifier = Modifier,
    bordure: Color = Neon.bord,
    fond: Color = Neon.carte,
    padding: Dp = 16.dp,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The default is detected by value equality, so passing Neon.bord explicitly also yields the
    // cyan-to-magenta gradient border; any other colour gives a plain, slightly thicker stroke.
    val bordParDefaut = bordure == Neon.bord
    val bord = if (bordParDefaut) BorderStroke(1.2.dp, Brush.linearGradient(listOf(Neon.cyan.copy(alpha = 0.6f), Neon.magenta.copy(alpha = 0.6f)))) else BorderStroke(1.3.dp, bordure)
    // The shadow tint follows the border: cyan for the gradient border, otherwise the given
    // colour, e.g. the red error card in MessageErreur casts a red glow.
    val accent = if (bordParDefaut) Neon.cyan else bordure
    // Only the default Neon.carte gets the fixed two-colour vertical gradient; any other fond
    // becomes a flat brush made of the same colour twice.
    val fondEffectif = if (fond == Neon.carte) Brush.verticalGradient(listOf(Color(0xEB131C38), Color(0xEB0B1126))) else Brush.verticalGradient(listOf(fond, fond))
    
    // Order matters: the shadow comes before clip so the glow is not clipped away, and background
    // and border follow the clip so both keep the rounded shape.
    val base = modifier
        .shadow(elevation = 10.dp, shape = formeCarte, ambientColor = accent.copy(0.45f), spotColor = accent.copy(0.45f))
        .clip(formeCarte)
        .background(fondEffectif)
        .border(bord, formeCarte)
    // clickable is added after clip and before padding, so the whole card, padding included,
    // responds to taps and the ripple stays inside the rounded shape; without onClick the card
    // takes no clicks.
    val clic = if (onClick != null) base.clickable(onClick = onClick) else base
    // padding is applied last, so it insets only the content, never the background or border.
    Column(modifier = clic.padding(padding), content = content)
}

// ---------------------------------------------------------------------------
// Typographie
// ---------------------------------------------------------------------------

/** Chiffre ou montant en grande typo lumineuse (ombre portée colorée). */
@Composable
fun ChiffreNeon(
    texte: String,
    couleur: Color,
    taille: TextUnit = 24.sp,
    modifier: Modifier = Modifier,
) {
    // The glow is a text shadow with zero offset and a 24 px blur in the text colour at 60 %
    // alpha, so it spreads evenly around the glyphs instead of falling to one side.
    Text(
        text = texte,
        fontSize = taille,
        fontWeight = FontWeight.Bold,
        color = couleur,
        style = TextStyle(
            shadow = Shadow(color = couleur.copy(alpha = 0.6f), offset = Offset.Zero, blurRadius = 24f)
        ),
        modifier = modifier,
    )
}

/** Petite étiquette silencieuse (statuts, en-têtes de section). */
@Composable
fun Libelle(texte: String, modifier: Modifier = Modifier, couleur: Color = Neon.muet, taille: TextUnit = 12.sp) {
    // Muted colour and 12 sp by default; callers override either for headers, e.g. EnTete passes
    // 13 sp.
    Text(texte, color = couleur, fontSize = taille, modifier = modifier)
}

// ---------------------------------------------------------------------------
// Badges, points et anneaux
// ---------------------------------------------------------------------------

/** Petite pastille à bordure néon. */
@Composable
fun Pastille(texte: String, couleur: Color) {
    // RoundedCornerShape(50) is a percentage, which makes a pill; the border comes before padding,
    // so the padding is the space inside the outline.
    Text(
        text = texte,
        color = couleur,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier
            .border(1.dp, couleur, RoundedCornerShape(50))
            .padding(horizontal = 9.dp, vertical = 3.dp),
    )
}

/** Point lumineux autonome. */
@Composable
fun Point(couleur: Color, taille: Dp = 8.dp) {
    // The coloured shadow is set before the background so the dot glows around its own circle; the
    // glow uses the dot's colour itself.
    Box(
        Modifier
            .size(taille)
            .shadow(elevation = 6.dp, shape = CircleShape, ambientColor = couleur, spotColor = couleur)
            .background(couleur, shape = CircleShape)
    )
}

/** Anneau de progression, avec un second arc optionnel. */
@Composable
fun Anneau(
    progression: Float,
    couleur: Color,
    taille: Dp,
    epaisseur: Dp = 10.dp,
    progressionExterne: Float? = null,
    couleurExterne: Color = Neon.magenta,
    contenu: @Composable () -> Unit = {},
) {
    // The Canvas fills the Box and contenu is drawn after it, so any centred content (usually a
    // value) sits on top of the rings.
    Box(Modifier.size(taille), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val px = epaisseur.toPx()
            // diviseur is the inset from the canvas edge and epPx the stroke width; drawArc
            // strokes are centred on the rectangle's border, hence the half-stroke added to the
            // offset.
            fun arc(diviseur: Float, epPx: Float, prog: Float, c: Color) {
                // Example with px = 10 on a 100 px canvas for the main ring: diametre = 100 − 12 −
                // 10 = 78 and ox = 11, so the 22 px halo stroke, half 11 px, reaches exactly to
                // the canvas edge.
                val diametre = size.minDimension - 2f * diviseur - epPx
                val ox = diviseur + epPx / 2f
                // piste pâle
                drawArc(
                    color = Color.White.copy(alpha = 0.07f),
                    startAngle = -90f, sweepAngle = 360f, useCenter = false,
                    topLeft = Offset(ox, ox), size = Size(diametre, diametre),
                    style = Stroke(width = epPx),
                )
                // halo + progression néon
                drawArc(
                    color = c.copy(alpha = 0.35f),
                    startAngle = -90f, sweepAngle = 360f * prog.coerceIn(0f, 1f), useCenter = false,
                    topLeft = Offset(ox, ox), size = Size(diametre, diametre),
                    style = Stroke(width = epPx * 2.2f, cap = StrokeCap.Round),
                )
                // Solid arc over the wider translucent one: same start at the top (−90°) and same
                // sweep, so the halo frames the bar; e.g. prog 0.25 sweeps 90° clockwise, and
                // values outside 0..1 are clamped.
                drawArc(
                    color = c,
                    startAngle = -90f, sweepAngle = 360f * prog.coerceIn(0f, 1f), useCenter = false,
                    topLeft = Offset(ox, ox), size = Size(diametre, diametre),
                    style = Stroke(width = epPx, cap = StrokeCap.Round),
                )
            }
            // Main ring: inset of 0.6 stroke widths, which leaves just the room needed by its 2.2×
            // halo.
            arc(0.6f * px, px, progression, couleur)
            // The optional second ring is drawn only when a value is given, with a larger inset
            // (2.6 stroke widths) and a thinner stroke, so it sits nested inside the main ring;
            // with px = 10 its offset is 30 px and its diameter is 60 px smaller than the canvas.
            progressionExterne?.let { arc(2.6f * px, px * 0.8f, it, couleurExterne) }
        }
        contenu()
    }
}

/** Barre de progression horizontale en dégradé cyan -> magenta sur une piste pâle. */
@Composable
fun BarreProgression(progression: Float, modifier: Modifier = Modifier, hauteur: Dp = 6.dp) {
    // Track of fixed height with fully rounded ends (radius = half the height) on a faint white
    // background.
    Box(
        modifier
            .fillMaxWidth()
            .height(hauteur)
            .clip(RoundedCornerShape(hauteur / 2))
            .background(Color.White.copy(alpha = 0.08f))
    ) {
        // The fill takes the clamped fraction of the track's width, e.g. 0.5 fills half and 0
        // leaves nothing visible; the gradient spans the fill's own width, so a short bar still
        // runs from cyan to magenta.
        Box(
            Modifier
                .fillMaxWidth(progression.coerceIn(0f, 1f))
                .fillMaxHeight()
                .clip(RoundedCornerShape(hauteur / 2))
                .background(Brush.horizontalGradient(listOf(Neon.cyan, Neon.magenta)))
        )
    }
}

// ---------------------------------------------------------------------------
// Boutons
// ---------------------------------------------------------------------------

/** Bouton principal plein cyan. */
@Composable
fun BoutonNeon(
    texte: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icone: ImageVector? = null,
    actif: Boolean = true,
    enChargement: Boolean = false,
) {
    // The button is disabled while loading as well as when inactive, which blocks a second tap
    // during a pending action.
    Button(
        onClick = onClick,
        enabled = actif && !enChargement,
        shape = formeBouton,
        colors = ButtonDefaults.buttonColors(
            containerColor = Neon.cyan,
            contentColor = Neon.surCyan,
            disabledContainerColor = Neon.cyan.copy(alpha = 0.25f),
            disabledContentColor = Neon.surCyan.copy(alpha = 0.7f),
        ),
        modifier = modifier
            .fillMaxWidth()
            .height(56.dp)
            .then(if (actif && !enChargement) Modifier.shadow(18.dp, formeBouton, ambientColor = Neon.cyan, spotColor = Neon.cyan) else Modifier),
    ) {
        // While loading, a small spinner replaces the icon; the label stays visible either way.
        if (enChargement) {
            CircularProgressIndicator(
                color = Neon.surCyan,
                strokeWidth = 2.dp,
                modifier = Modifier.size(20.dp),
            )
            Spacer(Modifier.width(10.dp))
        } else if (icone != null) {
            Icon(icone, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(texte, fontWeight = FontWeight.Bold, fontSize = 15.sp)
    }
}

/** Bouton à bordure colorée (boutons secondaires). */
@Composable
fun BoutonContour(
    texte: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    couleur: Color = Neon.cyan,
    icone: ImageVector? = null,
    actif: Boolean = true,
) {
    // Secondary button: fixed 46 dp height but free width, unlike BoutonNeon which always fills
    // the width.
    OutlinedButton(
        onClick = onClick,
        enabled = actif,
        shape = RoundedCornerShape(14.dp),
        border = BorderStroke(1.dp, if (actif) couleur else couleur.copy(alpha = 0.3f)),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = couleur,
            containerColor = couleur.copy(alpha = 0.10f),
            disabledContentColor = couleur.copy(alpha = 0.4f),
        ),
        modifier = modifier.height(46.dp),
    ) {
        if (icone != null) {
            Icon(icone, contentDescription = null, modifier = Modifier.size(17.dp))
            Spacer(Modifier.width(7.dp))
        }
        Text(texte, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
    }
}

/** Bouton icône carré à bordure néon, avec badge ou compteur optionnel. */
@Composable
fun BoutonIcone(
    icone: ImageVector,
    description: String,
    onClick: () -> Unit,
    couleur: Color = Neon.cyan,
    badge: Boolean = false,
    nombreBadge: Int = 0,
) {
    // The plain Box lets a badge be aligned to the top-right corner over the icon button.
    Box {
        IconButton(
            onClick = onClick,
            modifier = Modifier
                .size(46.dp)
                .clip(RoundedCornerShape(15.dp))
                .background(couleur.copy(alpha = 0.10f))
                .border(1.dp, couleur.copy(alpha = 0.45f), RoundedCornerShape(15.dp)),
        ) {
            Icon(icone, contentDescription = description, tint = couleur)
        }
        when {
            // Negative offsets push the count badge up and out past the corner so it overhangs the
            // button's edge.
            nombreBadge > 0 -> Box(Modifier.align(Alignment.TopEnd).offset(x = 4.dp, y = (-4).dp)) {
                PastilleNombre(nombreBadge)
            }
            // The dot is placed inside the corner with padding instead of overhanging it.
            badge -> Box(Modifier.align(Alignment.TopEnd).padding(7.dp)) {
                Point(Neon.rouge, taille = 9.dp)
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Champs de saisie et sélecteurs
// ---------------------------------------------------------------------------

/** Champ de saisie néon (fond translucide teinté, libellé flottant). */
@Composable
fun ChampTexte(
    valeur: String,
    surChangement: (String) -> Unit,
    libelle: String,
    modifier: Modifier = Modifier,
    clavier: KeyboardType = KeyboardType.Text,
    masque: Boolean = false,
    suffixe: String? = null,
    grandTexte: Boolean = false,
) {
    // Always a single line; the field fills the width whatever modifier is passed.
    OutlinedTextField(
        value = valeur,
        onValueChange = surChangement,
        singleLine = true,
        label = { Text(libelle) },
        suffix = {
            suffixe?.let {
                Text(
                    text = it,
                    color = Neon.muet,
                    fontWeight = FontWeight.Bold,
                )
            }
        },
        visualTransformation = if (masque) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = clavier),
        shape = RoundedCornerShape(16.dp),
        colors = couleursChamp(),
        textStyle = TextStyle(
            color = Neon.texte,
            fontSize = if (grandTexte) 24.sp else 16.sp,
            fontWeight = if (grandTexte) FontWeight.Bold else FontWeight.Normal,
        ),
        modifier = modifier.fillMaxWidth(),
    )
}

/** Couleurs des champs néon : fond translucide teinté, texte clair, curseur et bord cyan au focus. */
@Composable
fun couleursChamp() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Neon.texte,
    unfocusedTextColor = Neon.texte,
    focusedContainerColor = Neon.cyan.copy(alpha = 0.05f),
    unfocusedContainerColor = Color.White.copy(alpha = 0.03f),
    cursorColor = Neon.cyan,
    focusedBorderColor = Neon.cyan,
    unfocusedBorderColor = Neon.bord,
    focusedLabelColor = Neon.cyan,
    unfocusedLabelColor = Neon.muet,
)

/** Sélecteur segmenté : chaque option est une paire (valeur, libellé). */
@Composable
fun Selecteur(
    options: List<Pair<String, String>>,
    selection: String,
    surSelection: (String) -> Unit,
    modifier: Modifier = Modifier,
    couleur: Color = Neon.cyan,
) {
    // Outer pill-shaped track; the 4 dp padding and 4 dp spacing leave a thin gap around and
    // between the segments.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White.copy(alpha = 0.05f))
            .border(1.dp, Neon.bord, RoundedCornerShape(14.dp))
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Options are matched against selection by value: if none matches, no segment is
        // highlighted; if values repeat, every matching segment is.
        options.forEach { (valeur, libelle) ->
            val actif = valeur == selection
            // Every segment gets equal weight, so three options each take a third of the width
            // whatever their label length.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(42.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (actif) couleur.copy(0.15f) else Color.Transparent)
                    .border(1.dp, if (actif) couleur else Color.Transparent, RoundedCornerShape(10.dp))
                    .clickable { surSelection(valeur) },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = libelle,
                    color = if (actif) couleur else Neon.muet,
                    fontSize = 13.sp,
                    fontWeight = if (actif) FontWeight.Bold else FontWeight.Medium,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

// ---------------------------------------------------------------------------
// En-têtes et titres de section
// ---------------------------------------------------------------------------

/** En-tête de vue secondaire : bouton retour à bordure, surtitre et grand titre néon. */
@Composable
fun EnTete(
    titre: String,
    sousTitre: String? = null,
    onRetour: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // Row layout: optional back button, a title column, then the caller's actions on the far
    // right.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The back button appears only when a callback is given; root screens pass none.
        if (onRetour != null) {
            IconButton(
                onClick = onRetour,
                modifier = Modifier
                    .size(44.dp)
                    .border(1.dp, Neon.bord, RoundedCornerShape(14.dp)),
            ) {
                Text("‹", color = Neon.texte, fontSize = 26.sp)
            }
        }
        
        // Weight 1 makes the title column take all leftover width, pushing actions to the right
        // end.
        Column(Modifier.weight(1f)) {
            if (sousTitre != null) Libelle(sousTitre, taille = 13.sp)
            
            // Same zero-offset coloured shadow as ChiffreNeon, always in cyan, to make the title
            // glow.
            Text(
                text = titre,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                color = Neon.texte,
                lineHeight = 30.sp,
                style = TextStyle(
                    shadow = Shadow(color = Neon.cyan.copy(alpha = 0.55f), offset = Offset.Zero, blurRadius = 18f)
                ),
            )
        }
        
        actions()
    }
}

/** Titre de section avec lien optionnel à droite. */
@Composable
fun TitreSection(titre: String, action: String? = null, surAction: () -> Unit = {}) {
    // The title takes the leftover width, so the optional link sits at the right edge.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = titre,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            color = Neon.texte,
            modifier = Modifier.weight(1f),
        )
        // Without an action label, surAction is never used; clickable comes before padding so the
        // tap area includes the padding.
        action?.let {
            Text(
                text = it,
                color = Neon.cyan,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier
                    .clickable(onClick = surAction)
                    .padding(6.dp),
            )
        }
    }
}

// ---------------------------------------------------------------------------
// États de chargement, d'erreur et vide
// ---------------------------------------------------------------------------

/** Indicateur centré aux tons cyan. */
@Composable
fun Chargement() {
    // Full width with generous padding so the spinner holds space inside lists and cards.
    Box(Modifier.fillMaxWidth().padding(48.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = Neon.cyan)
    }
}

/** Carte d'erreur avec bouton « Réessayer ». */
@Composable
fun MessageErreur(message: String, reessayer: () -> Unit) {
    // A non-default border makes CarteVerre use a flat red stroke and a red glow, while the
    // background keeps the default gradient.
    CarteVerre(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        bordure = Neon.rouge.copy(alpha = 0.5f),
    ) {
        Text(message, color = Neon.rouge, fontSize = 14.sp)
        Spacer(Modifier.height(10.dp))
        // The retry button simply calls the given callback; with AvecDonnees it is the loader's
        // rafraichir.
        BoutonContour("Réessayer", reessayer, icone = Icons.Rounded.Refresh)
    }
}

/** Texte « aucun élément » centré en gris. */
@Composable
fun Vide(texte: String) {
    Text(
        text = texte,
        color = Neon.muet,
        fontSize = 14.sp,
        modifier = Modifier.fillMaxWidth().padding(vertical = 28.dp),
        textAlign = TextAlign.Center,
    )
}

// ---------------------------------------------------------------------------
// Chargement de données réutilisable : charge, poll et affiche, sans code répété
// ---------------------------------------------------------------------------

/** État d'un jeu de données à l'écran. */
sealed interface Etat<out T> {
    /**
     * Loading and error states are typed Etat<Nothing>, so with the out variance they are valid
     * for any Etat<T>.
     */
    data object EnCours : Etat<Nothing>
    data class Erreur(val message: String) : Etat<Nothing>
    data class Ok<T>(val valeur: T) : Etat<T>
}

/** Poignée exposée par [rememberChargeur] : l'état courant et un déclencheur de rafraîchissement. */
class Chargeur<out T> internal constructor(
    val etat: Etat<T>,
    val rafraichir: () -> Unit,
)

/**
 * Enveloppe [charger] : le lance au premier affichage et le relance à chaque changement de [key]
 * (un sélecteur, un filtre…). Si [intervalleMs] est positif, recharge en boucle pour les données
 * en temps réel. Gère les trois états tout seul : une donnée déjà affichée n'est jamais remplacée
 * par le chargement ou par une erreur.
 */
@Composable
fun <T> rememberChargeur(
    key: Any? = Unit,
    intervalleMs: Long = 0L,
    charger: suspend () -> T,
): Chargeur<T> {
    /**
     * Both states are keyed by key, so a new key discards old data and the counter, and the screen
     * starts again from EnCours.
     */
    val etat = remember(key) { mutableStateOf<Etat<T>>(Etat.EnCours) }
    val reload = remember(key) { mutableIntStateOf(0) }
    /**
     * The effect restarts, cancelling any running load or delay, whenever key changes or the
     * refresh counter is incremented.
     */
    LaunchedEffect(key, reload.intValue) {
        while (true) {
            // Checked on every pass: once data is shown, neither the spinner nor an error replaces
            // it during a refresh or a poll.
            val dejaOk = etat.value is Etat.Ok
            if (!dejaOk) etat.value = Etat.EnCours
            try {
                // On success the new value always replaces the old one, whether or not data was
                // shown before.
                etat.value = Etat.Ok(charger())
            } catch (e: CancellationException) {
                throw e // annulation propre (changement de vue), jamais un vrai échec
            } catch (e: Exception) {
                // With data already shown, the failure is dropped and the last good value stays;
                // without data, the message or a default text is shown.
                if (!dejaOk) etat.value = Etat.Erreur(e.message ?: "Erreur inattendue")
            }
            // With polling, the loop waits and reloads; a first load that failed shows EnCours
            // again on the next pass before retrying.
            if (intervalleMs > 0L) delay(intervalleMs) else break
        }
    }
    /**
     * Reading etat.value here makes the caller recompose on every state change; the returned
     * lambda bumps the counter, which restarts the effect above.
     */
    return Chargeur(etat.value) { reload.intValue += 1 }
}

/** Affiche selon l'état : chargement, bouton « Réessayer » sur erreur, ou [contenu] avec la donnée. */
@Composable
fun <T> AvecDonnees(chargeur: Chargeur<T>, contenu: @Composable (T) -> Unit) {
    // Exhaustive over the sealed states; on error, the retry button restarts the loader through
    // rafraichir.
    when (val etat = chargeur.etat) {
        is Etat.EnCours -> Chargement()
        is Etat.Erreur -> MessageErreur(etat.message, chargeur.rafraichir)
        is Etat.Ok -> contenu(etat.valeur)
    }
}

// ---------------------------------------------------------------------------
// Divers
// ---------------------------------------------------------------------------

/** Pastille ronde néon affichant un nombre (rouge par défaut), plafonné à « 99+ ».
 *  S'élargit pour les nombres à plusieurs chiffres. */
@Composable
fun PastilleNombre(nombre: Int, couleur: Color = Neon.rouge) {
    // Minimum 18 dp square with a 9 dp corner radius, so a single digit gives a circle; the
    // horizontal padding lets longer text widen it into a pill.
    Box(
        modifier = Modifier
            .heightIn(min = 18.dp)
            .widthIn(min = 18.dp)
            .shadow(6.dp, RoundedCornerShape(9.dp), ambientColor = couleur, spotColor = couleur)
            .clip(RoundedCornerShape(9.dp))
            .background(couleur)
            .padding(horizontal = 5.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = if (nombre > 99) "99+" else nombre.toString(),
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 12.sp,
        )
    }
}
