package com.melraro.nms.server.licensing;

import com.melraro.nms.common.ObfuscatedString;
import com.melraro.nms.common.licensing.Licenses;
import com.melraro.nms.server.ServerManager;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.DefaultCipherParam;
import de.schlichtherle.license.DefaultKeyStoreParam;
import de.schlichtherle.license.DefaultLicenseParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseContentException;
import de.schlichtherle.license.LicenseManager;
import de.schlichtherle.license.LicenseParam;

import java.io.File;
import java.util.Map;
import java.util.prefs.Preferences;

/**
 * Utilizes the license management library to validate the installation's license, and if a new license has been
 * uploaded, install the license after validating its integrity.
 */
public class LicenseValidator {

    private static final ObfuscatedString KEY_STORE_PATH =
        new ObfuscatedString(
                            new long[] { -172881689739248284L,
                                    7267174128414256985L,
                                    5485020241964711816L,
                                    2332886141919279303L,
                                    -1956735575914563973L,
                                    6557325039921817274L });

    /**
     * Message used when this installation has no install id, so no license can be matched to it.
     */
    private static final ObfuscatedString INSTALL_ID_NOT_FOUND_EXCEPTION =
        new ObfuscatedString(
                            new long[] {
                                    5595335143895182726L,
                                    3820676614955608112L,
                                    -2623981550146886978L,
                                    6756966470798887119L });

    /**
     * Message used when the install id recorded in the license differs from this installation's
     * id.
     */
    private static final ObfuscatedString INVALID_INSTALL_ID_EXCEPTION =
        new ObfuscatedString(
                            new long[] { -1457935758495728617L,
                                    -3103152831870355483L,
                                    -9132330605860775162L,
                                    -6138129989975470087L });

    /**
     * Triggers the validation of the license on the file system. The license must be previously installed. Any errors
     * during the validation will cause an exception.
     * 
     * @return license details that have been loaded
     * @throws RuntimeException
     *             if any problems occur during the validation, or if the license cannot be found.
     */
    public static Map<String, Object> validate() throws RuntimeException {
        // Stays null until verify() succeeds; any failure before that is thrown rather than
        // returned.
        Map<?, ?> extra = null;
        String installId = Licenses.getInstallId();
        try {
            // An empty install id is rejected before the license store is touched, because an
            // empty id could never match a license.
            if (installId.isEmpty()) {
                throw new IllegalArgumentException(INSTALL_ID_NOT_FOUND_EXCEPTION.toString());
            }

            LicenseManager licenseManager = getLicenseManager();
            // verify() checks the license already stored in preferences; the install id sits in
            // the license's extra data, which is assumed to be a Map.
            extra = (Map<?, ?>) licenseManager.verify().getExtra();
            // validate install id
            validateInstallId(installId, extra);
        } catch (Exception e) {
            // Every failure, checked or not, reaches the caller as an unchecked RuntimeException
            // wrapping the cause.
            throw new RuntimeException(e);
        }
        // Unchecked cast: the keys of the extra map are taken to be strings.
        return (Map<String, Object>) extra;
    }

    /**
     * Triggers the validation and installation of the license given in the form of a file. Any errors during the
     * validation will cause an exception. Once the license has been processed, the uploaded file is deleted.
     * 
     * @param filename
     *            the path to the license file
     * @throws RuntimeException
     *             if any problems occur during the validation / installation
     */
    public static void install(String filename) {
        // The uploaded file is deleted in the finally block whether installation succeeds or
        // fails.
        File file = new File(filename);
        String installId = Licenses.getInstallId();
        try {
            if (installId.isEmpty()) {
                throw new IllegalArgumentException(INSTALL_ID_NOT_FOUND_EXCEPTION.toString());
            }

            LicenseManager licenseManager = getLicenseManager();
            // install() stores the license before the install id is checked, so a license issued
            // for another installation is briefly installed.
            Map<?, ?> extra = (Map<?, ?>) licenseManager.install(file).getExtra();
            try {
                // validate install id
                validateInstallId(installId, extra);
            } catch (Exception e) {
                // uninstall as soon as possible
                licenseManager.uninstall();
                // The uninstall runs first, so no mismatched license remains stored when the error
                // is rethrown and wrapped below.
                throw e;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // ensure we delete the uploaded license file
            file.delete();
        }
    }

    /**
     * Retrieves an instance of a LicenseManager configured with our license settings.
     * 
     * @see de.schlichtherle.license.LicenseManager
     * 
     * @return an instance of a LicenseManager
     */
    private static LicenseManager getLicenseManager() {
        // The key store is read with the shared alias and password from Licenses; the null
        // argument leaves the key store with no private key password.
        KeyStoreParam keyStoreParam =
            new DefaultKeyStoreParam(LicenseValidator.class, KEY_STORE_PATH.toString(),
                                     Licenses.KEY_ALIAS.toString(), Licenses.CIPHER_PASSWORD.toString(),
                                     null);
        CipherParam cipherParam = new DefaultCipherParam(Licenses.CIPHER_PASSWORD.toString());
        // The license is stored in the user preferences node of ServerManager's package, so
        // validate() and install() share the same stored license.
        LicenseParam licenseParam =
            new DefaultLicenseParam(Licenses.KEY_ALIAS.toString(),
                                    Preferences.userNodeForPackage(ServerManager.class), keyStoreParam,
                                    cipherParam);

        return new LicenseManager(licenseParam);
    }

    /**
     * Validates the InstallID against the license extras that have been loaded.
     * 
     * @param installId
     *            the application installation id
     * @param extra
     *            the extras on the license
     * @throws LicenseContentException
     *             declared by the license validation contract
     */
    private static void validateInstallId(String installId, Map<?, ?> extra) throws LicenseContentException {
        // equals is called on installId, so a missing entry (null) fails the check instead of
        // throwing NullPointerException.
        if (!installId.equals(extra.get(Licenses.LICENSE_INSTALL_ID))) {
            throw new IllegalArgumentException(INVALID_INSTALL_ID_EXCEPTION.toString());
        }
    }

    /**
     * Only static helpers; not meant to be instantiated.
     */
    private LicenseValidator() {
    }
}
