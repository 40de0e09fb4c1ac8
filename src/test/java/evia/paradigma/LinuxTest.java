/*
 * Checks the Linux image helpers on a temp folder. Saved settings must load back equal, and the
 * write command must refuse an image that does not exist, then copy the image file byte for byte
 * once it does.
 */
package evia.paradigma;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinuxTest {
    @TempDir
    Path dir;

    @Test
    void settingsReadBack() throws IOException {
        var im = LinuxImages.save(dir.resolve("pi"), "pi", "armhf", "trixie", "kitchen", "2G");
        // The loaded record must equal the saved one in every field.
        assertEquals(im, LinuxImages.load(dir.resolve("pi")));
    }

    @Test
    void writeRefusesMissingImage() throws Exception {
        var im = LinuxImages.save(dir, "b", "arm64", "bookworm", "b", "1G");
        var card = dir.resolve("card");
        // No image file exists yet, so building the command must throw.
        assertThrows(IOException.class, () -> LinuxImages.writeCommand(im, card.toString()));
        Files.writeString(im.img(), "rootfs");
        // The command is run here as a real process with a plain file standing for the card, and
        // it must exit with 0.
        assertEquals(0, new ProcessBuilder(LinuxImages.writeCommand(im, card.toString())).start().waitFor());
        assertEquals("rootfs", Files.readString(card));
    }
}
