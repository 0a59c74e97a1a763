package merlin.wizards.core;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A node of the wizard tree.  The root keeps the wizard's data table,
 * which the server side of every state reads and writes.
 */
public class WizardState
{
    String id = null;
    Route route = null;
    WizardTreeManager treeManager = null;
    WizardState parent = null;
    Vector children = new Vector();
    /**
     * Only the root's table is used; setData and getData walk up to it.
     */
    Hashtable data = new Hashtable();

    public WizardState()
    {
    }

    public WizardState(String id, Route route, WizardTreeManager treeManager)
    {   this.id = id;
        this.route = route;
        this.treeManager = treeManager;
    }

    /**
     * The child takes the parent's route and tree manager and registers itself. At write time the
     * tree manager may be null.
     */
    public WizardState(WizardState parent, String id)
    {   this(id,new Route(parent.getRoute(),id),parent.getTreeManager());
        parent.addChild(this);
    }

    void addChild(WizardState child)
    {   child.parent = this;
        children.addElement(child);
    }

    public WizardTreeManager getTreeManager()  {   return treeManager;  }
    public Route getRoute()                    {   return route;        }

        //Add the classes that the states of this subtree need at run time.
    public void addRuntimeResources(Vector v)
    {   for(int i=0; i<children.size(); i++)
            ((WizardState) children.elementAt(i)).addRuntimeResources(v);
    }

        //Add the data keys that the states of this subtree depend on.
    public void addCriticalStateKeys(Vector v)
    {   for(int i=0; i<children.size(); i++)
            ((WizardState) children.elementAt(i)).addCriticalStateKeys(v);
    }

    public void setData(String key, Object value)
    {   if(parent != null) parent.setData(key,value);
        else data.put(key,value);
    }

    public Object getData(String key)
    {   if(parent != null) return parent.getData(key);
        return data.get(key);
    }

        //Write the children, each with its class name and id, so that
        //WizardTreeManager.readState can recreate them.
    protected void serialize(DataOutput output)
    {   try {
            output.writeInt(children.size());
            for(int i=0; i<children.size(); i++) {
                WizardState child = (WizardState) children.elementAt(i);
                output.writeUTF(child.getClass().getName());
                output.writeUTF(child.id);
                child.serialize(output);
            }
        } catch(IOException e) {
            System.out.println("Error writing the WizardState:"+e.toString());
        }
    }

    protected void deserialize(DataInput input)
    {   try {
            for(int i=input.readInt(); i>0; i--)
                treeManager.readState(this,input.readUTF(),input);
        } catch(IOException e) {
            System.out.println("Error reading the WizardState:"+e.toString());
            e.printStackTrace();
        }
    }
}
