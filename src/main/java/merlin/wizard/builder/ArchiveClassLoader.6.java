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
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * This is a class loader specifically for the Merlin Wizard archive. Provides operations for
 * accessing/loading resources in the archive.
 * 
 */
public final class ArchiveClassLoader extends ClassLoader
{

   public static final byte CONSTANT_Utf8 = 1;
   public static final byte CONSTANT_Integer = 3;
   public static final byte CONSTANT_Float = 4;
   public static final byte CONSTANT_Long = 5;
   public static final byte CONSTANT_Double = 6;
   public static final byte CONSTANT_Class = 7;
   public static final byte CONSTANT_String = 8;
   public static final byte CONSTANT_Fieldref = 9;
   public static final byte CONSTANT_Methodref = 10;
   public static final byte CONSTANT_InterfaceMethodref = 11;
   public static final byte CONSTANT_NameAndType = 12;
   public static final byte CONSTANT_MethodHandle = 15;
   public static final byte CONSTANT_MethodType = 16;
   public static final byte CONSTANT_Dynamic = 17;
   public static final byte CONSTANT_InvokeDynamic = 18;

   /**
    * A mapping of class names and their corresponding classes. This provides caching so that each
    * class need only be loaded once.
    */
   private Hashtable classCache = new Hashtable();

   /**
    * A mapping of class names and their corresponding bytes. This provides cache of the raw bytes
    * read from the archive so that class loading may be accelerated.
    */
   private Hashtable classBytesCache = new Hashtable();

   /**
    * A mapping of representation names to their respective offset into the archive.
    */
   private Hashtable offsetTable = new Hashtable();

   /**
    * The filename of this archive.
    */
   private String archiveFilename = null;

   /**
    * The ArchiveReader instance created by this class loader.
    */
   private Object archiveReader = null;

   private static boolean debugClassLoading = false;

   private static Boolean filterRMI = null;

   // Class objects cached after the first lookup through classForName
   static Class objectClass;
   static Class stringClass;
   static Class booleanClass;
   static Class integerClass;
   static Class byteArrayClass;

   /**
    * Instantiates a new ArchiveReader for this ArchiveClassLoader, and allows the archive reader to
    * bind to a communications port if it is needed remotely.
    */
   public void instantiateArchiveReader()
   {
      // first, show the splash screen if we have one

      if ( System.getProperty("wizard.noSplash") == null )
         showSplashScreen();

      // now, read in the ArchiveReader's bytes

      getArchiveReaderBytes();

      // if we are remote, we have to bind to a port to listen for connection

      final boolean isRemote = System.getProperty("wizard.remote.server") != null;
      // The reader is told it is internal exactly when no remote server port is configured.
      final boolean isInternal = !isRemote;

      // get the class that is the archive reader

      Class archiveReaderClass = loadClass("merlin.wizard.core.ArchiveReader", true);

      if ( archiveReaderClass != null )
      {
         // flag that the archive is initializing

         Properties p = System.getProperties();
         // Marks initialization in the system properties before the reader is constructed,
         // presumably so code running inside the constructor can see it. This loader never clears
         // the flag.
         p.put("ArchiveInitializing", new Boolean(true));
         System.setProperties(p);

         try
         {
            // construct the ArchiveReader instance

            Constructor c = archiveReaderClass.getConstructor(objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, booleanClass == null ? (booleanClass = classForName("java.lang.Boolean")) : booleanClass, objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass);

            // make sure the splash screen has disappeared

            while ( System.getProperty("wizard.splashShowing") != null )
            {
               try
               {
                  Thread.sleep(10);
               } // let it run
               catch ( InterruptedException e )
               {}
            }

            // no splash screen now, start creating the archive reader

            Object[] args = new Object[4];
            args[0] = this;
            args[1] = archiveFilename;
            args[2] = new Boolean(isInternal);
            args[3] = null;

            archiveReader = c.newInstance(args);

         }
         catch ( NoSuchMethodException e )
         {
            System.out.println("Could not find the ArchiveReader constructor.");
         }
         catch ( InstantiationException e )
         {
            System.out.println("Could not instantiate the ArchiveReader.");
         }
         catch ( IllegalAccessException e )
         {
            System.out.println("Could not access ArchiveReader constructor.");
         }
         catch ( IllegalArgumentException e )
         {
            System.out.println("Illegal argument passed to ArchiveReader constructor.");
         }
         catch ( InvocationTargetException e )
         {
            System.out.println("InvocationTargetException in ArchiveReader constructor" + e.getMessage());
            e.printStackTrace();
            System.out.println("Target Exception Trace:");
            e.getTargetException().printStackTrace();
         }
         // without a reader there is nothing to run or to bind
         if ( archiveReader == null )
            exit(-1);
      }
      else
      {
         exit("Could not find the archive reader class.");
      }

      // if we are remote, we must bind to a port to accept a remote connection

      if ( isRemote )
      {
         String portNumberStr = System.getProperty("wizard.remote.server");
         Integer portNumber = null;
         try
         {
            // A port string that is not numeric ends the process. The port range is not checked
            // here.
            portNumber = new Integer(portNumberStr);
         }
         catch ( java.lang.NumberFormatException e )
         {
            exit("Error: " + portNumberStr + " is not a valid port number");
         }

         try
         {
            archiveReaderClass.getMethod("bind", new Class[]
            { integerClass == null ? (integerClass = classForName("java.lang.Integer")) : integerClass }).invoke(archiveReader, new Object[]
            { portNumber });
         }
         catch ( NoSuchMethodException e )
         {
            System.out.println("Could not find archiveReader method:" + e.toString());
            e.printStackTrace();
            exit(-1);
         }
         catch ( SecurityException e )
         {
            System.out.println("SecurityException during bind:" + e.toString());
            e.printStackTrace();
            exit(-1);
         }
         catch ( IllegalAccessException e )
         {
            System.out.println("Could not access ArchiveReader method:" + e.toString());
            e.printStackTrace();
            exit(-1);
         }
         catch ( IllegalArgumentException e )
         {
            System.out.println("Illegal argument passed to ArchiveReader method:" + e.toString());
            e.printStackTrace();
            exit(-1);
         }
         catch ( InvocationTargetException e )
         {
            System.out.println("InvocationTargetException " + e.getMessage());
            e.printStackTrace();
            exit(-1);
         }
      }
   }

   public synchronized byte[] getClassBytes(String classname)
   {
      if ( classBytesCache.containsKey(classname) )
      {
         return (byte[]) classBytesCache.get(classname);
      }
      else
      {
         // Loading the class fills classBytesCache only for bytes that were registered earlier. A
         // class found through the system loader returns null here even though loadClass
         // succeeded.
         if ( loadClass(classname, false) == null )
         {
            return null;
         }
         else
         {
            return (byte[]) classBytesCache.get(classname);
         }
      }
   }


   public String getWizardID()
   {
      // let's dig the ID out of the WizardState resource
      RandomAccessFile raFile = null;
      try
      {
         raFile = new RandomAccessFile(archiveFilename, "r");
         // Throws NullPointerException, not IOException, if the offset table has no WizardState
         // entry.
         raFile.seek(((Long) offsetTable.get("WizardState")).longValue());
         raFile.readUTF(); // skip the resource name
         raFile.readInt(); // skip the number of entries
         raFile.readLong(); // skip the modDate
         // The FileInputStream shares the descriptor of raFile, so it starts reading at raFile's
         // current position, just past the section header.
         DataInput stateStream = getSectionInputStream(new FileInputStream(raFile.getFD()));

         // skip the file header
         stateStream.skipBytes(stateStream.readInt());

         // skip the first entry header
         stateStream.readUTF(); // skip the entryName
         stateStream.skipBytes(stateStream.readInt()); // skip myBytes
         stateStream.skipBytes(stateStream.readInt()); // skip extra
         String id = stateStream.readUTF();

         // On an IOException null is returned.
         return id;
      }
      catch ( IOException ioe )
      {
         return null;
      }
      finally
      {
         // closing the file also closes the descriptor the section stream reads from
         if ( raFile != null )
         {
            try
            {
               raFile.close();
            }
            catch ( IOException ioe )
            {
            }
         }
      }
   }

   public void exit(int code)
   {
      // release the archive reader before exiting
      archiveReader = null;
      // The reader reference is cleared first so that its finalizer can run before the VM exits.
      System.runFinalization();
      System.exit(code);
   }

   private void exit(String message)
   {
      System.out.print("ERROR: ");
      System.out.println(message);
      exit(-1);
   }

   public ArchiveClassLoader()
   {
      // This constructor disables finalizers on exit. The boolean constructor leaves that setting
      // unchanged.
      System.runFinalizersOnExit(false);
   }

   public ArchiveClassLoader(boolean context)
   {
   }

   public void setArchiveFilename(String filename)
   {
      archiveFilename = filename;
   }

   private void printClassLoadingMsg(String classname, String msg, boolean start)
   {
      if ( !start )
         System.out.print("   ");
      System.out.println("(" + Thread.currentThread().getName() + ":" + classname + ") " + msg);
   }

   /**
    * A name counts as registered if its bytes are known or a Class has been cached, even when that
    * Class came from the system loader.
    */
   public synchronized Boolean isClassRegistered(String classname)
   {
      if ( classBytesCache.containsKey(classname) )
      {
         return new Boolean(true);
      }
      else
      {
         if ( classCache.containsKey(classname) )
         {
            return new Boolean(true);
         }
         else
         {
            return new Boolean(false);
         }
      }
   }

   public DataInput getSectionInputStream(FileInputStream is)
   {
      try
      {
         boolean isCompressed = false;
         // The first byte of every section says whether the rest of it is compressed.
         DataInput stream = new DataInputStream(is);
         isCompressed = stream.readBoolean();
         if ( isCompressed )
         {
            // The Inflater is created with nowrap set, so the section is expected to be raw
            // deflate data with no zlib header. The flag byte has already been read, so the
            // compressed data starts right after it.
            InflaterInputStream source = new InflaterInputStream(is, new Inflater(true));
            stream = new DataInputStream(source);
         }
         return stream;
      }
      catch ( IOException ioe )
      {
         System.out.println("Exception thrown getting the section input stream.");
         ioe.printStackTrace();
         exit(-1);
      }
      return null;
   }

   private DataInput getSectionInputStream(RandomAccessFile raFile)
   {
      try
      {
         boolean isCompressed = false;
         DataInput stream = raFile;
         isCompressed = raFile.readBoolean();
         if ( isCompressed )
         {
            FileDescriptor fd = raFile.getFD();
            FileInputStream fis = new FileInputStream(fd);
            InflaterInputStream source = new InflaterInputStream(fis, new Inflater(true));
            stream = new DataInputStream(source);
         }
         // An uncompressed section is read straight from the RandomAccessFile, so its reads
         // advance the file's own position.
         return stream;
      }
      catch ( IOException ioe )
      {
         ioe.printStackTrace();
         exit("Exception thrown getting the section input stream.");
      }
      return null;
   }

   private String getClassfileFromClasspath(String classname)
   {
      // Returns the first classpath element that holds the class file, in classpath order, or null
      // if none does.
      String filename = classname.replace('.', File.separatorChar);
      filename += ".class";
      String classpath = System.getProperty("java.class.path");
      StringTokenizer st = new StringTokenizer(classpath, File.pathSeparator);
      while ( st.hasMoreTokens() )
      {
         String classpathElement = st.nextToken();
         File classfile = new File(classpathElement + File.separator + filename);
         if ( classfile.exists() && classfile.isFile() )
         {
            return classfile.getAbsolutePath();
         }
      }
      return null;
   }

   public void loadOffsetTable()
   {
      RandomAccessFile raFile = null;
      try
      {
         raFile = new RandomAccessFile(archiveFilename, "r");
         // if wizard.directOffset was set then the offset
         // is at the end of the file
         boolean isDirectOffset = System.getProperty("wizard.directOffset") != null;

         if ( isDirectOffset )
         {
            if ( System.getProperty("wizard.debug") != null )
            {
               System.out.println("Using short form attribute offset calculation.");
            }

            // In direct mode the table offset is the file's final 8 bytes.
            raFile.seek(raFile.length() - 8); // go to the end
         }
         else
         {
            if ( System.getProperty("wizard.debug") != null )
            {
               System.out.println("Using long form attribute offset calculation.");
            }

            long startTime = System.currentTimeMillis();

            long foundOffset = getAttributeOffset(raFile, "WizardArchive");

            // 0 means the attribute is missing or the class file could not be read
            if ( foundOffset == 0 )
               throw new IOException("No WizardArchive attribute in " + archiveFilename);

            // now move back to the beginning of the attribute
            raFile.seek(foundOffset);

            raFile.readShort(); // attribute_name_index
            int attributeLength = raFile.readInt(); // attribute_length

            long endTime = System.currentTimeMillis();

            if ( System.getProperty("wizard.debug") != null )
            {
               System.out.println("Time to find offset table: " + (endTime - startTime) + "ms");
            }

            // the offset is stored in the last 8 bytes of the attribute
            raFile.seek(foundOffset + 2 + 4 + attributeLength - 8);

         }

         // Offset from Beginning of File to Start of Offset Table
         long fileOffset = raFile.readLong();
         raFile.seek(fileOffset);
         // The entry count is a signed short, so the table can hold at most 32767 entries. A count
         // that reads as negative adds none.
         int numEntries = raFile.readShort();
         for ( int i = 0; i < numEntries; i++ )
         {
            String resName = raFile.readUTF();
            long offset = raFile.readLong();
            // If a resource name repeats, the later offset replaces the earlier one.
            offsetTable.put(resName, new Long(offset));
         }
         if ( System.getProperty("wizard.debugResources") != null )
         {
            System.out.println("Read offset table: " + offsetTable);
         }
      }
      catch ( IOException ioe )
      {
         // no resource can be found without the table
         System.out.println("Could not read the archive offset table.");
         ioe.printStackTrace();
         exit(-1);
      }
      finally
      {
         if ( raFile != null )
         {
            try
            {
               raFile.close();
            }
            catch ( IOException ioe )
            {
            }
         }
      }
   }

   static Class classForName(String s)
   {
      try
      {
         return Class.forName(s);
      }
      catch ( ClassNotFoundException e )
      {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   private static int[] findBytesInConstantsPool(byte[] raw, byte[] sought)
   {
      // An empty input or an empty search key gives no matches rather than indexing into an empty
      // array.
      if ( raw.length == 0 || sought.length == 0 )
         return new int[0];

      Vector result = new Vector();
      int keyIndex = 0;
      int startIndex = -1;
      for ( int position = 0; position < raw.length; position++ )
      {
         if ( raw[position] == sought[keyIndex] )
         {
            if ( keyIndex == 0 )
               startIndex = position;
            if ( keyIndex == sought.length - 1 )
            {
               result.addElement(new Integer(startIndex));
               // After a full match, matching starts over, so matches never overlap. For example,
               // searching "aa" in "aaa" yields only index 0.
               keyIndex = 0;
            }
            else
            {
               keyIndex++;
            }
         }
         else
         {
            keyIndex = 0;
            if ( startIndex != -1 )
            {
               // When a partial match fails, the scan restarts at the byte after the one where
               // that match began, because the loop increment adds one. Overlapping candidates are
               // still found this way.
               position = startIndex;
            }
            startIndex = -1;
         }
      }

      int[] resultArr = new int[result.size()];
      for ( int n = 0; n < resultArr.length; n++ )
      {
         resultArr[n] = ((Integer) result.elementAt(n)).intValue();
      }

      return resultArr;
   }

   /**
    * Walks the constant pool of the class bytes and returns the index of the two length bytes of
    * the UTF8 constant that holds the byte at index, or -1 if no UTF8 constant before it does.
    */
   private static int findUtf8Length(byte[] raw, int index)
   {
      int count = ((raw[8] & 0xFF) << 8) + (raw[9] & 0xFF);
      int position = 10;
      for ( int n = 1; n < count && position < index; n++ )
      {
         byte tag = raw[position];
         if ( tag == CONSTANT_Utf8 )
         {
            int end = position + 3 + ((raw[position + 1] & 0xFF) << 8) + (raw[position + 2] & 0xFF);
            if ( index < end )
               return position + 1;
            position = end;
         }
         else if ( tag == CONSTANT_Long || tag == CONSTANT_Double )
         {
            position += 9;
            n++;
         }
         else if ( tag == CONSTANT_Class || tag == CONSTANT_String || tag == CONSTANT_MethodType )
            position += 3;
         else if ( tag == CONSTANT_MethodHandle )
            position += 4;
         else
            // Integer, Float, the refs, NameAndType, Dynamic and InvokeDynamic
            position += 5;
      }
      return -1;
   }

   private byte[] removeDefaultRMIDependencies(byte[] buffer)
   {
      String oldJavaStr = "java/rmi/";
      String replStr = "merlin/wizard/rmi/proxy/";
      int replSize = replStr.length();
      int findSize = oldJavaStr.length();

      // The search covers the whole class, not only its constant pool, so any byte run equal to
      // the prefix is treated as a match.
      int[] indexArr = findBytesInConstantsPool(buffer, oldJavaStr.getBytes());

      if ( indexArr.length == 0 )
         return buffer;

      // Each match grows the class by the difference in length between the two prefixes. With 24
      // and 9 bytes, three matches add 45 bytes.
      byte[] result = new byte[buffer.length + (indexArr.length * (replSize - findSize))];

      // bufferCur walks the input and resultCur walks the output. Between matches the two cursors
      // differ by the growth applied so far.
      int bufferCur = 0, resultCur = 0;
      byte[] repl = replStr.getBytes();

      for ( int n = 0; n < indexArr.length; n++ )
      {
         int copyLength = indexArr[n] - bufferCur;
         System.arraycopy(buffer, bufferCur, result, resultCur, copyLength);
         // Moves past the matched prefix so that the next copy starts at the text after it.
         bufferCur = indexArr[n] + findSize;
         resultCur += copyLength;

         // adjust the length of the UTF8 constant that holds the replaced text, wherever in the
         // text the match is; the constants before it are already in result
         int lengthIndex = findUtf8Length(result, resultCur);
         if ( lengthIndex != -1 )
         {
            int offset = lengthIndex - resultCur;
            // Reads the unsigned two-byte length of the UTF8 constant that holds the match. The
            // new length is then written back big-endian, one byte at a time.
            int postLengthValue = (((result[resultCur + offset] & 0xFF) << 8) + (result[resultCur + offset + 1] & 0xFF));
            postLengthValue += (replSize - findSize);
            result[resultCur + offset] = (byte) ((postLengthValue >>> 8) & 0xFF);
            result[resultCur + offset + 1] = (byte) (postLengthValue & 0xFF);
         }

         System.arraycopy(repl, 0, result, resultCur, repl.length);
         resultCur += repl.length;
      }
      // Copies whatever follows the last match, which may be zero bytes.
      System.arraycopy(buffer, bufferCur, result, resultCur, buffer.length - bufferCur);
      return result;
   }

   private void getArchiveReaderBytes()
   {
      RandomAccessFile raFile = null;
      try
      {
         raFile = new RandomAccessFile(archiveFilename, "r");
         // Every entry in this section is registered by name into classBytesCache before
         // ArchiveReader is loaded, so loadClass defines these classes from the archive rather
         // than from the classpath.
         raFile.seek(((Long) offsetTable.get("ArchiveReader")).longValue());
         raFile.readUTF(); // resource name
         int numEntries = raFile.readInt(); // number of entries
         raFile.readLong(); // Modification Date
         DataInput sectionStream = getSectionInputStream(new FileInputStream(raFile.getFD()));
         for ( int i = 0; i < numEntries; i++ )
         {
            // skip to the class information
            sectionStream.skipBytes(sectionStream.readInt());
            String className = sectionStream.readUTF();
            byte[] data = new byte[sectionStream.readInt()];
            sectionStream.readFully(data);

            classBytesCache.put(className, data);

            if ( System.getProperty("wizard.debug") != null )
            {
               System.out.println("archiveReader class " + className + " has length " + data.length);
            }
         }
      }
      catch ( IOException ioe )
      {
         System.out.println("Could not read the ArchiveReader bytes.");
         ioe.printStackTrace();
      }
      finally
      {
         // closing the file also closes the descriptor the section stream reads from
         if ( raFile != null )
         {
            try
            {
               raFile.close();
            }
            catch ( IOException ioe )
            {
            }
         }
      }
   }

   public static long getAttributeOffset(RandomAccessFile reader, String attribToFind)
   {
      try
      {
         // Find the offset within the local file of the archive index that is
         // stored as an attribute of the attached class file.

         // magic number
         reader.readInt();

         // Find constant pool so I can look for names.
         reader.readShort(); // minor version
         reader.readShort(); // major version

         Vector pool = new Vector();

         // constant pool indices start at 1
         pool.addElement(null);

         // Read constant pool
         int constantPoolCount = reader.readShort();

         byte tag;
         // Long and Double entries take two pool indices, so the loop index jumps by 2 for them
         // and stays in step with constant_pool_count.
         for ( int i = 1; i < constantPoolCount; i += 1 + (tag == CONSTANT_Long || tag == CONSTANT_Double ? 1 : 0) )
         {
            tag = reader.readByte();

            Object toAdd = null;

            // Tags not listed here, Module and Package, which only module-info uses, consume no
            // bytes. Every read after such a tag would then be misaligned.
            switch ( tag )
            {
            case CONSTANT_Utf8:
               toAdd = reader.readUTF();
               break;
            case CONSTANT_Integer:
               toAdd = new Integer(reader.readInt());
               break;
            case CONSTANT_Float:
               toAdd = new Float(reader.readFloat());
               break;
            case CONSTANT_Long:
               toAdd = new Long(reader.readLong());
               break;
            case CONSTANT_Double:
               toAdd = new Double(reader.readDouble());
               break;

               // follow the CP entries not used here
            case CONSTANT_Class:
               toAdd = new Short(reader.readShort());
               break;
            case CONSTANT_String:
            case CONSTANT_MethodType:
               toAdd = new Short(reader.readShort());
               break;
            case CONSTANT_MethodHandle:
               // reference kind, then reference index
               toAdd = new short[]
               { reader.readByte(), reader.readShort() };
               break;

               // the following all take the form short, short
            case CONSTANT_Fieldref:
            case CONSTANT_Methodref:
            case CONSTANT_InterfaceMethodref:
            case CONSTANT_Dynamic:
            case CONSTANT_InvokeDynamic:
               toAdd = new short[]
               { reader.readShort(), reader.readShort() };
               break;
            case CONSTANT_NameAndType:
               toAdd = new short[]
               { reader.readShort(), reader.readShort() };
               break;
            }

            // The pool Vector is indexed by constant pool index, so attribute name indices can be
            // looked up directly with elementAt.
            pool.addElement(toAdd);

            // long and double entries take two pool slots
            if ( tag == CONSTANT_Long || tag == CONSTANT_Double )
               pool.addElement(null);
         }

         // don't need any of this really
         reader.readShort(); // access
         reader.readShort(); // this class
         reader.readShort(); // super class.

         // interfaces skipped
         short interfaces_count = reader.readShort();
         for ( int i = 0; i < interfaces_count; i++ )
         {
            reader.readShort();
         }

         // fields skipped
         short fields_count = reader.readShort();

         for ( int i = 0; i < fields_count; i++ )
         {
            reader.readShort(); // access
            reader.readShort(); // name index
            reader.readShort(); // descriptor index

            short fa_count = reader.readShort();
            for ( int j = 0; j < fa_count; j++ )
            {
               reader.readShort(); // name
               int len = reader.readInt(); // len
               reader.skipBytes(len); // contents
            }
         }

         // methods skipped
         short methods_count = reader.readShort();
         for ( int i = 0; i < methods_count; i++ )
         {
            reader.readShort(); // access
            reader.readShort(); // name index
            reader.readShort(); // descriptor index

            short ma_count = reader.readShort();
            for ( int j = 0; j < ma_count; j++ )
            {
               reader.readShort(); // name
               int len = reader.readInt(); // len
               reader.skipBytes(len); // contents
            }
         }

         short class_attributes_count = reader.readShort();

         // here we go...
         for ( int i = 0; i < class_attributes_count; i++ )
         {
            // offset in file is obtained here before
            // anything is read
            long foundOffset = reader.getFilePointer();

            short attribName = reader.readShort(); // name

            int attributeLength = reader.readInt(); // len

            // if the correct instance is found, return the value
            Object o = pool.elementAt(attribName);
            // Only a Utf8 entry yields a String here, so a name index that points at any other
            // entry kind never matches.
            if ( o != null && o instanceof String && ((String) o).equals(attribToFind) )
            {

               return foundOffset;
            }
            else
            {
               reader.skipBytes(attributeLength);
            }

         }

      }
      catch ( IOException ioe )
      {
         System.out.println("Error reading class file.");
         ioe.printStackTrace();
         // A return value of 0 means either a read error or that no attribute was found. In both
         // cases the caller seeks to the start of the file.
         return 0;
      }

      return 0;
   }

   /**
    * Should the archive contain a SplashScreen, this method will extract and display one for the
    * user. The SplashScreen section holds the resource name of the image and an Integer value that
    * are passed, together with the image bytes from the Images section, to the
    * 'merlin.wizard.panels.SplashScreenInitializer'.
    */
   private void showSplashScreen()
   {
      RandomAccessFile raFile = null;
      try
      {
         String splashImageName = null;
         byte[] splashImage = null;
         Integer delayInt = null;
         raFile = new RandomAccessFile(archiveFilename, "r");
         // Throws NullPointerException if there is no SplashScreen entry. The broad catch below
         // handles that case and the splash is simply not shown.
         raFile.seek(((Long) offsetTable.get("SplashScreen")).longValue());
         raFile.readUTF(); // resource Name
         int numEntries = raFile.readInt(); // number of entries.
         raFile.readLong(); // unused
         DataInput sectionStream = getSectionInputStream(new FileInputStream(raFile.getFD()));
         for ( int i = 0; i < numEntries; i++ )
         {
            // Each entry holds a length-prefixed header, a class name, then length-prefixed class
            // bytes. The header's meaning depends on the class name.
            int length = sectionStream.readInt();
            byte[] entry = new byte[length];
            sectionStream.readFully(entry);
            String className = sectionStream.readUTF();
            if ( className.equals("merlin.wizard.panels.SplashScreenInitializer") )
            {
               ByteArrayInputStream bais = new ByteArrayInputStream(entry);
               DataInputStream dis = new DataInputStream(bais);
               splashImageName = dis.readUTF();

            }
            else if ( className.equals("merlin.wizard.panels.SplashScreen") )
            {
               ByteArrayInputStream bais = new ByteArrayInputStream(entry);
               ObjectInputStream ois = new ObjectInputStream(bais);
               delayInt = (Integer) ois.readObject();
            }
            length = sectionStream.readInt();
            byte[] data = new byte[length];
            sectionStream.readFully(data);
            // The splash classes' bytes are cached so that loadClass below defines them from the
            // archive.
            classBytesCache.put(className, data);
         }
         // get splash image
         raFile.seek(((Long) offsetTable.get("Images")).longValue());
         raFile.readUTF(); // resource Name
         numEntries = raFile.readInt(); // number of entries.
         raFile.readLong(); // unused
         sectionStream = getSectionInputStream(new FileInputStream(raFile.getFD()));
         for ( int i = 0; i < numEntries; i++ )
         {

            // Image entries use the same layout as class entries, and the entry name is compared
            // against the image name taken from the initializer header.
            sectionStream.skipBytes(sectionStream.readInt());

            String imageName = sectionStream.readUTF();
            int length = sectionStream.readInt();
            if ( imageName.equals(splashImageName) )
            {
               splashImage = new byte[length];
               sectionStream.readFully(splashImage);

            }
            else
            {
               sectionStream.skipBytes(length);
            }
         }
         // The showing flag is set before the initializer is constructed. instantiateArchiveReader
         // then waits for it to be cleared.
         if ( splashImage != null )
         {
            Properties p = System.getProperties();
            p.put("wizard.splashShowing", "true");
            System.setProperties(p);
            Class c = loadClass("merlin.wizard.panels.SplashScreenInitializer", true);
            if ( c != null )
            {
               c.getConstructor(byteArrayClass == null ? (byteArrayClass = classForName("[B")) : byteArrayClass,
                     integerClass == null ? (integerClass = classForName("java.lang.Integer")) : integerClass)
                     .newInstance(new Object[]
                     { splashImage, delayInt });
            }
            else
            {
               // no splash screen is shown, so none will clear the flag
               p.remove("wizard.splashShowing");
            }
         }
         else if ( System.getProperty("wizard.debug") != null )
         {
            System.out.println("WARNING: Cannot find splash screen " + splashImageName);
         }
      }
      catch ( Exception e )
      {
         // Any failure here is ignored unless debug is on, so the wizard continues without a
         // splash, and without the flag that instantiateArchiveReader waits on.
         System.getProperties().remove("wizard.splashShowing");
         if ( System.getProperty("wizard.debug") != null )
         {
            System.out.println("WARNING: Can't show splash:" + e.toString());
            e.printStackTrace();
         }
      }
      finally
      {
         if ( raFile != null )
         {
            try
            {
               raFile.close();
            }
            catch ( IOException ioe )
            {
            }
         }
      }
   }

   /**
    * Loads and resolves a class with the provided name. If the class had been previously loaded,
    * the previously loaded class is returned.
    * <p>
    * If the class is not found, null is returned and nothing else is done about this fact.
    * 
    * @param name
    *           The name of the class to load.
    * @param resolve
    *           A flag indicating whether or not to resolve the class.
    * @return The class after it is loaded and resolved.
    */
   public synchronized Class loadClass(String name, boolean resolve)
   {
      byte[] rawClass = null;

      if ( debugClassLoading )
         printClassLoadingMsg(name, "loading class", true);

      // The cache check happens under the loader lock, so each name is defined at most once by
      // this loader.
      Class c = (Class) classCache.get(name);

      if ( c == null ) // not previously loaded
      {
         if ( debugClassLoading )
            printClassLoadingMsg(name, "not in cache", false);

         rawClass = (byte[]) classBytesCache.get(name);

         if ( rawClass != null )
         { // in the archive-we must load from the bytes

            // RMI availability is checked once and stored in a static field, so the result is
            // shared by every instance of this loader.
            if ( filterRMI == null )
               filterRMI = new Boolean(!isRMIAvailable());

            if ( rawClass != null && filterRMI.equals(Boolean.TRUE) )
            {
               // Only bytes held in the archive are rewritten. Classes from the system path keep
               // their java/rmi references.
               rawClass = removeDefaultRMIDependencies(rawClass);
            }

            try
            {
               if ( debugClassLoading )
                  printClassLoadingMsg(name, "bytes found in archive -- defining class", false);

               // The defineClass call catches only ClassFormatError. Other linkage errors, such as
               // a duplicate definition, propagate to the caller.
               c = defineClass(name, rawClass, 0, rawClass.length);
            }
            catch ( ClassFormatError e )
            {
               if ( debugClassLoading )
                  printClassLoadingMsg(name, "!!! class format error !!!", false);
            }

            if ( c != null )
               classCache.put(name, c);

         }
         else
         { // not in archive try loading from the CLASSPATH

            try
            {
               if ( debugClassLoading )
                  printClassLoadingMsg(name, "trying system class", false);

               // A class that is not found leaves c null. Failed lookups are not cached, so each
               // later request retries them.
               c = findSystemClass(name);

               if ( debugClassLoading )
                  printClassLoadingMsg(name, "loaded system class", false);
            }
            catch ( ClassNotFoundException e )
            {
               if ( debugClassLoading )
                  printClassLoadingMsg(name, "!!! class not found exception !!!", false);
            }
            catch ( NoClassDefFoundError e )
            {
               if ( debugClassLoading )
                  printClassLoadingMsg(name, "!!! no class def found error !!!", false);
            }

            if ( c != null )
               classCache.put(name, c);

         }
      }
      else
      {
         if ( debugClassLoading )
            printClassLoadingMsg(name, "found in cache", false);
      }

      // A null class is returned without resolving, which matches the contract that a missing
      // class yields null.
      if ( resolve && c != null )
      {
         if ( debugClassLoading )
            printClassLoadingMsg(name, "resolving class", false);

         resolveClass(c);
      }

      if ( debugClassLoading )
         printClassLoadingMsg(name, "returning " + c, false);

      return c;
   }

   private boolean isRMIAvailable()
   {
      try
      {
         findSystemClass("java.rmi.Remote");
         return true;
      }
      catch ( Exception exc )
      {
         return false;
      }
   }

   /**
    * Registers the bytes of the given class so that the class can later be defined by this class
    * loader.
    * 
    * @param className
    *           the name of the class to register
    * @param classBytes
    *           the binary contents of the class
    */
   public synchronized void registerClass(String className, byte[] classBytes)
   {
      // Registering a name that has already been defined replaces only the stored bytes. The
      // cached Class is still returned by loadClass.
      classBytesCache.put(className, classBytes);
   }
}
