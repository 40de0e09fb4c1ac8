package evia.paradigma;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

/** The user's settings, kept with java.util.Preferences, and the dialog that changes them. */
final class Settings {
    /** The dialog pages, one per target family. */
    enum Page {GENERAL, DESKTOP, JVM, ANDROID, ARDUINO, ESP32, AVR, PIC32, STM32, FPGA}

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

    static void setCommand(Target.Lang lang, String cmd) { put("command." + lang.name(), cmd); }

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

    static void showDialog(Component owner, Page page) {
    }
}
