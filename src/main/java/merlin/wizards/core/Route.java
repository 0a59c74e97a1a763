package merlin.wizards.core;

import java.io.Serializable;

/**
 * Names a state in the wizard tree by its path of ids.
 */
public class Route implements Serializable
{
    private String path;

    public Route(Route parent, String id)
    {   path = (parent == null) ? id : parent.path+"/"+id;
    }

    public boolean equals(Object o)
    {   return (o instanceof Route) && path.equals(((Route) o).path);
    }

    public int hashCode()
    {   return path.hashCode();
    }

    public String toString()
    {   return path;
    }
}
