/*
 * Builds the board and Android example charts with the real build commands and fails on a non-zero
 * exit code from the shell. builds points Settings at a cleared test node, writes the generated
 * code as s.<tag> in a new folder, fills the command's placeholders and runs it with sh -c in that
 * folder, putting the stubs folder ahead of the PATH. The board test runs each example for AVR and
 * STM32, then expects a FlowException with an exact message for an MQTT example on AVR.
 */
package evia.paradigma;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

class BoardTest {
    /** Runs cmd (else the language's command up to the upload) on the example's code in a folder
     *  of its name, with the stand-ins first on the PATH. */
    static void builds(String example, String target, String cmd) throws Exception {
        Settings.prefs = Preferences.userRoot().node("evia/paradigma-test");
        Settings.prefs.clear();
        var t = Target.parse(target);
        var file = Files.createDirectories(Files.createTempDirectory("b").resolve("s")).resolve("s." + t.lang().tag());
        Files.writeString(file, CodeGenerator.generate(RunTest.example(example + ".evia"), t));
        // The regex cuts the last " && ..." part, so "a && b && c" becomes "a && b": the AVR
        // command stops before avrdude, the STM32 one before st-flash.
        cmd = cmd != null ? cmd : Toolchains.defaultCommand(t.lang()).replaceAll(" && [^&]*$", "");
        var b = new ProcessBuilder("sh", "-c", Toolchains.fill(cmd, file, t.lang()));
        // The ':' separator assumes a POSIX PATH, matching the sh -c runner.
        b.environment().put("PATH", Path.of("stubs").toAbsolutePath() + ":" + System.getenv("PATH"));
        var p = b.directory(file.getParent().toFile()).redirectErrorStream(true).start();
        var out = example + ": " + new String(p.getInputStream().readAllBytes());
        // The message carries the example name and the command's combined output, so a failed
        // build shows why.
        assertEquals(0, p.waitFor(), out);
    }

    @Test
    void boardExamplesBuild() throws Exception {
        for (var ex : "blink button fade analog_meter led_class uart_echo spi_loopback i2c_memory".split(" "))
            for (var lang : "AVR STM32".split(" ")) builds("boards/" + ex, lang + " STRUCTURED FAST", null);
        builds("boards/i2c_memory", "ARDUINO JUMPS FAST", null);
        // The error comes from CodeGenerator.generate, before any command runs.
        var e = assertThrows(FlowException.class, () -> builds("boards/mqtt_sensor", "AVR JUMPS FAST", null));
        assertEquals("mqttPublish is not available in AVR C on Arduino Uno.", e.getMessage());
    }

    @Test
    void androidExamplesCompile() throws Exception {
        // Keeps only the class path entry containing android-all; if none matches, replaceAll
        // leaves the whole class path unchanged.
        var jar = System.getProperty("java.class.path").replaceAll(".*?([^:]*android-all[^:]*).*", "$1");
        for (var ex : "hello gps motion".split(" "))
            builds("android/" + ex, "ANDROID STRUCTURED SAFE", "kotlinc -nowarn -Xskip-metadata-version-check -cp " + jar + " {file} -d o");
    }
}
