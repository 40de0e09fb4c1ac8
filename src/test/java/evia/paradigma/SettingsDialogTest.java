package evia.paradigma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsDialogTest {
    @BeforeEach
    void freshSettings() throws Exception {
        Settings.prefs = Preferences.userRoot().node("evia/paradigma-test");
        Settings.prefs.clear();
    }

    @Test
    void commandPlaceholdersComeFromBoardAndSettings(@TempDir Path tmp) throws Exception {
        Settings.setBoard(Board.MEGA);
        Settings.put("port", "COM7");
        var c = tmp.resolve("my dir/blink.c");
        var d = c.getParent();
        assertEquals(String.format("\"%s\" blink \"%s\" arduino:avr:mega atmega2560 16000000 \"%s/blink.hex\" COM7", c, d, d),
                Toolchains.fill("{file} {name} {dir} {fqbn} {mcu} {clock} {hex} {port}", c, Target.Lang.AVR));
        // A bare ipecmd is the chosen programmer's line, run from where MPLAB X put it.
        var ipe = Files.createDirectories(tmp.resolve("v6.20/mplab_platform/mplab_ipe")).resolve("ipecmd.sh");
        Files.createFile(ipe);
        System.setProperty("evia.mplabx.root", tmp.toString());
        Settings.put("pic32.programmer", "2");
        var pic = Toolchains.fill(Settings.command(Target.Lang.PIC32), tmp.resolve("a.c"), Target.Lang.PIC32);
        System.clearProperty("evia.mplabx.root");
        assertTrue(pic.endsWith("a.elf && " + ipe + " -TPPK4 -P32MX795F512L -M -F" + tmp.resolve("a.hex") + " -OL"), pic);
    }

    @Test
    void devicesMenuChecksOneFamilyAndToolbarFollows() throws Exception {
        Settings.setTarget(Target.DEFAULT.withLang(Target.Lang.AVR));
        Settings.setBoard(Board.UNO);
        SwingUtilities.invokeAndWait(() -> {
            var f = new MainFrame();
            var devices = f.getJMenuBar().getMenu(7);
            devices.setSelected(true);
            var arduino = (JMenu) item(devices, "Arduino Boards");
            assertFalse(item(arduino, "Arduino Uno").isSelected());
            assertTrue(item((JMenu) item(devices, "AVR C (bare metal)"), "Arduino Uno").isSelected());
            item(arduino, "Arduino Nano").doClick();
            var bar = (TargetBar) Arrays.stream(((Container) f.getContentPane().getComponent(0)).getComponents())
                    .filter(x -> x instanceof TargetBar).findFirst().get();
            assertEquals("Arduino", ((JComboBox<?>) bar.getComponent(0)).getSelectedItem());
            assertEquals("Arduino Nano", ((JLabel) bar.getComponent(1)).getText());
            f.dispose();
        });
    }

    private static JMenuItem item(JMenu m, String text) {
        for (var c : m.getMenuComponents()) if (c instanceof JMenuItem i && i.getText().equals(text)) return i;
        return null;
    }
}
