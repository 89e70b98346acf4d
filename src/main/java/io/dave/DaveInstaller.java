/*
 * A Swing setup wizard that steps through four cards (Welcome, License, Installation, Completed)
 * in one CardLayout, while a side column of buttons marks which step is active. A non-empty
 * license key starts a background worker that copies a jar bundled in the resources to a temp
 * file, runs it in a child JVM with the key as its argument, and streams its output into the log
 * area. Certain output lines drive the flow: a done line starts a second worker that downloads a
 * launcher jar into the working directory with retries, and a license rejection line sends the
 * user back to the License card. Only a successful download reaches the Completed card, whose QUIT
 * button starts that launcher if it exists and then exits. Background threads touch the GUI only
 * through publish/process, done or invokeLater.
 */
package io.dave;

import com.formdev.flatlaf.FlatLightLaf;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class DaveInstaller extends JFrame {
    /**
     * Shared by every panel's buttons and both workers, which switch steps by calling show with
     * the card names registered in the constructor.
     */
    private CardLayout cardLayout;
    private JPanel mainPanel;
    /**
     * Created in createInstallationPanel, so that panel must be built before any worker appends to
     * it.
     */
    private JTextArea logsArea;
    /**
     * Step indicators indexed in menu order (0 Welcome to 3 Completed); no listener is attached,
     * so they only show the current step.
     */
    private JButton[] navButtons;

    public DaveInstaller() {
        setTitle("Dave Installer (TRIAL)");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(720, 600);
        setLocationRelativeTo(null);
        setLayout(new BorderLayout());

        JPanel navPanel = new JPanel();
        navPanel.setLayout(new BoxLayout(navPanel, BoxLayout.Y_AXIS));
        navPanel.setBackground(new Color(33, 150, 243));
        // setSize already ran, so getHeight returns 600 here and the column is 200 by 600.
        navPanel.setPreferredSize(new Dimension(200, getHeight()));

        ImageIcon logoIcon = new ImageIcon(getClass().getResource("/logo_dave.png"));
        JLabel logoLabel = new JLabel(logoIcon, SwingConstants.CENTER);
        logoLabel.setFont(new Font("SansSerif", Font.BOLD, 24));
        logoLabel.setForeground(Color.WHITE);
        logoLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        navPanel.add(Box.createVerticalStrut(20));
        navPanel.add(logoLabel);

        String[] menuItems = {"Welcome", "License", "Installation", "Completed"};
        navButtons = new JButton[menuItems.length];

        for (int i = 0; i < menuItems.length; i++) {
            JButton button = new JButton(menuItems[i]);
            button.setFocusPainted(false);
            button.setBackground(new Color(21, 101, 192));
            button.setForeground(Color.WHITE);
            button.setAlignmentX(Component.CENTER_ALIGNMENT);
            button.setMaximumSize(new Dimension(160, 40));
            // All buttons start disabled; the constructor's end and updateNavButtonState enable
            // only the active one.
            button.setEnabled(false);
            navButtons[i] = button;
            navPanel.add(Box.createVerticalStrut(10));
            navPanel.add(button);
        }

        add(navPanel, BorderLayout.WEST);
        cardLayout = new CardLayout();
        mainPanel = new JPanel(cardLayout);

        // The string keys given here are the names that every later cardLayout.show call must use
        // exactly.
        mainPanel.add(createWelcomePanel(), "Welcome");
        mainPanel.add(createLicensePanel(), "License");
        mainPanel.add(createInstallationPanel(), "Installation");
        mainPanel.add(createCompletedPanel(), "Completed");

        add(mainPanel, BorderLayout.CENTER);

        // Initial state: Welcome is shown and index 0 is enabled and highlighted in the lighter
        // blue.
        cardLayout.show(mainPanel, "Welcome");
        navButtons[0].setEnabled(true);
        navButtons[0].setBackground(new Color(33, 150, 243));
    }

    private JPanel createWelcomePanel() {
        JPanel panel = new JPanel(new BorderLayout());
        JLabel titleLabel = new JLabel("Welcome", SwingConstants.CENTER);
        titleLabel.setFont(new Font("SansSerif", Font.BOLD, 28));
        JLabel descLabel = new JLabel("Welcome to the Dave Desktop Setup.", SwingConstants.CENTER);
        descLabel.setFont(new Font("SansSerif", Font.PLAIN, 16));
        JButton nextButton = new JButton("NEXT");
        nextButton.addActionListener(e -> {
            cardLayout.show(mainPanel, "License");
            // Index 1 matches the License card, keeping the side column in step with the shown
            // card.
            updateNavButtonState(1);
        });
        panel.add(titleLabel, BorderLayout.NORTH);
        panel.add(descLabel, BorderLayout.CENTER);
        panel.add(nextButton, BorderLayout.SOUTH);
        return panel;
    }

    private JPanel createLicensePanel() {
        JPanel panel = new JPanel(new BorderLayout());
        JLabel titleLabel = new JLabel("License", SwingConstants.CENTER);
        titleLabel.setFont(new Font("SansSerif", Font.BOLD, 28));
        JLabel descLabel = new JLabel("Please enter your license key.", SwingConstants.CENTER);
        descLabel.setFont(new Font("SansSerif", Font.PLAIN, 16));
        JLabel additionalLabel = new JLabel("Already purchased? Simply enter your license key below to connect with Dave Desktop Pro!", SwingConstants.CENTER);
        additionalLabel.setFont(new Font("SansSerif", Font.PLAIN, 14));
        JPanel inputPanel = new JPanel();
        JTextField licenseField = new JTextField();
        licenseField.setPreferredSize(new Dimension(300, 30));
        inputPanel.add(licenseField);
        JButton nextButton = new JButton("NEXT");
        nextButton.addActionListener(e -> {
            // Trimming makes a whitespace-only entry count as empty, so it is rejected and the
            // field is cleared.
            String licenseKey = licenseField.getText().trim();
            if (!licenseKey.isEmpty()) {
                // startInstallationProcess switches to the Installation card itself and returns at
                // once, because the real work runs on a worker thread.
                startInstallationProcess(licenseKey);
                updateNavButtonState(2);
            } else {
                JOptionPane.showMessageDialog(this, "License key cannot be empty!", "Error", JOptionPane.ERROR_MESSAGE);
                licenseField.setText("");
            }
        });
        JPanel centerPanel = new JPanel(new GridLayout(3, 1));
        centerPanel.add(descLabel);
        centerPanel.add(additionalLabel);
        centerPanel.add(inputPanel);
        panel.add(titleLabel, BorderLayout.NORTH);
        panel.add(centerPanel, BorderLayout.CENTER);
        panel.add(nextButton, BorderLayout.SOUTH);
        return panel;
    }

    private JPanel createInstallationPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        JLabel titleLabel = new JLabel("Installation", SwingConstants.CENTER);
        titleLabel.setFont(new Font("SansSerif", Font.BOLD, 28));
        logsArea = new JTextArea();
        logsArea.setEditable(false);
        JScrollPane scrollPane = new JScrollPane(logsArea);
        panel.add(titleLabel, BorderLayout.NORTH);
        panel.add(scrollPane, BorderLayout.CENTER);
        return panel;
    }

    private JPanel createCompletedPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        JLabel titleLabel = new JLabel("Completed", SwingConstants.CENTER);
        titleLabel.setFont(new Font("SansSerif", Font.BOLD, 28));
        JLabel descLabel = new JLabel("Installation Completed Successfully.", SwingConstants.CENTER);
        descLabel.setFont(new Font("SansSerif", Font.PLAIN, 16));
        JButton quitButton = new JButton("QUIT");
        quitButton.addActionListener(e -> {
            // A relative path resolves against the working directory, the same place
            // downloadDaveLauncher writes the file, so both refer to one file.
            Path jarPath = Paths.get("dave-launcher.jar");
            if (Files.exists(jarPath)) {
                try {
                    ProcessBuilder processBuilder = new ProcessBuilder("java", "-jar", jarPath.toString());
                    processBuilder.start();
                    // Exit is reached only if start succeeds; on an IOException the frame stays
                    // open and an error dialog is shown instead.
                    System.exit(0);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    JOptionPane.showMessageDialog(this, "Failed to start Dave Launcher: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            } else {
                System.exit(0);
            }
        });
        panel.add(titleLabel, BorderLayout.NORTH);
        panel.add(descLabel, BorderLayout.CENTER);
        panel.add(quitButton, BorderLayout.SOUTH);
        return panel;
    }

    private void startInstallationProcess(String licenseKey) {
        cardLayout.show(mainPanel, "Installation");
        // Clearing the log means a second attempt after a rejected key starts with an empty log.
        logsArea.setText("");
        SwingWorker<Void, String> worker = new SwingWorker<>() {
            @Override
            protected Void doInBackground() throws Exception {
                File installerJar = extractDaveInstallerJar();
                // extractDaveInstallerJar returns null both when the resource is absent and when
                // copying fails, so both cases end here without starting a process.
                if (installerJar == null || !installerJar.exists()) {
                    System.err.println("File not found: " + (installerJar == null ? "dave-installer.jar" : installerJar.getAbsolutePath()));
                    SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(DaveInstaller.this, "Installer JAR not found!", "Error", JOptionPane.ERROR_MESSAGE));
                    return null;
                }
                // ProcessBuilder passes the key as one argument with no shell, so spaces in the
                // key do not split it.
                ProcessBuilder builder = new ProcessBuilder("java", "-jar", installerJar.getAbsolutePath(), licenseKey);
                // Merging stderr into stdout lets the single reader below see all of the child's
                // messages in order and drain one pipe.
                builder.redirectErrorStream(true);
                Process process = builder.start();
                // React to the status lines printed by the bundled installer
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    // Every line is logged first; the checks match substrings, so a line is tested
                    // for the done marker before the two license errors, and any match ends
                    // reading.
                    while ((line = reader.readLine()) != null) {
                        publish(line);
                        if (line.contains("Install [done].")) {
                            publish("Starting download of Dave Launcher...");
                            // This starts a separate worker and returns immediately, so this
                            // worker goes on to wait for the child while the download runs.
                            downloadDaveLauncher();
                            break;
                        } else if (line.contains("License [not found].")) {
                            SwingUtilities.invokeLater(() -> {
                                JOptionPane.showMessageDialog(DaveInstaller.this, "Invalid license key. Please check and try again.", "Error", JOptionPane.ERROR_MESSAGE);
                                // Returning to the License card lets the user correct the key; the
                                // next NEXT press runs the whole install again.
                                cardLayout.show(mainPanel, "License");
                                updateNavButtonState(1);
                            });
                            break;
                        } else if (line.contains("The license code has already been used.")) {
                            SwingUtilities.invokeLater(() -> {
                                JOptionPane.showMessageDialog(DaveInstaller.this, "The license code is already registered.", "Error", JOptionPane.ERROR_MESSAGE);
                                cardLayout.show(mainPanel, "License");
                                updateNavButtonState(1);
                            });
                            break;
                        }
                    }
                }
                // Blocks until the child exits; its exit code is not read, so the outcome is
                // judged only from the output lines above.
                process.waitFor();
                return null;
            }
            @Override
            protected void process(List<String> chunks) {
                for (String log : chunks) {
                    logsArea.append(log + "\n");
                }
            }
            @Override
            protected void done() {
                try {
                    get();
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(DaveInstaller.this, "Installation failed: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        worker.execute();
    }

    private void downloadDaveLauncher() {
        SwingWorker<Void, String> worker = new SwingWorker<>() {
            // Written on the worker thread and read in done, which runs only after doInBackground
            // has returned, so done sees the final value.
            private boolean succeeded;
            @Override
            protected Void doInBackground() throws Exception {
                // The system property dave.launcher.url, set with -D at startup, overrides the
                // built-in address.
                String fileUrl = System.getProperty("dave.launcher.url", "https://files.vendor.example/licenses/dave-launcher.jar");
                File outputFile = new File("dave-launcher.jar");
                // Up to 5 attempts with 5000 ms between them: four sleeps at most, since no sleep
                // follows the fifth failure.
                int maxRetries = 5;
                int retryCount = 0;
                long retryInterval = 5000;
                while (retryCount < maxRetries) {
                    // A new client is built and closed for each attempt, with 5 second connect and
                    // socket timeouts applied to the request.
                    try (CloseableHttpClient httpClient = HttpClients.custom()
                            .setConnectionTimeToLive(30, TimeUnit.SECONDS)
                            .setDefaultRequestConfig(RequestConfig.custom()
                                    .setConnectTimeout(5000)
                                    .setSocketTimeout(5000)
                                    .build())
                            .build()) {
                        HttpGet request = new HttpGet(fileUrl);
                        try (CloseableHttpResponse response = httpClient.execute(request)) {
                            int statusCode = response.getStatusLine().getStatusCode();
                            // A non-200 status is raised as an IOException so it goes through the
                            // same retry path; a 404, for example, is tried five times.
                            if (statusCode != 200) {
                                throw new IOException("Failed to download file: HTTP " + statusCode);
                            }
                            InputStream inputStream = response.getEntity().getContent();
                            byte[] dataBuffer = new byte[1024];
                            int bytesRead;
                            int downloaded = 0;
                            // getContentLength returns -1 when the server sends no length, which
                            // selects the size-only message below.
                            long fileSize = response.getEntity().getContentLength();
                            // Opening the stream truncates the file, so bytes left by a failed
                            // earlier attempt are overwritten.
                            try (FileOutputStream fileOutputStream = new FileOutputStream(outputFile)) {
                                while ((bytesRead = inputStream.read(dataBuffer, 0, dataBuffer.length)) != -1) {
                                    fileOutputStream.write(dataBuffer, 0, bytesRead);
                                    downloaded += bytesRead;
                                    // Example: 512000 of 1024000 bytes gives 0.5 times 100, so 50;
                                    // with an unknown length the value is negative but not shown.
                                    int progress = (int) ((double) downloaded / fileSize * 100);
                                    // Example with a known length: 512000 bytes downloaded of
                                    // 1024000 prints 50% (500/1000 KB).
                                    publish(fileSize < 0 ? String.format("Downloading... (%d KB)", downloaded / 1024)
                                            : String.format("Downloading... %d%% (%d/%d KB)", progress, downloaded / 1024, fileSize / 1024));
                                }
                            }
                            publish("Download completed: " + outputFile.getAbsolutePath());
                            succeeded = true;
                            // Leaves the retry loop after one complete copy; succeeded is set only
                            // on this path.
                            break;
                        }
                    } catch (IOException e) {
                        retryCount++;
                        publish("Attempt " + retryCount + " failed: " + e.getMessage());
                        if (retryCount < maxRetries) {
                            publish("Retrying in " + retryInterval / 1000 + " seconds...");
                            Thread.sleep(retryInterval);
                        } else {
                            publish("Max retries reached. Download failed.");
                        }
                    }
                }
                return null;
            }
            @Override
            protected void process(List<String> chunks) {
                for (String log : chunks) {
                    logsArea.append(log + "\n");
                }
            }
            @Override
            protected void done() {
                // After a failed download the log keeps the attempt messages and the Installation
                // card stays shown.
                if (succeeded) {
                    cardLayout.show(mainPanel, "Completed");
                    updateNavButtonState(3);
                }
            }
        };
        worker.execute();
    }

    private File extractDaveInstallerJar() {
        // The bundled jar is read as a resource stream because a jar inside the application jar
        // cannot be started directly; the child JVM needs a real file.
        try (InputStream is = getClass().getResourceAsStream("/dave-installer.jar")) {
            if (is == null) {
                System.err.println("dave-installer.jar not found in resources");
                return null;
            }
            // createTempFile adds a unique middle part to the name and creates an empty file,
            // which is marked for removal when this JVM exits.
            File tempInstallerJar = File.createTempFile("dave-installer", ".jar");
            tempInstallerJar.deleteOnExit();
            // REPLACE_EXISTING is needed because createTempFile already created the file; without
            // it Files.copy would throw FileAlreadyExistsException.
            Files.copy(is, tempInstallerJar.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return tempInstallerJar;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Exactly one button ends enabled and light blue; an index outside 0 to 3 leaves all four
     * disabled and dark.
     */
    private void updateNavButtonState(int activeIndex) {
        for (int i = 0; i < navButtons.length; i++) {
            if (i == activeIndex) {
                navButtons[i].setEnabled(true);
                navButtons[i].setBackground(new Color(33, 150, 243));
            } else {
                navButtons[i].setEnabled(false);
                navButtons[i].setBackground(new Color(21, 101, 192));
            }
        }
    }

    public static void main(String[] args) {
        try {
            // Set before any component is created so the frame picks it up; on failure the default
            // look and feel is used and startup continues.
            UIManager.setLookAndFeel(new FlatLightLaf());
        } catch (Exception e) {
            System.err.println("Failed to initialize FlatLaf: " + e.getMessage());
        }
        // The frame is built and shown on the event dispatch thread, where all of its later
        // updates are made as well.
        SwingUtilities.invokeLater(() -> {
            DaveInstaller installer = new DaveInstaller();
            installer.setVisible(true);
        });
    }
}
