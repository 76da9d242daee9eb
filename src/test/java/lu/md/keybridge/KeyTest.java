package lu.md.keybridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class KeyTest {
    private StandInKey key;

    @Before
    public void key() { key = Phone.key(); }

    @Test
    public void pickerListsTheKeyAndATapConnectsAndNamesIt() {
        Screen.phone();
        MainActivity activity = Screen.start();
        View screen = Screen.of(activity);
        Screen.tap(screen, "Réglages");
        Screen.tap(screen, "Choisir / ajouter une clé");
        View picker = Screen.dialog();
        key.plugIn();
        Screen.idle();
        assertTrue(Phone.shows(picker, "Touchez la clé à utiliser :\nNouvelle clé (pas encore nommée)\n"
                + "Signal : très fort (tout près)\n" + Phone.ADDRESS + "\n"));
        key.rssi = -80;
        Screen.wait(1);
        assertTrue(Phone.shows(picker, "Nouvelle clé (pas encore nommée)\nSignal : faible (loin)\n" + Phone.ADDRESS
                + "\nPlusieurs"));
        Screen.tap(picker, "Rechercher à nouveau");
        assertTrue(Phone.shows(picker, "Recherche des clés à portée…\nPlusieurs"));
        Screen.wait(15);
        assertTrue(Phone.shows(picker, "Recherche terminée. Touchez la clé à utiliser :\nNouvelle clé"));

        Screen.tap(picker, "Nouvelle clé");
        View naming = Screen.dialog();
        assertTrue(Phone.shows(naming, "Nouvelle clé : quel nom ?"));
        Screen.type(naming, "Bureau");
        Screen.tap(naming, "Enregistrer");
        assertTrue(Screen.text(screen).startsWith("Bureau\nConnectée\n"));
        assertTrue(Phone.shows(screen, "Bureau  ·  connectée\n"));
        assertEquals(Phone.ADDRESS, Phone.prefs().getString("last_key", null));
    }

    @Test
    public void renameAndForgetFromTheSettings() {
        Phone.knownKey("Bureau");
        View screen = Screen.of(Screen.start());
        Screen.tap(screen, "Réglages");
        Screen.tap(screen, "Renommer");
        Screen.type(Screen.dialog(), "Salon");
        Screen.tap(Screen.dialog(), "Enregistrer");
        assertTrue(Screen.text(screen).startsWith("Salon\n"));
        assertTrue(Phone.shows(screen, "Mes clés\nSalon\n"));
        Screen.tap(screen, "Oublier");
        Screen.tap(Screen.dialog(), "Oublier");
        assertTrue(Screen.text(screen).startsWith("Aucune clé\n"));
        assertTrue(Phone.shows(screen, "Aucune clé nommée pour l'instant."));
    }

    @Test
    public void closingThePickerResumesTheSearchForTheLastKey() {
        Screen.phone();
        Phone.knownKey("Bureau");
        MainActivity activity = Screen.start();
        Screen.tap(Screen.of(activity), "Réglages");
        Screen.tap(Screen.of(activity), "Choisir / ajouter une clé");
        key.plugIn();
        Screen.idle();
        Screen.tap(Screen.dialog(), "Fermer");
        Screen.wait(1);
        assertEquals(BleClient.CONNECTED, activity.ble().state());
    }

    @Test
    public void thePickerListsKeysPastTheSearchTimeForTheLastKey() {
        Screen.phone();
        Phone.knownKey("Bureau");
        MainActivity activity = Screen.start();
        Screen.wait(10);
        Screen.tap(Screen.of(activity), "Réglages");
        Screen.tap(Screen.of(activity), "Choisir / ajouter une clé");
        Screen.wait(12);
        key.plugIn();
        Screen.idle();
        assertTrue(Phone.shows(Screen.dialog(), "Touchez la clé à utiliser :\nBureau\n"));
    }

    @Test
    public void closingThePickerWhileTheKeyAnswersStartsNoSecondSearch() {
        MainActivity activity = Phone.connected(key);
        key.unplug();
        // The key is back but slow to answer the connection.
        shadowOf(StandInKey.adapter().getRemoteDevice(Phone.ADDRESS)).setGattConnectionInterceptor(gatt -> {});
        key.plugIn();
        Screen.wait(2);
        Screen.tap(Screen.of(activity), "Réglages");
        Screen.tap(Screen.of(activity), "Choisir / ajouter une clé");
        Screen.tap(Screen.dialog(), "Fermer");
        assertTrue(shadowOf(StandInKey.adapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void aFailedServiceDiscoveryIsRetriedNotTakenForNoKey() {
        MainActivity activity = Phone.connected(key);
        key.unplug();
        shadowOf(StandInKey.adapter().getRemoteDevice(Phone.ADDRESS)).setGattConnectionInterceptor(
                gatt -> shadowOf(gatt).notifyConnection(Phone.ADDRESS));
        key.plugIn();
        Screen.wait(2);
        BluetoothGatt gatt = activity.ble().gatt;
        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
        Screen.idle();
        assertTrue(Screen.text(Screen.of(activity)).startsWith("Bureau\nReconnexion…\n"));
        key.unplug();
        key = Phone.key();
        key.plugIn();
        Screen.wait(6);
        assertEquals(BleClient.CONNECTED, activity.ble().state());
    }

    @Test
    public void sendTypesTheTextOnTheComputer() {
        View screen = Screen.of(Phone.connected(key));
        String text = "Déjà vu : ça marche à 100 % — noël";
        Screen.type(screen, text);
        Screen.tap(screen, "Envoyer");
        assertEquals(text, key.typed());
        assertTrue(Phone.shows(screen, "Texte envoyé à l'ordinateur.\n"));
        Screen.tap(screen, "Retour");
        Screen.tap(screen, "Entrée");
        Screen.tap(screen, "Réglages");
        Screen.tap(screen, "Envoyer le texte de test");
        assertEquals(text + "\b\n" + SettingsTab.PROBE_TEXT, key.typed());
    }

    @Test
    public void droppedLinkIsSearchedAgainAndUserDisconnectEndsIt() {
        View screen = Screen.of(Phone.connected(key));
        key.unplug();
        Screen.idle();
        assertTrue(Screen.text(screen).startsWith("Bureau\nReconnexion…\n"));
        key.plugIn();
        Screen.wait(2);
        assertTrue(Screen.text(screen).startsWith("Bureau\nConnectée\n"));
        Screen.tap(screen, "Déconnecter");
        Screen.wait(30);
        assertTrue(Screen.text(screen).startsWith("Bureau\nNon connectée\n"));
    }

    @Test
    @Config(instrumentedPackages = "lu.md.keybridge") // the app's clock is Robolectric's
    public void alarmRingsForALongSessionLostFifteenSecondsAndPauses() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Phone.prefs().edit().putBoolean(KeyAlarm.PREF_ENABLED, true).commit();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Phone.connected(key);
        assertEquals(KeyAlarm.Watch.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        key.unplug();
        Screen.wait(20);
        assertEquals(0, shadowOf(notifications).size());

        key.plugIn();
        Screen.wait(62);
        key.unplug();
        Screen.wait(14);

        assertEquals(0, shadowOf(notifications).size());
        Screen.wait(2);
        Notification alarm = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(KeyAlarm.TEXT, alarm.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Je l'ai retirée", alarm.actions[0].title);
        assertEquals("Pause 1 h", alarm.actions[1].title);

        long now = ShadowSystem.currentTimeMillis();
        alarm.actions[1].actionIntent.send();
        Screen.idle();
        assertEquals(now + AlarmRule.PAUSE_MS, KeyAlarm.pausedUntil(app), 1_000);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void errorsReachTheMessageLine() {
        View screen = Screen.of(Screen.start());
        Screen.tap(screen, "Envoyer");
        assertTrue(Phone.shows(screen, "Commandes\nConnectez d'abord une clé.\n"));
        Screen.tap(screen, "Réglages");
        Screen.tap(screen, "Choisir / ajouter une clé");
        assertTrue(Phone.shows(screen, "Commandes\nActivez le Bluetooth du téléphone.\n"));
    }

    @Test
    public void aDeviceWithoutRxIsNoKey() {
        key.service.getCharacteristics().clear();
        Screen.phone();
        Phone.knownKey("Bureau");
        key.plugIn();
        View screen = Screen.of(Screen.start());
        Screen.wait(1);
        assertTrue(Phone.shows(screen, "Ce n'est pas une clé MD's KeyBridge (service absent).\n"));
    }

    @Test
    public void aKeyNotFoundWithinTheSearchTime() {
        Screen.phone();
        Phone.knownKey("Bureau");
        View screen = Screen.of(Screen.start());
        Screen.wait(20);
        assertTrue(Phone.shows(screen, "Non connectée\n"));
        assertTrue(Phone.shows(screen, "Clé introuvable. Vérifiez qu'elle est branchée.\n"));
    }
}
