/*
 * Stores the names given to keys as one JSON object string mapping BLE address to name, plus the
 * address of the last key used, both in the host's preferences. read parses the object, which is
 * empty when missing or unreadable. name, display and all read from that object, while setName and
 * forget rewrite it whole. suggestName scans the stored names for the first free numbered label.
 */
package lu.md.keybridge;

import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

// Cles memorisees : adresse BLE -> nom donne par l'utilisateur.
final class KeyRegistry {

    static final String PREF_NAMES = "key_names";
    static final String PREF_LAST = "last_key";

    private KeyRegistry() {
    }

    static Map<String, String> all(MainActivity host) {
        // An insertion-ordered map keeps the order in which the JSON object returns its keys.
        Map<String, String> names = new LinkedHashMap<>();
        JSONObject json = read(host);
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String address = iterator.next();
            names.put(address, json.optString(address, ""));
        }
        return names;
    }

    // Nom saisi, ou null si la cle n'a jamais ete nommee.
    static String name(MainActivity host, String address) {
        if (address == null) {
            return null;
        }
        // Missing and empty entries both read as never named.
        String value = read(host).optString(address, "");
        return value.isEmpty() ? null : value;
    }

    // Libelle a afficher en permanence.
    static String display(MainActivity host, String address) {
        String alias = name(host, address);
        if (alias != null) {
            return alias;
        }
        if (address == null) {
            return "Aucune clé";
        }
        // Cle sans nom : on montre la fin de l'adresse.
        String tail = address.length() > 5 ? address.substring(address.length() - 5) : address;
        return "Clé sans nom (" + tail + ")";
    }

    static void setName(MainActivity host, String address, String name) {
        try {
            JSONObject json = read(host);
            // The name is stored trimmed; if this fails, the stored names stay unchanged.
            json.put(address, name.trim());
            host.prefs().edit().putString(PREF_NAMES, json.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    static void forget(MainActivity host, String address) {
        JSONObject json = read(host);
        json.remove(address);
        SharedPreferences.Editor edit = host.prefs().edit()
                .putString(PREF_NAMES, json.toString());
        // The last-key entry is dropped together with the name in the same apply; address must not
        // be null here.
        if (address.equals(lastKey(host))) {
            edit.remove(PREF_LAST);
        }
        edit.apply();
    }

    static String lastKey(MainActivity host) {
        return host.prefs().getString(PREF_LAST, null);
    }

    static void setLastKey(MainActivity host, String address) {
        host.prefs().edit().putString(PREF_LAST, address).apply();
    }

    // Pre-remplissage des noms proposes : "Cle 1", "Cle 2", etc.
    static String suggestName(MainActivity host) {
        Map<String, String> names = all(host);
        int n = 1;
        // With "Clé 1" and "Clé 3" taken, n stops at 2 and "Clé 2" is proposed.
        while (names.containsValue("Clé " + n)) {
            n++;
        }
        return "Clé " + n;
    }

    static JSONObject read(MainActivity host) {
        try {
            // A corrupt string reads as empty, so the next setName replaces it with only the new
            // name.
            return new JSONObject(host.prefs().getString(PREF_NAMES, "{}"));
        } catch (Exception error) {
            return new JSONObject();
        }
    }
}
