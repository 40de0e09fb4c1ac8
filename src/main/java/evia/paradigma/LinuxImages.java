package evia.paradigma;

import java.io.*;
import java.nio.file.*;
import java.util.*;

/** Linux images for boards, and the tools they need. */
final class LinuxImages {
    /** {key, default, label} of each setting in image.properties. */
    static final String[][] SETTINGS = {{"name", "board", "Name"}, {"arch", "arm64", "Architecture"},
            {"suite", "bookworm", "Debian suite"}, {"hostname", "board", "Hostname"}, {"size", "1G", "Size"}};
    /** $1 folder, $2 arch, $3 suite, $4 hostname, $5 image file, $6 size. A fresh rootfs each
     *  time, since debootstrap stops on files already there. */
    private static final String BUILD = """
            set -ex
            cd "$1"
            rm -rf rootfs
            debootstrap --variant=minbase --arch="$2" "$3" rootfs http://deb.debian.org/debian
            echo "$4" > rootfs/etc/hostname
            truncate -s "$6" "$5"
            mkfs.ext4 -F -d rootfs "$5"
            """;

    record Image(Path dir, Properties p) {
        String get(String key) { return p.getProperty(key, ""); }

        Path img() { return dir.resolve(get("name") + ".img"); }
    }

    private LinuxImages() {}

    /** Writes the values, in the order of SETTINGS, into the folder's image.properties. */
    static Image save(Path dir, String... values) throws IOException {
        var p = new Properties();
        for (int i = 0; i < SETTINGS.length; i++) p.setProperty(SETTINGS[i][0], values[i]);
        Files.createDirectories(dir);
        try (var w = Files.newBufferedWriter(dir.resolve("image.properties"))) {
            p.store(w, null);
        }
        return new Image(dir, p);
    }

    static Image load(Path dir) throws IOException {
        var p = new Properties();
        try (var r = Files.newBufferedReader(dir.resolve("image.properties"))) {
            p.load(r);
        }
        return new Image(dir, p);
    }

    private static List<String> asRoot(String... cmd) {
        var l = new ArrayList<>(List.of(cmd));
        if (!"root".equals(System.getProperty("user.name"))) l.add(0, "pkexec");
        return l;
    }

    static List<String> buildCommand(Image im) {
        return asRoot("sh", "-c", BUILD, "sh", im.dir().toString(), im.get("arch"), im.get("suite"),
                im.get("hostname"), im.img().getFileName().toString(), im.get("size"));
    }

    /** dd of the built image onto a disk (as root) or a file; refuses an image not built yet. */
    static List<String> writeCommand(Image im, String target) throws IOException {
        if (!Files.isRegularFile(im.img())) throw new IOException(Text.t("%s is not built yet.", im.img()));
        String[] dd = {"dd", "if=" + im.img(), "of=" + target, "bs=4M", "conv=fsync", "status=progress"};
        return target.startsWith("/dev/") ? asRoot(dd) : List.of(dd);
    }

    static List<String> removableDisks() {
        var out = new ArrayList<String>();
        try (var s = Files.list(Path.of("/sys/block"))) {
            for (var d : s.sorted().toList())
                if (Files.readString(d.resolve("removable")).startsWith("1"))
                    out.add("/dev/" + d.getFileName());
        } catch (IOException e) {
            // Not Linux: a file can still be given.
        }
        return out;
    }

    /** Which tools the build and the write need are there, and how to install the rest. */
    static String check() {
        var out = new StringBuilder();
        var missing = new ArrayList<String>();
        for (var t : List.of("debootstrap debootstrap", "mkfs.ext4 e2fsprogs", "dd coreutils", "pkexec pkexec")) {
            var w = t.split(" ");
            // debootstrap and mkfs.ext4 live in /usr/sbin, often off a user's PATH.
            boolean ok = onPath(w[0]) || Files.isExecutable(Path.of("/usr/sbin", w[0]));
            out.append(String.format("%-12s %s%n", w[0], Text.t(ok ? "found" : "missing")));
            if (!ok) missing.add(w[1]);
        }
        return out + (missing.isEmpty() ? Text.t("Everything needed is installed.")
                : Text.t("Install with:  sudo apt-get install %s", String.join(" ", missing))) + "\n";
    }

    static boolean onPath(String command) {
        for (var dir : System.getenv("PATH").split(File.pathSeparator))
            if (Files.isExecutable(Path.of(dir, command))) return true;
        return false;
    }
}
