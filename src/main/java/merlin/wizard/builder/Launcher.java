/*
 * Starts a packed wizard: it checks that an archive path was given, then has ArchiveClassLoader
 * take the filename, load the offset table and instantiate the archive reader.
 */
package merlin.wizard.builder;

/**
 * Starts the wizard packed in an archive.
 */
public class Launcher {

    public static void main(String[] args) {
        if (args.length < 1) {
            System.out.println("Usage: java merlin.wizard.builder.Launcher "
                               + "ARCHIVE");
            System.exit(1);
        }
        ArchiveClassLoader loader = new ArchiveClassLoader();
        loader.setArchiveFilename(args[0]);
        loader.loadOffsetTable();
        loader.instantiateArchiveReader();
    }
}
