package org.galvetec.tickets.ui.commun

// État du micro à l'écran.
enum class Micro { Repos, Enregistre, Verrouille }
