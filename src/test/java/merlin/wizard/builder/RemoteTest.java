/*
 * Starts a wizard with the wizard.remote.server property set to a port, and checks that the wizard
 * serves remote calls instead of opening a window. The client finds it in the RMI registry at that
 * port under the archive's id "TestWizard" and round-trips a password through the panel's data. A
 * port that is not a number is refused with a printed error. tearDown clears the property.
 */
package merlin.wizard.builder;

import java.awt.Frame;
import java.awt.TextField;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import merlin.wizards.core.Route;
import merlin.wizards.core.WizardServer;
import org.junit.After;
import org.junit.Test;

import static merlin.wizard.builder.LaunchTest.launch;
import static merlin.wizard.builder.LaunchTest.output;
import static merlin.wizards.core.Windows.*;
import static org.junit.Assert.*;

public class RemoteTest {

    @After
    public void tearDown() {
        System.clearProperty("wizard.remote.server");
    }

    @Test
    public void clientCallsTheBoundWizard() throws Exception {
        int port;
        // Port 0 asks the system for a free port, and the socket is closed again so the wizard can
        // use that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("wizard.remote.server", String.valueOf(port));
        launch(new ArchiveClassLoader(), write(passwordWizard()));

        Registry registry = LocateRegistry.getRegistry("localhost", port);
        // The array lets the lambda below hand back the stub.
        WizardServer[] wizard = new WizardServer[1];
        // The lookup throws until the wizard has bound itself, so it is retried until it succeeds
        // or waitFor times out.
        waitFor("the wizard to be bound", () -> {
            try {
                wizard[0] = (WizardServer) registry.lookup("TestWizard");
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        // The route wizard/password reaches the PasswordPanel named "password" under the root.
        Route panel = new Route(new Route(null, "wizard"), "password");
        wizard[0].callServerObjectMethod(panel, "setData",
            new String[] {"java.lang.String.class", "java.lang.Object.class"}, new Object[] {"wizard.password", "secret"});
        assertEquals("secret", wizard[0].callServerObjectMethod(panel, "getData",
            new String[] {"java.lang.String.class"}, new Object[] {"wizard.password"}));
        // While it is served remotely, the wizard shows no window.
        assertNull(find(Frame.class, TextField.class, null));
    }

    @Test
    public void portThatIsNoNumberIsRefused() throws Exception {
        System.setProperty("wizard.remote.server", "no-port");
        String archive = write(passwordWizard());
        String printed = output(() -> {
            Thread wizard = launch(new ArchiveClassLoader(), archive);
            try {
                wizard.join(10000);
            } catch (InterruptedException e) {
            }
            // Binding would have kept it serving.
            assertFalse(wizard.isAlive());
        });
        // The error is printed, and the wizard thread ends without opening a window.
        assertTrue(printed, printed.contains("ERROR: Error: no-port is not a valid port number"));
        assertNull(find(Frame.class, TextField.class, null));
    }
}
