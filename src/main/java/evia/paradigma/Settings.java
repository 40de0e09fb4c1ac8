package evia.paradigma;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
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

    /** Stores a value and tells the listeners; a value already stored changes nothing. */
    static void put(String key, String value) {
        if (value.equals(prefs.get(key, null))) return;
        prefs.put(key, value);
        changed();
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

    /** Shows one page; OK saves what changed. A board chosen here that the language cannot use
     *  switches to the page's language, as the Devices menu does. */
    static void showDialog(Component owner, Page page) {
        var m = new ArrayList<Object>();  // labels and fields, top to bottom
        var save = new ArrayList<Runnable>();  // in order: the board before the commands that follow it
        if (page == Page.GENERAL) {
            var theme = new JComboBox<>(new String[]{Text.t("System"), Text.t("Light"), Text.t("Dark")});
            theme.setSelectedIndex(themeMode().ordinal());
            var zoom = new JCheckBox(Text.t("The mouse wheel zooms the chart (else it scrolls)"), wheelZoom());
            m.addAll(List.of(Text.t("Theme"), theme, zoom));
            save.add(() -> {
                var t = Theme.Mode.values()[theme.getSelectedIndex()];
                if (t != themeMode()) Theme.apply(t);
                put("wheel.zoom", "" + zoom.isSelected());
            });
        }
        var boards = Arrays.stream(Board.values()).filter(page::has).toArray(Board[]::new);
        var cur = page.has(board()) ? board() : boards.length > 0 ? boards[0] : null;
        var bc = new JComboBox<>(Arrays.stream(boards).map(b -> b.display).toArray(String[]::new));
        if (cur != null) {
            bc.setSelectedItem(cur.display);
            m.addAll(List.of(Text.t(page == Page.PIC32 ? "Chip" : "Board"), bc));
            save.add(() -> {
                var b = boards[bc.getSelectedIndex()];
                if (b == cur) return;
                if (!b.suits(target().lang())) setTarget(target().withLang(page.langs[0]));
                setBoard(b);
            });
            if (page != Page.PIC32) {
                var ports = new JComboBox<>(Arrays.stream(SerialPort.getCommPorts())
                        .map(p -> ExternalEditor.WINDOWS ? p.getSystemPortName() : p.getSystemPortPath())
                        .sorted(SerialPorts::natural).toArray(String[]::new));
                ports.setEditable(true);
                ports.setSelectedItem(port());
                m.addAll(List.of(Text.t("Serial port"), ports));
                save.add(() -> put("port", ports.getEditor().getItem().toString().trim()));
            }
        }
        if (page == Page.PIC32) {
            var pc = new JComboBox<>(Arrays.stream(IpeInstaller.PRESETS).map(x -> x[0]).toArray(String[]::new));
            pc.setSelectedIndex(programmer());
            m.addAll(List.of(Text.t("Programmer"), pc));
            save.add(() -> put("pic32.programmer", "" + pc.getSelectedIndex()));
        }
        for (var lang : page.langs) {
            var f = new JTextField(command(lang), 60);
            f.setCaretPosition(0);
            m.addAll(List.of(Text.t("%s command", lang.display), f));
            save.add(() -> setCommand(lang, f.getText().trim()));
            // An untouched default follows the board chosen here.
            var last = new Board[]{cur};
            bc.addActionListener(e -> {
                var b = boards[bc.getSelectedIndex()];
                if (f.getText().equals(Toolchains.defaultCommand(lang, last[0]))) f.setText(Toolchains.defaultCommand(lang, b));
                last[0] = b;
            });
        }
        if (page.langs.length > 0) m.add(Text.t("In a command: {file} {name} {dir} {fqbn} {mcu} {chip} {clock} {hex} {port}"
                + (page == Page.PIC32 ? "; a bare ipecmd programs with the chosen programmer." : ".")));
        if (page == Page.ESP32) {
            text(m, save, "WiFi name", "wifi.name", new JTextField(wifiName()));
            text(m, save, "WiFi password", "wifi.password", new JPasswordField(wifiPassword()));
        }
        if (page == Page.ESP32 || page == Page.PIC32) text(m, save, "MQTT broker", "mqtt.broker", new JTextField(broker()));
        if (page == Page.PIC32) {
            var install = new JButton(Text.t("Install MPLAB IPE..."));
            install.addActionListener(e -> IpeInstaller.install(install));
            m.add(install);
        }
        if (JOptionPane.showConfirmDialog(owner, m.toArray(), Text.t("Settings: %s", Text.t(page.title)),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
            save.forEach(Runnable::run);
    }

    private static void text(List<Object> m, List<Runnable> save, String label, String key, JTextField f) {
        m.addAll(List.of(Text.t(label), f));
        save.add(() -> put(key, f.getText().trim()));
    }
}
