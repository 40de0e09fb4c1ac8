/*
 * Checks GitService against real git by cloning nothing: two working folders each get their own
 * init, identity and remote, all pointing at one bare repository in the temp folder. A commit
 * pushed from the first folder must arrive in the second by pull, and webUrl must map only GitHub
 * remotes to a browser link.
 */
package evia.paradigma;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GitTest {
    @Test
    void commitPushAndPullThroughABareRepository(@TempDir Path tmp) throws IOException {
        var a = Files.createDirectory(tmp.resolve("a"));
        var b = Files.createDirectory(tmp.resolve("b"));
        // The bare repository starts on branch main, so push and pull in both folders work against
        // that branch name.
        GitService.git(tmp, "init", "--bare", "-b", "main", "remote.git");
        for (var d : new Path[]{a, b}) {
            GitService.init(d);
            // Each folder sets its own user name and email so that commitAll can record an author.
            GitService.git(d, "config", "user.name", "T");
            GitService.git(d, "config", "user.email", "t@example.com");
            GitService.setRemote(d, tmp.resolve("remote.git").toString());
        }
        // Pulling a branch the remote does not have yet fails with git's own words.
        assertTrue(assertThrows(IOException.class, () -> GitService.pull(b)).getMessage().contains("main"));
        Files.writeString(a.resolve("main.evia"), "main\n");
        GitService.commitAll(a, "First chart");
        GitService.push(a);
        // This pull must bring the file and the commit message pushed from folder a.
        GitService.pull(b);
        assertEquals("main\n", Files.readString(b.resolve("main.evia")));
        assertTrue(GitService.log(b).contains("First chart"));
    }

    @Test
    void webUrlOnlyForGitHub() {
        assertEquals("https://github.com/u/r", GitService.webUrl("https://github.com/u/r.git"));
        // Both the HTTPS and the SSH form reduce to the same page address without the .git suffix.
        assertEquals("https://github.com/u/r", GitService.webUrl("git@github.com:u/r.git"));
        assertNull(GitService.webUrl("https://gitlab.com/u/r.git"));
    }
}
