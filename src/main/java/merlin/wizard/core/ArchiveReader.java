package merlin.wizard.core;

/**
 * The archive reader under the name that
 * merlin.wizard.builder.ArchiveClassLoader loads.
 */
public class ArchiveReader extends merlin.wizards.core.ArchiveReader {

    /**
     * ArchiveWriter packs this class together with the class it extends, in the ArchiveReader
     * section.
     */
    public ArchiveReader(Object loader, String archiveFilename,
                         Boolean localRun, Object submittal) {
        super(loader, archiveFilename, localRun, submittal);
    }
}
