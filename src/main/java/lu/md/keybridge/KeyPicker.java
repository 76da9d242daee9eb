/*
 * Shows a dialog listing the keys found by a list scan, one card per address, and hands the tapped
 * address to the activity to connect. show builds the dialog, registers this picker with the host
 * and starts the scan; onDeviceFound and onScanFinished then update the cards and the status line.
 * Closing the dialog by any means goes through onClosed, which unregisters the picker, stops the
 * scan and, unless a key was tapped, lets the usual connection resume. askName is a separate
 * static dialog that stores a name for an address in KeyRegistry.
 */
package lu.md.keybridge;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

// Liste des cles a portee avec la force du signal (RSSI : plus la valeur est
// haute, plus la cle est proche) ; toucher une cle pour l'utiliser.
final class KeyPicker {

    private final MainActivity host;
    /**
     * One signal label per listed address, so repeated scan results update a card instead of
     * adding a duplicate.
     */
    private final Map<String, TextView> signalViews = new HashMap<>();
    private AlertDialog dialog;
    private LinearLayout list;
    private TextView status;
    /**
     * Set when a key is tapped; onClosed reads it to decide whether to resume the usual
     * connection.
     */
    private boolean chosen;

    KeyPicker(MainActivity host) {
        this.host = host;
    }

    void show() {
        LinearLayout body = new LinearLayout(host);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(Ui.dp(host, 20), Ui.dp(host, 8), Ui.dp(host, 20), Ui.dp(host, 4));

        status = Ui.text(host, "Recherche des clés à portée…", 14, Ui.SECONDARY, false);
        body.addView(status);

        list = new LinearLayout(host);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(host);
        scroll.addView(list);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        scrollParams.topMargin = Ui.dp(host, 8);
        body.addView(scroll, scrollParams);

        TextView hint = Ui.text(host,
                "Plusieurs clés branchées ? La plus proche a le signal le plus fort. "
                        + "Pour nommer une nouvelle clé sans hésitation, ne branchez qu'elle.",
                12, Ui.SECONDARY, false);
        hint.setPadding(0, Ui.dp(host, 10), 0, 0);
        body.addView(hint);

        dialog = new AlertDialog.Builder(host)
                .setTitle("Choisir une clé")
                .setView(body)
                .setNegativeButton("Fermer", null)
                .setNeutralButton("Rechercher à nouveau", null)
                .create();
        // Runs for every close, whether from the close button, the back key or a tap on a key.
        dialog.setOnDismissListener(d -> onClosed());
        dialog.show();
        // Le dialog existe : on peut brancher le bouton sans le fermer.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> restart());

        // The picker is registered with the host before the scan is started.
        host.setPicker(this);
        host.ble().startListScan();
    }

    private void restart() {
        // Clearing both the cards and the map lets every key from the new scan be added afresh.
        list.removeAllViews();
        signalViews.clear();
        status.setText("Recherche des clés à portée…");
        host.ble().startListScan();
    }

    void onDeviceFound(String address, String name, int rssi) {
        // A known address only gets its signal text changed, keeping the card and its place in the
        // list.
        TextView existing = signalViews.get(address);
        if (existing != null) {
            existing.setText(signalLabel(rssi));
            return;
        }
        status.setText("Touchez la clé à utiliser :");

        LinearLayout item = Ui.card(host);
        item.setClickable(true);
        item.setOnClickListener(v -> choose(address));

        // Named keys show their name; unnamed ones stand out in the primary colour.
        String known = KeyRegistry.name(host, address);
        item.addView(Ui.text(host,
                known != null ? known : "Nouvelle clé (pas encore nommée)",
                16, known != null ? Ui.SECONDARY : Ui.PRIMARY, true));

        TextView signal = Ui.text(host, signalLabel(rssi), 13, Ui.SECONDARY, false);
        item.addView(signal);
        item.addView(Ui.text(host, address, 11, Ui.SECONDARY, false));
        signalViews.put(address, signal);
        list.addView(item);
    }

    void onScanFinished() {
        // An empty map means no device was reported since the last start or restart.
        if (signalViews.isEmpty()) {
            status.setText(
                    "Aucune clé trouvée. Vérifiez qu'elle est branchée (LED bleue) "
                            + "et qu'aucun autre téléphone n'y est connecté.");
        } else {
            status.setText("Recherche terminée. Touchez la clé à utiliser :");
        }
    }

    private void choose(String address) {
        // Set before dismiss, because the dismiss leads to onClosed, which must see that a key was
        // chosen.
        chosen = true;
        dialog.dismiss();
        host.connectToKey(address);
    }

    private void onClosed() {
        host.setPicker(null);
        host.ble().stopListScan();
        if (!chosen) {
            // Aucune cle choisie : on reprend la connexion habituelle si besoin.
            host.ble().resumeIfNeeded();
        }
    }

    // Traduit le RSSI en libelle comprehensible : tres fort = a cote, faible = loin.
    private static String signalLabel(int rssi) {
        // Thresholds are inclusive: −55 and −60 give "très fort", −70 and −75 give "bon", and −76
        // or lower gives "faible".
        if (rssi >= -60) {
            return "Signal : très fort (tout près)";
        }
        if (rssi >= -75) {
            return "Signal : bon";
        }
        return "Signal : faible (loin)";
    }

    // Dialogue de nommage d'une cle.
    static void askName(MainActivity host, String address, boolean firstTime) {
        final EditText input = new EditText(host);
        String current = KeyRegistry.name(host, address);
        // The field starts with the current name, or with a free numbered suggestion for a new
        // key; select-all on focus lets typing replace it.
        input.setText(current != null ? current : KeyRegistry.suggestName(host));
        input.setSelectAllOnFocus(true);
        input.setSingleLine(true);
        LinearLayout wrap = new LinearLayout(host);
        wrap.setPadding(Ui.dp(host, 20), Ui.dp(host, 4), Ui.dp(host, 20), 0);
        wrap.addView(input, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        new AlertDialog.Builder(host)
                .setTitle(firstTime ? "Nouvelle clé : quel nom ?" : "Renommer la clé")
                .setMessage(firstTime
                        ? "Le même que sur l'étiquette, par exemple." : null)
                .setView(wrap)
                .setNegativeButton(firstTime ? "Plus tard" : "Annuler", null)
                .setPositiveButton("Enregistrer", (d, w) -> {
                    String name = input.getText().toString().trim();
                    // A blank entry saves nothing and leaves any earlier name in place.
                    if (!name.isEmpty()) {
                        KeyRegistry.setName(host, address, name);
                        // Redraws the views that show key names so the new name appears.
                        host.refreshKeyViews();
                    }
                })
                .show();
    }
}
