/*
 * Downloads a page from a WordPress site's REST API on a worker thread, turns its rendered HTML
 * into command entries and keeps them in a private preferences file for offline use. sync derives
 * the page slug from the address, fetches the content and parses it with a heading-driven state
 * machine. It saves the list and only then reports it to the callback, and load reads that saved
 * list back. Callbacks run on the worker thread, so callers must move to the UI thread themselves.
 */
package lu.md.keybridge;

import android.content.Context;
import android.text.Html;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Récupère les commandes via l'API REST WordPress et les conserve localement.
 * Seuls les blocs Code précédés d'un titre H3 sont importés.
 */
final class WordPressCommands {

    static final String DEFAULT_PAGE = "https://docs.example/commandes-clavier/";
    /**
     * Preferences file and key that hold the cached entries as one JSON array string.
     */
    static final String PREFS = "commands_cache";
    static final String CACHE = "entries";

    /**
     * sync calls exactly one of these methods per run, from its background thread.
     */
    interface Callback {
        void onSuccess(List<Entry> entries);
        void onError(String message);
    }

    /**
     * Immutable record of one command; description is empty when no paragraph followed the title.
     */
    static final class Entry {
        final String category;
        final String title;
        final String description;
        final String command;

        Entry(String category, String title, String description, String command) {
            this.category = category;
            this.title = title;
            this.description = description;
            this.command = command;
        }
    }

    /**
     * Case-insensitive and dot-matches-all, so tags in any case and bodies spanning lines both
     * match. The backreference \1 requires the closing tag to match the opening one, and the lazy
     * body stops at the first such closing tag.
     */
    private static final Pattern CONTENT = Pattern.compile(
            "(?is)<(h2|h3|pre|p)\\b[^>]*>(.*?)</\\1\\s*>");

    private WordPressCommands() {}

    static void sync(Context context, String pageUrl, Callback callback) {
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                URI source = new URI(pageUrl.trim());
                // Only https addresses are accepted; any other scheme fails with a message.
                if (!"https".equalsIgnoreCase(source.getScheme())) {
                    throw new Exception("l'adresse doit commencer par https://");
                }
                String path = source.getPath() == null ? "" : source.getPath();
                String slug = "";
                // Keeps the last non-empty path segment, so /docs/guide/ gives guide; a bare host
                // leaves the slug empty, and it is rejected below.
                for (String part : path.split("/")) if (!part.isEmpty()) slug = part;
                if (slug.isEmpty()) throw new Exception("l'adresse ne contient pas le nom de la page");

                // Queries the same host's pages endpoint, filtered by slug and limited to the
                // content field; the page's own path and query string are not sent.
                URL api = new URL(source.getScheme() + "://" + source.getAuthority()
                        + "/wp-json/wp/v2/pages?slug=" + URLEncoder.encode(slug, "UTF-8")
                        + "&_fields=content");
                connection = (HttpURLConnection) api.openConnection();
                // A connect or read timeout surfaces as an exception and ends in onError like any
                // other failure.
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(15_000);
                connection.setRequestProperty("Accept", "application/json");
                // Any final status other than 200 is reported as an error carrying the status
                // code.
                if (connection.getResponseCode() != 200) {
                    throw new Exception("HTTP " + connection.getResponseCode());
                }

                StringBuilder json = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        connection.getInputStream(), StandardCharsets.UTF_8))) {
                    // readLine drops line breaks, which does no harm to JSON because breaks inside
                    // strings are escaped.
                    for (String line; (line = reader.readLine()) != null; ) json.append(line);
                }
                JSONArray pages = new JSONArray(json.toString());
                // The endpoint answers with an array, and an unknown slug gives an empty one; only
                // the first match is used.
                if (pages.length() == 0) throw new Exception("Page WordPress introuvable");
                String html = pages.getJSONObject(0).getJSONObject("content").getString("rendered");
                List<Entry> entries = parse(html);
                // An empty parse is treated as an error, so a successful sync never replaces the
                // cache with an empty list.
                if (entries.isEmpty()) throw new Exception("Aucun bloc Code associe a un titre H3");
                // Saved before the callback, so a caller that calls load() on success sees the new
                // list.
                save(context, entries);
                callback.onSuccess(entries);
            } catch (Exception e) {
                // Every failure, from the scheme check to JSON parsing, ends here with its message
                // behind a common prefix.
                callback.onError("Synchronisation impossible : " + e.getMessage());
            } finally {
                // Runs on success and failure alike, and is skipped when the URI checks failed
                // before any connection was opened.
                if (connection != null) connection.disconnect();
            }
        }).start();
    }

    /**
     * Walks the matched elements in document order. h2 sets the category for what follows, h3
     * starts a new title and clears the description, the first p after a title becomes its
     * description, and the first non-empty pre under a title closes an entry. For example, h2
     * Network, h3 Ping, p Checks reach, p More, pre ping host gives one entry (Network, Ping,
     * Checks reach, ping host). A pre before any h3, or a second pre before the next h3, is
     * ignored.
     */
    private static List<Entry> parse(String html) {
        List<Entry> entries = new ArrayList<>();
        Matcher matcher = CONTENT.matcher(html);
        // Category used for entries that appear before any h2.
        String category = "Autres";
        String title = null;
        String description = "";
        while (matcher.find()) {
            String type = matcher.group(1).toLowerCase();
            // Line breaks in a code block are part of the command: as <br> they survive the
            // whitespace collapsing of fromHtml.
            String value = plain(type.equals("pre")
                    ? matcher.group(2).replaceAll("\r?\n", "<br>") : matcher.group(2));
            switch (type) {
                case "h2":
                    category = value;
                    break;
                case "h3":
                    title = value;
                    description = "";
                    break;
                case "p":
                    if (title != null && description.isEmpty()) description = value;
                    break;
                case "pre":
                    if (title != null && !value.isEmpty()) {
                        entries.add(new Entry(category, title, description, value));
                        title = null;
                        description = "";
                    }
                    break;
            }
        }
        return entries;
    }

    /**
     * Decodes entities and strips inner tags, so markup inside a pre yields only its text, then
     * trims the surrounding whitespace.
     */
    private static String plain(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT).toString().trim();
    }

    /**
     * Replaces the whole cache with this list; apply() updates the in-memory preferences at once
     * and writes to disk in the background.
     */
    private static void save(Context context, List<Entry> entries) throws Exception {
        JSONArray array = new JSONArray();
        for (Entry entry : entries) {
            JSONObject object = new JSONObject();
            object.put("category", entry.category);
            object.put("title", entry.title);
            object.put("description", entry.description);
            object.put("command", entry.command);
            array.put(object);
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(CACHE, array.toString()).apply();
    }

    /**
     * A missing cache reads as an empty array. Missing fields become empty strings, except
     * category, which defaults to Autres. A parse error is swallowed, and the entries read before
     * it are still returned.
     */
    static List<Entry> load(Context context) {
        List<Entry> entries = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(CACHE, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                entries.add(new Entry(object.optString("category", "Autres"),
                        object.optString("title"), object.optString("description"),
                        object.optString("command")));
            }
        } catch (Exception ignored) {}
        return entries;
    }
}
