package serveur;

import java.io.ByteArrayOutputStream;
import java.util.*;
import java.util.regex.*;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.*;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.*;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.ss.usermodel.*;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend: the files it reads and writes. It reads the tickets of an
 * uploaded lot PDF (PDFBox) and writes the report export as a PDF (PDFBox) or an .xlsx (POI).
 *
 * Lot PDF format (text, read in order, several entries may share a line):
 *   "Prix : 500 F"    the price in FCFA of the tickets that follow (spaces between digits allowed)
 *   "Durée : 1h"      their duration, as the app writes it (30min, 1h, 1j, 1S, 1M...)
 *   "Profil : 1H"     their MikroTik profile (optional: the duration is used when missing)
 *   "Code : K7P2X9QM" one ticket, with its code (letters, digits, "-" and "_")
 * A ticket placed before the first Prix/Durée/Profil line takes the first one found in the file.
 */
public class Documents {

    record TicketLu(String code, int prix, String duree, String profil) {}

    /** The tickets read, and how many codes repeated within the file were dropped. */
    record LotLu(List<TicketLu> tickets, int doublons) {}

    private static final Pattern ENTREE = Pattern.compile(
        "(?iu)\\bprix[ \\t]*:[ \\t]*(\\d[\\d \\t.\\u00a0\\u202f]*)"
        + "|\\bdur[ée]e[ \\t]*:[ \\t]*(\\d+(?:[.,]\\d+)?[ \\t]*[a-zéû]*)"
        + "|\\bprofil[ \\t]*:[ \\t]*(\\S+)"
        + "|\\bcode[ \\t]*:[ \\t]*([A-Za-z0-9_-]+)");

    static LotLu lire(byte[] pdf) {
        String texte;
        try (PDDocument d = Loader.loadPDF(pdf)) {
            texte = new PDFTextStripper().getText(d);
        } catch (Exception e) {
            throw new Serveur.Erreur(400, "PDF illisible : ce fichier n’est pas un PDF valide.");
        }
        // First pass: the first value of each kind, for tickets that come before it.
        String[] valeurs = new String[4];
        Matcher m = ENTREE.matcher(texte);
        while (m.find()) for (int g = 1; g <= 3; g++) if (m.group(g) != null && valeurs[g] == null) valeurs[g] = m.group(g).trim();
        List<TicketLu> tickets = new ArrayList<>();
        Set<String> vus = new LinkedHashSet<>();
        int doublons = 0;
        m.reset();
        while (m.find()) {
            for (int g = 1; g <= 3; g++) if (m.group(g) != null) valeurs[g] = m.group(g).trim();
            if (m.group(4) == null) continue;
            if (valeurs[1] == null) throw new Serveur.Erreur(400, "Prix introuvable dans ce PDF : une ligne « Prix : 500 F » est attendue.");
            if (valeurs[2] == null) throw new Serveur.Erreur(400, "Durée introuvable dans ce PDF : une ligne « Durée : 1h » est attendue.");
            if (!vus.add(m.group(4))) { doublons++; continue; }
            tickets.add(new TicketLu(m.group(4), Integer.parseInt(valeurs[1].replaceAll("\\D", "")),
                valeurs[2], valeurs[3] != null ? valeurs[3] : valeurs[2]));
        }
        if (tickets.isEmpty())
            throw new Serveur.Erreur(400, "Aucun ticket dans ce PDF : une ligne « Code : … » par ticket est attendue.");
        return new LotLu(tickets, doublons);
    }

    /** 12345 → "12 345 F" (plain spaces, which the PDF's standard font can draw). */
    static String fcfa(int n) { return nombre(n) + " F"; }

    static String nombre(Object n) { return n instanceof Number x ? String.format(Locale.ROOT, "%,d", x.longValue()).replace(',', ' ') : String.valueOf(n); }

    /** The report as tables, shared by both exports: a title, then rows, the first one a header. */
    static Map<String, List<Object[]>> tableaux(JSONObject r) {
        Map<String, List<Object[]>> t = new LinkedHashMap<>();
        List<Object[]> resume = new ArrayList<>();
        resume.add(new Object[]{"Période", r.getString("du") + " au " + r.getString("au")});
        String[][] totaux = {{"Ventes (CA brut, F)", "total_vendu"}, {"Tickets vendus", "tickets_vendus"},
            {"Commissions (F)", "total_commission"}, {"Net (F)", "total_net"}, {"Versements déclarés (F)", "total_declare"},
            {"Versements confirmés (F)", "total_confirme"}, {"Écarts (F)", "total_ecarts"},
            {"Période précédente, brut (F)", "precedent_vendu"}, {"Période précédente, net (F)", "precedent_net"}};
        for (String[] x : totaux) resume.add(new Object[]{x[0], r.getInt(x[1])});
        t.put("Résumé", resume);
        t.put("Par jour", table(r.getJSONArray("par_jour"), "Jour|Montant (F)|Tickets", "jour", "montant", "tickets"));
        t.put("Par zone", table(r.getJSONArray("par_zone"), "Zone|Montant (F)|Tickets|Commission (F)", "zone", "montant", "tickets", "commission"));
        t.put("Par vendeur", table(r.getJSONArray("par_vendeur"), "Vendeur|Zone|Montant (F)|Tickets|Commission (F)|Déclaré (F)|À verser (F)",
            "vendeur", "zone", "montant", "tickets", "commission", "declare", "a_verser_actuel"));
        return t;
    }

    private static List<Object[]> table(JSONArray lignes, String entete, String... cles) {
        List<Object[]> t = new ArrayList<>();
        t.add(entete.split("\\|"));
        for (Object o : lignes) {
            Object[] valeurs = new Object[cles.length];
            for (int i = 0; i < cles.length; i++) valeurs[i] = ((JSONObject) o).get(cles[i]);
            t.add(valeurs);
        }
        return t;
    }

    static byte[] pdf(JSONObject rapport) throws Exception {
        try (PDDocument d = new PDDocument(); ByteArrayOutputStream sortie = new ByteArrayOutputStream()) {
            PDType1Font gras = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
            PDType1Font fixe = new PDType1Font(Standard14Fonts.FontName.COURIER);
            List<String> lignes = new ArrayList<>(List.of("#Rapport des ventes du " + rapport.getString("du") + " au " + rapport.getString("au")));
            tableaux(rapport).forEach((titre, rangs) -> {
                lignes.add("#" + titre);
                int[] largeurs = new int[rangs.get(0).length];
                for (Object[] rang : rangs) for (int i = 0; i < rang.length; i++) largeurs[i] = Math.max(largeurs[i], nombre(rang[i]).length());
                for (Object[] rang : rangs) {
                    StringBuilder b = new StringBuilder(String.format("%-" + largeurs[0] + "s", nombre(rang[0])));
                    for (int i = 1; i < rang.length; i++) b.append(String.format("%" + (largeurs[i] + 1) + "s", nombre(rang[i])));
                    lignes.add(b.toString());
                }
            });
            PDPageContentStream page = null;
            float y = 0;
            for (String ligne : lignes) {
                if (page == null || y < 50) {
                    if (page != null) page.close();
                    PDPage p = new PDPage(PDRectangle.A4);
                    d.addPage(p);
                    page = new PDPageContentStream(d, p);
                    y = p.getMediaBox().getHeight() - 50;
                }
                boolean titre = ligne.startsWith("#");
                if (titre) y -= 8;
                page.beginText();
                page.setFont(titre ? gras : fixe, titre ? 13 : 7.5f);
                page.newLineAtOffset(30, y);
                // The standard fonts draw Latin-1 only: other characters become "?".
                page.showText((titre ? ligne.substring(1) : ligne).replaceAll("[^\\x20-\\x7E\\u00A0-\\u00FF]", "?"));
                page.endText();
                y -= titre ? 18 : 11;
            }
            page.close();
            d.save(sortie);
            return sortie.toByteArray();
        }
    }

    static byte[] xlsx(JSONObject r) throws Exception {
        try (XSSFWorkbook c = new XSSFWorkbook(); ByteArrayOutputStream sortie = new ByteArrayOutputStream()) {
            tableaux(r).forEach((titre, rangs) -> {
                Sheet f = c.createSheet(titre);
                for (Object[] rang : rangs) {
                    Row ligne = f.createRow(f.getPhysicalNumberOfRows());
                    for (int i = 0; i < rang.length; i++) {
                        if (rang[i] instanceof Number n) ligne.createCell(i).setCellValue(n.doubleValue());
                        else ligne.createCell(i).setCellValue(String.valueOf(rang[i]));
                    }
                }
            });
            c.write(sortie);
            return sortie.toByteArray();
        }
    }
}
