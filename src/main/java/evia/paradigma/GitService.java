package evia.paradigma;

import java.io.IOException;
import java.nio.file.Path;

/** Runs the git command in a folder. */
final class GitService {
    private GitService() {}

    static boolean available() { return false; }

    static boolean isRepo(Path dir) { return false; }

    static void init(Path dir) throws IOException {
    }

    static String status(Path dir) throws IOException { return ""; }

    static String commitAll(Path dir, String message) throws IOException { return ""; }

    static String push(Path dir) throws IOException { return ""; }

    static String pull(Path dir) throws IOException { return ""; }

    static String remoteUrl(Path dir) throws IOException { return ""; }

    static void setRemote(Path dir, String url) throws IOException {
    }

    static String webUrl(String remote) { return null; }

    static String branch(Path dir) throws IOException { return ""; }

    static String log(Path dir) throws IOException { return ""; }
}
