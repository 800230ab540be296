/*
 * Checks a licence key against a JSON array of keys downloaded from keysUrl, and compares the
 * running plugin version with the first version the Modrinth API lists for projectId. Both
 * downloads go through fetchJson inside an async scheduler task, so the server thread never waits
 * on the network. verifyLicense reads the saved key before going async and hands its answer back
 * through a main-thread task, saving a valid key first. checkUpdates only logs. Any failure, from
 * a timeout to a non-200 status or unparsable JSON, becomes a false answer or a single warning.
 */
package valdarel.tradeplus.util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * Checks the licence key against a published list of keys and looks for newer releases on
 * Modrinth. Network work runs off the main thread; licence answers come back on the main thread.
 */
public class PluginGuard {
    /**
     * Used for both the connect and the read timeout. A host that stalls fails after 5 s trying to
     * connect or after 5 s with no data arriving.
     */
    private static final int TIMEOUT_MILLIS = 5000;

    /**
     * Supplies the config, logger, scheduler owner and version string for every call.
     */
    private final JavaPlugin plugin;
    private final String pluginName;
    /**
     * Inserted into the Modrinth versions path by checkUpdates.
     */
    private final String projectId;
    /**
     * Must answer with a JSON array of key strings. Any other shape makes getAsJsonArray throw, so
     * verifyLicense answers false.
     */
    private final String keysUrl;

    public PluginGuard(JavaPlugin plugin, String pluginName, String projectId, String keysUrl) {
        this.plugin = plugin;
        this.pluginName = pluginName;
        this.projectId = projectId;
        this.keysUrl = keysUrl;
    }

    /**
     * Answers true only when the code is listed in the keys file. A null code re-checks the key
     * saved under license.key; with none saved the answer is false and nothing is downloaded.
     */
    public void verifyLicense(String code, Consumer<Boolean> callback) {
        // The config is read here, on the caller's (main) thread, not in the async task.
        String key = code != null ? code : plugin.getConfig().getString("license.key");
        // An empty key, given or saved, skips the download entirely.
        if (key == null || key.isEmpty()) {
            // Even this early answer goes through a scheduled task, so the callback never runs
            // before verifyLicense returns, the same as on the async path.
            Bukkit.getScheduler().runTask(plugin, () -> callback.accept(false));
            return;
        }

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            boolean valid;
            try {
                // The keys file is a JSON array of key strings.
                valid = fetchJson(keysUrl).getAsJsonArray().contains(new JsonPrimitive(key));
            } catch (Exception e) {
                // A failed download or an unreadable file is the only case that logs.
                plugin.getLogger().warning("Could not verify the " + pluginName + " license: " + e);
                valid = false;
            }

            // The lambda below needs an effectively final copy of valid.
            final boolean result = valid;
            // Saving and the answer both happen back on the main thread, save first.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (result) {
                    // Only a listed key is stored, so an invalid code never overwrites a key saved
                    // earlier.
                    plugin.getConfig().set("license.key", key);
                    plugin.saveConfig();
                }
                // Runs on the main thread in both cases, so callers may use the Bukkit API from
                // inside the callback.
                callback.accept(result);
            });
        });
    }

    /**
     * Compares the newest Modrinth version with the running one and logs one line when they
     * differ. A failed check logs one warning.
     */
    public void checkUpdates() {
        // Read before going async. A version equal to Modrinth's latest logs nothing.
        String current = plugin.getDescription().getVersion();
        String url = "https://api.modrinth.com/v2/project/" + projectId + "/version";

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // Modrinth lists versions newest first, so element 0 is the latest release.
                String latest = fetchJson(url).getAsJsonArray().get(0).getAsJsonObject()
                        .get("version_number").getAsString();
                // A plain string comparison: any difference logs, including a Modrinth release
                // older than the running build, and "1.2" against "1.2.0" counts as different.
                if (!latest.equals(current)) {
                    plugin.getLogger().info("A new version of " + pluginName + " is available: " + latest
                            + " (running " + current + ").");
                }
            } catch (Exception e) {
                // An empty version list also ends here, because get(0) on an empty JsonArray
                // throws.
                plugin.getLogger().warning("Could not check for " + pluginName + " updates: " + e);
            }
        });
    }

    /**
     * GETs the URL and parses the body as JSON. Anything other than HTTP 200 is an error.
     */
    private JsonElement fetchJson(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        try {
            connection.setRequestMethod("GET");
            // Without these limits an unresponsive host could hold the async task indefinitely.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Modrinth asks API clients to identify themselves.
            connection.setRequestProperty("User-Agent", pluginName + "/" + plugin.getDescription().getVersion());
            connection.setRequestProperty("Accept", "application/json");

            // Reading the status sends the request. Refused connections and timeouts throw
            // IOException from here.
            int status = connection.getResponseCode();
            // A status other than 200, such as 404 for an unknown projectId, becomes an
            // IOException, which callers handle like a network failure.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                // Malformed JSON throws Gson's unchecked JsonParseException, which is why both
                // callers catch Exception rather than only IOException.
                return JsonParser.parseReader(reader);
            }
        } finally {
            // Runs after the reader is closed, on success and on failure alike.
            connection.disconnect();
        }
    }
}
