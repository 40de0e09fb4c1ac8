/*
 * Keeps the help menu and its bundled files in step by reading MainFrame's source text and
 * checking that each named topic and each tutorial PDF exists as a resource.
 */
package evia.paradigma;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class HelpTest {
    @Test
    void everyTopicAndTutorialHasItsResource() throws Exception {
        var src = Files.readString(Path.of("src/main/java/evia/paradigma/MainFrame.java"));
        // Each showTopic(this, "name") call in the source needs help/name.html beside HelpWindow.
        var m = Pattern.compile("showTopic\\(this, \"(\\w+)\"\\)").matcher(src);
        int topics = 0;
        for (; m.find(); topics++) assertNotNull(HelpWindow.class.getResource("help/" + m.group(1) + ".html"), m.group(1));
        // Adding or removing a topic call means changing this count of seven.
        assertEquals(7, topics);
        for (var t : HelpWindow.TUTORIALS) {
            try (var in = HelpWindow.class.getResourceAsStream(t[0])) {
                // Each tutorial's first four bytes must be the PDF signature.
                assertEquals("%PDF", new String(in.readNBytes(4)), t[0]);
            }
        }
    }
}
