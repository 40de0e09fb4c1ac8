package evia.paradigma;

import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.regex.Pattern;

/** Runs the git command in a folder; a failure is an IOException with git's message. */
final class GitService {
    private GitService() {}

    static String git(Path dir, String... args) throws IOException {
        var cmd = new ArrayList<>(List.of(args));
        cmd.add(0, "git");
        var pb = new ProcessBuilder(cmd).directory(dir.toFile());
        // Git must never wait for a password at a prompt nobody sees.
        pb.environment().put("GIT_TERMINAL_PROMPT", "0");
        return Xc32Installer.run(pb, "git");
    }

    static boolean available() { return LinuxImages.onPath("git"); }

    /** Whether the folder itself holds a repository, not only a folder above it. */
    static boolean isRepo(Path dir) { return Files.exists(dir.resolve(".git")); }

    static void init(Path dir) throws IOException { git(dir, "init", "-b", "main"); }

    static String status(Path dir) throws IOException { return git(dir, "status", "--porcelain"); }

    static String commitAll(Path dir, String message) throws IOException {
        git(dir, "add", "-A");
        return git(dir, "commit", "-m", message);
    }

    static String push(Path dir) throws IOException { return git(dir, "push", "-u", "origin", "HEAD"); }

    static String pull(Path dir) throws IOException { return git(dir, "pull", "--no-rebase", "origin", branch(dir)); }

    /** The address of origin, empty when there is none. */
    static String remoteUrl(Path dir) throws IOException {
        return git(dir, "config", "--default", "", "--get", "remote.origin.url").strip();
    }

    static void setRemote(Path dir, String url) throws IOException {
        git(dir, "remote", remoteUrl(dir).isEmpty() ? "add" : "set-url", "origin", url);
    }

    /** The web page of a GitHub remote (https or ssh form), null for any other remote. */
    static String webUrl(String remote) {
        var m = Pattern.compile("(?:https://|(?:ssh://)?git@)github\\.com[:/]([^/]+/[^/]+?)(?:\\.git)?/?").matcher(remote);
        return m.matches() ? "https://github.com/" + m.group(1) : null;
    }

    static String branch(Path dir) throws IOException { return git(dir, "branch", "--show-current").strip(); }

    static String log(Path dir) throws IOException {
        return git(dir, "log", "--date=short", "--format=%h  %ad  %an  %s");
    }
}
