package com.telteren.clm;

import com.telteren.licensemanager.util.LicenseManagerConstants;

import java.io.StringReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;

import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Client side of the license management: activates the product on the license server and
 * holds the license the server grants. No license is held until the server answers that the
 * usage is valid.
 */
public class ClientLicenseManager
{
	/**
	 * Milliseconds. It is used as both the connect timeout and the read timeout of the license
	 * request, so a silent server is given up on after 30 seconds at each stage.
	 */
	private static final int TIMEOUT = 30000;

	private final String productUUID;
	private final String versionNumber;
	private final URL serverURL;

	private String registrationCode = null;
	private String activationCode = null;
	private boolean trial = false;
	/**
	 * Stays null until an activation succeeds; getEnabledFeatures tests it to tell whether a
	 * license is held.
	 */
	private Vector enabledFeatures = null;

	/**
	 * Construct a license manager for one product version.
	 *
	 * @param productUUID the product's UUID
	 * @param versionNumber the product's version, e.g. "3.0.5"
	 * @param serverURL the license server's HTTPS URL
	 */
	public ClientLicenseManager(String productUUID, String versionNumber, URL serverURL)
	{
		this.productUUID = productUUID;
		this.versionNumber = versionNumber;
		this.serverURL = serverURL;
	}

	/**
	 * @return the registration code of the license held, or null
	 */
	public String getRegistrationCode()
	{
		return registrationCode;
	}

	/**
	 * @return the activation code of the license held, or null while no license is held
	 */
	public String getActivationCode()
	{
		return activationCode;
	}

	/**
	 * @return true if the license held is a trial license
	 */
	public boolean isTrial()
	{
		return trial;
	}

	/**
	 * Asks the license server to activate the product and keeps the license it grants.
	 *
	 * @param regCode the registration code
	 * @param actCode the purchase code, or LicenseManagerConstants.TRIAL_ACTIVATION_CODE
	 * @throws Exception with the server's failure message when it refuses, or when the server
	 * cannot be reached
	 */
	public void activateProduct(String regCode, String actCode) throws Exception
	{
		// Resolving the local host can fail before the server is contacted. Its address and host
		// name are sent along with the codes.
		InetAddress localHost = InetAddress.getLocalHost();
		// transmit appends this query string to the server URL's path.
		String params = param(LicenseManagerConstants.KEY_PRODUCT_UUID, productUUID)
				+ "&" + param(LicenseManagerConstants.KEY_VERSION_NUMBER, versionNumber)
				+ "&" + param(LicenseManagerConstants.KEY_REGISTRATION_CODE, regCode)
				+ "&" + param(LicenseManagerConstants.KEY_ACTIVATION_CODE, actCode)
				+ "&" + param(LicenseManagerConstants.KEY_INTERNAL_IP, localHost.getHostAddress())
				+ "&" + param(LicenseManagerConstants.KEY_MACHINEID, localHost.getHostName());

		// The factory is static in SFXURLConnection, so setting it here also sets the factory for
		// every later connection in the process.
		SFXURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
		SFXURLConnection conn = SFXURLConnection.openConnection(serverURL, TIMEOUT);
		String response;
		// disconnect runs even when the request fails, so the socket is closed before any
		// exception leaves this method.
		try {
			conn.connect();
			response = conn.transmit(params);
		}
		finally {
			conn.disconnect();
		}

		// transmit has already read the whole body, so the response is parsed only after the
		// socket is closed.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(response)));
		Element root = doc.getDocumentElement();
		// A missing usage-valid element reads as "" and counts as a refusal. The exception then
		// carries the failure message, or "" if the server sent none.
		if (!"true".equals(getText(root, LicenseManagerConstants.TAG_USAGE_VALID))) {
			throw new Exception(getText(root, LicenseManagerConstants.TAG_FAILURE_MSG));
		}

		// Only the first license certificate element is read. An accepted response must carry one,
		// because its children are read without a check.
		Element cert = (Element) root.getElementsByTagName(LicenseManagerConstants.TAG_LICENSE_CERT).item(0);
		Vector features = new Vector();
		NodeList featureNodes = cert.getElementsByTagName(LicenseManagerConstants.TAG_FEATURE);
		for (int i = 0; i < featureNodes.getLength(); i++) {
			features.add(featureNodes.item(i).getTextContent().trim());
		}
		// These fields are assigned only after the whole certificate has been read, so a refusal
		// or a parse failure leaves any license held before unchanged.
		registrationCode = getText(cert, LicenseManagerConstants.TAG_REGISTRATION_CODE);
		activationCode = getText(cert, LicenseManagerConstants.TAG_ACTIVATION_CODE);
		// Any text other than exactly "true", after trimming, means a purchased license.
		trial = "true".equals(getText(cert, LicenseManagerConstants.TAG_IS_TRIAL));
		enabledFeatures = features;
	}

	/**
	 * @return the features enabled by the license held
	 * @throws Exception if no license is held
	 */
	public Vector getEnabledFeatures() throws Exception
	{
		if (enabledFeatures == null) {
			throw new Exception("No license is held.");
		}
		return enabledFeatures;
	}

	private static String param(String name, String value) throws Exception
	{
		// UTF-8 URL encoding turns "ab+/==" into "ab%2B%2F%3D%3D", so such codes reach the server
		// intact.
		return name + "=" + URLEncoder.encode(value, "UTF-8");
	}

	/**
	 * @return the trimmed text of the first element named tag under parent, or "" if there is none
	 */
	private static String getText(Element parent, String tag)
	{
		NodeList nodes = parent.getElementsByTagName(tag);
		return (nodes.getLength() == 0) ? "" : nodes.item(0).getTextContent().trim();
	}
}
