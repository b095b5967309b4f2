/*
 * Before each test, user.home moves to a temporary folder and licenseUrl points at a local
 * HttpServer whose one handler records the last query in asked and answers with the status and
 * body the test has set. After each test, both are put back and the shared singleton's cached
 * licence and validity are cleared.
 */
package com.sencha.eclipse.util

import com.sun.net.httpserver.HttpServer

import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** LicenseService against a licence server of the test's own on this machine; the check itself stays as it is. */
class LicenseServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    private LicenseService lic = LicenseService.instance
    private HttpServer server
    private Map<String, String> asked
    private int status
    private String body = ''
    private String home

    @Before
    void startServer() {
        home = System.getProperty('user.home')
        System.setProperty('user.home', tmp.root.path)
        // Port 0 lets the system pick a free port, which is read back when the URL is set below.
        server = HttpServer.create(new InetSocketAddress('localhost', 0), 0)
        server.createContext('/') { exchange ->
            asked = exchange.requestURI.rawQuery.split('&').collectEntries { it.split('=', 2).collect { URLDecoder.decode(it, 'UTF-8') } }
            byte[] bytes = body.bytes
            // An empty body is sent with length -1, which HttpServer takes as no body; 0 would
            // mean a chunked one.
            exchange.sendResponseHeaders(status, bytes.length ?: -1)
            exchange.responseBody.withStream { it.write(bytes) }
        }
        server.start()
        LicenseService.licenseUrl = "http://localhost:${server.address.port}/api/license/index.php"
    }

    @After
    void stopServer() {
        server.stop(0)
        LicenseService.licenseUrl = LicenseService.PROD_LICENSE_URL
        System.setProperty('user.home', home)
        lic._currentLicense = null
        lic._valid = null
    }

    @Test
    void theRequestCarriesTheHashedCredentialsAndEachRefusalItsOwnError() {
        status = 403
        // A 403 reads as bad credentials; the query carries the hashed password, product, version
        // and format, no authCode when none is given, and the machine hashes joined by '|'.
        assert !lic.downloadLicense('someone', 'secret')
        assert lic.loginError == 'Invalid Vendor Forum ID or password'
        assert asked.u == 'someone' && asked.p == '5ebe2294ecd0e0f08eab7690d2a6ee69'
        assert [asked.product, asked.version, asked.format] == ['eclipse', '6', 'json'] && !asked.authCode
        assert asked.print == lic.macAddrHashes.join('|')

        status = 500
        // The activation code is trimmed before it is sent, and a 500 with an empty body reads as
        // a bad code.
        assert !lic.downloadLicense('someone', 'secret', ' ABC-123 ')
        assert lic.loginError == 'Activation code is invalid' && asked.authCode == 'ABC-123'

        // With a body, the 500 is reported as a connection error quoting the body and the status.
        body = 'down for maintenance'
        assert !lic.downloadLicense('someone', 'secret')
        assert lic.loginError == 'An error occurred attempting to connect: down for maintenance (500)'

        server.stop(0)
        assert !lic.downloadLicense('someone', 'secret')
        assert lic.loginError.startsWith('An error occurred attempting to connect: ')
    }

    @Test
    void aDownloadedLicenceForAnotherProductOrMachineIsSavedButRejected() {
        status = 200
        String expires = (new Date() + 30).format("yyyy-MM-dd'T'HH:mm:ss")
        body = """{"License": {"Product": "Other Tool 6.x License", "Print": "${lic.macAddrHashes.join('|')}", "Expires": "$expires"}}"""
        assert !lic.downloadLicense('someone', 'secret')
        assert lic.loginError.endsWith('(Invalid Product)')
        // The response is written to the licence file before it is checked, so a refused licence
        // stays on disk.
        assert new File(lic.licenseFilePath).text == body

        body = """{"License": {"Product": "Eclipse Plugin 6.x License", "Print": "another-machine", "Expires": "$expires"}}"""
        assert !lic.downloadLicense('someone', 'secret')
        assert lic.loginError.endsWith('(MAC Addrs)')

        body = """{"License": {"Product": "Eclipse Plugin 6.x License", "Print": "${lic.macAddrHashes.join('|')}", "Expires": "$expires", "Signature": "AAAA"}}"""
        assert !lic.downloadLicense('someone', 'secret')
        assert lic.loginError.endsWith('(Signature)')

        // Reloading the last saved licence leaves the service invalid and without a user.
        lic.processLocalLicense()
        assert !lic.valid && lic.licenseUser == null
    }

    @Test
    void expiryAndDaysRemainingFollowTheExpiresDate() {
        // With no licence loaded, nothing has expired, no days remain and it is not a trial.
        assert lic.daysRemaining() == 0 && !lic.hasExpired() && !lic.trial
        lic._currentLicense = [Product: 'Eclipse Plugin 6.x License Trial',
                               Expires: (new Date() + 3).format("yyyy-MM-dd'T'HH:mm:ss")]
        // An expiry three days ahead counts as 2 days remaining, and the Trial suffix on Product
        // is what makes it a trial.
        assert lic.trial && !lic.hasExpired() && lic.daysRemaining() == 2
        lic._currentLicense.Expires = (new Date() - 1).format("yyyy-MM-dd'T'HH:mm:ss")
        assert lic.hasExpired() && lic.daysRemaining() <= 0
    }
}
