/*
 * Boots a StandInServer in a temp directory, loads the plugin from its built classes and waits for
 * enabling to finish before a test begins. Every console line is followed by settle, so scheduled
 * and async work, such as PluginGuard's licence check, is done before output or files are read.
 * The reflective helpers reach the plugin's static state through the server's class loader.
 */
package valdarel.tradeplus;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

import tradeplus.standin.StandInServer;

/**
 * Test helper: a stand-in server with the plugin loaded in a class loader of its own, so each test starts
 * from fresh static state. Tests act through console lines and read the output, the world and the files.
 */
class StandIn {
    final StandInServer server;
    final File dir;

    StandIn(File dir) {
        this.dir = dir;
        server = new StandInServer(dir);
        // The plugin is loaded from wherever Tradeplus was compiled.
        server.start(Tradeplus.class.getProtectionDomain().getCodeSource().getLocation());
        server.join();
        settle();
    }

    /** Performs each console line, letting a tick pass after it; returns what they printed. */
    List<String> run(String... lines) {
        // Marks where this call's output begins, so only lines printed by these commands are
        // returned.
        int from = server.getOutput().size();
        for (String line : lines) {
            server.perform(line);
            settle();
        }
        List<String> out = server.getOutput();
        return out.subList(from, out.size());
    }

    /** Waits for async work, then lets its callbacks run. */
    void settle() {
        // Async tasks often schedule main-thread callbacks. The tick runs those callbacks, and the
        // second wait covers async work they start.
        server.getScheduler().awaitAsync();
        server.tick();
        server.getScheduler().awaitAsync();
    }

    File file(String name) {
        return new File(dir, "plugins/TradePlus/" + name);
    }

    YamlConfiguration yml(String name) {
        // Settles first so pending saves reach the disk. Each call returns a fresh snapshot of the
        // file.
        settle();
        return YamlConfiguration.loadConfiguration(file(name));
    }

    /** The plugin's own class, as loaded for this server. */
    Class<?> type(String simpleName) throws ClassNotFoundException {
        // Class.forName with the test's own loader would give a separate copy of the class with
        // separate statics.
        return Class.forName("valdarel.tradeplus." + simpleName, true, server.getPlugin().getClass().getClassLoader());
    }

    Object get(String simpleName, String field) throws Exception {
        Field f = type(simpleName).getDeclaredField(field);
        f.setAccessible(true);
        // Works for static fields only, since the receiver is null.
        return f.get(null);
    }

    Object call(String simpleName, String method, Class<?>[] types, Object... args) throws Exception {
        Method m = type(simpleName).getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }
}
