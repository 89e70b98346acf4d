// Stand-in for the bundled licence-checking installer (dave-installer.jar), which can't be had here.
// It refuses every key: it names the key it was given, then reports that no licence was found.
public class Installer {
    public static void main(String[] args) {
        System.out.println("Checking license key: " + String.join(" ", args));
        System.out.println("License [not found].");
    }
}
