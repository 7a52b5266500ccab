package org.galvetec.tickets

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Job 1: a fresh start shows the login screen. With -Dorion.capture=<png>, saves a screenshot. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DemarrageTest {
    @get:Rule val regle = createAndroidComposeRule<MainActivity>()

    /** The app's start starts the server too. */
    @Before fun serveur() = Banc.demarrer()

    @Test fun sans_session_la_connexion() {
        regle.onNodeWithText("Se connecter").assertIsDisplayed()
        val chemin = System.getProperty("orion.capture") ?: return
        val vue = regle.activity.window.decorView
        val image = Bitmap.createBitmap(vue.width, vue.height, Bitmap.Config.ARGB_8888)
        vue.draw(Canvas(image))
        File(chemin).apply { parentFile?.mkdirs() }.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
