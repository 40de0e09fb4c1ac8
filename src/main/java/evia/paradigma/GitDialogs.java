package evia.paradigma;

import java.awt.Component;
import java.io.IOException;
import java.nio.file.Path;

import javax.swing.*;

/** The dialogs of the Git menu. */
final class GitDialogs {
    record Remote(String url, boolean pushNow) {}

    private GitDialogs() {}

    /** Asks the name and e-mail for commits when git has none and stores them in the repository;
     *  false when the user gives none. */
    static boolean ensureIdentity(Component owner, Path dir) {
        try {
            var name = new JTextField(GitService.git(dir, "config", "--default", "", "user.name").strip());
            var mail = new JTextField(GitService.git(dir, "config", "--default", "", "user.email").strip());
            if (!name.getText().isBlank() && !mail.getText().isBlank()) return true;
            if (!Settings.ask(owner, "Git", Text.t("Name:"), name, Text.t("E-mail:"), mail)
                    || name.getText().isBlank() || mail.getText().isBlank()) return false;
            GitService.git(dir, "config", "user.name", name.getText().strip());
            GitService.git(dir, "config", "user.email", mail.getText().strip());
            return true;
        } catch (IOException e) {
            JOptionPane.showMessageDialog(owner, e.getMessage(), "Git", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /** Shows the changes and asks the commit message; null when cancelled. */
    static String commitMessage(Component owner, String changes, String suggested) {
        var msg = new JTextField(suggested, 40);
        if (!Settings.ask(owner, Text.t("Commit"), Text.t("Changes:"), scroll(changes, 8), Text.t("Message:"), msg)) return null;
        return msg.getText().isBlank() ? suggested : msg.getText().strip();
    }

    /** Asks the remote's address, suggested from the program's name, and whether to push now. */
    static Remote connect(Component owner, String current, String name) {
        var repo = Project.safeName(name);
        var url = new JTextField(current.isEmpty() ? "https://github.com/your-name/" + repo + ".git" : current, 40);
        var push = new JCheckBox(Text.t("Commit and push now"), true);
        if (!Settings.ask(owner, Text.t("Connect to GitHub"),
                Text.t("Make an empty repository named %s on GitHub, then give its address:", repo), url, push)
                || url.getText().isBlank()) return null;
        return new Remote(url.getText().strip(), push.isSelected());
    }

    static void showText(Component owner, String title, String text) {
        JOptionPane.showMessageDialog(owner, scroll(text, 20), title, JOptionPane.PLAIN_MESSAGE);
    }

    private static JScrollPane scroll(String text, int rows) {
        var a = new JTextArea(text, rows, 70);
        a.setEditable(false);
        return new JScrollPane(a);
    }
}
