/*
 * Drives the activation dialog against a local HTTPS license server stub that is started once for
 * the class and stopped after it. Each activation test sets the dialog's two code fields, clicks
 * its Activate button and reads back the message text area. The last two tests check that a
 * connection opens for a URL without a port and that the asynch helper runs a method without
 * rethrowing its failure.
 */
package com.telteren.clm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.sun.net.httpserver.HttpsServer;
import com.telteren.licensemanager.util.Messages;
import com.telteren.stubs.LicenseServerStub;

import java.awt.Component;
import java.awt.Container;
import java.net.URL;

import javax.net.ssl.SSLSocketFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextArea;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ActivationScreenTest
{
	private static HttpsServer server;
	private ActivationScreen screen;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port; openScreen reads the chosen one back from the
		// server address.
		server = LicenseServerStub.start(0);
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop(0);
	}

	@Before
	public void openScreen() throws Exception
	{
		URL url = new URL("https://localhost:" + server.getAddress().getPort() + "/activate");
		// A new dialog and license manager for each test, so field values and radio choices do not
		// carry over.
		screen = new ActivationScreen(new ClientLicenseManager("product-uuid", "3.0.5", url), new JFrame());
	}

	private String activate(String regCode, String purchaseCode)
	{
		screen.txtRegistrationCode.setText(regCode);
		screen.txtPurchaseCode.setText(purchaseCode);
		((JButton) find(screen.getContentPane(), JButton.class, "Activate")).doClick();
		// Takes the first JTextArea found, so the dialog's message area must be the first one in
		// component order.
		return ((JTextArea) find(screen.getContentPane(), JTextArea.class, null)).getText();
	}

	private static Component find(Container parent, Class type, String text)
	{
		for (Component c : parent.getComponents()) {
			// The JButton cast runs only when text is given, so text must be null for any other
			// type.
			if (type.isInstance(c) && (text == null || text.equals(((JButton) c).getText()))) {
				return c;
			}
			if (c instanceof Container) {
				// Depth-first: a match inside an earlier child container wins over a later
				// sibling.
				Component found = find((Container) c, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test(timeout = 60000)
	public void purchasedEditionShowsTheServersRefusal()
	{
		// The expected text echoes the codes as typed, so '+', '/' and '=' must survive the
		// request encoding unchanged.
		assertEquals("Activation refused: registration code REG123 with activation code ab+/== is not valid.",
				activate("REG123", "ab+/=="));
	}

	@Test(timeout = 60000)
	public void freeTrialSendsTheTrialCode()
	{
		// With the free edition chosen, the typed purchase code is replaced by FREETRIAL, as the
		// expected message shows.
		screen.rdoFree.doClick();
		assertEquals("Activation refused: registration code REG123 with activation code FREETRIAL is not valid.",
				activate("REG123", "ignored"));
	}

	@Test(timeout = 60000)
	public void invalidInputIsPromptedAndNotSent()
	{
		// An empty registration code and a purchase code containing '-' both get the dialog's own
		// bundle messages instead of a server reply.
		assertEquals(Messages.getString("REGISTRATION_CODE_PROMPT"), activate("", "PUR456"));
		assertEquals(Messages.getString("INVALID_PURCHASE_CODE"), activate("REG123", "PUR-456"));
	}

	@Test
	public void aUrlWithoutAPortOpensOnTheDefaultPort() throws Exception
	{
		SFXURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
		// Only that a connection object comes back is checked, with a 1000 ms timeout.
		assertNotNull(SFXURLConnection.openConnection(new URL("https://localhost/activate"), 1000));
	}

	@Test
	public void asynchHelperRunsTheMethodAndSwallowsItsException() throws Exception
	{
		StringBuffer target = new StringBuffer();
		new AsynchHelper(StringBuffer.class.getMethod("append", String.class), target, new Object[] {"ran"}).run();
		assertEquals("ran", target.toString());
		// charAt(99) on the 3-character buffer throws inside the invoked method; the test passes
		// as long as run() does not rethrow it.
		new AsynchHelper(StringBuffer.class.getMethod("charAt", int.class), target, new Object[] {99}).run();
	}
}
