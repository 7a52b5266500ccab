package org.galvetec.tickets.ui.vendeur

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.galvetec.tickets.ui.theme.Neon

/**
 * Each val holds a single lambda instance, so every use shares one object instead of building a
 * new one per recomposition.
 */
internal object `ComposableSingletons$VendeurKt` {
    internal val `lambda-1`: @Composable RowScope.() -> Unit = {
        Text("Envoyer par message", color = Neon.Cyan, fontWeight = FontWeight.Bold)
    }

    internal val `lambda-2`: @Composable RowScope.() -> Unit = {
        Text("Terminé", color = Neon.Vert, fontWeight = FontWeight.Bold)
    }

    internal val `lambda-3`: @Composable RowScope.() -> Unit = {
        Text("Fermer", color = Neon.Muet)
    }

    /**
     * ColumnScope receiver, unlike the RowScope ones above, so it only fits column-shaped content
     * slots.
     */
    internal val `lambda-4`: @Composable ColumnScope.() -> Unit = {
        Text(
            "Remettez le cash au gérant. L’administrateur confirmera la réception.",
            color = Neon.Doux,
            fontSize = 13.sp,
        )
    }
}
