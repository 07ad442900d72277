package com.melraro.nms.server.licensing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.melraro.nms.server.ConfigServiceRemote;
import com.melraro.nms.server.TestServer;

import java.io.File;
import java.nio.file.Files;

import javax.ejb.EJBException;

import org.junit.Test;

/**
 * There is no licence on this machine and none is made: validating, installing a file that is not
 * a licence, and the licence details a client asks for are all refused.
 */
public class LicenseValidatorTest {

    @Test
    public void validateAndInstallAndLicenceDetailsRefuse() throws Exception {
        try {
            // With no licence, validate must throw.
            LicenseValidator.validate();
            fail("validated without a licence");
        } catch (RuntimeException e) {
            // refused
        }
        // No deleteOnExit: install is expected to delete the file even when it refuses it.
        File file = File.createTempFile("licence", ".lic");
        Files.write(file.toPath(), "not a licence".getBytes("UTF-8"));
        try {
            LicenseValidator.install(file.getPath());
            fail("installed a file that is not a licence");
        } catch (RuntimeException e) {
            // refused, and the uploaded file is deleted
            assertFalse(file.exists());
        }

        // Boot alone must be enough for the licence checks below to refuse.
        TestServer.boot();
        ConfigServiceRemote config = TestServer.remote("ConfigServiceBean");
        try {
            config.getLicenseDetails();
            fail("licence details without a licence");
        } catch (EJBException e) {
            // refused
        }
        try {
            config.getInterfacesCount();
            fail("interface count without a licence");
        } catch (EJBException e) {
            // refused
        }
    }
}
