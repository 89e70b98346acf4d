package io.dave;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DaveInstallerTest {

    @AfterEach
    void closeWindows() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }

    @Test
    void startsOnWelcomeAndNextLeadsToLicense() throws Exception {
        JFrame frame = start();
        assertTrue(showing(frame, "Welcome"));
        click(frame, "NEXT");
        waitFor(() -> showing(frame, "License"));
        assertTrue(button(frame, "License").isEnabled());
        assertFalse(button(frame, "Welcome").isEnabled());
    }

    @Test
    void licenseKeyIsRefusedWhenEmptyAndByTheBundledInstaller() throws Exception {
        JFrame frame = start();
        click(frame, "NEXT");
        waitFor(() -> showing(frame, "License"));
        click(frame, "NEXT");
        assertEquals("License key cannot be empty!", dialogMessage());
        assertTrue(showing(frame, "License"));

        SwingUtilities.invokeAndWait(() -> all(frame, JTextField.class).get(0).setText("ABCD-1234"));
        click(frame, "NEXT");
        assertEquals("Invalid license key. Please check and try again.", dialogMessage());
        waitFor(() -> log(frame).contains("License [not found]."));
        assertTrue(log(frame).contains("ABCD-1234"), log(frame));
        waitFor(() -> showing(frame, "License") && button(frame, "License").isEnabled());
        assertFalse(button(frame, "Installation").isEnabled());
    }

    private static JFrame start() throws Exception {
        DaveInstaller.main(new String[0]);
        waitFor(() -> frame() != null);
        return frame();
    }

    private static JFrame frame() {
        for (Frame frame : Frame.getFrames()) {
            if (frame.isShowing() && frame.getTitle().equals("Dave Installer (TRIAL)")) {
                return (JFrame) frame;
            }
        }
        return null;
    }

    private static <T extends Component> List<T> all(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(all((Container) component, type));
            }
        }
        return found;
    }

    /** Whether the card titled {@code title} is the one on screen. */
    private static boolean showing(JFrame frame, String title) {
        return all(frame, JLabel.class).stream().anyMatch(l -> l.isShowing() && title.equals(l.getText()));
    }

    private static JButton button(JFrame frame, String text) {
        return all(frame, JButton.class).stream().filter(b -> b.isShowing() && text.equals(b.getText())).findFirst().orElseThrow();
    }

    private static void click(JFrame frame, String text) {
        SwingUtilities.invokeLater(() -> button(frame, text).doClick());
    }

    private static String log(JFrame frame) {
        return all(frame, JTextArea.class).get(0).getText();
    }

    /** Waits for the showing message dialog, reads its message and closes it. */
    private static Object dialogMessage() throws Exception {
        waitFor(() -> dialog() != null);
        JDialog dialog = dialog();
        Object message = all(dialog, JOptionPane.class).get(0).getMessage();
        SwingUtilities.invokeAndWait(dialog::dispose);
        return message;
    }

    private static JDialog dialog() {
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing()) {
                return (JDialog) window;
            }
        }
        return null;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }
}
