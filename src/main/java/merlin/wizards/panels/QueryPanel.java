/*
 * A wizard panel that shows a question label above a text field and reads back what was typed. The
 * question and echo character are set while the tree is built. serialize writes them and
 * deserialize restores them in the same order. getDisplay builds the field that getAnswer reads.
 */
package merlin.wizards.panels;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import merlin.wizards.core.Msg;
import merlin.wizards.core.Route;
import merlin.wizards.core.WizardComponent;
import merlin.wizards.core.WizardState;
import merlin.wizards.core.WizardTreeManager;

/**
 * A panel that asks one question; the answer is typed into its text
 * field.
 */
public class QueryPanel extends WizardComponent
{
    private Msg question = null;
    /**
     * Zero leaves typed characters visible; any other value masks each one with that character.
     */
    private char echoChar = 0;
    private TextField answerField = null;

    public QueryPanel()
    {
    }

    /**
     * The constructor that WizardTreeManager.readState finds by reflection when it rebuilds the
     * panel.
     */
    public QueryPanel(String id, Route route, WizardTreeManager treeManager)
    {   super(id,route,treeManager);
    }

    public QueryPanel(WizardState parent, String id)
    {   super(parent,id);
    }

    public void setQuestion(Msg m)   {   question = m;   }
    public void setEchoChar(char c)  {   echoChar = c;   }

        //The text typed so far, or null before the panel is shown.
    public String getAnswer()
    {   if(answerField == null) return null;
        return answerField.getText();
    }

    /**
     * A new field is made on each call, so getAnswer reads only the field from the latest display.
     */
    public Component getDisplay()
    {   Panel panel = new Panel(new BorderLayout());
        answerField = new TextField(20);
        if(echoChar != 0) answerField.setEchoChar(echoChar);
        // With no question set, the label reads "null"; otherwise its text comes from the message
        // catalog.
        panel.add(new Label(String.valueOf(question)),BorderLayout.NORTH);
        panel.add(answerField,BorderLayout.CENTER);
        return panel;
    }

    protected void serialize(DataOutput output)
    {   super.serialize(output);
        try {
            Msg.write(output,question);
            output.writeChar(echoChar);
        } catch(IOException e) {
            System.out.println("Error writing the QueryPanel:"+e.toString());
        }
    }

    /**
     * Fields are read in the order serialize writes them, after the superclass has read its
     * children and title.
     */
    protected void deserialize(DataInput input)
    {   super.deserialize(input);
        try {
            question = Msg.read(input);
            echoChar = input.readChar();
        } catch(IOException e) {
            System.out.println("Error reading the QueryPanel:"+e.toString());
        }
    }
}
