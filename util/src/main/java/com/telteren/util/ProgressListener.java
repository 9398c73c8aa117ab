package com.telteren.util;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * <p> Description: A dialog that shows the progress of a long task: a progress bar and a
 *     message line. </p>
 */
public class ProgressListener extends JDialog
{
  private final JProgressBar progressBar = new JProgressBar(0, 100);

  /**
   * The text is a space rather than empty so the label keeps its height before the first message.
   */
  private final JLabel messageLabel = new JLabel(" ");

  /**
   * @param owner the frame the dialog belongs to, or null
   * @param title the dialog's title
   */
  public ProgressListener(Frame owner, String title)
  {
    super(owner, title);
    progressBar.setStringPainted(true);
    JPanel panel = new JPanel(new BorderLayout(5, 5));
    panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    panel.add(messageLabel, BorderLayout.NORTH);
    panel.add(progressBar, BorderLayout.CENTER);
    setContentPane(panel);
    setSize(400, 110);
    // This comes after setSize so the centring uses the final size. A null owner centres the
    // dialog on the screen.
    setLocationRelativeTo(owner);
  }

  /**
   * shows the progress reached.
   *
   * @param percent the progress, 0 to 100
   * @param message what is being done
   */
  public void setProgress(int percent, String message)
  {
    // JProgressBar clamps values outside 0 to 100. Swing components should be updated on the event
    // dispatch thread.
    progressBar.setValue(percent);
    messageLabel.setText(message);
  }
}
