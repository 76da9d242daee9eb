package lu.md.keybridge;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

/** What the tests store on the phone before the app starts, and a key connected from the start. */
final class Phone {
    static final String ADDRESS = "F0:CA:FE:00:00:01";

    private Phone() {}

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("md_keybridge", Context.MODE_PRIVATE);
    }

    static SharedPreferences cache() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("commands_cache", Context.MODE_PRIVATE);
    }

    /** A key named and used before: the app connects to it when it starts. */
    static void knownKey(String name) {
        prefs().edit().putString("key_names", "{\"" + ADDRESS + "\":\"" + name + "\"}")
                .putString("last_key", ADDRESS).commit();
    }

    /** The app started on a set-up phone, connected to the plugged-in stand-in key. */
    static MainActivity connected(StandInKey key) {
        Screen.phone();
        knownKey("Bureau");
        key.plugIn();
        MainActivity activity = Screen.start();
        Screen.wait(1);
        assertEquals(BleClient.CONNECTED, activity.ble().state());
        return activity;
    }

    static StandInKey key() { return new StandInKey(ADDRESS, "MD-Clavier-01", -52, "TEXTE"); }

    static boolean shows(android.view.View view, String text) { return Screen.text(view).contains(text); }
}
