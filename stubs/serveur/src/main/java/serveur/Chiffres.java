/*
 * Each reply is rebuilt from the in-memory model on every call by streaming over the admin's lots,
 * tickets and payments, so no figure is cached or stored between calls. The small helpers at the
 * top (day test, price sum, JSON list) feed the seller, lot, tariff, chat, dashboard and report
 * builders. The amount owed, sales less commission less confirmed payments, is reused by the
 * seller reply, the dashboard and the per-seller rows of the report.
 */
package serveur;

import static serveur.Serveur.obj;

import java.time.*;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Stream;
import org.json.JSONArray;
import org.json.JSONObject;
import serveur.Modele.*;

/**
 * Stand-in for the app's backend: the JSON it answers with, in the fields the app's models read,
 * and every derived figure (balances, commissions, dashboard, report), computed from the state.
 * Days are the server's local days.
 */
public class Chiffres {

    static LocalDate jour(Instant t) { return t.atZone(ZoneId.systemDefault()).toLocalDate(); }

    static boolean entre(Instant t, LocalDate du, LocalDate au) {
        return t != null && !jour(t).isBefore(du) && !jour(t).isAfter(au);
    }

    static int somme(Stream<Ticket> t) { return t.mapToInt(x -> x.prix).sum(); }

    static <T> JSONArray liste(Stream<T> s, java.util.function.Function<T, JSONObject> f) { return new JSONArray(s.map(f).toList()); }

    // ---- Sellers ------------------------------------------------------------

    static Stream<Ticket> vendus(Vendeur v) { return v.tickets().filter(t -> t.venduLe != null); }
    static int totalVendu(Vendeur v) { return somme(vendus(v)); }
    static int commission(Vendeur v) { return vendus(v).mapToInt(t -> t.commission).sum(); }
    static Stream<Versement> versements(Vendeur v) { return v.admin.versements.stream().filter(x -> x.vendeur == v); }
    /** What the seller still owes: sales less their commission, less the confirmed payments. */
    static int aVerser(Vendeur v) {
        return totalVendu(v) - commission(v) - versements(v).filter(x -> x.statut.equals("confirme")).mapToInt(x -> x.montant).sum();
    }
    static long restants(Vendeur v) { return v.tickets().filter(Ticket::vendable).count(); }

    static JSONObject vendeur(Vendeur v) {
        return obj("id", v.id, "nom", v.nom, "telephone", v.telephone, "zone_id", v.zone.id, "zone", v.zone.nom,
            "actif", v.actif, "a_verser", aVerser(v), "tickets_restants", restants(v), "total_vendu", totalVendu(v),
            "commission_pct", v.commissionPct, "commission", commission(v));
    }

    /** The seller's home: lots in creation order (the app takes the first unfinished one as current). */
    static JSONObject moi(Vendeur v) {
        return vendeur(v).put("tickets_vendus", vendus(v).count()).put("lots", liste(v.lots(), Chiffres::lot))
            .put("derniers_versements", liste(Routes.recents(versements(v)).limit(10), Chiffres::versement))
            .put("par_tarif", tarifs(v.tickets().toList())).put("du_au_gerant", totalVendu(v) - commission(v));
    }

    // ---- Zones, lots, tickets, payments -------------------------------------

    static JSONObject zone(Zone z) {
        return obj("id", z.id, "nom", z.nom, "en_ligne", z.enLigne, "derniere_synchro", z.derniereSynchro);
    }

    /** A lot's tickets that count: withdrawn ones leave it, and transferred ones have moved to another lot. */
    static Stream<Ticket> total(Lot l) { return l.tickets.stream().filter(t -> t.retireLe == null); }

    static JSONObject lot(Lot l) {
        return obj("id", l.id, "zone_id", l.zone.id, "vendeur_id", l.vendeur.id, "zone", l.zone.nom, "vendeur", l.vendeur.nom,
            "profil", l.profil, "cree_le", l.creeLe, "termine_le", l.termineLe, "total", total(l).count(),
            "vendus", total(l).filter(t -> t.venduLe != null).count(), "montant_vendu", somme(total(l).filter(t -> t.venduLe != null)),
            "montant_total", somme(total(l)), "prix", l.prix, "duree", l.duree);
    }

    static JSONObject ticket(Ticket t) {
        return obj("id", t.id, "numero", t.numero, "code", t.code, "prix", t.prix, "duree", t.duree,
            "vendu_le", t.venduLe, "retire_le", t.retireLe, "vendu_par", t.venduPar);
    }

    static JSONObject versement(Versement x) {
        return obj("id", x.id, "zone", x.vendeur.zone.nom, "vendeur", x.vendeur.nom, "montant", x.montant, "attendu", x.attendu,
            "mode", x.mode, "operateur", x.operateur, "reference", x.reference, "statut", x.statut, "declare_le", x.declareLe,
            "note_admin", x.noteAdmin);
    }

    /** One row per (price, duration), by price: stock, sales, and today's sales. */
    static JSONArray tarifs(List<Ticket> tickets) {
        Map<String, JSONObject> lignes = new LinkedHashMap<>();
        LocalDate auj = LocalDate.now();
        tickets.stream().sorted(Comparator.comparingInt(t -> t.prix)).forEach(t -> {
            JSONObject l = lignes.computeIfAbsent(t.prix + "|" + t.duree, k -> obj("prix", t.prix, "profil", t.profil, "duree", t.duree,
                "vendus", 0, "montant_vendu", 0, "en_stock", 0, "vendus_jour", 0, "montant_jour", 0));
            if (t.vendable()) l.increment("en_stock");
            if (t.venduLe == null) return;
            l.increment("vendus").put("montant_vendu", l.getInt("montant_vendu") + t.prix);
            if (entre(t.venduLe, auj, auj)) l.increment("vendus_jour").put("montant_jour", l.getInt("montant_jour") + t.prix);
        });
        return new JSONArray(lignes.values());
    }

    // ---- Chat, notifications, counters --------------------------------------

    /** Read: the other side's read mark in this thread has reached the message. */
    static boolean lu(Message m) { return m.id <= (m.de.equals("admin") ? m.vendeur.luVendeur : m.vendeur.luAdmin); }

    static JSONObject message(Message m) {
        JSONObject o = obj("id", m.id, "de", m.de, "type", m.type, "texte", m.texte, "vocal", m.audio != null,
            "photo", m.photo != null, "duree", m.duree, "lu", lu(m), "cree_le", m.creeLe, "diffusion", m.diffusion, "onde", m.onde);
        Message r = m.reponseA;
        return r == null ? o : o.put("reponse", obj("id", r.id, "de", r.de, "apercu", r.apercu()));
    }

    /** Unread messages that the other side sent in this seller's thread, seen by `role`. */
    static long nonLus(Vendeur v, String role) {
        int lu = role.equals("admin") ? v.luAdmin : v.luVendeur;
        return v.fil().filter(m -> !m.de.equals(role) && !m.supprime() && m.id > lu).count();
    }

    static JSONObject notif(Notif n) {
        return obj("id", n.id, "type", n.type, "titre", n.titre, "message", n.message, "lue", n.lue ? 1 : 0, "cree_le", n.creeLe);
    }

    static JSONObject contact(Compte c) {
        return obj("nom", c.nom, "telephone", c.telephone, "en_ligne", c.enLigne(), "vu_le", c.vuLe);
    }

    static JSONObject conversation(Vendeur v) {
        JSONObject o = contact(v).put("id", v.id).put("zone", v.zone.nom).put("zone_id", v.zone.id)
            .put("actif", v.actif).put("non_lus", nonLus(v, "admin"));
        v.fil().reduce((a, b) -> b).ifPresent(m -> o.put("dernier", message(m)));
        return o;
    }

    static JSONObject compteurs(Compte c) {
        long messages = c instanceof Vendeur v ? nonLus(v, "vendeur")
            : c.admin().vendeurs.stream().mapToLong(v -> nonLus(v, "admin")).sum();
        long notifs = c.notifs.stream().filter(n -> !n.lue).count();
        return obj("messages", messages, "notifications", notifs, "total", messages + notifs);
    }

    // ---- Dashboard and report -----------------------------------------------

    static JSONObject tableau(Admin a) {
        LocalDate auj = LocalDate.now();
        Predicate<Ticket> aujourdhui = t -> entre(t.venduLe, auj, auj);
        JSONArray zones = new JSONArray();
        for (Zone z : a.zones) {
            List<Ticket> enCours = a.lots.stream().filter(l -> l.zone == z && l.termineLe == null).flatMap(Chiffres::total).toList();
            zones.put(zone(z).put("tickets_en_cours", enCours.size())
                .put("vendus_en_cours", enCours.stream().filter(t -> t.venduLe != null).count())
                .put("vendu_aujourdhui", somme(a.lots.stream().filter(l -> l.zone == z).flatMap(l -> l.tickets.stream()).filter(aujourdhui))));
        }
        List<Versement> attente = a.versements.stream().filter(x -> x.statut.equals("en_attente")).toList();
        // One alert per pending payment below what was expected (no router reports, so no "hors_ligne").
        List<JSONObject> alertes = attente.stream().filter(x -> x.attendu > x.montant).map(x -> obj("type", "ecart",
            "titre", "Écart : " + x.vendeur.nom,
            "message", "Versement de " + Documents.fcfa(x.montant) + " pour " + Documents.fcfa(x.attendu) + " attendus")).toList();
        return obj("vendu_aujourdhui", somme(a.tickets().filter(aujourdhui)),
            "tickets_vendus_aujourdhui", a.tickets().filter(aujourdhui).count(),
            "encaisse_aujourdhui", a.versements.stream().filter(x -> x.statut.equals("confirme") && entre(x.traiteLe, auj, auj)).mapToInt(x -> x.montant).sum(),
            "a_encaisser", a.vendeurs.stream().mapToInt(Chiffres::aVerser).sum(),
            "versements_en_attente", obj("nombre", attente.size(), "montant", attente.stream().mapToInt(x -> x.montant).sum()),
            "tickets_en_stock", a.tickets().filter(Ticket::vendable).count(),
            "zones", zones, "alertes", alertes, "par_tarif", tarifs(a.tickets().toList()));
    }

    /** Sales, count and commission of the lots' tickets sold between du and au (inclusive). */
    private static int[] ventes(Stream<Lot> lots, LocalDate du, LocalDate au) {
        int[] s = new int[3];
        lots.flatMap(l -> l.tickets.stream()).filter(t -> entre(t.venduLe, du, au)).forEach(t -> { s[0] += t.prix; s[1]++; s[2] += t.commission; });
        return s;
    }

    /** The report over [du, au]; the previous period is the window of the same length just before du. */
    static JSONObject rapport(Admin a, LocalDate du, LocalDate au) {
        int[] total = ventes(a.lots.stream(), du, au);
        long jours = ChronoUnit.DAYS.between(du, au) + 1;
        int[] avant = ventes(a.lots.stream(), du.minusDays(jours), du.minusDays(1));
        List<Versement> declares = a.versements.stream().filter(x -> entre(x.declareLe, du, au)).toList();
        JSONArray parJour = new JSONArray(), parZone = new JSONArray(), parVendeur = new JSONArray();
        for (LocalDate j = du; !j.isAfter(au); j = j.plusDays(1)) {
            int[] s = ventes(a.lots.stream(), j, j);
            parJour.put(obj("jour", j.toString(), "montant", s[0], "tickets", s[1]));
        }
        int[] parHeure = new int[24];
        a.tickets().filter(t -> entre(t.venduLe, du, au)).forEach(t -> parHeure[t.venduLe.atZone(ZoneId.systemDefault()).getHour()] += t.prix);
        for (Zone z : a.zones) {
            int[] s = ventes(a.lots.stream().filter(l -> l.zone == z), du, au);
            parZone.put(obj("zone", z.nom, "montant", s[0], "tickets", s[1], "commission", s[2]));
        }
        for (Vendeur v : a.vendeurs) {
            int[] s = ventes(v.lots(), du, au);
            parVendeur.put(obj("vendeur", v.nom, "zone", v.zone.nom, "montant", s[0], "tickets", s[1],
                "declare", declares.stream().filter(x -> x.vendeur == v).mapToInt(x -> x.montant).sum(),
                "a_verser_actuel", aVerser(v), "commission", s[2]));
        }
        return obj("du", du.toString(), "au", au.toString(), "total_vendu", total[0], "tickets_vendus", total[1],
            "total_declare", declares.stream().mapToInt(x -> x.montant).sum(),
            "total_confirme", declares.stream().filter(x -> x.statut.equals("confirme")).mapToInt(x -> x.montant).sum(),
            "total_ecarts", declares.stream().mapToInt(x -> Math.max(x.attendu - x.montant, 0)).sum(),
            "total_commission", total[2], "total_net", total[0] - total[2], "precedent_vendu", avant[0], "precedent_net", avant[0] - avant[2],
            "par_heure", new JSONArray(parHeure), "par_jour", parJour, "par_zone", parZone, "par_vendeur", parVendeur);
    }
}
