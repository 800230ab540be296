// Stand-in for Bukkit's API (stubs/): only what the plugin calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Can be created directly here; Bukkit's FileConfiguration is abstract.
 */
public class FileConfiguration extends ConfigurationSection {

    public FileConfiguration() {
    }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        String text = new Yaml(options).dump(toPlain(this));
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }
}
