package merlin.wizards.core;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.function.BooleanSupplier;

import merlin.wizards.panels.PasswordPanel;

import static org.junit.Assert.assertTrue;

/**
 * Test helper: finds the wizard's windows and presses their buttons, and
 * writes the archive of a password wizard.
 */
public class Windows {

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Fails with an assertion after 15 seconds, checking the condition every 20 ms.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The wizard's window, once it shows a panel. */
    public static Frame wizardWindow() throws InterruptedException {
        return showing(Frame.class, TextField.class, null);
    }

    /** The showing window of that type that holds the component, once there is one. */
    public static <T extends Window> T showing(Class<T> type, Class<? extends Component> part, String text)
            throws InterruptedException {
        Window[] found = new Window[1];
        // The lambda stores the window it found, so it is returned without searching again.
        waitFor("a " + type.getSimpleName() + " with " + text, () -> (found[0] = find(type, part, text)) != null);
        return type.cast(found[0]);
    }

    public static Window find(Class<? extends Window> type, Class<? extends Component> part, String text) {
        for (Window w : Window.getWindows()) {
            // getWindows also lists hidden and disposed windows; only showing ones count.
            if (type.isInstance(w) && w.isShowing() && component(w, part, text) != null) return w;
        }
        return null;
    }

    public static <T extends Component> T component(Container c, Class<T> type, String text) {
        for (Component child : c.getComponents()) {
            // A null text matches any component of the type; otherwise only a Button's label or a
            // Label's text is compared, so no other component matches.
            if (type.isInstance(child) && (text == null
                    || (child instanceof Button && text.equals(((Button) child).getLabel()))
                    || (child instanceof Label && text.equals(((Label) child).getText())))) {
                return type.cast(child);
            }
            // The search is depth-first and returns the first match in component order.
            if (child instanceof Container) {
                T found = component((Container) child, type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Presses a button as a click does, on the AWT event thread. */
    public static void press(Container c, String label) {
        // If no button has the label, button is null and the ActionEvent constructor throws
        // IllegalArgumentException.
        Button button = component(c, Button.class, label);
        // Posting rather than calling the listeners runs them on the event thread and returns
        // before they have run.
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
            new ActionEvent(button, ActionEvent.ACTION_PERFORMED, label));
    }

    /** Types an answer into the wizard's window and presses Next. */
    public static void answer(Frame frame, String text) {
        // The first TextField found is the one that takes the answer.
        component(frame, TextField.class, null).setText(text);
        press(frame, "Next");
    }

    /** Waits for the dialog with the catalog's message, and presses OK. */
    public static void confirm(int message) throws InterruptedException {
        Dialog dialog = showing(Dialog.class, Label.class, MsgCat.getString("merlin.wizards.Wizard", message));
        press(dialog, MsgCat.getString("merlin.wizards.Wizard", 19));
        // Waiting for it to close keeps a later confirm from finding this same dialog.
        waitFor("the dialog to close", () -> !dialog.isShowing());
    }

    public static void closeAll() {
        // Every window is disposed, hidden ones too.
        for (Window w : Window.getWindows()) w.dispose();
    }

    /** Writes a wizard of a PasswordPanel asking for "secret", with the id "TestWizard". */
    public static ArchiveWriter passwordWizard() {
        // No tree manager is given, since the root is only written to an archive.
        WizardState root = new WizardState("wizard", new Route(null, "wizard"), null);
        // LaunchTest reads this value back from the archive.
        root.setData("wizard.name", "test");
        new PasswordPanel(root, "password", "secret");
        return new ArchiveWriter(root, "TestWizard");
    }

    public static String write(ArchiveWriter writer) throws Exception {
        File file = File.createTempFile("wizard", ".wiz");
        // The archive is removed when the VM exits.
        file.deleteOnExit();
        writer.write(file.getPath());
        return file.getPath();
    }
}
