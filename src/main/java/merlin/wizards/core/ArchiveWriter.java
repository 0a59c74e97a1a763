/*
 * Builds a wizard archive in memory and writes it to a file in one go. write lays down a minimal
 * class file header, then adds sections in order: optional SplashScreen and Images sections, an
 * ArchiveReader section of reader classes, and a WizardState section holding the component
 * classes, data table and serialized tree. writeSection records each section's name and start
 * offset in a shared table. write then appends that table, followed by the table's own offset as
 * the file's last long, and patches in the attribute length at the end. addClass and classBytes
 * gather class files through this class's own loader.
 */
package merlin.wizards.core;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes a wizard into an archive: a class file whose one attribute,
 * WizardArchive, holds the sections, then the offset table, then the
 * offset of that table.
 */
public class ArchiveWriter
{
    /**
     * Each name is packed with its nest members, so the reader is present under both packages.
     */
    private static final String[] READER_CLASSES = {
        "merlin.wizards.core.ArchiveReader", "merlin.wizard.core.ArchiveReader" };

    private WizardState root;
    private String wizardID;
    /**
     * True by default; writeSection writes this flag into every section header.
     */
    private boolean compressed = true;
    private String splashImageName = null;
    private byte[] splashImage = null;
    /**
     * Written as a serialized Integer, and serialized even when null.
     */
    private Integer splashDisplayTime = null;

    public ArchiveWriter(WizardState root, String wizardID)
    {   this.root = root;
        this.wizardID = wizardID;
    }

        //Whether the sections are written as raw deflate data.
    public void setCompressed(boolean compressed)
    {   this.compressed = compressed;
    }

        //The image that the splash screen shows while the wizard loads,
        //and its display time in milliseconds.
    public void setSplashScreen(String imageName, byte[] image, Integer displayTime)
    {   splashImageName = imageName;
        splashImage = image;
        splashDisplayTime = displayTime;
    }

    public void write(String filename) throws IOException
    {   ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Class file magic, then minor version 0 and major version 45.
        out.writeInt(0xCAFEBABE);
        out.writeShort(0);
        out.writeShort(45);
            //The constant pool: the name WizardArchive, this class, and
            //java/lang/Object, its super class.
        out.writeShort(5);
        // The pool count is one more than its four entries: #1 the Utf8 name, #2 a Class pointing
        // at #1, #3 the Utf8 superclass name, #4 a Class pointing at #3.
        out.writeByte(1);
        out.writeUTF("WizardArchive");
        out.writeByte(7);
        out.writeShort(1);
        out.writeByte(1);
        out.writeUTF("java/lang/Object");
        out.writeByte(7);
        out.writeShort(3);
            //Access flags, this and super class, no interfaces, fields or
            //methods, and one attribute.
        out.writeShort(0x21);
        // this_class is entry #2 and super_class entry #4.
        out.writeShort(2);
        out.writeShort(4);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(1);
        // The attribute's name index reuses entry #1, so the attribute is called WizardArchive.
        out.writeShort(1);
        // The length is unknown until every section is written, so a zero placeholder goes here
        // and its position is kept for the patch below.
        int lengthOffset = out.size();
        out.writeInt(0);

        // Holds name and Long offset pairs, alternately, in the order the sections are written.
        Vector table = new Vector();
        // With a splash image, its sections come first. The initializer entry carries the image
        // name, the SplashScreen entry a serialized display time, and the SplashWaiter entry no
        // data.
        if(splashImage != null) {
            ByteArrayOutputStream section = new ByteArrayOutputStream();
            DataOutputStream entries = new DataOutputStream(section);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            new DataOutputStream(data).writeUTF(splashImageName);
            writeEntry(entries,data.toByteArray(),"merlin.wizard.panels.SplashScreenInitializer");
            data = new ByteArrayOutputStream();
            ObjectOutputStream displayTime = new ObjectOutputStream(data);
            displayTime.writeObject(splashDisplayTime);
            displayTime.close();
            writeEntry(entries,data.toByteArray(),"merlin.wizard.panels.SplashScreen");
            writeEntry(entries,new byte[0],"merlin.wizard.panels.SplashWaiter");
            writeSection(out,table,"SplashScreen",3,section);
            section = new ByteArrayOutputStream();
            // The image goes into a section of its own, as a named file with an empty data block.
            writeEntry(new DataOutputStream(section),new byte[0],splashImageName,splashImage);
            writeSection(out,table,"Images",1,section);
        }
        // Collects unique class names across both reader classes and their nest members, so the
        // section's entry count is the number of distinct classes.
        Vector written = new Vector();
        for(int i=0; i<READER_CLASSES.length; i++)
            addClass(written,READER_CLASSES[i]);
        ByteArrayOutputStream section = new ByteArrayOutputStream();
        DataOutputStream entries = new DataOutputStream(section);
        for(int i=0; i<written.size(); i++) {
            String className = (String) written.elementAt(i);
            writeEntry(entries,new byte[0],className);
        }
        writeSection(out,table,"ArchiveReader",written.size(),section);

            //Only the classes that the states name go into components.
        Vector resources = new Vector();
        // States add class names as the tree is walked; addClass drops any repeats.
        root.addRuntimeResources(resources);
        written = new Vector();
        for(int i=0; i<resources.size(); i++)
            addClass(written,(String) resources.elementAt(i));
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        DataOutputStream components = new DataOutputStream(block);
        // Lays out a count, then name, length and bytes for each class, which is what
        // ArchiveReader.readWizard reads back.
        components.writeInt(written.size());
        for(int i=0; i<written.size(); i++) {
            String className = (String) written.elementAt(i);
            byte[] b = classBytes(className);
            components.writeUTF(className);
            components.writeInt(b.length);
            components.write(b);
        }
        section = new ByteArrayOutputStream();
        entries = new DataOutputStream(section);
        // The section runs: components block, root class name, data table block, id and tree
        // block, then the wizard id.
        writeBlock(entries,block);
        entries.writeUTF(root.getClass().getName());
        block = new ByteArrayOutputStream();
        ObjectOutputStream data = new ObjectOutputStream(block);
        data.writeObject(root.data);
        data.close();
        writeBlock(entries,block);
        block = new ByteArrayOutputStream();
        DataOutputStream state = new DataOutputStream(block);
        // The id precedes the tree because WizardTreeManager.readState reads it before creating
        // the root.
        state.writeUTF(root.id);
        root.serialize(state);
        writeBlock(entries,block);
        entries.writeUTF(wizardID);
        writeSection(out,table,"WizardState",1,section);

        // out began at the file's first byte, so its size is the absolute offset the reader seeks
        // to.
        long tableOffset = out.size();
        // Each name and offset pair in table is one entry, hence half its size as the count.
        out.writeShort(table.size()/2);
        for(int i=0; i<table.size(); i+=2) {
            out.writeUTF((String) table.elementAt(i));
            out.writeLong(((Long) table.elementAt(i+1)).longValue());
        }
        // This long ends both the attribute and the file, which is how the reader finds the table.
        out.writeLong(tableOffset);

        byte[] archive = bytes.toByteArray();
        // The attribute length covers everything after its own four bytes, and it is stored
        // big-endian: a length of 0x00012345 becomes bytes 00, 01, 23, 45.
        int length = archive.length-lengthOffset-4;
        for(int i=0; i<4; i++)
            archive[lengthOffset+i] = (byte) (length >>> (24-8*i));
        FileOutputStream file = new FileOutputStream(filename);
        file.write(archive);
        file.close();
    }

        //A section: its name, entry count, length and compression flag,
        //then its entries.
    private void writeSection(DataOutputStream out, Vector table, String name,
                              int count, ByteArrayOutputStream entries) throws IOException
    {   table.addElement(name);
        // The recorded offset is where the section header begins, before its name.
        table.addElement(new Long(out.size()));
        out.writeUTF(name);
        out.writeInt(count);
        // The recorded length is the size before compression.
        out.writeLong(entries.size());
        out.writeBoolean(compressed);
        if(compressed) {
            // The true argument gives raw deflate data without the zlib header and checksum;
            // finish flushes the remaining compressed bytes without closing out, which later
            // sections still use.
            DeflaterOutputStream deflater = new DeflaterOutputStream(out,
                new Deflater(Deflater.DEFAULT_COMPRESSION,true));
            entries.writeTo(deflater);
            deflater.finish();
        } else {
            entries.writeTo(out);
        }
    }

        //An entry of a class: a block of data, then the class's bytes.
    private void writeEntry(DataOutputStream out, byte[] data, String className)
        throws IOException
    {   writeEntry(out,data,className,classBytes(className));
    }

        //An entry: a block of data, then a named file.
    private void writeEntry(DataOutputStream out, byte[] data, String name,
                            byte[] file) throws IOException
    {   out.writeInt(data.length);
        out.write(data);
        out.writeUTF(name);
        out.writeInt(file.length);
        out.write(file);
    }

    private void writeBlock(DataOutputStream out, ByteArrayOutputStream block)
        throws IOException
    {   out.writeInt(block.size());
        block.writeTo(out);
    }

        //Add a class and its inner classes, once each.
    private void addClass(Vector classes, String className) throws IOException
    {   Class[] members;
        try {
            members = Class.forName(className,false,ArchiveWriter.class.getClassLoader())
                .getNestMembers();
        } catch(ClassNotFoundException ex) {
            // One missing class stops the whole write.
            throw new IOException("Cannot find the class "+className);
        }
        for(int i=0; i<members.length; i++)
            if(!classes.contains(members[i].getName()))
                classes.addElement(members[i].getName());
    }

    private byte[] classBytes(String className) throws IOException
    {   InputStream in = ArchiveWriter.class.getClassLoader()
            .getResourceAsStream(className.replace('.','/')+".class");
        byte[] b = in.readAllBytes();
        in.close();
        return b;
    }
}
