package evia.paradigma;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** The Linux images window: the current image folder and its settings, the jobs, their output. */
final class LinuxWindow extends JFrame {
    /** What the window does once it is open. */
    enum Then {NOTHING, NEW, BUILD, WRITE, CHECK}

    private static LinuxWindow window;
    private LinuxImages.Image image;
    private final JLabel info = new JLabel();
    private final JTextArea out = new JTextArea();
    private boolean busy;

    private LinuxWindow() {
        super(Text.t("Linux Images"));
        AppIcon.apply(this);
        var bar = new JPanel();
        button(bar, "New...", this::newImage);
        button(bar, "Open Folder...", this::chooseFolder);
        button(bar, "Build", this::build);
        button(bar, "Write...", this::write);
        button(bar, "Check This Computer", this::check);
        var top = new JPanel(new BorderLayout());
        top.add(bar, BorderLayout.NORTH);
        info.setBorder(BorderFactory.createEmptyBorder(0, 10, 8, 10));
        top.add(info);
        out.setEditable(false);
        out.setFont(Fonts.mono(Font.PLAIN, 12));
        add(top, BorderLayout.NORTH);
        add(new JScrollPane(out));
        setSize(900, 600);
        showImage();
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

    private static void button(JPanel bar, String text, Runnable r) {
        var b = new JButton(Text.t(text));
        b.addActionListener(e -> r.run());
        bar.add(b);
    }

    private void append(String s) {
        out.append(s + "\n");
        out.setCaretPosition(out.getDocument().getLength());
    }

    private void showImage() {
        var t = new StringBuilder(image == null ? Text.t("No image folder yet") : image.dir().toString());
        if (image != null) for (var s : LinuxImages.SETTINGS) t.append(s[0].equals("name") ? "<br>" : ", ").append(s[3]).append(": ").append(image.get(s[0]));
        info.setText("<html>" + t);
    }

    private void newImage() {
        var form = new ArrayList<Object>();
        var fields = new ArrayList<JTextField>();
        for (var s : LinuxImages.SETTINGS) {
            form.add(Text.t(s[3]) + ":");
            fields.add(new JTextField(s[1], 24));
            form.add(fields.get(fields.size() - 1));
        }
        var where = new JTextField(Project.defaultParent().resolve("Linux").toString());
        form.add(Text.t("In folder:"));
        form.add(where);
        while (JOptionPane.showConfirmDialog(this, form.toArray(), Text.t("New Linux Image"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            var v = fields.stream().map(f -> f.getText().trim()).toArray(String[]::new);
            try {
                image = LinuxImages.save(Path.of(where.getText().trim(), v[0]), v);
                showImage();
                append(Text.t("Made %s", image.dir()));
                return;
            } catch (IOException e) {
                JOptionPane.showMessageDialog(this, e.getMessage());
            }
        }
    }

    private boolean chooseFolder() {
        var fc = new JFileChooser(image != null ? image.dir().getParent().toFile() : Project.defaultParent().toFile());
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return false;
        try {
            image = LinuxImages.load(fc.getSelectedFile().toPath());
            showImage();
            return true;
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, Text.t("%s holds no image.properties.", fc.getSelectedFile()));
            return false;
        }
    }

    /** Whether no job runs and there is an image: the current one, else one the user opens. */
    private boolean ready() {
        if (busy) append(Text.t(">> A job is still running."));
        return !busy && (image != null || chooseFolder());
    }

    private void check() { append(LinuxImages.check(image == null ? null : image.get("arch"))); }

    private void build() {
        if (ready()) run(Text.t("Building %s", image.img()), LinuxImages.buildCommand(image));
    }

    private void write() {
        if (!ready()) return;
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
        busy = true;
        append(">> " + what);
        new Thread(() -> {
            String end;
            try {
                var p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
                // mke2fs draws its counters with backspaces.
                p.inputReader().lines().map(l -> l.replaceAll("[\\x00-\\x08]", ""))
                        .forEach(l -> SwingUtilities.invokeLater(() -> append(l)));
                int rc = p.waitFor();
                end = rc == 0 ? Text.t("Done.") : Text.t("Failed (exit code %s).", rc);
            } catch (IOException | InterruptedException e) {
                end = Text.t("Could not run %s: %s", cmd.get(0), e.getMessage());
            }
            var msg = ">> " + end;
            SwingUtilities.invokeLater(() -> {
                append(msg);
                busy = false;
            });
        }).start();
    }
}
