/*
 * Offers a confirmation step with a message and two buttons that switch the feature on or off and
 * then close the dialog. OK calls enableBwpi, which reads fresh properties, stops with an error
 * when there is no install path or the hasVersion20 check fails, only warns when hasQuicktime is
 * false, then saves IsBWPiEnabled as true, enables the menu items and notifies the model. Cancel
 * calls disableBwpi, which does the reverse of those steps without any checks. Buttons come from
 * createButton, which reads text, tooltip and mnemonic from resource keys built on a common
 * prefix.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.ui.QuabevikUI;
import com.welmelix.quabevik.util.AwtUtil;
import com.welmelix.quabevik.util.Invocation;
import com.welmelix.quabevik.util.bwpi.CrexProperties;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class BWPiConfirmationBean extends JPanel implements BWPiWizardPanel
{
  public BWPiConfirmationBean()
  {
    // The UI is built immediately, even when isEnabled would report false.
    init();
  }

  public void postProcess() throws BWPiWizardNavigationVeto
  {
  }

  public void setCallback(Invocation callback)
  {
  }

  public void preProcess()
  {
  }

  public boolean isEnabled()
  {
    return CrexProperties.getInstance().getInstallPath() != null;
  }

  protected void showError(String msg)
  {
    QuabevikUI.showError(this, msg, Resources.getInstance().getString("Plugins.PrefsDialog.BWPiTab.Title"));
  }

  public void enableBwpi()
  {
    // Uses newInstance for these checks rather than the shared getInstance object; hasVersion20 is
    // static and is not called on crex.
    CrexProperties crex = CrexProperties.newInstance();

    if (crex.getInstallPath() == null)
    {
      showError(Resources.getInstance().getString("Plugins.PrefsDialog.BWPiTab.InstallNotFound"));
    }
    else if (!CrexProperties.hasVersion20())
    {
      showError(Resources.getInstance().getString("Plugins.PrefsDialog.BWPiTab.BadVersion"));
    }
    else
    {
      // show error but keep going
      if (!crex.hasQuicktime())
      {
        showError(Resources.getInstance().getString("Plugins.PrefsDialog.BWPiTab.NoQuicktime"));
      }

      // save prefs
      Resources.getInstance().setUIProperty("IsBWPiEnabled", "true", true);

      // enable menu items
      QuabevikUI.getView().enableBWPiMenuItems(true);

      // notify model of assets
      QuabevikUI.getModel().enableBWPi(true);
    }
  }

  /**
   * Runs no install checks, so cancelling always turns the feature off and stores false.
   */
  public void disableBwpi()
  {
      // disable menu items
      QuabevikUI.getView().enableBWPiMenuItems(false);

      // notify model of assets
      QuabevikUI.getModel().enableBWPi(false);
  
      // save prefs
      Resources.getInstance().setUIProperty("IsBWPiEnabled", "false", true);
    }

  protected void init()
  {
    setLayout(new BorderLayout());
    add(getMessagePanel(), BorderLayout.NORTH);
    add(initButtons(), BorderLayout.CENTER);
  }

  protected JPanel getMessagePanel()
  {
    String msg = Resources.getInstance().getString("Plugins.BWPiWizard.BWPiConfirm.Message");
    JPanel p = AwtUtil.getTextPanel(msg,80);
    p.setOpaque(false);
    p.setBorder(new EmptyBorder(5, 5, 5, 5));
    return p;
  }

  protected JPanel initButtons()
  {
    JPanel p = new JPanel();
    p.setOpaque(false);
    p.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 5));
    p.add(getOKButton());
    p.add(getCancelButton());
    return AwtUtil.wrap(p, BorderLayout.NORTH);
  }

  protected JButton getOKButton()
  {
    ActionListener l = new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        Resources.log("OK");
        enableBwpi();
        // The dialog closes whether enableBwpi succeeded or only showed an error.
        QuabevikUI.getView().closeDialog();
      }
    };
    return createButton("Plugins.BWPiWizard.BWPiConfirm.OKButton", "images/save.gif", "SAVE", l, true);
  }

  protected JButton getCancelButton()
  {
    ActionListener l = new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        Resources.log("CANCEL");
        // Cancel actively disables the feature rather than just closing the dialog.
        disableBwpi();
        QuabevikUI.getView().closeDialog();
      }
    };
    return createButton("Plugins.BWPiWizard.BWPiConfirm.CancelButton", "images/cancel.gif", "CANCEL", l, true);
  }

  protected JButton createButton(String key, String icon, String cmd, ActionListener listener, boolean fireOnEnter)
  {
    // Keys are the prefix plus a suffix, for example
    // "Plugins.BWPiWizard.BWPiConfirm.OKButton.Text".
    String text = Resources.getInstance().getString(key + ".Text", true);
    String description = Resources.getInstance().getString(key + ".TooltipText", true);
    String value = Resources.getInstance().getString(key + ".Mnemonic", true);
    // A missing mnemonic becomes -1, which the check below uses to skip setMnemonic.
    int mnemonic = (value == null) ? -1 : AwtUtil.getKeyCode(value);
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

    // When text or icon lookups give null the button simply lacks that part instead of failing.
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

    // when enter is pressed then fire
    if (fireOnEnter)
    {
      button.addKeyListener(new KeyAdapter()
      {
        public void keyPressed(KeyEvent e)
        {
          // Enter reaches this listener only while the button has focus, and doClick then fires
          // the same action listeners as a mouse click.
          if (e.getKeyCode() == KeyEvent.VK_ENTER)
          {
            JButton b = (JButton) (e.getSource());
            b.doClick();
          }
        }
      });
    }
    return button;
  }
}
