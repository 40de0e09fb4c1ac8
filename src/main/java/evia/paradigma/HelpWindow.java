package evia.paradigma;

import java.awt.*;
import java.net.URI;
import java.nio.file.Files;

import javax.swing.*;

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
            var f = Files.write(Files.createTempFile("evia-", ".pdf"), in.readAllBytes());
            browse(owner, f.toUri().toString());
        } catch (Exception e) {
            JOptionPane.showMessageDialog(owner, Text.t("The tutorial %s is missing.", resource));
        }
    }

    /** Opens an address with the desktop, else with xdg-open, else says so. Off the event
     *  thread, since xdg-open may wait for the viewer to close. */
    static void browse(Component owner, String address) {
        new Thread(() -> {
            int rc = 0;
            try {
                Desktop.getDesktop().browse(new URI(address));
            } catch (Exception noDesktop) {
                try {
                    rc = new ProcessBuilder("xdg-open", address).inheritIO().start().waitFor();
                } catch (Exception noXdgOpen) {
                    rc = 1;
                }
            }
            if (rc != 0) SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(owner,
                    Text.t("Nothing on this computer could open %s", address)));
        }).start();
    }
}
