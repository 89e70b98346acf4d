/*
 * Drives the installer's Swing window end to end: each test launches it through main, finds
 * components by walking the frame's container tree, queues button clicks on the event thread and
 * polls until labels, log text or dialogs appear. A local HTTP server on a free port serves the
 * launcher bytes after a chosen number of HTTP 500 answers, and hands its URL over through the
 * dave.launcher.url system property. A temporary security manager turns process launch or JVM exit
 * into exceptions the tests can observe. After each test the server is stopped and every window
 * disposed, so the next test finds only its own frame.
 */
package io.dave;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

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

import com.sun.net.httpserver.HttpServer;

class DaveInstallerTest {
    /**
     * Set only by serve, so it stays null in tests that never call it; cleanup checks for that.
     */
    private HttpServer server;

    @AfterEach
    void closeWindows() throws Exception {
        if (server != null) {
            // A delay of 0 stops the server at once and frees its port before the next test.
            server.stop(0);
        }
        // Disposal runs on the event thread, and invokeAndWait blocks until every window is gone.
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
        // click only queues the press, so the card change has to be polled for.
        waitFor(() -> showing(frame, "License"));
        // Buttons titled after the cards act as step markers; only the current step's button is
        // expected to be enabled.
        assertTrue(button(frame, "License").isEnabled());
        assertFalse(button(frame, "Welcome").isEnabled());
    }

    @Test
    @SuppressWarnings("removal")
    void licenseKeyIsRefusedWhenEmptyAndByTheBundledInstaller() throws Exception {
        JFrame frame = start();
        click(frame, "NEXT");
        waitFor(() -> showing(frame, "License"));
        click(frame, "NEXT");
        assertEquals("License key cannot be empty!", dialogMessage());
        assertTrue(showing(frame, "License"));

        // The first text field in the tree is taken as the key field, and it is filled on the
        // event thread.
        SwingUtilities.invokeAndWait(() -> all(frame, JTextField.class).get(0).setText("ABCD-1234"));
        click(frame, "NEXT");
        assertEquals("Invalid license key. Please check and try again.", dialogMessage());
        // Output from the bundled installer is expected in the log, including the key it was
        // handed.
        waitFor(() -> log(frame).contains("License [not found]."));
        assertTrue(log(frame).contains("ABCD-1234"), log(frame));
        waitFor(() -> showing(frame, "License") && button(frame, "License").isEnabled());
        assertFalse(button(frame, "Installation").isEnabled());

        // checkPermission allows everything, so only checkExec changes behaviour and the third
        // NEXT fails with the exact exception text the dialog must show.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExec(String command) {
                throw new SecurityException("cannot run " + command);
            }
        });
        try {
            click(frame, "NEXT");
            assertEquals("Installation failed: java.lang.SecurityException: cannot run java", dialogMessage());
        } finally {
            // Restored in finally so that a failed assertion cannot leave exec blocked for later
            // tests.
            System.setSecurityManager(null);
        }
    }

    // The download and QUIT lie behind the licence check, which the stand-in installer never passes.
    @Test
    void downloadRetriesThenSavesTheLauncherAndShowsCompleted() throws Exception {
        // A fixed seed gives the same 3000 bytes on every run, and 3000 / 1024 truncates to 2,
        // which matches the expected "(2/2 KB)".
        byte[] body = new byte[3000];
        new Random(1).nextBytes(body);
        // Enough 500 answers that the first call is expected to use up its retries, while later
        // requests get the body.
        serve(5, body);
        JFrame frame = start();
        download(frame);
        waitFor(() -> log(frame).contains("Max retries reached. Download failed."));
        // The extra second checks that a failed run does not move to the Completed card late.
        Thread.sleep(1000);
        assertFalse(showing(frame, "Completed"));
        download(frame);
        waitFor(() -> showing(frame, "Completed") && log(frame).contains("Download completed: "));
        String log = log(frame);
        assertTrue(log.contains("Attempt 1 failed: Failed to download file: HTTP 500\nRetrying in 5 seconds...\n"), log);
        assertTrue(log.contains("Downloading... 100% (2/2 KB)"), log);
        // The launcher is expected in the working directory under this name, identical byte for
        // byte.
        assertArrayEquals(body, Files.readAllBytes(Paths.get("dave-launcher.jar")));
        assertTrue(button(frame, "Completed").isEnabled());
    }

    @Test
    @SuppressWarnings("removal")
    void quitStartsTheDownloadedLauncherAndExits() throws Exception {
        // Launcher.main creates this marker, and it is deleted first so that a leftover file
        // cannot pass the test.
        Path marker = Paths.get("launcher-started");
        Files.deleteIfExists(marker);
        serve(0, launcherJar());
        JFrame frame = start();
        download(frame);
        waitFor(() -> showing(frame, "Completed"));
        // An array lets the anonymous security manager record the requested status; -1 means exit
        // was never asked for.
        int[] exitStatus = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                // Throwing keeps the JVM alive. The exception escapes doClick on the event thread,
                // and invokeAndWait rethrows it wrapped in InvocationTargetException.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            assertThrows(InvocationTargetException.class, () -> SwingUtilities.invokeAndWait(() -> button(frame, "QUIT").doClick()));
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(0, exitStatus[0]);
        // Only the served jar's main makes the marker, so its appearance shows the download was
        // run.
        waitFor(() -> Files.exists(marker));
    }

    /** Main class of the launcher jar that the QUIT test serves. */
    public static class Launcher {
        public static void main(String[] args) throws IOException {
            // createFile fails if the file exists, which is why the test deletes it first.
            Files.createFile(Paths.get("launcher-started"));
        }
    }

    private static byte[] launcherJar() throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Launcher.class.getName());
        // For example, io.dave.DaveInstallerTest$Launcher becomes
        // io/dave/DaveInstallerTest$Launcher.class, which is the path both on the classpath and
        // inside the jar.
        String entry = Launcher.class.getName().replace('.', '/') + ".class";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The jar stream must close before toByteArray, or the jar's trailing directory would be
        // missing.
        try (JarOutputStream jar = new JarOutputStream(bytes, manifest);
             InputStream in = Launcher.class.getResourceAsStream("/" + entry)) {
            jar.putNextEntry(new JarEntry(entry));
            in.transferTo(jar);
        }
        return bytes.toByteArray();
    }

    /** Serves {@code body} at dave.launcher.url after answering HTTP 500 {@code failures} times. */
    private void serve(int failures, byte[] body) throws IOException {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back for the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every request is counted, so with failures = 5, requests 0 to 4 get a 500 and the
            // sixth request onward gets the body.
            if (requests.getAndIncrement() < failures) {
                // A length of -1 sends headers with no body.
                exchange.sendResponseHeaders(500, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        // Any path under "/" gets the same response, so only host and port matter here.
        System.setProperty("dave.launcher.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/dave-launcher.jar");
    }

    private static void download(JFrame frame) throws Exception {
        // getDeclaredMethod finds the private method on DaveInstaller itself, and setAccessible
        // lifts the access check.
        Method download = DaveInstaller.class.getDeclaredMethod("downloadDaveLauncher");
        download.setAccessible(true);
        download.invoke(frame);
    }

    private static JFrame start() throws Exception {
        DaveInstaller.main(new String[0]);
        // The frame is found by polling, since main returns nothing to hold on to.
        waitFor(() -> frame() != null);
        return frame();
    }

    private static JFrame frame() {
        for (Frame frame : Frame.getFrames()) {
            // Only a showing frame with this exact title matches, which skips disposed frames.
            if (frame.isShowing() && frame.getTitle().equals("Dave Installer (TRIAL)")) {
                return (JFrame) frame;
            }
        }
        return null;
    }

    /**
     * A depth-first walk in component order; a matching container is both added and searched.
     */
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
        // Labels on hidden cards stay in the tree, so isShowing picks out the visible card.
        return all(frame, JLabel.class).stream().anyMatch(l -> l.isShowing() && title.equals(l.getText()));
    }

    private static JButton button(JFrame frame, String text) {
        // A missing or hidden button fails the test at once through NoSuchElementException.
        return all(frame, JButton.class).stream().filter(b -> b.isShowing() && text.equals(b.getText())).findFirst().orElseThrow();
    }

    private static void click(JFrame frame, String text) {
        // The click is queued and not waited on, so a modal dialog it opens cannot block the test
        // thread.
        SwingUtilities.invokeLater(() -> button(frame, text).doClick());
    }

    private static String log(JFrame frame) {
        // The first text area in the tree is treated as the log.
        return all(frame, JTextArea.class).get(0).getText();
    }

    /** Waits for the showing message dialog, reads its message and closes it. */
    private static Object dialogMessage() throws Exception {
        waitFor(() -> dialog() != null);
        JDialog dialog = dialog();
        Object message = all(dialog, JOptionPane.class).get(0).getMessage();
        // Closing the modal dialog lets the queued click handler return.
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
        // 600 checks 50 ms apart allow about 30 seconds before the test fails.
        for (int i = 0; i < 600; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }
}
