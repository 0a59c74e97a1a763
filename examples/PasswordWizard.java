import java.io.File;
import java.nio.file.Files;

import merlin.wizards.core.ArchiveWriter;
import merlin.wizards.core.Route;
import merlin.wizards.core.WizardState;
import merlin.wizards.panels.PasswordPanel;

/**
 * Writes the archive of a wizard that asks for a password.
 * Run it with Java's source launcher:
 *   java -cp target/classes examples/PasswordWizard.java OUT PASSWORD [IMAGE [MILLISECONDS]]
 * With an image, the wizard shows it as a splash screen while it loads.
 */
public class PasswordWizard {

    public static void main(String[] args) throws Exception {
        // The root has no tree manager while the archive is written; the reader builds its own.
        WizardState root = new WizardState("wizard", new Route(null, "wizard"), null);
        new PasswordPanel(root, "password", args[1]);
        ArchiveWriter writer = new ArchiveWriter(root, "PasswordWizard");
        if (args.length > 2) {
            File image = new File(args[2]);
            // The file name becomes the image's entry name. Without a fourth argument the display
            // time stays null.
            writer.setSplashScreen(image.getName(), Files.readAllBytes(image.toPath()),
                                   args.length > 3 ? Integer.valueOf(args[3]) : null);
        }
        // args[0] names the output file. It is written last, so the splash sections are included.
        writer.write(args[0]);
    }
}
