/*
 * Startup activity that enables edge-to-edge drawing, then passes the session and API held by
 * OrionApp to the RacineApp composable inside OrionTheme.
 */
package org.galvetec.tickets

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import org.galvetec.tickets.ui.RacineApp
import org.galvetec.tickets.ui.theme.OrionTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val app = application as OrionApp
        setContent {
            OrionTheme {
                RacineApp(app.session, app.api)
            }
        }
    }
}
