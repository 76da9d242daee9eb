package lu.md.keybridge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Backup and restore of the app's settings.
 *
 * Lets a person move their keys, last key, favourite texts, page of commands
 * and command list to another telephone without retyping anything.
 *
 * WHAT IS SAVED: the list of named keys (name + address), the last connected
 * key, the favourite texts, the WordPress page address and the cached command
 * list.
 *
 * HOW IT TRAVELS: the person exports from the settings tab, copies the file to
 * the other telephone and imports it.
 *
 * Files are picked through the standard Android file chooser (SAF).
 */
final class Backup {

    private static final String FORMAT = "mds-keybridge-sauvegarde";

    static final int REQ_EXPORT = 7101;
    static final int REQ_IMPORT = 7102;

    private Backup() { }

    /** Opens the system file chooser to pick where to save the backup. */
    static void startExport(MainActivity activity) {
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/json");
        intent.putExtra(Intent.EXTRA_TITLE, "MDs-KeyBridge-sauvegarde-" + date + ".json");
        start(activity, intent, REQ_EXPORT);
    }

    /** Opens the system file chooser to pick a backup to load. */
    static void startImport(MainActivity activity) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");          // accept any file type
        start(activity, intent, REQ_IMPORT);
    }

    private static void start(MainActivity activity, Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            Ui.toast(activity, "Le sélecteur de fichiers n'est pas disponible.");
        }
    }

    /** The file chooser returned a place to write the backup to. */
    static void onExportResult(MainActivity activity, Uri uri) {
        try {
            JSONObject backup = new JSONObject();
            backup.put("format", FORMAT);
            backup.put("version", 1);
            backup.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT)
                    .format(new Date()));

            JSONArray keys = new JSONArray();
            JSONObject names = KeyRegistry.read(activity);
            Iterator<String> it = names.keys();
            while (it.hasNext()) {
                String address = it.next();
                keys.put(new JSONObject().put("adresse", address)
                        .put("nom", names.optString(address)));
            }
            backup.put("cles", keys);

            String last = KeyRegistry.lastKey(activity);
            if (last != null) {
                backup.put("derniere_cle", last);
            }

            backup.put("textes", FavoritesTab.read(activity));
            backup.put("page_wordpress", activity.prefs().getString(
                    SettingsTab.PREF_PAGE_URL, WordPressCommands.DEFAULT_PAGE));

            SharedPreferences cache = activity.getSharedPreferences(WordPressCommands.PREFS,
                    Context.MODE_PRIVATE);
            backup.put("commandes", new JSONArray(cache.getString(WordPressCommands.CACHE, "[]")));

            OutputStream out = activity.getContentResolver().openOutputStream(uri, "wt");
            if (out == null) {
                throw new IllegalStateException("fichier");
            }
            try {
                out.write(backup.toString(2).getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }

            new AlertDialog.Builder(activity)
                    .setTitle("Sauvegarde créée")
                    .setMessage(keys.length() + " clé(s) et "
                            + FavoritesTab.read(activity).length() + " texte(s) enregistrés.\n\n"
                            + "Sur l'autre téléphone : réglages (roue crantée), puis"
                            + " « Importer », et choisissez ce fichier.")
                    .setPositiveButton("OK", null)
                    .show();
        } catch (Exception e) {
            Ui.toast(activity, "Impossible d'écrire la sauvegarde.");
        }
    }

    /** The file chooser returned a backup to load. */
    static void onImportResult(MainActivity activity, Uri uri) {
        JSONObject backup;
        try {
            InputStream in = activity.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IllegalStateException("fichier");
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            try {
                while ((read = in.read(chunk)) > 0) {
                    buffer.write(chunk, 0, read);
                }
            } finally {
                in.close();
            }
            backup = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
            if (!FORMAT.equals(backup.optString("format"))) {
                throw new IllegalStateException("format");
            }
        } catch (Exception e) {
            new AlertDialog.Builder(activity)
                    .setTitle("Import impossible")
                    .setMessage("Ce fichier n'est pas une sauvegarde de MD's KeyBridge.")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }

        // Keys: each name is restored under its address.
        int keysRestored = 0;
        JSONArray keys = backup.optJSONArray("cles");
        if (keys != null) {
            for (int i = 0; i < keys.length(); i++) {
                JSONObject key = keys.optJSONObject(i);
                if (key == null || key.optString("adresse").isEmpty()
                        || key.optString("nom").isEmpty()) {
                    continue;
                }
                KeyRegistry.setName(activity, key.optString("adresse"), key.optString("nom"));
                keysRestored++;
            }
        }
        // Adopt the last connected key if this phone does not have one yet.
        String lastKey = backup.optString("derniere_cle", "");
        if (!lastKey.isEmpty() && KeyRegistry.lastKey(activity) == null) {
            KeyRegistry.setLastKey(activity, lastKey);
        }

        // Texts: merged in, duplicates skipped (same title and same text).
        int textsAdded = 0;
        int textsSkipped = 0;
        JSONArray texts = FavoritesTab.read(activity);
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < texts.length(); i++) {
            JSONObject text = texts.optJSONObject(i);
            if (text != null) {
                seen.add(text.optString("title") + "\u0000" + text.optString("text"));
            }
        }
        JSONArray incoming = backup.optJSONArray("textes");
        if (incoming != null) {
            for (int i = 0; i < incoming.length(); i++) {
                JSONObject item = incoming.optJSONObject(i);
                if (item == null || item.optString("text").isEmpty()) {
                    continue;
                }
                String key = item.optString("title") + "\u0000" + item.optString("text");
                if (seen.add(key)) {
                    texts.put(item);
                    textsAdded++;
                } else {
                    textsSkipped++;
                }
            }
            FavoritesTab.write(activity, texts);
        }

        // Page of commands address and the command list itself.
        String page = backup.optString("page_wordpress", "");
        if (!page.isEmpty()) {
            activity.prefs().edit().putString(SettingsTab.PREF_PAGE_URL, page).apply();
        }
        JSONArray commands = backup.optJSONArray("commandes");
        if (commands != null && commands.length() > 0) {
            activity.getSharedPreferences(WordPressCommands.PREFS, Context.MODE_PRIVATE).edit()
                    .putString(WordPressCommands.CACHE, commands.toString()).apply();
        }

        activity.refreshKeyViews();

        new AlertDialog.Builder(activity)
                .setTitle("Sauvegarde importée")
                .setMessage(keysRestored + " clé(s) nommée(s)\n"
                        + textsAdded + " texte(s) ajouté(s)"
                        + (textsSkipped > 0 ? " (" + textsSkipped + " déjà présent(s))" : "")
                        + "\nRien n'a été effacé sur ce téléphone.")
                .setPositiveButton("OK", null)
                .show();
    }
}
