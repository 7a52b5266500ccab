package serveur;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend (the server behind data/Api.kt), written from the app's calls:
 * plain HTTP on 127.0.0.1, state in memory. This file holds the transport: start, routing, token
 * check, request reading (JSON, query, multipart) and the {"erreur": ...} answers.
 */
public class Serveur {

    /** An answer with an HTTP code other than 200, sent as {"erreur": message}. */
    static class Erreur extends RuntimeException {
        final int code;
        Erreur(int code, String message) { super(message); this.code = code; }
    }

    /** A binary answer (audio, photo, export). */
    record Fichier(String type, byte[] octets) {}

    /** A file part of a multipart body. */
    record Partie(String nomFichier, byte[] octets) {}

    /** An incoming request, with its caller once the token is checked. */
    static class Requete {
        final String methode, typeCorps, jeton;
        final List<String> params = new ArrayList<>();
        final Map<String, String> query = new HashMap<>();
        final byte[] corps;
        Modele.Compte compte;
        private final Map<String, Partie> fichiers = new HashMap<>();
        private JSONObject champs;

        Requete(HttpExchange e) throws Exception {
            methode = e.getRequestMethod();
            corps = e.getRequestBody().readAllBytes();
            typeCorps = e.getRequestHeaders().getFirst("Content-Type");
            String auth = e.getRequestHeaders().getFirst("Authorization");
            jeton = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            String q = e.getRequestURI().getRawQuery();
            if (q != null) for (String kv : q.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) query.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
            }
        }

        private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

        int id(int i) { return Integer.parseInt(params.get(i)); }

        /**
         * The body's fields: the JSON object (an empty body reads as {}), or the text fields of a
         * multipart body, whose files are then kept for fichier().
         */
        JSONObject champs() {
            if (champs != null) return champs;
            Matcher m = Pattern.compile("^multipart/form-data;.*boundary=\"?([^\";]+)").matcher(typeCorps == null ? "" : typeCorps);
            if (!m.find()) {
                String t = new String(corps, StandardCharsets.UTF_8).trim();
                try { return champs = t.isEmpty() ? new JSONObject() : new JSONObject(t); }
                catch (Exception ex) { throw new Erreur(400, "Corps JSON invalide"); }
            }
            // RFC 7578: "--boundary", the part's headers, a blank line, its content, "\r\n--boundary"...
            champs = new JSONObject();
            byte[] borne = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int pos = chercher(corps, Arrays.copyOfRange(borne, 2, borne.length), 0);
            while (pos >= 0 && pos + borne.length + 2 <= corps.length && corps[pos + borne.length - 2] != '-') {
                int debut = pos + borne.length;
                int finEntetes = chercher(corps, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), debut);
                int suivante = chercher(corps, borne, debut);
                if (finEntetes < 0 || suivante < 0) break;
                String entetes = new String(corps, debut, finEntetes - debut, StandardCharsets.UTF_8);
                Matcher nom = Pattern.compile("(?i)\\bname=\"([^\"]*)\"").matcher(entetes);
                Matcher fichier = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(entetes);
                byte[] contenu = Arrays.copyOfRange(corps, finEntetes + 4, suivante);
                if (nom.find() && fichier.find()) fichiers.put(nom.group(1), new Partie(fichier.group(1), contenu));
                else if (nom.find(0)) champs.put(nom.group(1), new String(contenu, StandardCharsets.UTF_8));
                pos = suivante + 2;
            }
            return champs;
        }

        /** A non-empty file of the multipart body, or null. */
        Partie fichier(String nom) {
            champs();
            Partie p = fichiers.get(nom);
            return p == null || p.octets().length == 0 ? null : p;
        }
    }

    static int chercher(byte[] t, byte[] motif, int depuis) {
        for (int i = Math.max(depuis, 0); i <= t.length - motif.length; i++) {
            int j = 0;
            while (j < motif.length && t[i + j] == motif[j]) j++;
            if (j == motif.length) return i;
        }
        return -1;
    }

    /** What a route does: it returns a JSONObject/JSONArray, or a Fichier, or throws an Erreur. */
    interface Action { Object traiter(Requete r) throws Exception; }

    record Route(String methode, Pattern chemin, Action action) {}

    static final List<Route> ROUTES = new ArrayList<>();

    /** Registers a route; "{id}" in the path matches a number, read back with Requete.id(i). */
    static void route(String methode, String chemin, Action action) {
        ROUTES.add(new Route(methode, Pattern.compile(chemin.replace("{id}", "(\\d+)")), action));
    }

    /**
     * A JSON object from keys and values: null becomes JSON null, a list a JSON array, and an
     * instant its ISO-8601 text with whole seconds, e.g. 2025-03-01T14:05:09Z.
     */
    static JSONObject obj(Object... cles) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < cles.length; i += 2) {
            Object v = cles[i + 1];
            o.put((String) cles[i], v == null ? JSONObject.NULL : v instanceof Instant t ? t.truncatedTo(ChronoUnit.SECONDS).toString()
                : v instanceof java.util.Collection<?> c ? new org.json.JSONArray(c) : v);
        }
        return o;
    }

    static void traiter(HttpExchange e) {
        int code = 200;
        Object reponse;
        try {
            Requete r = new Requete(e);
            String chemin = e.getRequestURI().getPath();
            Route trouvee = null;
            for (Route route : ROUTES) {
                Matcher m = route.chemin().matcher(chemin);
                if (route.methode().equals(r.methode) && m.matches()) {
                    for (int i = 1; i <= m.groupCount(); i++) r.params.add(m.group(i));
                    trouvee = route;
                    break;
                }
            }
            if (trouvee == null) throw new Erreur(404, "Not Found");
            // Logins are public; /api/admin/ needs an admin's token, /api/vendeur/ a seller's, the rest any token.
            if (!chemin.startsWith("/api/auth/")) {
                r.compte = Modele.parJeton(r.jeton);
                if (r.compte == null) throw new Erreur(401, "Session expirée : reconnectez-vous.");
                if (chemin.startsWith("/api/admin/") && !(r.compte instanceof Modele.Admin))
                    throw new Erreur(403, "Réservé à l’administrateur");
                if (chemin.startsWith("/api/vendeur/") && !(r.compte instanceof Modele.Vendeur))
                    throw new Erreur(403, "Réservé aux vendeurs");
            }
            reponse = trouvee.action().traiter(r);
        } catch (Erreur ex) {
            code = ex.code;
            reponse = obj("erreur", ex.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
            code = 500;
            reponse = obj("erreur", "Erreur interne : " + ex);
        }
        try (e) {
            byte[] octets;
            if (reponse instanceof Fichier f) {
                octets = f.octets();
                e.getResponseHeaders().set("Content-Type", f.type());
            } else {
                octets = String.valueOf(reponse).getBytes(StandardCharsets.UTF_8);
                e.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
            e.sendResponseHeaders(code, octets.length == 0 ? -1 : octets.length);
            if (octets.length > 0) e.getResponseBody().write(octets);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void main(String[] args) throws Exception {
        // PDFBox and POI log through log4j-api, which has no backend here: its simple logger then
        // prints errors only, instead of a warning about the missing backend.
        System.setProperty("log4j.provider", "org.apache.logging.log4j.simple.internal.SimpleProvider");
        String p = System.getProperty("port", System.getenv().getOrDefault("ORION_PORT", "8787"));
        int port = Integer.parseInt(p.trim());
        Routes.enregistrer();
        HttpServer serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // One thread: requests run one after the other, so the state in memory needs no locks.
        serveur.createContext("/", Serveur::traiter);
        serveur.start();
        System.out.println("Serveur Orion (remplacement) à l’écoute sur http://127.0.0.1:" + port);
    }
}
