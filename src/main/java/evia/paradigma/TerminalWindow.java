package evia.paradigma;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.fazecast.jSerialComm.SerialPort;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;

/** A terminal on a serial port or over SSH: what comes in is shown, typed lines are sent. */
final class TerminalWindow extends JFrame {
    /** An open connection. */
    private record Link(InputStream in, OutputStream out, Runnable close) {}

    private static TerminalWindow window;
    private final JComboBox<String> port = new JComboBox<>();
    private final JComboBox<String> speed = new JComboBox<>(new String[]{"9600", "19200", "38400", "57600", "115200"});
    private final JTextField host = new JTextField(10), sshPort = new JTextField("22", 3), user = new JTextField(7);
    private final JPasswordField password = new JPasswordField(7);
    private final JTabbedPane kind = new JTabbedPane();
    private final JTextArea text = new JTextArea();
    private final JButton button = new JButton(Text.t("Connect"));
    private Link link;

    private TerminalWindow() {
        super(Text.t("Terminal"));
        // Editable, so a device jSerialComm does not list (a pseudo-terminal) can be typed in.
        port.setEditable(true);
        port.setPrototypeDisplayValue("/dev/ttyUSB00000");
        speed.setEditable(true);
        if (!Settings.port().isEmpty()) port.setSelectedItem(Settings.port());
        kind.addTab(Text.t("Serial port"), row("Port:", port, "Speed:", speed));
        kind.addTab("SSH", row("Host:", host, "Port:", sshPort, "User:", user, "Password:", password));
        var top = new JPanel(new BorderLayout());
        top.add(kind);
        top.add(row(button), BorderLayout.EAST);
        button.addActionListener(e -> {
            if (link == null) connect();
            else close(link);
        });
        text.setEditable(false);
        text.setFont(Fonts.mono(Font.PLAIN, 13));
        var input = new JTextField();
        input.addActionListener(e -> {
            if (link == null) return;
            try {
                link.out.write((input.getText() + "\n").getBytes(StandardCharsets.UTF_8));
                link.out.flush();
            } catch (IOException ex) {
                show(">> " + ex.getMessage() + "\n");
            }
            input.setText("");
        });
        add(top, BorderLayout.NORTH);
        add(new JScrollPane(text));
        add(input, BorderLayout.SOUTH);
        setSize(800, 520);
    }

    /** Shows the terminal, with the serial ports listed afresh. */
    static void open(Component owner) {
        if (window == null) {
            window = new TerminalWindow();
            window.setLocationRelativeTo(owner);
        }
        var p = window.port;
        var typed = p.getSelectedItem();
        p.setModel(new DefaultComboBoxModel<>(SerialPorts.names().toArray(new String[0])));
        if (typed != null) p.setSelectedItem(typed);
        window.setVisible(true);
        window.toFront();
    }

    private static JPanel row(Object... parts) {
        var p = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (var o : parts) p.add(o instanceof String s ? new JLabel(Text.t(s)) : (Component) o);
        return p;
    }

    /** Opens the connection off the UI thread, then shows what comes in until it ends. */
    private void connect() {
        boolean ssh = kind.getSelectedIndex() == 1;
        var name = String.valueOf(port.getEditor().getItem()).strip();
        var baud = String.valueOf(speed.getEditor().getItem()).strip();
        var h = host.getText().strip();
        var sp = sshPort.getText().strip();
        var u = user.getText().strip();
        var pw = new String(password.getPassword());
        button.setEnabled(false);
        show(Text.t(">> connecting to %s\n", ssh ? h : name));
        new Thread(() -> {
            Link l;
            try {
                l = ssh ? ssh(h, Integer.parseInt(sp), u, pw) : serial(name, Integer.parseInt(baud));
            } catch (Exception e) {
                show(Text.t(">> could not connect: %s\n", e.getMessage()));
                SwingUtilities.invokeLater(() -> button.setEnabled(true));
                return;
            }
            SwingUtilities.invokeLater(() -> {
                link = l;
                button.setText(Text.t("Disconnect"));
                button.setEnabled(true);
            });
            try (var r = new InputStreamReader(l.in, StandardCharsets.UTF_8)) {
                var buf = new char[1024];
                for (int n; (n = r.read(buf)) >= 0; ) show(new String(buf, 0, n));
            } catch (IOException e) {
                show(">> " + e.getMessage() + "\n");
            }
            SwingUtilities.invokeLater(() -> close(l));
        }).start();
    }

    private static Link serial(String name, int baud) throws IOException {
        var p = SerialPort.getCommPort(name);
        p.setComPortParameters(baud, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        p.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0);
        // The code is the system's error number: 2 no such device, 13 no permission.
        if (!p.openPort()) throw new IOException(Text.t("%s cannot be opened (error %s)", name, p.getLastErrorCode()));
        return new Link(p.getInputStream(), p.getOutputStream(), p::closePort);
    }

    private static Link ssh(String host, int port, String user, String password) throws Exception {
        var s = new JSch().getSession(user, host, port);
        s.setPassword(password);
        // This simple terminal keeps no list of known hosts, so it takes the host's key on trust.
        s.setConfig("StrictHostKeyChecking", "no");
        s.connect(10000);
        var c = (ChannelShell) s.openChannel("shell");
        // A dumb terminal, so the shell sends plain text.
        c.setPtyType("dumb");
        var in = c.getInputStream();
        c.connect(10000);
        return new Link(in, c.getOutputStream(), s::disconnect);
    }

    /** Ends the connection, once. */
    private void close(Link l) {
        if (l != link) return;
        link = null;
        l.close.run();
        show(Text.t(">> disconnected\n"));
        button.setText(Text.t("Connect"));
    }

    /** Appends incoming text, without carriage returns and terminal escape codes. */
    private void show(String s) {
        SwingUtilities.invokeLater(() -> {
            text.append(s.replaceAll("\u001b\\[[0-9;?]*[A-Za-z]|\r", ""));
            text.setCaretPosition(text.getDocument().getLength());
        });
    }
}
