package com.meltavik.zorg.VKgm;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/**
 * Runs the VK API stand-in (stubs/VkApi.java) as its own JVM process for the tests and the start,
 * and calls it as another VK user would.
 */
final class VkStub {

    private static Process process;

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(VkStub::stop));
    }

    /** Starts the stand-in afresh, with the data of stubs/vk-data.txt and the given extra data lines. */
    static void restart(String... lines) throws IOException {
        stop();
        List<String> data = new ArrayList<>(Files.readAllLines(Paths.get("stubs/vk-data.txt")));
        data.addAll(Arrays.asList(lines));
        Files.write(Paths.get("target/stub/vk-data.txt"), data);
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", "target/stub", "VkApi", "target/stub/vk-data.txt", "target/stub/server.p12")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (!"ready".equals(line)) throw new IllegalStateException("the VK API stand-in did not start");
    }

    static void stop() {
        if (process != null) {
            process.destroyForcibly();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            process = null;
        }
    }

    /** Stops the stand-in's process without ending it: it takes connections but answers none. */
    static void pause() throws Exception {
        new ProcessBuilder("kill", "-STOP", String.valueOf(process.pid())).start().waitFor();
    }

    /** Calls an API method, e.g. "messages.send?user_id=100&message=Hi&access_token=olga-token". */
    static String call(String method) throws IOException {
        try (Scanner in = new Scanner(new URL("https://api.vk.com/method/" + method).openStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }

    /** Runs the main looper, and lets time pass, until done holds or 10 s have passed. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }
}
