package merlin.wizards.core;

import java.awt.Component;
import java.awt.Panel;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A state that the wizard shows as a panel.
 */
public class WizardComponent extends WizardState
{
    Msg title = null;

    public WizardComponent()
    {
    }

    /**
     * readState calls this constructor by reflection, so subclasses that are read back need a
     * public one like it.
     */
    public WizardComponent(String id, Route route, WizardTreeManager treeManager)
    {   super(id,route,treeManager);
    }

    public WizardComponent(WizardState parent, String id)
    {   super(parent,id);
    }

    public void setTitle(Msg title)  {   this.title = title;  }

        //Whether the wizard may move on from this panel.
    public boolean isDisplayComplete()
    {   return true;
    }

        //Whether the wizard passes over this panel.
    public boolean skip()
    {   return false;
    }

        //The AWT component that shows this panel in the wizard's window.
    public Component getDisplay()
    {   return new Panel();
    }

    protected void serialize(DataOutput output)
    {   super.serialize(output);
        try {
            Msg.write(output,title);
        } catch(IOException e) {
            System.out.println("Error writing the WizardComponent:"+e.toString());
        }
    }

    protected void deserialize(DataInput input)
    {   super.deserialize(input);
        try {
            title = Msg.read(input);
        } catch(IOException e) {
            System.out.println("Error reading the WizardComponent:"+e.toString());
        }
    }
}
