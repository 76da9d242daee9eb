/*
 * Builds the commands list from the entries returned by WordPressCommands.load, with a header per
 * category and one button per entry. A tap opens a preview dialog that can either copy the command
 * into the editor or lead to a confirmation dialog. That dialog hands the command to
 * BleClient.sendText, with or without a trailing newline. With no entries it shows a hint and a
 * button that opens the settings.
 */
package lu.md.keybridge;

import android.app.AlertDialog;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

final class CommandsTab {
    private CommandsTab() {}

    static void render(MainActivity activity, LinearLayout parent) {
        List<WordPressCommands.Entry> entries = WordPressCommands.load(activity);
        if (entries.isEmpty()) {
            parent.addView(Ui.info(activity, "Aucune commande enregistrée. Réglez l'adresse de la page WordPress dans les réglages (roue crantée), puis synchronisez."));
            parent.addView(Ui.button(activity, "Ouvrir les réglages", true, v -> activity.showSettings()),
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(activity, 50)));
            return;
        }

        String currentCategory = null;
        for (WordPressCommands.Entry entry : entries) {
            // A header is added whenever the category differs from the previous entry's, so
            // entries must arrive grouped: categories A, B, A would produce three headers.
            if (!entry.category.equals(currentCategory)) {
                currentCategory = entry.category;
                TextView header = Ui.text(activity, currentCategory, 18, Ui.SECONDARY, true);
                header.setPadding(0, Ui.dp(activity, 12), 0, Ui.dp(activity, 6));
                parent.addView(header);
            }
            Button item = Ui.button(activity, entry.title, false,
                    v -> previewCommand(activity, entry));
            item.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            item.setPadding(Ui.dp(activity, 16), 0, Ui.dp(activity, 16), 0);
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(activity, 50));
            params.bottomMargin = Ui.dp(activity, 7);
            parent.addView(item, params);
        }
    }

    private static void previewCommand(MainActivity activity, WordPressCommands.Entry entry) {
        // The command is shown alone when there is no description, otherwise below it after a
        // blank line.
        String message = entry.description.isEmpty()
                ? entry.command : entry.description + "\n\n" + entry.command;
        new AlertDialog.Builder(activity)
                .setTitle(entry.title).setMessage(message)
                .setNegativeButton("Annuler", null)
                .setNeutralButton("Modifier", (dialog, which) -> {
                    activity.showWrite();
                    activity.setEditorText(entry.command);
                })
                .setPositiveButton("Continuer", (dialog, which) ->
                        chooseSend(activity, entry.command))
                .show();
    }

    /**
     * The two send buttons differ only by the appended "\n"; sendText itself reports a missing
     * connection or empty text through the listener.
     */
    private static void chooseSend(MainActivity activity, String command) {
        new AlertDialog.Builder(activity)
                .setTitle("Confirmer l'envoi")
                .setMessage("Vérifiez que le curseur se trouve dans la bonne fenêtre de l'ordinateur.")
                .setNegativeButton("Annuler", null)
                .setNeutralButton("Écrire seulement", (dialog, which) -> activity.ble().sendText(command))
                .setPositiveButton("Écrire et exécuter", (dialog, which) -> activity.ble().sendText(command + "\n"))
                .show();
    }
}
