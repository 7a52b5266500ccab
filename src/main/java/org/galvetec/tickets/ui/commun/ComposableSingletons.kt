package org.galvetec.tickets.ui.commun

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.galvetec.tickets.data.Notif
import org.galvetec.tickets.ui.CarteVerre
import org.galvetec.tickets.ui.Vide

internal object ComposableSingletons {
    val lambda_1: @Composable (List<Notif>) -> Unit = { notifs ->
        if (notifs.isEmpty()) Vide("Aucune notification pour le moment.") else {
            LazyColumn(
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keys come from the notification ids, so ids must be unique within the list:
                // Compose rejects duplicate keys in a lazy list. Keying by id rather than position
                // keeps each row's state with its notification when the list is reordered or
                // filtered.
                items(
                    count = notifs.size,
                    key = { i -> notifs[i].id },
                ) { i ->
                    val n = notifs[i]
                    CarteVerre(modifier = Modifier.fillMaxWidth(), padding = 14.dp) {
                        Row(verticalAlignment = Alignment.Top) {
                            // Read/unread indicator bar
                            Box(
                                modifier = Modifier.size(4.dp,60.dp).clip(RoundedCornerShape(2.dp)).background(if (n.lue) Color.LightGray
                                else Color.Cyan
                                ),
                            )
                            NotifIcone(type = n.type)
                            // Weight 1 gives the text column all the width left after the bar and
                            // the icon, so long text wraps instead of pushing content off the
                            // card.
                            Column(modifier = Modifier.weight(1.0f)) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                ) {
                                    // The title takes the remaining width and wraps over as many
                                    // lines as it needs. The date on the right keeps only its own
                                    // width.
                                    Texte(
                                        text = n.titre,
                                        modifier = Modifier.weight(1.0f).padding(end = 6.dp),
                                        style = TextStyle(
                                            fontFamily = InterFontFamily,
                                            fontWeight = FontWeight.SemiBold,
                                            fontSize = 13.sp,
                                            lineHeight = 18.sp,
                                        ),
                                        maxLines = Int.MAX_VALUE,
                                        overflow = TextOverflow.Clip,
                                    )
                                    Texte(
                                        text = formatDate(n.date),
                                        style = TextStyle(
                                            fontFamily = InterFontFamily,
                                            fontSize = 10.5.sp,
                                            color = Gris3,
                                        ),
                                    )
                                }
                                // The body is capped at two lines with an ellipsis, so one long
                                // notification cannot make its card much taller than the others.
                                Texte(
                                    text = n.corps,
                                    style = TextStyle(
                                        fontFamily = InterFontFamily,
                                        lineHeight = 18.sp,
                                    ),
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
