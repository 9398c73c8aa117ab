/*
 * Opens an activated hyperlink in the desktop browser; other event types are ignored, and any
 * failure only prints a message naming the link.
 */
package com.telteren;

import java.awt.Desktop;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Opens an activated link in the desktop's browser.
 */
public class HyperlinkHandler implements HyperlinkListener
{
	public void hyperlinkUpdate(HyperlinkEvent e)
	{
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			try {
				Desktop.getDesktop().browse(e.getURL().toURI());
			} catch (Exception ex) {
				System.out.println(" unable to open link " + e.getDescription() + " ");
			}
		}
	}
}
