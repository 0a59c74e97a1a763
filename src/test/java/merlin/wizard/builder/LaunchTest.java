/*
 * Writes password wizards to temp archive files and starts them through ArchiveClassLoader the way
 * the launcher does. launch sets the file name, reads the offset table, then runs
 * instantiateArchiveReader on a daemon thread, and the tests drive the window it opens with the
 * Windows helpers. output captures what a runnable prints. tearDown clears the wizard.directOffset
 * property and disposes every window, so no test sees another's state.
 */
package merlin.wizard.builder;

import java.awt.Frame;
import java.awt.TextField;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import merlin.wizards.core.ArchiveReader;
import merlin.wizards.core.ArchiveWriter;
import merlin.wizards.core.Route;
import org.junit.After;
import org.junit.Test;

import static merlin.wizards.core.Windows.*;
import static org.junit.Assert.*;

public class LaunchTest {

    /** Starts the archive as the Launcher does, on a thread of its own. */
    static Thread launch(ArchiveClassLoader loader, String archive) {
        // The file name has to be set before the offset table is loaded, because that table is
        // read from this archive.
        loader.setArchiveFilename(archive);
        loader.loadOffsetTable();
        Thread thread = new Thread(loader::instantiateArchiveReader);
        // As a daemon, a wizard that never finishes does not keep the test VM alive.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /** What the runnable prints. */
    static String output(Runnable run) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream flushes on each println, so the captured bytes are complete when they are
        // read.
        System.setOut(new PrintStream(bytes, true));
        try {
            run.run();
        } finally {
            // The original stream comes back even when an assertion inside the runnable throws.
            System.setOut(out);
        }
        return bytes.toString();
    }

    @After
    public void tearDown() {
        System.clearProperty("wizard.directOffset");
        closeAll();
    }

    @Test
    public void archiveRunsFromItsOwnBytes() throws Exception {
        ArchiveClassLoader loader = new ArchiveClassLoader();
        Thread wizard = launch(loader, write(passwordWizard()));
        Frame frame = wizardWindow();
        // Both ArchiveReader names and both panels must come from the archive's bytes and be
        // defined by this loader rather than by its parent.
        for (String name : new String[] {"merlin.wizard.core.ArchiveReader", "merlin.wizards.core.ArchiveReader",
                                         "merlin.wizards.panels.PasswordPanel", "merlin.wizards.panels.QueryPanel"}) {
            assertNotNull(name, loader.getClassBytes(name));
            assertSame(name, loader, loader.loadClass(name, false).getClassLoader());
        }
        // A wrong answer brings up the catalog's message 25, and the wizard stays open until
        // "secret" is given.
        answer(frame, "wrong");
        confirm(25);
        answer(frame, "secret");
        // The join gives up after ten seconds, and the next line fails if the wizard has not ended
        // by then.
        wizard.join(10000);
        assertFalse(wizard.isAlive());
        assertFalse(frame.isShowing());
    }

    @Test
    public void compressedAndPlainArchivesLoadBothWays() throws Exception {
        // This route names the root state "wizard", as passwordWizard builds it.
        Route root = new Route(null, "wizard");
        // The outer loop writes a compressed and a plain archive, and each one is read both with
        // and without wizard.directOffset, which makes four combinations.
        for (boolean compressed : new boolean[] {true, false}) {
            ArchiveWriter writer = passwordWizard();
            writer.setCompressed(compressed);
            String archive = write(writer);
            for (boolean directOffset : new boolean[] {false, true}) {
                if (directOffset) System.setProperty("wizard.directOffset", "true");
                ArchiveClassLoader loader = new ArchiveClassLoader();
                loader.setArchiveFilename(archive);
                loader.loadOffsetTable();
                String how = "compressed " + compressed + ", directOffset " + directOffset;
                assertEquals(how, "TestWizard", loader.getWizardID());
                // The reader is built directly instead of on a thread, so no window is opened and
                // only the stored data is read.
                ArchiveReader reader = new ArchiveReader(loader, archive, Boolean.FALSE, null);
                // Parameter types are given as strings, and "wizard.name" was stored as "test" by
                // passwordWizard.
                assertEquals(how, "test", reader.callServerObjectMethod(root, "getData",
                    new String[] {"java.lang.String.class"}, new Object[] {"wizard.name"}));
            }
        }
    }

    @Test
    public void wizardsLoaderStartsItsReader() throws Exception {
        merlin.wizards.builder.ArchiveClassLoader loader = new merlin.wizards.builder.ArchiveClassLoader();
        loader.setArchiveFilename(write(passwordWizard()));
        loader.loadOffsetTable();
        // Its exit ends the VM, so the wizard is left unfinished.
        Thread wizard = new Thread(loader::instantiateArchiveReader);
        wizard.setDaemon(true);
        wizard.start();
        Frame frame = wizardWindow();
        // The classes are defined by this loader, not by its parent.
        assertSame(loader, loader.loadClass("merlin.wizards.core.ArchiveReader", false).getClassLoader());
        assertSame(loader, loader.loadClass("merlin.wizards.panels.PasswordPanel", false).getClassLoader());
        assertNotNull(frame);
    }

    @Test
    public void missingArchiveStopsWithoutAWindow() {
        String printed = output(() -> {
            Thread wizard = launch(new ArchiveClassLoader(), "no-such-archive.wiz");
            try {
                wizard.join(10000);
            } catch (InterruptedException e) {
            }
            // The runnable runs on the test thread, so a failure here still reaches JUnit, after
            // System.out has been restored.
            assertFalse(wizard.isAlive());
        });
        assertTrue(printed, printed.contains("Could not read the archive offset table."));
        assertTrue(printed, printed.contains("Cannot read the wizard from no-such-archive.wiz"));
        // No showing Frame holds a TextField, which means no wizard window was opened.
        assertNull(find(Frame.class, TextField.class, null));
    }
}
