// Stand-in server (stubs/): the console. Usage: Console PLUGIN_JAR [SERVER_FOLDER]; reads lines from standard input.
package tradeplus.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class Console {
    private static final String END = "\u0000end";

    public static void main(String[] args) throws Exception {
        File jar = new File(args[0]);
        StandInServer server = new StandInServer(new File(args.length > 1 ? args[1] : "."));
        server.realTime = true;
        server.start(jar.toURI().toURL());
        server.join();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.put(line);
            } catch (Exception ignored) {
            }
            lines.add(END);
        }, "console-reader");
        reader.setDaemon(true);
        reader.start();
        // 20 ticks a second; one line at most between two ticks.
        while (true) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line != null) {
                if (line.equals(END) || line.trim().equals("stop")) {
                    if (!line.equals(END)) server.print("> stop");
                    break;
                }
                server.perform(line);
            }
            server.tick();
        }
        server.stop();
        System.exit(0);
    }
}
