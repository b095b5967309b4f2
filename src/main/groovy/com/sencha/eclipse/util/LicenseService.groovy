package com.sencha.eclipse.util

import groovy.time.TimeCategory
import java.text.ParseException
import org.apache.commons.codec.digest.DigestUtils
import org.apache.commons.lang.SystemUtils
import org.apache.commons.net.ntp.NTPUDPClient
import org.apache.commons.net.ntp.TimeInfo
import org.apache.http.client.utils.URIBuilder

@Singleton
public class LicenseService {
    /**
     * When set, this date is used as the license expiration instead of a license file.  Once this date is passed,
     * the license is no longer valid.
     */
    private static Date TIME_BOMB_DATE = null

    static {
        // Check for a time bomb setting for dates
        try {
            TIME_BOMB_DATE = Date.parse("yyyy-MM-dd", "{TIME_BOMB}")
        }
        catch (ParseException ex) { }
    }

    /**
     * True if the current license is valid; null until the license has been processed.
     */
    private Boolean _valid = null
    public boolean isValid() {
        if (_valid == null) {
            // Read the existing license file and determine the validity of the file.
            processLocalLicense()
        }

        return this._valid
    }

    /**
     * True if the current license is for trial only
     */
    public boolean isTrial() {
        return (_currentLicense && _currentLicense["Product"] != null && _currentLicense["Product"].contains(TRIAL_SUFFIX))
    }

    /**
     * Retrieve the name of the user associated with the license.
     */
    public String getLicenseUser() {
        return (_currentLicense ? _currentLicense["Username"] : null)
    }

    /**
     * Retrieve the expiration date of the current license.
     */
    public Date getExpDate() {
        if (!_currentLicense)
            return null
        else
            return Date.parse(DATE_FORMAT, _currentLicense["Expires"])
    }

    /**
     * Retrieve the total number of days left for a current license.
     * @param useInternetTime If set to true, the check for days expiration will be computed using an Internet
     *                        reference standard.
     */
    public int daysRemaining(boolean useInternetTime = false) {
        if (!_currentLicense)
            return 0
        else
            return TimeCategory.minus(getExpDate(), useInternetTime ? getTime() : new Date()).getDays()
    }

    /**
     * Determine if the current license has expired.
     * @param useInternetTime If set to true, the check for days expiration will be computed using an Internet
     *                        reference standard.
     */
    public boolean hasExpired(boolean useInternetTime = false) {
        if (!_currentLicense)
            return false
        else
            return getExpDate().before(useInternetTime ? getTime() : new Date())
    }

    /**
     * Query an Internet time server to fetch the actual time of day according to a standard
     * Internet reference time source for NTP.  Falls back to the local time on any error.
     */
    private Date getTime() {
        try {
            String TIME_SERVER = "time-a.nist.gov"
            NTPUDPClient timeClient = new NTPUDPClient()
            InetAddress inetAddress = InetAddress.getByName(TIME_SERVER)
            timeClient.setDefaultTimeout(1000)
            TimeInfo timeInfo = timeClient.getTime(inetAddress)
            long returnTime = timeInfo.getMessage().getTransmitTimeStamp().getTime() //server time
            return new Date(returnTime)
        }
        catch (Exception e) {
            return new Date()
        }
    }

    /**
     * Reads the local license file to verify its contents.
     */
    public void processLocalLicense() {
        // Check for a time bomb date used for development or release
        if (TIME_BOMB_DATE) {
            // Time bomb is active so forego the license check and only use the designated time bomb date as the expiration.
            _currentLicense = new HashMap<String, String>()
            _currentLicense["Expires"] = TIME_BOMB_DATE.format(DATE_FORMAT)
            _currentLicense["Product"] = "$PRODUCT_NAME 6.x License $TRIAL_SUFFIX" as String
            _currentLicense["Username"] = "Trial User"
            this.timeBombMode = true
            this._valid = !hasExpired()
        }
        else {
            // Check the license file
            _currentLicense = parseLicense(getLocalLicenseText())
            if (validateLicense() == false) {
                _currentLicense = null
                _valid = false
            }
            else {
                _valid = !hasExpired()
            }
        }
    }

    /**
     * Performs a remote query to retrieve the latest user license file based on the input parameters.
     * @param authCode optional activation code
     * @param testMode if true, the development license URL is used
     * @return true if no error occurred
     */
    public boolean downloadLicense(String userName, String password, String authCode = null, boolean testMode = false) {
        // See if test mode if enabled
        if (testMode) {
            licenseUrl = DEV_LICENSE_URL
        }

        // Reset the error
        _loginError = null

        // Hash the password
        String encryptedPwd = CryptoUtil.md5Sum(password.toCharArray())

        // Build the license request URL
        URIBuilder builder = new URIBuilder(licenseUrl)
        builder.addParameter("u", userName)
        builder.addParameter("p", encryptedPwd)
        builder.addParameter("print", getMacAddrHashes().join("|"))
        builder.addParameter("product", PRODUCT_CODE)
        builder.addParameter("version", VERSION_NUM)
        builder.addParameter("format", "json")
        if (authCode) {
            builder.addParameter("authCode", authCode.trim())
        }
        URL url = builder.build().toURL()

        // Make the connection
        HttpURLConnection connection = (HttpURLConnection)url.openConnection()

        // Make sure it doesn't wait forever
        connection.connectTimeout = 5000
        connection.readTimeout = 10000
        connection.requestMethod = "GET"

        // Make the request
        int responseCode = 0
        try {
            connection.connect()
            responseCode = connection.responseCode
        }
        catch (UnknownHostException unknownEx) {
            _loginError = "An error occurred attempting to connect: Unknown Host www.vendor.example"
            return false
        }
        catch (IOException ex) {
            _loginError = "An error occurred attempting to connect: ${ex.message}"
            return false
        }

        // Check for an OK response
        if (responseCode in 200..200) {
            // Read the result
            String licenseResponse = connection.inputStream.text

            // Parse and save the license
            _currentLicense = parseLicense(licenseResponse)
            saveLicense(licenseResponse)

            // Verify the license
            if (!validateLicense()) {
                _loginError = "There was a problem downloading a valid license.  Please contact Vendor Support. (${_validationError})"
                _currentLicense = null
            }
        }
        else if (responseCode in 403..403) {
            _loginError = "Invalid Vendor Forum ID or password"
        }
        else if (responseCode in 500..500 && authCode) {
            _loginError = "Activation code is invalid"
        }
        else {
            // Open the error stream
            String errorResponse = connection.errorStream?.text

            // Set the message
            _loginError = (errorResponse ? "An error occurred attempting to connect: ${errorResponse} (${responseCode})" :
                                           "An error occurred attempting to connect")
        }

        // Allow our caller to know if we succeeded.
        return (_loginError ? false : true)
    }

    /**
     * In the event of a login error, this value will be set depending on the type of error.
     */
    private String _loginError = null
    public String getLoginError() { return _loginError }

    /**
     * Takes the JSON response containing the license and parses it into a collection of key/value pairs.
     */
    private static Map parseLicense(String licenseJson) {
        // Check for a null license
        if (!licenseJson)
            return null

        // Parse the JSON object
        def jsonObj = JsonUtil.parseJson(licenseJson)

        // Focus on just the license contents
        return (jsonObj ? jsonObj["License"] as Map : null)
    }

    public static final String PROD_LICENSE_URL = "https://www.vendor.example/api/license/index.php"
    public static final String DEV_LICENSE_URL = "https://forum-test.vendor.example/api/license/index.php"
    private static String licenseUrl = PROD_LICENSE_URL

    private static final String PRODUCT_NAME = "Eclipse Plugin" // the license's product name must start with this
    private static final String PRODUCT_CODE = "eclipse" // product code sent with the license request
    private static final String TRIAL_SUFFIX = "Trial"
    private static final String VERSION_NUM = "6"

    private Map<String, String> _currentLicense = null
    private String _validationError = null

    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss"

    /**
     * Checks the current license's product name, MAC addrs and signature, recording the failed check in _validationError.
     */
    private boolean validateLicense() {
        Boolean valid = false

        if (_currentLicense) {
            // First verify the product name
            valid = _currentLicense["Product"]?.startsWith(PRODUCT_NAME)
            _validationError = (valid ? "" : "Invalid Product")
            if (valid) {
                // Next verify the MAC addr
                String[] licenseAddrs = _currentLicense["Print"]?.split("\\|")
                valid = licenseAddrs && getMacAddrHashes()?.intersect(licenseAddrs.toList())
                _validationError = (valid ? "" : "MAC Addrs")
            }

            // OK, now verify the signature
            if (valid) {
                valid = verifyLicenseSignature(_currentLicense)
                _validationError = (valid ? "" : "Signature")
            }
        }

        return valid
    }

    /**
     * Given a license map, check if the signature is correct within the map for the license key/value pairs.
     */
    private static boolean verifyLicenseSignature(Map<String, String> licenseMap){
        // Check arguments
        if (!licenseMap)
            return false

        // Loop through each key/value pair
        String data = ""
        List keys = licenseMap.keySet().toList().sort()

        // Remove the signature field
        keys.remove("Signature")

        keys.each { data += licenseMap[it] }
        return CryptoUtil.verifyBase64Signature(data, CryptoUtil.getLicensePublicKey(), licenseMap["Signature"])

    }

    /**
     * Determines the machine MAC addr hashes
     */
    private Collection<String> getMacAddrHashes() {
        return macAddrs.findResults { DigestUtils.shaHex(it) }
    }

    /**
     * Retrieves the current MAC addrs from the local machine
     */
    private Collection<String> getMacAddrs() {
        // Query the network interfaces
        Collection addrs = NetworkInterface.networkInterfaces*.hardwareAddress*.collect { String.format('%02x', it) }*.join(":").findResults { mac ->
            return (mac ? "$mac".toUpperCase() : null)
        }

        // In addition, compute this manually on Mac/Linux from the ifconfig output.
        if (!SystemUtils.IS_OS_WINDOWS) {
            String regExp = ".*ether\\s*([^\\n\\r]*)"
            if (!SystemUtils.IS_OS_MAC_OSX) {
                regExp = ".*HWaddr\\s*([^\\n\\r]*)"
            }

            try {
                // Get the current mac address on a Mac/Linux environment
                Process p = Runtime.getRuntime().exec("ifconfig")
                String output = p.inputStream.readLines().join("\n")
                List moreAddrs = output.findAll(regExp) { ether, addr -> "$addr".toUpperCase().trim() }
                addrs.addAll(moreAddrs)
            }
            catch (Exception e) { }
        }

        return addrs
    }

    /**
     * Returns the local file path where the license should be stored for this application.
     */
    private static final String LICENSE_FILENAME = "user.license"
    public String getLicenseFilePath() {
        return "${FileSystemUtil.getResourcesDir()}${File.separator}${LICENSE_FILENAME}"
    }
    private void saveLicense(String licenseData) {
        if (!licenseData)
            return

        // Determine the license file path
        File licenseFile = new File(getLicenseFilePath())

        // Check if the parent directory exists
        if (!licenseFile.parentFile.exists())
            licenseFile.parentFile.mkdirs()

        // Check if the file exists
        if (!licenseFile.exists())
            licenseFile.createNewFile()

        // Now write the file
        licenseFile.write(licenseData)
    }

    /**
     * Attempts to read the local license file from the application licenses directory
     */
    private String getLocalLicenseText() {
        File license = new File(getLicenseFilePath())
        if (license.exists()) {
            try {
                return license.text
            }
            catch (IOException ex) { }
        }

        return null
    }

    /**
     * True when a time bomb date is used instead of a license file.
     */
    boolean timeBombMode = false

}
