package lu.md.keybridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /** Settings → the button → the system file chooser answers with the file. */
    private static void choose(MainActivity activity, String button, File file) {
        Screen.tap(Screen.of(activity), "Réglages");
        Screen.tap(Screen.of(activity), button);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Screen.idle();
    }

    private static File file(String json) throws Exception {
        File file = File.createTempFile("sauvegarde", ".json");
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void exportThenImportIntoAFreshApp() throws Exception {
        Phone.knownKey("Bureau");
        Phone.prefs().edit().putString("favorites", "[{\"title\":\"Signature\",\"text\":\"Cordialement\"}]").commit();
        Phone.cache().edit().putString("entries", "[{\"category\":\"Réseau\",\"title\":\"Ping\",\"command\":\"ping\"}]").commit();
        File file = file("");
        choose(Screen.start(), "Exporter", file);
        assertTrue(Phone.shows(Screen.dialog(), "Sauvegarde créée\n1 clé(s) et 1 texte(s) enregistrés."));
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals(WordPressCommands.DEFAULT_PAGE, saved.getString("page_wordpress"));

        Phone.prefs().edit().clear().commit();
        Phone.cache().edit().clear().commit();
        MainActivity fresh = Screen.start();
        choose(fresh, "Importer", file);
        assertTrue(Phone.shows(Screen.dialog(), "Sauvegarde importée\n1 clé(s) nommée(s)\n1 texte(s) ajouté(s)\n"));
        assertTrue(Screen.text(Screen.of(fresh)).startsWith("Bureau\n"));
        Screen.tap(Screen.of(fresh), "Favoris");
        assertTrue(Phone.shows(Screen.of(fresh), "Signature\nCordialement\n"));
        Screen.tap(Screen.of(fresh), "Commandes");
        assertTrue(Phone.shows(Screen.of(fresh), "Réseau\nPing\n"));
    }

    @Test
    public void importMergesWithoutErasing() throws Exception {
        Phone.knownKey("Bureau");
        Phone.prefs().edit().putString("favorites", "[{\"title\":\"A\",\"text\":\"a\"}]").commit();
        MainActivity activity = Screen.start();
        choose(activity, "Importer", file("{\"format\":\"mds-keybridge-sauvegarde\","
                + "\"cles\":[{\"adresse\":\"" + Phone.ADDRESS + "\",\"nom\":\"Salon\"},"
                + "{\"adresse\":\"AA:00\",\"nom\":\"Cuisine\"},{\"adresse\":\"BB:00\",\"nom\":\"\"}],"
                + "\"derniere_cle\":\"AA:00\",\"page_wordpress\":\"https://ailleurs.example/page/\","
                + "\"textes\":[{\"title\":\"A\",\"text\":\"a\"},{\"title\":\"B\",\"text\":\"b\"},{\"title\":\"C\",\"text\":\"\"}],"
                + "\"commandes\":[{\"category\":\"X\",\"title\":\"Y\",\"command\":\"z\"}]}"));
        assertTrue(Phone.shows(Screen.dialog(), "2 clé(s) nommée(s)\n1 texte(s) ajouté(s) (1 déjà présent(s))\n"));
        assertEquals(Phone.ADDRESS, Phone.prefs().getString("last_key", null));
        assertTrue(Screen.text(Screen.of(activity)).startsWith("Salon\n"));
        assertEquals("{\"" + Phone.ADDRESS + "\":\"Salon\",\"AA:00\":\"Cuisine\"}", Phone.prefs().getString("key_names", ""));
        assertEquals(2, FavoritesTab.read(activity).length());
        assertEquals("https://ailleurs.example/page/", Phone.prefs().getString(SettingsTab.PREF_PAGE_URL, ""));
        assertEquals("z", WordPressCommands.load(activity).get(0).command);
    }

    @Test
    public void aFileThatIsNoBackupCannotBeImported() throws Exception {
        choose(Screen.start(), "Importer", file("{\"format\":\"autre\"}"));
        assertTrue(Phone.shows(Screen.dialog(), "Import impossible\n"));
    }
}
