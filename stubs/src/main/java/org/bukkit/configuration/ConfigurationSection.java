// Stand-in for Bukkit's API (stubs/): only what the plugin calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

/**
 * A class in this stub; in Bukkit ConfigurationSection is an interface, implemented by
 * MemorySection.
 */
public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public ConfigurationSection() {
    }

    /** The live map of this section's direct children (used by save). */
    protected Map<String, Object> values() {
        return values;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collectKeys("", deep, keys);
        return keys;
    }

    private void collectKeys(String prefix, boolean deep, Set<String> out) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            String key = prefix + e.getKey();
            out.add(key);
            if (deep && e.getValue() instanceof ConfigurationSection child) {
                child.collectKeys(key + ".", true, out);
            }
        }
    }

    /**
     * Bukkit's get(path) falls back to defaults added to the root configuration; this stub keeps
     * no defaults, so a missing path gives null.
     */
    public Object get(String path) {
        return get(path, null);
    }

    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        String[] parts = path.split("\\.", -1);
        ConfigurationSection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.values.get(parts[i]) instanceof ConfigurationSection next)) {
                return def;
            }
            section = next;
        }
        Object value = section.values.get(parts[parts.length - 1]);
        return value == null ? def : value;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public void set(String path, Object value) {
        String[] parts = path.split("\\.", -1);
        String last = parts[parts.length - 1];
        if (value == null) {
            ConfigurationSection section = this;
            for (int i = 0; i < parts.length - 1; i++) {
                if (!(section.values.get(parts[i]) instanceof ConfigurationSection next)) {
                    return;
                }
                section = next;
            }
            section.values.remove(last);
            return;
        }
        ConfigurationSection parent = parentOf(parts);
        if (value instanceof Map<?, ?> map) {
            ConfigurationSection child = new ConfigurationSection();
            child.fillFrom(map);
            parent.values.put(last, child);
        } else {
            parent.values.put(last, value);
        }
    }

    public ConfigurationSection createSection(String path) {
        String[] parts = path.split("\\.", -1);
        ConfigurationSection child = new ConfigurationSection();
        parentOf(parts).values.put(parts[parts.length - 1], child);
        return child;
    }

    /** Walks to the parent of the last path part, creating (or replacing non-section values with) sections. */
    private ConfigurationSection parentOf(String[] parts) {
        ConfigurationSection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = section.values.get(parts[i]);
            if (!(next instanceof ConfigurationSection)) {
                next = new ConfigurationSection();
                section.values.put(parts[i], next);
            }
            section = (ConfigurationSection) next;
        }
        return section;
    }

    /** Fills this section from a plain map: nested maps become sections, ItemStack markers become ItemStacks. */
    protected void fillFrom(Map<?, ?> map) {
        for (Map.Entry<?, ?> e : map.entrySet()) {
            String key = String.valueOf(e.getKey());
            Object value = fromPlain(e.getValue());
            if (value instanceof Map<?, ?> child) {
                createSection(key).fillFrom(child);
            } else {
                set(key, value);
            }
        }
    }

    /** Turns ItemStack marker maps into ItemStacks, recursing into lists and plain maps. */
    protected static Object fromPlain(Object value) {
        if (value instanceof Map<?, ?> map) {
            // Only ItemStack markers become objects in this stub; Bukkit deserializes any
            // registered ConfigurationSerializable named by the == key.
            if ("ItemStack".equals(map.get("=="))) {
                Map<String, Object> data = new LinkedHashMap<>();
                for (Map.Entry<?, ?> e : map.entrySet()) {
                    if (!"==".equals(e.getKey())) {
                        data.put(String.valueOf(e.getKey()), e.getValue());
                    }
                }
                return ItemStack.deserialize(data);
            }
            Map<Object, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                copy.put(e.getKey(), fromPlain(e.getValue()));
            }
            return copy;
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>(list.size());
            for (Object o : list) {
                copy.add(fromPlain(o));
            }
            return copy;
        }
        return value;
    }

    /** Turns sections into maps and ItemStacks into marker maps, recursing into lists and maps. */
    protected static Object toPlain(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : section.values.entrySet()) {
                map.put(e.getKey(), toPlain(e.getValue()));
            }
            return map;
        }
        if (value instanceof ItemStack item) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("==", "ItemStack");
            for (Map.Entry<String, Object> e : item.serialize().entrySet()) {
                map.put(e.getKey(), toPlain(e.getValue()));
            }
            return map;
        }
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                copy.put(e.getKey(), toPlain(e.getValue()));
            }
            return copy;
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>(list.size());
            for (Object o : list) {
                copy.add(toPlain(o));
            }
            return copy;
        }
        return value;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        if (value == null || value instanceof ConfigurationSection) {
            return def;
        }
        return value instanceof String s ? s : String.valueOf(value);
    }

    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    public long getLong(String path) {
        return getLong(path, 0L);
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String path) {
        return getDouble(path, 0.0);
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    result.add(String.valueOf(o));
                }
            }
        }
        return result;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> map) {
                    result.add(map);
                }
            }
        }
        return result;
    }

    public ItemStack getItemStack(String path) {
        return getItemStack(path, null);
    }

    public ItemStack getItemStack(String path, ItemStack def) {
        return get(path) instanceof ItemStack item ? item : def;
    }
}
