package serveur;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.*;
import java.util.stream.Stream;

/**
 * Stand-in for the app's backend: the state it keeps in memory. Each admin who signs up owns
 * their zones, sellers, lots, payments and chat; a seller belongs to one admin.
 */
public class Modele {

    static final SecureRandom HASARD = new SecureRandom();
    static final List<Admin> ADMINS = new ArrayList<>();
    static final Map<String, Compte> JETONS = new HashMap<>();
    private static int sequence = 0;

    /** Anything with an id; ids are unique across the whole server. */
    abstract static class Entite {
        final int id = ++sequence;
    }

    /** An admin or a seller: what both can do (log in, be notified, be seen, own push tokens). */
    abstract static class Compte extends Entite {
        String nom, telephone;
        Instant vuLe;
        final List<Notif> notifs = new ArrayList<>();
        final Set<String> appareils = new HashSet<>();

        abstract String role();
        abstract Admin admin();

        boolean enLigne() { return vuLe != null && vuLe.isAfter(Instant.now().minusSeconds(60)); }

        void notifier(String type, String titre, String message) {
            notifs.add(0, new Notif(type, titre, message));
        }
    }

    static class Admin extends Compte {
        String motDePasse;
        final List<Zone> zones = new ArrayList<>();
        final List<Vendeur> vendeurs = new ArrayList<>();
        final List<Lot> lots = new ArrayList<>();
        final List<Versement> versements = new ArrayList<>();
        final List<Message> messages = new ArrayList<>();

        String role() { return "admin"; }
        Admin admin() { return this; }

        Stream<Ticket> tickets() { return lots.stream().flatMap(l -> l.tickets.stream()); }

        Zone zone(int id) { return trouver(zones, id, "Zone introuvable"); }
        Vendeur vendeur(int id) { return trouver(vendeurs, id, "Vendeur introuvable"); }
        Lot lot(int id) { return trouver(lots, id, "Lot introuvable"); }
        Versement versement(int id) { return trouver(versements, id, "Versement introuvable"); }
    }

    static <T extends Entite> T trouver(List<T> liste, int id, String erreur) {
        return liste.stream().filter(x -> x.id == id).findFirst().orElseThrow(() -> new Serveur.Erreur(404, erreur));
    }

    static class Vendeur extends Compte {
        final Admin admin;
        String pin;
        Zone zone;
        boolean actif = true;
        double commissionPct;
        /** Read marks of this seller's thread: last message id read by the admin / by the seller. */
        int luAdmin, luVendeur;

        Vendeur(Admin admin) { this.admin = admin; }

        String role() { return "vendeur"; }
        Admin admin() { return admin; }

        Stream<Lot> lots() { return admin.lots.stream().filter(l -> l.vendeur == this); }
        Stream<Ticket> tickets() { return lots().flatMap(l -> l.tickets.stream()); }
        Stream<Message> fil() { return admin.messages.stream().filter(m -> m.vendeur == this); }
    }

    static class Zone extends Entite {
        final String nom;
        String cle;
        boolean enLigne;
        Instant derniereSynchro;

        Zone(String nom) { this.nom = nom; nouvelleCle(); }

        /** Draws a new secret key: the previous key, and the script that held it, stop working. */
        void nouvelleCle() {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 32; i++) b.append("0123456789abcdef".charAt(HASARD.nextInt(16)));
            cle = b.toString();
        }

        /** The RouterOS script (.rsc, run with /import): it stores the zone's name and key on the router. */
        String script() {
            String n = nom.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$");
            return "# Orion Tickets : zone \"" + n + "\" (id " + id + ")\n"
                + "# A importer sur le MikroTik de la zone : /import orion-zone-" + id + ".rsc\n"
                + "# Une nouvelle cle remplace celle-ci : ce script ne vaut alors plus rien.\n"
                + ":global orionZone \"" + n + "\"\n"
                + ":global orionCle \"" + cle + "\"\n"
                + ":log info \"Orion Tickets : zone " + n + " configuree\"\n";
        }
    }

    static class Lot extends Entite {
        final Zone zone;
        final Vendeur vendeur;
        final String profil, duree, fichier;
        final int prix;
        final Instant creeLe = Instant.now();
        Instant termineLe;
        final List<Ticket> tickets = new ArrayList<>();

        Lot(Zone zone, Vendeur vendeur, String profil, int prix, String duree, String fichier) {
            this.zone = zone; this.vendeur = vendeur; this.profil = profil; this.prix = prix; this.duree = duree; this.fichier = fichier;
        }
    }

    static class Ticket extends Entite {
        final int numero, prix;
        final String code, duree, profil;
        int commission;
        String venduPar;
        Instant venduLe, retireLe;

        Ticket(int numero, String code, int prix, String duree, String profil) {
            this.numero = numero; this.code = code; this.prix = prix; this.duree = duree; this.profil = profil;
        }

        boolean vendable() { return venduLe == null && retireLe == null; }
    }

    static class Message extends Entite {
        final Vendeur vendeur;
        final String de;
        String type = "texte", texte = "", onde = "";
        byte[] audio, photo;
        int duree;
        boolean diffusion;
        Message reponseA;
        final Instant creeLe = Instant.now();

        /** A message in seller v's thread, from "admin" or "vendeur". */
        Message(Vendeur v, String de) { vendeur = v; this.de = de; }

        boolean supprime() { return type.equals("supprime"); }

        /** Same preview rule as the app's Message.apercu. */
        String apercu() {
            if (supprime()) return "Message supprimé";
            if (photo != null) return "📷 Photo" + (texte.isBlank() ? "" : " · " + texte);
            if (audio != null) return "🎤 Message vocal";
            return texte;
        }
    }

    static class Notif extends Entite {
        final String type, titre, message;
        boolean lue;
        final Instant creeLe = Instant.now();

        Notif(String type, String titre, String message) { this.type = type; this.titre = titre; this.message = message; }
    }

    static class Versement extends Entite {
        Vendeur vendeur;
        int montant, attendu;
        String mode, operateur, reference, statut = "en_attente", noteAdmin;
        Instant declareLe = Instant.now(), traiteLe;
    }

    /** The account a token belongs to; a blocked seller's tokens no longer count. */
    static Compte parJeton(String jeton) {
        Compte c = jeton == null ? null : JETONS.get(jeton);
        return c instanceof Vendeur v && !v.actif ? null : c;
    }

    static String nouveauJeton(Compte c) {
        byte[] b = new byte[24];
        HASARD.nextBytes(b);
        String j = java.util.HexFormat.of().formatHex(b);
        JETONS.put(j, c);
        return j;
    }

    static String nouveauPin() { return String.format("%06d", HASARD.nextInt(1_000_000)); }

    static Stream<Vendeur> tousLesVendeurs() { return ADMINS.stream().flatMap(a -> a.vendeurs.stream()); }
}
