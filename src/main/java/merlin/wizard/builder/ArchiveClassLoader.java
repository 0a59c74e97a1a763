package merlin.wizard.builder;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * A private ClassLoader for the currently running archive.
 */
public final class ArchiveClassLoader extends ClassLoader {  

    /**
     * Tag bytes of constant pool entries as defined by the JVM class file format.
     * getAttributeOffset switches on them to learn how many bytes each entry holds.
     */
    public final static byte CONSTANT_Utf8=1; 
    public final static byte CONSTANT_Integer=3;
    public final static byte CONSTANT_Float=4; 
    public final static byte CONSTANT_Long=5;
    public final static byte CONSTANT_Double=6; 
    public final static byte CONSTANT_Class=7;
    public final static byte CONSTANT_String=8; 
    public final static byte CONSTANT_Fieldref=9;
    public final static byte CONSTANT_Methodref=10; 
    public final static byte CONSTANT_InterfaceMethodref=11;
    public final static byte CONSTANT_NameAndType=12; 
    public final static byte CONSTANT_MethodHandle=15; 
    public final static byte CONSTANT_MethodType=16;
    public final static byte CONSTANT_Dynamic=17; 
    public final static byte CONSTANT_InvokeDynamic=18;
    
    /**
     * Table of class objects.  Code loaded from the archive may have
     * dependencies on loaded classes, so they should be looked up in
     * the cache first.
     */
    private Hashtable classCache = new Hashtable();

    /**
     * Table of class bits registered from the archive, keyed by class name.
     */
    private Hashtable classBytesCache = new Hashtable();

    /**
     * Table for section offsets.
     */
    private Hashtable offsetTable = new Hashtable();

    /**
     * The filename of the archive to get classes from.
     */
    private String archiveFilename = null;
    
    /**
     * Whether to output status info.
     */
    private static boolean debugClassLoading = false;

    /**
     * Held as Object because its class is defined by this loader from archive bytes, so it is only
     * reached through reflection.
     */
    private Object archiveReader = null;

    /**
     * Whether archive class bytes must have their java.rmi references
     * rewritten before they are defined.  Decided on the first class
     * read from the archive.
     */
    private static Boolean filterRMI = null;

    /**
     * Constructor.
     */
    public ArchiveClassLoader() {
    }

    /**
     * Constructor.  The argument is not used.
     */
    public ArchiveClassLoader(boolean dummy) {
    }

    /**
     * Creates an instance of merlin.wizard.core.ArchiveReader.
     */
    public void instantiateArchiveReader() {

        // Preconditions: setArchiveFilename and loadOffsetTable must already have run, since the
        // splash screen and the archive reader bytes are both found through offsetTable. The
        // splash screen is shown first so it is visible while the rest loads.
        if (System.getProperty("wizard.noSplash") == null) {
            // Load and show the splash screen, if there is one.
            showSplashScreen();
        }

        // Get the archive reader bytes from the archive.
        getArchiveReaderBytes();

        // Determine if we are in remote-client mode, or if we are
        // running locally.
        boolean localRun=(System.getProperty("wizard.remote.server")==null);

        // This only finds the class in the archive if getArchiveReaderBytes registered its bytes
        // just above. Otherwise loadClass falls back to the local classpath or returns null.
        Class c=loadClass("merlin.wizard.core.ArchiveReader",true);
        if (c != null) {
            // Tell other classes that the archive is initializing.
            Properties props = System.getProperties();
            props.put("ArchiveInitializing", new Boolean(true));
            System.setProperties(props);
            // We expect the constructor to take an Object (this loader),
            // a filename (String), a "localRun" param (Boolean) and a
            // further Object, which is passed as null.
            try {
                // getConstructor matches the declared parameter types exactly, so the list must
                // stay Object, String, Boolean, Object. The cached Class fields are filled on
                // first use.
                Constructor constructor = 
                    c.getConstructor(new Class[]{
                        (objectClass  == null ? (objectClass  = classForName("java.lang.Object"))  : objectClass),
                        (stringClass  == null ? (stringClass  = classForName("java.lang.String"))  : stringClass),
                        (booleanClass == null ? (booleanClass = classForName("java.lang.Boolean")) : booleanClass),
                        (objectClass  == null ? (objectClass  = classForName("java.lang.Object"))  : objectClass),
                        }
                    );
                // Wait for the splash screen to go away.
                while (System.getProperty("wizard.splashShowing") != null) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                }
                // The Boolean is boxed because reflective calls take only objects. The order of
                // the arguments must match the parameter list above.
                archiveReader = constructor.newInstance(new Object[]{ this, 
                        archiveFilename, 
                        (new Boolean(localRun)) ,
                        null
                }
                );
            } catch (NoSuchMethodException e) {
                System.out.println("Could not find the ArchiveReader "
                                   + "constructor.");
            } catch (InstantiationException e) {
                System.out.println("Could not instantiate the "
                                   + "ArchiveReader.");
            } catch (IllegalAccessException e) {
                System.out.println("Could not access ArchiveReader "
                                   + "constructor.");
            } catch (IllegalArgumentException e) {
                System.out.println("Illegal argument passed to "
                                   + "ArchiveReader constructor.");
            } catch (InvocationTargetException e) {
                // The wrapper's own trace only shows the reflective call site. The constructor's
                // real failure is in the target exception, printed separately.
                System.out.println("InvocationTargetException in "
                                   + "ArchiveReader constructor"
                                   + e.getMessage());
                e.printStackTrace();
                System.out.println("Target Exception Trace:");
                e.getTargetException().printStackTrace();
            }
            // Without a reader there is nothing to run or to bind.
            if (archiveReader == null) {
                exit(-1);
            }
        } else {
            // Prints the message and exits with -1, unless the "noexit" property is set, in which
            // case execution carries on.
            exit("Could not find the archive reader class.");
        }

        // If we're in remote-client mode, call the bind method of
        // archiveReader with the port to bind to.
        if (!localRun && archiveReader != null) {
            String portString=System.getProperty("wizard.remote.server");
            Integer port=null;
            // Check the port: we expect a number.  If we don't get a
            // valid number, then we exit.
            try {
                // Parses a decimal integer, e.g. "8080". No port range check is made here.
                port = new Integer(portString);
            } catch (NumberFormatException e) {
                exit("Error: "+portString+" is not a valid port number");
            }

            // Invoke the bind method, with the Integer argument.
            Class param[] = new Class[1];
            param[0]=(integerClass == null ? 
                      (integerClass = classForName("java.lang.Integer")) : 
                      integerClass);
            try {
                // getMethod only finds public methods, including inherited ones. The parameter
                // must be declared as Integer, not int.
                Method bind = c.getMethod("bind",param);
                bind.invoke(archiveReader,new Object[]{port});
            } catch (NoSuchMethodException e) {
                System.out.println("Could not find archiveReader method:"
                                   + e.toString());
                e.printStackTrace();
                exit(-1);
            } catch (SecurityException e) {
                System.out.println("SecurityException during bind:"
                                   + e.toString());
                e.printStackTrace();
                exit(-1);
            } catch (IllegalAccessException e) {
                System.out.println("Could not access ArchiveReader method:"
                                   + e.toString());
                e.printStackTrace();
                exit(-1);
            } catch (IllegalArgumentException e) {
                System.out.println("Illegal argument passed to ArchiveReader"
                                   + " method:" + e.toString());
                e.printStackTrace();
                exit(-1);
            } catch (InvocationTargetException e) {
                System.out.println("InvocationTargetException "
                                   + e.getMessage());
                e.printStackTrace();
                exit(-1);
            }
        }

    }

    /**
     * Returns the bytes for the given class.  Simple version of
     * loadClass, which just returns the bytes in the classbytes
     * cache.  Loads class if it isn't loaded already.
     */
    public synchronized byte[] getClassBytes(String className) {
        // Bytes may be registered without the class being defined yet; they are returned as-is in
        // that case.
        if (classBytesCache.containsKey(className)) {
            // Retrieve bytes from classBytesCache.
            return (byte[]) classBytesCache.get(className);
        }
        
        // Force class to load; we need to be /sure/ that it's
        // in the classBytesCache.
        if (loadClass(className,false) == null) {
            return null;
        } else {
            // Still null when loadClass found the class through findSystemClass, because classes
            // from the local classpath never put bytes into classBytesCache.
            return (byte[]) classBytesCache.get(className);
        }
    }

    /**
     * Extracts the wizard id out of the archive's WizardState
     * section, and returns it.  Returns
     * null if it cannot be determined.
     */
    public String getWizardID() {
        RandomAccessFile rf = null;
        String wizardID = null;

        try {
            rf = new RandomAccessFile(archiveFilename,"r");
            // Every section starts with a header of a UTF name, an int entry count and a long
            // checksum. These three reads step past it to the compression flag.
            rf.seek(((Long)offsetTable.get("WizardState")).longValue());
            rf.readUTF();
            rf.readInt();
            rf.readLong();
            // A FileInputStream over rf's descriptor shares the same file position, so the stream
            // starts right after the header.
            DataInput dataStream = 
                getSectionInputStream(new FileInputStream(rf.getFD()));
            // The body fields must be read in this order: a length-prefixed block, the state class
            // name, two more length-prefixed blocks, then the id.
            int componentsLength = dataStream.readInt();
            dataStream.skipBytes(componentsLength);
            String stateClassName = dataStream.readUTF();
            int dataSize = dataStream.readInt();
            dataStream.skipBytes(dataSize);
            int stateLength = dataStream.readInt();
            dataStream.skipBytes(stateLength);
            // Finally, we can get the wizard id...
            wizardID = dataStream.readUTF();
        } catch (IOException e) {
            //We suppress exceptions in this method!
            return null;
        } finally {
            // Closing rf also closes the descriptor shared with the section stream.
            if (rf != null) {
                try {
                    rf.close();
                } catch (IOException e1) {
                }
            }
        }
        
        return wizardID;
    }

    /**
     * Drops the archive reader, runs finalization and exits the VM
     * unless the "noexit" property is set.
     */
    public void exit(int errorCode) {
        // The reader reference is cleared before finalization is requested. With "noexit" set the
        // VM keeps running and this method returns to its caller.
        archiveReader = null;
        System.runFinalization();
        if (System.getProperty("noexit")==null) System.exit(errorCode);
    }

    /**
     * Convenience form used for fatal errors: it prints "ERROR: " with the message, then exits
     * with -1.
     */
    private void exit(String message) {
        System.out.print("ERROR: ");
        System.out.println(message);
        exit(-1);
    }

    // Sets the archive filename.
    public void setArchiveFilename(String name) {
        archiveFilename = name;
    }

    /**
     * Method. Returns whether or not a class is within the archive or
     * within the cache.
     */
    public synchronized Boolean isClassRegistered(String className) {
        // Classes that were only found on the local classpath are in neither table, so they report
        // false.
        if (classBytesCache.containsKey(className)) {
            return new Boolean(true);
        } else if (classCache.containsKey(className)) {
            return new Boolean(true);
        } else {
            return new Boolean(false);
        }
    }
    
    /**
     * Method. Wraps the stream of a section, inflating it if the
     * section's leading compression flag is set.
     */
    public DataInput getSectionInputStream(FileInputStream fis) {
        try {
        DataInputStream thisDataStream = new DataInputStream(fis);
        DataInput returnStream = thisDataStream;
        // The first byte of a section body is a compression flag. When it is true, the rest is a
        // raw deflate stream (nowrap, with no zlib header or checksum).
        if (thisDataStream.readBoolean()) {
            Inflater inflater = new Inflater(true);
            // The inflater reads fis directly. This is correct only because DataInputStream does
            // not buffer, so nothing past the flag byte has been consumed.
            InflaterInputStream inflaterInputStream = 
                new InflaterInputStream(fis,inflater);
            DataInputStream newDataInput = 
                new DataInputStream(inflaterInputStream);
            returnStream = newDataInput;
        }
        return returnStream;
        }catch (IOException e) {
            System.out.println("Exception thrown getting the section "
                               + "input stream.");
            e.printStackTrace();
            // When "noexit" is set, exit returns and the method falls through to return null.
            exit(-1);
        }
        return null;
    }

    private DataInput getSectionInputStream(RandomAccessFile rf) {
        try {
            DataInput returnStream = rf;
            if (rf.readBoolean()) {
                FileDescriptor fd = rf.getFD();
                FileInputStream fis = new FileInputStream(fd);
                Inflater inflater = new Inflater(true);
                InflaterInputStream inflaterInputStream = 
                    new InflaterInputStream(fis,inflater);
                DataInputStream newDataInput = 
                    new DataInputStream(inflaterInputStream);
                returnStream = newDataInput;
            }
            return returnStream;
        }catch (IOException e) {
            e.printStackTrace();
            exit("Exception thrown getting the section input stream.");
        }
        return null;
    }

    /**
     * Look in classpath for a class.
     * @return the filename of the class
     */
    private String getClassfileFromClasspath(String className) {

        //  Generate the correct classfile filename for the
        //  underlying file system.
        String fileName = 
            className.replace('.',File.separatorChar) + ".class";

        // Get the system classpath.
        String classpath = System.getProperty("java.class.path");
        
        // Walk the tokens, and try each class to find a match.
        StringTokenizer tokens = 
            new StringTokenizer(classpath,File.pathSeparator);
        while (tokens.hasMoreTokens()) {
            // Get the file path to this classpath entry.
            String classPathEntry = tokens.nextToken();
            
            // Combine it with the path to the given classfile.
            File classFile = 
                new File(classPathEntry + File.separator + fileName);
            
            // If the class file is found, return it.
            if (classFile.exists() && classFile.isFile()) {
                return classFile.getAbsolutePath();  
            }
        }

        return null;
    }

    /**
     * Reads the table of section offsets from the archive.
     */
    public void loadOffsetTable() {
        RandomAccessFile rf = null;
        try {
            rf = new RandomAccessFile(archiveFilename,"r");

            // Two ways to locate the offset table pointer. The "wizard.directOffset" form trusts
            // the last eight bytes of the file. The default form parses the archive as a class
            // file.
            boolean fastAttributeOffsetLookup =  
                (System.getProperty("wizard.directOffset") != null);

            if (fastAttributeOffsetLookup) {
                // Read the offset table pointer from the end of the file.
                if (System.getProperty("wizard.debug") != null) {
                    System.out.println("Using short form attribute " 
                                       + "offset calculation.");
                }
                // The last eight bytes of the archive hold the file offset of the offset table.
                rf.seek(rf.length()-Long.BYTES);
            } else {
                // Look the pointer up in the WizardArchive class attribute.
                if (System.getProperty("wizard.debug") != null) {
                    System.out.println("Using long form attribute offset " 
                                       + "calculation.");
                }
                long start = System.currentTimeMillis();
                // Returns the offset of the attribute's name index, or 0 if the attribute is
                // absent or the class file cannot be read.
                long attributeOffset = 
                    getAttributeOffset(rf,"WizardArchive");
                if (attributeOffset == 0) {
                    throw new IOException("No WizardArchive attribute in "
                                          + archiveFilename);
                }
                
                rf.seek(attributeOffset);
                // The attribute layout is a u2 name index, a u4 length, then length bytes of data.
                rf.readShort(); // Attribute name index.
                int attributeLength = rf.readInt();
                long end = System.currentTimeMillis();
                if (System.getProperty("wizard.debug") != null) {
                    System.out.println("Time to find offset table: " 
                                       + (end-start) + "ms");
                }
                // The pointer is the last long of the attribute.
                rf.seek(attributeOffset + 2 + 4 + attributeLength - 
                        Long.BYTES);
            }
            // Table layout: a short count, then that many pairs of a UTF section name and a long
            // offset. A duplicate name keeps the later offset.
            rf.seek(rf.readLong());
            short numSections = rf.readShort();
            for (int i=0;i<numSections;i++) {
                String sectionName = rf.readUTF();
                long sectionOffset = rf.readLong();
                offsetTable.put(sectionName,new Long(sectionOffset));
            }
            if (System.getProperty("wizard.debugResources") != null) {
                System.out.println("Read offset table: " + offsetTable);
            }
        } catch (IOException e) {
            // No section can be found without the table.
            System.out.println("Could not read the archive offset table.");
            e.printStackTrace();
            exit(-1);
        } finally {
            if (rf != null) {
                try {
                    rf.close();
                } catch (IOException e1) {
                }
            }
        }
    }
    
    /**
     * Lazily cached Class objects used to build reflective parameter lists.
     */
    static Class objectClass;
    static Class stringClass;
    static Class booleanClass;
    static Class integerClass;
    static Class byteArrayClass;
    
    /**
     * Turns the checked ClassNotFoundException into an error, so the lookup can be used inside the
     * conditional expressions above.
     */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    /**
     * Method. Unpacks archiveReader bytes from the archive.
     */
    private void getArchiveReaderBytes() {
        RandomAccessFile rf = null;
        try {
            rf = new RandomAccessFile(archiveFilename,"r");
            // The ArchiveReader section uses the common header (name, entry count, checksum). The
            // checksum is read only to advance the file position.
            long sectionOffset = ((Long)offsetTable.get(
                                      "ArchiveReader")).longValue(); 
            rf.seek(sectionOffset);
            rf.readUTF();
            int numEntries = rf.readInt();
            rf.readLong();
            DataInput dataStream = 
                getSectionInputStream(new FileInputStream(rf.getFD()));
            for (int i=0;i<numEntries;i++) {
                int filenameLength = dataStream.readInt();
                // Each entry starts with a length-prefixed block that is skipped unread, followed
                // by the UTF class name, an int size and the class bytes.
                dataStream.skipBytes(filenameLength);
                String filename = dataStream.readUTF();
                int fileSize = dataStream.readInt();
                byte[] classBytes = new byte[fileSize];
                dataStream.readFully(classBytes);
                // A later entry with the same name replaces the earlier bytes.
                classBytesCache.put(filename,classBytes);
                if (System.getProperty("wizard.debug") != null) {
                    System.out.println("archiveReader class " + filename 
                                       + " has length " + fileSize);
                }
            }
        } catch (IOException e) {
            System.out.println("Could not read the ArchiveReader bytes.");
            e.printStackTrace();
        } finally {
            // Closing rf also closes the descriptor shared with the section stream.
            if (rf != null) {
                try {
                    rf.close();
                } catch (IOException e1) {
                }
            }
        }
    }
        
    /**
     * Method. Looks up an attribute in a class file.  Returns the offset of
     * the attribute if found.
     */
    public static long getAttributeOffset(RandomAccessFile rf,
                                          String attributeName) {
        // Precondition: rf is positioned at the first byte of a class file. Every structure before
        // the class attributes must be read in file order to reach them.
        try {
            // Read the magic field. Ignore the value.
            rf.readInt();
            
            // Read the minor version number. Ignore it.
            rf.readShort();
            
            // Read the major version number. Ignore it.
            rf.readShort();
            
            // Create the constantPool Vector.
            Vector cp = new Vector();
            // Constant pool indices start at 1, so slot 0 is filled to keep Vector indices equal
            // to pool indices.
            cp.addElement(null);
            
            // Read count of constant pool items.
            int cpCount = rf.readShort();
            
            // i starts at 1.
            for (int i=1;i<cpCount;) {
                Object o=null;
                byte tag=rf.readByte();
                // d contains the delta actually added to i.
                int d=1; // Most tags add 1.
                
                switch(tag) {
                case CONSTANT_Utf8:
                    o = rf.readUTF();
                    break;
                case CONSTANT_Integer:
                    o = new Integer(rf.readInt());
                    break;
                case CONSTANT_Float:
                    o = new Float(rf.readFloat());
                    break;
                case CONSTANT_Long:
                    o = new Long(rf.readLong());
                    // Long and Double entries occupy two pool slots. The extra null added below
                    // keeps later indices aligned, e.g. a Long at index 5 makes the next entry
                    // index 7.
                    d++;// Longs add 2 to i.
                    break;
                case CONSTANT_Double:
                    o = new Double(rf.readDouble());
                    d++;// Doubles add 2 to i.
                    break;
                case CONSTANT_Class:
                    // Contains index into constant pool.
                    o = new Short(rf.readShort());
                    break;
                case CONSTANT_String:
                    // Contains index into constant pool.
                    o = new Short(rf.readShort());
                    break;
                case CONSTANT_Fieldref:
                case CONSTANT_Methodref:
                case CONSTANT_InterfaceMethodref:
                case CONSTANT_Dynamic:
                case CONSTANT_InvokeDynamic:
                    o = new short[]{rf.readShort(),
                                        rf.readShort()}; 
                    break;
                case CONSTANT_NameAndType:
                    o = new short[]{rf.readShort(),
                                        rf.readShort()}; 
                    break;
                case CONSTANT_MethodHandle:
                    // A reference kind byte, then an index into the constant pool.
                    o = new short[]{rf.readByte(), rf.readShort()};
                    break;
                case CONSTANT_MethodType:
                    o = new Short(rf.readShort());
                    break;
                }
                cp.addElement(o);
                // If Double or Long encountered, add an element
                // to the constant pool.
                if (d>1) cp.addElement(null);
                i += d;
            }
            
            // Read the access flags of this class.
            rf.readShort();
            
            // Read the thisClass number. This is not needed.
            rf.readShort();
            
            // Read the superClass number. Ignore it as well.
            rf.readShort();
            
            // Read the interfaces. Ignore them.
            int interfaceCount = rf.readShort();
            for (int i=0;i<interfaceCount;i++) {
                rf.readShort();
            }
            
            // Read the fields. Ignore them.
            int fieldCount = rf.readShort();
            // Each field_info is access flags, name index, descriptor index, then its attributes,
            // each with a u2 name, a u4 length and data.
            for (int i=0;i<fieldCount;i++) {
                rf.readShort();
                rf.readShort();
                rf.readShort();
                int fieldAttributeCount=rf.readShort();
                for (int j=0;j<fieldAttributeCount;j++) {
                    rf.readShort();
                    int length = rf.readInt();
                    rf.skipBytes(length);
                }
            }
            
            // Read the methods. Ignore them.
            int methodCount=rf.readShort();
            // method_info has the same layout as field_info.
            for (int i=0;i<methodCount;i++) {
                rf.readShort();
                rf.readShort();
                rf.readShort();
                int methodAttributeCount=rf.readShort();
                for (int j=0;j<methodAttributeCount;j++) {
                    rf.readShort();
                    int length = rf.readInt();
                    rf.skipBytes(length);
                }
            }
            
            // Read the class attributes. Ignore them.
            int classAttributeCount=rf.readShort();
            for (int i=0;i<classAttributeCount;i++) {
                // The offset is taken before the name index, so the caller can re-read the name
                // index and length itself.
                long thisOffset = rf.getFilePointer();
                int attributeNameIndex = rf.readShort();
                int length = rf.readInt();
                
                // Check for matching attribute name.
                Object o = cp.elementAt(attributeNameIndex);
                if (o != null && 
                    (o instanceof String) && 
                    ((String) o).equals(attributeName)) {
                    return thisOffset;
                }
                
                // No match.  Skip over this attribute.
                rf.skipBytes(length);
            }
        } catch (IOException e) {
            System.out.println("Error reading class file.");
            e.printStackTrace();
        }
        // 0 means either not found or a read error. Callers cannot tell the two apart.
        return 0;    
    }
    
    /**
     * Method. Loads the splash screen classes and image from the archive
     * and shows the splash screen.
     */
    private void showSplashScreen() {
        RandomAccessFile rf = null;
        // Show Splash Screen
        try {
            String splashScreenInitializerFilename=null;
            byte[] splashScreenInitializer=null;
            Integer splashScreenDisplayTime=null;
            rf = new RandomAccessFile(archiveFilename,"r");
            long sectionOffset = ((Long)offsetTable.get(
                                      "SplashScreen")).longValue(); 
            rf.seek(sectionOffset);
            rf.readUTF();
            int numEntries = rf.readInt();
            rf.readLong();
            DataInput dataStream = 
                getSectionInputStream(new FileInputStream(rf.getFD()));
            for (int i=0;i<numEntries;i++) {
                // Each entry has a length-prefixed data block before its class name. How the block
                // is read depends on that name.
                int dataLength = dataStream.readInt();
                byte[] entryData = new byte[dataLength];
                dataStream.readFully(entryData);
                String className = dataStream.readUTF();
                if (className.equals(
                        "merlin.wizard.panels.SplashScreenInitializer")) {
                    ByteArrayInputStream bais = 
                        new ByteArrayInputStream(entryData);
                    DataInputStream dis = new DataInputStream(bais);
                    // The initializer's block holds the file name of the splash image in the
                    // Images section.
                    splashScreenInitializerFilename = dis.readUTF();
                } else if (className.equals(
                               "merlin.wizard.panels.SplashScreen")) {
                    ByteArrayInputStream bais = 
                        new ByteArrayInputStream(entryData);
                    // The SplashScreen block holds a serialized Integer display time. It stays
                    // null if no such entry exists.
                    ObjectInputStream ois = new ObjectInputStream(bais);
                    splashScreenDisplayTime = 
                        (Integer) ois.readObject();
                }
                int fileSize = dataStream.readInt();
                byte[] classBytes = new byte[fileSize];
                dataStream.readFully(classBytes);
                // All class bytes in this section are registered, whether or not the name matched.
                classBytesCache.put(className,classBytes);
            }

            sectionOffset = ((Long)offsetTable.get("Images")).longValue();
            rf.seek(sectionOffset);
            rf.readUTF();
            numEntries = rf.readInt();
            rf.readLong();
            dataStream = 
                getSectionInputStream(new FileInputStream(rf.getFD()));
            for (int i=0;i<numEntries;i++) {
                int filenameLength = dataStream.readInt();
                dataStream.skipBytes(filenameLength);
                String filename = dataStream.readUTF();
                int fileSize = dataStream.readInt();
                // If no initializer entry named a file, the filename is null and nothing matches,
                // so no image is loaded and the warning branch runs.
                if (filename.equals(splashScreenInitializerFilename)) {
                    splashScreenInitializer = new byte[fileSize];
                    dataStream.readFully(splashScreenInitializer);
                } else {
                    dataStream.skipBytes(fileSize);
                }
            }

            // The splash screen is shown only if its image bytes were found.
            if (splashScreenInitializer != null) {
                Object splashScreenInitializerInstance=null;
                // Instantiate the initializer
                Class splashScreenInitializerClass = 
                    loadClass(
                        "merlin.wizard.panels.SplashScreenInitializer",
                        true);
                if (splashScreenInitializerClass != null) {
                    Constructor splashConstructor = 
                        splashScreenInitializerClass.getConstructor(
                            new Class[]{(byteArrayClass == null ? (byteArrayClass = classForName("[B"))    : byteArrayClass)}
                        );
                    splashScreenInitializerInstance = 
                        splashConstructor.newInstance(new Object[]{splashScreenInitializer});
                }
                // Tell other classes if the splash screen is showing
                Properties props = System.getProperties();
                // Set before the SplashWaiter is created, so other classes can see that a splash
                // is showing.
                props.put("wizard.splashShowing","true");
                System.setProperties(props);
                    
                // Now make a SplashWaiter to let the screen go away.
                Class splashWaiterClass = 
                    loadClass(
                        "merlin.wizard.panels.SplashWaiter",
                        true);
                if (splashWaiterClass != null) {
                    Constructor waiterConstructor = 
                        splashWaiterClass.getConstructor(
                            new Class[]{
                                (integerClass == null ? 
                                 (integerClass = classForName("java.lang.Integer")) : 
                                 integerClass),
                                
                                (objectClass == null ? 
                                 (objectClass  = classForName("java.lang.Object")) : 
                                 objectClass)
                            }
                        );
                    // The display time and the initializer instance may both be null here.
                    waiterConstructor.newInstance(new Object[]{splashScreenDisplayTime,
                                                        splashScreenInitializerInstance});
                } else {
                    // No waiter will clear the flag.
                    props.remove("wizard.splashShowing");
                }
            } else {
                if (System.getProperty("wizard.debug") != null) {
                    System.out.println("WARNING: Cannot find splash "
                                       +"screen " + 
                                       splashScreenInitializerFilename);
                }
            }

        } catch (Exception e) {
            // If an exception is thrown, carry on without the
            // splash screen, and without the flag that
            // instantiateArchiveReader waits on.
            System.getProperties().remove("wizard.splashShowing");
            if (System.getProperty("wizard.debug") != null) {
                System.out.println("WARNING: Can't show splash:"
                                   + e.toString());
                e.printStackTrace();
            }
        } finally {
            // Closing rf also closes the descriptor shared by the section streams.
            if (rf != null) {
                try {
                    rf.close();
                } catch (IOException e1) {
                }
            }
        }
    }

    /**
     * Loads a class from either the local filesystem, or from
     * the archive.
     * @param name String holding the `.'-separated classname
     * @param resolve If true, resolve dependencies
     * @return Loaded Class object
     */
    public synchronized Class loadClass(String name,boolean resolve) {
        // Lookup order: already defined classes, then registered archive bytes, then the system
        // class loader. Archive bytes therefore win over a class of the same name on the
        // classpath.
        Class c = null;
        
        if (debugClassLoading) {
            System.out.print("loadClass: request " + name + "...");
        }

        // Check in the classCache first.
        c = (Class) classCache.get(name);
        
        if (c==null) {
            // Hasn't been loaded yet.
            
            // Check the byte cache for it.
            byte[] classBytes = 
                (byte[]) classBytesCache.get(name);
            if (classBytes!=null) {
                // Bytes were found.  Define and load class.

                // Determine once whether RMI is available on this system.
                if (filterRMI == null) {
                    filterRMI = new Boolean(!isRMIAvailable());
                }

                // Remove the RMI dependencies only if RMI was not found.
                if (filterRMI.equals(Boolean.TRUE)) {
                    classBytes = removeDefaultRMIDependencies(classBytes);
                }
                
                // Define the class.  Bytes that are not a class leave c null.
                try {
                    c = defineClass(name,classBytes,0,classBytes.length);
                } catch (ClassFormatError e) {
                    if (debugClassLoading) {
                        printClassLoadingMsg(name, "!!! class format error !!!", false);
                    }
                }
                if (c!=null) {
                    // Add to classCache.
                    classCache.put(name,c);
                    if (debugClassLoading) {
                        System.out.print("in archive...");
                    }
                }
            } else {
                // Check if there is a local copy we can use.
                try {
                    // Classes found here are not put in classCache or classBytesCache.
                    c = findSystemClass(name);
                    if (debugClassLoading) {
                        System.out.print("in local classpath...");
                    }
                } catch (ClassNotFoundException e) {
                    if ((System.getProperty("wizard.debug") != null) ||
                        (debugClassLoading)) {
                        System.out.print("Unable to find class: "+name);
                    }
                    if (System.getProperty("wizard.debug") != null) {
                        System.out.println("");
                    }
                } catch (NoClassDefFoundError e) {
                    if (debugClassLoading) {
                        printClassLoadingMsg(name, "!!! no class def found error !!!", false);
                    }
                }
                
            }
        }
        else {
            if (debugClassLoading) {
                System.out.print("already loaded...");
            }
        }
        
        // If requested, and we were successful in finding the class,
        // then resolve it.
        if (resolve && c!=null) {
            resolveClass(c);
        }
        
        if (debugClassLoading) {
            System.out.println("Done.");
        }

        // Return the class.
        return c;
    }
    
    /**
     * Prints a class loading debug line, indented unless it starts a
     * request.
     */
    private void printClassLoadingMsg(String className, String msg,
                                      boolean showHeader) {
        if (!showHeader) {
            System.out.print("   ");
        }
        System.out.println("(" + Thread.currentThread().getName() + ":"
                           + className + ") " + msg);
    }

    /**
     * Method. Returns whether RMI is on this system.  Any exception
     * counts as unavailable.
     */
    private boolean isRMIAvailable() {
        boolean loaded;
        try {
            findSystemClass("java.rmi.Remote");
            loaded = true;
        } catch (Exception e) {
            loaded = false;
        }
        return loaded;
    }

    /**
     * Finds bytes in a constants pool.
     * @param bytes constants pool bytes
     * @param matchBytes byte combination to match
     * @return int array of the indices of the matches; zero length if
     * there are none
     */
    private static int[] findBytesInConstantsPool(byte[] bytes,
                                                  byte[] matchBytes) {
        if (bytes.length == 0 || matchBytes.length == 0) {
            return new int[0];
        }

        Vector indicesV = new Vector();
        int matchIdx = 0, startIdx = -1;
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == matchBytes[matchIdx]) {
                // Set the starting marker.
                if (matchIdx == 0) {
                    startIdx = i;
                }
                // If at the end, then add the index.
                if (matchIdx == (matchBytes.length-1)) {
                    indicesV.addElement(new Integer(startIdx));
                    matchIdx = 0;
                } else {
                    matchIdx++;
                }
            } else {
                // No match: try again one byte after the partial match began.
                matchIdx = 0;
                if (startIdx != -1) {
                    i = startIdx;
                }
                startIdx = -1;
            }
        }

        int[] indices = new int[indicesV.size()];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = ((Integer)indicesV.elementAt(i)).intValue();
        }
        return indices;
    }

    /**
     * Walks the constant pool of a class file.
     * @return the index of the two length bytes of the Utf8 entry that
     * holds the byte at index; -1 if no Utf8 entry before it does
     */
    private static int utf8LengthIndex(byte[] bytes, int index) {
        int cpCount = ((bytes[8] & 0xFF) << 8) + (bytes[9] & 0xFF);
        int pos = 10;
        for (int i = 1; i < cpCount && pos < index; i++) {
            int tag = bytes[pos];
            if (tag == CONSTANT_Utf8) {
                int end = pos + 3 + ((bytes[pos+1] & 0xFF) << 8) + (bytes[pos+2] & 0xFF);
                if (index < end) {
                    return pos + 1;
                }
                pos = end;
            } else if (tag == CONSTANT_Long || tag == CONSTANT_Double) {
                pos += 9;
                i++;
            } else if (tag == CONSTANT_Class || tag == CONSTANT_String || tag == CONSTANT_MethodType) {
                pos += 3;
            } else if (tag == CONSTANT_MethodHandle) {
                pos += 4;
            } else {
                // Integer, Float, the refs, NameAndType, Dynamic and InvokeDynamic.
                pos += 5;
            }
        }
        return -1;
    }

    /**
     * Method. Rewrites the java/rmi/ references of a class to
     * merlin/wizard/rmi/proxy/, patching the lengths of the UTF8
     * entries that hold them.
     */
    private byte[] removeDefaultRMIDependencies(byte[] bytes) {
        String oldRMIStarter = "java/rmi/";
        String newRMIStarter = "merlin/wizard/rmi/proxy/";
        int usDiff = newRMIStarter.length() - oldRMIStarter.length();

        // Each occurrence of java/rmi/ adds usDiff bytes.
        int[] indices = findBytesInConstantsPool(bytes,
                                                 oldRMIStarter.getBytes());
        if (indices.length == 0) {
            return bytes;
        }
        byte[] retBytes = new byte[bytes.length + (indices.length * usDiff)];

        // Now copy the bytes.
        int srcIdx = 0, dstIdx = 0;
        byte[] newStarterBytes = newRMIStarter.getBytes();
        for (int i = 0; i < indices.length; i++) {
            // Copy from the end of the last match up to this one.
            int srcLen = indices[i] - srcIdx;
            System.arraycopy(bytes, srcIdx, retBytes, dstIdx, srcLen);
            srcIdx = indices[i] + oldRMIStarter.length();
            dstIdx += srcLen;
            // Grow the length of the Utf8 entry that holds the match,
            // wherever in the string the match is.  The entries before it
            // are already in retBytes.
            int lengthIdx = utf8LengthIndex(retBytes, dstIdx);
            if (lengthIdx != -1) {
                int shortStringOffset = lengthIdx - dstIdx;
                int oldSize = 
                    ((retBytes[dstIdx+shortStringOffset] & 0xFF) << 8)
                    + (retBytes[dstIdx+shortStringOffset+1] & 0xFF);
                oldSize += usDiff;
                retBytes[dstIdx+shortStringOffset] = 
                    (byte) ((oldSize >>> 8) & 0xFF);
                retBytes[dstIdx+shortStringOffset+1] = 
                    (byte) (oldSize & 0xFF);
            }
            System.arraycopy(newStarterBytes, 0, retBytes, dstIdx,
                             newStarterBytes.length);
            dstIdx += newStarterBytes.length;
        }
        // Copy the rest of the array.
        System.arraycopy(bytes, srcIdx, retBytes, dstIdx,
                         bytes.length - srcIdx);
        return retBytes;
    }

    /**
     * Registers the class bytes for later loading.  Does not load
     * the class.
     * @param className name of the class
     * @param classBytes bytes of the class
     */
    public synchronized void registerClass(String className,byte[] classBytes) {
        // Replaces any earlier bytes. A class already defined under this name stays in classCache
        // and keeps being returned.
        classBytesCache.put(className,classBytes);
    }
}
