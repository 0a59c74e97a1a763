package merlin.wizards.core;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInput;
import java.io.IOException;
import java.util.Vector;

/**
 * Holds the wizard tree: it recreates its states through the archive's
 * class loader, runs the server side methods of its states, and shows
 * the wizard's panels one after another in an AWT window.
 */
public class WizardTreeManager
{
    private ClassLoader loader;
    private WizardState root = null;
    private Vector panels = new Vector();
    private int current = 0;
    private Frame frame = null;
    private Component display = null;

    public WizardTreeManager(ClassLoader loader)
    {   this.loader = loader;
    }

        //Read the id of a state and create the state under its class
        //name, through the loader; a state without parent is the root.
    public WizardState readState(WizardState parent, String className, DataInput input)
        throws IOException
    {   String id = input.readUTF();
        WizardState state;
        try {
            Class c = loader.loadClass(className);
            // The class must have a public constructor taking String, Route and WizardTreeManager.
            state = (WizardState) c.getConstructor(new Class[] {String.class,
                Route.class,WizardTreeManager.class}).newInstance(new Object[] {id,
                new Route(parent == null ? null : parent.route,id),this});
        } catch(Exception ex) {
            throw new IOException("Cannot create the state "+className+": "+ex);
        }
        if(parent == null) root = state;
        else parent.addChild(state);
        state.deserialize(input);
        return state;
    }

        //Run a method on the state that the route names.  Parameter types
        //are written as class literals, such as "java.lang.String.class".
    public Object callServerObjectMethod(Route route, String method,
                                         String[] parameterTypes, Object[] args)
    {   Vector states = new Vector();
        // The whole tree is searched on every call; the first state in tree order with an equal
        // route is used.
        addStates(root,states);
        for(int i=0; i<states.size(); i++) {
            WizardState state = (WizardState) states.elementAt(i);
            if(!state.route.equals(route)) continue;
            try {
                Class[] types = new Class[parameterTypes.length];
                for(int j=0; j<types.length; j++) {
                    String type = parameterTypes[j];
                    // "java.lang.String.class" becomes "java.lang.String". Primitive names such as
                    // "int" fail Class.forName and give null.
                    if(type.endsWith(".class"))
                        type = type.substring(0,type.length()-".class".length());
                    types[j] = Class.forName(type);
                }
                // A failure returns null, just like a method that returns null.
                return state.getClass().getMethod(method,types).invoke(state,args);
            } catch(Exception ex) {
                System.out.println("Cannot call "+method+" on "+route+": "+ex);
                return null;
            }
        }
        System.out.println("No state for the route "+route);
        return null;
    }

    private void addStates(WizardState state, Vector v)
    {   v.addElement(state);
        for(int i=0; i<state.children.size(); i++)
            addStates((WizardState) state.children.elementAt(i),v);
    }

        //Show a modal dialog with the message and a button for each label;
        //return the label of the button pressed.
    public String displayQuery(WizardComponent panel, String message,
                               String[] buttons, String defaultButton)
    {   final Dialog dialog = new Dialog(frame,String.valueOf(panel.title),true);
        // An array lets the listener set the answer; without a button press the default is
        // returned.
        final String[] answer = {defaultButton};
        Panel buttonPanel = new Panel();
        for(int i=0; i<buttons.length; i++) {
            final Button button = new Button(buttons[i]);
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {   answer[0] = button.getLabel();
                    dialog.dispose();
                }
            });
            buttonPanel.add(button);
        }
        dialog.add(new Label(message),BorderLayout.CENTER);
        dialog.add(buttonPanel,BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(frame);
        dialog.setVisible(true);
        return answer[0];
    }

        //Show the wizard's panels, passing over those to skip, and return
        //when the last one is done.
    public synchronized void display(WizardState root)
    {   this.root = root;
        Vector states = new Vector();
        addStates(root,states);
        for(int i=0; i<states.size(); i++)
            if(states.elementAt(i) instanceof WizardComponent)
                panels.addElement(states.elementAt(i));
        frame = new Frame();
        Button next = new Button("Next");
        next.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {   if(((WizardComponent) panels.elementAt(current)).isDisplayComplete())
                    showPanel(current+1);
            }
        });
        frame.add(next,BorderLayout.SOUTH);
        showPanel(0);
        // wait releases the monitor so showPanel can run from the event thread. With no panels,
        // showPanel(0) ends the loop at once.
        while(current < panels.size()) {
            try {
                wait();
            } catch(InterruptedException e) {
            }
        }
    }

    private synchronized void showPanel(int index)
    {   while(index < panels.size() && ((WizardComponent) panels.elementAt(index)).skip())
            index++;
        current = index;
        if(index >= panels.size()) {
            frame.dispose();
            notifyAll();
            return;
        }
        WizardComponent panel = (WizardComponent) panels.elementAt(index);
        // The previous panel's component is removed so that only one fills the centre.
        if(display != null) frame.remove(display);
        display = panel.getDisplay();
        frame.add(display,BorderLayout.CENTER);
        frame.setTitle(String.valueOf(panel.title));
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }
}
