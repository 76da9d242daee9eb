package lu.md.keybridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startShowsHeaderTabsGearMessageAndAsksForBluetoothBeforeConnecting() {
        Phone.knownKey("Bureau");
        MainActivity activity = Screen.start();
        View screen = Screen.of(activity);
        assertTrue(Screen.text(screen).startsWith(
                "Bureau\nNon connectée\nDéconnecter\n[Réglages]\nÉcrire\nFavoris\nCommandes\n"));
        activity.setMessage("Bonjour");
        assertTrue(Phone.shows(screen, "Commandes\nBonjour\n"));

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                asked.requestedPermissions);
        Screen.phone();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(Phone.shows(screen, "Bureau\nConnexion…\n"));
    }

    @Test
    public void tabsAndSettingsShowWhatIsStored() {
        Phone.knownKey("Bureau");
        Phone.prefs().edit().putString("favorites", "[{\"title\":\"Signature\",\"text\":\"Cordialement\"}]").commit();
        Phone.cache().edit().putString("entries",
                "[{\"category\":\"Réseau\",\"title\":\"Ping\",\"description\":\"\",\"command\":\"ping\"}]").commit();
        View screen = Screen.of(Screen.start());
        Screen.tap(screen, "Favoris");
        assertTrue(Phone.shows(screen, "Signature\nCordialement\nModifier\nSupprimer\nEnvoyer\n"));
        Screen.tap(screen, "Commandes");
        assertTrue(Phone.shows(screen, "Réseau\nPing\n"));
        Screen.tap(screen, "Réglages");
        assertTrue(Phone.shows(screen, "Mes clés\nBureau\n" + Phone.ADDRESS + "\nRenommer\nOublier\n"));
        assertTrue(Phone.shows(screen, "\nMD's KeyBridge 1.0\n"));
    }
}
