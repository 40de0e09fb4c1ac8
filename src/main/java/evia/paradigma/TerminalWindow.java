/*
 * Opens a single shared terminal window that talks to either a serial port or an SSH shell.
 * connect reads the selected tab to choose serial or ssh, stores the resulting Link, and starts a
 * thread that pumps the incoming stream into the Pane. When that stream ends or fails, the thread
 * hands close to the event thread. close acts only on the current link, so the Disconnect button
 * and the reader thread can both call it without closing anything twice.
 */
package evia.paradigma;

import java.awt.*;
import java.io.*;
import java.nio.charset.StandardCharsets;

import javax.swing.*;

import com.fazecast.jSerialComm.SerialPort;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;

/** A terminal on a serial port or over SSH: what comes in is shown, typed lines are sent. */
final class TerminalWindow extends JFrame {
    /**
     * Holds the two streams and a close action, so serial and SSH connections are read, written
     * and ended the same way.
     */
    private record Link(InputStream in, OutputStream out, Runnable close) {}

    /** Output that any thread may add to, without terminal escape codes, carriage returns and
     *  backspaces (mke2fs draws its counters with them). */
    static final class Pane extends JTextArea {
        Pane() {
            setEditable(false);
            setFont(Fonts.mono(Font.PLAIN, 13));
        }

        /** On the event thread, so the caret at the end follows the text. */
        void show(String s) {
            SwingUtilities.invokeLater(() -> append(s.replaceAll("\u001b\\[[0-9;?]*[A-Za-z]|[\\x00-\\x08\r]", "")));
        }

        void note(String s) { show(">> " + s + "\n"); }

        void pump(InputStream in) throws IOException {
            try (var r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                var buf = new char[1024];
                // Each chunk is shown as soon as it arrives; read returns -1 only at end of
                // stream.
                for (int n; (n = r.read(buf)) >= 0; ) show(new String(buf, 0, n));
            }
        }
    }

    /**
     * A JFrame's default close operation only hides it, so a connection stays open while the
     * window is hidden, and open shows the same window again.
     */
    private static TerminalWindow window;
    /**
     * The port list is read once, when the window is built.
     */
    private final JComboBox<String> port = new JComboBox<>(SerialPorts.names().toArray(new String[0]));
    private final JComboBox<Integer> speed = new JComboBox<>(new Integer[]{9600, 19200, 38400, 57600, 115200});
    private final JTextField host = new JTextField(10), sshPort = new JTextField("22", 3), user = new JTextField(7);
    private final JPasswordField password = new JPasswordField(7);
    private final JTabbedPane kind = new JTabbedPane();
    private final Pane text = new Pane();
    private final JButton button = new JButton(Text.t("Connect"));
    private Link link;

    private TerminalWindow() {
        super(Text.t("Terminal"));
        // Editable, for devices jSerialComm does not list (pseudo-terminals).
        port.setEditable(true);
        // Fixes the box's width whatever names are listed or typed.
        port.setPrototypeDisplayValue("/dev/ttyUSB00000");
        kind.addTab(Text.t("Serial port"), row("Port:", port, "Speed:", speed));
        kind.addTab("SSH", row("Host:", host, "Port:", sshPort, "User:", user, "Password:", password));
        var top = new JPanel(new BorderLayout());
        top.add(kind);
        top.add(row(button), BorderLayout.EAST);
        button.addActionListener(e -> {
            if (link == null) connect();
            else close(link);
        });
        var input = new JTextField();
        input.addActionListener(e -> {
            if (link == null) return;
            // println flushes (the SSH channel buffers).
            new PrintStream(link.out, true, StandardCharsets.UTF_8).println(input.getText());
            input.setText("");
        });
        add(top, BorderLayout.NORTH);
        add(new JScrollPane(text));
        add(input, BorderLayout.SOUTH);
        setSize(800, 520);
    }

    static void open(Component owner) {
        if (window == null) {
            window = new TerminalWindow();
            window.setLocationRelativeTo(owner);
        }
        window.setVisible(true);
        window.toFront();
    }

    private static JPanel row(Object... parts) {
        var p = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (var o : parts) p.add(o instanceof String s ? new JLabel(Text.t(s)) : (Component) o);
        return p;
    }

    private void connect() {
        try {
            // Index 1 is the SSH tab, the second one added.
            link = kind.getSelectedIndex() == 1 ? ssh() : serial();
        } catch (Exception e) {
            text.note(Text.t("could not connect: %s", e.getMessage()));
            return;
        }
        button.setText(Text.t("Disconnect"));
        // The thread keeps its own link, so when it ends it closes only that connection and never
        // a newer one.
        var l = link;
        new Thread(() -> {
            try {
                text.pump(l.in);
            } catch (IOException e) {
                text.note(e.getMessage());
            }
            // After a manual disconnect the link has already been cleared, so this call finds a
            // different link and does nothing.
            SwingUtilities.invokeLater(() -> close(l));
        }).start();
    }

    private Link serial() throws IOException {
        var name = String.valueOf(port.getEditor().getItem()).strip();
        var p = SerialPort.getCommPort(name);
        p.setComPortParameters((int) speed.getSelectedItem(), 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        // A read timeout of 0 in semi-blocking mode makes each read wait for at least one byte
        // with no time limit.
        p.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0);
        if (!p.openPort()) throw new IOException(Text.t("%s cannot be opened (error %s)", name, p.getLastErrorCode()));
        return new Link(p.getInputStream(), p.getOutputStream(), p::closePort);
    }

    private Link ssh() throws Exception {
        // A port that is not a number throws here; connect catches it and prints the message.
        var s = new JSch().getSession(user.getText().strip(), host.getText().strip(), Integer.parseInt(sshPort.getText().strip()));
        s.setPassword(new String(password.getPassword()));
        // No list of known hosts is kept, so the host's key is taken on trust.
        s.setConfig("StrictHostKeyChecking", "no");
        // The session and the channel each wait up to 10000 ms to connect.
        s.connect(10000);
        var c = (ChannelShell) s.openChannel("shell");
        // The stream is taken before the channel connects, so the shell's first output is not
        // lost.
        var in = c.getInputStream();
        c.connect(10000);
        // Disconnecting the session also ends its shell channel.
        return new Link(in, c.getOutputStream(), s::disconnect);
    }

    /** Ends the connection, once. */
    private void close(Link l) {
        // A link that is no longer current has already been closed.
        if (l != link) return;
        link = null;
        l.close.run();
        text.note(Text.t("disconnected"));
        button.setText(Text.t("Connect"));
    }
}
