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

public final class ArchiveClassLoader extends ClassLoader {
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

	private Hashtable classCache = new Hashtable();
	private Hashtable classBytesCache = new Hashtable();
	//maps resource identifiers to byte offsets into the archive file
	private Hashtable offsetTable = new Hashtable();
	//the name of the archive file
	private String archiveFilename = null;
	private Object archiveReader = null;
	private static boolean debugClassLoading = false;
	//indicates that RMI is not available locally
	private static Boolean filterRMI = null;

	public void instantiateArchiveReader() {
		//show a splash screen, if necessary
		if (System.getProperty("wizard.noSplash") == null) {
			showSplashScreen();
		}

		//read the classbytes for the archive reader from the archive file
		getArchiveReaderBytes();

		//figure out whether we should instantiate a local or remote reader
		boolean isRemote = System.getProperty("wizard.remote.server") != null;
		// The constructor's third argument is true for a local reader and false when a remote
		// server port is given.
		boolean notRemote = !isRemote;

		//get the ArchiveReader implementation class
		Class archiveReaderClass = loadClass("merlin.wizard.core.ArchiveReader", true);

		//if got class, instantiate an archive reader
		if (archiveReaderClass != null) {
			try {
				//get the constructor from the archiveReader object
				Constructor arConstructor = archiveReaderClass.getConstructor(new Class[] {
					(objectClass == null ? (objectClass = lookupClass("java.lang.Object")) : objectClass),
						(stringClass == null ? (stringClass = lookupClass("java.lang.String")) : stringClass),
						(booleanClass == null ? (booleanClass = lookupClass("java.lang.Boolean")) : booleanClass),
						(objectClass == null ? (objectClass = lookupClass("java.lang.Object")) : objectClass)
				    });

				//arg1 - arClassLoader
				//arg2 - archiveFilename
				//arg3 - local/remote
				//arg4 - optional arguments
				archiveReader = arConstructor.newInstance(new Object[] {
					this,
					archiveFilename,
					new Boolean(notRemote),
					null
				    });

			} catch (NoSuchMethodException nsme) {
				System.out.println("Could not find the ArchiveReader constructor.");
			} catch (InstantiationException ie) {
				System.out.println("Could not instantiate the ArchiveReader.");
			} catch (IllegalAccessException iae) {
				System.out.println("Could not access ArchiveReader constructor.");
			} catch (IllegalArgumentException iae) {
				System.out.println("Illegal argument passed to ArchiveReader constructor.");
			} catch (InvocationTargetException ite) {
				System.out.println("InvocationTargetException in ArchiveReader constructor" + ite.getMessage());
				ite.printStackTrace();
				System.out.println("Target Exception Trace:");
				ite.getTargetException().printStackTrace();
			}
			//without a reader there is nothing to run or to bind
			if (archiveReader == null) {
				exit(-1);
			}
		} else {
			exit("Could not find the archive reader class.");
		}

		//if a remote server port was given...
		if (isRemote) {
			//get the port number
			String portString = System.getProperty("wizard.remote.server");
			Integer port = null;
			try {
				// The property value is parsed as a port number; a non-numeric value ends the
				// program.
				port = new Integer(portString);
			} catch (NumberFormatException nfe) {
				exit("Error: " + portString + " is not a valid port number");
			}
			try {
				// bind is looked up by reflection because the reader class is only known after
				// loading it from the archive.
				archiveReaderClass.getMethod("bind", new Class[] { (integerClass == null ? (integerClass = lookupClass("java.lang.Integer")) : integerClass) }).invoke(archiveReader, new Object[] { port });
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
			} catch (InvocationTargetException ite) {
				System.out.println("InvocationTargetException " + ite.getMessage());
				ite.printStackTrace();
				exit(-1);
			}
		}
	}

	/**
	 * Retrieves the bytes of a class from the archive, given the fully-qualified classname.
	 */
	public synchronized byte[] getClassBytes(String classname) {
		byte[] bytes = (byte[]) classBytesCache.get(classname);
		if (bytes == null) {
			//see if we can find the class in our caches
			Class loaded = loadClass(classname, false);
			//see if we can get the bytes from the bytes cache
			if (loaded == null) {
				//we couldn't, so return null bytes
				return null;
			}
			bytes = (byte[]) classBytesCache.get(classname);
		}
		return bytes;
	}

	public String getWizardID() {
		RandomAccessFile raf = null;
		try {
			String id = null;
			raf = new RandomAccessFile(archiveFilename, "r");
			// Each section starts with a name, an entry count and an uncompressed size before its
			// possibly compressed body.
			raf.seek(((Long) offsetTable.get("WizardState")).longValue());
			//read UTF recommended name
			raf.readUTF();
			//read number of entries
			raf.readInt();
			//read expected uncompressed size
			raf.readLong();

			//now get an input stream ready to read from the archive file
			DataInput in = getSectionInputStream(new FileInputStream(raf.getFD()));
			//skip the first length-prefixed block
			int componentsLength = in.readInt();
			in.skipBytes(componentsLength);
			//read the root state's class name
			in.readUTF();
			//skip the next two length-prefixed blocks
			int dataLength = in.readInt();
			in.skipBytes(dataLength);
			// The third block is skipped by its length prefix without keeping the value.
			in.skipBytes(in.readInt());
			//read ID
			id = in.readUTF();
			return id;
		} catch (IOException e) {
			return null;
		} finally {
			//closing the RAF also closes the descriptor the section stream reads from
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException ioe) {
				}
			}
		}
	}


	/**
	 * Cleanup, and exit.
	 */
	public void exit(int exitCode) {
		archiveReader = null;
		// Finalization runs before exit so objects released by clearing archiveReader get a chance
		// to finalize.
		System.runFinalization();
		System.exit(exitCode);
	}

	/**
	 * Prints the given error message and performs a System.exit(-1).
	 *
	 * @param errorMessage The error message to print.
	 */
	private void exit(String errorMessage) {
		// Prints to standard output, then ends the VM with exit code -1.
		System.out.print("ERROR: ");
		System.out.println(errorMessage);
		exit(-1);
	}

	/**
	 * Constructor.
	 */
	public ArchiveClassLoader() {
		super();
	}

	/**
	 * The flag is ignored; this behaves the same as the no-argument constructor.
	 */
	public ArchiveClassLoader(boolean classCacheOnly) {
		super();
	}

	public void setArchiveFilename(String filename) {
		archiveFilename = filename;
	}

	public synchronized Boolean isClassRegistered(String classname) {
		if (classBytesCache.containsKey(classname)) {
			// A class counts as registered if either its bytes or its defined class are cached.
			return new Boolean(true);
		}
		if (classCache.containsKey(classname)) {
			return new Boolean(true);
		}
		return new Boolean(false);
	}

	/**
	 * Returns a DataInput reference, given a file input stream.
	 */
	public DataInput getSectionInputStream(FileInputStream fis) {
		try {
			DataInputStream dis = new DataInputStream(fis);
			//check for compression and uncompress if true
			if (dis.readBoolean()) {
				//create the inflater stream
				InflaterInputStream iis = new InflaterInputStream(fis, new Inflater(true));
				//wrap in DataInputStream to allow input stream
				//manipulations
				dis = new DataInputStream(iis);
			}
			return dis;
		} catch (IOException e) {
			System.out.println("Exception thrown getting the section input stream.");
			e.printStackTrace();
			exit(-1);
			return null;
		}
	}

	/**
	 * Returns a DataInput reference, given a random access file.
	 */
	private DataInput getSectionInputStream(RandomAccessFile raf) {
		try {
			DataInput result = raf;
			//check for compression and uncompress if true
			if (raf.readBoolean()) {
				//create the inflater stream
				FileDescriptor fd = raf.getFD();
				FileInputStream fis = new FileInputStream(fd);

				InflaterInputStream iis = new InflaterInputStream(fis, new Inflater(true));
				//wrap in DataInputStream to allow input stream
				//manipulations

				result = new DataInputStream(iis);
			}
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			exit("Exception thrown getting the section input stream.");
			return null;
		}
	}

	/**
	 * Returns the absolute path of the class file found on the system's
	 * classpath, or null if it cannot be found.
	 */
	private String getClassfileFromClasspath(String classname) {
		//create the relative path of the class file, for example:
		//java/lang/Object.class
		String clzfilepath = classname.replace('.', File.separatorChar) + ".class";
		//get the class path
		String cp = System.getProperty("java.class.path");
		//tokenize the path
		StringTokenizer st = new StringTokenizer(cp, File.pathSeparator);
		File clzfile = null;
		String path;

		//go through each path until we find the class file
		while (st.hasMoreTokens()) {
			path = st.nextToken();
			// Only directory entries of the class path can match; jar entries are never looked
			// inside.
			clzfile = new File(path + File.separator + clzfilepath);

			if (clzfile != null && clzfile.exists() && clzfile.isFile()) {
				return clzfile.getAbsolutePath();
			}
		}
		//we didn't find the class file - return null
		return null;
	}

	/**
	 * Loads in the offset table of the sections stored in the archive.
	 */
	public void loadOffsetTable() {
		long offsetTableLocation = 0;
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(archiveFilename, "r");
			//if the wizard.directOffset system property is set, the location of the
			//offset table is read from the last 8 bytes of the file; otherwise the
			//class file is parsed to find the WizardArchive attribute.
			boolean useShortMethod = false;
			// Any value of the property, even empty, selects the short method.
			if (System.getProperty("wizard.directOffset") != null) {
				useShortMethod = true;
			}

			if (useShortMethod) {
				if (System.getProperty("wizard.debug") != null) {
					System.out.println("Using short form attribute offset calculation.");
				}
				//short method - just skip to the attribute
				raf.seek(raf.length() - 8);
			} else {
				//longer method - we have to read the class file
				//to find the attribute.
				if (System.getProperty("wizard.debug") != null) {
					System.out.println("Using long form attribute offset calculation.");
				}
				long start = System.currentTimeMillis();

				long offset = getAttributeOffset(raf, "WizardArchive");
				//0 means the attribute is missing or the class file could not be read
				if (offset == 0) {
					throw new IOException("No WizardArchive attribute in " + archiveFilename);
				}
				//the offset points at the attribute's 2-byte name index, which is
				//followed by the 4-byte attribute length.
				raf.seek(offset);
				//skip over the 2-byte index into the constant pool (we already know
				//what that index is from getAttributeOffset.)
				raf.readShort();
				//read past attribute length
				int alength = raf.readInt();
				long end = System.currentTimeMillis();
				if (System.getProperty("wizard.debug") != null) {
					System.out.println("Time to find offset table: " + (end - start) + "ms");
				}
				//the 8-byte location of the offset table is stored in the last 8 bytes
				//of the attribute.  (6 is added because the attribute length doesn't
				//include the 2-byte index into the constant pool, or the 4-byte length
				//of the attribute itself.)
				raf.seek(offset + 6 + alength - 8);
			}
			//read the location of the offset table
			offsetTableLocation = raf.readLong();
			//seek to the location of the offset table
			raf.seek(offsetTableLocation);
			// The entry count is a signed short, so more than 32767 entries would read as negative
			// and load nothing.
			short entries = raf.readShort();
			for (int i = 0; i < entries; i++) {
				String key = raf.readUTF();
				long value = raf.readLong();
				// Keys are section names such as "ArchiveReader", "SplashScreen", "Images" and
				// "WizardState"; the section readers unbox these with a cast and fail if the key
				// is missing.
				offsetTable.put(key, new Long(value));
			}
			if (System.getProperty("wizard.debugResources") != null) {
				System.out.println("Read offset table: " + offsetTable);
			}
		} catch (IOException e) {
			//no section can be found without the table
			System.out.println("Could not read the archive offset table.");
			e.printStackTrace();
			exit(-1);
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException ioe) {
				}
			}
		}
	}

	static Class lookupClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	//the classes we need to get at reflectively
	static Class objectClass;
	static Class stringClass;
	static Class booleanClass;
	static Class integerClass;
	static Class byteArrayClass;

	/**
	 * Returns the offsets at which subBytes occur in bytesToSearch, or an empty array
	 * if the bytes cannot be found.
	 */
	private static int[] findBytesInConstantsPool(byte[] bytesToSearch, byte[] subBytes) {
		if (bytesToSearch.length == 0 || subBytes.length == 0) {
			return new int[0];
		}
		Vector v = new Vector();
		int sublength = subBytes.length;
		int matchindex = 0;
		int foundindex = -1;
		for (int i = 0; i < bytesToSearch.length; i++) {
			//start matching
			if (bytesToSearch[i] == subBytes[matchindex]) {
				// A run of matches now starts here; foundindex remembers it so a failed partial
				// match can restart the scan one byte later.
				if (matchindex == 0) {
					foundindex = i;
				}
				//we're done if we match the entire string
				if (matchindex == sublength - 1) {
					//we've found it, so recalibrate
					v.addElement(new Integer(foundindex));
					// After a full match, matching restarts at the next byte, so reported offsets
					// never overlap.
					matchindex = 0;
				} else {
					//we're not done, so keep matching
					matchindex++;
				}
			} else {
				//we can't match any more - recalibrate
				matchindex = 0;
				// On a mismatch after a partial match, the scan resumes at foundindex + 1 (the
				// loop increments i), so overlapping candidates are not skipped. Example:
				// searching "aab" for "ab" fails at index 1, restarts from index 1 and finds the
				// match there.
				if (foundindex != -1) {
					i = foundindex;
				}
				foundindex = -1;
			}
		}
		int[] intarray = new int[v.size()];
		for (int i = 0; i < intarray.length; i++) {
			intarray[i] = ((Integer) v.elementAt(i)).intValue();
		}
		return intarray;
	}


	/**
	 * Walks the constant pool of the class bytes and returns the offset of the two length bytes
	 * of the Utf8 entry that holds the given offset, or -1 if no Utf8 entry before it does.
	 */
	private static int findUtf8Length(byte[] bytes, int index) {
		int count = ((bytes[8] & 0xff) << 8) | (bytes[9] & 0xff);
		int pos = 10;
		for (int i = 1; i < count && pos < index; i++) {
			byte tag = bytes[pos];
			if (tag == CONSTANT_Utf8) {
				int end = pos + 3 + (((bytes[pos + 1] & 0xff) << 8) | (bytes[pos + 2] & 0xff));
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
				//Integer, Float, the refs, NameAndType, Dynamic and InvokeDynamic
				pos += 5;
			}
		}
		return -1;
	}


	/**
	 * Replaces every occurrence of the java/rmi/ package prefix in the class bytes
	 * with merlin/wizard/rmi/proxy/, adjusting the Utf8 lengths.
	 */
	private byte[] removeDefaultRMIDependencies(byte[] bytes) {
		//the package prefix to replace
		String oldString = "java/rmi/";
		//get the new string to replace it with
		String newString = "merlin/wizard/rmi/proxy/";

		//figure out the change in the size of each replaced string (in bytes)
		int change = newString.length() - oldString.length();

		//figure out the byte offsets of the old strings
		int[] oldStringIndexes = findBytesInConstantsPool(bytes, oldString.getBytes());

		//don't change anything if we haven't found a place to replace
		if (oldStringIndexes.length == 0) {
			return bytes;
		}

		//change the contents of the constants pool
		byte[] newBytes = new byte[bytes.length + oldStringIndexes.length * change];
		int oldindex = 0;
		int newindex = 0;
		int tocopy;
		byte[] newstringbytes = newString.getBytes();
		for (int i = 0; i < oldStringIndexes.length; i++) {
			//copy bytes up to the java/rmi string
			tocopy = oldStringIndexes[i] - oldindex;
			// Bytes between the previous match and this one are copied unchanged; oldindex and
			// newindex drift apart by change for every earlier replacement.
			System.arraycopy(bytes, oldindex, newBytes, newindex, tocopy);
			//update oldindex and newindex
			oldindex = oldStringIndexes[i] + oldString.length();
			newindex += tocopy;
			//fix up the Utf8 header of the new string

			//the length header is that of the Utf8 entry holding the string, wherever in the
			//string the prefix is; the entries before it are already in newBytes
			int lengthindex = findUtf8Length(newBytes, newindex);
			if (lengthindex != -1) {
				int offset = lengthindex - newindex;

				//read the unsigned 2-byte length and set the new length
				int len = ((0xff & newBytes[newindex + offset]) << 8) | (0xff & newBytes[newindex + offset + 1]);
				len += change;
				newBytes[newindex + offset] = (byte) ((len >>> 8) & 0xff);
				newBytes[newindex + offset + 1] = (byte) (len & 0xff);
			}

			//copy the new string into the new bytes
			//update newindex
			System.arraycopy(newstringbytes, 0, newBytes, newindex, newstringbytes.length);
			newindex += newstringbytes.length;
		}
		//copy the remaining bytes of the class file
		System.arraycopy(bytes, oldindex, newBytes, newindex, bytes.length - oldindex);

		//return the modified class bytes
		return newBytes;
	}


	/**
	 * Reads the bytes of the ArchiveReader classes in the archive into the class bytes cache.
	 */
	private void getArchiveReaderBytes() {
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(archiveFilename, "r");
			raf.seek(((Long) offsetTable.get("ArchiveReader")).longValue());
			//read UTF recommended name
			raf.readUTF();
			//read number of entries
			int numEntries = raf.readInt();
			//read expected uncompressed size
			raf.readLong();

			//now get an input stream ready to read from the archive file
			DataInput in = getSectionInputStream(new FileInputStream(raf.getFD()));
			// Each entry is an out-of-band block, a class name and a length-prefixed class file,
			// all cached for later definition.
			for (int i = 0; i < numEntries; i++) {
				//skip past out-of-band info
				in.skipBytes(in.readInt());
				//read in the class name
				String classname = in.readUTF();
				//read in the class
				int size = in.readInt();
				byte[] buffer = new byte[size];
				//read available class file bytes
				in.readFully(buffer);
				//write the class to a caching area for later classloading
				classBytesCache.put(classname, buffer);
				if (System.getProperty("wizard.debug") != null) {
					System.out.println("archiveReader class " + classname + " has length " + size);
				}
			}

			in = null;
		} catch (IOException e) {
			System.out.println("Could not read the ArchiveReader bytes.");
			e.printStackTrace();
		} finally {
			//closing the RAF also closes the descriptor the section stream reads from
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException ioe) {
				}
			}
		}
	}

	//returns the position of the attribute name with the given constantName
	public static long getAttributeOffset(RandomAccessFile raf, String constantName) {
		try {
			//jump over the magic number
			raf.readInt();
			//jump over the minor/major version
			raf.readShort();
			raf.readShort();

			//get the constant pool count
			short constantpoolcnt = raf.readShort();
			//create a place in which to store the constants
			Vector constants = new Vector();
			constants.addElement(null);

			//populate the constant pool
			byte tag;
			short stringindex;
			Object obj;
			// Constant pool indexes start at 1; slot 0 holds a null placeholder so Vector
			// positions equal constant pool indexes.
			for (int i = 1; i < constantpoolcnt; i++) {
				obj = null;
				int increment = 1;
				tag = raf.readByte();
				// Tags not listed here (Module and Package, which only module-info uses) read no
				// payload, so the parse would lose alignment on class files that use them.
				switch (tag) {
					case CONSTANT_Utf8:
						obj = raf.readUTF();
						break;

					case CONSTANT_Methodref:
					case CONSTANT_Fieldref:
					case CONSTANT_InterfaceMethodref:
					case CONSTANT_Dynamic:
					case CONSTANT_InvokeDynamic:
						short[] sarray = new short[2];
						sarray[0] = raf.readShort();
						sarray[1] = raf.readShort();
						obj = sarray;
						break;

					case CONSTANT_String:
						stringindex = raf.readShort();
						obj = new Short(stringindex);
						break;

					case CONSTANT_Class:
					case CONSTANT_MethodType:
						stringindex = raf.readShort();
						obj = new Short(stringindex);
						break;

					case CONSTANT_MethodHandle:
						//the reference kind, then the reference index
						sarray = new short[2];
						sarray[0] = raf.readByte();
						sarray[1] = raf.readShort();
						obj = sarray;
						break;

					case CONSTANT_NameAndType:
						sarray = new short[2];
						sarray[0] = raf.readShort();
						sarray[1] = raf.readShort();
						obj = sarray;
						break;

					case CONSTANT_Float:
						obj = new Float(raf.readFloat());
						break;

					case CONSTANT_Integer:
						obj = new Integer(raf.readInt());
						break;

					case CONSTANT_Long:
						obj = new Long(raf.readLong());
						// Long and Double entries take two constant pool slots, so a null filler
						// is added and the loop index advances an extra step to keep indexes
						// aligned.
						increment++;
						break;

					case CONSTANT_Double:
						obj = new Double(raf.readDouble());
						increment++;
						break;
				}
				constants.addElement(obj);
				if (increment > 1) {
					constants.addElement(null);
				}
				// Advances i by the extra slot for Long and Double; for every other tag increment
				// is 1 and this adds nothing.
				i += increment - 1;
			}

			//skip over the access flags
			raf.readShort();
			//skip over the entry for the current class
			raf.readShort();
			//skip over the entry for the superclass
			raf.readShort();

			//skip over the interfaces
			int skip;
			int icnt = raf.readShort();
			for (int i = 0; i < icnt; i++) {
				raf.readShort();
			}

			//read over the fields
			int fcnt = raf.readShort();
			for (int i = 0; i < fcnt; i++) {
				//access flags
				raf.readShort();
				//name index
				raf.readShort();
				//descriptor index
				raf.readShort();
				//attributes
				int acnt = raf.readShort();
				for (int j = 0; j < acnt; j++) {
					raf.readShort();
					skip = raf.readInt();
					raf.skipBytes(skip);
				}
			}

			//read over the methods
			int mcnt = raf.readShort();
			for (int i = 0; i < mcnt; i++) {
				//skip access flags
				raf.readShort();
				//skip name index
				raf.readShort();
				//skip descriptor index
				raf.readShort();
				//attributes
				int acnt = raf.readShort();
				for (int j = 0; j < acnt; j++) {
					//read the attribute name
					raf.readShort();
					//read the attribute length
					skip = raf.readInt();
					raf.skipBytes(skip);
				}
			}

			//now check the class attributes - if an attribute name matches our constant,
			//return the position of that attribute
			int acnt = raf.readShort();
			long offset = 0;
			for (int i = 0; i < acnt; i++) {
				// The position is taken before the name index is read, so the caller seeks back to
				// the 2-byte name index followed by the 4-byte length.
				offset = raf.getFilePointer();
				//read the attribute name
				short aname = raf.readShort();
				//read the attribute length
				int attributeLength = raf.readInt();
				Object constant = constants.elementAt(aname);
				if (constant != null && constant instanceof String && ((String) constant).equals(constantName)) {
					return offset;
				} else {
					raf.skipBytes(attributeLength);
				}
			}
		} catch (IOException e) {
			System.out.println("Error reading class file.");
			e.printStackTrace();
		}
		// 0 is returned when the attribute is absent or the file cannot be parsed; the caller then
		// seeks relative to offset 0.
		return 0;
	}

	/**
	 * Shows the splash screen stored in the archive, if there is one.
	 */
	private void showSplashScreen() {
		RandomAccessFile raf = null;
		try {
			String splashImageName = null;
			byte[] splashImageBytes = null;
			Integer splashDisplayTime = null;
			raf = new RandomAccessFile(archiveFilename, "r");
			raf.seek(((Long) offsetTable.get("SplashScreen")).longValue());
			//read UTF recommended name
			raf.readUTF();
			//read number of entries
			int numEntries = raf.readInt();
			//read expected uncompressed size
			raf.readLong();

			//now get an input stream ready to read from the archive file
			DataInput in = getSectionInputStream(new FileInputStream(raf.getFD()));
			byte[] buffer = null;
			for (int i = 0; i < numEntries; i++) {
				// Each splash entry is an out-of-band block, a class name, then the class bytes;
				// the out-of-band block is parsed only for the two splash classes.
				buffer = new byte[in.readInt()];
				//read available class file bytes
				in.readFully(buffer);
				//get the next string in the buffer
				String classname = in.readUTF();
				if (classname.equals("merlin.wizard.panels.SplashScreenInitializer")) {
					ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
					DataInputStream dis = new DataInputStream(bais);
					// The out-of-band data for the initializer names the image to load from the
					// Images section.
					splashImageName = dis.readUTF();
				} else if (classname.equals("merlin.wizard.panels.SplashScreen")) {
					ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
					ObjectInputStream ois = new ObjectInputStream(bais);
					splashDisplayTime = (Integer) ois.readObject();
				}
				//write the class to a caching area for later classloading
				buffer = new byte[in.readInt()];
				in.readFully(buffer);
				classBytesCache.put(classname, buffer);
			}
			buffer = null;
			//read the splash image from the images section
			raf.seek(((Long) offsetTable.get("Images")).longValue());
			//read UTF recommended name
			raf.readUTF();
			//read number of entries
			numEntries = raf.readInt();
			//read expected uncompressed size
			raf.readLong();

			//now get an input stream ready to read from the archive file
			in = getSectionInputStream(new FileInputStream(raf.getFD()));
			for (int i = 0; i < numEntries; i++) {
				//skip past out-of-band info
				in.skipBytes(in.readInt());
				//read in the image name and check to see if
				//this is the image we're looking for
				String imagename = in.readUTF();
				//read the buffer length
				int imageLength = in.readInt();
				// If no initializer entry was found, splashImageName stays null and no
				// image matches, so no splash is shown.
				if (imagename.equals(splashImageName)) {
					//copy the bytes of the image to a byte array
					splashImageBytes = new byte[imageLength];
					in.readFully(splashImageBytes);
				} else {
					in.skipBytes(imageLength);
				}
			}
			in = null;


			if (splashImageBytes != null) {
				Object splashInitializer = null;
				Class splashInit = loadClass("merlin.wizard.panels.SplashScreenInitializer", true);
				//if the class is found, instantiate a splash pane initializer
				if (splashInit != null) {
					//instantiate the splash pane initializer with the image bytes
					Constructor constructor = splashInit.getConstructor(new Class[] { (byteArrayClass == null ? (byteArrayClass = lookupClass("[B")) : byteArrayClass) });
					splashInitializer = constructor.newInstance(new Object[] { splashImageBytes });
				}

				//set the wizard.splashShowing flag, so other panels know to wait
				//until the splash wait is finished before showing themselves
				Properties props = System.getProperties();
				props.put("wizard.splashShowing", "true");
				System.setProperties(props);


				//show the splash screen, if we have a handler to do so
				Class splashWaiter = loadClass("merlin.wizard.panels.SplashWaiter", true);
				if (splashWaiter != null) {
					Constructor constructor = splashWaiter.getConstructor(new Class[] {
						(integerClass == null ? (integerClass = lookupClass("java.lang.Integer")) : integerClass),
							(objectClass == null ? (objectClass = lookupClass("java.lang.Object")) : objectClass)
					    });
					constructor.newInstance(new Object[] { splashDisplayTime, splashInitializer });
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
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException ioe) {
				}
			}
		}
	}

	/**
	 * Loads the given classname.
	 */
	public synchronized Class loadClass(String classname, boolean resolveIfNeeded) {
		//try to get the class bytes
		byte[] classBytes = null;
		if (debugClassLoading) {
			System.out.print("loadClass: request " + classname + "...");
		}
		//see if we have a cached version of the defined class
		Class definedClass = (Class) classCache.get(classname);
		if (definedClass == null) {
			classBytes = (byte[]) classBytesCache.get(classname);

			//now see if we must strip out the bytes
			if (filterRMI == null) {
				filterRMI = new Boolean(!isRMIAvailable());
			}

			//actually remove the rmi dependencies if we're filtering RMI
			if (classBytes != null && filterRMI.equals(Boolean.TRUE)) {
				classBytes = removeDefaultRMIDependencies(classBytes);
			}

			//now we define the class locally if we can
			if (classBytes != null) {
				// The bytes are defined once; the result is cached so a repeat request does not
				// define the class again, which the VM would reject.
				definedClass = defineClass(classname, classBytes, 0, classBytes.length);
				//cache the defined class
				if (definedClass != null) {
					classCache.put(classname, definedClass);
					if (debugClassLoading) {
						System.out.print("in archive...");
					}
				}
			} else {
				//attempt to load that class using the system's class loader, if available
				try {
					// Classes not registered from the archive fall back to the system loader; the
					// result is not cached here.
					definedClass = findSystemClass(classname);
					if (debugClassLoading) {
						System.out.print("in local classpath...");
					}
				} catch (ClassNotFoundException nfe) {
					if (System.getProperty("wizard.debug") != null || debugClassLoading) {
						System.out.print("Unable to find class: " + classname);
					}
					if (System.getProperty("wizard.debug") != null) {
						System.out.println("");
					}
				}
			}
		} else {
			if (debugClassLoading) {
				System.out.print("already loaded...");
			}
		}
		//resolve if asked
		if (resolveIfNeeded && definedClass != null) {
			resolveClass(definedClass);
		}
		if (debugClassLoading) {
			System.out.println("Done.");
		}
		return definedClass;
	}

	/**
	 * Returns whether RMI is available on the local VM.  The result is cached globally
	 * by loadClass.
	 */
	private boolean isRMIAvailable() {
		try {
			findSystemClass("java.rmi.Remote");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Registers a class and corresponding byte array into this class loader's data structure.
	 */
	public synchronized void registerClass(String classname, byte[] classBytes) {
		//register the classname-classbytes pair
		classBytesCache.put(classname, classBytes);
	}
}
