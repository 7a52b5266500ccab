package org.galvetec.tickets.ui.vendeur

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.galvetec.tickets.data.TicketVendeur
import org.galvetec.tickets.ui.CarteVerre
import org.galvetec.tickets.ui.Libelle
import org.galvetec.tickets.ui.Pastille
import org.galvetec.tickets.ui.dateCourte
import org.galvetec.tickets.ui.fcfa
import org.galvetec.tickets.ui.theme.Neon

// One sold ticket row: a lock badge, the ticket code, the price and sale date,
// and a status pill; a new sale gets a brighter card with a glow.
@Composable
private fun LigneVendue(vendeur : TicketVendeur , nouveau : Boolean){
        // Only a new sale gets the shadow, full-strength green and a 0.14 tint; older rows use
        // 0.45 and 0.06 alpha so they recede. An empty Modifier leaves the chain unchanged.
        CarteVerre(
                Modifier.fillMaxWidth().then(
                        if(nouveau) Modifier.shadow(14.dp,RoundedCornerShape(18.dp),ambientColor=Neon.vert,spotColor=Neon.vert)
                        else Modifier),
                if(nouveau) Neon.vert else Neon.vert.copy(0.45f),
                Neon.vert.copy(if(nouveau) 0.14f else 0.06f),
                10.dp) {
                Row(verticalAlignment=Alignment.CenterVertically) {
                        // The shadow is applied before the background, so the green glow is drawn
                        // behind the filled circle rather than over it.
                        Box(Modifier.size(26.dp)
                                .shadow(8.dp,CircleShape,ambientColor=Neon.vert,spotColor=Neon.vert)
                                .background(Neon.vert,CircleShape),contentAlignment=Alignment.Center) {
                               // A null description marks the lock as decorative, since the pill
                               // text carries the status.
                               Icon(Icons.Rounded.Lock,null,Modifier.size(14.dp),tint=Neon.surCyan) 
                        }
                        Spacer(Modifier.width(12.dp))
                        // Weight 1 takes the leftover width, so the pill stays at the right edge
                        // however long the code is.
                        Column(Modifier.weight(1f)) {
                                Text(vendeur.code,color=Neon.texte,fontSize=16.sp,fontWeight=FontWeight.SemiBold,letterSpacing=1.5.sp)
                                Libelle(fcfa(vendeur.prix) + " · " + dateCourte(vendeur.venduLe))
                        }
                        Pastille(if(nouveau)"Nouveau" else "Vendu",Neon.vert)
                }
        }
}
