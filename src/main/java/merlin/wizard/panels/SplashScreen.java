package merlin.wizard.panels;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Window;

/**
 * A window that draws the splash image, centred on the screen.
 */
public class SplashScreen extends Window {

    private Image image;

    public SplashScreen(Image image) {
        // A null owner frame lets the splash show before the wizard has any frame.
        super((Frame) null);
        this.image = image;
        // Wait for the image, so that the window takes its size.
        MediaTracker tracker = new MediaTracker(this);
        tracker.addImage(image, 0);
        try {
            // An interrupt is ignored. If the image has not loaded, its width and height can be
            // -1.
            tracker.waitForID(0);
        } catch (InterruptedException e) {
        }
        int width = image.getWidth(this);
        int height = image.getHeight(this);
        Dimension screen = getToolkit().getScreenSize();
        // Centring: a 400x300 image on a 1920x1080 screen goes at 760, 390.
        setBounds((screen.width - width) / 2, (screen.height - height) / 2,
                  width, height);
    }

    public void paint(Graphics g) {
        g.drawImage(image, 0, 0, this);
    }
}
