/*
 * Registers the HTTP routes of an in-memory server and the handlers behind them, each reading the
 * caller's Requete (account, path ids, query, JSON fields, uploaded parts) and changing the lists
 * held in Modele. Handlers answer with JSON built by Chiffres or a Fichier for downloads, or throw
 * Erreur with an HTTP status for bad input, missing items or conflicts. Selling, withdrawing or
 * transferring tickets each ends with finDeLot, which marks a lot finished and notifies its admin
 * once no ticket in it is sellable.
 */
package serveur;

import static serveur.Chiffres.liste;
import static serveur.Serveur.obj;
import static serveur.Serveur.route;

import java.time.Instant;
import java.time.LocalDate;
import java.util.*;
import java.util.stream.Stream;
import org.json.JSONArray;
import org.json.JSONObject;
import serveur.Modele.*;
import serveur.Serveur.*;

/**
 * Stand-in for the app's backend: every route that data/Api.kt calls, with what it does to the
 * state. Routes and bodies follow the app's calls; the answers are built in Chiffres. Who may
 * call a route follows its path: /api/auth/ anyone, /api/admin/ an admin, /api/vendeur/ a
 * seller, the others any logged-in account.
 */
public class Routes {

    static Admin admin(Requete r) { return (Admin) r.compte; }
    static Vendeur vendeur(Requete r) { return (Vendeur) r.compte; }
    static JSONObject ok() { return obj("ok", true); }
    /** A field as trimmed text; missing or null gives "". */
    static String texte(JSONObject o, String cle) { return o.isNull(cle) ? "" : String.valueOf(o.get(cle)).trim(); }
    static String ouNull(String s) { return s == null || s.isBlank() ? null : s.trim(); }

    static int entier(Object o, String message) {
        try { return Integer.parseInt(String.valueOf(o).trim()); }
        catch (NumberFormatException e) { throw new Erreur(400, message); }
    }

    /** Newest first (ids grow with time). */
    static <T extends Entite> Stream<T> recents(Stream<T> s) { return s.sorted(Comparator.comparingInt(x -> -x.id)); }

    static void enregistrer() {
        // ---- Accounts (public) ----
        route("POST", "/api/auth/inscription", Routes::inscription);
        route("POST", "/api/auth/admin", r -> {
            JSONObject o = r.champs();
            return connecte(Modele.ADMINS.stream().filter(a -> a.telephone.equals(texte(o, "telephone"))
                && a.motDePasse.equals(o.optString("mot_de_passe"))).findFirst()
                .orElseThrow(() -> new Erreur(401, "Téléphone ou mot de passe incorrect")));
        });
        route("POST", "/api/auth/vendeur", r -> {
            JSONObject o = r.champs();
            Vendeur v = Modele.tousLesVendeurs().filter(x -> x.telephone.equals(texte(o, "telephone"))
                && x.pin.equals(texte(o, "pin"))).findFirst()
                .orElseThrow(() -> new Erreur(401, "Téléphone ou code PIN incorrect"));
            if (!v.actif) throw new Erreur(403, "Compte bloqué : contactez votre gérant.");
            return connecte(v);
        });

        // ---- Shared (any token) ----
        route("GET", "/api/compteurs", r -> {
            // ?actif=1 : the app is in use, so its user counts as seen now.
            if ("1".equals(r.query.get("actif"))) r.compte.vuLe = Instant.now();
            return Chiffres.compteurs(r.compte);
        });
        route("GET", "/api/notifications", r -> liste(r.compte.notifs.stream(), Chiffres::notif));
        route("POST", "/api/notifications/lues", r -> {
            r.compte.notifs.forEach(n -> n.lue = true);
            return ok();
        });
        route("POST", "/api/appareils", r -> {
            r.compte.appareils.add(appareil(r));
            return ok();
        });
        route("POST", "/api/appareils/supprimer", r -> {
            r.compte.appareils.remove(appareil(r));
            return ok();
        });

        // ---- Chat ----
        route("GET", "/api/admin/conversations", r -> liste(admin(r).vendeurs.stream()
            .sorted(Comparator.comparingInt((Vendeur v) -> -v.fil().mapToInt(m -> m.id).max().orElse(0))), Chiffres::conversation));
        route("GET", "/api/admin/conversations/{id}", r -> fil(r, admin(r).vendeur(r.id(0))));
        route("POST", "/api/admin/conversations/{id}", r -> envoyer(r, admin(r).vendeur(r.id(0))));
        route("GET", "/api/vendeur/messages", r -> fil(r, vendeur(r)));
        route("POST", "/api/vendeur/messages", r -> envoyer(r, vendeur(r)));
        route("POST", "/api/admin/diffusion", Routes::diffuser);
        route("DELETE", "/api/messages/{id}", r -> {
            Message m = message(r);
            if (!m.de.equals(r.compte.role())) throw new Erreur(403, "Vous ne pouvez supprimer que vos propres messages");
            m.type = "supprime";
            m.texte = m.onde = "";
            m.audio = m.photo = null;
            m.duree = 0;
            return ok();
        });
        route("GET", "/api/messages/{id}/audio", r -> fichier(message(r).audio, "audio/mp4"));
        route("GET", "/api/messages/{id}/photo", r -> fichier(message(r).photo, "image/jpeg"));

        // ---- Admin: zones ----
        route("GET", "/api/admin/zones", r -> liste(admin(r).zones.stream(), Chiffres::zone));
        route("POST", "/api/admin/zones", r -> {
            String nom = texte(r.champs(), "nom");
            if (nom.isEmpty() || nom.length() > 60) throw new Erreur(400, "Nom de zone requis (60 caractères au plus)");
            Zone z = new Zone(nom);
            admin(r).zones.add(z);
            return obj("zone", Chiffres.zone(z), "script", z.script());
        });
        route("POST", "/api/admin/zones/{id}/nouvelle-cle", r -> {
            Zone z = admin(r).zone(r.id(0));
            z.nouvelleCle();
            return obj("script", z.script());
        });

        // ---- Admin: sellers ----
        route("GET", "/api/admin/vendeurs", r -> liste(admin(r).vendeurs.stream(), Chiffres::vendeur));
        route("POST", "/api/admin/vendeurs", r -> {
            JSONObject o = r.champs();
            Vendeur v = new Vendeur(admin(r));
            identite(v, o);
            v.zone = admin(r).zone(o.optInt("zone_id"));
            v.commissionPct = pct(o);
            v.pin = Modele.nouveauPin();
            admin(r).vendeurs.add(v);
            return obj("vendeur", Chiffres.vendeur(v), "pin", v.pin);
        });
        route("PATCH", "/api/admin/vendeurs/{id}", r -> {
            JSONObject o = r.champs();
            Vendeur v = admin(r).vendeur(r.id(0));
            if (o.has("commission_pct")) v.commissionPct = pct(o);
            if (o.has("nom") || o.has("telephone")) identite(v, o);
            if (o.has("actif")) {
                if (!(o.get("actif") instanceof Boolean b)) throw new Erreur(400, "actif doit valoir true ou false");
                v.actif = b;
            }
            return Chiffres.vendeur(v);
        });
        route("POST", "/api/admin/vendeurs/{id}/nouveau-pin", r -> {
            Vendeur v = admin(r).vendeur(r.id(0));
            v.pin = Modele.nouveauPin();
            return obj("pin", v.pin);
        });

        // ---- Admin: lots ----
        route("POST", "/api/admin/lots/apercu", r -> {
            List<Documents.TicketLu> t = Documents.lire(pdf(r).octets()).tickets();
            return obj("nombre", t.size(), "valeur_totale", t.stream().mapToInt(Documents.TicketLu::prix).sum(),
                "profils", t.stream().map(Documents.TicketLu::profil).distinct().toList(),
                "prix", t.stream().map(Documents.TicketLu::prix).distinct().toList(),
                "tickets", liste(t.stream(), x -> obj("code", x.code())));
        });
        route("POST", "/api/admin/lots", Routes::creerLot);
        route("GET", "/api/admin/lots", r -> liste(recents(admin(r).lots.stream()), Chiffres::lot));
        route("GET", "/api/admin/lots/{id}", r -> {
            Lot l = admin(r).lot(r.id(0));
            return Chiffres.lot(l).put("derniere_synchro", Chiffres.zone(l.zone).get("derniere_synchro"))
                .put("tickets", liste(l.tickets.stream().sorted(Comparator.comparingInt(t -> t.numero)), Chiffres::ticket));
        });
        route("POST", "/api/admin/lots/{id}/retirer", r -> {
            Lot l = admin(r).lot(r.id(0));
            List<Ticket> retires = l.tickets.stream().filter(Ticket::vendable).toList();
            retires.forEach(t -> t.retireLe = Instant.now());
            finDeLot(l);
            return obj("retires", retires.size());
        });
        route("POST", "/api/admin/lots/{id}/transferer", r -> {
            Lot l = admin(r).lot(r.id(0));
            Vendeur cible = admin(r).vendeur(r.champs().optInt("vendeur_id"));
            if (cible == l.vendeur) throw new Erreur(400, "Ce lot est déjà à ce vendeur");
            List<Ticket> restants = l.tickets.stream().filter(Ticket::vendable).toList();
            if (restants.isEmpty()) throw new Erreur(400, "Aucun ticket à transférer");
            // The tickets stay on the original zone's MikroTik, so the new lot keeps that zone.
            Lot n = new Lot(l.zone, cible, l.profil, l.prix, l.duree, l.fichier);
            l.tickets.removeAll(restants);
            n.tickets.addAll(restants);
            admin(r).lots.add(n);
            finDeLot(l);
            return obj("nouveau_lot", n.id, "transferes", restants.size());
        });

        // ---- Admin: payments, dashboard, reports ----
        route("GET", "/api/admin/versements", r -> {
            String statut = r.query.get("statut");
            if (statut != null && !Set.of("en_attente", "confirme", "signale").contains(statut))
                throw new Erreur(400, "Statut inconnu : " + statut);
            return liste(recents(admin(r).versements.stream()).filter(x -> statut == null || x.statut.equals(statut)), Chiffres::versement);
        });
        route("POST", "/api/admin/versements/{id}/confirmer", r -> {
            Versement x = traiter(admin(r).versement(r.id(0)), "confirme");
            x.vendeur.notifier("versement_confirme", "Versement confirmé", "Votre versement de " + Documents.fcfa(x.montant) + " a été confirmé.");
            return ok();
        });
        route("POST", "/api/admin/versements/{id}/signaler", r -> {
            String note = texte(r.champs(), "note");
            if (note.length() > 300) throw new Erreur(400, "Note trop longue (300 caractères au plus)");
            Versement x = traiter(admin(r).versement(r.id(0)), "signale");
            x.noteAdmin = ouNull(note);
            x.vendeur.notifier("versement_signale", "Versement signalé",
                "Votre versement de " + Documents.fcfa(x.montant) + " a été signalé" + (note.isEmpty() ? "." : " : " + note));
            return ok();
        });
        route("GET", "/api/admin/tableau-de-bord", r -> Chiffres.tableau(admin(r)));
        route("GET", "/api/admin/rapports", Routes::rapport);
        route("GET", "/api/admin/rapports/export", r -> {
            JSONObject rap = rapport(r);
            return "pdf".equals(r.query.get("format")) ? new Fichier("application/pdf", Documents.pdf(rap))
                : new Fichier("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", Documents.xlsx(rap));
        });

        // ---- Seller ----
        route("GET", "/api/vendeur/moi", r -> Chiffres.moi(vendeur(r)));
        route("GET", "/api/vendeur/tickets", r -> {
            String statut = r.query.get("statut");
            Stream<Ticket> t = vendeur(r).tickets();
            if ("disponible".equals(statut)) return liste(t.filter(Ticket::vendable).sorted(Comparator.comparingInt(x -> x.id)), Chiffres::ticket);
            if ("vendu".equals(statut)) return liste(t.filter(x -> x.venduLe != null)
                .sorted(Comparator.comparing((Ticket x) -> x.venduLe).reversed()), Chiffres::ticket);
            throw new Erreur(400, "Statut attendu : disponible ou vendu");
        });
        route("POST", "/api/vendeur/tickets/{id}/vendu", r -> {
            Vendeur v = vendeur(r);
            Lot l = v.lots().filter(x -> x.tickets.stream().anyMatch(t -> t.id == r.id(0))).findFirst()
                .orElseThrow(() -> new Erreur(404, "Ticket introuvable"));
            Ticket t = l.tickets.stream().filter(x -> x.id == r.id(0)).findFirst().orElseThrow();
            if (t.venduLe != null) throw new Erreur(409, "Ticket déjà vendu");
            if (t.retireLe != null) throw new Erreur(409, "Ticket retiré du stock");
            t.venduLe = Instant.now();
            t.venduPar = v.nom;
            // The commission is fixed at sale time, from the seller's current rate (truncated).
            t.commission = (int) Math.floor(t.prix * v.commissionPct / 100 + 1e-9);
            finDeLot(l);
            return Chiffres.ticket(t);
        });
        route("GET", "/api/vendeur/versements", r -> liste(recents(Chiffres.versements(vendeur(r))), Chiffres::versement));
        route("POST", "/api/vendeur/versements", Routes::declarer);
    }

    // ---- Accounts -----------------------------------------------------------

    static JSONObject connecte(Compte c) {
        JSONObject qui = c instanceof Vendeur v ? Chiffres.vendeur(v) : obj("id", c.id, "nom", c.nom, "telephone", c.telephone);
        return obj("jeton", Modele.nouveauJeton(c), c.role(), qui);
    }

    static Object inscription(Requete r) {
        JSONObject o = r.champs();
        String nom = texte(o, "nom"), telephone = texte(o, "telephone"), mdp = o.optString("mot_de_passe");
        if (nom.isEmpty() || telephone.isEmpty()) throw new Erreur(400, "Nom et téléphone requis");
        if (mdp.length() < 6) throw new Erreur(400, "Mot de passe trop court (6 caractères au moins)");
        if (!mdp.equals(o.optString("confirmation"))) throw new Erreur(400, "La confirmation ne correspond pas au mot de passe");
        if (Modele.ADMINS.stream().anyMatch(a -> a.telephone.equals(telephone)))
            throw new Erreur(409, "Ce numéro a déjà un compte administrateur");
        Admin a = new Admin();
        a.nom = nom;
        a.telephone = telephone;
        a.motDePasse = mdp;
        Modele.ADMINS.add(a);
        return connecte(a);
    }

    /** The device push token of the body. */
    static String appareil(Requete r) {
        String jeton = texte(r.champs(), "jeton");
        if (jeton.isEmpty()) throw new Erreur(400, "Jeton d’appareil requis");
        return jeton;
    }

    /** Name and phone of a seller; the phone is their login, so it is unique among sellers. */
    static void identite(Vendeur v, JSONObject o) {
        String nom = o.has("nom") ? texte(o, "nom") : v.nom, telephone = o.has("telephone") ? texte(o, "telephone") : v.telephone;
        if (nom == null || nom.isEmpty() || telephone == null || telephone.isEmpty()) throw new Erreur(400, "Nom et téléphone requis");
        if (Modele.tousLesVendeurs().anyMatch(x -> x != v && x.telephone.equals(telephone)))
            throw new Erreur(409, "Ce numéro est déjà utilisé par un autre vendeur");
        v.nom = nom;
        v.telephone = telephone;
    }

    static double pct(JSONObject o) {
        double p = o.optDouble("commission_pct", 0);
        if (Double.isNaN(p) || p < 0 || p > 90) throw new Erreur(400, "La commission doit être entre 0 et 90 %");
        return p;
    }

    // ---- Chat ---------------------------------------------------------------

    /** Reads a thread: the reader has now read every message in it. */
    static Object fil(Requete r, Vendeur v) {
        int apres = entier(r.query.getOrDefault("apres", "0"), "apres doit être un nombre");
        int dernier = v.fil().mapToInt(m -> m.id).max().orElse(0);
        boolean admin = r.compte instanceof Admin;
        if (admin) v.luAdmin = Math.max(v.luAdmin, dernier);
        else v.luVendeur = Math.max(v.luVendeur, dernier);
        return obj("messages", liste(v.fil().filter(m -> m.id > apres), Chiffres::message),
            "supprimes", v.fil().filter(Message::supprime).map(m -> m.id).toList(),
            "lu_jusqua", admin ? v.luVendeur : v.luAdmin, "contact", Chiffres.contact(admin ? v : v.admin));
    }

    /** A text, alert, voice or photo message from the caller in seller v's thread (JSON or multipart). */
    static Object envoyer(Requete r, Vendeur v) {
        JSONObject o = r.champs();
        Message m = new Message(v, r.compte.role());
        Partie audio = r.fichier("audio"), photo = r.fichier("photo");
        m.texte = texte(o, "texte");
        if (audio != null) {
            m.audio = audio.octets();
            m.duree = entier(o.opt("duree"), "Durée du vocal invalide");
            m.onde = texte(o, "onde");
        } else if (photo != null) m.photo = photo.octets();
        else if (m.texte.isEmpty()) throw new Erreur(400, "Message vide");
        if ("alerte".equals(o.optString("type"))) m.type = "alerte";
        if (!o.isNull("reponse_a")) {
            int id = entier(o.get("reponse_a"), "reponse_a invalide");
            m.reponseA = v.fil().filter(x -> x.id == id).findFirst().orElseThrow(() -> new Erreur(404, "Message cité introuvable"));
        }
        v.admin.messages.add(m);
        return Chiffres.message(m);
    }

    /** One message per active seller (all, or those of zone_id), marked as a broadcast. */
    static Object diffuser(Requete r) {
        Admin a = admin(r);
        JSONObject o = r.champs();
        Partie photo = r.fichier("photo");
        String texte = texte(o, "texte");
        if (texte.isEmpty() && photo == null) throw new Erreur(400, "Message vide");
        Zone z = o.isNull("zone_id") ? null : a.zone(entier(o.get("zone_id"), "zone_id invalide"));
        List<Vendeur> cibles = a.vendeurs.stream().filter(v -> v.actif && (z == null || v.zone == z)).toList();
        for (Vendeur v : cibles) {
            Message m = new Message(v, "admin");
            m.texte = texte;
            m.photo = photo == null ? null : photo.octets();
            m.diffusion = true;
            a.messages.add(m);
        }
        return obj("envoyes", cibles.size());
    }

    /** A message of a thread the caller can see: the admin's sellers' threads, or the seller's own. */
    static Message message(Requete r) {
        Stream<Message> visibles = r.compte instanceof Vendeur v ? v.fil() : r.compte.admin().messages.stream();
        return visibles.filter(m -> m.id == r.id(0)).findFirst().orElseThrow(() -> new Erreur(404, "Message introuvable"));
    }

    static Fichier fichier(byte[] octets, String type) {
        if (octets == null) throw new Erreur(404, "Ce message n’a pas ce fichier");
        return new Fichier(type, octets);
    }

    // ---- Lots ---------------------------------------------------------------

    static Partie pdf(Requete r) {
        Partie f = r.fichier("fichier");
        if (f == null) throw new Erreur(400, "Fichier PDF attendu (champ « fichier »)");
        return f;
    }

    /** A lot from the PDF for one seller, in that seller's zone; codes met before only give a warning. */
    static Object creerLot(Requete r) {
        Admin a = admin(r);
        Partie f = pdf(r);
        Documents.LotLu lu = Documents.lire(f.octets());
        Vendeur v = a.vendeur(entier(r.champs().opt("vendeur_id"), "vendeur_id invalide"));
        Set<String> connus = new HashSet<>(a.tickets().map(t -> t.code).toList());
        Documents.TicketLu premier = lu.tickets().get(0);
        Lot l = new Lot(v.zone, v, premier.profil(), premier.prix(), premier.duree(), f.nomFichier());
        for (Documents.TicketLu x : lu.tickets()) l.tickets.add(new Ticket(l.tickets.size() + 1, x.code(), x.prix(), x.duree(), x.profil()));
        a.lots.add(l);
        long deja = lu.tickets().stream().filter(x -> connus.contains(x.code())).count();
        String avertissement = (lu.doublons() > 0 ? lu.doublons() + " code(s) en double dans le fichier, gardés une fois. " : "")
            + (deja > 0 ? deja + " code(s) déjà présents dans un autre lot." : "");
        return obj("lot", Chiffres.lot(l), "avertissement", ouNull(avertissement));
    }

    /** Once no ticket of the lot can be sold, the lot is finished and the admin is told. */
    static void finDeLot(Lot l) {
        if (l.termineLe != null || l.tickets.stream().anyMatch(Ticket::vendable)) return;
        l.termineLe = Instant.now();
        l.vendeur.admin.notifier("lot_termine", "Lot terminé",
            "Le lot " + l.profil + " (n° " + l.id + ") de " + l.vendeur.nom + " n’a plus de ticket à vendre.");
    }

    // ---- Payments and reports -----------------------------------------------

    /** Confirms or flags a pending payment (the app only acts on pending ones). */
    static Versement traiter(Versement x, String statut) {
        if (!x.statut.equals("en_attente")) throw new Erreur(409, "Ce versement a déjà été traité");
        x.statut = statut;
        x.traiteLe = Instant.now();
        return x;
    }

    /** A payment declared by the seller; what they owe only drops when the admin confirms it. */
    static Object declarer(Requete r) {
        Vendeur v = vendeur(r);
        JSONObject o = r.champs();
        int montant = o.optInt("montant"), du = Chiffres.aVerser(v);
        String mode = o.optString("mode"), reference = ouNull(o.optString("reference", null));
        if (montant < 1 || montant > du) throw new Erreur(400, "Montant invalide : entre 1 et " + Documents.fcfa(du));
        if (!mode.equals("especes") && !mode.equals("mobile_money")) throw new Erreur(400, "Mode de versement invalide");
        if (mode.equals("mobile_money") && reference == null) throw new Erreur(400, "Référence de la transaction requise");
        Versement x = new Versement();
        x.vendeur = v;
        x.montant = montant;
        x.attendu = du;
        x.mode = mode;
        x.operateur = ouNull(o.optString("operateur", null));
        x.reference = reference;
        v.admin.versements.add(x);
        v.admin.notifier("versement", "Versement déclaré", v.nom + " déclare " + Documents.fcfa(montant)
            + (mode.equals("especes") ? " en espèces." : " par " + Objects.requireNonNullElse(x.operateur, "Mobile Money") + "."));
        return Chiffres.versement(x);
    }

    static JSONObject rapport(Requete r) {
        LocalDate du, au;
        try {
            du = LocalDate.parse(r.query.getOrDefault("du", ""));
            au = LocalDate.parse(r.query.getOrDefault("au", ""));
        } catch (Exception e) {
            throw new Erreur(400, "Dates du et au attendues (AAAA-MM-JJ)");
        }
        if (du.isAfter(au)) throw new Erreur(400, "La date de début suit la date de fin");
        return Chiffres.rapport(admin(r), du, au);
    }
}
