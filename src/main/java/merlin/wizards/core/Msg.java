package merlin.wizards.core;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A message of a catalog; its text comes from MsgCat.
 */
public class Msg
{
    private String catalog;
    private int index;

    public Msg(String catalog, int index)
    {   this.catalog = catalog;
        this.index = index;
    }

        //Write a message, or null, with the panel that holds it.
    public static void write(DataOutput output, Msg msg) throws IOException
    {   output.writeBoolean(msg != null);
        if(msg != null) {
            output.writeUTF(msg.catalog);
            output.writeInt(msg.index);
        }
    }

        //Read a message written by write.
    public static Msg read(DataInput input) throws IOException
    {   if(!input.readBoolean()) return null;
        return new Msg(input.readUTF(),input.readInt());
    }

    /**
     * The text is looked up on every call; a missing bundle or key throws.
     */
    public String toString()
    {   return MsgCat.getString(catalog,index);
    }
}
