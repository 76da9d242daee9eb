/*
 * Keeps a list of saved texts as one JSON array string in the activity's preferences and builds
 * the favorites screen from it. read turns the stored string into a JSONArray, which is empty when
 * the key is missing or unreadable. render draws one card per entry, while saveFavorite,
 * confirmDelete and write change the array and store it back whole. Every change re-reads the
 * array at the moment the user confirms, so each edit starts from the stored state rather than
 * from what is on screen. After a delete the screen is rebuilt through the activity, so card
 * positions match the array again.
 */
package lu.md.keybridge;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

// Favoris : textes enregistres, relisables, editables, supprimables, envoyables.
final class FavoritesTab {

    /**
     * Preference key holding the whole array; each entry is an object with a "title" and a "text".
     */
    private static final String PREF_FAVORITES = "favorites";

    private FavoritesTab() {
    }

    static void render(MainActivity activity, LinearLayout content) {
        JSONArray favorites = read(activity);
        if (favorites.length() == 0) {
            content.addView(Ui.info(activity,
                    "Aucun texte enregistré. Dans l'onglet Écrire, touchez l'étoile « Garder » "
                            + "pour enregistrer le texte en cours."));
            return;
        }
        // i is the position in the stored array, counting entries skipped below, so the index
        // given to a card's delete button always points at that card's element.
        for (int i = 0; i < favorites.length(); i++) {
            JSONObject item = favorites.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String title = item.optString("title", "Texte");
            String value = item.optString("text", "");

            LinearLayout card = Ui.card(activity);
            card.addView(Ui.text(activity, title, 16, Ui.SECONDARY, true));
            // Only the preview is cut: a 150-character text shows its first 120 characters plus
            // "...", while the buttons still get the full value.
            String preview = value.length() > 120 ? value.substring(0, 120) + "..." : value;
            card.addView(Ui.text(activity, preview, 13, Ui.SECONDARY, false));

            LinearLayout actions = Ui.row(activity);
            actions.addView(Ui.button(activity, "Modifier", false, v -> {
                activity.showWrite();
                activity.setEditorText(value);
            }), Ui.weighted(activity));
            // Copied into an effectively final local so each lambda keeps its own card's position.
            int index = i;
            actions.addView(Ui.button(activity, "Supprimer", false, v ->
                    confirmDelete(activity, index, title)), Ui.weighted(activity));
            actions.addView(Ui.button(activity, "Envoyer", true, v ->
                    confirmSend(activity, title, value)), Ui.weighted(activity));
            card.addView(actions);
            content.addView(card);
        }
    }

    static void saveFavorite(MainActivity activity, String text) {
        // Blank or whitespace-only text is refused before any dialog opens.
        if (text.trim().isEmpty()) {
            Ui.toast(activity, "Le texte est vide.");
            return;
        }
        final EditText titleInput = new EditText(activity);
        titleInput.setHint("Nom du texte");
        new AlertDialog.Builder(activity)
                .setTitle("Enregistrer le texte")
                .setView(titleInput)
                .setNegativeButton("Annuler", null)
                .setPositiveButton("Enregistrer", (dialog, which) -> {
                    try {
                        // Read again at confirm time and appended, so a new favorite always goes
                        // last; an empty title falls back to a default label.
                        JSONArray favorites = read(activity);
                        JSONObject item = new JSONObject();
                        String title = titleInput.getText().toString().trim();
                        item.put("title", title.isEmpty() ? "Texte enregistré" : title);
                        item.put("text", text);
                        favorites.put(item);
                        activity.prefs().edit().putString(PREF_FAVORITES, favorites.toString()).apply();
                        Ui.toast(activity, "Texte enregistré sur le téléphone.");
                    } catch (Exception error) {
                        // Any failure while building or storing the entry only shows a toast, and
                        // nothing is written.
                        Ui.toast(activity, "Impossible d'enregistrer ce texte.");
                    }
                })
                .show();
    }

    private static void confirmSend(MainActivity activity, String title, String text) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage("Envoyer ce texte vers l'ordinateur ?")
                .setNegativeButton("Annuler", null)
                .setPositiveButton("Envoyer", (dialog, which) -> activity.ble().sendText(text))
                .show();
    }

    /**
     * Replaces the stored list with the given array as a whole.
     */
    static void write(MainActivity activity, JSONArray array) {
        activity.prefs().edit().putString(PREF_FAVORITES, array.toString()).apply();
    }

    private static void confirmDelete(MainActivity activity, int index, String title) {
        new AlertDialog.Builder(activity)
                .setTitle("Supprimer « " + title + " » ?")
                .setNegativeButton("Annuler", null)
                .setPositiveButton("Supprimer", (dialog, which) -> {
                    // The array is re-read and the position removed, then showFavorites redraws
                    // the cards so they carry the new positions.
                    JSONArray favorites = read(activity);
                    favorites.remove(index);
                    write(activity, favorites);
                    activity.showFavorites();
                })
                .show();
    }

    static JSONArray read(MainActivity activity) {
        try {
            // A missing key yields "[]" and an unreadable string yields an empty array, so callers
            // never get null.
            return new JSONArray(activity.prefs().getString(PREF_FAVORITES, "[]"));
        } catch (Exception error) {
            return new JSONArray();
        }
    }
}
