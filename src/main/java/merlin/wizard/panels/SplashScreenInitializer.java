package merlin.wizard.panels;

import java.awt.Toolkit;

/**
 * Shows the splash screen with the image from the archive.
 */
public class SplashScreenInitializer {

    private SplashScreen splashScreen;

    /**
     * The bytes must be an image format the toolkit decodes. The window shows as soon as it is
     * built.
     */
    public SplashScreenInitializer(byte[] image) {
        splashScreen = 
            new SplashScreen(Toolkit.getDefaultToolkit().createImage(image));
        splashScreen.setVisible(true);
    }

    /**
     * Closes the splash screen.
     */
    public void close() {
        // This may run on the SplashWaiter thread.
        splashScreen.dispose();
    }
}
