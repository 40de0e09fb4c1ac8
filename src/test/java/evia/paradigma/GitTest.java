package evia.paradigma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
        GitService.git(tmp, "init", "--bare", "-b", "main", "remote.git");
        var remote = tmp.resolve("remote.git").toString();
        for (var d : new Path[]{a, b}) {
            GitService.init(d);
            GitService.git(d, "config", "user.name", "T");
            GitService.git(d, "config", "user.email", "t@example.com");
            GitService.setRemote(d, remote);
        }
        assertTrue(GitService.isRepo(a));
        assertEquals("main", GitService.branch(a));
        assertEquals(remote, GitService.remoteUrl(a));
        // Pulling a branch the remote does not have yet fails with git's own words.
        assertTrue(assertThrows(IOException.class, () -> GitService.pull(b)).getMessage().contains("main"));

        Files.writeString(a.resolve("main.evia"), "main\n");
        assertEquals("?? main.evia", GitService.status(a).strip());
        GitService.commitAll(a, "First chart");
        assertEquals("", GitService.status(a));
        GitService.push(a);

        GitService.pull(b);
        assertEquals("main\n", Files.readString(b.resolve("main.evia")));
        assertTrue(GitService.log(b).contains("T  First chart"));
    }

    @Test
    void webUrlOnlyForGitHub() {
        assertEquals("https://github.com/u/r", GitService.webUrl("https://github.com/u/r.git"));
        assertEquals("https://github.com/u/r", GitService.webUrl("git@github.com:u/r.git"));
        assertEquals("https://github.com/u/r", GitService.webUrl("ssh://git@github.com/u/r"));
        assertNull(GitService.webUrl("https://gitlab.com/u/r.git"));
        assertNull(GitService.webUrl("/tmp/remote.git"));
    }
}
