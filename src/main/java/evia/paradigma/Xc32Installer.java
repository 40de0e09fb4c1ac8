package evia.paradigma;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/** Runs Microchip's installers and checks the downloaded files. */
final class Xc32Installer {
    /** A downloadable file with its size and SHA-256. */
    record Package(String file, long size, String sha256) {}

    private Xc32Installer() {}

    static void check(Path file, Package p) throws IOException {
    }

    static void run(List<String> cmd, String what) throws IOException, InterruptedException {
    }

    static void runWindows(Path installer, List<String> options) throws IOException, InterruptedException {
    }

    static void runMac(Path installer, List<String> options) throws IOException, InterruptedException {
    }

    static String shellQuote(String s) { return s; }
}
