// Stand-in for Bukkit's API (stubs/): what plugin.yml says.
package org.bukkit.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

public class PluginDescriptionFile {
    private final String name, version, main;
    private final Map<String, String> commandUsages = new LinkedHashMap<>();

    public PluginDescriptionFile(Map<?, ?> yaml) {
        // A missing key becomes the text "null" here; Bukkit rejects a plugin.yml without a name,
        // version or main.
        name = String.valueOf(yaml.get("name"));
        version = String.valueOf(yaml.get("version"));
        main = String.valueOf(yaml.get("main"));
        if (yaml.get("commands") instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) yaml.get("commands")).entrySet()) {
                Object usage = e.getValue() instanceof Map ? ((Map<?, ?>) e.getValue()).get("usage") : null;
                commandUsages.put(String.valueOf(e.getKey()), usage == null ? "/" + e.getKey() : String.valueOf(usage));
            }
        }
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    /** Stand-in: each command's name and usage line. */
    public Map<String, String> getCommandUsages() { return commandUsages; }
}
