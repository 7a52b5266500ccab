/*
 * Each test starts the app through the Appli rule and waits for texts that show which screen it
 * reached; the two session tests first store a session with Banc.session, so the call order
 * matters.
 */
package org.galvetec.tickets

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * A fresh start shows the login screen, a stored session the home of its role.
 * With -Dorion.capture=<png>, the fresh start saves a screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DemarrageTest {
    @get:Rule val appli = Appli()

    @Test fun sans_session_la_connexion() {
        appli.lancer()
        appli.attendre("Se connecter").assertIsDisplayed()
        // Without the property the test ends here, after the login check, and no file is written.
        val chemin = System.getProperty("orion.capture") ?: return
        val vue = appli.activite().window.decorView
        // The bitmap takes the decor view's size, so the capture covers the whole window.
        val image = Bitmap.createBitmap(vue.width, vue.height, Bitmap.Config.ARGB_8888)
        vue.draw(Canvas(image))
        // Missing parent folders are created first, so a path into a new folder still gets its
        // PNG.
        File(chemin).apply { parentFile?.mkdirs() }.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun session_admin_son_accueil() {
        // The session must be stored before lancer, which reads it at start.
        Banc.session(Banc.admin())
        appli.lancer()
        appli.attendre("Tableau de bord")
        appli.attendre("Vendu aujourd’hui")
    }

    @Test fun session_vendeur_son_accueil() {
        Banc.session(Banc.vendeur(Banc.admin()))
        appli.lancer()
        appli.attendre("Bonjour, Koffi Vendeur")
        appli.attendre("Montant à verser")
    }
}
