/*
 * Builds a tree of PasswordPanels in memory, displays it with WizardTreeManager on a daemon thread
 * and answers it through the Windows helpers. Each test instance gets a fresh root state and
 * manager. The tests check that a password is asked for until it is right and then stored under
 * "wizard.password", that a panel whose password is already stored is skipped, that a serialized
 * tree keeps its algorithm and encoding, and that digestString falls back to SHA and the default
 * encoding.
 */
package merlin.wizards.core;

import java.awt.Frame;
import java.awt.TextField;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import merlin.wizards.panels.PasswordPanel;
import org.junit.After;
import org.junit.Test;

import static merlin.wizards.core.Windows.*;
import static org.junit.Assert.*;

public class PasswordWizardTest {

    /**
     * JUnit makes a new instance for each test, so these fields give every test its own tree.
     */
    private final WizardTreeManager treeManager = new WizardTreeManager(getClass().getClassLoader());
    private final WizardState root = new WizardState("wizard", new Route(null, "wizard"), treeManager);

    private Thread display() {
        // display blocks until the wizard ends, so it runs off the test thread.
        Thread thread = new Thread(() -> treeManager.display(root));
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    @After
    public void tearDown() {
        closeAll();
    }

    @Test
    public void passwordIsAskedUntilItIsRight() throws Exception {
        // The panel attaches itself to root as a child.
        new PasswordPanel(root, "password", "secret");
        Thread wizard = display();
        Frame frame = wizardWindow();
        assertEquals(MsgCat.getString("merlin.wizards.Wizard", 22), frame.getTitle());

        answer(frame, "");
        // An empty answer gets message 24 and a wrong one gets message 25, and after both the
        // window stays open.
        confirm(24);
        answer(frame, "wrong");
        confirm(25);
        assertTrue(frame.isShowing());

        answer(frame, "secret");
        wizard.join(10000);
        assertFalse(wizard.isAlive());
        assertFalse(frame.isShowing());
        // The accepted answer is left in the root's data.
        assertEquals("secret", root.getData("wizard.password"));
    }

    @Test
    public void panelWithTheStoredPasswordIsSkipped() throws Exception {
        new PasswordPanel(root, "first", "secret");
        new PasswordPanel(root, "same", "secret");
        new PasswordPanel(root, "other", "other");
        Thread wizard = display();
        Frame frame = wizardWindow();
        // "secret" answers "first" and is stored, so "same", which checks the same password, is
        // skipped.
        answer(frame, "secret");
        // "same" is passed over, so the panel now showing is "other".
        waitFor("the next panel", () -> {
            TextField answer = component(frame, TextField.class, null);
            return answer != null && answer.getText().isEmpty();
        });
        answer(frame, "secret");
        // "other" rejects "secret" with message 25 until it gets its own password.
        confirm(25);
        answer(frame, "other");
        wizard.join(10000);
        assertFalse(wizard.isAlive());
    }

    @Test
    public void deserializedTreeAcceptsTheSamePasswords() throws Exception {
        // This panel uses MD5 and UTF-16 instead of the defaults that "second" uses.
        new PasswordPanel(root, "first", "secret", "MD5", null, "UTF-16");
        new PasswordPanel(root, "second", "other");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The stream starts with the root's name, followed by the serialized tree.
        out.writeUTF("wizard");
        root.serialize(out);

        WizardState copy = new WizardTreeManager(getClass().getClassLoader()).readState(null,
            WizardState.class.getName(), new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        PasswordPanel first = (PasswordPanel) copy.children.elementAt(0);
        PasswordPanel second = (PasswordPanel) copy.children.elementAt(1);
        assertEquals("MD5", first.getAlgorithm());
        assertEquals("UTF-16", first.getEncoding());
        // skip() is true only for the panel whose password matches the stored one.
        copy.setData("wizard.password", "secret");
        assertTrue(first.skip());
        assertFalse(second.skip());
        copy.setData("wizard.password", "other");
        assertFalse(first.skip());
        assertTrue(second.skip());
    }

    @Test
    public void unknownAlgorithmOrEncodingFallsBack() {
        byte[] sha = PasswordPanel.digestString("secret", "SHA", null, null);
        // An unknown algorithm gives the same bytes as SHA, and so does an unknown encoding.
        assertArrayEquals(sha, PasswordPanel.digestString("secret", "NO-SUCH-DIGEST", null, null));
        assertArrayEquals(sha, PasswordPanel.digestString("secret", "SHA", null, "NO-SUCH-ENCODING"));
        // MD5 differs, so the algorithm argument does take effect when it is known.
        assertFalse(Arrays.equals(sha, PasswordPanel.digestString("secret", "MD5", null, null)));
    }
}
