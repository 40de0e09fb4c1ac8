package evia.paradigma;

import java.awt.Component;
import java.awt.Font;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** The Linux images window: the output of the Linux menu's jobs on the current image folder. */
final class LinuxWindow extends JFrame {
    /** What the window does once it is open. */
    enum Then {NOTHING, NEW, BUILD, WRITE, CHECK}

    private static LinuxWindow window;
    private LinuxImages.Image image;
    private final JTextArea out = new JTextArea();

    private LinuxWindow() {
        super(Text.t("Linux Images"));
        AppIcon.apply(this);
        out.setEditable(false);
        out.setFont(Fonts.mono(Font.PLAIN, 12));
        append(Text.t("The jobs of the Linux menu show their output here."));
        add(new JScrollPane(out));
        setSize(900, 600);
    }

    static void open(Component owner, Then then) {
        if (window == null) {
            window = new LinuxWindow();
            window.setLocationRelativeTo(owner);
        }
        window.setVisible(true);
        window.toFront();
        switch (then) {
            case NEW -> window.newImage();
            case BUILD -> window.build();
            case WRITE -> window.write();
            case CHECK -> window.check();
            default -> { }
        }
    }

    static void openFolder(Component owner) {
        open(owner, Then.NOTHING);
        window.chooseFolder();
    }

    private void append(String s) {
        out.append(s + "\n");
        out.setCaretPosition(out.getDocument().getLength());
    }

    private void setImage(LinuxImages.Image im) {
        image = im;
        append(Text.t(">> Image %s: %s", im.dir(), im.p()));
    }

    private void newImage() {
        var form = new ArrayList<Object>();
        var fields = new ArrayList<JTextField>();
        for (var s : LinuxImages.SETTINGS) {
            fields.add(new JTextField(s[1], 24));
            form.addAll(List.of(Text.t(s[3]) + ":", fields.get(fields.size() - 1)));
        }
        var where = new JTextField(Project.defaultParent().resolve("Linux").toString());
        form.addAll(List.of(Text.t("In folder:"), where));
        // Asked again until the settings are valid or the user cancels.
        while (Settings.ask(this, Text.t("New Linux Image"), form.toArray())) {
            var v = fields.stream().map(f -> f.getText().trim()).toArray(String[]::new);
            try {
                setImage(LinuxImages.save(Path.of(where.getText().trim(), v[0]), v));
                return;
            } catch (IOException e) {
                JOptionPane.showMessageDialog(this, e.getMessage());
            }
        }
    }

    /** Lets the user open an image folder; false when none was opened. */
    private boolean chooseFolder() {
        var fc = new JFileChooser(image != null ? image.dir().getParent().toFile() : Project.defaultParent().toFile());
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return false;
        try {
            setImage(LinuxImages.load(fc.getSelectedFile().toPath()));
            return true;
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, Text.t("%s holds no image.properties.", fc.getSelectedFile()));
            return false;
        }
    }

    private void check() { append(LinuxImages.check(image == null ? null : image.get("arch"))); }

    private void build() {
        if (image != null || chooseFolder()) run(Text.t("Building %s", image.img()), LinuxImages.buildCommand(image));
    }

    private void write() {
        if (image == null && !chooseFolder()) return;
        var choices = LinuxImages.removableDisks();
        var file = Text.t("Choose a file...");
        choices.add(file);
        var pick = (String) JOptionPane.showInputDialog(this, Text.t("Write %s onto:", image.img().getFileName()),
                Text.t("Write Image"), JOptionPane.QUESTION_MESSAGE, null, choices.toArray(), choices.get(0));
        if (pick == null) return;
        var target = pick.split(" ")[0];
        if (pick.equals(file)) {
            var fc = new JFileChooser(image.dir().toFile());
            if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
            target = fc.getSelectedFile().getPath();
        }
        try {
            var cmd = LinuxImages.writeCommand(image, target);
            if (JOptionPane.showConfirmDialog(this, Text.t("Everything on %s will be overwritten. Write it?", target),
                    Text.t("Write Image"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION)
                run(Text.t("Writing %s onto %s", image.img(), target), cmd);
        } catch (IOException e) {
            append(">> " + e.getMessage());
        }
    }

    /** Runs a job off the event thread, its output shown line by line as it comes. */
    private void run(String what, List<String> cmd) {
        append(">> " + what);
        new Thread(() -> {
            String end;
            try {
                var p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
                // mke2fs draws its counters with backspaces.
                p.inputReader().lines().map(l -> l.replaceAll("[\\x00-\\x08]", ""))
                        .forEach(l -> SwingUtilities.invokeLater(() -> append(l)));
                int rc = p.onExit().join().exitValue();
                end = rc == 0 ? Text.t("Done.") : Text.t("Failed (exit code %s).", rc);
            } catch (IOException e) {
                end = Text.t("Could not run %s: %s", cmd.get(0), e.getMessage());
            }
            var msg = ">> " + end;
            SwingUtilities.invokeLater(() -> append(msg));
        }).start();
    }
}
