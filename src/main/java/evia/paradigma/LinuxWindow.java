/*
 * A single shared window shows the output of Linux image jobs. open creates it on first use,
 * brings it forward and then starts the requested job. Each job works on the image field, which
 * newImage or chooseFolder sets; build and write ask for a folder first when no image is set yet.
 * run starts the commands from LinuxImages on a background thread and streams their output into
 * the pane, then notes the exit code.
 */
package evia.paradigma;

import java.awt.Component;
import java.io.IOException;
import java.nio.file.Path;
import java.util.*;

import javax.swing.*;

/** The Linux images window: the output of the Linux menu's jobs on the current image folder. */
final class LinuxWindow extends JFrame {
    /** What the window does once it is open. */
    enum Then {NOTHING, NEW, BUILD, WRITE, CHECK}

    /**
     * Created on the first open and reused afterwards, so the current image stays set after the
     * window is closed and opened again.
     */
    private static LinuxWindow window;
    /**
     * Null until an image is saved or loaded; build and write call chooseFolder while it is null.
     */
    private LinuxImages.Image image;
    private final TerminalWindow.Pane out = new TerminalWindow.Pane();

    private LinuxWindow() {
        super(Text.t("Linux Images"));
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
        // NOTHING has no case here, so it only shows the window, as openFolder needs before it
        // asks for a folder.
        switch (then) {
            case NEW -> window.newImage();
            case BUILD -> window.build();
            case WRITE -> window.write();
            case CHECK -> window.out.show(LinuxImages.check());
        }
    }

    static void openFolder(Component owner) {
        open(owner, Then.NOTHING);
        window.chooseFolder();
    }

    private void setImage(LinuxImages.Image im) {
        image = im;
        out.note(Text.t("Image %s: %s", im.dir(), im.p()));
    }

    private void newImage() {
        var form = new ArrayList<Object>();
        var fields = new ArrayList<JTextField>();
        // Each SETTINGS row adds its label and a field filled with its default, so v below keeps
        // the order of SETTINGS and v[0] is the name, which also names the folder.
        for (var s : LinuxImages.SETTINGS) {
            fields.add(new JTextField(s[1], 24));
            form.addAll(List.of(Text.t(s[2]) + ":", fields.get(fields.size() - 1)));
        }
        if (!Settings.ask(this, Text.t("New Linux Image"), form.toArray())) return;
        var v = fields.stream().map(f -> f.getText().trim()).toArray(String[]::new);
        try {
            // Outside the projects folder, whose space debootstrap cannot take.
            setImage(LinuxImages.save(Path.of(System.getProperty("user.home"), "linux-images", v[0]), v));
        } catch (IOException e) {
            out.note(e.getMessage());
        }
    }

    /** Asks for an image folder; false when none was opened. */
    private boolean chooseFolder() {
        var fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return false;
        try {
            setImage(LinuxImages.load(fc.getSelectedFile().toPath()));
            return true;
        } catch (IOException e) {
            out.note(Text.t("%s holds no image.properties.", fc.getSelectedFile()));
            return false;
        }
    }

    private void build() {
        // When image is already set the chooser is skipped; otherwise a successful chooseFolder
        // sets image before buildCommand reads it.
        if (image != null || chooseFolder()) run(Text.t("Building %s", image.img()), LinuxImages.buildCommand(image));
    }

    private void write() {
        if (image == null && !chooseFolder()) return;
        var disk = new JComboBox<>(LinuxImages.removableDisks().toArray(new String[0]));
        disk.setEditable(true);
        if (!Settings.ask(this, Text.t("Write Image"), Text.t("Write %s onto:", image.img().getFileName()), disk,
                Text.t("Everything on it will be overwritten."))) return;
        // Read from the editor rather than the selection, so a typed file path works as well as a
        // listed disk.
        var target = String.valueOf(disk.getEditor().getItem()).strip();
        try {
            run(Text.t("Writing %s onto %s", image.img(), target), LinuxImages.writeCommand(image, target));
        } catch (IOException e) {
            out.note(e.getMessage());
        }
    }

    /** Runs a job off the event thread, its output shown as it comes. */
    private void run(String what, List<String> cmd) {
        out.note(what);
        new Thread(() -> {
            try {
                // Standard error is merged into standard output, so the one pump shows both
                // streams in the order they come.
                var p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
                out.pump(p.getInputStream());
                int rc = p.waitFor();
                out.note(rc == 0 ? Text.t("Done.") : Text.t("Failed (exit code %s).", rc));
            } catch (IOException | InterruptedException e) {
                out.note(Text.t("Could not run %s: %s", cmd.get(0), e.getMessage()));
            }
        }).start();
    }
}
