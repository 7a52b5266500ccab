package org.galvetec.tickets

import android.app.Application
import org.galvetec.tickets.data.Api
import org.galvetec.tickets.data.Session
import org.galvetec.tickets.push.Push

/** Application : détient une instance unique de l'API et de la session. */
class OrionApp : Application() {
    lateinit var session: Session
        private set
    lateinit var api: Api
        private set

    override fun onCreate() {
        super.onCreate()
        // Session is created first because Api is built from it; both exist before any activity
        // starts.
        session = Session(this)
        api = Api(session)
        Push.creerCanal(this)
    }
}
