/*
 * Shows a modal activation dialog that collects a registration code and, for a purchased edition,
 * a purchase code, then asks the ClientLicenseManager to activate the product. Construction builds
 * a fixed-pixel layout once in getJContentPane and then fills the fields from the manager in
 * populate, so the text fields must exist before populate runs. The Activate button's
 * ActivateAction checks input through validateUI and reports problems in the banner through
 * setMessage. On success it calls activateProduct and getEnabledFeatures before disposing the
 * dialog. Closing the window and pressing Cancel both go through CancelAction, which disposes only
 * after a Yes answer, while the two radio buttons show or hide the purchase-code row via
 * actionPerformed.
 */
package com.telteren.clm;

import com.telteren.HyperlinkHandler;
import com.telteren.RSACrypto.Base64Helper;
import com.telteren.licensemanager.util.Messages;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.RepaintManager;
import javax.swing.border.TitledBorder;

/**
 * Serves as its own WindowListener and as the ActionListener for both radio buttons; the nested
 * actions read its fields directly, including private ones such as cmdCancel, so changing those
 * fields affects them too.
 */
public class ActivationScreen extends JDialog 	
								implements 	ActionListener,
											WindowListener
{
	//
	// Member Vars
	//

	protected ClientLicenseManager clm;
	/**
	 * Base font for labels and buttons; the banner title uses a bold copy of it.
	 */
	protected Font defaultFont = new Font("Arial", Font.PLAIN, 12);

	protected JLabel lblSelectEdition = null;
	protected JLabel lblRegister = null;
	protected JLabel lblRegistrationCode = null;
	protected JTextField txtRegistrationCode = null;
	
	protected JLabel lblActivationCode = null;
	protected JLabel lblActivateTrial = null;
	protected JTextField txtPurchaseCode = null;

	/**
	 * Built once on first call to getJContentPane and reused afterwards.
	 */
	private JPanel jContentPane = null;

	private ActivateAction activateAction = null;
	private CancelAction cancelAction = null;

	/**
	 * Protected because ActivateAction reads it to decide whether to send the fixed free-trial
	 * code instead of the typed purchase code.
	 */
	protected JRadioButton rdoFree = null;
	private JRadioButton rdoPurchased = null;
	/**
	 * Groups the two radio buttons so selecting one clears the other.
	 */
	private ButtonGroup ivjFreeOrPurchased = null;
	private JButton cmdActivate = null;
	private JButton cmdCancel = null;
	private JTextArea messageArea = null;
	
	/**
	 * Shared cursors that ActivateAction swaps in and out around validation and the server call.
	 */
	protected final static Cursor DEFAULT_CURSOR = new Cursor(Cursor.DEFAULT_CURSOR);
	protected final static Cursor WAIT_CURSOR = new Cursor(Cursor.WAIT_CURSOR);

	private final static int SCREEN_WIDTH = 567;
	private final static int SCREEN_HEIGHT = 350;
	/**
	 * Height of the input panel and the budget the activation group box is cut from: with the box
	 * starting at y 97, it gets 220 - 97 = 123 pixels.
	 */
	private final static int SCREEN_HEIGHT_FOR_BOUNDING_PURPOSES = 220;
	private final static Color LIGHT_GRAY = new Color(0xEEEEEE);
	
	
	//
	// Construction
	//

	public ActivationScreen(ClientLicenseManager clm, JFrame jframe) 
	{
		// Passing the frame makes it the dialog's owner, so the dialog stays tied to that window.
		super(jframe);
		initialize(clm);
		// Set after the layout is built; once shown, setVisible blocks the caller until the dialog
		// is disposed by an action.
		setModal(true);
	}


	/**
	 * This method initializes this
	 * 
	 * @param myClm the client license manager
	 */
	private void initialize(ClientLicenseManager myClm)
	{
		// Registered so that windowClosing can route the close box to the cancel confirmation.
		addWindowListener(this);
		clm = myClm;
        // With the default close disabled, closing only happens through CancelAction or a
        // successful activation.
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		// Must run before populate, because populate writes into text fields that getJContentPane
		// creates.
		this.setContentPane(getJContentPane());
		this.setTitle(Messages.getString("ACTIVATION_SCREEN_TITLE"));
		this.setSize(SCREEN_WIDTH, SCREEN_HEIGHT);
		this.setFont(defaultFont);
		this.setResizable(false);
		populate();
		Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
	    // Centers the fixed-size dialog; on a 1920 by 1080 screen it lands at (1920-567)/2 = 676,
	    // (1080-350)/2 = 365.
	    this.setLocation((screenDim.width-SCREEN_WIDTH)/2, (screenDim.height-SCREEN_HEIGHT)/2);
	  }

	protected void populate()
	{
		String regCode = clm.getRegistrationCode();
		// In trial mode the purchase field starts blank instead of showing the manager's
		// activation code.
		String activationCode = (clm.isTrial())?"":clm.getActivationCode();
		
		// A null code leaves the field empty rather than writing null into it.
		if(regCode != null) {
			txtRegistrationCode.setText(regCode);
		}

		if(activationCode != null) {
			txtPurchaseCode.setText(activationCode);
		}

		// A programmatic setSelected fires no ActionEvent, so actionPerformed does not run here;
		// the purchase row stays visible as created, which matches the purchased state.
		rdoPurchased.setSelected(true);	// default state
	}
	
	private ActivateAction getActivateAction() 
	{
		// Created lazily so the button and windowClosing share the same CancelAction and
		// ActivateAction instances.
		if(activateAction == null) {
			activateAction = new ActivateAction(this, Messages.getString("ACTIVATION_ACTION_NAME"));
		}
		
		return activateAction;
	}

	private CancelAction getCancelAction() 
	{
		if(cancelAction == null) {
			cancelAction = new CancelAction(this, Messages.getString("CANCEL_ACTION_NAME"));
		}
		
		return cancelAction;
	}


	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() 
	{
		if (jContentPane == null) {

			jContentPane = new JPanel();
			// Null layout: every child is placed by the explicit setBounds arithmetic below, so
			// changing one size means rechecking the offsets that follow it.
			jContentPane.setLayout(null);
			jContentPane.setBackground(LIGHT_GRAY);
			jContentPane.setSize(SCREEN_WIDTH, SCREEN_HEIGHT);

			Font boldFont = defaultFont.deriveFont(Font.BOLD);

			// load custom icon
			ImageIcon sfxLogoIcon = null;
			try {
				URL imageURL = ActivationScreen.class.getResource("/images/sfxLogo_white.gif");
				sfxLogoIcon = new ImageIcon(imageURL);
			} catch (Exception e) {
				System.out.println(" unable to load logo image ");
			}

			final int BANNER_WIDTH = SCREEN_WIDTH;
			final int BANNER_HEIGHT = 85;
			final int BUTTON_BAR_HEIGHT = 75;
			final int BANNER_X = 0;
			final int BANNER_Y = 0;
			final int LEFT_INDENT = 5;
			final int VERTICAL_INDENT = 5;
			final int LBL_HEIGHT = 22;
			final int COL_PADDING = 10;
			final int TEXT_FIELD_HEIGHT = 22;
			// Vertical offset centering a text field on its label row; with both heights at 22 it
			// is (22 - 22) / 2 = 0.
			final int TEXT_FIELD_PADDING_Y = (LBL_HEIGHT - TEXT_FIELD_HEIGHT) / 2;
			
			int currentY = 0;
			final int BUTTON_WIDTH = 100;
			// The logo's pixel size drives the width of the links column and therefore the width
			// of the activation panel and text fields.
			final int SFX_LOGO_WIDTH = sfxLogoIcon.getImage().getWidth(null);
			final int SFX_LOGO_HEIGHT = sfxLogoIcon.getImage().getHeight(null);
			final int LINKS_COL_X = COL_PADDING;
			final int LINKS_COL_WIDTH = SFX_LOGO_WIDTH + (2 * COL_PADDING);
			// Link text starts at 24 + 2 * 5 = 34 pixels, leaving room for a small icon to its
			// left.
			final int LINKS_TEXT_COL = 24 + (2 * LEFT_INDENT);
			// Width left after the links column and padding; for a logo 100 pixels wide this is
			// 567 - 120 - 50 = 397, giving text fields 397 - 130 - 20 = 247 pixels.
			final int ACTIVATION_PANEL_WIDTH = SCREEN_WIDTH - LINKS_COL_WIDTH - (5 * COL_PADDING);
			final int TEXT_FIELD_COL = 130;
			final int TEXT_FIELD_WIDTH = ACTIVATION_PANEL_WIDTH - TEXT_FIELD_COL - (2 * COL_PADDING);

			final Color bkcolor = Color.WHITE;
			JPanel bannerPanel = new JPanel();
			bannerPanel.setLayout(null);
			bannerPanel.setBackground(bkcolor);
			bannerPanel.setBounds(BANNER_X, BANNER_Y, BANNER_WIDTH, BANNER_HEIGHT);

			JLabel iconLabel = new JLabel(sfxLogoIcon);
			// Centers the logo vertically inside the 85-pixel banner.
			iconLabel.setBounds(LINKS_COL_X + LEFT_INDENT, (BANNER_HEIGHT - SFX_LOGO_HEIGHT) / 2, SFX_LOGO_WIDTH, SFX_LOGO_HEIGHT);
			bannerPanel.add(iconLabel);
			
			JLabel labelTitle = new JLabel(Messages.getString("ACTIVATION_WIZARD_TITLE"));
			labelTitle.setFont(boldFont);
			labelTitle.setBounds(LINKS_COL_X + SFX_LOGO_WIDTH + COL_PADDING, 0,
					BANNER_WIDTH - (LINKS_COL_X + SFX_LOGO_WIDTH + (2 * COL_PADDING)), LBL_HEIGHT);

			int rows = 3;
			int cols = 40;
			messageArea = new JTextArea(rows, cols);
			messageArea.setLineWrap(true);
			messageArea.setWrapStyleWord(true);
			messageArea.setBackground(bkcolor);
			messageArea.setEditable(false);
			messageArea.setFont(new java.awt.Font("Arial", Font.BOLD, 11));
			// The message area sits under the 22-pixel title and fills the rest of the banner, so
			// it is 85 - 22 = 63 pixels tall.
			messageArea.setBounds(LINKS_COL_X + SFX_LOGO_WIDTH + (3 * COL_PADDING),
					labelTitle.getLocation().y + labelTitle.getHeight(),
					BANNER_WIDTH - (LINKS_COL_X + SFX_LOGO_WIDTH + (4 * COL_PADDING)),
					BANNER_HEIGHT - (labelTitle.getLocation().y + labelTitle.getHeight()));

			bannerPanel.add(labelTitle);
			bannerPanel.add(messageArea);
			jContentPane.add(bannerPanel);

			JPanel inputPanel = new JPanel();
			inputPanel.setLayout(null);
			inputPanel.setBackground(LIGHT_GRAY);
			// Starts at y 22 + 63 = 85, directly below the banner and to the right of the links
			// column.
			inputPanel.setBounds(LINKS_COL_X + LINKS_COL_WIDTH + COL_PADDING, messageArea.getLocation().y + messageArea.getHeight(),
					SCREEN_WIDTH - (LINKS_COL_X + LINKS_COL_WIDTH + COL_PADDING),
					SCREEN_HEIGHT_FOR_BOUNDING_PURPOSES);

			lblSelectEdition = new JLabel();
			lblSelectEdition.setText(Messages.getString("SELECT_EDITION_CAPTION"));
			lblSelectEdition.setFont(defaultFont);
			lblSelectEdition.setBounds(COL_PADDING, VERTICAL_INDENT,
					inputPanel.getWidth() - COL_PADDING, LBL_HEIGHT);
			inputPanel.add(lblSelectEdition);
			
			// The first radio button goes at 5 + 22 + 5 = 32 within the input panel.
			currentY = lblSelectEdition.getLocation().y + LBL_HEIGHT + VERTICAL_INDENT;
			ivjFreeOrPurchased = new ButtonGroup();
			rdoFree = new JRadioButton();
			rdoFree.setBackground(LIGHT_GRAY);
			rdoFree.setText(Messages.getString("FREE_TRIAL_CAPTION"));
			rdoFree.setFont(defaultFont);
			rdoFree.addActionListener(this);
			ivjFreeOrPurchased.add(rdoFree);
			rdoFree.setBounds(COL_PADDING + LEFT_INDENT, currentY,
					inputPanel.getWidth() - COL_PADDING, LBL_HEIGHT);
			
			// When the manager already reports an activation code, the free-trial choice is
			// disabled and only the purchased path remains selectable.
			if (clm.getActivationCode() != null) {
				rdoFree.setEnabled(false);
			}
			
			inputPanel.add(rdoFree);

			// Second radio button at 32 + 22 + 5 = 59.
			currentY += LBL_HEIGHT + VERTICAL_INDENT;
			rdoPurchased = new JRadioButton();
			rdoPurchased.setBackground(LIGHT_GRAY);
			rdoPurchased.setText(Messages.getString("PURCHASED_EDITION_CAPTION"));
			rdoPurchased.setFont(defaultFont);
			rdoPurchased.addActionListener(this);
			ivjFreeOrPurchased.add(rdoPurchased);
			rdoPurchased.setBounds(COL_PADDING + LEFT_INDENT, currentY,
					inputPanel.getWidth() - COL_PADDING, LBL_HEIGHT);
			inputPanel.add(rdoPurchased);

			// panel with activation fields
			currentY += LBL_HEIGHT + (LBL_HEIGHT / 2) + VERTICAL_INDENT;
			// The group box starts at y 59 + 22 + 11 + 5 = 97, leaving half a row of gap below the
			// radio buttons.
			JPanel activationPanel = new JPanel();
			activationPanel.setBackground(LIGHT_GRAY);
			TitledBorder activationBorder = BorderFactory
					.createTitledBorder(Messages.getString("ACTIVATION_GROUP"));
			activationBorder.setTitleFont(defaultFont);
			activationPanel.setBorder(activationBorder);
			activationPanel.setLayout(null);
			activationPanel.setBounds(COL_PADDING, currentY, ACTIVATION_PANEL_WIDTH,
					SCREEN_HEIGHT_FOR_BOUNDING_PURPOSES - currentY);

			// registration code
			lblRegistrationCode = new JLabel(Messages.getString("REGISTRATION_CODE_CAPTION"));
			lblRegistrationCode.setFont(defaultFont);
			lblRegistrationCode.setBounds(COL_PADDING, LBL_HEIGHT, TEXT_FIELD_COL - (2 * COL_PADDING), LBL_HEIGHT);
			txtRegistrationCode = new JTextField();
			// Text fields share the column right of the labels and, with a padding of 0, align
			// with the label's top.
			txtRegistrationCode.setBounds(TEXT_FIELD_COL + COL_PADDING, LBL_HEIGHT + TEXT_FIELD_PADDING_Y, TEXT_FIELD_WIDTH,
					TEXT_FIELD_HEIGHT);
			activationPanel.add(lblRegistrationCode);
			activationPanel.add(txtRegistrationCode);

			// purchase code
			currentY = LBL_HEIGHT * 2 + VERTICAL_INDENT;
			// Purchase row at 22 * 2 + 5 = 49; from here currentY counts inside the activation
			// panel, not the input panel.
			lblActivationCode = new JLabel();
			lblActivationCode.setText(Messages.getString("PURCHASE_CODE_CAPTION"));
			lblActivationCode.setFont(defaultFont);
			lblActivationCode.setBounds(COL_PADDING, currentY, TEXT_FIELD_COL - (2 * COL_PADDING),
					LBL_HEIGHT);
			txtPurchaseCode = new JTextField();
			txtPurchaseCode.setBounds(TEXT_FIELD_COL + COL_PADDING, currentY + TEXT_FIELD_PADDING_Y, TEXT_FIELD_WIDTH,
					TEXT_FIELD_HEIGHT);
			activationPanel.add(lblActivationCode);
			activationPanel.add(txtPurchaseCode);
			
			// buttons
			currentY += LBL_HEIGHT + (LBL_HEIGHT / 2) + VERTICAL_INDENT;
			// Buttons at 49 + 22 + 11 + 5 = 87, so their bottom at 109 fits within the 123-pixel
			// box.
			cmdActivate = new JButton(getActivateAction());
			cmdActivate.setBackground(LIGHT_GRAY);
			cmdActivate.setFont(defaultFont);
			cmdActivate.setBounds(TEXT_FIELD_COL + COL_PADDING, currentY + TEXT_FIELD_PADDING_Y,
					BUTTON_WIDTH, TEXT_FIELD_HEIGHT);
			// Alt+A triggers Activate and Alt+C triggers Cancel from the keyboard.
			cmdActivate.setMnemonic('A');
			activationPanel.add(cmdActivate);
			cmdCancel = new JButton(getCancelAction());
			cmdCancel.setBackground(LIGHT_GRAY);
			cmdCancel.setFont(defaultFont);
			cmdCancel.setBounds(TEXT_FIELD_COL + (2 * COL_PADDING) + BUTTON_WIDTH, currentY + TEXT_FIELD_PADDING_Y,
					BUTTON_WIDTH, TEXT_FIELD_HEIGHT);
			cmdCancel.setMnemonic('C');
			activationPanel.add(cmdCancel);
			currentY += LBL_HEIGHT + LBL_HEIGHT + VERTICAL_INDENT;

			inputPanel.add(activationPanel);
			jContentPane.add(inputPanel);
			
			// links
		
			JPanel linksPanel = new JPanel();
			linksPanel.setLayout(null);
			// The links column runs from y 85 to the bottom of the dialog, 350 - 85 = 265 pixels
			// tall.
			linksPanel.setBounds(LINKS_COL_X, messageArea.getLocation().y + messageArea.getHeight(), LINKS_COL_WIDTH,
					SCREEN_HEIGHT - (messageArea.getLocation().y + messageArea.getHeight()));
			linksPanel.setBackground(LIGHT_GRAY);
			
			// load register icon
			ImageIcon linkIcon = null;
			JLabel linkIconLabel = null;
			try {
				URL imageURL = ActivationScreen.class.getResource("/images/clipsmall_gray.gif");
				linkIcon = new ImageIcon(imageURL);
				linkIconLabel = new JLabel(linkIcon);
			} catch (Exception e) {
				System.out.println(" unable to load register icon ");
			}

			// The icon label takes the icon's own size, placed at the top-left of the links
			// column.
			linkIconLabel.setBounds(LEFT_INDENT, VERTICAL_INDENT, linkIcon.getIconWidth(), linkIcon.getIconHeight());
			linksPanel.add(linkIconLabel);

			// register link
			JEditorPane registerLink = new JEditorPane("text/html", Messages.getString("REGISTER"));
			// HTML panes show the localized link text; it must stay non-editable, because a
			// JEditorPane only fires hyperlink events when not editable, and transparency lets the
			// gray background show through.
			registerLink.setOpaque(false);
			registerLink.setEditable(false);
			registerLink.addHyperlinkListener(new HyperlinkHandler());
			registerLink.setMargin(new java.awt.Insets(0, 0, 0, 0));
			registerLink.setBounds(LINKS_TEXT_COL, VERTICAL_INDENT, LINKS_COL_WIDTH - LINKS_TEXT_COL - LEFT_INDENT, LBL_HEIGHT);
			linksPanel.add(registerLink);

			// get a purchase code
			currentY = LBL_HEIGHT + (2 * VERTICAL_INDENT);
			// Store row at y 22 + 2 * 5 = 32; its icon is nudged down 4 pixels to line up with the
			// text.
			linkIcon = null;
			linkIconLabel = null;
			try {
				URL imageURL = ActivationScreen.class.getResource("/images/cartsmall.gif");
				linkIcon = new ImageIcon(imageURL);
				linkIconLabel = new JLabel(linkIcon);
			} catch (Exception e) {
				System.out.println(" unable to load cart with boxes icon ");
			}

			linkIconLabel.setBounds(LEFT_INDENT, currentY + 4, linkIcon.getIconWidth(), linkIcon.getIconHeight());
			linksPanel.add(linkIconLabel);

			JEditorPane storeLink = new JEditorPane("text/html", Messages.getString("STORE"));
			storeLink.setOpaque(false);
			storeLink.setEditable(false);
			storeLink.addHyperlinkListener(new HyperlinkHandler());
			storeLink.setMargin(new java.awt.Insets(0, 0, 0, 0));
			storeLink.setBounds(LINKS_TEXT_COL, currentY, LINKS_COL_WIDTH - LINKS_TEXT_COL - LEFT_INDENT, LBL_HEIGHT);
			linksPanel.add(storeLink);

			// privacy statement
			currentY += LBL_HEIGHT + VERTICAL_INDENT;
			// Privacy row at y 32 + 22 + 5 = 59, reusing the icon variables from the rows above.
			try {
				URL imageURL = ActivationScreen.class.getResource("/images/padlock4_gray.gif");
				linkIcon = new ImageIcon(imageURL);
				linkIconLabel = new JLabel(linkIcon);
			} catch (Exception e) {
				System.out.println(" unable to load padlock icon ");
			}

			linkIconLabel.setBounds(LEFT_INDENT, currentY, linkIcon.getIconWidth(), linkIcon.getIconHeight());
			linksPanel.add(linkIconLabel);

			JEditorPane privacyLink = new JEditorPane("text/html", Messages.getString("PRIVACY_STATEMENT"));
			privacyLink.setOpaque(false);
			privacyLink.setEditable(false);
			privacyLink.addHyperlinkListener(new HyperlinkHandler());
			privacyLink.setMargin(new java.awt.Insets(0, 0, 0, 0));
			privacyLink.setBounds(LINKS_TEXT_COL, currentY, LINKS_COL_WIDTH - LINKS_TEXT_COL - LEFT_INDENT, LBL_HEIGHT);
			linksPanel.add(privacyLink);

			jContentPane.add(linksPanel);
		}

		return jContentPane;
	}
	/**
	 * This method sets a message in the message area
	 * 
	 * @param msg the message to show
	 * @param isCritical whether the message is a warning
	 */
	public void setMessage(String msg, boolean isCritical)
	{
		// Replaces any earlier text; the message area is not editable, so the user cannot change
		// it.
		messageArea.setText(msg);

		if(isCritical) {
			showWarningIconLabel();
		} else {
			hideWarningIconLabel();
		}
		
		// Paints right away instead of when the current event handler returns, so a status such as
		// the one set before activateProduct is visible while that call runs.
		RepaintManager.currentManager(this).paintDirtyRegions();
	}

	public void clearMessage() {
		// Blank text plus the hide hook returns the banner to its empty state.
		messageArea.setText("");
		hideWarningIconLabel();
		RepaintManager.currentManager(this).paintDirtyRegions();
	}
	
	// no warning icon is shown on this screen
	public void hideWarningIconLabel()
	{
	}

	/**
	 * Empty like hideWarningIconLabel; setMessage calls it for critical messages, so overriding
	 * both lets a subclass display a warning.
	 */
	public void showWarningIconLabel()
	{
	}

	public void validateUI() throws Exception
	{
		// Checks the untrimmed text, so whitespace-only input passes here and is judged by the
		// Base64 test below on its trimmed form.
		if(txtRegistrationCode.getText().length() == 0) {
			throw new Exception(Messages.getString("REGISTRATION_CODE_PROMPT"));
		}

		// The Base64 test uses trimmed text while the 255 limit counts the raw text, so 250
		// characters plus 10 spaces (260) are rejected.
		if(!Base64Helper.isBase64(txtRegistrationCode.getText().trim()) || (txtRegistrationCode.getText().length() > 255) ) {
			throw new Exception(Messages.getString("INVALID_REGISTRATION_CODE"));
		}

		// Only a purchased edition needs a purchase code; a free trial is checked on the
		// registration code alone.
		if(rdoPurchased.isSelected()) {

			if(txtPurchaseCode.getText().length() == 0) {
				throw new Exception(Messages.getString("PURCHASE_CODE_PROMPT"));
			}
			
			if(!Base64Helper.isBase64(txtPurchaseCode.getText().trim()) || (txtPurchaseCode.getText().length() > 255) ) {
				throw new Exception(Messages.getString("INVALID_PURCHASE_CODE"));
			}
		}

	}

	//
	// Implementation of WindowListener interface
	//

	public void windowOpened(WindowEvent e)
	{
	}

	public void windowClosing(WindowEvent e)
	{
		// Treats the close box like the Cancel button, so the user is asked to confirm before the
		// dialog goes away.
		getCancelAction().actionPerformed(new ActionEvent(this, 12345, "Cancel"));
	}


	public void windowClosed(WindowEvent e)
	{
	}

	public void windowIconified(WindowEvent e)
	{
	}

	public void windowDeiconified(WindowEvent e)
	{
	}

	public void windowActivated(WindowEvent e)
	{
	}

	public void windowDeactivated(WindowEvent e)
	{
	}


	//
	// ActionPerformed
	//

	public void actionPerformed(ActionEvent ae)
	{

		// Both radio buttons share this listener, so it reads the current selection instead of the
		// event source; the Activate and Cancel buttons use their own actions and never reach
		// here.
		if(rdoPurchased.isSelected()) {
			txtPurchaseCode.setVisible(true);
			lblActivationCode.setVisible(true);
		} else {
			txtPurchaseCode.setVisible(false);
			lblActivationCode.setVisible(false);
		}
	}


	//
	// Inner Classes
	//

	/**
	 * CancelAction Class
	 *
	 */
	public static class CancelAction extends AbstractAction 
	{
		/**
		 * Dialog this action confirms for and disposes.
		 */
		private final ActivationScreen screen;
		
		public CancelAction(ActivationScreen screen, String text)
		{
			super(text);
			this.screen = screen;
		}
		
		public void actionPerformed(ActionEvent e)
		{
			// Parented on the activation dialog so the prompt is modal and centered over it.
			int response = JOptionPane.showConfirmDialog(screen,
					Messages.getString("CANCEL_MESSAGE"),
					Messages.getString("CANCEL_MESSAGE_TITLE"),
					JOptionPane.YES_NO_OPTION);

			// Answering No or closing the prompt leaves the dialog open.
			if (response == JOptionPane.YES_OPTION) {
				// Disposing ends the modal wait of whoever showed the activation dialog.
				screen.dispose();
			}
		}
	}


	/**
	 * ActivateAction Class
	 * 
	 */
	public static class ActivateAction extends AbstractAction 
	{
		private final ActivationScreen screen;
		
		public ActivateAction(ActivationScreen screen, String text)
		{
			super(text);
			this.screen = screen;
		}

		public void actionPerformed(ActionEvent e)
		{
			try {

				String activationCode = null;
				// The code is chosen before validation; a free trial always sends the fixed value
				// FREETRIAL instead of the purchase field.
				if(screen.rdoFree.isSelected()) {
					activationCode = "FREETRIAL";
				} else {
					activationCode = screen.txtPurchaseCode.getText();
				}
				// Wait cursor and a disabled Cancel cover both validation and the server call; the
				// finally block restores them on success and failure alike.
				screen.setCursor(ActivationScreen.WAIT_CURSOR);
				screen.cmdCancel.setEnabled(false);
				// Throws with a localized message on the first rule broken, so handleActionEvent
				// runs only for input that passed.
				screen.validateUI();
				handleActionEvent(activationCode);
				
			} 
			catch (Exception err) {
				// Any failure, from validation or from the manager, is shown as a critical banner
				// message and the dialog stays open for another try.
				screen.setMessage(err.getMessage(), true);
			}
			finally {
				screen.setCursor(ActivationScreen.DEFAULT_CURSOR);
				screen.cmdCancel.setEnabled(true);
			}
		}
		
		protected void handleActionEvent(String activationCode) throws Exception
		{
			// Uses the immediate repaint in setMessage so this status shows before the manager
			// call.
			screen.setMessage(Messages.getString("COMMUNICATING_WITH_SERVER"), false);
			// Sends the registration field's text as typed; validation looked at its trimmed form.
			screen.clm.activateProduct(screen.txtRegistrationCode.getText(), activationCode);
			// Runs right after activation and before the success dialog; an exception from it also
			// reaches the catch in actionPerformed and shows in the banner.
			screen.clm.getEnabledFeatures();
			JOptionPane.showMessageDialog(screen, Messages.getString("ACTIVATION_SUCCESSFUL"), 
					Messages.getString("ACTIVATION_COMPLETE_TITLE"), JOptionPane.INFORMATION_MESSAGE);
			// Reached only when activation and the feature query both returned normally.
			screen.dispose();
		}
	}

}
