package evia.paradigma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IpeTest {
    @TempDir
    Path root;

    @AfterEach
    void unsetRoot() {
        System.clearProperty("evia.mplabx.root");
    }

    private Path ipecmd(String version, String dir) throws IOException {
        var exe = root.resolve(dir).resolve(version).resolve("mplab_platform").resolve("mplab_ipe").resolve("ipecmd.sh");
        Files.createDirectories(exe.getParent());
        return Files.writeString(exe, "#!/bin/sh\n");
    }

    @Test
    void findsTheNewestInstalledIpecmdAndPutsItInTheCommand() throws IOException {
        ipecmd("v6.5", "mplabx");
        var newest = ipecmd("v6.20", "mplabx");
        System.setProperty("evia.mplabx.root", root.resolve("mplabx").toString());
        assertEquals(newest, IpeInstaller.find());
        assertEquals(newest + " -TPPK4 -P32MX795F512L", IpeInstaller.resolve("ipecmd -TPPK4 -P32MX795F512L"));
        assertEquals("ipecmdx -TPPK4", IpeInstaller.resolve("ipecmdx -TPPK4"));

        var spaced = ipecmd("v6.20", "Micro chip");
        System.setProperty("evia.mplabx.root", root.resolve("Micro chip").toString());
        assertEquals("\"" + spaced + "\" -OL", IpeInstaller.resolve("ipecmd -OL"));
    }

    @Test
    void acceptsOnlyTheLinuxInstallerOfTheRightVersion() {
        assertTrue(IpeInstaller.isInstaller("MPLABX-v6.20-linux-installer.tar"));
        assertTrue(IpeInstaller.isInstaller("mplabx-v6.20-linux-installer.sh"));
        assertFalse(IpeInstaller.isInstaller("MPLABX-v6.15-linux-installer.tar"));
        assertFalse(IpeInstaller.isInstaller("MPLABX-v6.20-windows-installer.exe"));
    }

    @Test
    void refusesAFileOfTheWrongSizeOrDigest() throws IOException {
        var f = Files.writeString(root.resolve("x.tar"), "abc");
        var sha = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
        Xc32Installer.check(f, new Xc32Installer.Package("x.tar", 3, sha));
        var size = assertThrows(IOException.class, () -> Xc32Installer.check(f, new Xc32Installer.Package("x.tar", 4, sha)));
        assertTrue(size.getMessage().contains("3 bytes"));
        var digest = assertThrows(IOException.class,
                () -> Xc32Installer.check(f, new Xc32Installer.Package("x.tar", 3, sha.replace('b', 'c'))));
        assertTrue(digest.getMessage().contains("SHA-256"));
    }
}
