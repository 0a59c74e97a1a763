package merlin.wizards.builder;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * This class manages the class loading phase of running a WizardX.
 *
 **/

public final class ArchiveClassLoader extends ClassLoader {
    // Tags in class file
    public static final byte CONSTANT_Utf8               = 1;
    public static final byte CONSTANT_Integer            = 3;
    public static final byte CONSTANT_Float              = 4;
    public static final byte CONSTANT_Long               = 5;
    public static final byte CONSTANT_Double             = 6;
    public static final byte CONSTANT_Class              = 7;
    public static final byte CONSTANT_String             = 8;
    public static final byte CONSTANT_Fieldref           = 9;
    public static final byte CONSTANT_Methodref          = 10;
    public static final byte CONSTANT_InterfaceMethodref = 11;
    public static final byte CONSTANT_NameAndType        = 12;    
    public static final byte CONSTANT_MethodHandle       = 15;
    public static final byte CONSTANT_MethodType         = 16;
    public static final byte CONSTANT_Dynamic            = 17;
    public static final byte CONSTANT_InvokeDynamic      = 18;
    

    /**
     * This cache holds all of the classes that we have already loaded.
     */
    private Hashtable
        classCache = new Hashtable();
    

    /**
     * We keep an internal table of all the class bytes we get from the
     * archive and register.  Once we have located the class we convert
     * this into the class object.
     **/
    private Hashtable
        classBytesCache = new Hashtable();
    

    /*
     * Maps section names to their offsets in the archive file.
     */
    private Hashtable
        offsetTable = new Hashtable();
    
    /**
     * The file name of the wizard archive.
     */
    private String
        archiveFilename = null;
    
    /*
     * This holds the archive reader in the JVM running the wizard.
     */
    private Object
        archiveReader = null;
    
    /**
     * Set this to "true" if you want to debug class loading through
     * the internal class loader.
     */
    private static boolean
        debugClassLoading = false;

    /*
     * Lazily resolved class objects used for the reflective calls.
     */
    static Class
        objectClass;
    static Class
        stringClass;
    static Class
        booleanClass;
    static Class
        integerClass;
    
    
    /**
     * Loads the archive reader from the archive and instantiates it,
     * binding it to a port when running remotely.
     */
    public void instantiateArchiveReader() {
        // The class objects for the reflective signatures are cached in static fields on first
        // use.
        Class
            archiveReaderClass = null;    

        // Read the archive-reader bytes into a byte array
        getArchiveReaderBytes();
        
        // Determine if we should run locally or remotely from the input properties
        boolean
            localFlag = (System.getProperty("wizard.remote.server") == null);

        // Load the archive-reader-class   
        archiveReaderClass = this.loadClass("merlin.wizards.core.ArchiveReader", true);

        // A null class means neither the archive nor the system classpath supplied it. The else
        // branch ends the VM.
        if ( archiveReaderClass != null ) {
            // The constructor signature must be (Object, String, Boolean, Object). This loader is
            // passed first, so the reader can register further classes through it.
            try {
                // Get the archive-reader constructor   
                Constructor c = archiveReaderClass.getConstructor(new Class[] {  objectClass  == null ? (objectClass  = classForName("java.lang.Object")) : objectClass , 
                                                                                 stringClass  == null ? (stringClass  = classForName("java.lang.String")) : stringClass,
                                                                                 booleanClass == null ? (booleanClass = classForName("java.lang.Boolean")) : booleanClass,
                                                                                 objectClass  == null ? (objectClass  = classForName("java.lang.Object")) : objectClass });
                // Instantiate the archive-reader   
                archiveReader= c.newInstance(new Object[] { this, 
                                                            archiveFilename, 
                                                            new Boolean(localFlag),
                                                            // submittal information
                                                            null });
            }
            catch (NoSuchMethodException e1) {
                System.out.println("Could not find the ArchiveReader constructor.");
            }
            catch (InstantiationException e1) {
                System.out.println("Could not instantiate the ArchiveReader.");
            }
            catch (IllegalAccessException e1) {
                System.out.println("Could not access ArchiveReader constructor.");
            }
            catch (IllegalArgumentException e1) {
                System.out.println("Illegal argument passed to ArchiveReader constructor.");
            }
            catch (InvocationTargetException e1) {
                // The cause is printed separately because the reader's own failure is wrapped as
                // the target exception.
                System.out.println("InvocationTargetException in ArchiveReader constructor" + e1.getMessage());
                e1.printStackTrace();
                System.out.println("Target Exception Trace:");
                e1.getTargetException().printStackTrace();
                
            }
            // Without a reader there is nothing to run or to bind.
            if ( archiveReader == null ) {
                exit(-1);
            }
        }
        else {
            exit("Could not find the archive reader class.");
        }
        
        // If we are supposed to bind to a port, do that
        if (!localFlag) {
            String
                port = System.getProperty("wizard.remote.server");
            Integer
                portInteger = null;
        	Method
        		bind;
            
        	try {
        		portInteger = new Integer(port);
        	}
        	catch (java.lang.NumberFormatException nfe) {
        		// exit never returns, so portInteger is never null when bind is invoked.
        		exit("Error: " + port + " is not a valid port number");
        	}
            
            try {
                // The bind method must take a java.lang.Integer, not a primitive int, to match
                // this lookup.
                bind= archiveReaderClass.getMethod("bind",new Class[] { integerClass == null ? (integerClass = classForName("java.lang.Integer")) : integerClass});
                bind.invoke(archiveReader,new Object[] { portInteger });
            }
            catch (NoSuchMethodException e1) {
            	System.out.println("Could not find archiveReader method:" + e1.toString());
            	e1.printStackTrace();
            	exit(-1);
            }
            catch (SecurityException e1) {
            	System.out.println("SecurityException during bind:" + e1.toString());
            	e1.printStackTrace();
            	exit(-1);
            }
            catch (IllegalAccessException e1) {
            	System.out.println("Could not access ArchiveReader method:" + e1.toString());
            	e1.printStackTrace();
            	exit(-1);
            }
            catch (IllegalArgumentException e1) {
            	System.out.println("Illegal argument passed to ArchiveReader method:" + e1.toString());
            	e1.printStackTrace();
            	exit(-1);
            }
            catch (InvocationTargetException e1) {
            	System.out.println("InvocationTargetException " + e1.getMessage());
            	e1.printStackTrace();
            	exit(-1);
            }

        }
    }
    
    
    /**
     * Returns the registered class byte data.  If the bytes are not yet
     * cached, the class is loaded first.
     *
     * @param cls The class name to obtain byte data for.
     * @return If found, we return the byte array, otherwise null.
     **/
    public synchronized byte[] getClassBytes(String cls) {
        // Lookup in the table
        if ( classBytesCache.containsKey(cls) ) {
            // Only classes read from the archive or passed to registerClass have bytes here.
            // Classes found on the system classpath are never cached in this table.
            return( (byte[]) classBytesCache.get(cls) );
        }
        
        // Call loadClass to see if we can resolve the class
        Class
            returnedClass = loadClass(cls,false);
        
        if ( returnedClass == null ) {
            return null;
        }
        
        // This can still be null when loadClass found the class on the system classpath, because
        // no bytes are kept for those.
        return (byte[]) classBytesCache.get(cls);
    }

    
    /**
     * Reads the wizard ID from the WizardState section of the archive.
     */
    public String getWizardID() {
        RandomAccessFile raf = null;
        try {
            // The offset table must already be loaded. A missing "WizardState" entry makes the
            // unboxing below throw an unchecked exception, which the IOException handler does not
            // catch.
            raf = new RandomAccessFile(archiveFilename,"r");            

            // Get the wizard state offset from the offset table
            long
                wizardStateOffset = ((Long) offsetTable.get("WizardState")).longValue();

            // Seek to it
            raf.seek(wizardStateOffset);
            
            // Skip through the section header
            String
                s = raf.readUTF();
            
            int
                fileCount = raf.readInt();

            long
                chunkOffset = raf.readLong();

            // The section header (name, file count, chunk offset) must be consumed on the
            // RandomAccessFile first, because the compression flag follows directly after it.
            DataInput
                dataInput = getSectionInputStream(new FileInputStream(raf.getFD()));

            // Skip the leading block
            int
                countSkipBytes = dataInput.readInt();

            // Each block starts with its byte count, so skipping the count leaves the stream at
            // the next field.
            dataInput.skipBytes(countSkipBytes);
            
            // Name
            s = dataInput.readUTF();

            // Two more length-prefixed blocks sit between the name and the ID and are not needed
            // here.
            countSkipBytes = dataInput.readInt();
            dataInput.skipBytes(countSkipBytes);
            
            countSkipBytes = dataInput.readInt();
            dataInput.skipBytes(countSkipBytes);
            
            // ID
            s = dataInput.readUTF();

            return s;

        }
        catch (IOException ioe) {
        }
        finally {
            // Closing the file also closes the descriptor the section stream reads from.
            if ( raf != null ) {
                try {
                    raf.close();
                }
                catch (IOException ioe) {
                }
            }
        }
        
        // Null means the section could not be read.
        return null;
    }

    
    
    /**
     * Releases the archive reader, runs pending finalizers and exits the VM.
     **/
    public void exit(int n) {
        archiveReader = null;
        // The reader reference is dropped and finalizers run first, so pending cleanup can happen
        // before the VM halts.
        System.runFinalization();
        System.exit(n);
    }
    
    
    /**
     * This method is called to exit the VM due to an unrecoverable error.
     * @param msg The error message to print to stdout.
     **/
    private void exit(String msg) {
        System.out.print("ERROR: ");
        System.out.println(msg);
        // The exit status is -1 for unrecoverable errors.
        exit(-1);
    }

    
    /**
     * @param fn The file name of the wizard archive to load.
     **/
    public void setArchiveFilename(String fn) {
        archiveFilename = fn;
    }
    
    
    /**
     * @param cls The string name of the class to check.
     * @return returns "true" if the class bytes exist in the internal cache or if the class is already loaded.
     **/
    public synchronized Boolean isClassRegistered(String cls) {
        // This is true as soon as bytes are registered, even before a class has been defined from
        // them.
        if ( classBytesCache.containsKey(cls) ) {
            return new Boolean(true);
        }
        if ( classCache.containsKey(cls) ) {
            return new Boolean(true);
        }
		// False covers classes that are only reachable on the system classpath and have not passed
		// through this loader's caches.
		return new Boolean(false);
    }
    

    
    /**
     * This gets an input stream for a compressed section.
     **/
    public DataInput getSectionInputStream(FileInputStream fis) {
        // The FileInputStream shares the RandomAccessFile's descriptor, so reading continues from
        // wherever the caller last seeked to.
        DataInput
			dataInput = null;
        
        try {
            dataInput = new DataInputStream(fis);
            
            // Read the compression flag
            boolean
				compressionFlag = dataInput.readBoolean();
			
            // The DataInputStream read only the one flag byte from the unbuffered FileInputStream,
            // so the inflater starts right after the flag. Inflater(true) expects raw deflate data
            // with no zlib header or checksum.
            if ( compressionFlag ) {
                InflaterInputStream
                    iis = new InflaterInputStream(fis,new Inflater(true));
                dataInput = new DataInputStream(iis);
            }
            
        }
        catch (IOException ioe) {
            // Any read failure here ends the VM. The null return only satisfies the compiler.
            System.out.println("Exception thrown getting the section input stream.");
            ioe.printStackTrace();
            exit(-1);
            return null;
        }
        
        return dataInput;
    }
    
    
    
    /**
     * This gets an input stream for a compressed section.
     **/
    private DataInput getSectionInputStream(RandomAccessFile raf) {
        DataInput
			dataInput = raf;
        
        try {
            // Read the compression flag
            boolean
				compressionFlag = raf.readBoolean();
			
            // When the section is uncompressed, the RandomAccessFile itself is returned and reads
            // continue at its current position.
            if ( compressionFlag ) {
                FileDescriptor
                    fd = raf.getFD();
                FileInputStream
                    fis = new FileInputStream(fd);
                InflaterInputStream
                    iis = new InflaterInputStream(fis,new Inflater(true));
                dataInput = new DataInputStream(iis);
            }
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            exit("Exception thrown getting the section input stream.");
            return null;
        }
        return dataInput;
    }

    
    /**
     * This gets the class file from the CLASSPATH.
     **/
    private String getClassfileFromClasspath(String inputClassName) {
        String
            fileSeparator = File.separator,
            file = inputClassName.replace('.',File.separatorChar) + ".class",
            systemClassPath = System.getProperty("java.class.path");
        
        StringTokenizer
            pathTokenizer = new StringTokenizer(systemClassPath,File.pathSeparator);
        
        while ( pathTokenizer.hasMoreTokens() ) {
            String
                componentPath = pathTokenizer.nextToken();
            
            // Create the filename and determine if it exists
            File
                f = new File(componentPath + fileSeparator + file);
            
            if ( f.exists() && f.isFile() ) {
                try {
                    // The first matching classpath entry wins, in the order of java.class.path. If
                    // canonicalisation fails, the absolute path is returned instead.
                    return( f.getCanonicalPath() );

                }
                catch (IOException ioe) {
                    return( f.getAbsolutePath() );
                }
                
            }
        }
        
        // Null means no classpath entry holds the class file.
        return null;
    }

    
    /**
     * Reads the section offset table from the archive.
     */
    public void loadOffsetTable() {
        RandomAccessFile
            raf = null;

        try {
            raf = new RandomAccessFile(archiveFilename,"r");

            // If this "true", we read the 8 bytes directly *before*
            // the end of the file.
            boolean
                directReadOffset = (System.getProperty("wizard.directOffset") != null);

            if ( directReadOffset ) {
                  if ( System.getProperty("wizard.debug") != null ) {
                    System.out.println("Using short form attribute offset calculation.");
                }
                // Seek to the beginning of the offset table offset
                raf.seek(raf.length() - 8);            
            }
            else {
                  if ( System.getProperty("wizard.debug") != null ) {
                    System.out.println("Using long form attribute offset calculation.");
                }

                // Seek to the location of the WizardArchive attribute
                long
                    start = System.currentTimeMillis();
                // A result of 0 means the attribute was not found or the class file could not be
                // read.
                long
                    attributeOffset = getAttributeOffset(raf,"WizardArchive");
                if ( attributeOffset == 0 ) {
                    throw new IOException("No WizardArchive attribute in " + archiveFilename);
                }
                
                // Seek to the WizardArchive attribute start
                raf.seek(attributeOffset);            

                // Read the attribute name and get the length
                raf.readShort();
                int
                    attributeLength = raf.readInt();

                long
                    end = System.currentTimeMillis();
                if ( System.getProperty("wizard.debug") != null ) {
                    System.out.println("Time to find offset table: " + (end - start) + "ms");
                }

                // Seek to the beginning of the offset table offset
                raf.seek(attributeOffset + 6 + attributeLength - 8); 

            }
            
            // Read the offset table offset
            long
                offsetTableOffset = raf.readLong();
            
            // Seek to it
            raf.seek(offsetTableOffset);
            
            // Get the number of entries in the table
            short
                count = raf.readShort();
            
            // Read all the records from the table, starting at the offset
            for (int i = 0; i < count; i++) {
                String
                    s = raf.readUTF();
                long
                    offset = raf.readLong();
                
                // A repeated section name replaces the earlier offset.
                offsetTable.put(s,new Long(offset));
            }
            
            if (System.getProperty("wizard.debugResources.acl") != null) {
            System.out.println("Read offset table: " + offsetTable);
            }
        }
        catch (IOException ioe) {
            // No section can be found without the table.
            System.out.println("Could not read the archive offset table.");
            ioe.printStackTrace();
            exit(-1);
        }
        finally {
            if ( raf != null ) {
                try {
                    raf.close();
                }
                catch (IOException ioe) {
                }
            }
        }

    }

    
    /**
     * Convert the class name into a class type.
     **/
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException cnfe) {
            // The checked exception is turned into an Error, so the conditional initialisations in
            // the reflective calls need no try block.
            throw new java.lang.NoClassDefFoundError(cnfe.getMessage());
        }
    }
  
    
    /**
     * Reads the archive reader class bytes into the class bytes cache.
     */
    private void getArchiveReaderBytes() {
        RandomAccessFile raf = null;
        
        try {
            // This must run after loadOffsetTable and before the ArchiveReader class is requested.
            // Otherwise loadClass finds no archive bytes and falls back to the local classpath.
            raf = new RandomAccessFile(archiveFilename,"r");            
            
            // Get the archive reader class file offset from the offset table
            long
                archiveReaderOffset = ((Long) offsetTable.get("ArchiveReader")).longValue();

            // Seek to it
            raf.seek(archiveReaderOffset);
            
            // Skip through the section header, keeping the file count
            String
                s = raf.readUTF();
            
            int
                fileCount = raf.readInt();
            
            long
                chunkOffset = raf.readLong();

            DataInput
                dataInput = getSectionInputStream(new FileInputStream(raf.getFD()));

            // Each entry holds a skipped length-prefixed block, the class name, then the class
            // length and the class bytes.
            for (int i = 0; i < fileCount; i++) {
                int
                    countSkipBytes = dataInput.readInt();
                dataInput.skipBytes(countSkipBytes);
                
                // Class
                s = dataInput.readUTF();

                // Class bytes
                int
                    fileLength = dataInput.readInt();

                byte
                    fileData[] = new byte[fileLength];

                // readFully blocks until all bytes are read or throws EOFException. A truncated
                // entry therefore never reaches the cache.
                dataInput.readFully(fileData);

                // Make sure we register this class after we read in the data.
                // This ensures that any errors reading the object wont
                // cause us to register the class and not have the class bytes.
                classBytesCache.put(s, fileData);

                if (System.getProperty("wizard.debug") != null) {
                    System.out.println("archiveReader class " + s + " has length " + fileLength);
                }
            }

            dataInput = null;
        }
        catch (IOException ioe) {
            System.out.println("Could not read the ArchiveReader bytes.");
            ioe.printStackTrace();
        }
        finally {
            // Closing the file also closes the descriptor the section stream reads from.
            if ( raf != null ) {
                try {
                    raf.close();
                }
                catch (IOException ioe) {
                }
            }
        }

    }


    /**
     * Returns the file offset of the named class-level attribute, or 0 if
     * it is not found.
     **/
    public static long getAttributeOffset(RandomAccessFile raf, String attributeName) {
        try {
            // ClassFile {
            //   u4 magic_number;
            //   u2 minor_version;
            //   u2 major_version;
            //   u2 constant_pool_count;
            //   cp_info constant_pool[constant_pool_count-1];
            //   u2 access_flags;
            //   u2 this_class;
            //   u2 super_class;
            //   u2 interfaces_count;
            //   u2 interfaces[interface_counts];
            //   u2 fields_count;

            // Read in the magic number
            int
                magic = raf.readInt();
            
            // Skip over version numbers
            raf.readShort();
            raf.readShort();

            // Read the constant pool
            Vector
                constantPool = new Vector();
            
            // Insert a null to make things zero based
            constantPool.addElement(null);
            
            // Read the constant pool count
            short
                constantPoolCount = raf.readShort();

            // Read each field, the index starts at 1
            for (int i = 1; i < constantPoolCount; i++) {
                // Read the tag
                byte
                    tag = raf.readByte();
                
                // Read the data based on the tag
                Object
                    conpoolEntry = null;
                
                // Defaults to 1, increases if a long or double
                int
                    increment = 1;
                
                // Read the data based on the tag
                switch (tag) {
                    case CONSTANT_Utf8:
                        // 16-bit length followed by N bytes
                        conpoolEntry = raf.readUTF();
                        break;
                    case CONSTANT_Integer:
                        // 32-bit integer
                        conpoolEntry = new Integer(raf.readInt());
                        break;
                    case CONSTANT_Float:
                        // 32-bit float
                        conpoolEntry = new Float(raf.readFloat());
                        break;
                    case CONSTANT_Long:
                        // 64-bit long
                        conpoolEntry = new Long(raf.readLong());
                        // Takes two cp_info entries
                        increment++;
                        break;
                    case CONSTANT_Double:
                        // 64-bit double
                        conpoolEntry = new Double(raf.readDouble());
                        // Takes two cp_info entries
                        increment++;
                        break;
                    case CONSTANT_Class:
                        // Points to CONSTANT_Utf8 entry
                        conpoolEntry = new Short(raf.readShort());
                        break;
                    case CONSTANT_String:
                        // Points to CONSTANT_Utf8 entry
                        conpoolEntry = new Short(raf.readShort());
                        break;
                    case CONSTANT_Fieldref:
                    case CONSTANT_Methodref:
                    case CONSTANT_InterfaceMethodref:
                    case CONSTANT_Dynamic:
                    case CONSTANT_InvokeDynamic:
                        // Points to CONSTANT_Class entry and either a
                        // CONSTANT_NameAndType; the dynamic ones point
                        // to a bootstrap method instead of a class
                        conpoolEntry = new short[] { raf.readShort(), raf.readShort() };
                        break;
                    case CONSTANT_NameAndType:
                        // Points to CONSTANT_Utf8 entry representing
                        // methodName (with < or >) or fieldname and
                        // an entry for method or field descriptor
                        conpoolEntry = new short[] { raf.readShort(), raf.readShort() };
                        break;
                    case CONSTANT_MethodHandle:
                        // A reference kind byte and an index into the constant pool
                        conpoolEntry = new short[] { raf.readByte(), raf.readShort() };
                        break;
                    case CONSTANT_MethodType:
                        // Points to CONSTANT_Utf8 entry holding a method descriptor
                        conpoolEntry = new Short(raf.readShort());
                        break;
                    default:
                        // Tags not listed here consume no bytes, so the entry is stored as null
                        // and the following reads continue from the current position.
                        break;
                }
                
                // Add this constant pool entry
                constantPool.addElement(conpoolEntry);
                
                // Long and double entries take two constant pool slots. The null placeholder keeps
                // every later Vector index equal to its class-file index, which the attribute-name
                // lookup below relies on.
                if (increment > 1) {
                    constantPool.addElement(null);
                }
                
                // Long and double entries take an extra slot
                i += (increment - 1);
            }
            
            // u2 access_flags;
            raf.readShort();
            
            // u2 this_class;
            raf.readShort();
            
            // u2 super_class;
            raf.readShort();
            
            // u2 interfaces_count;
            short
                interfaceCount = raf.readShort();
            
            // u2 interfaces[interface_counts];
            for (int i = 0; i < interfaceCount; i++) {
                short
                    interfaceEntry = raf.readShort();
            }
            
            // u2 fields_count;
            short
                fieldCount = raf.readShort();
            
            // field_info fields[fields_count];
            for (int i = 0; i < fieldCount; i++) {
                // u2 access_flags;
                raf.readShort();
                
                // u2 name_index
                raf.readShort();
                
                // u2 descriptor_index;
                raf.readShort();
                
                // u2 attributes_count;
                short
                    fieldAttributeCount = raf.readShort();
                
                // attribute_info attributes[ attributes_count ];
                for (int j = 0; j < fieldAttributeCount; j++) {
                    // attribute_info {
                    //  u2 attribute_name_index;
                    //  u4 attribute_length;
                    //	u1 info[attribute_length];
                    //  }
                    raf.readShort();
                    int   
                        attributeLength = raf.readInt();
                    
                    raf.skipBytes(attributeLength);
                }
            }
            
            // u2 methods_count;
            short
                methodCount = raf.readShort();
            
            // method_info methods[ methods_count ];
            for (int i = 0; i < methodCount; i++) {
                // method_info {
                //  u2 access_flags;
                //  u2 name_index;
                //  u2 descriptor_index;
                //  u2 attributes_count;
                //  attribute_info attributes[ attributes_count ]; }
                // attribute_info {
                //  u2 attribute_name_index;
                //  u4 attribute_length;
                //	u1 info[attribute_length];
                // }
                raf.readShort();                // access_flags
                raf.readShort();                // name_index
                raf.readShort();                // descriptor_index
                
                // u2 attributes_count;
                short
                    methodAttributeCount = raf.readShort();
                
                // attribute_info attributes[ attributes_count ];
                for (int j = 0; j < methodAttributeCount; j++) {
                    // read the attribute name index
                    raf.readShort();
                    
                    // read the length of the attribute, skip that much
                    int
                        attributeLength = raf.readInt();
                    
                    raf.skipBytes(attributeLength);
                }
            }
            
            // u2 attributes_count;
            short
                attributeCount = raf.readShort();
            
            // attribute_info attributes[ attributes_count ];
            for (int j = 0; j < attributeCount; j++) {
                // read the attribute name offset
                long
                    offsetToStartOfAttribute = raf.getFilePointer();
                
                // read the attribute name index
                short
                    attributeNameIndex = raf.readShort();
                
                // read the length of the attribute
                int
                    attributeLength = raf.readInt();
                
                // Make sure the attribute is what we expect
                Object
                    conpoolEntry = constantPool.elementAt(attributeNameIndex);
                
                // Only a CONSTANT_Utf8 entry can name an attribute. Placeholders and entries of
                // other kinds are skipped by length without comparing names.
                if ( (conpoolEntry != null) && (conpoolEntry instanceof String) ) {
                    String
                        entryName = (String) conpoolEntry;

                    if (entryName.equals(attributeName)) {
                        // This is the offset of the attribute header (its u2 name index), not of
                        // its body. Callers add 6 to reach the data.
                        return offsetToStartOfAttribute;
                    }
                }
                
                // Skip that much
                raf.skipBytes(attributeLength);
            }
        }
        
        catch (IOException ioe) {
            System.out.println("Error reading class file.");
            ioe.printStackTrace();
        }
        // This is also reached after an IOException, so callers cannot tell a missing attribute
        // from a read error.
        return 0;
    }
    
    
    /**
     * We override the load class method so we always get the persistent
     * version rather than going to the local version of the same class.
     **/
    public synchronized Class loadClass(String name, boolean resolve) {
        Class
            cls = null;
        
        byte
            classData[] = null;
        
        if (debugClassLoading) {
            System.out.print("loadClass: request " + name + "...");
        }

        // Attempt to locate in the local cache
        if ( (cls = (Class) classCache.get(name)) == null ) {
            // Look for registered class bytes
            classData = (byte[]) classBytesCache.get(name);
            //We loaded from the archive
            if ( classData != null ) {
                cls = defineClass(name,classData,0,classData.length);
                // Bytes registered after a class is already in classCache are ignored, because the
                // cached class is returned first.
                if ( cls != null ) {
                    classCache.put(name,cls);
                    if (debugClassLoading) {
                        System.out.print("in archive...");
                    }
                }
            }
            else {
                try {
                    cls = findSystemClass(name);
                    if (debugClassLoading) {
                        System.out.print("in local classpath...");
                    }
                    
                }
                catch (ClassNotFoundException cnfe) {
                    if ( (System.getProperty("wizard.debug") != null) || (debugClassLoading) ) {
                        System.out.print("Unable to find class: " + name);
                    }
                    
                    if ( System.getProperty("wizard.debug") != null ) {
                        System.out.println("");
                    }
                }
            }
        }
        else {
            if (debugClassLoading) {
                System.out.print("already loaded...");
            }
        }
        
        // Resolution applies to cached, archive-defined and system classes alike, but only when a
        // class was found.
        if ( resolve && (cls != null) ) {
            resolveClass(cls);
        }

        if (debugClassLoading) {
            System.out.println("Done.");
        }

        return cls;
    }
    

    
    /**
     * This method allows us to register the class bytes with the loader.
     * When we load the class we delegate this back to the JVM.
     **/
    public synchronized void registerClass(String clsName, byte[] classBytes) {
        // Add the class bytes to the cache
        classBytesCache.put(clsName, classBytes);
    }
}
