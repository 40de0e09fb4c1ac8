package evia.paradigma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.prefs.Preferences;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SettingsTest {
    @BeforeEach
    void freshSettings() throws Exception {
        Settings.prefs = Preferences.userRoot().node("evia/paradigma-test");
        Settings.prefs.clear();
    }

    @Test
    void boardFollowsTheLanguageFamily() {
        Settings.setBoard(Board.ESP32);
        assertEquals(Board.ESP32, Settings.board(Target.Lang.ARDUINO));
        // AVR C cannot run on an ESP32, so the first AVR board stands in; the choice is kept.
        assertEquals(Board.UNO, Settings.board(Target.Lang.AVR));
        assertEquals(Board.PIC32_ESK2, Settings.board(Target.Lang.PIC32));
        assertEquals(Board.NUCLEO_F401, Settings.board(Target.Lang.STM32));
        assertEquals(Board.ARTY_A7, Settings.board(Target.Lang.SYSTEMVERILOG));
        assertNull(Settings.board(Target.Lang.PYTHON));
        assertNull(Settings.board(Target.Lang.ANDROID));
        assertEquals(Board.ESP32, Settings.board());
        Settings.setBoard(Board.MEGA);
        assertEquals(Board.MEGA, Settings.board(Target.Lang.AVR));
    }

    @Test
    void targetTextReadsBack() {
        var t = new Target(Target.Lang.KOTLIN, Target.Flow.JUMPS, Target.Values.FAST);
        assertEquals(t, Target.parse(t.text()));
        Settings.setTarget(t);
        assertEquals(t, Settings.target());
        assertEquals(Target.DEFAULT, Target.parse("COBOL STRUCTURED SAFE"));
    }
}
