/*
 * The HTTP client calls getCredentials each time the proxy challenges. The first call passes on
 * the listener's pair when both parts are set. Every later call goes to askUser, because m_retry
 * turns true after the first answer and nothing clears it. askUser runs the dialog on the Swing
 * event thread, and the OK handler there writes the answer fields. The calling thread then reads
 * the outcome once invokeAndWait returns.
 */
package com.elnotra.applets.bridgeapplet;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.CredentialsNotAvailableException;
import org.apache.commons.httpclient.auth.CredentialsProvider;

/**
 * Gives the forward proxy the credentials the FwdProxyListener already holds. When it holds none,
 * or the proxy refused them, asks the user in a modal dialog. Keeps what it answered for
 * getUsername, getPassword and getSaveFlag.
 */
public class proxyCredentialProvider implements CredentialsProvider {

	public proxyCredentialProvider(JFrame frame, FwdProxyListener listener)
	{
		m_frame = frame;
		m_listener = listener;
		m_retry = false;
		m_username = null;
		m_password = null;
		m_bSave = false;
	}

	@Override
	public Credentials getCredentials(AuthScheme scheme, String host, int port, boolean proxy)
		throws CredentialsNotAvailableException
	{
		AppletLogger.m_logger.fine("proxyCredentialProvider.getCredentials " + host + ":" + port + " retry=" + m_retry);
		// A second call means the proxy refused the answer given before.
		if (!m_retry && m_listener.getProxyUsername() != null && m_listener.getProxyPassword() != null)
		{
			// The listener's pair is passed on as it is. m_bSave is false because the user typed
			// nothing that could be remembered.
			m_username = m_listener.getProxyUsername();
			m_password = m_listener.getProxyPassword();
			m_bSave = false;
		}
		else if (!askUser(host + ":" + port))
			throw new CredentialsNotAvailableException("proxy credentials not given");

		// This is set after an answer from either source, so every later challenge on this
		// instance opens the dialog.
		m_retry = true;
		return new UsernamePasswordCredentials(m_username, m_password);
	}

	/**
	 * Shows the modal dialog on the event thread. Answers false when the user cancels.
	 */
	private boolean askUser(final String proxyAddr) throws CredentialsNotAvailableException
	{
		// A one-element array lets the event-thread handler report OK back to this thread.
		// invokeAndWait returns only after run ends, so the read on the return line sees the
		// value.
		final boolean[] ok = {false};
		try {
			// The dialog is modal, so setVisible inside run blocks until OK or Cancel disposes it.
			// That keeps this thread waiting for the user's answer.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run()
				{
					final JDialog dialog = new JDialog(m_frame, "Proxy authentication", true);
					final JTextField user = new JTextField(16);
					final JPasswordField password = new JPasswordField(16);
					final JCheckBox save = new JCheckBox("Remember");
					JButton okButton = new JButton("OK");
					JButton cancelButton = new JButton("Cancel");
					// setName gives each component a lookup name; the name is not shown in the
					// dialog.
					user.setName("user");
					password.setName("password");
					save.setName("save");
					okButton.setName("ok");
					cancelButton.setName("cancel");
					okButton.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e)
						{
							m_username = user.getText();
							// getPassword returns a char array, which is copied into a String for
							// UsernamePasswordCredentials.
							m_password = new String(password.getPassword());
							m_bSave = save.isSelected();
							ok[0] = true;
							dialog.dispose();
						}
					});
					cancelButton.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e)
						{
							// Cancel, like closing the window, leaves ok[0] false and the fields
							// unchanged, so getCredentials throws
							// CredentialsNotAvailableException.
							dialog.dispose();
						}
					});

					// The grid has two columns, so each label sits left of its field, and empty
					// labels fill out the rows with the address and the checkbox.
					dialog.setLayout(new GridLayout(0, 2));
					dialog.add(new JLabel("Proxy " + proxyAddr));
					dialog.add(new JLabel());
					dialog.add(new JLabel("User name"));
					dialog.add(user);
					dialog.add(new JLabel("Password"));
					dialog.add(password);
					dialog.add(save);
					dialog.add(new JLabel());
					dialog.add(okButton);
					dialog.add(cancelButton);
					// Pressing Enter in the dialog acts as OK.
					dialog.getRootPane().setDefaultButton(okButton);
					dialog.pack();
					// Passing null centres the dialog on the screen.
					dialog.setLocationRelativeTo(null);
					dialog.setVisible(true);
				}
			});
		}
		catch (Exception ex) {
			// Interruption, or an exception thrown inside run (which arrives wrapped), ends up
			// here as missing credentials.
			throw new CredentialsNotAvailableException("proxy credentials dialog failed", ex);
		}
		return ok[0];
	}

	/**
	 * These return the last answer given, from the listener or from the dialog, and null before
	 * the first call.
	 */
	public String getUsername() {return m_username;}
	public String getPassword() {return m_password;}
	public boolean getSaveFlag() {return m_bSave;}

	private JFrame            m_frame;
	private FwdProxyListener  m_listener;
	private boolean           m_retry;         //an answer was given before, so the proxy refused it
	private String            m_username;
	private String            m_password;
	private boolean           m_bSave;         //user asked to keep the credentials
}
