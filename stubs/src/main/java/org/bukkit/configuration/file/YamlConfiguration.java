// Stand-in for Bukkit's API (stubs/): only what the plugin calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class YamlConfiguration extends FileConfiguration {

    public YamlConfiguration() {
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.isFile()) {
            return config;
        }
        try {
            String text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            Object root = new Yaml(new SafeConstructor(new LoaderOptions())).load(text);
            if (root instanceof Map<?, ?> map) {
                config.fillFrom(map);
            } else if (root != null) {
                System.err.println("Cannot load " + file + ": top level is not a map");
            }
        } catch (Exception e) {
            String msg = String.valueOf(e.getMessage()).lines().findFirst().orElse("");
            // Load errors go to System.err here; Bukkit logs them through its logger at SEVERE.
            System.err.println("Cannot load " + file + ": " + e.getClass().getSimpleName() + ": " + msg);
            return new YamlConfiguration();
        }
        return config;
    }
}
