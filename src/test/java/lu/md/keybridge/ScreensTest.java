package lu.md.keybridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static String editor(View screen) { return Screen.field(screen).getText().toString(); }

    private static void assertToast(String text) { assertEquals(text, ShadowToast.getTextOfLatestToast()); }

    @Test
    public void writeTabClipboardClearWithUndoAndDraft() {
        MainActivity activity = Screen.start();
        View screen = Screen.of(activity);
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        Screen.tap(screen, "Coller");
        assertToast("Le presse-papiers est vide.");
        Screen.tap(screen, "Copier");
        assertToast("Rien à copier.");

        Screen.type(screen, "Bonjour monde").setSelection(8);
        clipboard.setPrimaryClip(ClipData.newPlainText("texte", "le "));
        Screen.tap(screen, "Coller");
        assertEquals("Bonjour le monde", editor(screen));
        clipboard.setPrimaryClip(ClipData.newPlainText("texte", ""));
        Screen.tap(screen, "Copier");
        assertToast("Texte copié.");
        assertEquals("Bonjour le monde", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        Screen.tap(screen, "Vider");
        assertEquals("", editor(screen));
        Screen.tap(screen, "Texte effacé. Touchez ici pour annuler.");
        assertEquals("Bonjour le monde", editor(screen));
        Screen.tap(screen, "Favoris");
        Screen.tap(screen, "Écrire");
        assertEquals("Bonjour le monde", editor(screen));
    }

    @Test
    public void dictationInsertsTheResultOrFallsBackToTheKeyboard() {
        MainActivity activity = Screen.start();
        View screen = Screen.of(activity);
        Screen.type(screen, "Bonjour");
        Screen.tap(screen, "Dicter");
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        ArrayList<String> heard = new ArrayList<>(List.of("salut", "salue"));
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        assertEquals("Bonjour salut", editor(screen));

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Screen.tap(screen, "Dicter");
        assertToast("Utilisez le micro du clavier.");
    }

    @Test
    public void keepSavesFavoritesWithTheirTitle() {
        View screen = Screen.of(Screen.start());
        Screen.type(screen, "  ");
        Screen.tap(screen, "Garder");
        assertToast("Le texte est vide.");
        Screen.type(screen, "Merci");
        Screen.tap(screen, "Garder");
        Screen.tap(Screen.dialog(), "Enregistrer");
        Screen.type(screen, "Cordialement");
        Screen.tap(screen, "Garder");
        Screen.type(Screen.dialog(), "Signature");
        Screen.tap(Screen.dialog(), "Enregistrer");
        assertToast("Texte enregistré sur le téléphone.");
        Screen.tap(screen, "Favoris");
        assertTrue(Phone.shows(screen, "Texte enregistré\nMerci\nModifier\nSupprimer\nEnvoyer\nSignature\nCordialement\n"));
    }

    @Test
    public void favoritesEditDeleteAndSend() {
        String longText = "x".repeat(150);
        Phone.prefs().edit().putString("favorites", "[{\"title\":\"Long\",\"text\":\"" + longText + "\"},"
                + "{\"title\":\"Court\",\"text\":\"court\"}]").commit();
        StandInKey key = Phone.key();
        MainActivity activity = Phone.connected(key);
        View screen = Screen.of(activity);
        Screen.tap(screen, "Favoris");
        assertTrue(Phone.shows(screen, "Long\n" + "x".repeat(120) + "...\n"));
        Screen.tap(screen, "Modifier");
        assertEquals(longText, editor(screen));

        Screen.tap(screen, "Favoris");
        Screen.tap(screen, "Supprimer");
        Screen.tap(Screen.dialog(), "Supprimer");
        assertFalse(Phone.shows(screen, "Long\n"));
        assertEquals(1, FavoritesTab.read(activity).length());
        Screen.tap(screen, "Envoyer");
        assertTrue(Phone.shows(Screen.dialog(), "Court\nEnvoyer ce texte vers l'ordinateur ?\n"));
        assertEquals("", key.typed());
        Screen.tap(Screen.dialog(), "Envoyer");
        assertEquals("court", key.typed());
    }

    @Test
    public void commandsPreviewEditAndSend() {
        StandInKey key = Phone.key();
        MainActivity activity = Phone.connected(key);
        View screen = Screen.of(activity);
        Screen.tap(screen, "Commandes");
        assertTrue(Phone.shows(screen, "Aucune commande enregistrée."));
        Screen.tap(screen, "Ouvrir les réglages");
        assertTrue(Phone.shows(screen, "Mes clés\n"));

        Phone.cache().edit().putString("entries", "[{\"category\":\"Réseau\",\"title\":\"Ping\","
                + "\"description\":\"Teste la liaison\",\"command\":\"ping -c 1 hote\"},"
                + "{\"category\":\"Fichiers\",\"title\":\"Lister\",\"command\":\"ls\"}]").commit();
        Screen.tap(screen, "Commandes");
        assertTrue(Phone.shows(screen, "Réseau\nPing\nFichiers\nLister\n"));
        Screen.tap(screen, "Ping");
        assertTrue(Phone.shows(Screen.dialog(), "Ping\nTeste la liaison\n\nping -c 1 hote\n"));
        Screen.tap(Screen.dialog(), "Modifier");
        assertEquals("ping -c 1 hote", editor(screen));

        Screen.tap(screen, "Commandes");
        Screen.tap(screen, "Ping");
        Screen.tap(Screen.dialog(), "Continuer");
        Screen.tap(Screen.dialog(), "Écrire seulement");
        Screen.tap(screen, "Lister");
        Screen.tap(Screen.dialog(), "Continuer");
        Screen.tap(Screen.dialog(), "Écrire et exécuter");
        assertEquals("ping -c 1 hote" + "ls\n", key.typed());
    }

    @Test
    public void settingsMouseLevelsAlarmSwitchAndBattery() {
        Screen.phone();
        MainActivity activity = Screen.start();
        View screen = Screen.of(activity);
        Screen.tap(screen, "Réglages");
        View label = Screen.find(screen, "Sensibilité du pavé");
        ViewGroup page = (ViewGroup) label.getParent();
        SeekBar bar = (SeekBar) page.getChildAt(page.indexOfChild(label) + 1);
        bar.setProgress(9);
        assertTrue(Phone.shows(screen, "Sensibilité du pavé : 10\n"));
        assertFalse(Phone.prefs().contains("souris_sensibilite"));
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(10, Phone.prefs().getInt("souris_sensibilite", 0));

        Screen.tap(screen, "Prévenir si la clé est trop loin");
        assertTrue(KeyAlarm.enabled(activity));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(MainActivity.REQ_NOTIFICATIONS, asked.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(MainActivity.REQ_NOTIFICATIONS, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(KeyAlarm.enabled(activity));
        assertFalse(((Switch) Screen.find(screen, "Prévenir si la clé est trop loin")).isChecked());
        assertTrue(Phone.shows(screen, "Notifications refusées : l'alarme ne peut pas sonner.\n"));

        Screen.tap(screen, "Optimisation de batterie");
        assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS",
                shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Screen.tap(screen, "Optimisation de batterie");
        assertTrue(Phone.shows(screen, "Réglage introuvable sur ce téléphone"));
    }
}
