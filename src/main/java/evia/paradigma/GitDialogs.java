package evia.paradigma;

import java.awt.Component;
import java.nio.file.Path;

/** The dialogs of the Git menu. */
final class GitDialogs {
    /** The remote the user chose, and whether to push at once. */
    record Remote(String url, boolean pushNow) {}

    private GitDialogs() {}

    static boolean ensureIdentity(Component owner, Path dir) { return false; }

    static String commitMessage(Component owner, String changes, String suggested) { return null; }

    static Remote connect(Component owner, String current, String name) { return null; }

    static void showText(Component owner, String title, String text) {
    }
}
