/*
 * The start: runs MainActivity in Robolectric, the app's host here, with the stand-in key
 * (stubs/StandInKey) plugged in, and prints what the screen shows while a person opens the picker,
 * taps the key, names it and sends a text. Run with: mvn -B -q test -Dtest=Start
 */
package lu.md.keybridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() {
        Screen.phone();
        StandInKey key = new StandInKey("F0:CA:FE:00:00:01", "MD-Clavier-01", -52, "TEXTE");
        key.plugIn();
        MainActivity activity = Screen.start();
        show("The app starts", Screen.text(Screen.of(activity)));

        Screen.tap(Screen.of(activity), "Réglages");
        Screen.tap(Screen.of(activity), "Choisir / ajouter une clé");
        Screen.wait(1);
        show("Réglages → « Choisir / ajouter une clé »", Screen.text(Screen.dialog()));

        Screen.tap(Screen.dialog(), "Nouvelle clé");
        show("A tap on the key: it connects and asks for a name", Screen.text(Screen.dialog()));
        Screen.tap(Screen.dialog(), "Enregistrer");
        show("« Enregistrer »: the key is named and connected", Screen.text(Screen.of(activity)));

        Screen.tap(Screen.of(activity), "Écrire");
        Screen.type(Screen.of(activity), "Bonjour l'ordinateur !");
        Screen.tap(Screen.of(activity), "Envoyer");
        show("« Envoyer »", Screen.text(Screen.of(activity)));
        show("and the computer received", key.typed());
    }

    private static void show(String title, String screen) {
        System.out.println("== " + title + " ==");
        System.out.println(screen.strip());
        System.out.println();
    }
}
