/*
 * Builds the text-composition screen: a row of clipboard, clear, dictation and favorite actions, a
 * multi-line editor, and a bottom row that sends a backspace, a newline or the whole editor text
 * through a.ble().sendText. The editor is mirrored into the activity's draft on every change and
 * registered with the activity through setEditor, so onSpeechResult, which receives the
 * recognizer's reply later and separately, can find it. Pasted and dictated text both go through
 * insertAtCursor, which replaces the current selection.
 */
package lu.md.keybridge;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

final class WriteTab {
    /**
     * Request code passed to startActivityForResult in dictate; the recognizer's reply under this
     * code carries the EXTRA_RESULTS list that onSpeechResult reads.
     */
    static final int REQ_SPEECH = 7201;

    private WriteTab() {}

    /**
     * Adds three children to root in order: action row, editor, send row; the editor is created
     * first because the action callbacks capture it.
     */
    static void render(MainActivity a, LinearLayout root) {
        LinearLayout actions = Ui.row(a);
        EditText editor = new EditText(a);

        actions.addView(Ui.iconButton(a, R.drawable.ic_content_paste, "Coller", v -> paste(a, editor)), Ui.cell(a, 54));
        actions.addView(Ui.iconButton(a, R.drawable.ic_content_copy, "Copier", v -> copy(a, editor)), Ui.cell(a, 54));
        actions.addView(Ui.iconButton(a, R.drawable.ic_delete_sweep, "Vider", v -> clear(a, editor)), Ui.cell(a, 54));
        actions.addView(Ui.iconButton(a, R.drawable.ic_mic, "Dicter", v -> dictate(a, editor)), Ui.cell(a, 54));
        actions.addView(Ui.iconButton(a, R.drawable.ic_star_border, "Garder",
                v -> FavoritesTab.saveFavorite(a, editor.getText().toString())), Ui.cell(a, 54));
        root.addView(actions, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        editor.setTextSize(17);
        editor.setGravity(Gravity.TOP | Gravity.START);
        editor.setHint("Texte à taper sur l'ordinateur…");
        editor.setPadding(Ui.dp(a, 13), Ui.dp(a, 12), Ui.dp(a, 13), Ui.dp(a, 12));
        editor.setBackground(Ui.rounded(a, Color.WHITE, Ui.BORDER, 12));
        editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Restores the saved draft and puts the cursor at its end; this runs before the watcher is
        // attached, so restoring does not write the same draft back through setDraft.
        editor.setText(a.draft());
        editor.setSelection(editor.getText().length());
        // Keep the activity's draft in sync with the editor contents.
        editor.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { a.setDraft(s.toString()); }
        });
        // Zero height with weight 1 lets the editor take all vertical space left between the two
        // button rows.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        p.setMargins(Ui.dp(a, 3), Ui.dp(a, 8), Ui.dp(a, 3), Ui.dp(a, 8));
        root.addView(editor, p);
        // Without this registration onSpeechResult finds no editor and drops dictated text.
        a.setEditor(editor);

        LinearLayout sendRow = Ui.row(a);
        // Backspace and Enter are sent straight to the connection as single characters and leave
        // the local editor text unchanged.
        sendRow.addView(Ui.iconButton(a, R.drawable.ic_backspace, "Retour",
                v -> a.ble().sendText("\b")), fixed(a, 64));
        sendRow.addView(Ui.iconButton(a, R.drawable.ic_keyboard_return, "Entrée",
                v -> a.ble().sendText("\n")), fixed(a, 64));
        sendRow.addView(sendButton(a, editor), Ui.cell(a, 54));
        root.addView(sendRow, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private static LinearLayout.LayoutParams fixed(Activity a, int width) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(Ui.dp(a, width), Ui.dp(a, 54));
        p.setMargins(Ui.dp(a, 3), 0, Ui.dp(a, 3), 0);
        return p;
    }

    private static LinearLayout sendButton(MainActivity a, EditText editor) {
        LinearLayout box = Ui.row(a);
        box.setGravity(Gravity.CENTER);
        box.setBackground(Ui.rounded(a, Ui.PRIMARY, Ui.PRIMARY, 12));
        box.setClickable(true); box.setFocusable(true);
        box.setContentDescription("Envoyer à l'ordinateur");
        // Sends the full editor text on each tap; the editor is not cleared afterwards, so tapping
        // twice sends it twice.
        box.setOnClickListener(v -> a.ble().sendText(editor.getText().toString()));
        ImageView icon = new ImageView(a); icon.setImageResource(R.drawable.ic_send);
        icon.setColorFilter(Color.WHITE);
        box.addView(icon, new LinearLayout.LayoutParams(Ui.dp(a, 22), Ui.dp(a, 22)));
        TextView text = Ui.text(a, "Envoyer", 16, Color.WHITE, true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = Ui.dp(a, 8);
        box.addView(text, lp);
        return box;
    }

    private static void paste(MainActivity a, EditText editor) {
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // A missing service, no clip or a clip with zero items all end here with a toast instead
        // of an insert.
        if (cm == null || !cm.hasPrimaryClip() || cm.getPrimaryClip().getItemCount() == 0) {
            Ui.toast(a, "Le presse-papiers est vide.");
            return;
        }
        // coerceToText turns a non-text item into text; a null result becomes an empty string,
        // which still deletes any selected text.
        CharSequence value = cm.getPrimaryClip().getItemAt(0).coerceToText(a);
        insertAtCursor(editor, value == null ? "" : value);
    }

    private static void copy(MainActivity a, EditText editor) {
        String text = editor.getText().toString();
        if (text.isEmpty()) {
            Ui.toast(a, "Rien à copier.");
            return;
        }
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // With no clipboard service nothing is copied and no toast is shown.
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("KeyBridge", text));
            Ui.toast(a, "Texte copié.");
        }
    }

    private static void clear(MainActivity a, EditText editor) {
        String previous = editor.getText().toString();
        // An already empty editor returns early, so no undo message replaces the current one.
        if (previous.isEmpty()) return;
        // Clearing fires the watcher, so the activity's draft becomes empty as well.
        editor.setText("");
        // Tapping the message restores the erased text.
        a.setMessage("Texte effacé. Touchez ici pour annuler.", () -> {
            // previous is captured before clearing; restoring it also refills the draft through
            // the watcher and puts the cursor at the end.
            editor.setText(previous);
            editor.setSelection(previous.length());
        });
    }

    private static void dictate(MainActivity a, EditText editor) {
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_PROMPT, "Parlez, le texte sera ajouté à la zone.");
        // ActivityNotFoundException is thrown when no installed app handles the recognize-speech
        // intent.
        try { a.startActivityForResult(i, REQ_SPEECH); }
        catch (ActivityNotFoundException e) {
            // No speech recognizer available: fall back to the soft keyboard's microphone.
            editor.requestFocus();
            InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);
            Ui.toast(a, "Utilisez le micro du clavier.");
        }
    }

    static void onSpeechResult(MainActivity a, Intent data) {
        if (data == null) return;
        ArrayList<String> values = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        // A null editor means the writing screen has not registered one, so the result is
        // discarded.
        if (values == null || values.isEmpty() || a.editor() == null) return;
        EditText editor = a.editor();
        // Only the first candidate is used; RecognizerIntent orders results by confidence.
        String spoken = values.get(0);
        String current = editor.getText().toString();
        // getSelectionStart returns -1 with no selection, so it is clamped to 0. With "Bonjour"
        // and the cursor at 7, 'r' is not whitespace, so "salut" is inserted as " salut", giving
        // "Bonjour salut"; at 0 no space is added.
        int cursor = Math.max(0, editor.getSelectionStart());
        // Separate the dictated text from a preceding word.
        boolean needSpace = cursor > 0 && !Character.isWhitespace(current.charAt(cursor - 1));
        insertAtCursor(editor, (needSpace ? " " : "") + spoken);
    }

    // Replaces the current selection (or inserts at the cursor) with the given text.
    private static void insertAtCursor(EditText editor, CharSequence text) {
        int start = Math.max(0, editor.getSelectionStart());
        int end = Math.max(0, editor.getSelectionEnd());
        // min and max handle a backwards selection: start 8 and end 3 replace characters 3 to 8,
        // and equal values simply insert at the cursor.
        editor.getText().replace(Math.min(start, end), Math.max(start, end), text);
    }
}
