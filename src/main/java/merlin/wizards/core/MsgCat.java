package merlin.wizards.core;

import java.util.ResourceBundle;

/**
 * The message catalogs: each is a resource bundle of that name, keyed
 * by the message's index.
 */
public class MsgCat
{
    /**
     * Index 3 is looked up under key "3", in the default locale.
     */
    public static String getString(String catalog, int index)
    {   return ResourceBundle.getBundle(catalog).getString(String.valueOf(index));
    }
}
