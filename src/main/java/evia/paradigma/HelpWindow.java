package evia.paradigma;

import java.awt.Component;
import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** The help topics, the tutorial and the web pages of the Help menu. */
final class HelpWindow {
    /** {resource, title} of each PDF tutorial. */
    static final String[][] TUTORIALS = {{"help/tutorial.pdf", "First steps: chart, Run and code"}};
    private static JFrame frame;
    private static JEditorPane pane;

    private HelpWindow() {}

    /** Shows help/<topic>.html in the one help window. */
    static void showTopic(Component owner, String topic) {
        if (frame == null) {
            pane = new JEditorPane();
            pane.setEditable(false);
            frame = new JFrame(Text.t("%s Help", MainFrame.APP));
            AppIcon.apply(frame);
            frame.add(new JScrollPane(pane));
            frame.setSize(660, 560);
            frame.setLocationRelativeTo(owner);
        }
        try {
            pane.setPage(HelpWindow.class.getResource("help/" + topic + ".html"));
        } catch (Exception e) {
            pane.setText(Text.t("The help page %s is missing.", topic));
        }
        frame.setVisible(true);
        frame.toFront();
    }

    /** Copies the PDF out of the program and opens it in the system's viewer. */
    static void openTutorial(Component owner, String resource) {
        try (var in = HelpWindow.class.getResourceAsStream(resource)) {
            var f = Files.write(Files.createTempFile("evia-tutorial-", ".pdf"), in.readAllBytes()).toFile();
            f.deleteOnExit();
            browse(owner, f.toString());
        } catch (Exception e) {
            JOptionPane.showMessageDialog(owner, Text.t("The tutorial %s is missing.", resource));
        }
    }

    /** Opens a web address or a file with the desktop, else with xdg-open, else shows it to be
     *  copied. Off the event thread, since xdg-open may wait for the viewer to close. */
    static void browse(Component owner, String target) {
        new Thread(() -> {
            int rc = 0;
            try {
                if (target.startsWith("http")) Desktop.getDesktop().browse(new URI(target));
                else Desktop.getDesktop().open(new File(target));
            } catch (Exception noDesktop) {
                try {
                    rc = new ProcessBuilder("xdg-open", target).inheritIO().start().waitFor();
                } catch (Exception noXdgOpen) {
                    rc = -1;
                }
            }
            // xdg-open fails with 1 to 4; other codes come from a viewer that did open it.
            if (rc != 0 && rc < 5) SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(owner,
                    new Object[]{Text.t("Nothing on this computer could open this:"), new JTextField(target)}));
        }).start();
    }
}
