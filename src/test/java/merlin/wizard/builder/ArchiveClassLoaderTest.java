/*
 * Tests ArchiveClassLoader on the compiled class files of the two nested classes below: finding a
 * class-file attribute's offset, rewriting RMI references before a class is defined, and serving
 * registered bytes ahead of the class path. Both the loader of this package and the one in
 * merlin.wizards.builder are checked to find the same attribute offset.
 */
package merlin.wizard.builder;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Each test reads a class file that the compiler writes next to this test's own, under the nested
 * class's binary name.
 */
public class ArchiveClassLoaderTest {

    /**
     * Its constant pool holds a long, which takes two slots, and the method handle, method type
     * and invokedynamic entries of a lambda.
     */
    static class LongConstant {
        static final long VALUE = 1234567890123L;
        Runnable task = () -> {};
    }

    /** Its method descriptor names an RMI type twice, after another parameter. */
    static class RemoteParameters {
        void call(int n, java.rmi.Remote first, java.rmi.Remote second) {
        }
    }

    @Test
    public void getAttributeOffsetFindsAClassAttribute() throws Exception {
        File classFile = new File(LongConstant.class.getResource("ArchiveClassLoaderTest$LongConstant.class").toURI());
        try (RandomAccessFile rf = new RandomAccessFile(classFile, "r")) {
            // The offset is where the attribute starts, at its two-byte name index; the four-byte
            // length follows it.
            long offset = ArchiveClassLoader.getAttributeOffset(rf, "SourceFile");
            assertTrue(offset > 0);
            rf.seek(offset + 2);
            assertEquals(2, rf.readInt()); // a SourceFile attribute's length
            // The search before this one left the file pointer inside the attribute, so it is
            // moved back to the start.
            rf.seek(0);
            // An attribute that the class does not have gives 0, not an exception.
            assertEquals(0, ArchiveClassLoader.getAttributeOffset(rf, "NoSuchAttribute"));
            rf.seek(0);
            assertEquals(offset, merlin.wizards.builder.ArchiveClassLoader.getAttributeOffset(rf, "SourceFile"));
        }
    }

    @Test
    public void rmiReferencesAreRewrittenWhereRMIIsMissing() throws Exception {
        String name = RemoteParameters.class.getName();
        byte[] bytes;
        try (InputStream in = getClass().getResourceAsStream("ArchiveClassLoaderTest$RemoteParameters.class")) {
            bytes = in.readAllBytes();
        }
        // The loader's private static switch is set to TRUE by reflection, so it rewrites RMI
        // references as though RMI were absent.
        Field filterRMI = ArchiveClassLoader.class.getDeclaredField("filterRMI");
        filterRMI.setAccessible(true);
        filterRMI.set(null, Boolean.TRUE);
        try {
            ArchiveClassLoader loader = new ArchiveClassLoader();
            loader.registerClass(name, bytes);
            // The rewritten class defines only if the length of each changed constant is right.
            assertNotNull(loader.loadClass(name, true));
        } finally {
            // This runs in finally, so the field goes back to null whether the load passes or
            // fails.
            filterRMI.set(null, null);
        }
    }

    @Test
    public void registeredBytesComeBeforeTheClassPath() throws Exception {
        String name = "merlin.wizards.core.Route";
        byte[] bytes;
        try (InputStream in = getClass().getResourceAsStream("/merlin/wizards/core/Route.class")) {
            bytes = in.readAllBytes();
        }
        ArchiveClassLoader loader = new ArchiveClassLoader();
        assertFalse(loader.isClassRegistered(name).booleanValue());
        loader.registerClass(name, bytes);
        assertTrue(loader.isClassRegistered(name).booleanValue());
        // The loader hands back the very array it was given, not a copy.
        assertSame(bytes, loader.getClassBytes(name));
        Class c = loader.loadClass(name, true);
        // Route is also on the test class path, yet the registered bytes win, so this loader
        // defines it.
        assertSame(loader, c.getClassLoader());
        // A second load returns the class already defined instead of defining it again.
        assertSame(c, loader.loadClass(name, false));
        // Classes of the class path are not the archive's.
        assertSame(String.class, loader.loadClass("java.lang.String", false));
        assertNull(loader.getClassBytes("java.lang.String"));
    }

    @Test
    public void unknownNamesAndBadBytesGiveNull() {
        ArchiveClassLoader loader = new ArchiveClassLoader();
        assertNull(loader.loadClass("no.such.Class", false));
        assertNull(loader.getClassBytes("no.such.Class"));
        assertFalse(loader.isClassRegistered("no.such.Class").booleanValue());
        // Three bytes are no class file, so the later load gives null instead of throwing.
        loader.registerClass("not.a.Class", new byte[] {1, 2, 3});
        assertNull(loader.loadClass("not.a.Class", true));
    }
}
