/*
 * Tests syncing commands from a WordPress page served over HTTPS at SITE, which the wordpress.url
 * property can override. Each test starts MainActivity through Screen, enters an address under
 * Réglages, taps « Synchroniser », waits for the download message to clear and reads the message
 * line. The tests then check that line, what the screens show, and the entries that
 * WordPressCommands.load returns for the activity.
 */
package lu.md.keybridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Against the real WordPress that wordpress/serve.sh serves over HTTPS on localhost. */
@RunWith(RobolectricTestRunner.class)
public class WordPressTest {
    private static final String SITE = System.getProperty("wordpress.url", "https://localhost:8443");
    private MainActivity activity;
    private View screen;

    @Before
    public void start() {
        activity = Screen.start();
        screen = Screen.of(activity);
    }

    /** Settings → page address → « Synchroniser », then the message line once the sync ended. */
    private String sync(String address) throws InterruptedException {
        Screen.tap(screen, "Réglages");
        Screen.type(screen, address);
        Screen.tap(screen, "Synchroniser");
        // Polls at most 300 times at 50 ms, about 15 seconds, running the main looper each round
        // so work posted back to it can update the screen; the loop stops as soon as the download
        // message is gone.
        for (int i = 0; i < 300 && Phone.shows(screen, "Téléchargement des commandes…"); i++) {
            Thread.sleep(50);
            Screen.idle();
        }
        // The sync message is the first line after the « Commandes » line in the screen text; if «
        // Commandes » is not shown, indexing [1] throws.
        return Screen.text(screen).split("Commandes\n", 2)[1].split("\n", 2)[0];
    }

    private List<String> cached() {
        List<String> entries = new ArrayList<>();
        for (WordPressCommands.Entry e : WordPressCommands.load(activity)) {
            // Joining the four fields with " | " lets one list comparison check both order and
            // content; an empty description leaves two spaces between bars.
            entries.add(e.category + " | " + e.title + " | " + e.description + " | " + e.command);
        }
        return entries;
    }

    @Test
    public void syncFillsTheCommandsTab() throws Exception {
        assertEquals("3 commande(s) enregistrée(s) hors connexion.", sync(SITE + "/commandes-clavier/"));
        assertTrue(Phone.shows(screen, "Réseau\nAdresse IP\nPing\nFichiers\nLister\n"));
        Screen.tap(screen, "Réglages");
        assertTrue(Phone.shows(screen, SITE + "/commandes-clavier/\nSynchroniser"));
        assertFalse(Phone.shows(screen, "Dernière synchronisation : jamais"));
        Screen.tap(screen, "Adresse par défaut");
        assertEquals(WordPressCommands.DEFAULT_PAGE, Screen.field(screen).getText().toString());
        EditorInfo keyboard = new EditorInfo();
        Screen.field(screen).onCreateInputConnection(keyboard);
        // The mask drops the flag bits, so only the input class of the address field is compared.
        assertEquals(InputType.TYPE_CLASS_TEXT, keyboard.inputType & InputType.TYPE_MASK_CLASS);
    }

    @Test
    public void parseRules() throws Exception {
        sync(SITE + "/regles/");
        assertEquals(List.of("Autres | Sans catégorie | Première description | echo \"a & b\" < in",
                "Texte & signes | L\u2019apostrophe |  | printf '%s\\n' \"été\"",
                "Texte & signes | Deux lignes |  | cd /tmp\nls -la"), cached());
    }

    @Test
    public void everyErrorEndsInAMessageAndKeepsTheCache() throws Exception {
        String failed = "Synchronisation impossible : ";
        assertEquals(failed + "l'adresse doit commencer par https://", sync("http://localhost/commandes-clavier/"));
        assertEquals(failed + "l'adresse ne contient pas le nom de la page", sync(SITE + "/"));
        assertEquals(failed + "Page WordPress introuvable", sync(SITE + "/inconnue/"));
        // A good sync fills the saved list with the three « regles » entries, so the failure that
        // follows can be checked to leave them in place.
        sync(SITE + "/regles/");
        assertEquals(failed + "Aucun bloc Code associe a un titre H3", sync(SITE + "/sans-code/"));
        assertEquals(3, cached().size());
    }
}
