package evia.paradigma;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import com.fazecast.jSerialComm.SerialPort;

/** The user's settings, kept with java.util.Preferences, and the dialog that changes them. */
final class Settings {
    /** The dialog pages, one per target family, with the languages whose commands they set. */
    enum Page {
        GENERAL("General"), DESKTOP("C, C++ and Python", Target.Lang.C, Target.Lang.CPP98, Target.Lang.PYTHON),
        JVM("Java and Kotlin", Target.Lang.JAVA, Target.Lang.KOTLIN), ANDROID("Android", Target.Lang.ANDROID),
        // Arduino and ESP32 boards share the one Arduino command ({fqbn} tells them apart).
        ARDUINO("Arduino Boards", Target.Lang.ARDUINO), ESP32("ESP32 Boards", Target.Lang.ARDUINO),
        AVR("AVR C (bare metal)", Target.Lang.AVR), PIC32("PIC32", Target.Lang.PIC32),
        STM32("STM32", Target.Lang.STM32), FPGA("FPGA Boards", Target.Lang.SYSTEMVERILOG);

        final String title;
        final Target.Lang[] langs;

        Page(String title, Target.Lang... langs) {
            this.title = title;
            this.langs = langs;
        }

        /** Whether the page chooses among boards of this kind. */
        boolean has(Board b) {
            return switch (this) {
                case ARDUINO, AVR -> b.isArduinoAvr();
                case ESP32 -> b.isEsp32();
                case PIC32 -> b.isPic32();
                case STM32 -> b.isStm32();
                case FPGA -> b.isFpga();
                default -> false;
            };
        }
    }

    /** Where the settings are kept; tests point it at a node of their own. */
    static Preferences prefs = Preferences.userRoot().node("evia/paradigma");
    private static final List<Runnable> listeners = new ArrayList<>();

    private Settings() {}

    static void onChange(Runnable r) { listeners.add(r); }

    static void changed() {
        for (var r : List.copyOf(listeners)) r.run();
    }

    static String get(String key, String def) { return prefs.get(key, def); }

    /** Stores a value and tells the listeners. */
    static void put(String key, String value) {
        prefs.put(key, value);
        changed();
    }

    /** Stores a value only when it differs from the current one. */
    private static void keep(String key, String value, String now) {
        if (!value.equals(now)) put(key, value);
    }

    static Target target() { return Target.parse(get("target", Target.DEFAULT.text())); }

    static void setTarget(Target t) { put("target", t.text()); }

    /** The one chosen board, whatever the language. */
    static Board board() {
        try {
            return Board.valueOf(get("board", Board.UNO.name()));
        } catch (IllegalArgumentException e) {
            return Board.UNO;
        }
    }

    /** The chosen board when it suits the language, else the language's first board; null for a
     *  language without boards. */
    static Board board(Target.Lang lang) {
        if (board().suits(lang)) return board();
        for (var b : Board.values()) if (b.suits(lang)) return b;
        return null;
    }

    static void setBoard(Board b) { put("board", b.name()); }

    static Theme.Mode themeMode() {
        try {
            return Theme.Mode.valueOf(get("theme", Theme.Mode.LIGHT.name()));
        } catch (IllegalArgumentException e) {
            return Theme.Mode.LIGHT;
        }
    }

    static void setThemeMode(Theme.Mode m) { put("theme", m.name()); }

    /** The build (and run or upload) command of a language, with its placeholders. */
    static String command(Target.Lang lang) { return get("command." + lang.name(), Toolchains.defaultCommand(lang)); }

    /** A command equal to the default is not stored, so the default (which may follow the board)
     *  stays in force. */
    static void setCommand(Target.Lang lang, String cmd) {
        if (cmd.equals(command(lang))) return;
        if (!cmd.equals(Toolchains.defaultCommand(lang))) put("command." + lang.name(), cmd);
        else {
            prefs.remove("command." + lang.name());
            changed();
        }
    }

    /** The serial port boards are uploaded through and talked to. */
    static String port() { return get("port", ""); }

    static String wifiName() { return get("wifi.name", ""); }

    static String wifiPassword() { return get("wifi.password", ""); }

    /** The MQTT broker's host name or address. */
    static String broker() { return get("mqtt.broker", ""); }

    /** The chosen PIC32 programmer: an index into IpeInstaller.PRESETS. */
    static int programmer() { return Integer.parseInt(get("pic32.programmer", "0")); }

    /** Whether the mouse wheel zooms the canvas (else it scrolls). */
    static boolean wheelZoom() { return Boolean.parseBoolean(get("wheel.zoom", "true")); }

    static void showDialog(Component owner) { showDialog(owner, Page.GENERAL); }

    /** Shows one page; OK saves what changed, and the board's family language follows a new board. */
    static void showDialog(Component owner, Page page) {
        var p = new JPanel(new GridBagLayout());
        // Each field adds what saves it, in order: the board before the commands that follow it.
        var save = new ArrayList<Runnable>();
        if (page == Page.GENERAL) {
            var theme = new JComboBox<>(new String[]{Text.t("System"), Text.t("Light"), Text.t("Dark")});
            theme.setSelectedIndex(themeMode().ordinal());
            row(p, "Theme", theme);
            var zoom = new JCheckBox(Text.t("The mouse wheel zooms the chart (else it scrolls)"), wheelZoom());
            row(p, "", zoom);
            save.add(() -> {
                var m = Theme.Mode.values()[theme.getSelectedIndex()];
                if (m != themeMode()) Theme.apply(m);
                keep("wheel.zoom", "" + zoom.isSelected(), "" + wheelZoom());
            });
        }
        var boards = Arrays.stream(Board.values()).filter(page::has).toArray(Board[]::new);
        var cur = page.has(board()) || boards.length == 0 ? board() : boards[0];
        var bc = new JComboBox<>(Arrays.stream(boards).map(b -> b.display).toArray(String[]::new));
        bc.setSelectedItem(cur.display);
        if (boards.length > 0) {
            row(p, page == Page.PIC32 ? "Chip" : "Board", bc);
            save.add(() -> {
                var b = boards[bc.getSelectedIndex()];
                if (b == cur) return;
                if (!b.suits(target().lang())) setTarget(target().withLang(page.langs[0]));
                setBoard(b);
            });
        }
        if (page.langs.length > 0 && page.langs[0].embedded() && page != Page.PIC32) {
            var ports = new JComboBox<>(Arrays.stream(SerialPort.getCommPorts())
                    .map(s -> ExternalEditor.WINDOWS ? s.getSystemPortName() : s.getSystemPortPath())
                    .sorted(SerialPorts::natural).toArray(String[]::new));
            ports.setEditable(true);
            ports.setSelectedItem(port());
            row(p, "Serial port", ports);
            save.add(() -> keep("port", ports.getEditor().getItem().toString().trim(), port()));
        }
        if (page == Page.PIC32) {
            var pc = new JComboBox<>(Arrays.stream(IpeInstaller.PRESETS).map(x -> x[0]).toArray(String[]::new));
            pc.setSelectedIndex(programmer());
            row(p, "Programmer", pc);
            save.add(() -> keep("pic32.programmer", "" + pc.getSelectedIndex(), "" + programmer()));
        }
        for (var lang : page.langs) {
            var f = new JTextField(command(lang), 60);
            row(p, Text.t("%s command", lang.display), f);
            save.add(() -> setCommand(lang, f.getText().trim()));
            // An untouched default follows the board chosen here.
            var last = new Board[]{cur};
            bc.addActionListener(e -> {
                var b = boards[bc.getSelectedIndex()];
                if (f.getText().equals(Toolchains.defaultCommand(lang, last[0]))) f.setText(Toolchains.defaultCommand(lang, b));
                last[0] = b;
            });
        }
        if (page == Page.ESP32) {
            text(p, save, "WiFi name", "wifi.name", new JTextField(wifiName(), 20));
            text(p, save, "WiFi password", "wifi.password", new JPasswordField(wifiPassword(), 20));
        }
        if (page == Page.ESP32 || page == Page.PIC32) text(p, save, "MQTT broker", "mqtt.broker", new JTextField(broker(), 20));
        if (page == Page.PIC32) {
            var install = new JButton(Text.t("Install MPLAB IPE..."));
            install.addActionListener(e -> IpeInstaller.install(p));
            row(p, "", install);
        }
        if (page != Page.GENERAL)
            row(p, "", new JLabel(Text.t("<html>In a command: {file} {name} {dir} {fqbn} {mcu} {chip} {clock} {hex} {port}."
                    + (page == Page.PIC32 ? "<br>A bare ipecmd programs with the chosen programmer." : "") + "</html>")));
        if (JOptionPane.showConfirmDialog(owner, p, Text.t("Settings: %s", Text.t(page.title)),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;
        save.forEach(Runnable::run);
        try {
            prefs.flush();
        } catch (BackingStoreException e) {
            // The values are still in force; Preferences retries on exit.
        }
    }

    private static void row(JPanel p, String label, JComponent field) {
        var c = new GridBagConstraints();
        c.gridy = p.getComponentCount() / 2;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new java.awt.Insets(3, 4, 3, 4);
        p.add(new JLabel(Text.t(label)), c);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        p.add(field, c);
    }

    private static void text(JPanel p, List<Runnable> save, String label, String key, JTextField f) {
        row(p, label, f);
        save.add(() -> keep(key, f.getText().trim(), get(key, "")));
    }
}
