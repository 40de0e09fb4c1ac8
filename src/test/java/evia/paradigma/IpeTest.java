/*
 * Exercises the MPLAB X tool lookup and the installer checks. The ipecmd helper fakes an install
 * tree and points the search root property at it, and @AfterEach removes that property so later
 * tests search normally. The tests check that the newest version is chosen, that only a Linux
 * installer of the expected version is accepted, and that a file is refused on a wrong size or
 * digest.
 */
package evia.paradigma;

import static org.junit.jupiter.api.Assertions.*;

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
        // Without this, the fake root from one test would leak into any later test that searches
        // for tools.
        System.clearProperty("evia.mplabx.root");
    }

    /** A made-up ipecmd of that version in the install folder dir, now the one searched. */
    Path ipecmd(String dir, String version) throws IOException {
        System.setProperty("evia.mplabx.root", root.resolve(dir).toString());
        // The layout is root/dir/version/mplab_platform/mplab_ipe/ipecmd.sh, so each version
        // folder holds its own copy.
        var exe = root.resolve(dir + "/" + version + "/mplab_platform/mplab_ipe/ipecmd.sh");
        Files.createDirectories(exe.getParent());
        return Files.writeString(exe, "#!/bin/sh\n");
    }

    @Test
    void findsTheNewestIpecmdAndPutsItInTheCommand() throws IOException {
        var newest = ipecmd("mplabx", "v6.20");
        // v6.20 must beat v6.5, so versions are compared by number rather than as text, where "5"
        // would sort after "2".
        ipecmd("mplabx", "v6.5");
        assertEquals(newest + " -TPPK4", IpeInstaller.resolve("ipecmd -TPPK4"));
        // Only the exact leading word ipecmd is replaced, and a longer word is left alone.
        assertEquals("ipecmdx -TPPK4", IpeInstaller.resolve("ipecmdx -TPPK4"));
        // A second install under a folder name with a space now becomes the searched root.
        var spaced = ipecmd("Micro chip", "v6.20");
        // A path containing a space must come back quoted so the command still splits correctly.
        assertEquals("\"" + spaced + "\" -OL", IpeInstaller.resolve("ipecmd -OL"));
    }

    @Test
    void acceptsOnlyTheLinuxInstallerOfTheRightVersion() {
        assertTrue(IpeInstaller.isInstaller("MPLABX-v6.20-linux-installer.tar"));
        assertFalse(IpeInstaller.isInstaller("MPLABX-v6.15-linux-installer.tar"));
        assertFalse(IpeInstaller.isInstaller("MPLABX-v6.20-windows-installer.exe"));
    }

    @Test
    void refusesAFileOfTheWrongSizeOrDigest() throws IOException {
        var f = Files.writeString(root.resolve("x.tar"), "abc");
        var sha = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
        // The passing call shows that this size and digest match the three bytes written.
        Xc32Installer.check(f, new Xc32Installer.Package("x.tar", 3, sha));
        assertThrows(IOException.class, () -> Xc32Installer.check(f, new Xc32Installer.Package("x.tar", 4, sha)));
        // Changing either the length or one character of the digest must raise IOException.
        assertThrows(IOException.class, () -> Xc32Installer.check(f, new Xc32Installer.Package("x.tar", 3, sha.replace('b', 'c'))));
    }
}
