/*
 * Finds and installs Microchip's ipecmd command-line programmer. install drives a Swing flow: it
 * offers an ipecmd that find already sees, then loops over an option dialog until the user picks a
 * file whose name passes isInstaller. The file is then checked and run through runInstaller on a
 * SwingWorker, while a modal progress dialog blocks the caller. find searches the version folders
 * under installRoots and then the PATH, and resolve uses find to rewrite a leading ipecmd in a
 * preset command line.
 */
package evia.paradigma;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/** MPLAB X IPE: Microchip's programming software, which ships as a component of MPLAB X. It is
 *  installed from Microchip's v6.20 installer, downloaded by the user in the browser and run with
 *  the IPE component only. The Linux tar is checked by size and SHA-256 before it runs. */
final class IpeInstaller {
    /** The MPLAB X release whose installer is accepted. */
    static final String VERSION = "6.20";
    /**
     * The page opened by the dialog's "Open Microchip's page" option and shown under the dialog
     * text.
     */
    static final String DOWNLOAD_PAGE = "https://www.microchip.com/en-us/tools-resources/archives/mplab-ecosystem";

    private IpeInstaller() {}

    /**
     * Expected file name, size in bytes and SHA-256 hex digest. install passes the chosen file to
     * Xc32Installer.check only when its name equals this file name exactly; a .sh accepted by
     * isInstaller is run without that check.
     */
    static final Xc32Installer.Package LINUX = new Xc32Installer.Package(
            "MPLABX-v6.20-linux-installer.tar",
            936_519_680L,
            "cecefb0acb8a154086630522bf86592e6f0764bb24c66df33fc1e818c5077560");

    static final String LICENSE_PAGE =
            "https://www.microchip.com/en-us/tools-resources/develop/mplab-x-ide";

    /** Programmer presets: {name, `ipecmd` command line with {chip}/{hex} placeholders}. */
    static final String[][] PRESETS = {
        {"Starter kit, on-board programmer (PKOB): PIC32MX Ethernet Starter Kit II",
         "ipecmd -TPPKOB -P{chip} -M -F{hex} -OL"},
        {"PICkit 3",      "ipecmd -TPPK3 -P{chip} -M -F{hex} -OL"},
        {"PICkit 4",      "ipecmd -TPPK4 -P{chip} -M -F{hex} -OL"},
        {"PICkit 5",      "ipecmd -TPPK5 -P{chip} -M -F{hex} -OL"},
        {"MPLAB ICD 4",   "ipecmd -TPICD4 -P{chip} -M -F{hex} -OL"},
        {"MPLAB ICD 5",   "ipecmd -TPICD5 -P{chip} -M -F{hex} -OL"},
        {"MPLAB Snap",    "ipecmd -TPSNAP -P{chip} -M -F{hex} -OL"},
    };

    private static boolean mac() {
        // The empty default makes a missing os.name count as not macOS. Locale.ROOT keeps the
        // lowercasing the same in every default locale.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    }

    /** Where MPLAB X may live: one folder per installed version. The system property
     *  evia.mplabx.root overrides the platform default. */
    static List<Path> installRoots() {
        // The list can be empty on Windows when neither environment variable is set; find then
        // falls back to the PATH.
        var r = new ArrayList<Path>();
        var override = System.getProperty("evia.mplabx.root");
        // A non-blank override replaces all platform defaults rather than adding to them.
        if (override != null && !override.isBlank()) {
            r.add(Path.of(override));
        } else if (ExternalEditor.WINDOWS) {
            for (var env : new String[]{"ProgramFiles", "ProgramFiles(x86)"}) {
                var base = System.getenv(env);
                // An unset variable is skipped, not turned into a relative path.
                if (base != null) r.add(Path.of(base, "Microchip", "MPLABX"));
            }
        } else if (mac()) {
            r.add(Path.of("/Applications/microchip/mplabx"));
        } else {
            r.add(Path.of("/opt/microchip/mplabx"));
        }
        return r;
    }

    /** The newest installed ipecmd (version folders compared naturally), else a plain `ipecmd`
     *  on the PATH, or null. */
    static Path find() {
        // Within one version folder the names are tried in this order, and the first regular file
        // found is taken.
        var names = ExternalEditor.WINDOWS ? new String[]{"ipecmd.exe", "ipecmd.bat"} : new String[]{"ipecmd.sh", "ipecmd"};
        Path best = null;
        for (var root : installRoots()) {
            // A root that does not exist, or is not a folder, is skipped silently.
            if (!Files.isDirectory(root)) continue;
            try (var versions = Files.list(root)) {
                // Every folder in sort order that holds an ipecmd overwrites best, so the last one
                // wins. Because best is not reset between roots, a hit under a later root also
                // replaces one from an earlier root.
                for (var v : versions.sorted(Comparator.comparing(
                        p -> p.getFileName().toString(), SerialPorts::natural)).toList()) {  // later versions win
                    for (var n : names) {
                        var exe = v.resolve("mplab_platform").resolve("mplab_ipe").resolve(n);
                        if (Files.isRegularFile(exe)) {
                            best = exe;
                            // This break leaves only the names loop; the scan goes on to the next
                            // version folder.
                            break;
                        }
                    }
                }
            } catch (IOException ignored) {
            }
        }
        // The PATH fallback returns a bare relative name such as ipecmd.sh, not an absolute path.
        if (best != null) return best;
        for (var n : names)
            if (LinuxImages.onPath(n)) return Path.of(n);
        return null;
    }

    /** Unattended installer options: IPE with the 32-bit devices, everything else off. */
    static List<String> installerOptions(boolean showProgress) {
        // showProgress chooses the installer's minimal UI or no UI at all. Every other component
        // flag is fixed, so IPE and 32-bit device support are the only parts enabled.
        return List.of("--mode", "unattended",
                "--unattendedmodeui", showProgress ? "minimal" : "none",
                "--ide", "0", "--ipe", "1", "--8bitmcu", "0", "--16bitmcu", "0",
                "--32bitmcu", "1", "--othermcu", "0",
                "--collectInfo", "0", "--collectMyMicrochipInfo", "0");
    }

    /** Whether the file name is Microchip's v6.20 installer for this platform. */
    static boolean isInstaller(String name) {
        // The match is case-insensitive, so a lowercase or mixed-case download name is accepted as
        // well.
        var n = name.toLowerCase(Locale.ROOT);
        if (!n.startsWith("mplabx-v6.20-")) return false;
        if (ExternalEditor.WINDOWS) return n.endsWith(".exe");
        if (mac()) return n.endsWith(".dmg");
        // Linux accepts both the shipped tar and the .sh inside it; runInstaller unpacks only the
        // tar form.
        return n.endsWith("-linux-installer.tar") || n.endsWith("-linux-installer.sh");
    }

    /** Installs MPLAB IPE from a downloaded Microchip installer chosen by the user and returns the
     *  ipecmd it left behind, or null. */
    static Path install(Component parent) {
        var title = "MPLAB IPE (ipecmd)";
        // The search runs on the calling thread before any dialog is shown.
        var have = find();
        if (have != null) {
            if (JOptionPane.showConfirmDialog(parent,
                    "<html>" + Text.t("ipecmd is already installed:") + "<br><code>" + have + "</code><br><br>"
                    + Text.t("Install MPLAB IPE again from an installer?") + "</html>",
                    title, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                // Any answer but Yes, including closing the dialog, keeps the existing ipecmd and
                // returns it without installing.
                return have;
            }
        }
        // The installer is downloaded in the browser and then chosen here; its licence is shown
        // by the installer itself.
        var text = "<html><div style='width:500px'><b>"
                + Text.t("MPLAB IPE is Microchip's software, not part of EVIA Paradigma.") + "</b><br><br>"
                + Text.t("It comes with MPLAB X. Microchip lets it be downloaded only from its site, in the browser:")
                + "<br>&nbsp;&nbsp;1. " + Text.t("Open Microchip's page and download MPLAB X v6.20 for this computer (the .tar for Linux, .exe for Windows, .dmg for macOS).")
                + "<br>&nbsp;&nbsp;2. " + Text.t("Choose the downloaded file here. EVIA Paradigma runs Microchip's installer for IPE only, with the 32-bit devices; your system asks for an administrator password.")
                + "<br><br>" + Text.t("IPE is used under Microchip's licence agreement, which its installer shows. By choosing the file you agree to it.")
                + "<br><a href='" + DOWNLOAD_PAGE + "'>" + DOWNLOAD_PAGE + "</a></div></html>";
        // Indexes: 0 opens the file chooser, 1 opens the browser, 2 cancels. The page button
        // (index 1) is the default.
        var options = new Object[]{Text.t("Choose the installer..."), Text.t("Open Microchip's page"), Text.t("Cancel")};
        Path file = null;
        while (file == null) {
            var choice = JOptionPane.showOptionDialog(parent, text, title,
                    JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[1]);
            // After the browser opens, the same dialog is shown again so the user can come back
            // and choose the file.
            if (choice == 1) { Toolchains.browse(DOWNLOAD_PAGE); continue; }
            // Cancel, or closing the dialog (showOptionDialog returns -1), abandons the install
            // with null.
            if (choice != 0) return null;
            // The chooser starts in the user's Downloads folder.
            var fc = new JFileChooser(Path.of(System.getProperty("user.home"), "Downloads").toFile());
            fc.setDialogTitle(Text.t("The MPLAB X installer you downloaded"));
            // Cancelling the chooser returns to the option dialog rather than ending the install.
            if (fc.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) continue;
            var f = fc.getSelectedFile().toPath();
            if (!isInstaller(f.getFileName().toString())) {
                JOptionPane.showMessageDialog(parent, Text.t("%s is not the MPLAB X v6.20 installer for this computer (MPLABX-v6.20-linux-installer.tar, .exe or .dmg).", f.getFileName()),
                        title, JOptionPane.WARNING_MESSAGE);
                continue;
            }
            file = f;
        }
        // An effectively final copy, so the anonymous SwingWorker below can capture it.
        var chosen = file;

        // A null parent gives an ownerless dialog. A Window parent owns it directly, and any other
        // component lends its enclosing window.
        var owner = parent == null ? null : parent instanceof Window w ? w : SwingUtilities.getWindowAncestor(parent);
        // Application modality is what makes setVisible below block until the worker's done()
        // disposes the dialog.
        var d = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
        AppIcon.apply(d);
        var bar = new JProgressBar();
        bar.setIndeterminate(true);
        var p = new JPanel(new BorderLayout(0, 10));
        p.setBorder(BorderFactory.createEmptyBorder(16, 18, 16, 18));
        p.add(new JLabel("<html><b>" + chosen.getFileName() + "</b><br>"
                + Text.t("Microchip's installer is running (IPE only); your system asks for an administrator password. This takes a few minutes.") + "</html>"), BorderLayout.NORTH);
        p.add(bar, BorderLayout.CENTER);
        d.setContentPane(p);
        d.setSize(600, 160);
        d.setLocationRelativeTo(parent);

        // A one-element array lets done() hand the path back to this method, because a captured
        // local must be effectively final.
        Path[] result = {null};
        new SwingWorker<Path, Void>() {
            @Override protected Path doInBackground() throws Exception {
                var fn = chosen.getFileName().toString();
                if (fn.equals(LINUX.file())) Xc32Installer.check(chosen, LINUX);
                runInstaller(chosen);
                var exe = find();
                // An installer that exits normally but leaves no ipecmd where find looks is
                // treated as a failure.
                if (exe == null) throw new IOException("the installer finished, but ipecmd is not in " + installRoots());
                return exe;
            }
            @Override protected void done() {
                // Disposing the dialog ends the modal wait in setVisible once done() returns;
                // result[0] is set inside done() first.
                d.dispose();
                try {
                    result[0] = get();
                    JOptionPane.showMessageDialog(parent, "<html>" + Text.t("MPLAB IPE is installed:") + "<br><code>" + result[0] + "</code></html>",
                            title, JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception e) {
                    // get() wraps a failure from doInBackground in an ExecutionException, so its
                    // cause carries the useful message.
                    var c = e.getCause() == null ? e : e.getCause();
                    // Escaping & and < keeps the message from being read as HTML, and newlines
                    // become line breaks. String.valueOf turns a null message into the text
                    // "null".
                    JOptionPane.showMessageDialog(parent, "<html><div style='width:460px'>" + Text.t("Could not install MPLAB IPE:") + "<br>" + String.valueOf(c.getMessage()).replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>") + "</div></html>",
                            title, JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
        // execute() runs before setVisible, so the worker is already started when the modal loop
        // takes over the calling thread.
        d.setVisible(true);  // blocks until done()
        // Null when installation failed or the worker threw.
        return result[0];
    }

    /** Runs Microchip's installer with the IPE-only options. */
    static void runInstaller(Path installer) throws IOException, InterruptedException {
        if (ExternalEditor.WINDOWS) {
            // Windows and macOS delegate to Xc32Installer with the installer's minimal progress
            // UI.
            Xc32Installer.runWindows(installer, installerOptions(true));
            return;
        }
        if (mac()) {
            Xc32Installer.runMac(installer, installerOptions(true));
            return;
        }
        // Linux: the tar is unpacked for its .sh, which pkexec runs.
        var work = Files.createTempDirectory("evia-mplabx");
        try {
            var sh = installer;
            if (installer.getFileName().toString().endsWith(".tar")) {
                Xc32Installer.run(List.of("tar", "-xf", installer.toString(), "-C", work.toString()), "tar");
                try (var s = Files.list(work)) {
                    // Files.list reads only the top level of the unpacked folder and does not
                    // recurse. If several .sh files are there, the first one in listing order is
                    // used.
                    sh = s.filter(f -> f.getFileName().toString().endsWith(".sh")).findFirst()
                            .orElseThrow(() -> new IOException("no .sh installer in " + installer.getFileName()));
                }
            }
            // pkexec runs the shell script as root and asks for the password through its own
            // prompt, so the installer runs with no UI of its own.
            List<String> cmd = new ArrayList<>(List.of("pkexec", "sh", sh.toString(), "--"));
            cmd.addAll(installerOptions(false));
            try {
                Xc32Installer.run(cmd, "pkexec");
            } catch (IOException e) {
                // The original message is kept, and the equivalent sudo command with the quoted
                // script path is added for the user to run by hand.
                throw new IOException(e.getMessage() + "\n\nWithout a graphical password prompt (pkexec), run Microchip's installer in a terminal instead:\n  sudo sh "
                        + Xc32Installer.shellQuote(sh.toString()) + " -- " + String.join(" ", installerOptions(false)));
            }
        } finally {
            // The unpacked installer is deleted whether or not the install succeeded.
            Packages.deleteTree(work);
        }
    }

    /** Replaces a bare `ipecmd` at the head of a command with the installed ipecmd path, quoted
     *  if it contains spaces; unchanged when none is found. */
    static String resolve(String cmd) {
        // Only an exact "ipecmd", or one followed by a space, is rewritten; "ipecmd.sh -P..."
        // comes back unchanged.
        if (!cmd.equals("ipecmd") && !cmd.startsWith("ipecmd ")) return cmd;
        var exe = find();
        if (exe == null) return cmd;
        var e = exe.toString();
        // Example: "ipecmd -TPPK4 -P{chip}" with ipecmd found at
        // /opt/microchip/mplabx/v6.20/mplab_platform/mplab_ipe/ipecmd.sh becomes that path
        // followed by " -TPPK4 -P{chip}". A path containing spaces is wrapped in double quotes
        // first.
        return (e.contains(" ") ? "\"" + e + "\"" : e) + cmd.substring("ipecmd".length());
    }
}
