/*
 * Swing panel that takes a number from the user, starts a web download through the controller, and
 * shows the download's progress and outcome. The download button's listener checks the field and
 * looks up the Quabevik2 device, then doDownload hands this panel to the controller as its
 * WebDownloadListener; the download callbacks then drive the progress bar and the status text. The
 * status text is a word-wrapped panel that setStatusPanel rebuilds and swaps into the shared grid
 * each time, so each message goes through updateStatus or setStatusPanel. The number field and the
 * progress bar share one grid cell, as do the Cancel and Close buttons, and visibility decides
 * which of each pair shows.
 */
package com.welmelix.quabevik.ui.viewer;

import com.quabevik.jni.Quabevik2;
import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.awt.GradientPanel;
import com.welmelix.quabevik.data.WebDownloadListener;
import com.welmelix.quabevik.ui.Colors;
import com.welmelix.quabevik.ui.QuabevikUI;
import com.welmelix.quabevik.util.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.text.MessageFormat;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class WebDownloadBean extends GradientPanel implements WebDownloadListener
{
  /**
   * Applied by add to every cell of the grid.
   */
  protected static final Insets CELL_INSETS = new Insets(3, 3, 3, 3);
  protected static final Font HEADER_FONT = new Font("SansSerif", Font.BOLD, 11);
  protected static final Font FONT = new Font("SansSerif", Font.PLAIN, 11);

  /**
   * Set as a side effect of getProgressBar; its maximum holds the MB total from downloadStarted,
   * which the later callbacks read back.
   */
  protected JProgressBar progressBar;
  /**
   * Current status panel; setStatusPanel replaces it with a new panel rather than updating it.
   */
  JPanel statusPanel;

  JButton cancelButton, closeButton, downloadButton;

  JTextField magicnumber;

  /**
   * Grid panel built in init; setStatusPanel needs it, so no status change can run before init
   * assigns it.
   */
  JPanel container;

  /**
   * Shared by every add call; GridBagLayout.setConstraints stores a copy, so one constraints
   * object can be reused for all cells.
   */
  GridBagLayout layout;
  GridBagConstraints constraints;

  public WebDownloadBean()
  {
    super(Colors.LIGHT_GREY, Colors.WHITE, 1);
    init();
  }

  /**
   * Returns the panel to its entry state for another download: field shown, bar hidden and back to
   * the 0..100 range, Close offered instead of Cancel.
   */
  public void reset()
  {
    setStatusPanel(Resources.getInstance().getString("WebDownloadDialog.StatusLabel.EnterNumber"));
    magicnumber.setVisible(true);
    downloadButton.setEnabled(true);
    closeButton.setVisible(true);
    cancelButton.setVisible(false);
    progressBar.setVisible(false);
    progressBar.setValue(0);
    progressBar.setMaximum(100);
  }

  /**
   * Scales the bar to the reported total, so later downloadProgress values are in MB; with
   * availableMB 40 the status pattern gets {0}=0 and {1}=40.
   */
  public void downloadStarted(int availableMB)
  {
    Resources.log("WebDownloadBean - downloadStarted. Available MB = " + availableMB);
    progressBar.setMaximum(availableMB);
    progressBar.setValue(0);
    updateStatus(Resources.getInstance().getString("WebDownloadDialog.StatusLabel.Status"), 0, availableMB);
  }

  /**
   * Reads the maximum back from the bar, so it relies on downloadStarted having set it first.
   */
  public void downloadProgress(int downloadMB)
  {
    progressBar.setValue(downloadMB);
    updateStatus(Resources.getInstance().getString("WebDownloadDialog.StatusLabel.Status"),
                 downloadMB, progressBar.getMaximum());
  }

  /**
   * Fills the bar to its maximum whatever the last progress value was, and swaps Cancel back to
   * Close.
   */
  public void downloadFinished()
  {
    Resources.log("WebDownloadBean.downloadFinished");
    int max = progressBar.getMaximum();
    cancelButton.setVisible(false);
    closeButton.setVisible(true);
    progressBar.setValue(max);
    updateStatus(Resources.getInstance().getString("WebDownloadDialog.StatusLabel.Done"), max, max);
  }

  /**
   * Leaves the bar where it stopped; unlike downloadError it keeps the download button disabled.
   */
  public void downloadCancelled()
  {
    Resources.log("WebDownloadBean.downloadCancelled");
    cancelButton.setVisible(false);
    closeButton.setVisible(true);
    updateStatus(Resources.getInstance().getString("WebDownloadDialog.StatusLabel.Cancelled"),
                 progressBar.getValue(), progressBar.getMaximum());
  }

  /**
   * msg is looked up as a resource key, not shown as is; re-enabling the download button allows
   * another attempt.
   */
  public void downloadError(String msg)
  {
    Resources.log("WebDownloadBean.downloadError " + msg);
    downloadButton.setEnabled(true);
    cancelButton.setVisible(false);
    closeButton.setVisible(true);
    updateStatus(Resources.getInstance().getString(msg), progressBar.getValue(), progressBar.getMaximum());
  }

  public void noQuabevik()
  {
    updateStatus(Resources.getInstance().getString("WebDownloadDialog.StatusLabel.NoQuabevik"), 0, 0);
  }

  public void noMagicNumber()
  {
    updateStatus(Resources.getInstance().getString("WebDownloadDialog.StatusLabel.NoMagicNumber"), 0, 0);
    // Focus goes back to the empty field so the user can type the number.
    magicnumber.requestFocus();
  }

  /**
   * s is a MessageFormat pattern where {0} is count and {1} is max. Both are passed as strings, so
   * no locale grouping is applied: count 1500 shows as 1500, not 1,500.
   */
  protected void updateStatus(String s, int count, int max)
  {
    Object[] args = new Object[2];
    args[0] = String.valueOf(count);
    args[1] = String.valueOf(max);
    String msg = MessageFormat.format(s, args);
    setStatusPanel(msg);
  }

  protected void completeDownload()
  {
    QuabevikUI.getView().closeDialog();
  }

  /**
   * Swaps Close for Cancel before calling the controller, which receives this panel as listener
   * with the entered text and the device serial number. An IOException on that path shows the
   * NoQuabevik status and returns false, so the caller keeps the field visible.
   */
  protected boolean doDownload(String magicnumber, Quabevik2 rb2)
  {
    try
    {
      closeButton.setVisible(false);
      cancelButton.setVisible(true);
      QuabevikUI.getController().doWebdownload(this, magicnumber, rb2.getState().getSerialNum());
      return true;
    }
    catch (IOException e)
    {
      updateStatus(Resources.getInstance().getString("WebDownloadDialog.StatusLabel.NoQuabevik"), 0, 0);
    }
    return false;
  }

  protected void cancelDownload()
  {
    QuabevikUI.getView().closeDialog();
  }

  protected void init()
  {
    layout = new GridBagLayout();
    constraints = new GridBagConstraints();

    JPanel p = new JPanel();
    p.setOpaque(false);
    p.setBorder(new EmptyBorder(3, 3, 3, 3));
    p.setLayout(layout);

    statusPanel = getStatusPanel(Resources.getInstance().getString("WebDownloadDialog.StatusLabel.EnterNumber"));
    cancelButton = getCancelButton();
    closeButton = getCloseButton();

    downloadButton = getDownloadButton();
    magicnumber = getMagicNumberField();
    // The status panel spans two columns over rows 0 and 1; setStatusPanel re-adds each
    // replacement with these same values.
    add(p, statusPanel, 0, 0, 2, 2, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, layout, constraints);
    // The field and the bar below go into the same cell in row 2; only one is visible at a time.
    add(p, magicnumber,
        0, 2, 2, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, layout, constraints);
    add(p, getProgressBar(), 0, 2, 2, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, layout, constraints);
    // Download sits in column 0 of row 3, Cancel and Close both in column 1, Cancel hidden until a
    // download starts.
    add(p, downloadButton, 0, 3, 1, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, layout, constraints);
    add(p, cancelButton, 1, 3, 1, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, layout, constraints);
    cancelButton.setVisible(false);
    this.setLayout(new BorderLayout());

    closeButton.setVisible(true);
    add(p, closeButton, 1, 3, 1, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, layout, constraints);

    this.add(p, BorderLayout.CENTER);

    container = p;

    magicnumber.requestFocus();
  }

  /**
   * Besides building the bar, stores it in progressBar; init reaches the bar only through this
   * call.
   */
  protected JProgressBar getProgressBar()
  {
    JProgressBar jp = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
    jp.setValue(0);
    jp.setBackground(Colors.FAINT_BLUE);
    jp.setVisible(false);
    progressBar = jp;
    return jp;
  }

  /**
   * Unlike the bar, the field is stored by init, not here.
   */
  protected JTextField getMagicNumberField()
  {
    JTextField jt = new JTextField(20);
    jt.setFont(new Font("SansSerif", Font.PLAIN, 10));
    return jt;
  }

  /**
   * Cancel only asks the controller to stop the download; it changes no widgets itself.
   */
  protected JButton getCancelButton()
  {
    ActionListener l = new ActionListener(){
      public void actionPerformed(ActionEvent e)
      {
          QuabevikUI.getController().cancelWebDownload();
      }
    };
      return createButton("WebDownloadDialog.CancelButton", "images/cancel.gif", "Cancel", l, true);
  }

  /**
   * Close ends the dialog through completeDownload, the same view call cancelDownload makes.
   */
  protected JButton getCloseButton()
  {
    ActionListener l = new ActionListener(){
      public void actionPerformed(ActionEvent e)
      {
          completeDownload();
      }
    };
      return createButton("WebDownloadDialog.CloseButton", "images/cancel.gif", "Cancel", l, true);
  }

  protected JButton getDownloadButton()
  {
    ActionListener l = new ActionListener(){
      public void actionPerformed(ActionEvent e)
      {
        // Blank or whitespace-only input stops here with a prompt, and nothing is sent.
        String magic = magicnumber.getText();
        if (magic == null || magic.trim().length() == 0)
          noMagicNumber();
        else
        {
          Quabevik2 rb2 = (Quabevik2) Quabevik2.getQuabevik();
          if (rb2 == null)
            noQuabevik();
          else
          {
            updateStatus(Resources.getInstance().getString("WebDownloadDialog.StatusLabel.Accessing"), 0, 0);
            // The field is swapped for the bar and the button disabled only when doDownload
            // reports that the controller accepted the request.
            if (doDownload(magic, rb2))
            {
              magicnumber.setVisible(false);
              progressBar.setVisible(true);
              downloadButton.setEnabled(false);
            }
          }
        }
      }
    };
    return createButton("WebDownloadDialog.DownloadButton", "images/ok.gif", "OK", l, true);
  }

  /**
   * Sets every constraint the grid uses, ipadx and insets included, so nothing from the previous
   * call carries over. pady is internal vertical padding; wtx and wty are the cell weights.
   */
  protected void add(JPanel container, JComponent c, int x, int y, int colspan, int rowspan,
                     int pady, double wtx, double wty, int anchor, int fill,
                     GridBagLayout layout, GridBagConstraints constraints
  )
  {
    constraints.gridx = x;
    constraints.gridy = y;
    constraints.gridwidth = colspan;
    constraints.gridheight = rowspan;
    constraints.weightx = wtx;
    constraints.weighty = wty;
    constraints.fill = fill;
    constraints.anchor = anchor;
    constraints.ipadx = 0;
    constraints.ipady = pady;
    constraints.insets = CELL_INSETS;
    layout.setConstraints(c, constraints);
    container.add(c);
  }

  /**
   * Reads the optional resources key.Text, key.TooltipText and key.Mnemonic, so
   * "WebDownloadDialog.DownloadButton" reads "WebDownloadDialog.DownloadButton.Text" and so on; an
   * absent one leaves that property unset. The mnemonic goes through AwtUtil.getKeyCode, so a name
   * like VK_C is expected and an unknown one gives -1 and no mnemonic. The tooltip also serves as
   * the icon's description.
   */
  protected JButton createButton(String key, String icon, String cmd, ActionListener listener, boolean fireOnEnter)
  {
    String text = Resources.getInstance().getString(key + ".Text", true);
    String description = Resources.getInstance().getString(key + ".TooltipText", true);
    String value = Resources.getInstance().getString(key + ".Mnemonic", true);
    int mnemonic = value == null ? -1 : AwtUtil.getKeyCode(value);

    JButton button = new JButton();

    button.setActionCommand(cmd);
    button.setHorizontalTextPosition(SwingConstants.LEFT);
    button.setToolTipText(description);

    if (listener != null)
    {
      button.addActionListener(listener);
    }

    if (icon != null)
    {
      button.setIcon(new ImageIcon(Resources.getResource(icon), description));
    }
    if (text != null)
    {
      button.setText(text);
    }
    if (mnemonic != -1)
    {
      button.setMnemonic(mnemonic);
    }

    button.setFont(new Font("SansSerif", Font.PLAIN, 10));
    button.setMargin(new Insets(1, 2, 1, 3));
    button.setContentAreaFilled(false);

    // Enter pressed while the button has focus clicks it via doClick, running the same listeners
    // as a mouse click.
    if (fireOnEnter)
    {
      button.addKeyListener(new KeyAdapter()
      {
        @Override
        public void keyPressed(KeyEvent e)
        {
          if (e.getKeyCode() == KeyEvent.VK_ENTER)
          {
            JButton b = (JButton) e.getSource();
            b.doClick();
          }
        }
      });
    }

    return button;
  }

  protected JLabel getHeaderLabel(String s)
  {
    JLabel l = new JLabel(s);
    l.setFont(HEADER_FONT);
    l.setForeground(Colors.DGREY);
    return l;
  }

  protected JLabel getLabel(String s)
  {
    JLabel l = new JLabel(s);
    l.setFont(FONT);
    return l;
  }

  /**
   * Wraps msg at 60 characters per line through AwtUtil.getTextPanel.
   */
  protected JPanel getStatusPanel(String msg)
  {
    JPanel p = AwtUtil.getTextPanel(msg, 60, Font.PLAIN, 11, Colors.DARK_BLUE_GREY);
    p.setOpaque(false);
    p.setBorder(new EmptyBorder(5, 5, 5, 5));
    p.setFont(FONT);
    return p;
  }

  /**
   * The argument is the display text itself, not a resource key. The old panel is removed and a
   * new one added with the constraints from init; updateUI makes the container refresh.
   */
  protected void setStatusPanel(String key)
  {
    container.remove(statusPanel);
    statusPanel = getStatusPanel(key);
    add(container, statusPanel, 0, 0, 2, 2, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, layout, constraints);
    container.updateUI();
  }
}
