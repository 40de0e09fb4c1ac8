/*
 * Makes the window icons once, as four blank ARGB images of 16 to 64 px, and hands that same list
 * to every window passed to apply. It also shows the About message, built from translated lines,
 * the program name and the running Java version.
 */
package evia.paradigma;

import java.awt.Component;
import java.awt.Image;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

/** The program's icons (blank placeholders of 16, 32, 40 and 64 px) and its About box. */
final class AppIcon {
    private static List<Image> icons;

    private AppIcon() {}

    /**
     * The list is built on the first call and kept in the static field, so later calls return the
     * same list.
     */
    static List<Image> icons() {
        if (icons == null) {
            icons = new ArrayList<>();
            for (int s : new int[]{16, 32, 40, 64}) icons.add(new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB));
        }
        return icons;
    }

    static void apply(Window w) { w.setIconImages(icons()); }

    static void showAbout(Component owner) {
        JOptionPane.showMessageDialog(owner, "<html><b>" + MainFrame.APP + "</b><br><br>"
                + Text.t("Programming with flowcharts: draw the chart, run it step by step,") + "<br>"
                + Text.t("and turn it into code for a computer, a phone, a board or an FPGA.") + "<br><br>"
                + Text.t("Java %s", System.getProperty("java.version")) + "</html>",
                Text.t("About %s", MainFrame.APP), JOptionPane.INFORMATION_MESSAGE);
    }
}
