package merlin.wizards.panels;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Vector;

import merlin.wizards.core.Msg;
import merlin.wizards.core.MsgCat;
import merlin.wizards.core.Route;
import merlin.wizards.core.WizardComponent;
import merlin.wizards.core.WizardState;
import merlin.wizards.core.WizardTreeManager;

public class PasswordPanel extends QueryPanel
{
    private byte[] hashedPassword = null;
    private String algorithm = null;
    private String provider = null;
    private String encoding = null;

    public PasswordPanel()
    {
    }

    public PasswordPanel(String id, Route route, WizardTreeManager treeManager)
    {   super(id,route,treeManager);
    }

    /**
     * Uses SHA with the default provider and the platform default encoding.
     */
    public PasswordPanel(WizardState parent, String id, String password)
    {   this(parent,id,password,"SHA",null,null);
    }

    public PasswordPanel(WizardState parent, String id, String password,
                         String algorithm, String provider, String encoding)
    {   super(parent,id);
        // Provider and encoding may be null, which selects the defaults in digestString.
        if(password == null || algorithm == null)
            throw new IllegalArgumentException
                ("PasswordPanel: password or algorithm cannot be null");

        setTitle(new Msg("merlin.wizards.Wizard",22));
        this.setQuestion(new Msg("merlin.wizards.Wizard",23));
        this.setEchoChar('*');

        // Algorithm, provider and encoding are set before setPassword because the hash is made
        // from them. Changing any of them afterwards makes later checks digest differently from
        // the stored hash.
        setAlgorithm(algorithm);
        setProvider(provider);
        setEncoding(encoding);
        setPassword(password);
    }

    public void addCriticalStateKeys(Vector v)
    {   super.addCriticalStateKeys(v);
        // This key is the same one used with setData in isDisplayComplete and getData in skip.
        v.addElement("wizard.password");
    }

    public void addRuntimeResources(Vector v)
    {   super.addRuntimeResources(v);
        // Both this class and its superclass are listed as runtime resources.
        v.addElement("merlin.wizards.panels.PasswordPanel");
        v.addElement("merlin.wizards.panels.QueryPanel");
    }


        /**
         * Compare two byte arrays and return true if they are the same,
         *   false otherwise.
         */

    public static boolean compare(byte [] b1, byte [] b2)
    {
        // A null first array never matches, so a digest that failed (null) is never accepted.
        if(b1 == null) return false;
        if(b1.length != b2.length) return false;
        for(int i=0; i<b1.length; i++) {
            if(b1[i] != b2[i]) return false;
        }
        return true;
    }

    protected void deserialize(DataInput input)
    {   super.deserialize(input);
        try {
            // Only java.lang.String descriptors resolve, which covers the three strings read
            // below. The int and raw bytes need no class, and a null written by writeObject
            // resolves none, so any other class in the stream raises InvalidClassException.
            ObjectInputStream in = new ObjectInputStream((InputStream) input) {
                protected Class resolveClass(ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException
                {   if(!String.class.getName().equals(desc.getName()))
                        throw new InvalidClassException(desc.getName(),
                            "unexpected class in PasswordPanel data");
                    return super.resolveClass(desc);
                }
            };
            // The read order must match serialize: length, hash bytes, algorithm, provider,
            // encoding.
            int len = in.readInt();
            hashedPassword = new byte[len];
            in.readFully(hashedPassword);
            algorithm = (String) in.readObject();
            provider = (String) in.readObject();
            encoding = (String) in.readObject();
        } catch(IOException ex) {
            System.out.println("Error deserializing the"+
                               " PasswordPanel:"+ex.toString());
            ex.printStackTrace();
        } catch(ClassNotFoundException ex) {
            System.out.println("Could not find class during deserialization"+
                               " of  PasswordPanel:"+ex.toString());
            ex.printStackTrace();
        }
    }

        //digestString
        //PURPOSE:  take a string in the given encoding and digest it into
        //    a byte array.  If there is any trouble getting the correct
        //    algorithm or provider to digest the string, fall back to SHA
        //    with the default provider, or return null if that is not
        //    available either.
        //INPUTS:   The string to digest, algorithm, provider and encoding
        //    as described in setAlgorithm, setProvider and setEncoding
        //RETURNS:  the digest of the string as an array of bytes.

    public static byte[] digestString(String passwd, String algorithm, String provider, String encoding)
    {   if(passwd == null)
            throw new IllegalArgumentException
                ("PasswordPanel:  cannot digest null string");

            //Try to get a MessageDigest using the argument values.
            //Report errors if the algorithm or provider is unknown,
            //but continue.
        MessageDigest messageDigest = null;
        // A null algorithm means SHA.
        if(algorithm == null) algorithm = "SHA";

        byte[] rawbytes = null;
        if(encoding != null) {
            try {
                rawbytes = passwd.getBytes(encoding);
            } catch(UnsupportedEncodingException ex) {
                System.out.println
                    ("PasswordPanel: unknown encoding:"+encoding+
                     ", using platform default");
                rawbytes = null;
            }
        }

        // With no usable encoding, the bytes come from the platform default charset, so the hash
        // can differ between platforms for non-ASCII passwords.
        if(rawbytes == null) rawbytes = passwd.getBytes();
        try {
            if(provider == null)
                messageDigest = MessageDigest.getInstance(algorithm);
            else
                messageDigest = MessageDigest.getInstance(algorithm,provider);
        } catch(NoSuchAlgorithmException ex) {
            System.out.println("PasswordPanel: unknown algorithm:"+
                                algorithm+": using SHA");
            try {
                messageDigest = MessageDigest.getInstance("SHA");
            } catch(NoSuchAlgorithmException newEx) {
                System.out.println("Password: Fatal Error: cannot get algoritm"+
                    " to hash password:"+newEx.toString());
                return null;
            }
        } catch(NoSuchProviderException ex) {
            System.out.println
                ("Password: Fatal Error: cannot get provider \""+provider+
                 "\" to hash password, trying default provider and algorithm");
            try {
                messageDigest = MessageDigest.getInstance("SHA");
            } catch(NoSuchAlgorithmException newEx) {
                System.out.println("Password: Fatal Error: cannot get algoritm"+
                                   " to hash password:"+newEx.toString());
                return null;
            }
        }
        // messageDigest is non-null here, because each failure path above either assigns a SHA
        // digest or returns null.
        messageDigest.update(rawbytes);
        return messageDigest.digest();
    }

    public String getAlgorithm()  {   return algorithm;  }
    public String getEncoding()   {   return encoding;   }
    public String getProvider()   {   return provider;   }

    public boolean isDisplayComplete()
    {   
            //If the user entered some information in this panel, store it
            //on the server using the name wizard.password.
        String password = this.getAnswer();
        // The answer is stored under wizard.password before it is checked, so a wrong or empty
        // entry is stored too. skip() later reads this value.
        if(password != null) {
            WizardTreeManager treeManager = this.getTreeManager();
            Route route = this.getRoute();
            treeManager.callServerObjectMethod(route,"setData",
                new String[] {"java.lang.String.class",
                              "java.lang.Object.class"},
                new Object[] {"wizard.password", password});
        }

            //Check that the user-supplied password produces the same hash code
            //as the wizard-supplied password.
        if(hashedPassword == null) {
            System.out.println("Error: no password was supplied with wizard");
            return false;
        }

        String OK = MsgCat.getString("merlin.wizards.Wizard",19);
        // An empty answer shows message 24, and a non-matching one shows message 25. Both keep the
        // user on this panel.
        if(password == null || password.equals("")) {
            String message = MsgCat.getString("merlin.wizards.Wizard",24);
            WizardTreeManager treeManager = this.getTreeManager();
            treeManager.displayQuery(this,message,new String[] {OK},null);
            return false;
        } else {
            byte[] enteredPassword = digestString
                 (password, algorithm, provider, encoding);

            if(compare(enteredPassword,hashedPassword)) {
                return true;
            } else {
                String message = MsgCat.getString("merlin.wizards.Wizard",25);
                WizardTreeManager treeManager = this.getTreeManager();
                treeManager.displayQuery(this,message,new String[] {OK},null);
                return false;
            }
        }
    }

    protected void serialize(DataOutput output)
    {   super.serialize(output);
        try {
            ObjectOutputStream out = new ObjectOutputStream((OutputStream) output);
            // Write order is mirrored by deserialize, so change both together.
            out.writeInt(hashedPassword.length);
            out.write(hashedPassword);
            out.writeObject(algorithm);
            out.writeObject(provider);
            out.writeObject(encoding);
        } catch(IOException e) {
            System.out.println("Error writing the PasswordPanel.");
        }
    }

    public void setAlgorithm(String s) {   algorithm = s;   }
    public void setEncoding(String s)  {   encoding = s;    }

    public void setPassword(String s)
    {   hashedPassword = digestString(s,algorithm,provider,encoding);
    }

    public void setProvider(String s)  {   provider = s;    }

    public boolean skip()
    {
            //See if this wizard has already stored a value in
            //the "wizard.password" slot, and if so, how it compares
            //with the password this wizard is looking for.  If they
            //differ, don't skip this panel, or they are the same,
            //then skip this panel.

            //get the stored password from the server.
        WizardTreeManager treeManager = this.getTreeManager();
        Route route = this.getRoute();
        String password = (String)
            treeManager.callServerObjectMethod(route,"getData",
                new String[] {"java.lang.String.class"},
                new Object[] {"wizard.password"});
        // With nothing stored yet, the panel is shown.
        if(password == null) return false;
        byte[] enteredPassword = digestString
            (password, algorithm, provider, encoding);
        // The panel is skipped only when the stored answer digests to the expected hash.
        return compare(enteredPassword,hashedPassword);
    }

}
