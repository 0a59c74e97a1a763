/*
 * Defines classes from a wizard archive file whose sections are located through an offset table,
 * and falls back to the local class path for names the archive doesn't hold. The archive name is
 * set first, then loadOffsetTable maps section names to file positions. Each reader method then
 * seeks to a section, skips its header and reads entries through a stream that may inflate raw
 * deflate data. Class bytes from the ArchiveReader and SplashScreen sections, or from
 * registerClass, sit in one name-keyed cache; loadClass turns them into classes on demand and
 * keeps those in a second cache. instantiateArchiveReader shows the optional splash, builds the
 * reader reflectively from its archived classes and, when a port is configured, binds it.
 */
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
 * Archived classes are defined by this loader itself rather than delegated to a parent first.
 * getClassBytes, isClassRegistered, loadClass and registerClass all synchronize on the loader, so
 * defining and caching one name can't interleave between threads.
 */
public final class ArchiveClassLoader extends ClassLoader {   
    /**
     * Classes already defined from archive bytes, by name; classes found on the system class path
     * are not stored here, so each request for them goes to findSystemClass again.
     */
    private Hashtable classCache         = new Hashtable();
    /**
     * Raw class file bytes by fully qualified name, filled from archive sections and
     * registerClass; a name held here is defined by this loader rather than looked up on the class
     * path.
     */
    private Hashtable classBytesCache   = new Hashtable();
    /**
     * Section name to the absolute file position (Long) of that section's header, as read by
     * loadOffsetTable; a later entry with the same name replaces an earlier one.
     */
    private Hashtable offsetTable        = new Hashtable();
    private String archiveFilename     = null;
    /**
     * The reader built reflectively in instantiateArchiveReader; exit sets it back to null.
     */
    private Object archiveReader       = null;
    
    /**
     * When true, loadClass prints each request and where it was satisfied on one trace line.
     */
    private static boolean debugClassLoading = false;
    
    public void instantiateArchiveReader() {
        // Unless wizard.noSplash is set, the splash is read and shown before the reader classes
        // are loaded; both steps need the offset table already loaded.
        if (System.getProperty("wizard.noSplash") == null) {
            showSplashScreen();
        }
        
        // Puts the reader's class bytes into classBytesCache, so the loadClass below defines them
        // from the archive instead of searching the class path; if this read fails, only a class
        // path copy can be found.
        getArchiveReaderBytes();
        // The value of wizard.remote.server is the port number, and its presence alone selects
        // remote mode.
        boolean remote = false;
	    if (System.getProperty("wizard.remote.server") != null) {
            remote = true;
        }
		
	    // The reader's third constructor argument is true for local runs and false when serving
	    // remotely.
	    boolean nonRemote = !remote;
        // The reader is defined by this loader, so the classes it refers to are also requested
        // through loadClass and can come from the archive.
        Class c = loadClass("merlin.wizard.core.ArchiveReader", true);
        if (c != null) {                
            try {
                // The constructor must take (Object, String, Boolean, Object); the loader passes
                // itself, the archive path, the local-mode flag and null.
                Constructor con = c.getConstructor(new Class[]{Object.class, classForName("java.lang.String"), Boolean.class, Object.class});
                archiveReader = con.newInstance(new Object[]{this, archiveFilename, new Boolean(nonRemote), null});
            }
            catch (java.lang.NoSuchMethodException me) {
                System.out.println("Could not find the ArchiveReader constructor.");
            }
            catch (java.lang.InstantiationException ie) {	
                System.out.println("Could not instantiate the ArchiveReader.");
            }
            catch (java.lang.IllegalAccessException iae) {
                System.out.println("Could not access ArchiveReader constructor.");
            }
            catch (java.lang.IllegalArgumentException iarge) {
                System.out.println("Illegal argument passed to ArchiveReader constructor.");
            }
            catch (java.lang.reflect.InvocationTargetException ite) {
                System.out.println("InvocationTargetException in ArchiveReader constructor"+ite.getMessage());
		        ite.printStackTrace();
		        System.out.println("Target Exception Trace:");
		        ite.getTargetException().printStackTrace();
            }
            // without a reader there is nothing to run or to bind
            if (archiveReader == null) {
                exit(-1);
            }
        }
        else {
            // If exit returns because "noexit" is set, the reader stays null and nothing is bound
            // below.
            exit("Could not find the archive reader class.");
        }
        // bind the archive reader to the remote server port
        if (remote && archiveReader != null) { 
            // The property is read again here and parsed as a decimal Integer; a non-numeric value
            // ends the wizard through exit.
            String portNumberStr = System.getProperty("wizard.remote.server");
            Integer portNumber = null; 
            
            try {
                portNumber = new Integer(portNumberStr);
            }
            catch (NumberFormatException e) {
                exit("Error: "+portNumberStr+" is not a valid port number");
            }
	        
            try {
                // bind is found by reflection on the reader class with a single Integer parameter;
                // every failure here prints a trace and exits with -1.
                Method m = c.getMethod("bind", new Class[]{classForName("java.lang.Integer")});
                m.invoke(archiveReader, new Object[]{portNumber});		
            }
		
            catch (NoSuchMethodException nsme) {
                System.out.println("Could not find archiveReader method:"+nsme.toString());
                nsme.printStackTrace();
                exit(-1);
            }
            catch (SecurityException se) {
                System.out.println("SecurityException during bind:"+se.toString());
                se.printStackTrace();
                exit(-1);
            }
            catch (IllegalAccessException iae) {
                System.out.println("Could not access ArchiveReader method:"+iae.toString());
                iae.printStackTrace();
                exit(-1);
            }
            catch (IllegalArgumentException iarge) {
                System.out.println("Illegal argument passed to ArchiveReader method:" + iarge.toString());
                iarge.printStackTrace();
                exit(-1);
            }
            catch (InvocationTargetException ite) {
                System.out.println("InvocationTargetException " + ite.getMessage());
                ite.printStackTrace();
                exit(-1);
            }
	
        }
    }
    
    /**
     * Returns the archive bytes held for a class name, calling loadClass only when the name isn't
     * cached yet.
     */
    public synchronized byte[] getClassBytes(String name) {
        if (classBytesCache.containsKey(name)) {
            return (byte[])classBytesCache.get(name);
        }
        // Reaching here means the name is absent from classBytesCache, and loadClass adds nothing
        // to that cache, so this branch returns null whether or not a class path copy is found;
        // the call's only effect is loading that copy.
        if (loadClass(name, false) == null) {
            return null;
        } else { 
            return (byte[])classBytesCache.get(name);
        }
    }
    
    /**
     * Reads the wizard identifier stored after the first entry of the WizardState section,
     * returning null if the file can't be read.
     */
    public String getWizardID() {
        String wizardID;
        RandomAccessFile raf = null;
        try {      
            raf = new RandomAccessFile(archiveFilename, "r");
            // A missing WizardState entry makes longValue run on a null lookup and throw
            // NullPointerException, which the IOException handler below doesn't catch.
            raf.seek( ((Long)offsetTable.get("WizardState")).longValue());
            raf.readUTF(); // type
            raf.readInt(); // size
            raf.readLong(); // offset
            
            // A FileInputStream on raf's descriptor shares raf's file position, so the section
            // stream continues exactly where the header reads stopped.
            DataInput in = getSectionInputStream(new FileInputStream(raf.getFD()));
            // The first entry starts with a length-prefixed block that is skipped unread.
            in.skipBytes(in.readInt());   
            in.readUTF(); // classname
            in.skipBytes(in.readInt()); // length of class file
            in.skipBytes(in.readInt()); // length of serialized object   
            // The identifier follows the class name, class bytes and serialized object as a
            // modified UTF-8 string; entries after the first are never read.
            wizardID = in.readUTF();
            return wizardID;
        }
        catch (java.io.IOException ioe) {
            return null;
        }
        finally {
            // closing raf also closes the descriptor the section stream reads from
            if (raf != null) {
                try {
                    raf.close();
                }
                catch (IOException ioe) {
                }
            }
        }
    }
    
    /** exits the wizard, unless the system property noexit is set.
     */
    public void exit(int errorCode) {
        // The reader reference is dropped and finalization run before the JVM stops; with noexit
        // set, callers continue past this call with archiveReader null.
        archiveReader = null;
        System.runFinalization();
        if (System.getProperty("noexit") == null) {
            System.exit(errorCode);
        }
    }
    
    // prints an error message and exits with -1
    private void exit(String errorMessage) {
        System.out.print("ERROR: ");
        System.out.println(errorMessage);
        exit(-1);
    }
    
    public void setArchiveFilename(String filename) {
        archiveFilename = filename;
    }
	
    /**
     * Reports true for names that have archive bytes or an archive-defined class; a class only on
     * the local class path reports false until its bytes are registered.
     */
    public synchronized Boolean isClassRegistered(String className) {
        if (classBytesCache.containsKey(className)) {
            return new Boolean(true);
        }
        else if (classCache.containsKey(className)) {
	            return new Boolean(true);
        }
        return new Boolean(false);
    }
    // allows you to read from a fileposition by returning an inflater stream
    public DataInput getSectionInputStream(FileInputStream fis) {
        // An IOException while reading the flag byte ends the wizard; with noexit set, null is
        // returned.
        try {
        DataInputStream dis = new DataInputStream(fis);
        // Each section body starts with one flag byte; when it is set, the rest is raw deflate
        // data with no zlib header, which Inflater(true) expects.
        boolean compressed = dis.readBoolean();
        if (compressed) {
            // The inflater wraps fis rather than dis: DataInputStream doesn't buffer, so after
            // readBoolean fis sits exactly on the first compressed byte.
            InflaterInputStream iis = new InflaterInputStream(fis, new Inflater(true));
            dis = new DataInputStream(iis);
        }
        // An inflating stream can read past the section's end and move the shared file position,
        // so a caller reading another section must seek raf again first.
        return dis;
        } catch (IOException ioe) {
            System.out.println("Exception thrown getting the section input stream.");
            ioe.printStackTrace();
            exit(-1);
            return null;
        }
    }

	/**
	 * Reads the compression flag straight from a RandomAccessFile. An uncompressed section is
	 * returned as the file itself, so further reads advance its pointer; a compressed one is read
	 * through a FileInputStream that shares raf's descriptor and position. A read error exits with
	 * a message, and null is returned if noexit is set.
	 */
	private DataInput getSectionInputStream(RandomAccessFile raf) {
        try {
            DataInput dataInput = raf;
            boolean compressed = raf.readBoolean();
            if(compressed){
                FileDescriptor fd = raf.getFD();
                FileInputStream fin = new FileInputStream(fd);
                InflaterInputStream iis = new InflaterInputStream(fin, new Inflater(true));
                dataInput = new DataInputStream(iis);
            }
            return dataInput;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            exit("Exception thrown getting the section input stream.");
            return null;
        }
    }
	
	/**
	 * Looks for a loose .class file under each class path entry in order and returns the absolute
	 * path of the first regular file found, or null. Example: with '/' and ':' as separators, name
	 * a.b.C and class path lib:out check lib/a/b/C.class, then out/a/b/C.class. A jar entry yields
	 * a path that doesn't exist, so jar contents are never searched.
	 */
	private String getClassfileFromClasspath(String className) {
		String localClassName = className.replace('.',File.separatorChar) + ".class";
        String localClassPathProperty = System.getProperty("java.class.path");
        StringTokenizer tok = new StringTokenizer(localClassPathProperty,File.pathSeparator);
        while (tok.hasMoreTokens()) {
            String basePath = tok.nextToken();
            File file = new File(basePath + File.separator + localClassName);
			if(file.exists()){
				if(file.isFile()){
					return file.getAbsolutePath();
				}
			}
        }
		return null;
	    }
	
	/**
	 * Fills offsetTable from the archive. It must run before any method that looks a section up,
	 * or that method will throw a NullPointerException. An IOException ends the wizard.
	 */
	public void loadOffsetTable() {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(archiveFilename, "r");
            // wizard.directOffset selects reading the table pointer from the file's last 8 bytes;
            // otherwise the archive is parsed as a class file to find its WizardArchive attribute.
            boolean shortForm = (System.getProperty("wizard.directOffset") != null);
            if (shortForm) {
                if(System.getProperty("wizard.debug") != null) System.out.println("Using short form attribute offset calculation.");
                raf.seek(raf.length() - 8);
            } else {
                if(System.getProperty("wizard.debug") != null) System.out.println("Using long form attribute offset calculation.");
                long t1 = System.currentTimeMillis();
                // getAttributeOffset parses from the start of the class file, where raf sits
                // because it was just opened; a result of 0 means no such attribute.
                long offset = getAttributeOffset(raf,"WizardArchive");
                if (offset == 0) {
                    throw new IOException("No WizardArchive attribute in " + archiveFilename);
                }
                raf.seek(offset);
                raf.readShort(); // name index, ignoring
                int attrLength = raf.readInt();
                long t2 = System.currentTimeMillis();
                if(System.getProperty("wizard.debug") != null) System.out.println("Time to find offset table: "+(t2 - t1)+"ms");
                // The table pointer is the last 8 bytes of the attribute body, which starts 6
                // bytes after the header's offset. Example: an attribute at 1000 with length 200
                // has its body at 1006 to 1205, so the seek goes to 1198.
                raf.seek(offset + 6 + attrLength - 8);
            }
                // Both forms leave raf on an 8-byte pointer to the table, which holds a 2-byte
                // count followed by pairs of section name and 8-byte offset.
                raf.seek(raf.readLong());
                int numSections = raf.readShort();
                for(int i=0;i<numSections;i++){
                    String sectionName = raf.readUTF();
                    long sectionOffset = raf.readLong();
                    offsetTable.put(sectionName,new Long(sectionOffset));
                }
            if (System.getProperty("wizard.debugResources") != null) {
                System.out.println("Read offset table: " + offsetTable);
            }
        } catch(IOException e){
            // no section can be found without the table
            System.out.println("Could not read the archive offset table.");
            e.printStackTrace();
            exit(-1);
        }
        finally {
            if (raf != null) {
                try {
                    raf.close();
                }
                catch (IOException ioe) {
                }
            }
        }
    }
	
    /**
     * Class.forName here uses the loader that defined ArchiveClassLoader, not this instance, and a
     * missing class becomes an unchecked NoClassDefFoundError.
     */
    static Class classForName(String name){
        try {
            return Class.forName(name);
        } catch(ClassNotFoundException e){
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    /**
     * Copies every class in the ArchiveReader section into classBytesCache without defining any.
     * Each entry is a skipped length-prefixed block, a class name and a length-prefixed class
     * file, and the header's count gives the number of entries. A read error is printed and the
     * entries read before it stay cached; a missing section entry throws NullPointerException to
     * the caller.
     */
    private void getArchiveReaderBytes() {
        RandomAccessFile raf = null;
        try {
           raf = new RandomAccessFile(archiveFilename, "r");
            raf.seek( ((Long)offsetTable.get("ArchiveReader")).longValue());
            
            raf.readUTF(); // type
            int numClasses = raf.readInt(); // number of classes
            raf.readLong(); // offset

            // the section may be compressed
            DataInput in = getSectionInputStream(new FileInputStream(raf.getFD()));
            for (int i = 0; i < numClasses; i++) {
                // The leading block of each entry is skipped unread, using its 4-byte length.
                in.skipBytes(in.readInt());
                
                String className = in.readUTF();
                int classLength = in.readInt();
                byte[] classBytes = new byte[classLength];
                in.readFully(classBytes);
                classBytesCache.put(className, classBytes);
                
                if (System.getProperty("wizard.debug") != null) {
                    System.out.println("archiveReader class "+className + " has length " + classLength);
                }
            }
            in = null;
        }
        catch (IOException ioe) {
            System.out.println("Could not read the ArchiveReader bytes.");
            ioe.printStackTrace();
        }
        finally {
            // closing raf also closes the descriptor the section stream reads from
            if (raf != null) {
                try {
                    raf.close();
                }
                catch (IOException ioe) {
                }
            }
        }
    }


    /**
     * Walks a class file from the reader's current position, which must be its first byte, and
     * returns the file position of the header of the first class-level attribute named
     * attributeName. The result is 0 if none matches or an IOException occurs. Pool entries go
     * into a Vector indexed by pool index so attribute name indices can be looked up, while fields
     * and methods are skipped using their attribute lengths. On a match the reader is left just
     * past that attribute's 6-byte header.
     */
    public static long getAttributeOffset(RandomAccessFile reader, String attributeName) {  
        long offset = 0;
        try {
            reader.readInt(); // magic
            short actualMinorVersion = reader.readShort();
            short actualMajorVersion = reader.readShort();
            Vector constantPool = new Vector();
            
            // Pool index 0 is never used, so this placeholder keeps Vector positions equal to pool
            // indices.
            constantPool.addElement(null);
            short constantPoolCount = reader.readShort();
            for (int j = 1; j < constantPoolCount; j++) {
                Object value = null;
                int increment = 1;
                
                // Tags not listed below (19 and 20, which only module-info uses) leave value null
                // and consume no bytes. The rest of the walk would then be misaligned.
                byte constantType = reader.readByte();
                // long and double entries take two constant pool slots
                switch (constantType) {
                    // String, Class and MethodType entries each hold one 2-byte index, which is
                    // kept as the value.
                    case CONSTANT_String: {
                        value=new Short(reader.readShort());
                        break;
                    }
                    case CONSTANT_Integer: {
                        value=new Integer(reader.readInt());
                        break; 
                    }
                    case CONSTANT_Float: { 
                        value=new Float(reader.readFloat());
                        break; 
                    }
                    case CONSTANT_Long: { 
                        value=new Long(reader.readLong());
                        increment++;
                        break; 
                    }
                    case CONSTANT_Double: { 
                        value=new Double(reader.readDouble());
                        increment++;
                        break; 
                    }
                    case CONSTANT_Class: { 
                        value=new Short(reader.readShort());
                        break; 
                    }
                    // All five of these kinds hold two 2-byte indices, four bytes in all, so one
                    // case reads them.
                    case CONSTANT_Fieldref: 
                    case CONSTANT_Methodref: 
                    case CONSTANT_InterfaceMethodref: 
                    case CONSTANT_Dynamic: 
                    case CONSTANT_InvokeDynamic: {
                        short classIndex = reader.readShort(); // class protoype index
                        short nameAndTypeIndex = reader.readShort(); // name and type index
                        value=new short[]{classIndex, nameAndTypeIndex};
                        break;
                    }
                    // Class files store names in the same length-prefixed modified UTF-8 that
                    // readUTF reads, so attribute names can be compared directly as Strings.
                    case CONSTANT_Utf8: {
                        value=reader.readUTF();
                        break; 
                    }
                    case CONSTANT_NameAndType: {
                        short nameIndex = reader.readShort(); // Name index
                        short descriptorIndex = reader.readShort(); // Descriptor index
                        value=new short[]{nameIndex, descriptorIndex};
                        break;
                    }
                    // A method handle is one reference-kind byte followed by a 2-byte index, three
                    // bytes in all.
                    case CONSTANT_MethodHandle: {
                        byte kind = reader.readByte(); // reference kind
                        short referenceIndex = reader.readShort(); // reference index
                        value=new short[]{kind, referenceIndex};
                        break;
                    }
                    case CONSTANT_MethodType: {
                        value=new Short(reader.readShort()); // descriptor index
                        break;
                    }
                }
                constantPool.addElement(value);
                if(increment > 1){
                    constantPool.addElement(null);
                }
                // Example: a Long at index 5 fills Vector positions 5 and 6, and after the loop's
                // own increment j moves on to 7.
                j += increment - 1;
            }
            // These three 2-byte header fields are read only to move the pointer forward.
            reader.readShort(); // access flags
            reader.readShort(); // This class
            reader.readShort(); // Super class
            
            short interfaceCount = reader.readShort();
            // Each interface is a single 2-byte index.
            for (int i = 0; i < interfaceCount; i++) {
                short interfaceID = reader.readShort();
            }
            
            // Each field, and each method below, is 8 header bytes followed by attributes that are
            // skipped using their 4-byte lengths.
            short fieldCount = reader.readShort();
            for (int i = 0; i < fieldCount; i++) {
                short fieldAccessFlags = reader.readShort();
                short fieldNameIndex = reader.readShort();
                short fieldDescIndex = reader.readShort();
                short attributeCount = reader.readShort();
                
                for (int j = 0; j < attributeCount; j++) {
                    short nameIndex = reader.readShort();
                    int length = reader.readInt();
                    reader.skipBytes(length);
                }
            }
            
            short methodCount = reader.readShort();
            for (int i = 0; i < methodCount; i++) {
                short accessFlags = reader.readShort();
                short nameIndex = reader.readShort();
                short descIndex = reader.readShort();
                short attributeCount = reader.readShort();
                
                for (int j = 0; j < attributeCount; j++) {
                    short attributeNameIndex = reader.readShort();
                    int attrLength = reader.readInt();
                    reader.skipBytes(attrLength);
                }
            }
            
            short attributeCount = reader.readShort();
            
            
            for (int i = 0; i < attributeCount; i++) {
                // The position is taken before the name index, so the returned offset points at
                // the attribute header that loadOffsetTable expects.
                long attributeOffset = reader.getFilePointer();
                short nameIndex;
                nameIndex = reader.readShort();
                int length = reader.readInt();
                // An attribute whose name index refers to a non-String entry or an empty slot is
                // skipped like any attribute that doesn't match.
                Object constant = constantPool.elementAt(nameIndex);
                if (constant != null) {
                    if(constant instanceof String){
                        if(((String)constant).equals(attributeName)){
                            offset = attributeOffset;
                            break;
                        }else {
                        reader.skipBytes(length);
                        }
                    } else {
                        reader.skipBytes(length);
                    }
	        } else {
                    reader.skipBytes(length);
                }
            }
	} catch(IOException ioe){
            System.out.println("Error reading class file.");
            ioe.printStackTrace();
        }
        return offset;
        
    }
        
    /**
     * Reads the splash image name and display time from the SplashScreen section and caches that
     * section's classes. It then finds the named image in the Images section and starts the splash
     * through SplashScreenInitializer and SplashWaiter. The data block of the initializer's entry
     * holds the image name, and that of the SplashScreen entry holds a serialized Integer of
     * milliseconds. Every Exception, including a missing section, is caught and printed only under
     * wizard.debug, so a failing splash doesn't stop start-up.
     */
    private void showSplashScreen() {
        RandomAccessFile raf = null;
        try {
            byte[] splashScreenBytes = null;
            String splashScreenName = null;
            Integer millis = null;
            raf = new RandomAccessFile(archiveFilename, "r");
            raf.seek( ((Long)offsetTable.get("SplashScreen")).longValue());
            
            raf.readUTF(); // type
            int numClasses = raf.readInt(); // number of classes
            raf.readLong(); // offset
            int length;
            
            // the section may be compressed
            DataInput in = getSectionInputStream(new FileInputStream(raf.getFD()));
            for (int i = 0; i < numClasses; i++) {
                // Each entry starts with a length-prefixed data block, read whole so it can be
                // parsed once the class name shows which kind it is.
                byte[] entryData = new byte[in.readInt()];
                in.readFully(entryData);
                
                String className = in.readUTF();
                if (className.equals("merlin.wizard.panels.SplashScreenInitializer")) {
                    ByteArrayInputStream bis = new ByteArrayInputStream(entryData);
                    DataInputStream dis = new DataInputStream(bis);
                    splashScreenName = dis.readUTF();
                }
                else if (className.equals("merlin.wizard.panels.SplashScreen")) {
                    ByteArrayInputStream bis = new ByteArrayInputStream(entryData);
                    ObjectInputStream ois = new ObjectInputStream(bis);
                    millis = (Integer)ois.readObject();
                }

                // The class bytes follow the name in every entry, whether or not its data block
                // was used.
                byte[] classBytes = new byte[in.readInt()];
                in.readFully(classBytes);
                classBytesCache.put(className, classBytes);
            }
            in = null;   

            // Seeking raf again discards any read-ahead of the inflating stream, since the new
            // FileInputStream starts from raf's shared position.
            raf.seek( ((Long)offsetTable.get("Images")).longValue());
            
            raf.readUTF(); // type
            int numImages = raf.readInt(); // number of images
            raf.readLong(); // offset

            // the section may be compressed
            in = getSectionInputStream(new FileInputStream(raf.getFD()));
            for (int i = 0; i < numImages; i++) {
                in.skipBytes(in.readInt());
                String imageName = in.readUTF();
                length = in.readInt();
                // An image whose name doesn't match is skipped by its length; if no
                // SplashScreenInitializer entry was seen, the name stays null and no image
                // matches.
                if (imageName.equals(splashScreenName)) {
                    splashScreenBytes = new byte[length];
                    in.readFully(splashScreenBytes);
                }
                else {
                    in.skipBytes(length);
                }
            }
            in = null;

            if (splashScreenBytes != null) {
                Class splashScreenInitializerClass = null;
                Object splashScreenInit = null;
                splashScreenInitializerClass = loadClass("merlin.wizard.panels.SplashScreenInitializer",true);
                if (splashScreenInitializerClass != null) {                
                    // The initializer takes the image through a byte[] constructor ([B is that
                    // array type's JVM name); if its class isn't found, null is passed on to
                    // SplashWaiter instead.
                    Constructor con = splashScreenInitializerClass.getConstructor(new Class[] {classForName("[B")});
                    splashScreenInit = con.newInstance(new Object[]{splashScreenBytes});
                }
                // Marks the splash as showing through the wizard.splashShowing system property
                // before the waiter is created.
                Properties props = System.getProperties();
                        props.put("wizard.splashShowing", "true");
                        System.setProperties(props);
                
                // SplashWaiter receives the display time read above, which is null when no
                // SplashScreen entry was found, and the initializer object.
                Class c = loadClass("merlin.wizard.panels.SplashWaiter", true);
                if (c != null) {                
                    Constructor con = c.getConstructor(new Class[]{classForName("java.lang.Integer"), classForName("java.lang.Object")});
                    con.newInstance(new Object[]{millis, splashScreenInit});
                }
            }
            else {
                if (System.getProperty("wizard.debug") != null) {
                    System.out.println("WARNING: Cannot find splash screen " + splashScreenName);
                }
            }
            
        }
        catch (Exception e) {
            if (System.getProperty("wizard.debug") != null) {
                System.out.println("WARNING: Can't show splash:" + e.toString());
                e.printStackTrace();
            }
        }
        finally {
            if (raf != null) {
                try {
                    raf.close();
                }
                catch (IOException ioe) {
                }
            }	
            
        }
            
    }
	
    /**
     * Checks classCache first, then defines from classBytesCache, then asks the system class
     * loader; a name found nowhere returns null rather than throwing ClassNotFoundException.
     * Because archive bytes are checked before the class path, an archived class shadows a class
     * path class of the same name.
     */
    public synchronized Class loadClass(String name, boolean resolve) {
        if(debugClassLoading) System.out.print("loadClass: request "+name+"...");
        Class c = (Class)classCache.get(name);                
        if (c == null) {
            
            if (classBytesCache.containsKey(name)) {
                byte[] classBytes = (byte[])classBytesCache.get(name);
                // classCache is filled right after definition, so a later request returns the
                // stored class instead of defining the name again, which defineClass would reject
                // with a LinkageError.
                c = defineClass(name, classBytes, 0, classBytes.length);
                if (c != null) {
                    classCache.put(name, c);
                    if(debugClassLoading) System.out.print("in archive...");
                }
            }
            else {
                try {
                    // findSystemClass goes to the system class loader, so classes found this way
                    // are not defined by this loader.
                    c = findSystemClass(name);
                    if(debugClassLoading) System.out.print("in local classpath...");
                }
                catch (ClassNotFoundException cnfe) {
                    if(System.getProperty("wizard.debug") != null || debugClassLoading){
                        System.out.print("Unable to find class: " + name);
                    }
                    if (System.getProperty("wizard.debug") != null) {
                        System.out.println("");
                    }
                }
            }
        } else {
            if(debugClassLoading) System.out.print("already loaded...");
        }
        // Resolution runs on every call with resolve set, including for classes returned from the
        // cache.
        if (resolve && c != null) {
            resolveClass(c);
        }
        if(debugClassLoading) System.out.println("Done.");
        return c;
    }
    
    /**
     * Adds or replaces bytes for a name; a class already defined under that name stays in
     * classCache and keeps being returned by loadClass, while getClassBytes returns the new bytes.
     */
    public synchronized void registerClass(String className, byte[] bytes){
        classBytesCache.put(className,bytes);
    }

    /**
     * Constant pool tag values that getAttributeOffset switches on; as compile-time constants they
     * can serve as case labels.
     */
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
    
}
