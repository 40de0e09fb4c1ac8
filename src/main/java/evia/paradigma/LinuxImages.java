package evia.paradigma;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/** Linux images for boards, and the tools they need. */
final class LinuxImages {
    private LinuxImages() {}

    /** Whether a command of that name is on the PATH. */
    static boolean onPath(String command) {
        var path = System.getenv("PATH");
        if (path == null) return false;
        for (var dir : path.split(File.pathSeparator)) {
            if (dir.isEmpty()) continue;
            var f = Path.of(dir, command);
            if (Files.isRegularFile(f) && Files.isExecutable(f)) return true;
            if (ExternalEditor.WINDOWS && Files.isRegularFile(Path.of(dir, command + ".exe"))) return true;
        }
        return false;
    }
}
