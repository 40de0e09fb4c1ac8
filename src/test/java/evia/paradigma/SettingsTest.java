/*
 * Checks how stored settings turn into boards, targets, tool commands and the Devices menu. Each
 * test starts on a cleared test preferences node. The menu test builds a real MainFrame on the
 * Swing event thread.
 */
package evia.paradigma;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.prefs.Preferences;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {
    @BeforeEach
    void freshSettings() throws Exception {
        Settings.prefs = Preferences.userRoot().node("evia/paradigma-test");
        Settings.prefs.clear();
    }

    @Test
    void boardFollowsTheLanguageFamily() {
        Settings.setBoard(Board.ESP32);
        // The chosen ESP32 holds for the Arduino language, while the other families below get a
        // board of their own kind.
        assertEquals(Board.ESP32, Settings.board(Target.Lang.ARDUINO));
        // AVR C cannot run on an ESP32, so the first AVR board stands in.
        assertEquals(Board.UNO, Settings.board(Target.Lang.AVR));
        assertEquals(Board.PIC32_ESK2, Settings.board(Target.Lang.PIC32));
        assertEquals(Board.NUCLEO_F401, Settings.board(Target.Lang.STM32));
        assertEquals(Board.ARTY_A7, Settings.board(Target.Lang.SYSTEMVERILOG));
        // Python runs on no board, so the result is null.
        assertNull(Settings.board(Target.Lang.PYTHON));
    }

    @Test
    void targetTextReadsBack() {
        var t = new Target(Target.Lang.KOTLIN, Target.Flow.JUMPS, Target.Values.FAST);
        Settings.setTarget(t);
        assertEquals(t, Settings.target());
        // An unknown language in the text makes parse return the default target.
        assertEquals(Target.DEFAULT, Target.parse("COBOL STRUCTURED SAFE"));
    }

    @Test
    void commandPlaceholdersComeFromBoardAndSettings(@TempDir Path tmp) {
        Settings.setBoard(Board.MEGA);
        Settings.put("port", "COM7");
        var c = tmp.resolve("my dir/blink.c");
        var d = c.getParent();
        // The file and dir values are quoted because the path contains "my dir". name is the file
        // name without .c, hex is dir/name.hex, the fqbn, mcu and clock come from the Mega, and
        // the port comes from settings.
        assertEquals(String.format("\"%s\" blink \"%s\" arduino:avr:mega atmega2560 16000000 \"%s/blink.hex\" COM7", c, d, d),
                Toolchains.fill("{file} {name} {dir} {fqbn} {mcu} {clock} {hex} {port}", c, Target.Lang.AVR));
    }

    @Test
    void devicesMenuChecksOneFamily() throws Exception {
        Settings.setTarget(Target.DEFAULT.withLang(Target.Lang.AVR));
        Settings.setBoard(Board.UNO);
        // The frame is built and queried on the event thread, and disposed there too.
        SwingUtilities.invokeAndWait(() -> {
            var f = new MainFrame();
            // The Devices menu is found by its position, so reordering the menu bar breaks this
            // test.
            var devices = f.getJMenuBar().getMenu(7);
            devices.setSelected(true);
            assertFalse(item((JMenu) item(devices, "Arduino Boards"), "Arduino Uno").isSelected());
            // The Uno appears under both families, but only the AVR C entry is checked, because
            // the target language is AVR.
            assertTrue(item((JMenu) item(devices, "AVR C (bare metal)"), "Arduino Uno").isSelected());
            f.dispose();
        });
    }

    private static JMenuItem item(JMenu m, String text) {
        // A missing item gives null, which the cast and call in the test then turn into a failure.
        for (var c : m.getMenuComponents()) if (c instanceof JMenuItem i && i.getText().equals(text)) return i;
        return null;
    }
}
