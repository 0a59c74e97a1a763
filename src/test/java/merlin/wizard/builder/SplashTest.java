/*
 * Writes password wizards with a 123 by 45 splash image and checks, by window size, that the
 * splash screen shows before the wizard window and is gone once that window shows. While it is up,
 * the loader sets the wizard.splashShowing system property to "true" and clears it afterwards.
 * With wizard.noSplash set, the wizard opens at once. tearDown clears that property and disposes
 * every window.
 */
package merlin.wizard.builder;

import java.awt.Frame;
import java.awt.TextField;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import merlin.wizards.core.ArchiveWriter;
import org.junit.After;
import org.junit.Test;

import static merlin.wizard.builder.LaunchTest.launch;
import static merlin.wizards.core.Windows.*;
import static org.junit.Assert.*;

public class SplashTest {

    private String splashWizard(int displayTime) throws Exception {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // A blank image of an unusual size, so that splash() can tell its window apart from the
        // others.
        ImageIO.write(new BufferedImage(123, 45, BufferedImage.TYPE_INT_RGB), "png", image);
        ArchiveWriter writer = passwordWizard();
        writer.setSplashScreen("splash.png", image.toByteArray(), Integer.valueOf(displayTime));
        return write(writer);
    }

    private static Window splash() {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w.getWidth() == 123 && w.getHeight() == 45) return w;
        }
        return null;
    }

    @After
    public void tearDown() {
        System.clearProperty("wizard.noSplash");
        closeAll();
    }

    @Test
    public void splashShowsBeforeTheWizard() throws Exception {
        // The display time is short enough for the wizard to follow within waitFor's limit.
        Thread wizard = launch(new ArchiveClassLoader(), splashWizard(1500));
        waitFor("the splash screen", () -> splash() != null);
        Window splash = splash();
        // The loader sets the flag once the splash screen's window is up.
        waitFor("the splash flag", () -> System.getProperty("wizard.splashShowing") != null);
        assertEquals("true", System.getProperty("wizard.splashShowing"));
        assertTrue(splash.isShowing());
        assertNull(find(Frame.class, TextField.class, null));

        // By the time the wizard window shows, the splash is closed and its flag is removed.
        Frame frame = wizardWindow();
        assertFalse(splash.isShowing());
        assertNull(System.getProperty("wizard.splashShowing"));
        answer(frame, "secret");
        wizard.join(10000);
        assertFalse(wizard.isAlive());
    }

    @Test
    public void noSplashShowsTheWizardAtOnce() throws Exception {
        System.setProperty("wizard.noSplash", "true");
        long start = System.currentTimeMillis();
        // A long display time, so a splash that was not skipped would hold back the wizard window
        // past the five-second check below.
        launch(new ArchiveClassLoader(), splashWizard(10000));
        wizardWindow();
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertNull(splash());
        assertNull(System.getProperty("wizard.splashShowing"));
    }
}
