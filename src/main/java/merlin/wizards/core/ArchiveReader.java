/*
 * Rebuilds a wizard tree from an archive, then either runs it locally or serves it over RMI. The
 * constructor calls readWizard, which finds the offset table through the loader or through the
 * file's last eight bytes. readWizard then registers the component classes with the loader and
 * rebuilds the root state through a WizardTreeManager kept in treeManager. That manager displays
 * the tree for a local run, or answers callServerObjectMethod once bind has exported this object.
 * Every call into the loader goes through callLoader's reflection.
 */
package merlin.wizards.core;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Reads the wizard out of its archive and runs it.  The archive's class
 * loader defines this class and hands itself in as an Object; its
 * methods are reached through reflection.
 */
public class ArchiveReader implements WizardServer
{
    private Object loader;
    private WizardTreeManager treeManager = null;

    /**
     * If reading fails, the loader is asked to exit with -1 and the constructor returns before
     * touching treeManager, which stays null.
     */
    public ArchiveReader(Object loader, String archiveFilename, Boolean localRun, Object submittal)
    {   this.loader = loader;
        WizardState root = null;
        try {
            root = readWizard(archiveFilename);
        } catch(Exception ex) {
            System.out.println("Cannot read the wizard from "+archiveFilename+": "+ex);
            exit(-1);
            return;
        }
        // A local run blocks in display until the last panel is done, then exits through the
        // loader with 0.
        if(localRun.booleanValue()) {
            treeManager.display(root);
            exit(0);
        }
    }

        //Offer the wizard to remote clients on the port of this machine,
        //under the wizard's id, and serve until the process is stopped.
    public synchronized void bind(Integer port) throws Exception
    {   String wizardID = (String) callLoader("getWizardID",new Class[0],new Object[0]);
        // Export port 0 lets RMI choose an anonymous port for the object, while the registry
        // listens on the given port; the method is synchronized so that its endless wait on this
        // object is legal.
        LocateRegistry.createRegistry(port.intValue()).bind(wizardID,
            UnicastRemoteObject.exportObject(this,0));
        System.out.println("Wizard "+wizardID+" is bound to port "+port);
        while(true) wait();
    }

    /**
     * Delegates to the tree manager, so it can only answer after the constructor has read the
     * wizard.
     */
    public Object callServerObjectMethod(Route route, String method,
                                         String[] parameterTypes, Object[] args)
    {   return treeManager.callServerObjectMethod(route,method,parameterTypes,args);
    }

    private WizardState readWizard(String archiveFilename) throws Exception
    {   RandomAccessFile file = new RandomAccessFile(archiveFilename,"r");
        try {
                //The last long of the WizardArchive attribute, which is also
                //the file's last, is the offset of the offset table.
            if(System.getProperty("wizard.directOffset") != null) {
                file.seek(file.length()-8);
            } else {
                // The loader returns where the WizardArchive attribute starts; skipping its
                // two-byte name index and reading its four-byte length puts its end at
                // offset+6+length, and the last long sits eight bytes before that. For example, an
                // attribute at 40 with length 1000 ends at 1046, so the table offset is read at
                // 1038.
                long offset = ((Long) callLoader("getAttributeOffset",
                    new Class[] {RandomAccessFile.class,String.class},
                    new Object[] {file,"WizardArchive"})).longValue();
                file.seek(offset);
                file.readShort();
                file.seek(offset+6+file.readInt()-8);
            }
            // The table is a short count, then name and offset pairs as ArchiveWriter wrote them;
            // only the WizardState offset is kept, and if a name repeats the last match wins.
            file.seek(file.readLong());
            long sectionOffset = -1;
            for(int i=file.readShort(); i>0; i--) {
                String name = file.readUTF();
                long offset = file.readLong();
                if(name.equals("WizardState")) sectionOffset = offset;
            }
            // Skips the section header's name, entry count and length; the FileInputStream shares
            // the file descriptor, and so its position, when the loader wraps it for the remaining
            // bytes.
            file.seek(sectionOffset);
            file.readUTF();
            file.readInt();
            file.readLong();
            DataInput input = (DataInput) callLoader("getSectionInputStream",
                new Class[] {FileInputStream.class},
                new Object[] {new FileInputStream(file.getFD())});

            // Component classes are registered with the loader before any state is created through
            // it.
            DataInputStream components = readBlock(input);
            for(int i=components.readInt(); i>0; i--) {
                String className = components.readUTF();
                byte[] classBytes = new byte[components.readInt()];
                components.readFully(classBytes);
                callLoader("registerClass",new Class[] {String.class,byte[].class},
                           new Object[] {className,classBytes});
            }
            // The reads follow the order ArchiveWriter writes the WizardState section in:
            // components block, root class name, serialized data table, then the root's id and
            // subtree.
            String rootClassName = input.readUTF();
            Hashtable data = (Hashtable) new ObjectInputStream(readBlock(input)).readObject();
            treeManager = new WizardTreeManager((ClassLoader) loader);
            WizardState root = treeManager.readState(null,rootClassName,readBlock(input));
            // The data table is copied in once the tree exists; the root has no parent, so setData
            // stores each entry in its own table.
            for(Enumeration keys = data.keys(); keys.hasMoreElements(); ) {
                String key = (String) keys.nextElement();
                root.setData(key,data.get(key));
            }
            return root;
        } finally {
            file.close();
        }
    }

        //A block of the section: its length, then its bytes.
    private DataInputStream readBlock(DataInput input) throws Exception
    {   byte[] block = new byte[input.readInt()];
        input.readFully(block);
        return new DataInputStream(new ByteArrayInputStream(block));
    }

    /**
     * The method is looked up by exact parameter types on the loader's runtime class, so a
     * primitive parameter must be given as int.class and the like.
     */
    private Object callLoader(String method, Class[] types, Object[] args) throws Exception
    {   return loader.getClass().getMethod(method,types).invoke(loader,args);
    }

    /**
     * A failure to exit is only printed, and the caller carries on.
     */
    private void exit(int code)
    {   try {
            callLoader("exit",new Class[] {int.class},new Object[] {new Integer(code)});
        } catch(Exception ex) {
            System.out.println("Cannot exit through the loader: "+ex);
        }
    }
}
