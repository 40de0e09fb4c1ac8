/*
 * The main application window for a visual flow-chart programming tool. It builds the menu bar,
 * toolbar, block palette, zoomable canvas and output console around one shared Library, and sends
 * each user command to the interpreter, the code generator, program and module file I/O, project
 * handling or Git helpers. Much of the behaviour hangs on shared fields: `worker` is non-null
 * while a program runs, and many commands return early in that state. `currentFile` and `project`
 * decide where Save writes, how generated code is named and which folder Git uses. `savedSnapshot`
 * is compared with a fresh snapshot to detect unsaved changes, and `gitBusy` lets only one
 * background Git task run at a time. Every way of replacing the program passes through
 * confirmDiscard first and then resetTo, which closes class editors, records the clean snapshot
 * and updates the title.
 */
package evia.paradigma;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The window owns the model, all menus and all long-running work. The constructor wires library
 * callbacks to it, so other components reach the editors and the source view only through the
 * library.
 */
final class MainFrame extends JFrame {

    /**
     * Window title and dialog caption; updateTitle appends the project or file name, and
     * openExample appends the example name.
     */
    static final String APP = "EVIA Paradigma";

    /**
     * The platform's menu shortcut modifier, as reported by the AWT toolkit. Every Ctrl-style
     * accelerator below is built with it, so the same shortcuts follow the platform's convention.
     */
    private final int MENU = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

    /**
     * Each row is {resource path under examples/, menu label}. These open with no board family, so
     * openExample changes the target language only for the path prefixes it checks.
     */
    static final String[][] EXAMPLES = {
            {"tutorial.evia", "Tutorial: a loop and a Counter class"},
            {"classes.evia", "Classes, objects and a module"},
            {"counters.evia", "Counters (objects keep their fields)"},
            {"loops.evia", "Loops: for, while, do-while"},
            {"factorial.evia", "Factorial (input)"},
            {"expressions.evia", "Expressions"},
            {"example.evia", "Even/odd and average"},
    };

    /**
     * Board examples appear once under each board family that exampleFits accepts. Each menu item
     * remembers its family, so opening it can switch the language and board.
     */
    static final String[][] BOARD_EXAMPLES = {
            {"boards/blink.evia", "Blink the built-in LED"},
            {"boards/button.evia", "Button: read a pin, light the LED"},
            {"boards/fade.evia", "Fade an LED with PWM"},
            {"boards/analog_meter.evia", "Analog meter (A0)"},
            {"boards/led_class.evia", "Led class: an object with a pin"},
            {"boards/uart_echo.evia", "UART: send a byte, read it back"},
            {"boards/spi_loopback.evia", "SPI: transfer a byte"},
            {"boards/i2c_memory.evia", "I2C: write and read a device register"},
            {"boards/mqtt_sensor.evia", "MQTT: publish a value, read a command back"},
            {"boards/mqtt_esk2.evia", "MQTT on the PIC32 Ethernet Starter Kit II"},
    };

    /** The board families the example menu is grouped by. */
    enum ExampleFamily {ARDUINO, ESP32, PIC32, STM32}

    /**
     * Filters board examples by substrings of the file name: an MQTT example is offered only to
     * ESP32 and PIC32, and the "esk2" one only to PIC32. Trace: "boards/mqtt_esk2.evia" gives
     * ARDUINO false, ESP32 false (it contains esk2), PIC32 true and STM32 false.
     * "boards/mqtt_sensor.evia" fits ESP32 and PIC32. "boards/blink.evia" fits all four. The
     * switch is exhaustive, so a new enum constant will not compile until it is handled here.
     */
    static boolean exampleFits(String file, ExampleFamily f) {
        boolean mqtt = file.contains("mqtt");
        return switch (f) {
            case ARDUINO -> !mqtt;
            case ESP32 -> !file.contains("esk2");
            case PIC32 -> true;
            case STM32 -> !mqtt;
        };
    }

    /**
     * The "fpga/" path prefix makes openExample switch to SystemVerilog unless an FPGA language is
     * already selected.
     */
    static final String[][] FPGA_EXAMPLES = {
            {"fpga/blink.evia", "Blink LED0"},
            {"fpga/switches.evia", "Switches control LEDs"},
            {"fpga/counter.evia", "Binary counter on the LEDs, printed over the serial port"},
            {"fpga/button_counter.evia", "Count button presses"},
            {"fpga/fade.evia", "Fade an LED with PWM"},
            {"fpga/uart_hello.evia", "Serial port: hello, then echo"},
    };

    /**
     * The "android/" path prefix makes openExample select the Android target.
     */
    static final String[][] ANDROID_EXAMPLES = {
            {"android/hello.evia", "Hello, world: print and ask a name"},
            {"android/gps.evia", "GPS viewer: latitude, longitude, altitude"},
            {"android/motion.evia", "Motion tester: accelerometer and gyroscope"},
    };

    /** Companion module bundled next to some examples (extracted alongside the .evia). */
    static final String[] EXAMPLE_FILES = {
            "modules/counter.eviam",
    };
    /**
     * The shared program model that the canvas, palette, class editors, interpreter and code
     * generator all read; the constructor makes this window's canvas its main canvas.
     */
    final Library lib = new Library();

    /**
     * The top-level program canvas, registered as lib.main in the constructor and shown in the
     * upper half of the right split.
     */
    private final FlowCanvas canvas = new FlowCanvas(lib, null);
    /**
     * At most one ClassEditor per definition. openEditor creates them lazily,
     * closeEditorsOfDeletedDefs prunes them on library changes, and closeEditors empties the map
     * whenever the whole program is replaced.
     */
    private final Map<BlockDef, ClassEditor> editors = new HashMap<>();
    /**
     * Shared output pane: interpreter prints, input echoes, error reports and Git output are all
     * appended here. It is cleared at the start of a run and when a program is loaded.
     */
    final JTextArea console = new JTextArea();
    /**
     * Step delay in milliseconds, from 0 to 1000 with a default of 300. run() reads it once at
     * start, so moving the slider during a run has no effect until the next run.
     */
    private final JSlider speed = new JSlider(0, 1000, 300);
    final JLabel status = new JLabel(" ");
    /**
     * Shared by the toolbar and the Run menu, so enabling or disabling one action updates both
     * places. run() and its done() keep exactly one of the two enabled.
     */
    final Action runAction, stopAction;
    /** Git menu items that only work inside a repository. */
    private final java.util.List<JMenuItem> gitItems = new ArrayList<>();
    /**
     * The only Git item that is enabled outside a repository; updateGitMenu greys it while a Git
     * task is busy or once the folder is already a repository.
     */
    private JMenuItem gitInitItem;

    /**
     * Non-null exactly from the start of run() until its done() finishes. Editing, loading and
     * code generation check it, so the library is not changed while the interpreter walks it.
     */
    SwingWorker<Void, Void> worker;
    /**
     * Set and cleared only on the event thread by gitTask, so no lock is needed; while it is true,
     * repository items are greyed and new Git tasks are refused.
     */
    private boolean gitBusy;
    /**
     * The .evia file that Save writes. It is null for a new program and for an opened example, so
     * the first Save goes through Save As.
     */
    private File currentFile;
    /** The open project, or null for a standalone program. */
    private Project project;
    /** Snapshot of the program as of the last load/save, to know when it is dirty. */
    private String savedSnapshot = "";

    /** The generated-code window, created once and reused. */
    private CodeViewer codeViewer;
    /** What the code view shows, so it can be regenerated. */
    private Object lastSourceView;

    /**
     * Order matters here: the library callbacks are set before anything can open an editor, and
     * the Run/Stop actions exist before menuBar() puts them into the Run menu. The startup example
     * is loaded last and immediately marked saved, so the window opens without unsaved changes.
     */
    MainFrame() {
        super(APP);
        AppIcon.apply(this);

        // These hooks let palette and canvas code open class editors and the source view through
        // the library, without holding a reference to this frame.
        lib.main = canvas;
        lib.editorOpener = this::openEditor;
        lib.sourceViewer = this::viewSource;
        // Each library change runs closeEditorsOfDeletedDefs, so an editor never stays open for a
        // definition that was deleted.
        lib.addListener(this::closeEditorsOfDeletedDefs);

        // Closing the window is routed to exit(), which can show the save prompt or refuse while a
        // program runs; with the default close operation, unsaved work would be lost.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                exit();
            }
        });
        setSize(1250, 880);
        setLocationRelativeTo(null);

        runAction = action("Run", KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), e -> run());
        stopAction = action("Stop", KeyStroke.getKeyStroke(KeyEvent.VK_F5, InputEvent.SHIFT_DOWN_MASK),
                e -> {
                    // cancel(true) interrupts the worker thread: a step or sleep that is waiting
                    // in Thread.sleep is woken, and Host.cancelled() then reports true so the
                    // interpreter stops.
                    if (worker != null) worker.cancel(true);
                });
        // Stop starts disabled; run() enables it and the worker's done() disables it again.
        stopAction.setEnabled(false);

        setJMenuBar(menuBar());

        JToolBar tb = new JToolBar();
        tb.setFloatable(false);
        tb.add(button("New", e -> newProgram()));
        tb.add(button("Open...", e -> open()));
        tb.add(button("Save", e -> save()));
        tb.addSeparator();
        tb.add(button("New class...", e -> newClass()));
        tb.add(button("Group into class", e -> canvas.groupSelection()));
        tb.addSeparator();
        tb.add(button("Generate code", e -> generateCode()));
        tb.add(new TargetBar());
        tb.addSeparator();
        tb.add(new JButton(runAction));
        tb.add(new JButton(stopAction));
        tb.addSeparator();
        // The Terminal button also appears in the Help and Linux menus; all three open the same
        // TerminalWindow.
        JButton terminal = button("Terminal", e -> TerminalWindow.open(this));
        terminal.setToolTipText(Text.t("A terminal on a board's serial port (UART) or on another computer (SSH)"));
        tb.add(terminal);
        tb.addSeparator();
        tb.add(new JLabel(Text.t(" Step delay: ")));
        speed.setMaximumSize(new Dimension(160, 30));
        speed.setPreferredSize(new Dimension(130, 30));
        speed.setToolTipText(Text.t("Delay between blocks (0 = full speed)"));
        // Shows the new value live in the status line; the value is not applied to a run that is
        // already going.
        speed.addChangeListener(e -> status.setText("Step delay: " + speed.getValue() + " ms"));
        tb.add(speed);

        console.setEditable(false);
        console.setFont(Fonts.mono(Font.PLAIN, 13));
        // The console colours are set explicitly, and this runnable is registered with
        // Theme.onChange so they are applied again after every theme switch.
        Runnable consoleColors = () -> {
            console.setBackground(Theme.consoleBg());
            console.setForeground(Theme.consoleFg());
            console.setCaretColor(Theme.consoleFg());
        };
        consoleColors.run();
        Theme.onChange(consoleColors);
        console.setMargin(new Insets(6, 8, 6, 8));
        // The titled border labels the console pane.
        JScrollPane consoleScroll = new JScrollPane(console);
        consoleScroll.setBorder(BorderFactory.createTitledBorder(Text.t("Output")));

        JScrollPane canvasScroll = new JScrollPane(canvas);
        // A unit increment of 16 pixels makes wheel and arrow scrolling of a large diagram move at
        // a usable speed.
        canvasScroll.getVerticalScrollBar().setUnitIncrement(16);
        canvasScroll.getHorizontalScrollBar().setUnitIncrement(16);

        // Canvas above the console; a resize weight of 0.78 gives 78% of any extra height to the
        // canvas and the rest to the console.
        JSplitPane right = new JSplitPane(JSplitPane.VERTICAL_SPLIT, canvasScroll, consoleScroll);
        right.setResizeWeight(0.78);

        JPanel paletteBox = new JPanel(new BorderLayout());
        paletteBox.add(brand(), BorderLayout.NORTH);
        // The brand label sits above the palette inside one scroll pane, so both scroll together.
        paletteBox.add(new PalettePanel(lib, canvas), BorderLayout.CENTER);
        JScrollPane paletteScroll = new JScrollPane(paletteBox);
        paletteScroll.setBorder(BorderFactory.createEmptyBorder());
        paletteScroll.setPreferredSize(new Dimension(220, 100));

        // The divider starts at 220 pixels, matching the palette scroll pane's preferred width.
        JSplitPane main = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, paletteScroll, right);
        main.setDividerLocation(220);

        status.setBorder(BorderFactory.createEmptyBorder(3, 8, 3, 8));
        // The first-run hint; later commands overwrite the status line.
        status.setText(Text.t("Drag blocks from the palette, connect them, press Run (F5). Help > Guide (F1) explains everything."));

        getContentPane().add(tb, BorderLayout.NORTH);
        getContentPane().add(main, BorderLayout.CENTER);
        getContentPane().add(statusBar(), BorderLayout.SOUTH);

        // While a project is open, each settings change writes the current target into the
        // project, so reopening it restores the language (resetTo reads p.target()). A write
        // failure is only shown in the status line and does not undo the setting.
        Settings.onChange(() -> {
            if (project != null) {
                try {
                    project.setTarget(Settings.target());
                } catch (IOException e) {
                    status.setText("Could not save the language in the project: " + e.getMessage());
                }
            }
        });

        // Registered before the first program loads, so a macOS Quit already goes through the save
        // prompt.
        installMacHandlers();

        // The startup program has no file and no project; marking it saved means quitting straight
        // away does not prompt.
        ProgramIO.loadExample(lib);
        markSaved();
        updateTitle();
    }

    // ---------- menus ----------

    private JMenuBar menuBar() {
        // Called from the constructor after the canvas exists, because it also edits the canvas's
        // and the root pane's input maps.
        JMenuBar bar = new JMenuBar();

        JMenu file = menu("File", KeyEvent.VK_F);
        file.add(item("New Program", KeyStroke.getKeyStroke(KeyEvent.VK_N, MENU), e -> newProgram()));
        file.add(item("New Project...", KeyStroke.getKeyStroke(KeyEvent.VK_N, MENU | InputEvent.SHIFT_DOWN_MASK),
                e -> newProject()));
        file.addSeparator();
        file.add(item("Open...", KeyStroke.getKeyStroke(KeyEvent.VK_O, MENU), e -> open()));
        file.add(item("Open Project...", KeyStroke.getKeyStroke(KeyEvent.VK_O, MENU | InputEvent.SHIFT_DOWN_MASK),
                e -> openProject()));
        file.add(examplesMenu("Open Example"));
        file.addSeparator();
        file.add(item("Save", KeyStroke.getKeyStroke(KeyEvent.VK_S, MENU), e -> save()));
        file.add(item("Save As...", KeyStroke.getKeyStroke(KeyEvent.VK_S, MENU | InputEvent.SHIFT_DOWN_MASK),
                e -> saveAs()));
        file.addSeparator();
        file.add(item("Import Module...", null, e -> importModule()));
        file.add(item("Export Classes as Module...", null, e -> exportModule()));
        file.addSeparator();
        file.add(item("Close Project", null, e -> closeProject()));
        // On macOS, Quit lives in the application menu and is handled by installMacHandlers, so
        // the File menu has no Exit item there.
        if (!ExternalEditor.MAC) {
            file.addSeparator();
            file.add(item("Exit", KeyStroke.getKeyStroke(KeyEvent.VK_Q, MENU), e -> exit()));
        }
        bar.add(file);

        JMenu edit = menu("Edit", KeyEvent.VK_E);
        edit.add(item("Select All Blocks", KeyStroke.getKeyStroke(KeyEvent.VK_A, MENU), e -> canvas.selectAll()));
        edit.add(item("Delete Selected Blocks", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0),
                e -> canvas.deleteSelection()));
        edit.addSeparator();
        edit.add(item("New Class...", null, e -> newClass()));
        edit.add(item("Group Selection into Class", KeyStroke.getKeyStroke(KeyEvent.VK_G, MENU),
                e -> canvas.groupSelection()));
        edit.add(classesMenu());
        bar.add(edit);

        // The canvas binds Delete, Ctrl+A and Ctrl+G itself; drop them there so the menu accelerators fire.
        for (KeyStroke ks : new KeyStroke[]{
                KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0),
                KeyStroke.getKeyStroke(KeyEvent.VK_A, MENU),
                KeyStroke.getKeyStroke(KeyEvent.VK_G, MENU)}) {
            // Only the WHEN_IN_FOCUSED_WINDOW bindings are removed; any bindings the canvas holds
            // in its other input maps stay in place.
            canvas.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(ks);
        }

        JMenu view = menu("View", KeyEvent.VK_V);
        view.add(item("Zoom In", KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, MENU), e -> canvas.zoomIn()));
        view.add(item("Zoom Out", KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, MENU), e -> canvas.zoomOut()));
        view.add(item("Actual Size (100%)", KeyStroke.getKeyStroke(KeyEvent.VK_0, MENU), e -> canvas.zoomReset()));
        view.add(item("Fit Diagram in Window", KeyStroke.getKeyStroke(KeyEvent.VK_9, MENU), e -> canvas.zoomToFit()));
        view.addSeparator();
        JMenu theme = new JMenu(Text.t("Theme"));
        ButtonGroup themeGroup = new ButtonGroup();
        // One radio item per theme mode, pre-selected from Settings.themeMode(). The exhaustive
        // switch means a new mode will not compile until it has a label here.
        for (Theme.Mode m : Theme.Mode.values()) {
            String label = switch (m) {
                case SYSTEM -> "Same as system";
                case LIGHT -> "Light (IntelliJ)";
                case DARK -> "Dark (Darcula)";
            };
            JRadioButtonMenuItem it = new JRadioButtonMenuItem(Text.t(label), Settings.themeMode() == m);
            it.addActionListener(e -> Theme.apply(m));
            themeGroup.add(it);
            theme.add(it);
        }
        view.add(theme);
        view.addSeparator();
        // A disabled item used as an information line; it has no action.
        JMenuItem wheelHelp = new JMenuItem(Text.t("Mouse wheel zooms toward the pointer (setting in Settings)"));
        wheelHelp.setEnabled(false);
        view.add(wheelHelp);
        bar.add(view);

        // Extra zoom keys: numpad plus and minus, and Shift+= (the plus key).
        InputMap im = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap am = getRootPane().getActionMap();
        // Extra zoom bindings on the root pane: numpad plus and minus with the menu modifier, and
        // menu+Shift+= (the plus key). They call the same canvas methods as the View menu items,
        // and the string keys just pair InputMap entries with ActionMap entries.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, MENU), "zoomIn");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, MENU | InputEvent.SHIFT_DOWN_MASK), "zoomIn");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, MENU), "zoomOut");
        am.put("zoomIn", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                canvas.zoomIn();
            }
        });
        am.put("zoomOut", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                canvas.zoomOut();
            }
        });

        JMenu run = menu("Run", KeyEvent.VK_R);
        // Menu items built from Action objects install the action's ACCELERATOR_KEY, so F5 and
        // Shift+F5 come from these two items.
        run.add(new JMenuItem(runAction));
        run.add(new JMenuItem(stopAction));
        run.addSeparator();
        run.add(item("Generate Code", KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0), e -> generateCode()));
        run.add(targetMenu());
        run.add(item("Clear Output", null, e -> console.setText("")));
        bar.add(run);

        // Commit and Connect to GitHub are not passed to gitItem and stay enabled outside a
        // repository: gitCommit falls back to gitInit, and gitConnect initialises a repository
        // when needed.
        JMenu git = menu("Git", KeyEvent.VK_G);
        gitInitItem = item("Initialize Repository", null, e -> gitInit());
        git.add(gitInitItem);
        git.add(item("Commit...", KeyStroke.getKeyStroke(KeyEvent.VK_K, MENU), e -> gitCommit()));
        git.add(gitItem(item("Push", KeyStroke.getKeyStroke(KeyEvent.VK_K, MENU | InputEvent.SHIFT_DOWN_MASK), e -> gitPush())));
        git.add(gitItem(item("Pull", null, e -> gitPull())));
        git.addSeparator();
        git.add(item("Connect to GitHub...", null, e -> gitConnect()));
        git.add(gitItem(item("Open on GitHub", null, e -> gitOpenWeb())));
        git.addSeparator();
        git.add(gitItem(item("Status", null, e -> gitShow("Status"))));
        git.add(gitItem(item("History", null, e -> gitShow("History"))));
        // Enablement is worked out again each time the menu opens, because the folder may become
        // or stop being a repository outside the application.
        git.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent e) {
                updateGitMenu();
            }

            public void menuDeselected(MenuEvent e) {
            }

            public void menuCanceled(MenuEvent e) {
            }
        });
        bar.add(git);

        bar.add(linuxMenu());
        bar.add(settingsMenu());
        bar.add(devicesMenu());

        JMenu help = menu("Help", KeyEvent.VK_H);
        help.add(item("Guide", KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), e -> HelpWindow.showTopic(this, "start")));
        help.add(item("Classes and Objects", null, e -> HelpWindow.showTopic(this, "classes")));
        help.add(item("Expressions", null, e -> HelpWindow.showTopic(this, "expressions")));
        help.add(item("Projects and Git", null, e -> HelpWindow.showTopic(this, "projects")));
        help.add(item("Keyboard Shortcuts", null, e -> HelpWindow.showTopic(this, "keys")));
        help.add(item("Vim Keys", null, e -> HelpWindow.showTopic(this, "vim")));
        help.add(examplesMenu("Examples"));
        help.add(item("Terminal (UART, SSH)", null, e -> TerminalWindow.open(this)));
        JMenu tutorial = new JMenu(Text.t("Tutorial (PDF)"));
        for (String[] t : HelpWindow.TUTORIALS) {
            tutorial.add(item(t[1], null, e -> HelpWindow.openTutorial(this, t[0])));
        }
        help.add(tutorial);
        help.addSeparator();
        help.add(item("Online Documentation", null, e ->
                HelpWindow.browse(this, "https://github.com/evia-example/EVIA-Paradigma#readme")));
        help.add(item("Report an Issue...", null, e ->
                HelpWindow.browse(this, "https://github.com/evia-example/EVIA-Paradigma/issues/new")));
        help.add(item("Check for Updates...", null, e -> PackagesDialog.show(this, false)));
        if (!ExternalEditor.MAC) {
            help.addSeparator();
            help.add(item("About EVIA Paradigma", null, e -> AppIcon.showAbout(this)));
        }
        bar.add(help);
        return bar;
    }

    /**
     * Mnemonics are skipped on macOS; the label is passed through Text.t.
     */
    private static JMenu menu(String text, int mnemonic) {
        JMenu m = new JMenu(Text.t(text));
        if (!ExternalEditor.MAC) m.setMnemonic(mnemonic);
        return m;
    }

    /**
     * A null key means the item gets no accelerator.
     */
    private static JMenuItem item(String text, KeyStroke key, java.awt.event.ActionListener l) {
        JMenuItem i = new JMenuItem(Text.t(text));
        if (key != null) i.setAccelerator(key);
        i.addActionListener(l);
        return i;
    }

    /** What to generate: language, flow style (structured or labels and jumps) and value model. */
    private JMenu targetMenu() {
        // Rebuilt from Settings.target() every time it opens, so the radio buttons reflect changes
        // made through Devices, examples or a project. It holds three independent button groups:
        // language, flow style and value model.
        JMenu m = new JMenu(Text.t("Code Language and Mode"));
        m.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent e) {
                m.removeAll();
                Target cur = Settings.target();
                ButtonGroup g1 = new ButtonGroup(), g2 = new ButtonGroup(), g3 = new ButtonGroup();
                for (Target.Lang l : Target.Lang.values()) {
                    // Separators before these languages split the list into groups, in Target.Lang
                    // declaration order.
                    if (l == Target.Lang.CPP98 || l == Target.Lang.PYTHON || l == Target.Lang.JAVA || l == Target.Lang.ARDUINO
                            || l == Target.Lang.SYSTEMVERILOG) m.addSeparator();
                    JRadioButtonMenuItem i = new JRadioButtonMenuItem(l.display + "   (" + Text.t(l.note) + ")", l == cur.lang());
                    // Each listener reads Settings.target() at click time and replaces just one
                    // part of it, so choosing a language keeps the flow and value choices.
                    i.addActionListener(ev -> Settings.setTarget(Settings.target().withLang(l)));
                    g1.add(i);
                    m.add(i);
                }
                m.addSeparator();
                for (Target.Flow f : Target.Flow.values()) {
                    JRadioButtonMenuItem i = new JRadioButtonMenuItem(
                            Text.t(f.display + " flow") + "   ("
                                    + Text.t(f == Target.Flow.STRUCTURED ? "if/else, loops, switch" : "labels and jumps") + ")",
                            f == cur.flow());
                    i.addActionListener(ev -> Settings.setTarget(Settings.target().withFlow(f)));
                    // The flow choice is greyed for FPGA languages and the value choice for
                    // embedded targets; both depend on the target as it was when the menu opened.
                    i.setEnabled(!cur.lang().fpga());
                    g2.add(i);
                    m.add(i);
                }
                m.addSeparator();
                for (Target.Values v : Target.Values.values()) {
                    JRadioButtonMenuItem i = new JRadioButtonMenuItem(
                            Text.t(v.display + " values") + "   ("
                                    + Text.t(v == Target.Values.SAFE ? "numbers and text, all checks" : "double numbers, no checks") + ")",
                            v == cur.values());
                    i.addActionListener(ev -> Settings.setTarget(Settings.target().withValues(v)));
                    i.setEnabled(!cur.embedded());
                    g3.add(i);
                    m.add(i);
                }
            }

            public void menuDeselected(MenuEvent e) {
            }

            public void menuCanceled(MenuEvent e) {
            }
        });
        return m;
    }

    private JMenu linuxMenu() {
        // Each item opens the same LinuxWindow and tells it, with a Then value, what to do first.
        JMenu m = menu("Linux", KeyEvent.VK_L);
        m.add(item("New Linux Image...", null, e -> LinuxWindow.open(this, LinuxWindow.Then.NEW)));
        m.add(item("Open Linux Image Folder...", null, e -> LinuxWindow.openFolder(this)));
        m.add(item("Linux Images Window", null, e -> LinuxWindow.open(this, LinuxWindow.Then.NOTHING)));
        m.addSeparator();
        m.add(item("Build Image", null, e -> LinuxWindow.open(this, LinuxWindow.Then.BUILD)));
        m.add(item("Write Image to SD Card...", null, e -> LinuxWindow.open(this, LinuxWindow.Then.WRITE)));
        m.add(item("Check This Computer", null, e -> LinuxWindow.open(this, LinuxWindow.Then.CHECK)));
        m.addSeparator();
        m.add(item("Terminal on the Board (UART, SSH)", null, e -> TerminalWindow.open(this)));
        m.add(item("Linux Images Guide", null, e -> HelpWindow.showTopic(this, "linux")));
        return m;
    }

    /** Register an item to be greyed out when not in a Git repository. */
    private JMenuItem gitItem(JMenuItem i) {
        // Items registered here are enabled only inside a repository, as computed by
        // updateGitMenu.
        gitItems.add(i);
        return i;
    }

    /**
     * Wraps a listener in a named Action. ACCELERATOR_KEY is used only where the action backs a
     * menu item; a toolbar JButton ignores it.
     */
    private Action action(String name, KeyStroke key, java.awt.event.ActionListener l) {
        Action a = new AbstractAction(Text.t(name)) {
            public void actionPerformed(ActionEvent e) {
                l.actionPerformed(e);
            }
        };
        a.putValue(Action.ACCELERATOR_KEY, key);
        return a;
    }

    /** Settings: one dialog page per target family. */
    private JMenu settingsMenu() {
        JMenu m = menu("Settings", KeyEvent.VK_S);
        // Menu+Comma opens General settings except on macOS, where the application menu's
        // Preferences handler does this instead.
        m.add(item("General...", ExternalEditor.MAC ? null : KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, MENU),
                e -> Settings.showDialog(this, Settings.Page.GENERAL)));
        m.add(item("Packages and Updates...", null, e -> PackagesDialog.show(this, false)));
        m.addSeparator();
        m.add(item("C, C++ and Python...", null, e -> Settings.showDialog(this, Settings.Page.DESKTOP)));
        m.add(item("Java and Kotlin...", null, e -> Settings.showDialog(this, Settings.Page.JVM)));
        m.add(item("Android...", null, e -> Settings.showDialog(this, Settings.Page.ANDROID)));
        m.addSeparator();
        m.add(item("Arduino Boards...", null, e -> Settings.showDialog(this, Settings.Page.ARDUINO)));
        m.add(item("ESP32 Boards...", null, e -> Settings.showDialog(this, Settings.Page.ESP32)));
        m.add(item("AVR C (bare metal)...", null, e -> Settings.showDialog(this, Settings.Page.AVR)));
        m.add(item("PIC32...", null, e -> Settings.showDialog(this, Settings.Page.PIC32)));
        m.add(item("STM32...", null, e -> Settings.showDialog(this, Settings.Page.STM32)));
        m.add(item("FPGA Boards...", null, e -> Settings.showDialog(this, Settings.Page.FPGA)));
        return m;
    }

    /**
     * "Devices": pick what the code runs on. Rebuilt every time the menu opens, with the
     * Settings page of each family attached.
     */
    private JMenu devicesMenu() {
        // Rebuilt every time it opens from the current language and that language's board. The
        // choice lambdas capture `cur` as it was at that moment, which is current because the menu
        // is rebuilt before each use.
        JMenu m = menu("Devices", KeyEvent.VK_D);
        m.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent e) {
                m.removeAll();
                Target cur = Settings.target();
                Target.Lang lang = cur.lang();
                Board board = Settings.board(lang);

                JMenu pc = new JMenu(Text.t("This Computer (C, C++, Python, Java, Kotlin)"));
                for (Target.Lang l : Target.Lang.values()) {
                    // The This Computer submenu lists only desktop languages: embedded ones and
                    // Android are skipped, and separators group the C, C++, Python and JVM
                    // entries.
                    if (l.embedded() || l == Target.Lang.ANDROID) continue;
                    if (l == Target.Lang.CPP98 || l == Target.Lang.PYTHON || l == Target.Lang.JAVA) pc.addSeparator();
                    pc.add(choice(l.display + "   (" + l.tag() + ")", l == lang,
                            () -> Settings.setTarget(cur.withLang(l))));
                }
                pc.addSeparator();
                pc.add(item("C, C++ and Python Settings...", null,
                        ev -> Settings.showDialog(MainFrame.this, Settings.Page.DESKTOP)));
                pc.add(item("Java and Kotlin Settings...", null,
                        ev -> Settings.showDialog(MainFrame.this, Settings.Page.JVM)));
                m.add(pc);

                JMenu phone = new JMenu(Text.t("Android Phones and Tablets"));
                phone.add(choice(Text.t("Android app (Kotlin)"), lang == Target.Lang.ANDROID,
                        () -> Settings.setTarget(cur.withLang(Target.Lang.ANDROID))));
                phone.addSeparator();
                phone.add(item("Android Settings...", null,
                        ev -> Settings.showDialog(MainFrame.this, Settings.Page.ANDROID)));
                m.add(phone);

                m.addSeparator();
                // Some board sets appear under two families with different code languages: AVR
                // boards under Arduino and AVR C, and STM32 boards under STM32 C and STM32
                // Arduino. The selected board is ticked only in the family whose famLang equals
                // the current language. Example: language ARDUINO with board UNO is ticked under
                // Arduino Boards but not under AVR C.
                m.add(family(Text.t("Arduino Boards"), Board::isArduinoAvr, Target.Lang.ARDUINO, lang, board,
                        Settings.Page.ARDUINO, Text.t("Arduino Settings...")));
                m.add(family(Text.t("ESP32 Boards"), Board::isEsp32, Target.Lang.ARDUINO, lang, board,
                        Settings.Page.ESP32, Text.t("ESP32 Settings...")));
                m.add(family(Text.t("AVR C (bare metal)"), Board::isArduinoAvr, Target.Lang.AVR, lang, board,
                        Settings.Page.AVR, Text.t("AVR C Settings...")));
                m.add(family(Text.t("PIC32 Chips"), Board::isPic32, Target.Lang.PIC32, lang, board,
                        Settings.Page.PIC32, Text.t("PIC32 Settings...")));
                m.add(family(Text.t("STM32 C (bare metal)"), Board::isStm32, Target.Lang.STM32, lang, board,
                        Settings.Page.STM32, Text.t("STM32 Settings...")));
                // Same STM32 boards, but generated as an Arduino sketch.
                m.add(family(Text.t("STM32 Boards (Arduino)"), Board::isStm32, Target.Lang.ARDUINO, lang, board,
                        Settings.Page.STM32, Text.t("STM32 Settings...")));
                // When an FPGA language is already active it is kept as the family language, so
                // picking another FPGA board does not switch between FPGA languages; otherwise
                // picking a board selects SystemVerilog.
                m.add(family(Text.t("FPGA Boards"), Board::isFpga,
                        lang.fpga() ? lang : Target.Lang.SYSTEMVERILOG, lang, board,
                        Settings.Page.FPGA, Text.t("FPGA Settings...")));
            }

            public void menuDeselected(MenuEvent e) {
            }

            public void menuCanceled(MenuEvent e) {
            }
        });
        return m;
    }

    /** One hardware family: pick the board (the code language follows it), plus the Settings page. */
    private JMenu family(String title, java.util.function.Predicate<Board> member, Target.Lang famLang,
                         Target.Lang lang, Board board, Settings.Page page, String settingsText) {
        // Lists the boards the predicate accepts. Picking one sets the family's language first and
        // then the board.
        JMenu f = new JMenu(title);
        for (Board b : Board.values()) {
            if (!member.test(b)) continue;
            // A board is shown as selected only when both the language and the board match, so the
            // same board listed under another family with a different language stays unticked.
            boolean on = lang == famLang && board == b;
            f.add(choice(b.display, on, () -> {
                Settings.setTarget(Settings.target().withLang(famLang));
                Settings.setBoard(b);
            }));
        }
        f.addSeparator();
        f.add(item(settingsText, null, ev -> Settings.showDialog(this, page)));
        return f;
    }

    /**
     * The pick runs on each action event of the item.
     */
    private static JRadioButtonMenuItem choice(String text, boolean selected, Runnable pick) {
        JRadioButtonMenuItem i = new JRadioButtonMenuItem(text, selected);
        i.addActionListener(e -> pick.run());
        return i;
    }

    /**
     * Called twice (File > Open Example and Help > Examples); each call builds separate menu
     * items.
     */
    private JMenu examplesMenu(String title) {
        title = Text.t(title);
        JMenu m = new JMenu(title);
        for (String[] ex : EXAMPLES) {
            m.add(item(ex[1], null, e -> openExample(ex[0])));
        }
        // Board examples, grouped by family; each family lists only the examples it can run.
        JMenu arduino = new JMenu(Text.t("Arduino Boards (Uno, Nano, Mega ...)"));
        JMenu esp32 = new JMenu(Text.t("ESP32 Boards"));
        JMenu pic32 = new JMenu(Text.t("PIC32 Boards"));
        JMenu stm32 = new JMenu(Text.t("STM32 Boards"));
        // Board examples are listed once per family they fit, and each item captures its family,
        // which openExample then uses to adjust language and board.
        for (ExampleFamily f : ExampleFamily.values()) {
            JMenu sub = switch (f) {
                case ARDUINO -> arduino;
                case ESP32 -> esp32;
                case PIC32 -> pic32;
                case STM32 -> stm32;
            };
            for (String[] ex : BOARD_EXAMPLES) {
                if (!exampleFits(ex[0], f)) continue;
                sub.add(item(ex[1], null, e -> openExample(ex[0], f)));
            }
        }
        // FPGA and Android examples pass no family; openExample switches the target from the path
        // prefix instead.
        JMenu fpga = new JMenu(Text.t("FPGA Boards (Artix-7, GateMate)"));
        for (String[] ex : FPGA_EXAMPLES) {
            fpga.add(item(ex[1], null, e -> openExample(ex[0])));
        }
        JMenu android = new JMenu(Text.t("Android Phones"));
        for (String[] ex : ANDROID_EXAMPLES) {
            android.add(item(ex[1], null, e -> openExample(ex[0])));
        }

        // Order: general examples, a separator, Android, the four board families, then FPGA.
        m.addSeparator();
        m.add(android);
        m.add(arduino);
        m.add(esp32);
        m.add(pic32);
        m.add(stm32);
        m.add(fpga);
        return m;
    }

    /** One entry per defined block class, rebuilt every time the menu opens. */
    private JMenu classesMenu() {
        // Rebuilt from lib.defs() every time it opens. A class that came from a module shows that
        // module's file name in brackets.
        JMenu m = new JMenu(Text.t("Open Class"));
        m.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent e) {
                m.removeAll();
                // With no definitions, a disabled placeholder is the only entry, because the loop
                // below adds nothing.
                if (lib.defs().isEmpty()) {
                    JMenuItem none = new JMenuItem(Text.t("(no classes)"));
                    none.setEnabled(false);
                    m.add(none);
                }
                for (BlockDef d : lib.defs()) {
                    m.add(item(d.name + (d.module == null ? "" : "   [" + Path.of(d.module).getFileName() + "]"),
                            null, ev -> openEditor(d)));
                }
            }

            public void menuDeselected(MenuEvent e) {
            }

            public void menuCanceled(MenuEvent e) {
            }
        });
        return m;
    }

    /**
     * On macOS, About, Settings and Quit live in the application menu; route them to our own
     * dialogs and to the save prompt.
     */
    private void installMacHandlers() {
        // Returns early unless running on macOS with Desktop support; each handler is installed
        // only if the platform reports support for it.
        if (!ExternalEditor.MAC || !java.awt.Desktop.isDesktopSupported()) return;
        java.awt.Desktop d = java.awt.Desktop.getDesktop();
        try {
            if (d.isSupported(java.awt.Desktop.Action.APP_ABOUT))
                d.setAboutHandler(e -> AppIcon.showAbout(this));
            if (d.isSupported(java.awt.Desktop.Action.APP_PREFERENCES))
                d.setPreferencesHandler(e -> Settings.showDialog(this));
            if (d.isSupported(java.awt.Desktop.Action.APP_QUIT_HANDLER))
                d.setQuitHandler((e, r) -> {
                    if (confirmDiscard()) r.performQuit();
                    else r.cancelQuit();
                });
        } catch (RuntimeException ignored) {
            // The handlers are optional; the app works without them.
        }
    }

    /** Status line on the left, zoom controls on the right. */
    private JComponent statusBar() {
        // The status label takes all free width and the zoom buttons sit at the right edge.
        JPanel bar = new JPanel(new BorderLayout());
        bar.add(status, BorderLayout.CENTER);
        JPanel zoomBox = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        JButton out = smallButton("\u2212", "Zoom out (Ctrl+-, or the mouse wheel)", e -> canvas.zoomOut());
        JButton pct = smallButton("100%", "Actual size (Ctrl+0). Ctrl+9 fits the diagram in the window.", e -> canvas.zoomReset());
        JButton in = smallButton("+", "Zoom in (Ctrl+=, or the mouse wheel)", e -> canvas.zoomIn());
        // A fixed width keeps the buttons from shifting as the text changes between values such as
        // "90%" and "100%".
        pct.setPreferredSize(new Dimension(58, pct.getPreferredSize().height));
        // Called on each zoom change; the factor times 100 is rounded, e.g. a zoom of 1.25 shows
        // "125%" and 0.333 shows "33%".
        canvas.onZoom(() -> pct.setText(Math.round(canvas.zoom() * 100) + "%"));
        zoomBox.add(out);
        zoomBox.add(pct);
        zoomBox.add(in);
        zoomBox.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 6));
        bar.add(zoomBox, BorderLayout.EAST);
        return bar;
    }

    private static JButton smallButton(String text, String tip, java.awt.event.ActionListener l) {
        JButton b = new JButton(text);
        b.setToolTipText(tip);
        b.setMargin(new Insets(0, 6, 0, 6));
        // Not focusable, so clicking a zoom button leaves keyboard focus where it was, such as on
        // the canvas.
        b.setFocusable(false);
        b.setFont(b.getFont().deriveFont(11f));
        b.addActionListener(l);
        return b;
    }

    private JComponent brand() {
        JLabel l = new JLabel(Text.t(" EVIA Paradigma"));
        l.setFont(l.getFont().deriveFont(Font.BOLD, 15f));
        // Uses the icon image that is 40 pixels wide; if several match the last one wins, and if
        // none match the label has no icon.
        for (Image img : AppIcon.icons()) {
            if (img.getWidth(null) == 40) {
                l.setIcon(new ImageIcon(img));
            }
        }
        l.setBorder(BorderFactory.createEmptyBorder(10, 10, 2, 10));
        l.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        l.setToolTipText(Text.t("About EVIA Paradigma"));
        // Clicking the brand opens the same About dialog as the Help menu and the macOS
        // application menu.
        l.addMouseListener(new MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent e) {
                AppIcon.showAbout(MainFrame.this);
            }
        });
        return l;
    }

    private static JButton button(String text, java.awt.event.ActionListener l) {
        JButton b = new JButton(Text.t(text));
        b.addActionListener(l);
        return b;
    }

    /**
     * A project name takes precedence over the file name. openExample sets its own title after
     * resetTo has run this method.
     */
    private void updateTitle() {
        StringBuilder t = new StringBuilder(APP);
        if (project != null) {
            t.append(" - ").append(project.name()).append(" [project]");
        } else if (currentFile != null) {
            t.append(" - ").append(currentFile.getName());
        }
        setTitle(t.toString());
    }

    /** The one editor window per definition (opening the same class twice shows the same window). */
    private ClassEditor openEditor(BlockDef d) {
        // computeIfAbsent gives one window per definition. refresh() runs on every open, so a
        // reused window shows the definition's current state.
        ClassEditor ed = editors.computeIfAbsent(d, k -> {
            ClassEditor e = new ClassEditor(lib, k);
            e.setLocationRelativeTo(this);
            return e;
        });
        ed.refresh();
        ed.setVisible(true);
        ed.toFront();
        return ed;
    }

    private void closeEditorsOfDeletedDefs() {
        // Runs on each library change. Editors whose definition is still in the library are
        // refreshed and kept; the others are disposed and removed from the map in the same pass.
        editors.entrySet().removeIf(en -> {
            if (lib.defs().contains(en.getKey())) {
                en.getValue().refresh();     // may have been renamed
                return false;
            }
            en.getValue().dispose();
            return true;
        });
    }

    /**
     * Used when the whole program is replaced: every editor window is disposed, then the map is
     * cleared.
     */
    private void closeEditors() {
        editors.values().forEach(Window::dispose);
        editors.clear();
    }

    private void newClass() {
        // Creating a class is ignored while a program runs, because the library is locked then.
        if (worker == null) {
            PalettePanel.newDefinition(this, lib);
        }
    }

    // ---------- run ----------

    private void run() {
        // A second Run during a run does nothing. Marks on every canvas and the console are
        // cleared first. If prepare throws, the error is reported before anything is locked or
        // enabled, so no clean-up is needed on that path.
        if (worker != null) return;
        for (FlowCanvas c : lib.canvases()) c.clearMarks();
        console.setText("");
        Block start;
        try {
            start = Interpreter.prepare(lib);
        } catch (FlowException e) {
            reportError(e);
            return;
        }

        // Read once and captured by the Host below; the worker thread never touches the slider.
        int delay = speed.getValue();
        // Locks the library so the program cannot be edited while the interpreter walks it; done()
        // unlocks it on every outcome.
        lib.setLocked(true);
        runAction.setEnabled(false);
        stopAction.setEnabled(true);
        status.setText(Text.t("Running..."));

        worker = new SwingWorker<>() {
            protected Void doInBackground() {
                // Host callbacks run on the worker thread, so each UI update is posted to the
                // event thread.
                new Interpreter().run(start, new Interpreter.Host() {
                    public void step(Block b) {
                        // A zero delay disables both the highlight and the pause, and the program
                        // runs at full speed.
                        if (delay <= 0) return;
                        SwingUtilities.invokeLater(() -> b.canvas().setActive(b));
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException e) {
                            // Re-sets the interrupt flag cleared by the caught exception, so
                            // cancelled() still sees the Stop request.
                            Thread.currentThread().interrupt();
                        }
                    }

                    public void print(String text) {
                        // The event queue runs posted tasks in order, so printed lines appear in
                        // the order the program printed them.
                        SwingUtilities.invokeLater(() -> console.append(text + "\n"));
                    }

                    public String input(String prompt) {
                        // One-element array to carry the dialog result out of the lambda.
                        // invokeAndWait blocks the worker until the user answers. A cancelled
                        // dialog, or an interrupt while waiting, returns null to the interpreter.
                        String[] result = new String[1];
                        try {
                            SwingUtilities.invokeAndWait(() ->
                                    result[0] = JOptionPane.showInputDialog(MainFrame.this,
                                            "Enter a value for  " + prompt + " :", "Input", JOptionPane.QUESTION_MESSAGE));
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            return null;
                        } catch (java.lang.reflect.InvocationTargetException e) {
                            // Any exception thrown inside the dialog task is rethrown here, so the
                            // worker ends and done() reports it as an internal error.
                            throw new RuntimeException(e.getCause());
                        }
                        // A value that was entered is echoed to the console, so the log shows
                        // inputs next to outputs.
                        if (result[0] != null) print("> " + prompt + " = " + result[0]);
                        return result[0];
                    }

                    public boolean cancelled() {
                        // Both checks are needed: isCancelled() covers Stop, and the interrupt
                        // flag covers an interrupt raised while inside a Host call.
                        return isCancelled() || Thread.currentThread().isInterrupted();
                    }

                    public void board(String event) {
                        SwingUtilities.invokeLater(() -> console.append("   board " + event + "\n"));
                    }

                    // Program-level sleeps are skipped entirely when the step delay is 0, and each
                    // sleep lasts at most 60,000 ms; a request for 120,000 ms waits 60 seconds.
                    public void sleep(long ms) {
                        if (delay <= 0) return;
                        try {
                            Thread.sleep(Math.min(ms, 60_000));
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                });
                return null;
            }

            // Runs on the event thread after the worker ends. get() tells the three outcomes
            // apart: normal end, Stop (CancellationException) and an exception from the
            // interpreter (ExecutionException). The clean-up after the try runs in every case.
            protected void done() {
                try {
                    get();
                    console.append(">> finished\n");
                    status.setText(Text.t("Finished."));
                } catch (CancellationException e) {
                    console.append(">> stopped\n");
                    status.setText(Text.t("Stopped."));
                } catch (ExecutionException e) {
                    Throwable c = e.getCause();
                    // A FlowException carries the failing block and is shown at that block; any
                    // other exception is logged as an internal error with its stack trace on
                    // standard error.
                    if (c instanceof FlowException fe) {
                        reportError(fe);
                    } else {
                        console.append(">> internal error: " + c + "\n");
                        c.printStackTrace();
                    }
                    status.setText(Text.t("Error."));
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
                // Clears the active-block highlight on every canvas, unlocks, swaps the actions
                // back and clears `worker` last, so the guards release only once the UI is
                // restored.
                for (FlowCanvas c : lib.canvases()) c.setActive(null);
                lib.setLocked(false);
                runAction.setEnabled(true);
                stopAction.setEnabled(false);
                worker = null;
            }
        };
        worker.execute();
    }

    // ---------- code generation ----------

    /**
     * Base name for the generated code: the project name for a project, else the open
     * file's base name, else "program".
     */
    private String programName() {
        // The project name is passed through Project.safeName. For a file, only the last extension
        // is removed: "blink.evia" gives "blink", "my.v2.evia" gives "my.v2", and a name with no
        // dot is kept whole.
        if (project != null) return Project.safeName(project.name());
        return currentFile == null ? "program" : currentFile.getName().replaceFirst("\\.[^.]*$", "");
    }

    /** The one code window, created on first use. */
    private CodeViewer codeViewer() {
        // Created on first use and then reused. Its regenerator repeats the last highlighted view,
        // or plain generation when there is none, which lets the window refresh after the target
        // changes.
        if (codeViewer == null) {
            codeViewer = new CodeViewer();
            codeViewer.setLocationRelativeTo(this);
            codeViewer.setRegenerator(() -> {
                if (lastSourceView != null) viewSource(lastSourceView);
                else generateCode();
            });
            // Where an Android build goes: the project's build folder, or a folder per program.
            codeViewer.setAndroidDir(() -> project != null
                    ? project.buildDir().resolve("android")
                    : Project.defaultParent().resolve("Android").resolve(programName()));
        }
        return codeViewer;
    }

    /**
     * Generate code for the current program in the selected target and open it in the code window.
     * In a project, the code is also written to the build folder.
     */
    private void generateCode() {
        // Ignored while a program runs. lastSourceView is reset so a later regeneration produces
        // the whole program without highlights.
        if (worker != null) return;
        for (FlowCanvas c : lib.canvases()) c.clearMarks();
        Target t = Settings.target();
        try {
            String code = CodeGenerator.generate(lib, t);
            lastSourceView = null;
            codeViewer().show(code, programName(), null, t);

            String where = "";
            if (project != null) {
                // Inside a project, the code is also written to the target's code file in the
                // build folder. A write failure does not stop the code window; it is only added to
                // the status text.
                Path file = project.codeFile(t);
                try {
                    Files.createDirectories(project.buildDir());
                    Files.writeString(file, code, StandardCharsets.UTF_8);
                    where = " Saved to " + project.dir.relativize(file) + ".";
                } catch (IOException e) {
                    where = " (could not write " + file + ": " + e.getMessage() + ")";
                }
            }
            // The line count comes from String.lines(), so a trailing newline does not add an
            // empty line.
            status.setText("Generated " + code.lines().count() + " lines of " + t.describe()
                           + "." + where);
        } catch (FlowException e) {
            // The console is cleared so the error report is the only thing shown.
            console.setText("");
            reportError(e);
        }
    }

    /**
     * Generate the whole program with a source map and open the result with the code of the
     * given block, method or class highlighted.
     */
    private void viewSource(Object what) {
        // Generates the whole program with a source map keyed by block, method or class object,
        // and highlights the ranges stored for `what`.
        if (worker != null) return;
        for (FlowCanvas c : lib.canvases()) c.clearMarks();
        Target t = Settings.target();
        try {
            CodeGenerator.Result r = CodeGenerator.generateWithMap(lib, t);
            List<int[]> ranges = r.sourceMap().get(what);
            // Remembered so the code window's regenerator can repeat this highlighted view after a
            // target change.
            lastSourceView = what;
            codeViewer().show(r.code(), programName(), ranges, t);
            // A missing or empty range list means the object produced no code; for a block, the
            // message says it is unreachable from Start/Enter.
            if (ranges == null || ranges.isEmpty()) {
                status.setText(what instanceof Block
                        ? "This block is not reachable from Start/Enter, so it produces no code."
                        : "No code for this.");
            } else {
                // Each range contributes end minus start lines, e.g. ranges [10,14] and [20,21]
                // give 4 + 1 = 5 highlighted lines.
                int lines = ranges.stream().mapToInt(x -> x[1] - x[0]).sum();
                status.setText("Highlighted " + lines + " line(s) of " + t.lang()
                               + " generated from " + describe(what) + ".");
            }
        } catch (FlowException e) {
            console.setText("");
            reportError(e);
        }
    }

    /**
     * Wording for the status line; an object of any other type is called "it".
     */
    private static String describe(Object o) {
        if (o instanceof Block b) return "the " + b.title() + " block";
        if (o instanceof Method m) return "method " + m.qualified();
        if (o instanceof BlockDef d) return "class " + d.name;
        return "it";
    }

    /** Message, the owning method in the log, and red at the block plus a jump to its class window. */
    final void reportError(FlowException e) {
        // The block can be null, and the canvas owner is null on the main program canvas, so a
        // main-program error names no method and opens no editor.
        Block b = e.block;
        Method where = b == null ? null : b.canvas().owner;
        // Name the method only when the message does not already name it or its class.
        String msg = e.getMessage() == null ? "" : e.getMessage();
        // Example: with a qualified method name "Counter.add" and a message that already contains
        // "Counter", the " in Counter.add" prefix is left out so the name is not repeated.
        boolean named = where != null && (msg.contains(where.qualified()) || msg.contains(where.cls.name));
        console.append(">> error" + (where == null || named ? "" : " in " + where.qualified())
                               + ": " + msg + "\n");
        if (b != null) {
            // The failing block is marked red on its own canvas. For a class method, that class's
            // editor opens on the method, so the mark is visible at once.
            b.canvas().setError(b);
            if (where != null) openEditor(where.cls).showMethod(where);
        }
    }

    // ---------- file ----------

    private void markSaved() {
        // The saved state is a full program snapshot string, taken after every load, save and
        // reset.
        savedSnapshot = ProgramIO.snapshot(lib);
    }

    private boolean isDirty() {
        // Any difference from the saved snapshot counts as a change; undoing edits back to the
        // saved state makes the program clean again.
        return !ProgramIO.snapshot(lib).equals(savedSnapshot);
    }

    /** The same save prompt that New Program and Open show. */
    boolean confirmDiscardForRestart() {
        // Lets other windows use the same save prompt before they restart the application.
        return confirmDiscard();
    }

    /** Show a line in the status bar (used after work done elsewhere). */
    void notice(String text) {
        status.setText(text);
    }

    private boolean confirmDiscard() {
        // Returns false while a program runs. Otherwise Yes returns the result of save() (false if
        // Save As is cancelled or fails), No returns true, and Cancel or closing the dialog
        // returns false.
        if (worker != null) {
            JOptionPane.showMessageDialog(this, Text.t("Stop the running program first."));
            return false;
        }
        if (!isDirty()) return true;
        int r = JOptionPane.showConfirmDialog(this,
                "Save changes to " + (currentFile == null ? "the program" : currentFile.getName()) + "?",
                APP, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        if (r == JOptionPane.YES_OPTION) return save();
        return r == JOptionPane.NO_OPTION;
    }

    private void exit() {
        if (!confirmDiscard()) return;
        // The window is disposed, then the JVM exits, ending any other open windows and background
        // threads too.
        dispose();
        System.exit(0);
    }

    /**
     * Called after the library already holds the new program. Editors are closed first because
     * they belong to the old definitions, a project's stored target is applied, and markSaved()
     * makes the loaded state the clean one.
     */
    private void resetTo(File file, Project p) {
        closeEditors();
        currentFile = file;
        project = p;
        if (p != null && p.target() != null) Settings.setTarget(p.target());
        console.setText("");
        markSaved();
        updateTitle();
    }

    private void newProgram() {
        if (!confirmDiscard()) return;
        // Canvas and library are both cleared, then a single Start block is placed at (300, 30).
        canvas.clear();
        lib.clear();
        canvas.addBlock(BlockType.START, 300, 30);
        resetTo(null, null);
        status.setText(Text.t("New program. Drag blocks from the palette."));
    }

    private JFileChooser chooser(boolean forOpen) {
        // Starts in the open file's folder, else the project folder, else the chooser's default
        // folder. The Open chooser also accepts folders, so a project folder can be picked
        // directly.
        File dir = currentFile != null ? currentFile.getAbsoluteFile().getParentFile()
                : (project != null ? project.dir.toFile() : null);
        JFileChooser fc = new JFileChooser(dir);
        if (forOpen) {
            fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            fc.setFileFilter(new FileNameExtensionFilter(
                    "EVIA Paradigma programs and projects (*.evia, *.eviaproj)", "evia", "eviaproj"));
        } else {
            fc.setFileFilter(new FileNameExtensionFilter("EVIA Paradigma programs (*.evia)", "evia"));
        }
        return fc;
    }

    private void open() {
        if (worker != null) return;
        JFileChooser fc = chooser(true);
        fc.setDialogTitle(Text.t("Open program or project"));
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        openFile(fc.getSelectedFile());
    }

    /** Open a program file, or a project folder / .eviaproj file. */
    void openFile(File file) {
        // The save prompt comes before anything is read, so a cancelled prompt leaves the current
        // program untouched.
        if (!confirmDiscard()) return;
        try {
            Path path = file.toPath();
            // A folder or a .eviaproj file is opened as a project: its main program is loaded and
            // becomes currentFile. A folder without a project file gives null, which is reported
            // as an IOException.
            if (Files.isDirectory(path) || file.getName().endsWith(".eviaproj")) {
                Project p = Files.isDirectory(path) ? Project.inFolder(path) : Project.load(path);
                if (p == null) throw new IOException(file + " is not an EVIA Paradigma project folder (no .eviaproj file)");
                ProgramIO.load(lib, p.mainProgram());
                resetTo(p.mainProgram().toFile(), p);
                status.setText("Opened project " + p.name() + " (" + p.dir + ")");
            } else {
                ProgramIO.load(lib, path);
                // For a plain program file, Project.ofProgram decides which project, if any, the
                // file belongs to.
                resetTo(file, Project.ofProgram(path));
                status.setText("Opened " + file.getName());
            }
        } catch (IOException e) {
            // Load errors from either branch are shown in one error dialog.
            JOptionPane.showMessageDialog(this, e.getMessage(), "Open failed", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void openProject() {
        if (worker != null) return;
        // Starts in the default projects folder when it exists.
        JFileChooser fc = new JFileChooser(Files.isDirectory(Project.defaultParent())
                ? Project.defaultParent().toFile() : null);
        fc.setDialogTitle(Text.t("Open project folder"));
        fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        fc.setFileFilter(new FileNameExtensionFilter("EVIA Paradigma projects (*.eviaproj)", "eviaproj"));
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File f = fc.getSelectedFile();
        // A plain file other than .eviaproj is replaced by its folder; for example, picking
        // .../MyProject/main.evia opens .../MyProject as a project folder.
        if (f.isFile() && !f.getName().endsWith(".eviaproj")) f = f.getParentFile();
        openFile(f);
    }

    private void closeProject() {
        // Same reset as New Program, but only when a project is open, and with the same save
        // prompt.
        if (project == null) {
            status.setText(Text.t("No project is open."));
            return;
        }
        if (!confirmDiscard()) return;
        canvas.clear();
        lib.clear();
        canvas.addBlock(BlockType.START, 300, 30);
        resetTo(null, null);
    }

    private boolean save() {
        // Returns whether the program ended up saved, which confirmDiscard and the Git commands
        // depend on.
        if (currentFile == null) return saveAs();
        return saveTo(currentFile);
    }

    private boolean saveAs() {
        JFileChooser fc = chooser(false);
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return false;
        File f = fc.getSelectedFile();
        // ".evia" is added only when the name has no dot at all: "demo" becomes "demo.evia", while
        // "demo.txt" and "my.v2" are kept as typed.
        if (!f.getName().contains(".")) f = new File(f.getPath() + ".evia");
        // Replacing an existing file asks first, except when it is the file already open.
        if (f.exists() && !f.equals(currentFile)
                && JOptionPane.showConfirmDialog(this, f.getName() + " exists. Replace it?",
                        "Save As", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return false;
        }
        if (saveTo(f)) {
            // After a successful Save As, the project is worked out again from the new location,
            // so moving a program in or out of a project folder changes project mode.
            project = Project.ofProgram(f.toPath());
            updateTitle();
            return true;
        }
        return false;
    }

    private boolean saveTo(File f) {
        try {
            // currentFile changes only if the save succeeds. The status line counts the library's
            // modules, e.g. "Saved demo.evia and 2 module(s)".
            ProgramIO.save(lib, f.toPath());
            currentFile = f;
            markSaved();
            updateTitle();
            int modules = lib.modules().size();
            status.setText("Saved " + f.getName()
                    + (modules > 0 ? " and " + modules + " module(s)" : ""));
            return true;
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Save failed", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /** Extract one example (with its companion module) to a temp dir and return the .evia path. */
    static Path extractExample(String name) throws IOException {
        // Each call uses a new temporary folder. deleteOnExit removes entries in reverse order of
        // registration, so the files registered after the folder are deleted before it.
        Path dir = Files.createTempDirectory("evia-example");
        dir.toFile().deleteOnExit();
        // The companion module files are copied with every example, so an example that imports a
        // module finds it at the same relative path.
        List<String> files = new ArrayList<>(List.of(EXAMPLE_FILES));
        files.add(name);
        for (String f : files) {
            // A relative resource name resolves against this class's package, so every file is
            // read from the examples/ resource folder next to it. A missing resource becomes an
            // IOException.
            try (InputStream in = MainFrame.class.getResourceAsStream("examples/" + f)) {
                if (in == null) throw new IOException("example " + f + " is missing");
                Path target = dir.resolve(f);
                // Creates subfolders such as boards/ or modules/ inside the temporary folder
                // before copying.
                Files.createDirectories(target.getParent());
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                target.toFile().deleteOnExit();
            }
        }
        // The returned path keeps the subfolder, e.g. <temp>/boards/blink.evia, while a companion
        // module sits at <temp>/modules/counter.eviam.
        return dir.resolve(name);
    }

    private void openExample(String name) {
        openExample(name, null);
    }

    private void openExample(String name, ExampleFamily family) {
        if (!confirmDiscard()) return;
        try {
            // The example is loaded from its temporary copy.
            ProgramIO.load(lib, extractExample(name));
            // Classes from the temporary example module become part of the program itself.
            for (BlockDef d : lib.defs()) d.module = null;
            // Tells library listeners that the module links changed, which also refreshes any open
            // editors.
            lib.changed();
            // No file and no project, so Save asks for a location instead of writing into the
            // temporary folder.
            resetTo(null, null);
            // Set after resetTo, whose updateTitle would otherwise show only the application name.
            setTitle(APP + " - example " + name);
            // PIC32 examples always switch to PIC32 C; only the esk2 example also forces its
            // specific board.
            if (family == ExampleFamily.PIC32) {
                // PIC32 C; the esk2 example needs the Ethernet Starter Kit II board.
                Settings.setTarget(Settings.target().withLang(Target.Lang.PIC32));
                if (name.contains("esk2")) Settings.setBoard(Board.PIC32_ESK2);
            } else if (family == ExampleFamily.STM32) {
                // Keep Arduino or STM32 C, otherwise switch to STM32 C; with Arduino, pick an STM32 board.
                if (Settings.target().lang() != Target.Lang.ARDUINO
                        && Settings.target().lang() != Target.Lang.STM32) {
                    Settings.setTarget(Settings.target().withLang(Target.Lang.STM32));
                }
                if (Settings.target().lang() == Target.Lang.ARDUINO && !Settings.board().isStm32())
                    Settings.setBoard(Settings.board(Target.Lang.STM32));
            } else if (family != null) {
                // An example for an AVR/ESP32 board: keep Arduino or bare-metal AVR, otherwise
                // switch to Arduino, then pick a board of the family.
                if (Settings.target().lang() != Target.Lang.ARDUINO
                        && Settings.target().lang() != Target.Lang.AVR) {
                    Settings.setTarget(Settings.target().withLang(Target.Lang.ARDUINO));
                }
                // Trace for an ESP32 example while bare-metal AVR is selected: AVR is kept by the
                // first check, the board becomes ESP32 if it is not one already, and the final
                // check then switches the language to Arduino.
                Board b = Settings.board();
                if (family == ExampleFamily.ESP32 && !b.isEsp32()) Settings.setBoard(Board.ESP32);
                if (family == ExampleFamily.ARDUINO && !b.isArduinoAvr()) Settings.setBoard(Board.UNO);
                // Bare-metal AVR code cannot target an ESP32 board.
                if (family == ExampleFamily.ESP32 && Settings.target().lang() == Target.Lang.AVR) {
                    Settings.setTarget(Settings.target().withLang(Target.Lang.ARDUINO));
                }
            } else if (name.startsWith("boards/") && !Settings.target().embedded()) {
                // The board examples are for boards, so the language follows them.
                Settings.setTarget(Settings.target().withLang(Target.Lang.ARDUINO));
            }
            // Android and FPGA examples force a matching language after the board logic; an FPGA
            // example keeps whichever FPGA language is already active.
            if (name.startsWith("android/") && Settings.target().lang() != Target.Lang.ANDROID) {
                Settings.setTarget(Settings.target().withLang(Target.Lang.ANDROID));
            }
            if (name.startsWith("fpga/") && !Settings.target().lang().fpga()) {
                Settings.setTarget(Settings.target().withLang(Target.Lang.SYSTEMVERILOG));
            }
            // Picks the hint by path prefix. For board examples it names the board of the language
            // that is now selected.
            status.setText(name.startsWith("android/")
                    ? "Example " + name + ". Run (F5) simulates the phone; "
                      + "Generate Code (F7), then Build and Install on Phone."
                    : name.startsWith("fpga/")
                    ? "Example " + name + ". Run (F5) simulates it; Generate Code (F7) makes the "
                      + "hardware design for your FPGA board."
                    : name.startsWith("boards/")
                    ? "Example " + name + ". Run (F5) simulates the board's pins; Generate Code "
                      + "(F7) makes the code for " + Settings.board(Settings.target().lang()).display + "."
                    : "Example " + name + ". Press Run (F5). Save it to keep your changes.");
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Example", JOptionPane.ERROR_MESSAGE);
        }
    }

    // ---------- modules ----------

    private File modulesDir() {
        // Module dialogs start in the project's modules folder, else the program's folder, else
        // (null) the chooser's default.
        if (project != null) return project.modulesDir().toFile();
        return currentFile == null ? null : currentFile.getAbsoluteFile().getParentFile();
    }

    private void importModule() {
        if (worker != null) return;
        JFileChooser fc = new JFileChooser(modulesDir());
        fc.setDialogTitle(Text.t("Import module"));
        fc.setFileFilter(new FileNameExtensionFilter("EVIA Paradigma modules (*.eviam)", "eviam"));
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        try {
            // The status line lists the classes the import added, joined with commas, or "no new
            // classes".
            List<BlockDef> added = ProgramIO.importModule(lib, fc.getSelectedFile().toPath());
            StringBuilder names = new StringBuilder();
            for (BlockDef d : added) names.append(names.isEmpty() ? "" : ", ").append(d.name);
            status.setText("Imported " + fc.getSelectedFile().getName() + ": "
                    + (names.isEmpty() ? "no new classes" : names));
            // An unsaved program has no folder for the relative module path, hence the console
            // note.
            if (currentFile == null) {
                console.append(">> note: save the program so it remembers the module (stored as a path relative to the program)\n");
            }
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Import failed", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void exportModule() {
        if (worker != null) return;
        // Without classes the dialog would be empty, so the command stops with a hint.
        if (lib.defs().isEmpty()) {
            JOptionPane.showMessageDialog(this, Text.t("There are no classes yet. Create one with Edit > New Class."));
            return;
        }
        JPanel boxes = new JPanel(new GridLayout(0, 1));
        List<JCheckBox> checks = new ArrayList<>();
        for (BlockDef d : lib.defs()) {
            // Classes not yet in a module start checked; classes already in one show that module's
            // file name and start unchecked.
            JCheckBox c = new JCheckBox(d.name
                    + (d.module == null ? "" : "   (now in " + java.nio.file.Path.of(d.module).getFileName() + ")"),
                    d.module == null);
            checks.add(c);
            boxes.add(c);
        }
        Object[] msg = {"Classes to move into the module file:", new JScrollPane(boxes)};
        if (JOptionPane.showConfirmDialog(this, msg, "Export classes as module",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        List<BlockDef> chosen = new ArrayList<>();
        for (int i = 0; i < checks.size(); i++) {
            // Check box i belongs to lib.defs().get(i); the modal dialog keeps the list from
            // changing in between.
            if (checks.get(i).isSelected()) chosen.add(lib.defs().get(i));
        }
        // Nothing checked means nothing to export; the command ends without a file chooser.
        if (chosen.isEmpty()) return;

        File dir = modulesDir();
        JFileChooser fc = new JFileChooser(dir);
        fc.setDialogTitle(Text.t("Save module"));
        fc.setFileFilter(new FileNameExtensionFilter("EVIA Paradigma modules (*.eviam)", "eviam"));
        // The suggested name is the single chosen class's name, or "classes" when several are
        // chosen, passed through Project.safeName.
        fc.setSelectedFile(new File(dir,
                Project.safeName(chosen.size() == 1 ? chosen.get(0).name : "classes") + ".eviam"));
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File f = fc.getSelectedFile();
        // ".eviam" is added unless the name already ends with it: "sensors" becomes
        // "sensors.eviam" and "sensors.txt" becomes "sensors.txt.eviam".
        if (!f.getName().endsWith(".eviam")) f = new File(f.getPath() + ".eviam");
        try {
            if (f.getAbsoluteFile().getParentFile() != null) {
                // Creates the target folder first, e.g. a project's modules folder that does not
                // exist yet.
                Files.createDirectories(f.getAbsoluteFile().getParentFile().toPath());
            }
            ProgramIO.exportModule(lib, chosen, f.toPath());
            status.setText("Saved " + chosen.size() + " class(es) to " + f.getName()
                    + (currentFile == null ? " - save the program to keep the link to the module" : ""));
            // An already-saved program is saved again at once so it records the link to the new
            // module; an unsaved one gets a hint in the status line instead.
            if (currentFile != null) save(); // store the module link now
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Export failed", JOptionPane.ERROR_MESSAGE);
        }
    }

    // ---------- projects ----------

    private void newProject() {
        // The save prompt comes first because a successful creation replaces the current program.
        if (!confirmDiscard()) return;
        JTextField name = new JTextField("MyProject", 22);
        JTextField location = new JTextField(Project.defaultParent().toString(), 30);
        JButton browse = new JButton(Text.t("Browse..."));
        browse.addActionListener(e -> {
            JFileChooser fc = new JFileChooser(location.getText());
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
                location.setText(fc.getSelectedFile().getPath());
        });

        // The Git check box starts checked only when git is installed, and is greyed out
        // otherwise.
        boolean hasGit = GitService.available();
        JCheckBox git = new JCheckBox(hasGit
                ? "Create a Git repository (branch main) and commit" : "Create a Git repository (git is not installed)", hasGit);
        git.setEnabled(hasGit);

        JLabel preview = new JLabel(" ");
        // The preview shows the folder that will be created, location joined with the trimmed
        // name. It is updated on every edit of either text field.
        Runnable upd = () -> preview.setText("<html><small>Folder: "
                + Path.of(location.getText(), name.getText().trim())
                + "<br>with main.evia, modules/, build/, README.md, .gitignore</small></html>");
        upd.run();
        DocumentListener dl = new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                upd.run();
            }

            public void removeUpdate(DocumentEvent e) {
                upd.run();
            }

            public void changedUpdate(DocumentEvent e) {
                upd.run();
            }
        };
        name.getDocument().addDocumentListener(dl);
        location.getDocument().addDocumentListener(dl);

        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints g = new GridBagConstraints();
        g.insets = new Insets(4, 4, 4, 4);
        g.anchor = GridBagConstraints.WEST;
        g.gridx = 0;
        g.gridy = 0;
        p.add(new JLabel(Text.t("Project name:")), g);
        g.gridx = 1;
        g.fill = GridBagConstraints.HORIZONTAL;
        p.add(name, g);
        g.gridx = 0;
        g.gridy = 1;
        g.fill = GridBagConstraints.NONE;
        p.add(new JLabel(Text.t("Location:")), g);
        g.gridx = 1;
        g.fill = GridBagConstraints.HORIZONTAL;
        p.add(location, g);
        g.gridx = 2;
        g.fill = GridBagConstraints.NONE;
        p.add(browse, g);
        g.gridx = 1;
        g.gridy = 2;
        g.gridwidth = 2;
        p.add(git, g);
        g.gridy = 3;
        p.add(preview, g);

        // Keeps reshowing the dialog, with the user's input kept, while the name is invalid. After
        // any attempt to create the project, successful or not, the loop ends; Cancel ends it at
        // once.
        while (JOptionPane.showConfirmDialog(this, p, "New Project", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            if (!Project.validName(name.getText().trim())) {
                JOptionPane.showMessageDialog(this, Text.t("Choose a folder name without / \\ : * ? \" < > |"));
                continue;
            }
            try {
                Project proj = Project.create(Path.of(location.getText().trim()), name.getText().trim());
                // The project stores the current target, so reopening it restores the language.
                proj.setTarget(Settings.target());
                canvas.clear();
                lib.clear();
                // a starter program instead of an empty canvas
                starterProgram(canvas, proj.name());
                ProgramIO.save(lib, proj.mainProgram());
                resetTo(proj.mainProgram().toFile(), proj);
                status.setText("Created project " + proj.name() + " in " + proj.dir);

                // The repository is initialised in the background; only when that succeeds is a
                // first commit attempted.
                if (git.isSelected()) {
                    gitTask("Creating repository",
                            () -> {
                                GitService.init(proj.dir);
                                return "Initialized Git repository (branch main) in " + proj.dir;
                            },
                            () -> commitWithMessage(proj.dir, "Create project " + proj.name()));
                }
            } catch (IOException e) {
                JOptionPane.showMessageDialog(this, e.getMessage(), "New Project", JOptionPane.ERROR_MESSAGE);
            }
            break;
        }
    }

    /** The starter program for a new project. */
    static void starterProgram(FlowCanvas c, String name) {
        // Builds Start, Print and End stacked vertically at x = 300 and chains them through output
        // 0.
        Block start = c.addBlock(BlockType.START, 300, 30);
        Block print = c.addBlock(BlockType.PRINT,
                "\"Hello from " + name.replace("\\", "\\\\").replace("\"", "\\\"") + "!\"", null, 300, 125);
        Block end = c.addBlock(BlockType.END, 300, 220);
        c.connect(start, 0, print);
        c.connect(print, 0, end);
    }

    // ---------- Git ----------

    private interface GitStep { String run() throws IOException; }

    /** The folder for Git: project folder, or the directory of the open program file. */
    private Path gitDir() {
        // The project folder, or the folder of the open file, or null for a program never saved.
        if (project != null) return project.dir;
        return currentFile == null ? null : currentFile.getAbsoluteFile().getParentFile().toPath();
    }

    private void updateGitMenu() {
        Path dir = gitDir();
        // Items stay visible; outside a repository they are greyed out.
        boolean installed = GitService.available();
        // A repository counts only when there is a folder, git is installed, no task is busy and
        // GitService.isRepo confirms it; so every repository item is greyed while a task runs.
        boolean repo = dir != null && !gitBusy && installed && GitService.isRepo(dir);
        gitInitItem.setEnabled(!gitBusy && !repo);
        for (JMenuItem i : gitItems) i.setEnabled(repo);
        gitInitItem.setText(installed
                ? "Initialize Repository"
                : "Initialize Repository (install git first)");
    }

    /** Run a long Git step off the UI thread; next runs on success (still on the UI thread). */
    private void gitTask(String what, GitStep step, Runnable next) {
        // Only one Git task at a time; a second request just shows a busy message. `next` runs on
        // the event thread and only after the step succeeded.
        if (gitBusy) {
            status.setText(Text.t("Git is still busy..."));
            return;
        }
        gitBusy = true;
        status.setText(what + "...");
        console.append(">> git: " + what.toLowerCase() + "\n");
        new SwingWorker<String, Void>() {
            // The step runs on a background thread; the string it returns is shown in the console.
            protected String doInBackground() throws Exception {
                return step.run();
            }

            protected void done() {
                // Cleared before `next` runs, so a follow-up gitTask (such as a commit after init)
                // is not refused as busy.
                gitBusy = false;
                try {
                    String out = get();
                    if (out != null && !out.isBlank()) console.append(out.strip() + "\n");
                    status.setText(what + ": done.");
                    if (next != null) next.run();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    // The cause's message goes to the console in full and, shortened, to the error
                    // dialog, with a sign-in hint when it looks like a login failure.
                    String m = e.getCause().getMessage();
                    console.append(">> git error: " + m + "\n");
                    status.setText(what + " failed.");
                    // Add a sign-in hint when git failed for lack of a GitHub login.
                    String hint = m != null && (m.contains("Authentication")
                            || m.contains("could not read Username")
                            || m.contains("Permission denied")
                            || m.contains("terminal prompts disabled"))
                            ? "\n\nGit has no GitHub login on this computer yet. Sign in once in a terminal, e.g.\n"
                              + "  gh auth login        (GitHub CLI)\n"
                              + "  or: git push   (Git Credential Manager opens a browser)\n"
                              + "or set up an SSH key, then try again."
                            : "";
                    // shorten also handles a null message.
                    JOptionPane.showMessageDialog(MainFrame.this, shorten(m) + hint, "Git", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /**
     * Caps dialog text at 1500 characters: a 2000-character message shows its first 1500
     * characters followed by "...".
     */
    private static String shorten(String s) {
        if (s == null) return "unknown error";
        return s.length() > 1500 ? s.substring(0, 1500) + "..." : s;
    }

    /** Git missing: say so plainly and offer the download. */
    private boolean requireGit() {
        // Returns false whenever git is missing; the user can open the download page from the
        // prompt.
        if (GitService.available()) return true;
        int r = JOptionPane.showConfirmDialog(this,
                "Git is not installed on this computer.\nOpen the download page (git-scm.com)?",
                "Git", JOptionPane.YES_NO_OPTION);
        if (r == JOptionPane.YES_OPTION) HelpWindow.browse(this, "https://git-scm.com/downloads");
        return false;
    }

    /** Save first so the newest state is committed; returns the folder, or null if cancelled. */
    private Path saveForGit() {
        if (!requireGit()) return null;
        // The condition reads (currentFile != null && !isDirty()) || save(): a clean,
        // already-saved program is not saved again, while anything else goes through save() and
        // possibly Save As. If saving fails or is cancelled, null stops the Git command.
        if (currentFile != null && !isDirty() || save()) return gitDir();
        return null;
    }

    /**
     * A .gitignore is written only if none exists, so a user's own file is kept. The first commit
     * follows only if init succeeded.
     */
    private void gitInit() {
        Path dir = saveForGit();
        if (dir == null) return;
        gitTask("Creating repository",
                () -> {
                    GitService.init(dir);
                    Path ignore = dir.resolve(".gitignore");
                    if (!Files.exists(ignore))
                        Files.writeString(ignore, "build/\n*.exe\n.DS_Store\n", StandardCharsets.UTF_8);
                    return "Initialized Git repository (branch main) in " + dir;
                },
                () -> commitWithMessage(dir, "Initial commit"));
    }

    private void gitCommit() {
        Path dir = saveForGit();
        if (dir == null) return;
        try {
            // Committing outside a repository initialises one instead, and that path makes the
            // first commit.
            if (!GitService.isRepo(dir)) {
                gitInit();
                return;
            }
            // Reads the status on the event thread; an empty status means there is nothing to
            // commit.
            String changes = GitService.status(dir);
            if (changes.isBlank()) {
                status.setText(Text.t("Nothing to commit - everything is committed."));
                JOptionPane.showMessageDialog(this, Text.t("Nothing to commit: all changes are already committed."),
                        "Commit", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            // The Git identity is ensured before asking for the message; a null message means the
            // user cancelled.
            if (!GitDialogs.ensureIdentity(this, dir)) return;
            String msg = GitDialogs.commitMessage(this, changes, "Update " + programName());
            if (msg == null) return;
            gitTask("Committing", () -> GitService.commitAll(dir, msg), null);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Commit", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * The commit made without a dialog after a repository is created. It skips silently when
     * nothing changed and only logs to the console when there is no identity or an error.
     */
    private void commitWithMessage(Path dir, String msg) {
        try {
            if (GitService.status(dir).isBlank()) return;   // nothing changed since save
            if (!GitDialogs.ensureIdentity(this, dir)) {
                console.append(">> git: no commit made (no name/e-mail). Use Git > Commit later.\n");
                return;
            }
            gitTask("Committing", () -> GitService.commitAll(dir, msg), null);
        } catch (IOException e) {
            console.append(">> git error: " + e.getMessage() + "\n");
        }
    }

    /**
     * Without a remote, push turns into Connect to GitHub.
     */
    private void gitPush() {
        Path dir = gitDir();
        if (dir == null || !requireGit()) return;
        try {
            if (GitService.remoteUrl(dir).isEmpty()) {
                gitConnect();
                return;
            }
            // Unsaved program changes or uncommitted files trigger a prompt. Yes commits without
            // pushing, No pushes only what is already committed, and Cancel or closing the dialog
            // stops.
            if (isDirty() || !GitService.status(dir).isBlank()) {
                int r = JOptionPane.showConfirmDialog(this,
                        "There are changes that are not committed.\nCommit them before pushing?",
                        "Push", JOptionPane.YES_NO_CANCEL_OPTION);
                if (r == JOptionPane.CANCEL_OPTION || r == JOptionPane.CLOSED_OPTION) return;
                if (r == JOptionPane.YES_OPTION) {
                    gitCommit();            // commit only; no push this time
                    return;
                }
            }
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Push", JOptionPane.ERROR_MESSAGE);
            return;
        }
        gitTask("Pushing to GitHub", () -> GitService.push(dir), null);
    }

    private void gitPull() {
        Path dir = gitDir();
        if (dir == null || !requireGit()) return;
        // A dirty program must be saved first; if that fails or is cancelled, nothing is pulled.
        if (isDirty() && !save()) return;   // never pull over unsaved changes
        gitTask("Pulling", () -> GitService.pull(dir),
                () -> {
                    // After a successful pull, the open file is reloaded from disk. Editors are
                    // closed because their definitions were replaced, and the reloaded state
                    // becomes the clean one.
                    if (currentFile != null) {
                        try {
                            ProgramIO.load(lib, currentFile.toPath());
                            closeEditors();
                            markSaved();
                            status.setText("Pulled and reloaded " + currentFile.getName());
                        } catch (IOException e) {
                            console.append(">> could not reload: " + e.getMessage() + "\n");
                        }
                    }
                });
    }

    private void gitConnect() {
        Path dir = saveForGit();
        if (dir == null) return;
        try {
            // The current remote is read only from an existing repository, otherwise the dialog
            // starts empty.
            String current = GitService.isRepo(dir) ? GitService.remoteUrl(dir) : "";
            GitDialogs.Remote r = GitDialogs.connect(this, current,
                    project != null ? project.name() : programName());
            if (r == null) return;
            // Connecting also initialises the repository when needed, then sets the remote to the
            // chosen URL.
            if (!GitService.isRepo(dir)) GitService.init(dir);
            GitService.setRemote(dir, r.url());
            console.append(">> git: origin = " + r.url() + "\n");
            status.setText("Connected to " + r.url());
            if (!r.pushNow()) return;

            // With uncommitted changes, the commit runs first and the push is chained to run only
            // if the commit succeeded; with none, it pushes straight away.
            String changes = GitService.status(dir);
            if (!changes.isBlank()) {
                if (!GitDialogs.ensureIdentity(this, dir)) return;
                String msg = GitDialogs.commitMessage(this, changes, "Update " + programName());
                if (msg == null) return;
                gitTask("Committing", () -> GitService.commitAll(dir, msg),
                        () -> gitTask("Pushing to GitHub", () -> GitService.push(dir), null));
            } else {
                gitTask("Pushing to GitHub", () -> GitService.push(dir), null);
            }
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Connect to GitHub", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void gitOpenWeb() {
        Path dir = gitDir();
        if (dir == null) return;
        try {
            String remote = GitService.remoteUrl(dir);
            // A GitHub remote opens in the browser; with no remote at all the Connect dialog
            // opens; any other remote is just shown to the user.
            String web = GitService.webUrl(remote);
            if (web != null) HelpWindow.browse(this, web);
            else if (remote.isEmpty()) gitConnect();
            else JOptionPane.showMessageDialog(this, "The remote is not on GitHub:\n" + remote);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Git", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void gitShow(String what) {
        Path dir = gitDir();
        if (dir == null) return;
        try {
            String text;
            // "History" shows the log; any other value builds a status summary of folder, branch,
            // remote and changes.
            if (what.equals("History")) {
                text = GitService.log(dir);
            } else {
                String s = GitService.status(dir);
                String remote = GitService.remoteUrl(dir);
                text = "Folder:  " + dir + "\n"
                        + "Branch:  " + GitService.branch(dir) + "\n"
                        + "Remote:  " + (remote.isEmpty() ? "(none - use Git > Connect to GitHub)" : remote) + "\n\n"
                        + (s.isBlank() ? "Nothing to commit." : "Changes:\n" + s);
            }
            GitDialogs.showText(this, "Git " + what, text);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Git", JOptionPane.ERROR_MESSAGE);
        }
    }
}
