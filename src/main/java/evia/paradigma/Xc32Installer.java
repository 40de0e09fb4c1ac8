package evia.paradigma;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.util.*;

/** Runs commands, Microchip's installers among them, and checks downloaded files. */
final class Xc32Installer {
    /** A downloadable file with its size in bytes and its SHA-256 in hex. */
    record Package(String file, long size, String sha256) {}

    private Xc32Installer() {}

    /** Throws unless the file has the package's size and digest. */
    static void check(Path file, Package p) throws IOException {
        var size = Files.size(file);
        if (size != p.size())
            throw new IOException(Text.t("%s has %s bytes, not %s.", file.getFileName(), size, p.size()));
        try (var in = new DigestInputStream(Files.newInputStream(file), MessageDigest.getInstance("SHA-256"))) {
            in.transferTo(OutputStream.nullOutputStream());
            var sum = HexFormat.of().formatHex(in.getMessageDigest().digest());
            if (!sum.equalsIgnoreCase(p.sha256()))
                throw new IOException(Text.t("%s has the SHA-256 %s, not %s.", file.getFileName(), sum, p.sha256()));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** Runs a command to its end, with no input, and returns its output; a failure throws with it. */
    static String run(ProcessBuilder pb, String what) throws IOException {
        var p = pb.redirectErrorStream(true).start();
        p.getOutputStream().close();
        var out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int code = p.onExit().join().exitValue();
        if (code != 0) throw new IOException(Text.t("%s failed (exit code %s):\n%s", what, code, out.strip()));
        return out;
    }

    static void run(List<String> cmd, String what) throws IOException {
        run(new ProcessBuilder(cmd), what);
    }

    /** Windows: the .exe asks for administrator rights itself. */
    static void runWindows(Path installer, List<String> options) throws IOException {
        var cmd = new ArrayList<>(List.of(installer.toString()));
        cmd.addAll(options);
        run(cmd, installer.getFileName().toString());
    }

    /** macOS: the .dmg is mounted, the installer app inside it runs, and the image is detached. */
    static void runMac(Path installer, List<String> options) throws IOException {
        var mount = Files.createTempDirectory("evia-dmg");
        run(List.of("hdiutil", "attach", "-nobrowse", "-mountpoint", mount.toString(), installer.toString()), "hdiutil");
        try (var apps = Files.newDirectoryStream(mount, "*.app")) {
            var app = apps.iterator().next();
            try (var programs = Files.newDirectoryStream(app.resolve("Contents/MacOS"))) {
                runWindows(programs.iterator().next(), options);
            }
        } finally {
            run(List.of("hdiutil", "detach", mount.toString()), "hdiutil");
        }
    }

    /** Quotes a word for a POSIX shell: 'it'\''s'. */
    static String shellQuote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }
}
