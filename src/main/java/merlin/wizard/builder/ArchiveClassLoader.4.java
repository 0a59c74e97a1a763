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

public final class ArchiveClassLoader
  extends ClassLoader
{
  // Constant pool tags, used when scanning a class file for attributes.
  public static final byte CONSTANT_Utf8               =  1;
  public static final byte CONSTANT_Integer            =  3;
  public static final byte CONSTANT_Float              =  4;
  public static final byte CONSTANT_Long               =  5;
  public static final byte CONSTANT_Double             =  6;
  public static final byte CONSTANT_Class              =  7;
  public static final byte CONSTANT_String             =  8;
  public static final byte CONSTANT_Fieldref           =  9;
  public static final byte CONSTANT_Methodref          = 10;
  public static final byte CONSTANT_InterfaceMethodref = 11;
  public static final byte CONSTANT_NameAndType        = 12;
  public static final byte CONSTANT_MethodHandle       = 15;
  public static final byte CONSTANT_MethodType         = 16;
  public static final byte CONSTANT_Dynamic            = 17;
  public static final byte CONSTANT_InvokeDynamic      = 18;

  private Hashtable classCache = new Hashtable() ;
  private Hashtable classBytesCache = new Hashtable() ;
  private Hashtable offsetTable = new Hashtable() ;
  private String archiveFilename = null ;
  private Object archiveReader = null ;

  // when true and the loadClass method is invoked, a diagnostic summary
  // is displayed.
  private static boolean debugClassLoading = false ;

  // Set on first use: TRUE if RMI references have to be rewritten.
  private static Boolean filterRMI = null ;


  /**
   * Initializes the archive reader if it is used by the wizard.
   */
  public void instantiateArchiveReader()
  {
    // If the symbol wizard.noSplash is not defined then show
    // a splash screen...
    if (System.getProperty("wizard.noSplash") == null)
    {
      // The splash screen runs first; it reads the SplashScreen and Images sections, so the offset
      // table has to be loaded before this method runs.
      showSplashScreen();
    }

    // Now continue the initialization: load the archive reader
    getArchiveReaderBytes();

    boolean enableRemote = false ;

    if (System.getProperty("wizard.remote.server") != null)
    {
        enableRemote = true ;
    }
    // The GUI is shown only when no remote server port is given.
    boolean showGUI = !enableRemote ;

    Class archiveReaderClass = loadClass("merlin.wizard.core.ArchiveReader",true) ;

    if (archiveReaderClass != null)
    {
      try
      {
        Constructor constructor =
          archiveReaderClass.getConstructor(
            new Class[]  
            {
              Object.class,
              String.class,
              Boolean.class,
              Object.class
            }
        ) ;

        archiveReader =
          constructor.newInstance(
            new Object[] { this, archiveFilename, new Boolean(showGUI), null } ) ;
      }
      catch (NoSuchMethodException e)
      {
        System.out.println("Could not find the ArchiveReader constructor.");
      }
      catch (InstantiationException e)
      {
        System.out.println("Could not instantiate the ArchiveReader.");
      }
      catch (IllegalAccessException e)
      {
        System.out.println("Could not access ArchiveReader constructor.");
      }
      catch (IllegalArgumentException e)
      {
        System.out.println("Illegal argument passed to ArchiveReader constructor.");
      }
      catch (InvocationTargetException e)
      {
        System.out.println("InvocationTargetException in ArchiveReader constructor"+e.getMessage());
        e.printStackTrace();
        System.out.println("Target Exception Trace:");
        e.getTargetException().printStackTrace();
      }
      // Without a reader there is nothing to run or to bind.
      if (archiveReader == null)
      {
        exit(-1);
      }
    }
    else
    {
      exit("Could not find the archive reader class.");
    }

    // If we're supposed to start the remote server, do it now.

    if (enableRemote)
    {
      String portString = System.getProperty("wizard.remote.server") ;
      Integer portInteger = null ;

      try
      {
        // A bad port ends the process here, so bind never sees a null port.
        portInteger = new Integer(portString) ;
      }
      catch (NumberFormatException e)
      {
        exit("Error: "+portString+" is not a valid port number");
      }

      try
      {
        Method bindMethod =
          archiveReaderClass.getMethod("bind",
                                        new Class[] { Integer.class } ) ;
        bindMethod.invoke(archiveReader, new Object[] { portInteger } ) ;
      }
      catch (NoSuchMethodException e)
      {
        System.out.println("Could not find archiveReader method:"+e.toString());
        e.printStackTrace();
        exit(-1);
      }
      catch (SecurityException e)
      {
        System.out.println("SecurityException during bind:"+e.toString());
        e.printStackTrace();
        exit(-1);
      }
      catch (IllegalAccessException e)
      {
        System.out.println("Could not access ArchiveReader method:"+e.toString());
        e.printStackTrace();
        exit(-1);
      }
      catch (IllegalArgumentException e)
      {
        System.out.println("Illegal argument passed to ArchiveReader method:"+e.toString());
        e.printStackTrace();
        exit(-1);
      }
      catch (InvocationTargetException e)
      {
        System.out.println("InvocationTargetException "+e.getMessage());
        e.printStackTrace();
        exit(-1);
      }
    }
  }

  /**
   * Gets the bytecode of a class.
   */
  public synchronized byte[] getClassBytes(String className)
  {
    // If we've retrieved the bytes before, just return them.

    if (classBytesCache.containsKey(className))
    {
      // Bytes are cached per class name; a class defined from them keeps its bytes here.
      return (byte[])classBytesCache.get(className) ;
    }

    // If we haven't retrieved the bytes before, call loadClass to get them.

    if (loadClass(className, false) == null)
    {
      // For system classes no bytes are cached, so this returns null even when loadClass succeeds.
      return null ;
    }
    else
    {
      return (byte [])classBytesCache.get(className);
    }
  }

  public String getWizardID()
  {
    RandomAccessFile raf = null ;
    try
    {
      raf = new RandomAccessFile(archiveFilename,"r") ;

      // find the attribute
      long offset = ((Long)offsetTable.get("WizardState")).longValue() ;
      raf.seek(offset);

      // skip the attributes section name
      String section_name = raf.readUTF();
      int numEntries = raf.readInt();
      long start = raf.readLong();

      // getSectionInputStream reads its compression flag at the current file position, since the
      // stream shares raf's descriptor, so the header fields must be read first.
      DataInput raf_dis = getSectionInputStream(new FileInputStream(raf.getFD()));


      int entry_length = raf_dis.readInt();

      // cache the entry name
      raf_dis.skipBytes(entry_length) ;
      String entryName =raf_dis.readUTF();
      // The WizardState section holds its ID after a second skipped block and the stored data, so
      // all of them must be skipped in order.
      raf_dis.skipBytes(raf_dis.readInt()) ;

      int store_length = raf_dis.readInt();
      raf_dis.skipBytes(store_length) ;
      
      String id = raf_dis.readUTF() ;
      return id ;
    }
    catch (IOException e)
    {
      // Any read error yields null instead of an ID.
      return null ;
    }
    finally
    {
      // closing raf also closes the descriptor the section stream reads from
      if (raf != null)
      {
        try
        {
          raf.close() ;
        }
        catch (IOException e)
        { ; }
      }
    }
  }

  public void exit(int exit_type)
  {
    // Null out the archive reader, so it can finalize.
    archiveReader = null ;

    // clean up.
    System.runFinalization();

    // Now exit.
    System.exit(exit_type);
  }

  private void exit(String message)
  {
    System.out.print("ERROR: ");
    System.out.println(message);
    // An exit status of -1 marks a failed run.
    exit(-1);
  }

  public ArchiveClassLoader()
  {
    // Make sure that finalizers aren't run on exit.
    System.runFinalizersOnExit(false);
  }

  /**
   * The flag is ignored; this constructor skips the finalizer setting in the no-argument one.
   */
  public ArchiveClassLoader(boolean unused)
  {
  }

  public void setArchiveFilename(String filename)
  {
    archiveFilename = filename ;
  }

  private void printClassLoadingMsg(String className, String message, boolean showHeader)
  {
    if (!showHeader)
    {
      System.out.print("   ") ;
    }

    System.out.println(
      "(" + Thread.currentThread().getName() + ":" + className + ")" + " " +
      message
      );
  }

  /**
   * Returns true if a class is in the class cache.
   */
  public synchronized Boolean isClassRegistered(String className)
  {
    // Either cache counts, so a class whose bytes are registered but not yet defined is reported
    // as registered.
    if (classBytesCache.containsKey(className))
    {
      return new Boolean(true) ;
    }
    else
    {
      if (classCache.containsKey(className))
      {
        return new Boolean(true) ;
      }
      else
      {
        return new Boolean(false) ;
      }
    }
  }

  public DataInput getSectionInputStream(FileInputStream fis)
  {
    try
    {
      DataInputStream dis = new DataInputStream(fis);
      DataInput return_value = dis;
      // The first byte of each section body tells whether the rest is raw-deflate data, with no
      // zlib header, hence the nowrap Inflater.
      boolean is_compressed = dis.readBoolean();
      if (is_compressed)
      {
        // The inflater reads from fis directly, so it starts at the byte after the flag.
        InflaterInputStream iis = new InflaterInputStream(fis,new Inflater(true));
        dis = new DataInputStream(iis);
        return_value = dis;
      }
      return return_value;
    }
    catch (IOException e)
    {
      System.out.println("Exception thrown getting the section input stream.");
      e.printStackTrace();
      exit(-1) ;
    }
    // Only reached if exit returns, which System.exit never does.
    return null;
  }


  private DataInput getSectionInputStream(RandomAccessFile raf)
  {
    try
    {
      DataInput return_value = raf;
      boolean is_compressed = raf.readBoolean();
      if (is_compressed)
      {
        FileDescriptor fd = raf.getFD();
        FileInputStream fis = new FileInputStream(fd);
        InflaterInputStream iis = new InflaterInputStream(fis,new Inflater(true));
        DataInputStream dis = new DataInputStream(iis);
        return_value = dis;
      }
      return return_value;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      exit("Exception thrown getting the section input stream.") ;
    }
    return null;
  }

  private String getClassfileFromClasspath(String className)
  {
    // If we have a class name of "p.q.C1", then 'relativePath' ends
    // up as "p/q/C1.class" on a system that has "/" as its File separator.

    String relativePath =
      className.replace('.',File.separatorChar)+".class" ;

    // The class.path property gives us a list of paths.  'tokenizer' ends
    // up as a StringTokenizer that will give us each of the
    // different paths.

    String pathList = System.getProperty("java.class.path");
    StringTokenizer tokenizer =
      new StringTokenizer(pathList,File.pathSeparator) ;

    // Candidate class file for the current path entry.

    File f;

    // Go through each of the tokens...
    while (tokenizer.hasMoreTokens())
    {
      String nextDir = tokenizer.nextToken() ;
      f = new File(
        nextDir + File.separator + relativePath
        );
        
      // The first class path entry holding the file wins, matching class path order; jar entries
      // are treated as folders and never match.
      if (f.exists() && f.isFile())
      {
        return f.getAbsolutePath() ;
      }
    }

    // Otherwise, if we couldn't find the class file, return null.

    return null ;
    
  }

  // Creates the offsetTable hash table.

  public void loadOffsetTable()
  {
    RandomAccessFile raf = null ;
    try
    {
      raf = new RandomAccessFile(archiveFilename,"r") ;

      boolean use_direct =  (System.getProperty("wizard.directOffset") != null);

      // If we're using the shortcut way of getting the offset value...

      if (use_direct)
      {
        if (System.getProperty("wizard.debug") != null)
        {
          System.out.println ("Using short form attribute offset calculation.") ;
        }

        // The offset table offset is stored in the last eight bytes
        // of the archive.

        raf.seek(raf.length() - 8) ;
      }
      else
      {
        // Otherwise find the WizardArchive attribute in the class file.

        if (System.getProperty("wizard.debug") != null)
        {
          System.out.println ("Using long form attribute offset calculation.") ;
        }

        long startTime = System.currentTimeMillis();
        long offset = getAttributeOffset(raf, "WizardArchive");

        // Zero means the attribute is missing or the class file could
        // not be read.

        if (offset == 0)
        {
          throw new IOException("No WizardArchive attribute in "+archiveFilename) ;
        }
        raf.seek(offset);

        // The attribute data is in a the following format:

        /* ---Start of attribute representation---
           u2 attribute_name_index;
           u4 attribute_length;
           u1 info[attribute_length];
           ---End of attribute representation--- */

        // Since we really only care about the length of the info section,
        // we can skip past the attribute_name_index.

        // Note that we don't really even care about the attribute name
        // index, but we do care about knowing where the info section
        // starts -- that's why we have to read the attribute_name_index.

        raf.readShort();

        // Now get the length of the info section -- we'll need this below.

        int length = raf.readInt();

        long endTime = System.currentTimeMillis() ;

        if (System.getProperty("wizard.debug") != null)
        {
          System.out.println ("Time to find offset table: "+(endTime - startTime)+"ms") ;
        }

        // Now we seek to the last eight bytes of the attribute.  We know
        // the attribute includes the two bytes of the attribute_name_index,
        // the four bytes of the length field and any data in the info section.

        raf.seek(offset+2+4+length-8) ;
      }

      // First of all, read the location of the offset table.

      long offset = raf.readLong() ;

      // At this point, the raf's file pointer is positioned at the
      // start of the offset table.

      raf.seek(offset) ;

      // The first two bytes of the table give us the number of
      // entries (each entry has a section name and a section offset).

      short sections = raf.readShort() ;

      // Now start reading each section name-offset pair.  Each name is a
      // section type, such as "Images", "ArchiveReader" or "SplashScreen".
      // The offsets (as Longs) tell us how many bytes into the archive
      // file we'll need to seek to find that section.

      for (int i = 0;i < sections;i ++)
      {
        String name = raf.readUTF();
        long value = raf.readLong();
        // A repeated section name keeps only the last offset.
        offsetTable.put(name,new Long(value));
      }

      if (System.getProperty("wizard.debugResources") != null)
      {
        System.out.println("Read offset table: "+offsetTable) ;
      }

    }
    catch (IOException e)
    {
      // No section can be found without the table.
      System.out.println("Could not read the archive offset table.") ;
      e.printStackTrace();
      exit(-1);
    }
    finally
    {
      if (raf != null)
      {
        try
        {
          raf.close() ;
        }
        catch (IOException e)
        { ; }
      }
    }
  }

  /**
   * Turns a missing class into an Error, so callers need no checked exception handling.
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
       throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private static int[] findBytesInConstantsPool(byte[] allBytes,byte[] patternBytes)
  {
    // An empty class file or pattern yields no matches, so the caller returns its input unchanged.
    if ((allBytes.length == 0) || (patternBytes.length == 0))
    {
      return new int[0] ;
    }
    
    Vector v = new Vector() ;
    int matchIndex = 0, start = -1 ;

    for (int i = 0; i < allBytes.length; i ++)
    {
      // Matching is a plain byte scan over the whole class file, not a walk of the constant pool,
      // so any byte run equal to the pattern counts as a match.
      if (allBytes[i] == patternBytes[matchIndex])
      {
        if (matchIndex == 0)
        {
          // Remember where we find the first byte...
          start = i ;
        }
        if (matchIndex == patternBytes.length - 1)
        {
          // We just matched the entire pattern.
          v.addElement(new Integer(start));
          // After a full match the scan continues after the match, so matches never overlap each
          // other.
          matchIndex = 0 ;
        }
        else
        {
          // Still haven't matched the entire pattern.
          matchIndex ++ ;
        }
      }
      else
      {
        // No match; zero out matchIndex and also set i back to the
        // first place we found any bytes.  This may let us
        // find another possible match in the preceding section...

        matchIndex = 0 ;
        if (start != -1)
        {
          // On a partial mismatch the scan restarts just after the first matched byte, since the
          // loop increment follows; this allows overlapping candidates. When no partial match
          // exists, start is -1 and i is left alone.
          i = start ;
        }
        start = -1 ;
      }
    }

    int[] returnValue = new int[v.size()] ;

    for (int i = 0; i < returnValue.length; i ++)
    {
      Integer nextInt = (Integer)v.elementAt(i);
      returnValue[i] = nextInt.intValue();
    }

    return returnValue ;
  }

  /**
   * Walks the constant pool of a class file and returns the index of the two
   * length bytes of the UTF-8 entry that holds the given index, or -1 if no
   * UTF-8 entry before it does.
   */
  private static int findUtf8Length(byte[] bytes, int index)
  {
    int count = ((bytes[8] & 0xff) << 8) + (bytes[9] & 0xff) ;
    int pos = 10 ;

    for (int i = 1; (i < count) && (pos < index); i ++)
    {
      byte type = bytes[pos] ;
      if (type == CONSTANT_Utf8)
      {
        int end = pos + 3 + ((bytes[pos+1] & 0xff) << 8) + (bytes[pos+2] & 0xff) ;
        if (index < end)
        {
          return pos + 1 ;
        }
        pos = end ;
      }
      else if ((type == CONSTANT_Long) || (type == CONSTANT_Double))
      {
        pos += 9 ;
        i ++ ;
      }
      else if ((type == CONSTANT_Class) || (type == CONSTANT_String) || (type == CONSTANT_MethodType))
      {
        pos += 3 ;
      }
      else if (type == CONSTANT_MethodHandle)
      {
        pos += 4 ;
      }
      else
      {
        // Integer, Float, the refs, NameAndType, Dynamic and InvokeDynamic.
        pos += 5 ;
      }
    }

    return -1 ;
  }

  private byte[] removeDefaultRMIDependencies(byte[] bytes)
  {
    String originalString = "java/rmi/";
    String modifiedString = "merlin/wizard/rmi/proxy/";

    int sizeDiff = modifiedString.length()-originalString.length();

    int[] matchIndices = 
      findBytesInConstantsPool(bytes, originalString.getBytes()) ;

    if (matchIndices.length == 0)
    {
      return bytes ;
    }

    // Each match grows the class by the difference in path lengths, so three matches add 3 * 15 =
    // 45 bytes to the output array.
    byte[] newBytes =
      new byte[
        bytes.length +
        (
          ( matchIndices.length) *
          sizeDiff
        )
      ] ;

    int read_index = 0;
    int store_index = 0;
    byte[] mb = modifiedString.getBytes() ;

    for (int i = 0; i < matchIndices.length; i ++)
    {
      int length = matchIndices[i]-read_index ;

      // Copies the unchanged bytes between the previous match end and this match start; the match
      // offsets come in ascending order, so length is never negative.
      System.arraycopy(bytes,read_index,newBytes,store_index,length);

      read_index = matchIndices[i]+originalString.length() ;
      store_index += length ;

      // update the constant pool entry length

      // The length is that of the UTF-8 entry holding the match, wherever in
      // its text the match is; the entries before it are already in newBytes.
      int length_index = findUtf8Length(newBytes, store_index) ;

      if (length_index != -1)
      {
        int pointer_diff = length_index - store_index;

        // Adding sizeDiff keeps the entry length equal to its grown text, e.g. 9 bytes of
        // "java/rmi/" become 24 bytes of the proxy path, so each match adds 15.
        int length_value = (((newBytes[store_index+pointer_diff] & 0xff) << 8) + (newBytes[store_index+pointer_diff+1] & 0xff)) +sizeDiff;
        newBytes[store_index+pointer_diff] = (byte)((length_value >>> 8) & 0xff);
        newBytes[store_index+pointer_diff+1] = (byte)(length_value & 0xff);
      }
      // copy the new RMI path name to the constant pool entry

      System.arraycopy(mb,0,newBytes,store_index,mb.length);
      store_index += mb.length ;

    }

    // Copies the tail after the last match, which keeps the output exactly as long as computed
    // above.
    System.arraycopy(bytes,read_index,newBytes,store_index,bytes.length-read_index);

    return newBytes ;
  }


  private void getArchiveReaderBytes()
  {
    RandomAccessFile raf = null ;
    try
    {
      byte[] buffer = null ;
      raf = new RandomAccessFile(archiveFilename,"r") ;

      // find the attribute
      long offset = ((Long)offsetTable.get("ArchiveReader")).longValue() ;
      raf.seek(offset);

      // skip the attributes section name
      String section_name = raf.readUTF();
      int numEntries = raf.readInt();
      long start = raf.readLong();

      DataInput raf_dis = getSectionInputStream(new FileInputStream(raf.getFD()));

      // At this point, raf_dis is open and we're ready to read
      // the class files.

      for (int i = 0;i < numEntries;i ++)
      {
        int entry_length = raf_dis.readInt();
        // cache the entry name
        raf_dis.skipBytes(entry_length) ;
        String entryName =raf_dis.readUTF();
        int store_length = raf_dis.readInt();

        buffer = new byte[store_length];
        raf_dis.readFully(buffer);

        classBytesCache.put(entryName,buffer);

        if (System.getProperty("wizard.debug") != null)
        {
          System.out.println(
            "archiveReader class "+
            entryName+" has length "+
            store_length) ;
        }
      }

      buffer = null ;
    }
    catch (IOException e)
    {
      System.out.println("Could not read the ArchiveReader bytes.") ;
      e.printStackTrace()  ;
    }
    finally
    {
      // closing raf also closes the descriptor the section stream reads from
      if (raf != null)
      {
        try
        {
          raf.close() ;
        }
        catch (IOException e)
        { ; }
      }
    }
  }

  public static long getAttributeOffset(RandomAccessFile raf, String name)
  {
    try
    {
      int magic = raf.readInt();
      short minor_version = raf.readShort();
      short major_version = raf.readShort();

      Vector constantVector = new Vector();
      constantVector.addElement(null);

      // Read the constant pool.  All we're really interested in
      // are the CONSTANT_Utf8 entries.

      short constant_count = raf.readShort();

      // The constant pool is indexed from 1; constantVector gets a null at index 0 so its
      // positions equal constant pool indices.
      for (int i = 1;i < constant_count;)
      {
        int factor = 1;
        Object o = null;
        byte type = raf.readByte();
        // Tags not listed here (Module and Package, which only module-info uses) fall through with
        // no bytes read, and the rest of the parse then goes out of step.
        switch (type)
        {
          case CONSTANT_Utf8 :
            o = raf.readUTF();
          break;
          case CONSTANT_Integer :
            o = new Integer(raf.readInt());
          break;
          case CONSTANT_Float :
            o = new Float(raf.readFloat());
          break;
          case CONSTANT_Long :
            o = new Long(raf.readLong());
            // Long and double constants take two pool slots, so i moves one extra step here and a
            // second null keeps the vector aligned with the indices.
            i++;
            factor ++;
          break;
          case CONSTANT_Double :
            o = new Double(raf.readDouble());
            i++;
            factor ++;
          break;
          case CONSTANT_Class :
            o = new Short(raf.readShort());
          break;
          case CONSTANT_String :
          case CONSTANT_MethodType :
            o = new Short(raf.readShort());
          break;
          case CONSTANT_MethodHandle :
            // a reference kind byte, then a reference index
            o = new short[]{raf.readByte(),raf.readShort()};
          break;
          case CONSTANT_Fieldref :
          case CONSTANT_Methodref :
          case CONSTANT_InterfaceMethodref :
          case CONSTANT_Dynamic :
          case CONSTANT_InvokeDynamic :
            o = new short[]{raf.readShort(),raf.readShort()};
          break;
          case CONSTANT_NameAndType :
            o = new short[]{raf.readShort(),raf.readShort()};
          break;
        }
        constantVector.addElement(o);
        if (factor>1)
        {
          // Long and double entries take up two slots.
          constantVector.addElement(null);         
        }
        i++;
      }

      short access = raf.readShort();
      short this_class = raf.readShort();
      short super_class = raf.readShort();

      short interface_count = raf.readShort();

      for (int i = 0;i < interface_count;i ++)
      {
        short interface_value = raf.readShort();
      }

      // Now read in the fields.  All we're interested in are the attributes.

      short field_count = raf.readShort();

      for (int i = 0;i < field_count;i ++)
      {
        short access_flags = raf.readShort();
        short name_index = raf.readShort();
        short descriptor_index = raf.readShort();
        short attributes_count = raf.readShort();
        for (int j = 0;j < attributes_count;j ++)
        {
          // Read in but ignore the attribute information.

          short attribute_name_index = raf.readShort();
          int attribute_length = raf.readInt();

          raf.skipBytes(attribute_length);
        }
      }

      // Now read in the methods.

      short method_count = raf.readShort();

      for (int i = 0;i < method_count;i ++)
      {
        short access_flags = raf.readShort();
        short name_index = raf.readShort();
        short descriptor_index = raf.readShort();

        short attributes_count = raf.readShort();

        // Again, read in but ignore the method attributes.

        for (int j = 0;j < attributes_count;j ++)
        {
          short attribute_name_index = raf.readShort();
          int attribute_length = raf.readInt();

          raf.skipBytes(attribute_length);
        }
      }

      // Read in the attributes that are associated with the class.

      short attributes_count = raf.readShort();

      for (int i = 0;i < attributes_count;i ++)
      {
        // The returned offset points at the attribute_name_index, which is the position the caller
        // expects when it seeks there and reads the two-byte index.
        long this_location = raf.getFilePointer();
        short attribute_name_index = raf.readShort();
        int attr_len = raf.readInt();

        Object o = constantVector.elementAt(attribute_name_index);

        // Checks if it is a non-null String and it has the same name
        // as the name we're looking for.

        if ((o != null) && (o instanceof String)  && (((String)o).equals(name)))
        {
          return this_location ;
        }
        else
        {
          // If it wasn't the attribute name we were really looking for,
          // then skip past its data.

          raf.skipBytes(attr_len) ;
        }
      }
      // Zero means the attribute was not found or the file could not be read; the caller then
      // seeks to the start of the file.
      return 0;
    }
    catch (IOException e)
    {
      System.out.println("Error reading class file.") ;
      e.printStackTrace() ;
    }
    return 0;
  }

  private void showSplashScreen()
  {
    RandomAccessFile raf = null ;
    try
    {
      byte[] buffer = null ;
      String splashImageName = null ;
      byte[] splashScreenImage = null ;
      Integer delay = null ;

      try
      {
        raf = new RandomAccessFile(archiveFilename,"r") ;

        // find the attribute
        long offset = ((Long)offsetTable.get("SplashScreen")).longValue() ;
        raf.seek(offset);

        // skip the attributes section name
        String section_name = raf.readUTF() ;
        int numEntries = raf.readInt() ;
        long start = raf.readLong() ;

        DataInput raf_dis = getSectionInputStream(new FileInputStream(raf.getFD()));

        // At this point, raf_dis is open and we're ready to read
        // the entries.

        for (int i = 0;i < numEntries;i ++)
        {
          int entry_length = raf_dis.readInt() ;

          // cache the entry name
          buffer = new byte[entry_length] ;
          raf_dis.readFully(buffer) ;

          String entryName = raf_dis.readUTF() ;

          if (entryName.equals("merlin.wizard.panels.SplashScreenInitializer"))
          {
            // If we've found the splash screen initializer, let's extract
            // the name of its image.

            ByteArrayInputStream nameBIS = new ByteArrayInputStream(buffer) ;
            DataInputStream nameDIS = new DataInputStream(nameBIS) ;
            splashImageName = nameDIS.readUTF() ;
          }
          else
          {
            if (entryName.equals("merlin.wizard.panels.SplashScreen"))
            {
              // This entry holds the splash delay as a serialized Integer.

              ByteArrayInputStream delayBIS = new ByteArrayInputStream(buffer) ;
              ObjectInputStream delayOIS = new ObjectInputStream(delayBIS) ;
              delay = (Integer)delayOIS.readObject() ;
            } 
          }

          // Now read in the bytes that take up the rest of the entry.
          int store_length = raf_dis.readInt();
          buffer = new byte[store_length];
          raf_dis.readFully(buffer);
          // Splash classes go into the bytes cache so loadClass can define them from the archive.
          classBytesCache.put(entryName,buffer);
        }
        buffer = null ;

        offset = ((Long)offsetTable.get("Images")).longValue() ;
        raf.seek(offset);

        // skip the attributes section name
        section_name = raf.readUTF() ;
        numEntries = raf.readInt() ;
        start = raf.readLong() ;

        raf_dis =
          getSectionInputStream(new FileInputStream(raf.getFD()));

        // At this point, raf_dis is open and we're ready to read
        // the images.

        for (int i = 0;i < numEntries;i ++)
        {
          int entry_length = raf_dis.readInt();
          raf_dis.skipBytes(entry_length) ;
          String entryName = raf_dis.readUTF() ;
          int store_length = raf_dis.readInt() ;

          // The image entry to use is the one whose name equals the name read from the initializer
          // entry, so the SplashScreen section must be read first.
          if (entryName.equals(splashImageName))
          {
            splashScreenImage = new byte[store_length] ;
            raf_dis.readFully(splashScreenImage);
          }
          else
          {
            // Ignore other image files in this section.

            raf_dis.skipBytes(store_length);
          }
        }
        buffer = null ;

        if (splashScreenImage == null)
        {
          if (System.getProperty("wizard.debug") != null)
          {
            System.out.println("WARNING: Cannot find splash screen "+
                               splashImageName) ;
          }
        }
        else
        {
          Object initializerObject = null ;

          Class splashScreenInitializerClass =
            loadClass("merlin.wizard.panels.SplashScreenInitializer",true) ;

          if (splashScreenInitializerClass != null)
          {
            Constructor splashConstructor =
              splashScreenInitializerClass.getConstructor(
                new Class[] { byte[].class }
                ) ;

            // Now call the constructor and pass the splash screen
            // image to the object instance.

            initializerObject = splashConstructor.newInstance( new Object[]{ splashScreenImage } ) ;
          }

          // Signal that the splash screen is showing.
          Properties p = System.getProperties();
          // Sets the property before the waiter starts so other code can see that the splash is
          // showing.
          p.put("wizard.splashShowing","true");
          System.setProperties(p);

          Class splashWaiterClass =
            loadClass("merlin.wizard.panels.SplashWaiter",true) ;

          if (splashWaiterClass != null)
          {
            Constructor waiterConstructor =
              splashWaiterClass.getConstructor(
                new Class[]{ Integer.class, Object.class }
                ) ;

            // Create the waiter with the delay and the initializer.

            waiterConstructor.newInstance( new Object[]{ delay, initializerObject } ) ;
          }

        }

      }
      catch (Exception e)
      {
        // Besides I/O errors, the reflective calls above may throw
        // NoSuchMethodException and the like, so catch Exception.

        if (System.getProperty("wizard.debug") != null)
        {
          System.out.println("WARNING: Can't show splash:"+e.toString());
          e.printStackTrace();
        }
      }
    }
    finally
    {
      // The file is closed even when a reflective call fails partway.
      if (raf != null)
      {
        try
        {
          raf.close() ;
        }
        catch (java.io.IOException e)
        { ; }
      }
    }
  }

  /**
   * Loads a class by searching for the class bytes in the cache. If the class
   * bytes are not in the cache, tries to find the system class.
   *
   * @param className the name of the requested class
   * @param shouldResolve true, if the requested class should be resolved.
   * @return Class the requested class, null if the class is not found.
   */
  public synchronized Class loadClass(String className, boolean shouldResolve)
  {
    Class classToReturn = null ;
    byte[] buffer = null ;

    if (debugClassLoading)
    {
      printClassLoadingMsg(className,"loading class",true);
    }

    // If we've retrieved the class or a system class before, just get
    // the class.

    classToReturn = (Class)classCache.get(className) ;

    if (classToReturn == null)
    {
      if (debugClassLoading)
      {
        printClassLoadingMsg(className,"not in cache",false);
      }

      // Check if we get the class bytes from our bytes cache (the
      // class bytes may have been requested previously with a call
      // to getClassBytes).

      buffer = (byte[])classBytesCache.get(className) ;

      if (buffer != null)
      {
        // If RMI isn't available, references to it are rewritten
        // to the proxy package.

        if (filterRMI == null)
        {
          // Decided once for all loaders, because filterRMI is static; later loaders reuse the
          // first answer.
          filterRMI = new Boolean(! isRMIAvailable());
        }

        // only filter RMI if it is needed
        if (buffer != null && filterRMI.equals(Boolean.TRUE))
        {
          // Rewriting happens before defineClass, so the defined class references the proxy
          // package instead of java.rmi.
          buffer = removeDefaultRMIDependencies(buffer);
        }

        // Try to define the class -- this may fail with a ClassFormatError.

        try
        {
          if (debugClassLoading)
          {
            printClassLoadingMsg(className,"bytes found in archive -- defining class",false);
          }

          classToReturn =
            defineClass(
              className,
              buffer,
              0,
              buffer.length
              );
        }
        catch (ClassFormatError e)
        {
          if (debugClassLoading)
          {
            printClassLoadingMsg(className,"!!! class format error !!!",false);
          }
        }

        // If we've been able to load the class, cache it
        // under its name.
        if (classToReturn != null)
        {
          // Only classes defined from archive bytes are cached; system classes are looked up again
          // on every call.
          classCache.put(className, classToReturn);
        }
      }
      else
      {
        // If we can't find the class bytes, look for a system class,
        // returning it or null if it wasn't found.
        try
        {
          if (debugClassLoading)
          {
            printClassLoadingMsg(className,"trying system class",false);
          }
          classToReturn = findSystemClass(className);
          if (debugClassLoading)
          {
            printClassLoadingMsg(className,"loaded system class",false);
          }
        }
        catch (ClassNotFoundException e)
        {
          if (debugClassLoading)
          {
            printClassLoadingMsg(className,"!!! class not found exception !!!",false);
          }
        }
        catch (NoClassDefFoundError e)
        {
          if (debugClassLoading)
          {
            printClassLoadingMsg(className,"!!! no class def found error !!!",false);
          }
        }
      }
    }
    else
    {
      if (debugClassLoading)
      {
        printClassLoadingMsg(className,"found in cache",false) ;
      }
    }

    // Resolution also runs for classes taken from the cache.
    if (shouldResolve && (classToReturn != null))
    {
      if (debugClassLoading)
      {
        printClassLoadingMsg(className,"resolving class",false);
      }
      resolveClass(classToReturn);
    }

    if (debugClassLoading)
    {
      printClassLoadingMsg(className,"returning "+classToReturn,false);
    }

    return classToReturn;
  }

  // Determines whether or not RMI is available.

  private boolean isRMIAvailable()
  {
    try
    {
      // Any failure, including a missing class, counts as RMI not being available.
      findSystemClass("java.rmi.Remote");
      return true ;
    }
    catch (Exception e)
    {
      return false ;
    }
  }

  /**
   * Registers the given byte array under the given class name.
   *
   * @param className name of the class
   * @param classBytes bytecode of the class
   */
  public synchronized void registerClass(String className, byte[] classBytes)
  {
    // A later call replaces the bytes, but a class already defined and cached under that name is
    // still returned by loadClass.
    classBytesCache.put(className, classBytes);
  }
}
