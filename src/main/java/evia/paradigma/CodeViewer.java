/*
 * Shows generated code in a window with chosen line ranges highlighted, and builds it. build
 * writes the code, and the extra files its language's syntax map lists, into a working folder,
 * then runs the language's command through sh in that folder. A background thread pumps the
 * process's combined output into the lower area via the Swing event queue, and lines typed in the
 * input field go to the process's standard input. The one running process is kept in proc, and
 * each build and each window closing stop it and its descendants first. show must come before
 * build, since build reads the name and target that show stores.
 */
package evia.paradigma;

import java.awt.*;
import java.awt.event.*;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.swing.*;
import javax.swing.text.*;

/** The code window: the code with chosen lines highlighted, Regenerate, and the build button,
 *  whose command runs with its output and input below. */
final class CodeViewer extends JFrame {
    /**
     * Both areas are read-only and monospaced; code holds the program, and output holds the
     * command's log and the echoed input.
     */
    private final JTextArea code = area(), output = area();
    private final JTextField input = new JTextField();
    private final JButton build = new JButton();
    /**
     * Does nothing until setRegenerator is called.
     */
    private Runnable regenerator = () -> {};
    /**
     * Asked for the folder on each Android build, so the folder is read then, not when it is set.
     */
    private Supplier<Path> androidDir;
    private String name;
    private Target target;
    /**
     * The last build's process, kept after it ends; stop and send check or end it.
     */
    private Process proc;

    CodeViewer() {
        var regen = new JButton(Text.t("Regenerate"));
        regen.addActionListener(e -> regenerator.run());
        build.addActionListener(e -> build());
        input.addActionListener(e -> send());
        var bar = new JToolBar();
        bar.setFloatable(false);
        bar.add(regen);
        bar.add(build);
        var low = new JPanel(new BorderLayout());
        low.add(new JScrollPane(output));
        low.add(input, BorderLayout.SOUTH);
        var split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(code), low);
        // The code pane takes 70% of any added height.
        split.setResizeWeight(0.7);
        add(bar, BorderLayout.NORTH);
        add(split);
        setSize(820, 760);
        // Hiding keeps the window for reuse, and the listener below still stops a running build on
        // close.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) { stop(); }
        });
    }

    private static JTextArea area() {
        var a = new JTextArea();
        a.setEditable(false);
        a.setFont(Fonts.mono(Font.PLAIN, 13));
        return a;
    }

    void setRegenerator(Runnable r) { regenerator = r; }

    void setAndroidDir(Supplier<Path> dir) { androidDir = dir; }

    /** Shows the code with the given line ranges (or null) highlighted. */
    void show(String text, String name, List<int[]> ranges, Target t) {
        // Anything but word characters, dots and dashes becomes an underscore, so "my prog!"
        // becomes "my_prog_" and can serve as a file and folder name.
        this.name = name.replaceAll("[^\\w.-]", "_");
        target = t;
        setTitle(Text.t("%s.%s - %s", this.name, t.lang().tag(), t.describe()));
        build.setText(Text.t(t.lang() == Target.Lang.ANDROID ? "Build and Install on Phone"
                : t.embedded() ? "Build and Upload" : "Build and Run"));
        code.setText(text);
        var h = code.getHighlighter();
        h.removeAllHighlights();
        try {
            for (var r : ranges == null ? List.<int[]>of() : ranges)
                h.addHighlight(code.getLineStartOffset(r[0]), code.getLineEndOffset(r[1] - 1), DefaultHighlighter.DefaultPainter);
            // The caret scrolls the code to the first range.
            code.setCaretPosition(h.getHighlights().length > 0 ? h.getHighlights()[0].getStartOffset() : 0);
        } catch (BadLocationException e) {
            // A range past the end shows nothing.
        }
        setVisible(true);
        toFront();
    }

    /** Writes the code in a folder of its name, as a sketch wants, with an FPGA board's pin
     *  constraints, or in the Android folder's Gradle project, and runs the language's command. */
    private void build() {
        stop();
        output.setText("");
        try {
            // Programs in other languages each get their own folder, tmpdir/evia/LANG/name, which
            // is reused between builds.
            var dir = target.lang() == Target.Lang.ANDROID ? androidDir.get()
                    : Path.of(System.getProperty("java.io.tmpdir"), "evia", target.lang().name(), name);
            var syn = CodeGenerator.syntax(target.lang());
            // A "path" entry places the code file inside the project; without one it is name.tag
            // at the folder's top.
            var file = dir.resolve(syn.getOrDefault("path", name + "." + target.lang().tag()));
            // The manifest asks for the permissions the code uses.
            var uses = Pattern.compile("android\\.permission\\.\\w+").matcher(code.getText()).results()
                    .map(m -> "<uses-permission android:name=\"" + m.group() + "\" />\n").distinct().toList();
            // Each key beginning with "file " names a further file relative to the folder, with
            // {name} and {permissions} filled in.
            for (var e : syn.entrySet())
                if (e.getKey().startsWith("file ")) write(dir.resolve(e.getKey().substring(5)),
                        e.getValue().replace("{name}", name).replace("{permissions}", String.join("", uses)));
            // The code is written after those files, so it replaces any of them with the same
            // path.
            write(file, code.getText());
            var board = Settings.board(target.lang());
            // The constraints file is .ccf for GATEMATE and .xdc for any other board.
            if (target.lang().fpga())
                write(dir.resolve(name + (board == Board.GATEMATE ? ".ccf" : ".xdc")), Verilog.constraints(board));
            var cmd = Toolchains.fill(Settings.command(target.lang()), file, target.lang());
            output.append("$ " + cmd + "\n");
            // sh -c allows shell syntax in the command, and merged stderr lets one reader show
            // both streams in order; p is kept for the thread because proc may change.
            var p = proc = new ProcessBuilder("sh", "-c", cmd)
                    .directory(dir.toFile()).redirectErrorStream(true).start();
            // Reading on its own thread keeps the window responsive and keeps the process from
            // blocking on a full pipe.
            new Thread(() -> pump(p)).start();
        } catch (IOException e) {
            // A failed write or start shows its message, and proc then keeps its previous value.
            output.append(e.getMessage() + "\n");
        }
    }

    private static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /** Shows the output as it comes; a missing tool opens the packages dialog. */
    private void pump(Process p) {
        try (var in = new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)) {
            var buf = new char[4096];
            // The loop ends when read returns -1 at the end of the stream; each chunk is copied
            // into a new String because buf is reused before the event queue appends it.
            for (int n; (n = in.read(buf)) > 0; ) {
                var s = new String(buf, 0, n);
                SwingUtilities.invokeLater(() -> output.append(s));
            }
            int rc = p.waitFor();
            SwingUtilities.invokeLater(() -> {
                output.append(Text.t("\n[exit code %d]\n", rc));
                // Exit code 127 is the shell's "command not found"; any other failure whose log
                // contains "not found" also opens the packages dialog.
                if (rc == 127 || rc != 0 && output.getText().contains("not found")) PackagesDialog.show(this, true);
            });
        } catch (IOException | InterruptedException e) {
            // The program was stopped.
        }
    }

    private void send() {
        // The line is echoed with its newline even when nothing runs, and it reaches the process
        // only while proc is alive.
        var s = input.getText() + "\n";
        input.setText("");
        output.append(s);
        try {
            if (proc != null && proc.isAlive()) {
                proc.getOutputStream().write(s.getBytes(StandardCharsets.UTF_8));
                proc.getOutputStream().flush();
            }
        } catch (IOException e) {
            output.append(e.getMessage() + "\n");
        }
    }

    private void stop() {
        if (proc == null) return;
        // Descendants go first, since ending only the sh would leave the commands it started
        // running.
        proc.descendants().forEach(ProcessHandle::destroy);
        proc.destroy();
    }
}
