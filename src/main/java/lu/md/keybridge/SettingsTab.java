/*
 * Builds the single settings page as a vertical stack of views, appended in a fixed order: named
 * keys, mouse levels, the forgotten-key alarm, backup, then command sync and a version footer.
 * Each section reads its current values from the host's preferences once while it is built, and
 * its listeners write changes straight back, so a rebuilt page always shows the stored state.
 * Actions that reach beyond the page go to the host, KeyRegistry, KeyAlarm, Backup and
 * WordPressCommands. The sync path saves the chosen page address, starts a background download and
 * returns to the UI thread to report the result.
 */
package lu.md.keybridge;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Onglet des réglages, tout en une page : les clés, la souris, l'alarme,
 * la sauvegarde et la synchronisation des commandes.
 */
final class SettingsTab {

    /**
     * Sent as-is, trailing newline included, by the test button; the on-screen hint uses the
     * trimmed form so the newline does not show.
     */
    static final String PROBE_TEXT = "MDTEST 0123456789 abcXYZ\n";

    private SettingsTab() {}

    /**
     * The call order sets the order of sections on screen; each helper only appends to content, so
     * anything already in content stays above the sections.
     */
    static void render(MainActivity host, LinearLayout content) {
        renderKeys(host, content);
        renderMouse(host, content);
        renderAlarm(host, content);
        renderBackup(host, content);
        renderWordPress(host, content);
    }

    // --- Mes clés ---------------------------------------------------------

    private static void renderKeys(MainActivity host, LinearLayout content) {
        content.addView(Ui.section(host, "Mes clés"));
        Map<String, String> keys = KeyRegistry.all(host);
        // Null when no link is up, so the equals test on each card is then false and no card is
        // marked as connected.
        String connected = host.ble().isConnected() ? host.ble().targetAddress() : null;

        // The hint is shown only when there are no named keys, but the add button below is
        // appended in every case.
        if (keys.isEmpty()) {
            content.addView(Ui.info(host, "Aucune clé nommée pour l'instant. Connectez une clé : "
                    + "l'appli vous proposera de lui donner un nom."));
        }
        for (Map.Entry<String, String> entry : keys.entrySet()) {
            String address = entry.getKey();
            LinearLayout card = Ui.card(host);
            boolean isConnected = address.equals(connected);
            card.addView(Ui.text(host, entry.getValue()
                    + (isConnected ? "  ·  connectée" : ""),
                    16, isConnected ? Ui.SUCCESS : Ui.SECONDARY, true));
            card.addView(Ui.text(host, address, 11, Ui.SECONDARY, false));

            LinearLayout actions = Ui.row(host);
            // address is captured per loop iteration, so each card's Rename and Forget buttons act
            // on their own key.
            actions.addView(Ui.button(host, "Renommer", false,
                    v -> KeyPicker.askName(host, address, false)), Ui.weighted(host));
            actions.addView(Ui.button(host, "Oublier", false,
                    v -> confirmForget(host, address)), Ui.weighted(host));
            card.addView(actions);
            content.addView(card);
        }

        content.addView(Ui.button(host, "Choisir / ajouter une clé", true,
                v -> host.openPicker()), Ui.fullWidth(host, 48));

        TextView probe = Ui.info(host, "Test de frappe : tape « "
                + PROBE_TEXT.trim() + " » sur l'ordinateur, pour vérifier une clé avant d'écrire "
                + "quoi que ce soit d'important.");
        // setPadding replaces the 8dp/12dp spacing that Ui.info applied, leaving only a 12dp gap
        // above to separate the hint from the add button.
        probe.setPadding(0, Ui.dp(host, 12), 0, 0);
        content.addView(probe);
        content.addView(Ui.button(host, "Envoyer le texte de test", false,
                v -> host.ble().sendText(PROBE_TEXT)), Ui.fullWidth(host, 46));
    }

    /**
     * The title uses the display name as read when the dialog opens; only the stored name is
     * removed, and after confirmation the host is asked to refresh its key views.
     */
    private static void confirmForget(MainActivity host, String address) {
        new AlertDialog.Builder(host)
                .setTitle("Oublier « " + KeyRegistry.display(host, address) + " » ?")
                .setMessage("Seul le nom est effacé de l'appli. La clé elle-même n'est pas modifiée.")
                .setNegativeButton("Annuler", null)
                .setPositiveButton("Oublier", (dialog, which) -> {
                    KeyRegistry.forget(host, address);
                    host.refreshKeyViews();
                }).show();
    }

    // --- Souris -----------------------------------------------------------

    private static void renderMouse(MainActivity host, LinearLayout content) {
        content.addView(Ui.section(host, "Souris"));
        addLevel(host, content, "Sensibilité du pavé", "souris_sensibilite");
        addLevel(host, content, "Vitesse de la molette", "souris_molette");
    }

    /**
     * Maps a stored level of 1 to 10 onto a SeekBar whose progress runs 0 to 9. The default 5
     * shows progress 4, and dragging to the far right gives progress 9, which is saved as 10.
     */
    private static void addLevel(MainActivity host, LinearLayout content, String label, String prefKey) {
        int level = host.prefs().getInt(prefKey, 5);
        TextView valueView = Ui.text(host, label + " : " + level, 14, Ui.SECONDARY, false);
        valueView.setPadding(0, Ui.dp(host, 6), 0, 0);
        content.addView(valueView);
        SeekBar bar = new SeekBar(host);
        bar.setMax(9);
        // Set before the listener is attached, so this first value does not reach
        // onProgressChanged. A stored value outside 1 to 10 is clamped by the bar, while the label
        // still shows the raw level.
        bar.setProgress(level - 1);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int p, boolean user) {
                // The label follows every move, but nothing is saved here.
                valueView.setText(label + " : " + (p + 1));
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {
                // Saving only when the finger lifts writes one value per drag instead of one per
                // step.
                host.prefs().edit().putInt(prefKey, sb.getProgress() + 1).apply();
            }
        });
        content.addView(bar, Ui.fullWidth(host, 40));
    }

    // --- Alarme « clé oubliée » -------------------------------------------

    private static void renderAlarm(MainActivity host, LinearLayout content) {
        content.addView(Ui.section(host, "Clé oubliée"));
        Switch toggle = new Switch(host);
        toggle.setText("Prévenir si la clé est trop loin");
        toggle.setTextSize(15);
        toggle.setChecked(KeyAlarm.enabled(host));
        // The preference is written before the permission check, so the alarm stays enabled while
        // the request is pending; onNotificationPermission can clear it afterwards.
        toggle.setOnCheckedChangeListener((button, checked) -> {
            host.prefs().edit().putBoolean(KeyAlarm.PREF_ENABLED, checked).apply();
            // The POST_NOTIFICATIONS runtime permission exists only from API 33, so older systems
            // skip the request even when notifications are blocked.
            if (checked && !KeyAlarm.notificationsAllowed(host)
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                host.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        MainActivity.REQ_NOTIFICATIONS);
            }
            // Called on every toggle, on or off, whatever the permission outcome.
            host.alarmSettingChanged();
        });
        content.addView(toggle, Ui.fullWidth(host, 48));

        content.addView(Ui.info(host,
                "Si la liaison avec la clé, établie depuis au moins une minute, est perdue pendant "
                        + "15 secondes sans que vous ayez demandé la déconnexion, le téléphone sonne : « La clé n'est plus connectée : l'avez-vous oubliée dans l'ordinateur ? ». Attention : l'appli ne peut pas faire la différence entre « je me suis éloigné » et « j'ai retiré la clé moi-même ». Pendant la surveillance, une notification discrète reste affichée. "
                        + "Pour que l'alarme marche écran éteint, excluez l'appli de l'optimisation de "
                        + "batterie."));
        content.addView(Ui.button(host, "Optimisation de batterie", false, v -> {
            // Some devices have no such settings screen; the catch shows a hint in the host
            // instead of letting the exception escape the click.
            try {
                host.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (ActivityNotFoundException e) {
                host.setMessage("Réglage introuvable sur ce téléphone : cherchez « batterie » dans les paramètres.");
            }
        }), Ui.fullWidth(host, 46));
    }

    /** Désactive l'alarme si les notifications ne sont pas autorisées. */
    static void onNotificationPermission(MainActivity host) {
        // Does nothing when notifications are allowed. Otherwise it clears the same alarm_enabled
        // flag the switch writes, tells the host the setting changed, shows the reason and
        // refreshes the key views.
        if (!KeyAlarm.notificationsAllowed(host)) {
            host.prefs().edit().putBoolean(KeyAlarm.PREF_ENABLED, false).apply();
            host.alarmSettingChanged();
            host.setMessage("Notifications refusées : l'alarme ne peut pas sonner.");
            host.refreshKeyViews();
        }
    }

    // --- Sauvegarde -------------------------------------------------------

    private static void renderBackup(MainActivity host, LinearLayout content) {
        content.addView(Ui.section(host, "Sauvegarde"));
        content.addView(Ui.info(host, "Noms des clés, textes enregistrés et réglages dans un "
                + "seul fichier, pour passer sur un autre téléphone. L'import ajoute sans rien effacer."));
        LinearLayout row = Ui.row(host);
        row.addView(Ui.button(host, "Exporter", true,
                v -> Backup.startExport(host)), Ui.weighted(host));
        row.addView(Ui.button(host, "Importer", false,
                v -> Backup.startImport(host)), Ui.weighted(host));
        content.addView(row);
    }

    // --- Commandes WordPress ---------------------------------------------

    private static void renderWordPress(MainActivity host, LinearLayout content) {
        content.addView(Ui.section(host, "Commandes WordPress"));
        EditText urlField = new EditText(host);
        urlField.setSingleLine(true);
        urlField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // Prefilled with the last address saved by sync, or the default page when none has been
        // saved yet.
        urlField.setText(host.prefs().getString(PREF_PAGE_URL, WordPressCommands.DEFAULT_PAGE));
        urlField.setTextSize(14);
        urlField.setPadding(Ui.dp(host, 12), Ui.dp(host, 10), Ui.dp(host, 12), Ui.dp(host, 10));
        urlField.setBackground(Ui.rounded(host, Color.WHITE, Ui.BORDER, 10));
        // The field spans the page at a fixed 50dp height.
        content.addView(urlField, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(host, 50)));

        LinearLayout row = Ui.row(host);
        row.addView(Ui.button(host, "Synchroniser", true,
                v -> sync(host, urlField.getText().toString().trim())), Ui.weighted(host));
        row.addView(Ui.button(host, "Adresse par défaut", false,
                v -> urlField.setText(WordPressCommands.DEFAULT_PAGE)), Ui.weighted(host));
        content.addView(row);

        // Shows the timestamp text written by the last successful sync, or the placeholder word
        // when no sync has succeeded yet.
        String last = host.prefs().getString(PREF_LAST_SYNC, "jamais");
        content.addView(Ui.info(host, "Dernière synchronisation : " + last
                + ". La bibliothèque téléchargée reste disponible sans Internet."));

        TextView footer = Ui.text(host, "MD's KeyBridge " + host.versionName(), 11,
                Ui.SECONDARY, false);
        footer.setPadding(0, Ui.dp(host, 16), 0, 0);
        content.addView(footer);
    }

    /**
     * The address is saved before the download starts, so even a failed attempt is remembered and
     * prefilled next time.
     */
    private static void sync(MainActivity host, String pageUrl) {
        host.prefs().edit().putString(PREF_PAGE_URL, pageUrl).apply();
        host.setMessage("Téléchargement des commandes…");
        // WordPressCommands calls back on its worker thread, so both callbacks switch to the UI
        // thread before they touch preferences or views.
        WordPressCommands.sync(host, pageUrl, new WordPressCommands.Callback() {
            @Override
            public void onSuccess(List<WordPressCommands.Entry> entries) {
                host.runOnUiThread(() -> {
                    // Formatted in the device's default locale and stored as display text, not as
                    // a number.
                    host.prefs().edit().putString(PREF_LAST_SYNC,
                            DateFormat.getDateTimeInstance().format(new Date())).apply();
                    // entries is never empty here, because sync reports an empty parse through
                    // onError instead.
                    host.setMessage(entries.size() + " commande(s) enregistrée(s) hors connexion.");
                    host.showCommands();
                });
            }

            @Override
            public void onError(String message) {
                // message already carries the sync failure prefix added by WordPressCommands.
                host.runOnUiThread(() -> host.setMessage(message));
            }
        });
    }

    /**
     * Preference keys for the WordPress section: the page address and the text of the last
     * successful sync time.
     */
    static final String PREF_PAGE_URL = "wordpress_page_url";
    static final String PREF_LAST_SYNC = "last_sync";
}
