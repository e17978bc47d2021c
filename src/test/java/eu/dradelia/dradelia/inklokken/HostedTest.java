package eu.dradelia.dradelia.inklokken;

import org.junit.After;
import org.junit.Before;

import java.io.File;

/** A test with the app started as the page uses it, on a phone with a back and a front camera. */
public abstract class HostedTest {
    protected Host host;

    @Before
    public void startApp() throws Exception {
        Device.addCameras(0);
        host = new Host(false);
    }

    @After
    public void closeApp() {
        host.close();
    }

    /** Puts the face engine's model file where startRecognition and registerFaces look for it. */
    protected void installModels() throws Exception {
        new File(host.main.get().getExternalFilesDir(null), "twentyfacenet.caffemodel.1").createNewFile();
    }
}
