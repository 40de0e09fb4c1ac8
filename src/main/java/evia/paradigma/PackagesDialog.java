/*
 * Builds a dialog listing the external tools named by the configured build commands and whether
 * each can be found. show gathers tool names from every language's command setting, finds each one
 * (ipecmd through IpeInstaller, the rest on the path) and adds one row per tool. version runs a
 * found tool with its version option and keeps one line of the output. page maps a tool name to
 * its download page, or to null, and a null leaves that row without a download button.
 */
package evia.paradigma;

import java.awt.*;
import java.io.IOException;
import java.nio.file.Path;
import java.util.*;

import javax.swing.*;

/** The external tools the build commands use: found or not, version, download page. */
final class PackagesDialog {
    private PackagesDialog() {}

    private static String page(String tool) {
        return switch (tool) {
            case "gcc", "g++" -> "https://gcc.gnu.org/install/binaries.html";
            case "python3" -> "https://www.python.org/downloads/";
            case "java" -> "https://adoptium.net/";
            case "kotlinc" -> "https://kotlinlang.org/docs/command-line.html";
            case "gradle" -> "https://gradle.org/install/";
            case "adb" -> "https://developer.android.com/tools/releases/platform-tools";
            case "arduino-cli" -> "https://arduino.github.io/arduino-cli/latest/installation/";
            case "avr-gcc", "avr-objcopy" -> "https://www.microchip.com/en-us/tools-resources/develop/microchip-studio/gcc-compilers";
            case "avrdude" -> "https://github.com/avrdudes/avrdude/releases";
            case "xc32-gcc", "xc32-bin2hex" -> "https://www.microchip.com/en-us/tools-resources/develop/mplab-xc-compilers";
            case "ipecmd" -> IpeInstaller.DOWNLOAD_PAGE;
            case "arm-none-eabi-gcc", "arm-none-eabi-objcopy" -> "https://developer.arm.com/downloads/-/arm-gnu-toolchain-downloads";
            case "st-flash" -> "https://github.com/stlink-org/stlink/releases";
            case "vivado" -> "https://www.xilinx.com/support/download.html";
            case "yosys", "p_r" -> "https://colognechip.com/programmable-logic/gatemate/";
            case "openFPGALoader" -> "https://github.com/trabucayre/openFPGALoader/releases";
            default -> null;
        };
    }

    /** Lists the tools: the first word of each &&-part of every language's command, and ipecmd
     *  (only the missing ones if asked). */
    static void show(Component owner, boolean onlyMissing) {
        // A tool named by several commands, or by several &&-parts of one command, appears once,
        // in the order it was first met.
        var tools = new LinkedHashSet<String>();
        for (var l : Target.Lang.values())
            for (var part : Settings.command(l).split("&&")) tools.add(part.trim().split("\\s+")[0]);
        // ipecmd is listed even when no command names it; the set keeps a single entry if one
        // does.
        tools.add("ipecmd");
        var p = new JPanel(new GridBagLayout());
        var c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(3, 6, 3, 6);
        for (var tool : tools) {
            // ./{name} runs the built program, not a tool.
            if (tool.isEmpty() || tool.contains("{")) continue;
            // A tool found on the path keeps its bare name as the path, so the process started in
            // version resolves it through the path again; null marks a missing tool.
            var exe = tool.equals("ipecmd") ? IpeInstaller.find() : LinuxImages.onPath(tool) ? Path.of(tool) : null;
            if (onlyMissing && exe != null) continue;
            // gridy starts at RELATIVE, which is -1, so the first tool's row is 0; the labels and
            // buttons of one tool share the row and, with gridx left relative, line up from left
            // to right.
            c.gridy++;
            p.add(new JLabel(tool), c);
            p.add(new JLabel(exe == null ? Text.t("not found")
                    : Text.t("found") + "  " + version(exe, tool.equals("kotlinc") ? "-version" : "--version")), c);
            var url = page(tool);
            if (url != null) p.add(button("Download page", () -> Toolchains.browse(url)), c);
            if (tool.equals("ipecmd")) p.add(button("Install...", () -> IpeInstaller.install(p)), c);
        }
        JOptionPane.showMessageDialog(owner, p, Text.t("Packages and Updates"), JOptionPane.PLAIN_MESSAGE);
    }

    /** The first line with a version number that the tool prints, even when it fails on the option. */
    private static String version(Path exe, String option) {
        String out;
        try {
            // When the tool cannot be run, the exception's message is searched instead, so the
            // cell may still show text.
            out = Xc32Installer.run(new ProcessBuilder(exe.toString(), option), exe.toString());
        } catch (IOException e) {
            out = e.getMessage();
        }
        // A line is kept when it holds a digit, a dot and a digit in a row: "gcc 13.2.0" matches,
        // while "version 3" does not. With no such line the result is an empty string.
        return Arrays.stream(out.split("\n")).filter(l -> l.matches(".*\\d\\.\\d.*")).findFirst().orElse("");
    }

    private static JButton button(String text, Runnable r) {
        var b = new JButton(Text.t(text));
        b.addActionListener(e -> r.run());
        return b;
    }
}
