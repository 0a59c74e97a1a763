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
 * A class loader that retrieves classes from the wizard archive.
 */
public final class ArchiveClassLoader extends ClassLoader {

    /* The final constant pool tags. These constants are defined in the classfile spec */
    public final static byte CONSTANT_Utf8               = 1;
    public final static byte CONSTANT_Integer            = 3;
    public final static byte CONSTANT_Float              = 4;
    public final static byte CONSTANT_Long               = 5;
    public final static byte CONSTANT_Double             = 6;
    public final static byte CONSTANT_Class              = 7;
    public final static byte CONSTANT_String             = 8;
    public final static byte CONSTANT_Fieldref           = 9;
    public final static byte CONSTANT_Methodref          = 10;
    public final static byte CONSTANT_InterfaceMethodref = 11;
    public final static byte CONSTANT_NameAndType        = 12;
    public final static byte CONSTANT_MethodHandle       = 15;
    public final static byte CONSTANT_MethodType         = 16;
    public final static byte CONSTANT_Dynamic            = 17;
    public final static byte CONSTANT_InvokeDynamic      = 18;
    
    /** A cache for holding classes once they've been loaded */
    private Hashtable classCache = new Hashtable();

    /**
     * A cache for holding class bytes before the classes are defined.
     * Keeping them in a seperate table cuts down archive filestream processing .
     */
    private Hashtable classBytesCache = new Hashtable();

    /**
     * A table of section offsets from the archive header.
     */
    private Hashtable offsetTable = new Hashtable();
    
    /** filename of the archive to load classes from */
    private String archiveFilename = null;
    
    /** Archive reader instance created through this classloader */
    private Object archiveReader = null;
    private static boolean debugClassLoading = false;
    private static Boolean filterRMI = null;
    /**
     * Lazily filled class caches. Each is set on first use through classForName.
     */
    static Class objectClass; static Class stringClass; static Class booleanClass; static Class integerClass; static Class byteArrayClass;

    public void instantiateArchiveReader() {
        // The splash must be shown before the reader classes are read. Both use the offset table,
        // so loadOffsetTable must already have run.
        if (System.getProperty("wizard.noSplash") == null) {
            showSplashScreen();        
        }
        // The reader's classes must be in classBytesCache before loadClass, which defines only
        // cached bytes or system classes.
        getArchiveReaderBytes();
        boolean noRemoteServer = System.getProperty("wizard.remote.server") == null;
        Class archiveReaderClass =
              loadClass("merlin.wizard.core.ArchiveReader", true);
        
        if (archiveReaderClass != null) {
            Properties props = System.getProperties();
            // The flag stays set here; nothing in this class clears it.
            props.put("ArchiveInitializing", new Boolean(true));
            System.setProperties(props);
            // Make an instance of the archive reader using the internal classloader.
            try {
                Constructor cons = archiveReaderClass.getConstructor(
                       new Class[] { objectClass==null ? (objectClass=classForName("java.lang.Object")):objectClass,
                                     stringClass==null ? (stringClass=classForName("java.lang.String")):stringClass,
                                     booleanClass==null ? (booleanClass=classForName("java.lang.Boolean")):booleanClass,
                                     objectClass==null ? (objectClass=classForName("java.lang.Object")):objectClass } );
                // wait for splash to complete...
                while (System.getProperty("wizard.splashShowing") != null) {
                    try {
                         Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                }
                // The fourth argument is always null. The third is TRUE when no
                // wizard.remote.server port was given.
                archiveReader = cons.newInstance(new Object[] { this, archiveFilename, (noRemoteServer ? Boolean.TRUE:Boolean.FALSE), null } );
            } catch (NoSuchMethodException e) {
                System.out.println("Could not find the ArchiveReader constructor.");
            } catch (InstantiationException e) {
                System.out.println("Could not instantiate the ArchiveReader.");
            } catch (IllegalAccessException e) {
                System.out.println("Could not access ArchiveReader constructor.");
            } catch (IllegalArgumentException e) {
                System.out.println("Illegal argument passed to ArchiveReader constructor.");
            } catch (InvocationTargetException e) {
                System.out.println("InvocationTargetException in ArchiveReader constructor" + e.getMessage());
                e.printStackTrace();
                System.out.println("Target Exception Trace:");
                e.getTargetException().printStackTrace();
            }
            // Without a reader there is nothing to run or to bind
            if (archiveReader == null) {
                exit(-1);
            }
        } else {
            exit("Could not find the archive reader class.");
        }
        
        if (!noRemoteServer) {
            String portString = System.getProperty("wizard.remote.server");
            Integer portInteger = null;
            try {
                // After a bad port, exit stops the JVM, so bind never receives null.
                portInteger = new Integer(portString);
            } catch (NumberFormatException nfe) {
                exit("Error: " + portString + " is not a valid port number");
            } 
            
            // Call bind method
            try {
                    Method method = archiveReaderClass.getMethod("bind",
                          new Class[] { integerClass==null ? (integerClass=classForName("java.lang.Integer")):integerClass } );
                    method.invoke(archiveReader, new Object[] { portInteger });
                        // don't need the result
            } catch (NoSuchMethodException nsme) {
                System.out.println("Could not find archiveReader method:" + nsme.toString());
                nsme.printStackTrace();
                exit(-1);
            } catch (SecurityException se) {
                System.out.println("SecurityException during bind:" + se.toString());
                se.printStackTrace();
                exit(-1);
            } catch (IllegalAccessException iae) {
                System.out.println("Could not access ArchiveReader method:" + iae.toString());
                iae.printStackTrace();
                exit(-1);
            } catch (IllegalArgumentException iae) {
                System.out.println("Illegal argument passed to ArchiveReader method:" + iae.toString());
                iae.printStackTrace();
                exit(-1);
            } catch (InvocationTargetException ie) {
                System.out.println("InvocationTargetException " + ie.getMessage());
                ie.printStackTrace();
                exit(-1);
            }
        }
    }

    /**
     * return a byte array of a class in the archive
     */
    public synchronized byte[] getClassBytes(String name) {
        // See if the class is in the class bytes cache
        if (classBytesCache.containsKey(name)) {
            return (byte[]) classBytesCache.get(name);
        } else {
            // It's not in the cache - try loading it
            if (loadClass(name, false) == null) {
                return null;
            }
            return (byte[]) classBytesCache.get(name);
        }
    }

    /**
     * returns the wizard ID of the currently loaded wizard
     */
    public String getWizardID() {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(this.archiveFilename, "r");

            // Go to the start of the wizard description section
            raf.seek(((Long) offsetTable.get("WizardState")).longValue());

            // Read the header info
            // Read in the name
            raf.readUTF();
            
            // read in the number of states
            raf.readInt();

            // Read in the size
            raf.readLong();
            
            // get the wizard description inputstream
            DataInput inStream = getSectionInputStream(new FileInputStream(raf.getFD()));

            // skip the components - we want to start with the state bytes
            int componentsLength = inStream.readInt();
            // skipBytes may skip fewer bytes than asked on an inflating stream, and the result is
            // not checked.
            inStream.skipBytes(componentsLength);
             
             // read in the root state's class name
            inStream.readUTF();
             
             // skip the wizard data
            int dataLength = inStream.readInt();
            inStream.skipBytes(dataLength);
             
             // skip the state tree
            int stateLength = inStream.readInt();
            inStream.skipBytes(stateLength);
             
             // read wizard ID
            String wizardID = inStream.readUTF();
            // On an IOException null is returned.
            return wizardID;
        } catch (IOException io) {
        } finally {
            // Closing the file also closes the descriptor the section stream reads from
            if (raf != null) { try { raf.close(); } catch (IOException e) {} }
        }
        
        return null;
    }
    
    /**
     * Clears the reader reference and runs pending finalizers before the JVM stops.
     */
    public void exit(int status) {
        this.archiveReader = null;
        System.runFinalization();
        System.exit(status);
    }

        private void exit(String errMsg) 
        {
            System.out.print("ERROR: "); 
            System.out.println(errMsg); 
            exit(-1);
        }

    /**
     * Constructor
     */
    public ArchiveClassLoader (boolean dummy) {
    }

    public ArchiveClassLoader () {
        // Runs before any class loads. The no-arg form disables exit-time finalizers, while the
        // boolean form leaves the default unchanged.
        System.runFinalizersOnExit(false);
    }

    public void setArchiveFilename(String fn) {
	this.archiveFilename = fn;
    }
     
    private void printClassLoadingMsg(String className, String msg, boolean showHeader)
    {
        if (!showHeader)
           System.out.print("   ");
        System.out.println("(" + Thread.currentThread().getName() + ":" + className + ") " + msg);
    }  
    
    public synchronized Boolean isClassRegistered(String className) {
        // See if it's already in the class cache or class bytes cache
        if (classBytesCache.containsKey(className)) {
          return new Boolean(true);
        }
        if (classCache.containsKey(className)) {
          return new Boolean(true);
        }
        return new Boolean(false);
    }

    /**
     * get an inputstream to an uncompressed section of the archive
     */
    public DataInput getSectionInputStream(FileInputStream fis) {

	 try {

	     DataInputStream in = new DataInputStream(fis);
	     // Each section starts with a boolean flag. A true flag means the rest is raw deflate data
	     // (nowrap inflater, no zlib header).
	     boolean compressed = in.readBoolean();
	     DataInput dataIn;

	     // inflate the stream
	     if (compressed) {
		 // Reads through fis, not in. DataInputStream does no buffering, so no bytes after the
		 // flag are lost.
		 InflaterInputStream inflaterStream = new InflaterInputStream(fis, new Inflater(true));
		 dataIn = new DataInputStream(inflaterStream);
	     } else {
		 dataIn = in;
	     }
             return dataIn;

	 } catch (IOException e) {
	     System.out.println("Exception thrown getting the section input stream.");
	     e.printStackTrace();
	     exit(-1); return null;
	 }
    }

    private DataInput getSectionInputStream(RandomAccessFile raf) {

	 try {

             DataInput dataIn = raf;
	     if (raf.readBoolean()) {
                 FileDescriptor fd = raf.getFD();
                 FileInputStream fis = new FileInputStream(fd);
		 InflaterInputStream inflaterStream = new InflaterInputStream(fis, new Inflater(true));
		 dataIn = new DataInputStream(inflaterStream);
	     }
             return dataIn;

	 } catch (IOException e) {
	     e.printStackTrace();
	     exit("Exception thrown getting the section input stream.");
	     return null;
	 }
    }

    /**
     * This method looks up a class within the classpath.
     */
    private String getClassfileFromClasspath(String className) {
        
        String pathSeparator = File.separator;
        String classPathSeparator = File.pathSeparator;
        // Turns "a.b.C" into "a/b/C.class" for the platform separator.
        String classname = className.replace('.', pathSeparator.charAt(0)) + ".class";

        String classpath = System.getProperty("java.class.path");

        // Only directory entries match. Jar entries on the class path are not searched.
        StringTokenizer dirs = new StringTokenizer(classpath, classPathSeparator);
        
        while (dirs.hasMoreTokens()) {
                String dir = dirs.nextToken();
            File f = new File(dir + pathSeparator + classname);
            if (f.exists() && f.isFile()) {
                return f.getAbsolutePath();
            }
        }

        return null;
    }

    
    public void loadOffsetTable() {
	RandomAccessFile archive = null;

	try {
	    // open the archive RandomAccessFile
	    archive = new RandomAccessFile(this.archiveFilename, "r");

        boolean doShortFormAttrOffsetCalc = System.getProperty("wizard.directOffset") != null;
	    
	    // Get the WizardArchive attribute and set up the offset table
        if (doShortFormAttrOffsetCalc) {
            if (System.getProperty("wizard.debug") != null) {
                System.out.println("Using short form attribute offset calculation.");
            }
		    // With wizard.directOffset set, the attribute is assumed to end the file. This skips
		    // the classfile parse.
		    archive.seek(archive.length() - 8); // offset table pointer is in the last 8 bytes
	    } else {
            if (System.getProperty("wizard.debug") != null) {
                System.out.println("Using long form attribute offset calculation.");
            }
            long t1 = System.currentTimeMillis();
		    // The archive is laid out as a classfile whose "WizardArchive" attribute holds the
		    // data. Its last 8 bytes hold the offset of the section offset table.
		    long attOffset = getAttributeOffset(archive, "WizardArchive");
		    // 0 means the attribute is missing or the classfile could not be read
		    if (attOffset == 0) {
			throw new IOException("No WizardArchive attribute in " + this.archiveFilename);
		    }
		    archive.seek(attOffset);
		    // Skips the u2 attribute_name_index. The u4 attribute_length read next sits 2 bytes
		    // into the header, which is why the header size is 6.
		    archive.readShort();
		    int attributeLength = archive.readInt();
		    long t2 = System.currentTimeMillis();
            if (System.getProperty("wizard.debug") != null) {
                System.out.println("Time to find offset table: " + (t2-t1) + "ms");
            }
        
		    // Skip to 8 bytes before end of attribute
		    archive.seek(attOffset + 6 + attributeLength - 8);
	    }

	    // go to the beginning of the offset table
	    // jump to the address specified in the last 8 bytes
	    // of the WizardArchive attribute - 
	    archive.seek(archive.readLong());

	    // Read the offset table
	    short entryCount = archive.readShort();
	    for (int i=0; i<entryCount; i++) {
		String sectionName = archive.readUTF();
		long   address     = archive.readLong();
		// A duplicate section name overwrites the earlier address.
		this.offsetTable.put(sectionName, new Long(address));
	    }

        if (System.getProperty("wizard.debugResources") != null) {
            System.out.println("Read offset table: " + this.offsetTable);
        }

	}catch (IOException e) {
	    // no section can be found without the table
	    System.out.println("Could not read the archive offset table.");
	    e.printStackTrace();
	    exit(-1);
	} finally {
	    // close the RandomAccessFile
	    if (archive != null) { try { archive.close(); } catch (IOException e) {} }
	}
    }

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException cfe) {
            throw new NoClassDefFoundError(cfe.getMessage());
        }
    }
    
    /**
     * Find bytes in a constants pool;
     * returns the array of indices; zero length array if no matches
     * @param bytes constants pool bytes
     * @param matchBytes byte combination to match
     * @return int array of indices of matches
     */
    private static int [] findBytesInConstantsPool(byte[] bytes, byte[] matchBytes) {
       // With an empty input or pattern there can be no match, and an empty result avoids indexing
       // matchBytes[0].
       if (bytes.length == 0 || matchBytes.length == 0) {
          return new int[0];
       }
       
       Vector indicesV = new Vector();
       int matchIdx = 0, startIdx = -1;
       for (int i = 0; i < bytes.length; i++) {
          // This is a naive scan that allows restarts: on a mismatch after a partial match, the
          // scan resumes one byte after where that partial match began.
          if (bytes[i] /* have a match */ == matchBytes[matchIdx]) {
             // set my starting marker
             if (matchIdx == 0) {
                startIdx = i;
             }
             // if at end then add the index
             if (matchIdx == (matchBytes.length-1)) {
                indicesV.addElement(new Integer(startIdx));
                // After a full match the search continues after it, so overlapping occurrences are
                // never reported.
                matchIdx = 0;
             } else {
                 matchIdx++;
             }   
          } else { // no match or match is invalid (this code isn't too fast)
             matchIdx = 0;
             if (startIdx != -1) {
                 // Rewinds to the partial match's start; the loop's i++ then tries the next byte.
                 // Without this, a pattern starting inside a failed partial match would be missed.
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
     * Walks the constants pool of a classfile;
     * returns the index of the two length bytes of the UTF8 entry that
     * holds the byte at index; -1 if no UTF8 entry before it does
     */
    private static int findUtf8Length(byte[] bytes, int index) {
       int count = ((bytes[8] & 0xFF) << 8) + (bytes[9] & 0xFF);
       int pos = 10;
       for (int i = 1; i < count && pos < index; i++) {
           byte tag = bytes[pos];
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
               // Integer, Float, the refs, NameAndType, Dynamic and InvokeDynamic
               pos += 5;
           }
       }
       return -1;
    }

    private byte[] removeDefaultRMIDependencies(byte[] bytes) {
       String oldRMIStarter = "java/rmi/"; 
       String newRMIStarter = "merlin/wizard/rmi/proxy/"; 
       // The growth added per rewritten occurrence. The size of the output array below relies on
       // it: 10 matches add 150 bytes.
       int usDiff = newRMIStarter.length() - oldRMIStarter.length();
       
       // search for occurrences of java/rmi in the constants pool
       // each occurrence will need to add a string of size
       // newRMIStarter to the resulting byte array
       int [] indices = findBytesInConstantsPool(bytes, oldRMIStarter.getBytes());
       if (indices.length == 0) {    
           return bytes;
       }   
       // get final array with proper size
       byte[] retBytes = new byte[bytes.length + 
             (indices.length * usDiff)];
           
       // now copy the bytes
       int srcIdx = 0, dstIdx = 0;
       byte[] newStarterBytes = newRMIStarter.getBytes();
       for (int i = 0; i < indices.length; i++) {
           // copy from start up to the ref
           int srcLen = indices[i] - srcIdx;
           // Copies the unchanged bytes between the end of the previous match and the start of
           // this one. This relies on the indices being ascending and non-overlapping, which the
           // search guarantees.
           System.arraycopy(bytes, srcIdx, retBytes, dstIdx, srcLen);
           // move source index to where old rmi starter ends
           srcIdx = indices[i] + oldRMIStarter.length();
           // move dest index and set up for next append of new
           // starter bytes
           dstIdx += srcLen;
           // reset size bytes of the UTF8 entry that holds the string,
           // wherever in the entry the string is; the entries before it
           // are already copied to retBytes
           int lengthIdx = findUtf8Length(retBytes, dstIdx);
           if (lengthIdx != -1) {
              // The length is patched in the output copy so it covers the
              // longer replacement string.
              int shortStringOffset = lengthIdx - dstIdx;
              // The length is read as an unsigned big-endian u2; masking with 0xFF stops sign
              // extension of bytes above 127.
              int oldSize = ((retBytes[dstIdx+shortStringOffset] & 0xFF) << 8) + 
                            (retBytes[dstIdx+shortStringOffset+1] & 0xFF);
              // Each replacement grows the entry by usDiff bytes: "merlin/wizard/rmi/proxy/" is 24
              // bytes and "java/rmi/" is 9, so a length of 16 becomes 31.
              oldSize += usDiff;
              // now write new size
              retBytes[dstIdx+shortStringOffset] = (byte) ((oldSize >>> 8) & 0xFF);
              retBytes[dstIdx+shortStringOffset+1] = (byte) (oldSize & 0xFF);
           }
           System.arraycopy(newStarterBytes, 0, retBytes, dstIdx, 
               newStarterBytes.length);
           dstIdx += newStarterBytes.length;
       }
       // copy the rest of the array that was skipped
       System.arraycopy(bytes, srcIdx, retBytes, dstIdx, bytes.length - srcIdx);
       return retBytes;
    }   
     
    /**
     * get the byte arrays for the archiveReader class and it's bytes
     */
    private void getArchiveReaderBytes() {

	// Staging area for read variables
    DataInput sectionIn;
        String className; 
	int nclasses, classBytesLength; 
        byte[] classBytes;

	// Open the archive RandomAccessFile
	// read the archiveReader class sections
	// read the variable data
	RandomAccessFile raf = null;
	try {
	    raf = new RandomAccessFile(this.archiveFilename, "r");

	    // Move to the ArchiveReader section
	    raf.seek(((Long) offsetTable.get("ArchiveReader")).longValue());

	    // Read the header
	    // get the name of the section
	    String name = raf.readUTF();

	    // get the number of entries in this section.
	    nclasses = raf.readInt();

	    // read in the size (unused)
	    raf.readLong();

	    // Get the input stream for this section
	    sectionIn = getSectionInputStream(new FileInputStream(raf.getFD()));

	    // Read in the archive reader
	     for (int i=0; i<nclasses; i++) {
                     
                 int blockLength = sectionIn.readInt();
                 sectionIn.skipBytes(blockLength);
		 className = sectionIn.readUTF();
		 classBytesLength = sectionIn.readInt();

		 // Load the class bytes into mem
		 classBytes = new byte[classBytesLength];
		 sectionIn.readFully(classBytes);

		 // Put in the class name to class bytes table
		 this.classBytesCache.put(className, classBytes);

		 if (System.getProperty("wizard.debug") != null) {
		     System.out.println("archiveReader class " + className + " has length " + classBytesLength);
		 }
	    }

	    sectionIn=null;

	}catch (IOException ioe) {
	    System.out.println("Could not read the ArchiveReader bytes.");
	    ioe.printStackTrace();
	} finally {
	    // Close the archive file
	    if (raf != null) { try { raf.close(); } catch (IOException e) {} }
	}
    }

    /**
     * This method returns the file pointer to the first byte of the value
     * for a specific attribute of a classfile.
     * The general classfile layout is:
     *   u4                magic;
     *   u2                minor_version;
     *   u2                major_version;
     *   u2                constant_pool_count;
     *   cp_info           constant_pool;
     *   u2                access_flags;
     *   u2                this_class;
     *   u2                super_class;
     *   u2                interfaces_count;
     *   u2                interfaces;
     *   u2                fields_count;
     *   field_info        fields;
     *   u2                methods_count;
     *   method_info       methods;
     *   u2                attributes_count;
     *   attribute_info    attributes;
     * The attributes struct is:
     *   u2                attribute_name_index; = an index into the constant pool to a string
     *   u4                attribute_length;
     *   u1                info; 
     */
    public static long getAttributeOffset(RandomAccessFile file, String attributeName) {
        DataInput dataInput = file;
        try {
           dataInput.readInt(); // magic
           int minor_version = dataInput.readShort();
           int major_version = dataInput.readShort();

           // Read the constant pool
           Vector constantPool = new Vector();
           // Constant pool indices start at 1, so slot 0 is padded to let Vector positions equal
           // pool indices.
           constantPool.addElement(null); // 0th constant_pool entry is always not used internally
           int constant_pool_count = dataInput.readShort();

           // Only the tags declared above are parsed. Any other tag (Module and Package, which
           // only module-info uses) yields a null entry and reads no bytes, so later offsets in a
           // file using such a tag would be misread.
           for (int i = 1; i < constant_pool_count; i++) {

              byte tag = dataInput.readByte();
              int constantStep = 1;

              Object constant_pool_entry = null;
              switch (tag) {
                 case CONSTANT_Utf8:
                    constant_pool_entry = dataInput.readUTF();
                    break;

                 case CONSTANT_Integer: {
                    int v = dataInput.readInt();
                    constant_pool_entry = new Integer(v);
                    break;
                 }
                 case CONSTANT_Float: {
                    float v = dataInput.readFloat();
                    constant_pool_entry = new Float(v);
                    break;
                 }
                 case CONSTANT_Long: {
                    long v = dataInput.readLong();
                    constant_pool_entry = new Long(v);
                    // Long and Double constants take two pool slots, so a null is added to keep
                    // later Vector positions aligned with pool indices.
                    constantStep = 2;
                    break;
                 }
                 case CONSTANT_Double: {
                    double v = dataInput.readDouble();
                    constant_pool_entry = new Double(v);
                    constantStep = 2;
                    break;
                 }
                 case CONSTANT_Class:
                    constant_pool_entry = new Short(dataInput.readShort());
                    break;

                 case CONSTANT_String:
                 case CONSTANT_MethodType: {
                    Short v = new Short(dataInput.readShort());
                    constant_pool_entry = v;
                    break;
                 }
                 case CONSTANT_MethodHandle: {
                    short v[] = new short[2];
                    v[0] = dataInput.readByte(); // reference_kind
                    v[1] = dataInput.readShort(); // reference_index
                    constant_pool_entry = v;
                    break;
                 }
                 case CONSTANT_Fieldref:
                 case CONSTANT_Methodref:
                 case CONSTANT_InterfaceMethodref:
                 case CONSTANT_Dynamic:
                 case CONSTANT_InvokeDynamic: {
                    short v[] = new short[2];
                    v[0] = dataInput.readShort(); // class_index
                    v[1] = dataInput.readShort(); // name_and_type_index
                    constant_pool_entry = v;
                    break;
                 }
                 case CONSTANT_NameAndType: {
                    short v[] = new short[2];
                    v[0] = dataInput.readShort(); // name_index
                    v[1] = dataInput.readShort(); // descriptor_index
                    constant_pool_entry = v;
                    break;
                 }
              }
              constantPool.addElement(constant_pool_entry);
              if (constantStep > 1) {
                 constantPool.addElement(null); // this slot is not used internally
              }
              // Together with the loop's i++, this advances i by constantStep. That keeps i equal
              // to the pool index of the next entry.
              i += constantStep - 1;
           }

           int access_flags = dataInput.readShort();
           int this_class = dataInput.readShort();
           int super_class = dataInput.readShort();
           int interfaces_count = dataInput.readShort();

           for (int i = 0; i < interfaces_count; i++) {
              int interface_index = dataInput.readShort();
           }

           int fields_count = dataInput.readShort();

           for (int i = 0; i < fields_count; i++) {
              int access = dataInput.readShort();
              int name = dataInput.readShort();
              int descriptor = dataInput.readShort();
              int attributes_count = dataInput.readShort();
              for (int attNum = 0; attNum < attributes_count; attNum++) {
                 int attname = dataInput.readShort();
                 int attlen = dataInput.readInt();
                 dataInput.skipBytes(attlen);
              }
           }

           int methods_count = dataInput.readShort();

           for (int i = 0; i < methods_count; i++) {
              int access = dataInput.readShort();
              int name = dataInput.readShort();
              int descriptor = dataInput.readShort();
              int attributes_count = dataInput.readShort();
              for (int attNum = 0; attNum < attributes_count; attNum++) {
                 int attname = dataInput.readShort();
                 int attlen = dataInput.readInt();
                 dataInput.skipBytes(attlen);
              }
           }

           int attributes_count = dataInput.readShort();

           for (int i = 0; i < attributes_count; i++) {
              // The pointer is taken before the name index and length are read, so the returned
              // offset points at the attribute header, not its value.
              long attributeFilePointer = file.getFilePointer();
              int attribute_name_index = dataInput.readShort();
              int attributeLength = dataInput.readInt();
              Object attributeNameEntry = constantPool.elementAt(attribute_name_index);
           
              if (attributeNameEntry != null && attributeNameEntry instanceof String &&
                 ((String)attributeNameEntry).equals(attributeName)) {
                 return attributeFilePointer;
              } else {
                 dataInput.skipBytes(attributeLength);
              }
           }
           
           // 0 means not found or read error. It is never a valid attribute offset, because the
           // magic number occupies the start of the file.
           return 0;
        
        } catch (IOException ioe) {
           System.out.println("Error reading class file.");
           ioe.printStackTrace();
        }
        
        return 0;
    }  

    /**
     * show the splash screen
     */
    private void showSplashScreen() {

        // Set up the input stream
	DataInput sectionIn;
	RandomAccessFile raf = null;
	String className; 
	int nentries, entryLength; 

	// read in the variable length args
	try {
	    // allocate variables to hold the class bytes
	    byte[] imageData=null;
	    byte[] classBytes = null;
            Integer displayTime = null;
	    // temp variable to hold image name	    
	    String splashImageName = null;

	    // open the archive raf
	    raf = new RandomAccessFile(this.archiveFilename, "r");

	    // Move to the SplashScreen section
	    raf.seek(((Long) offsetTable.get("SplashScreen")).longValue());

	    // Read the header
	    // get the name of the section
	    String splashSectionName = raf.readUTF();

	    // get the number of entries in this section.
	    nentries = raf.readInt();

	    // read in the size
	    long sectionLength = raf.readLong();

	    // Get the input stream for this section
	    sectionIn = getSectionInputStream(new FileInputStream(raf.getFD()));

	    // The initializer's entry data holds the splash image name as UTF. The SplashScreen entry
	    // data holds a serialized Integer.
	    String splashInitializer = "merlin.wizard.panels.SplashScreenInitializer";
	      
	    for (int i=0; i<nentries; i++) {

		// Get the next entry
                // read in the entry's data block
		byte[] entryData = new byte[sectionIn.readInt()];
                sectionIn.readFully(entryData);
		className = sectionIn.readUTF();

		// the initializer's data holds the splash image name,
		// the splash screen's data holds a serialized Integer
		if (className.equals(splashInitializer)) {
                    ByteArrayInputStream bytesInStream = new ByteArrayInputStream(entryData);
                    DataInputStream dataInStream = new DataInputStream(bytesInStream);
                    splashImageName = dataInStream.readUTF();
		} else if (className.equals("merlin.wizard.panels.SplashScreen")) {
                   ByteArrayInputStream bytesInStream = new ByteArrayInputStream(entryData);
                   ObjectInputStream objectInStream = new ObjectInputStream(bytesInStream);
                   displayTime = (Integer) objectInStream.readObject();
		}

                // read in the class length
                // Get the class bytes
		entryLength = sectionIn.readInt();
		classBytes = new byte[entryLength];
		sectionIn.readFully(classBytes);

		// Put in the class name to class bytes table
		this.classBytesCache.put(className, classBytes);
	    }
    
	    entryLength = 0;
	    nentries = 0;
	    
	    // Now go get the image
	    raf.seek(((Long) offsetTable.get("Images")).longValue());

	    // Read the image section header
	    // get the name of the section
	    String imageSectionName = raf.readUTF();
            
	    // get the number of entries in this section.
	    nentries = raf.readInt();

	    // read in the size
	    sectionLength = raf.readLong();

	    // Get the input stream for this section
	    sectionIn = getSectionInputStream(new FileInputStream(raf.getFD()));

	    // Image entries put a skipped block before the name, unlike splash entries whose block is
	    // read as data.
	    for (int i=0; i<nentries; i++) {

		// Get the next entry
		// read the length
		// Get the class bytes
                int blockLength = sectionIn.readInt();
                sectionIn.skipBytes(blockLength);
		className = sectionIn.readUTF();
		entryLength = sectionIn.readInt();

		// keep the splash image data, skip all other images
		if (className.equals(splashImageName)) {
                    imageData = new byte[entryLength];
                   sectionIn.readFully(imageData);
		} else {
                    sectionIn.skipBytes(entryLength);
                }
	    }

            classBytes = null;

            if (imageData != null) 
            {
                Properties props = System.getProperties();
                // Set before the initializer is created. The reader constructor in
                // instantiateArchiveReader waits until it is cleared.
                props.put("wizard.splashShowing", "true");
                System.setProperties(props);
                // load the splash screen initializer
                Class splashScreenInitializerClass =
                      loadClass("merlin.wizard.panels.SplashScreenInitializer", true);
                if (splashScreenInitializerClass != null) {
                    // Make an instance of the splash screen initializer using the internal classloader.
                    try {
                        Constructor cons = splashScreenInitializerClass.getConstructor(
                               new Class[] { byteArrayClass==null ? (byteArrayClass=classForName("[B")):byteArrayClass, 
                                             integerClass==null ? (integerClass=classForName("java.lang.Integer")):integerClass } );
                        cons.newInstance(new Object[] { imageData, displayTime } );
                    } catch (NoSuchMethodException e) {
                        props.remove("wizard.splashShowing");
                        if (System.getProperty("wizard.debug") != null) {
                            System.out.println("WARNING: Can't show splash:" + e.toString());
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        props.remove("wizard.splashShowing");
                        if (System.getProperty("wizard.debug") != null) {
                            System.out.println("WARNING: Can't show splash:" + e.toString());
                            e.printStackTrace();
                        }
                    }
                } else {
                    // no splash screen is shown, so none will clear the flag
                    props.remove("wizard.splashShowing");
                }
            } else if (System.getProperty("wizard.debug") != null) {
                 System.out.println("WARNING: Cannot find splash screen " + splashImageName);
            }
            
	} catch (Exception e) {
            if (System.getProperty("wizard.debug") != null) {
	       System.out.println("WARNING: Can't show splash:" + e.toString());
	       e.printStackTrace();
	   }
        } finally {
            // Close the archive file
	    if (raf != null) { try {raf.close(); } catch (IOException e) {} }
	}
    }

    /**
     * Loads the bytes for the specified class and defines it.
     * @param name the class name
     * @param resolve specifies whether or not the class is to be linked
     */
    public synchronized Class loadClass(String name, boolean resolve) {
        Class archiveClass = null;
        byte[] classBytes = null;
        if (debugClassLoading) { printClassLoadingMsg(name, "loading class", true); }
        
        // See if the class is in the Archive cache
        archiveClass = (Class) this.classCache.get(name);
        
        if (archiveClass == null) {
            if (debugClassLoading) { printClassLoadingMsg(name, "not in cache", false); }
            
            // It's not in the cache - try loading it
            classBytes = (byte[]) this.classBytesCache.get(name);
        
            if (classBytes != null) {

                // Checked once per JVM and shared by all instances, because the field is static.
                if (filterRMI == null) {
                    // determine whether RMI is available on this system
                    filterRMI = new Boolean(!isRMIAvailable());
                }
                
                // remove rmi dependencies only if rmi not found
                if (classBytes != null && filterRMI.equals(Boolean.TRUE)) {
                   classBytes = removeDefaultRMIDependencies(classBytes);
                }   

                try {
                    if (debugClassLoading) { printClassLoadingMsg(name, "bytes found in archive -- defining class", false); }
                    // A ClassFormatError is swallowed and null is returned. The bytes stay in
                    // classBytesCache, so later calls try again.
                    archiveClass = defineClass(name, classBytes, 0, classBytes.length);
                } catch (ClassFormatError e) {
                    if (debugClassLoading) { printClassLoadingMsg(name, "!!! class format error !!!", false); }
                }

                
                // Put the archiveClass in the archiveClass cache if it was found
                if (archiveClass != null) {
                    this.classCache.put(name, archiveClass);
                }
            } else {
                // class not in archive - try the System class loader
                try {
                    if (debugClassLoading) { printClassLoadingMsg(name, "trying system class", false); }
                    archiveClass = findSystemClass(name);
                    if (debugClassLoading) { printClassLoadingMsg(name, "loaded system class", false); }
                } catch(ClassNotFoundException e) {
                    if (debugClassLoading) { printClassLoadingMsg(name, "!!! class not found exception !!!", false); }
                } catch(NoClassDefFoundError ec) {
                    if (debugClassLoading) { printClassLoadingMsg(name, "!!! no class def found error !!!", false); }
                }
            }        
        } else {
         if (debugClassLoading) { printClassLoadingMsg(name, "found in cache", false); }
        }    

        // resolve it if asked
        if (resolve && archiveClass != null) {
            if (debugClassLoading) { printClassLoadingMsg(name, "resolving class", false); }
            resolveClass(archiveClass);
        }

        if (debugClassLoading) { printClassLoadingMsg(name, "returning " + archiveClass, false); }
        return archiveClass;        
    }

    /**
     * Any exception counts as unavailable. Errors such as NoClassDefFoundError are not caught.
     */
    private boolean isRMIAvailable() {
        // figure out whether we have RMI on system using a
        //  simple minded approach
        boolean loaded;
        try {
            findSystemClass("java.rmi.Remote");
            loaded = true;
        } catch(Exception e) {
            loaded = false;
        }

        return loaded;
    }    

    /**
     * Register the class bytes for a class name in the class bytes cache
     */
    public synchronized void registerClass(String name, byte[] classBytes) {
          // Bytes for a name that is already defined are stored but never used, because classCache
          // is checked first.
          this.classBytesCache.put(name, classBytes);
    }
}
