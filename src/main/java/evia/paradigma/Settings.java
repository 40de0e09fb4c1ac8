package evia.paradigma;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/** The user's settings, kept with java.util.Preferences, and the dialog that changes them. */
final class Settings {
    /** The dialog pages: their boards and the languages whose commands they set. */
    enum Page {
        GENERAL("General"), DESKTOP("C, C++ and Python", Target.Lang.C, Target.Lang.CPP98, Target.Lang.PYTHON),
        JVM("Java and Kotlin", Target.Lang.JAVA, Target.Lang.KOTLIN), ANDROID("Android", Target.Lang.ANDROID),
        // Arduino and ESP32 boards share the one Arduino command ({fqbn} tells them apart).
        ARDUINO("Arduino Boards", Board::isArduinoAvr, Target.Lang.ARDUINO), ESP32("ESP32 Boards", Board::isEsp32, Target.Lang.ARDUINO),
        AVR("AVR C (bare metal)", Board::isArduinoAvr, Target.Lang.AVR), PIC32("PIC32", Board::isPic32, Target.Lang.PIC32),
        STM32("STM32", Board::isStm32, Target.Lang.STM32), FPGA("FPGA Boards", Board::isFpga, Target.Lang.SYSTEMVERILOG);

        final String title;
        final Predicate<Board> has;
        final Target.Lang[] langs;

        Page(String title, Target.Lang... langs) { this(title, b -> false, langs); }

        Page(String title, Predicate<Board> has, Target.Lang... langs) {
            this.title = title;
            this.has = has;
            this.langs = langs;
        }
    }

    /** Where the settings are kept; tests point it at a node of their own. */
    static Preferences prefs = Preferences.userRoot().node("evia/paradigma");
    private static final List<Runnable> listeners = new ArrayList<>();

    private Settings() {}

    static void onChange(Runnable r) { listeners.add(r); }

    static String get(String key, String def) { return prefs.get(key, def); }

    /** Stores a value and tells the listeners; a value already stored changes nothing. */
    static void put(String key, String value) {
        if (value.equals(prefs.get(key, null))) return;
        prefs.put(key, value);
        for (var r : List.copyOf(listeners)) r.run();
    }

    static Target target() { return Target.parse(get("target", Target.DEFAULT.text())); }

    static void setTarget(Target t) { put("target", t.text()); }

    static Board board() { return Board.valueOf(get("board", Board.UNO.name())); }

    /** The chosen board when it suits the language, else the language's first board; null for a
     *  language without boards. */
    static Board board(Target.Lang lang) {
        if (board().suits(lang)) return board();
        for (var b : Board.values()) if (b.suits(lang)) return b;
        return null;
    }

    static void setBoard(Board b) { put("board", b.name()); }

    static Theme.Mode themeMode() { return Theme.Mode.valueOf(get("theme", Theme.Mode.LIGHT.name())); }

    static void setThemeMode(Theme.Mode m) { put("theme", m.name()); }

    static String command(Target.Lang lang) { return get("command." + lang.name(), Toolchains.defaultCommand(lang)); }

    static String port() { return get("port", ""); }

    static String wifiName() { return get("wifi.name", ""); }

    static String wifiPassword() { return get("wifi.password", ""); }

    /** The MQTT broker's host name or address. */
    static String broker() { return get("mqtt.broker", ""); }

    /** The chosen PIC32 programmer: an index into IpeInstaller.PRESETS. */
    static int programmer() { return Integer.parseInt(get("pic32.programmer", "0")); }

    static boolean wheelZoom() { return Boolean.parseBoolean(get("wheel.zoom", "true")); }

    static void showDialog(Component owner) { showDialog(owner, Page.GENERAL); }

    /** Shows one page; OK saves what changed. A board chosen here that the language cannot use
     *  switches to the page's language, as the Devices menu does. */
    static void showDialog(Component owner, Page page) {
        var m = new ArrayList<Object>();
        var save = new ArrayList<Runnable>();
        if (page == Page.GENERAL) {
            var theme = new JComboBox<>(new String[]{Text.t("System"), Text.t("Light"), Text.t("Dark")});
            theme.setSelectedIndex(themeMode().ordinal());
            var zoom = new JCheckBox(Text.t("The mouse wheel zooms the chart"), wheelZoom());
            m.addAll(List.of(Text.t("Theme"), theme, zoom));
            save.add(() -> {
                var t = Theme.Mode.values()[theme.getSelectedIndex()];
                if (t != themeMode()) Theme.apply(t);
                put("wheel.zoom", "" + zoom.isSelected());
            });
        }
        var boards = Arrays.stream(Board.values()).filter(page.has).toList();
        if (!boards.isEmpty()) {
            var cur = page.has.test(board()) ? board() : boards.get(0);
            var bc = new JComboBox<>(boards.stream().map(b -> b.display).toArray(String[]::new));
            bc.setSelectedItem(cur.display);
            m.addAll(List.of(Text.t(page == Page.PIC32 ? "Chip" : "Board"), bc));
            save.add(() -> {
                var b = boards.get(bc.getSelectedIndex());
                if (b == cur) return;
                if (!b.suits(target().lang())) setTarget(target().withLang(page.langs[0]));
                setBoard(b);
            });
            if (page == Page.PIC32) {
                var pc = new JComboBox<>(Arrays.stream(IpeInstaller.PRESETS).map(x -> x[0]).toArray(String[]::new));
                pc.setSelectedIndex(programmer());
                m.addAll(List.of(Text.t("Programmer"), pc));
                save.add(() -> put("pic32.programmer", "" + pc.getSelectedIndex()));
            } else {
                text(m, save, Text.t("Serial port"), "port", "", new JTextField());
            }
        }
        for (var lang : page.langs)
            text(m, save, Text.t("%s command", lang.display), "command." + lang.name(), Toolchains.defaultCommand(lang), new JTextField(60));
        if (page == Page.ESP32) {
            text(m, save, Text.t("WiFi name"), "wifi.name", "", new JTextField());
            text(m, save, Text.t("WiFi password"), "wifi.password", "", new JPasswordField());
        }
        if (page == Page.ESP32 || page == Page.PIC32) text(m, save, Text.t("MQTT broker"), "mqtt.broker", "", new JTextField());
        if (page == Page.PIC32) {
            var install = new JButton(Text.t("Install MPLAB IPE..."));
            install.addActionListener(e -> IpeInstaller.install(install));
            m.add(install);
        }
        if (ask(owner, Text.t("Settings: %s", Text.t(page.title)), m.toArray())) save.forEach(Runnable::run);
    }

    /** Adds a labelled text field. Only an edited value is stored, so an untouched default command
     *  (which may follow the board chosen here) stays in force. */
    private static void text(List<Object> m, List<Runnable> save, String label, String key, String def, JTextField f) {
        var shown = get(key, def);
        f.setText(shown);
        f.setCaretPosition(0);
        m.addAll(List.of(label, f));
        save.add(() -> {
            if (!f.getText().equals(shown)) put(key, f.getText().trim());
        });
    }

    /** Shows labels and fields in an OK/Cancel dialog; true on OK. */
    static boolean ask(Component owner, String title, Object... parts) {
        return JOptionPane.showConfirmDialog(owner, parts, title, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION;
    }
}
