package merlin.wizards.core;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The wizard as a remote client sees it: ArchiveReader.bind offers it
 * under the wizard's id.
 */
public interface WizardServer extends Remote
{
    /**
     * Arguments and results cross RMI, so they must be Serializable or remote; Route is
     * Serializable.
     */
    public Object callServerObjectMethod(Route route, String method,
                                         String[] parameterTypes, Object[] args)
        throws RemoteException;
}
