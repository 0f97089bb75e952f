/*
 * Swing panel for the upload dialog that reports recording-upload progress and then offers an
 * optional firmware download. The data layer drives it through the UploadListener callbacks
 * (start, progress, finish, cancel, error), which update the status label and progress bar and
 * toggle a single OK/Cancel button in the bottom grid cell. When the OK handler runs,
 * completeUpload either closes the dialog or, if uploadStarted found newer firmware, swaps that
 * cell for a firmware panel whose OK starts a download reported through the DownloadListener
 * callbacks. During a download a timer task advances the bar, and reset returns everything to the
 * OK-button state before a new run.
 */
package com.welmelix.quabevik.ui.viewer;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.awt.GradientPanel;
import com.welmelix.quabevik.data.DownloadListener;
import com.welmelix.quabevik.data.UploadListener;
import com.welmelix.quabevik.data.lang.LocationData;
import com.welmelix.quabevik.data.lang.Version;
import com.welmelix.quabevik.ui.Colors;
import com.welmelix.quabevik.ui.QuabevikUI;
import com.welmelix.quabevik.ui.lang.Location;
import com.welmelix.quabevik.util.AwtUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Keeps the button shown in row 2 of the container consistent with upload state: dialogButton
 * names the OK or Cancel button currently added, or is null while the firmware panel occupies that
 * cell.
 */
public class UploadBean extends GradientPanel
  implements UploadListener, DownloadListener, LocationListener
{
  /**
   * Shared by every cell that add places, giving each component a 3-pixel margin on all sides.
   */
  protected static final Insets CELL_INSETS = new Insets( 3, 3, 3, 3 );

  protected static final Font HEADER_FONT = new Font( "SansSerif", Font.BOLD, 11 );
  protected static final Font FONT = new Font( "SansSerif", Font.PLAIN, 11 );

  /**
   * Assigned by getProgressBar during init, so it is non-null for every callback that follows.
   */
  protected JProgressBar progressBar;
  JLabel statusLabel;
  JButton cancelButton;
  JButton okButton;
  /**
   * The OK or Cancel button now added to the container, or null after showFirmwareButtonPanel
   * removed it; swapButtons and hideFirmwareButtonPanel read it to decide what to remove and add.
   */
  JButton dialogButton;
  JButton helpFirmwareButton;
  JButton okFirmwareButton;
  JButton cancelFirmwareButton;

  /**
   * The grid panel built in init; layout and constraints below belong to it and are reused by
   * every add call.
   */
  JPanel container;
  GridBagLayout layout;
  GridBagConstraints constraints;

  /**
   * Set by locationSelected and cleared by selectionCancelled or getNextLocation; its id is saved
   * by completeUpload when the dialog closes.
   */
  Location selectedLocation;
  /**
   * Becomes true only in uploadStarted when newer firmware exists, and false again in reset or
   * downloadFinished.
   */
  boolean needsUpdate = false;
  JPanel firmwareButtonPanel;
  DownloadProgressTask downloadProgressTask;

  public UploadBean()
  {
    super( Colors.LIGHT_GREY, Colors.WHITE, 1 );
    init();
  }

  /**
   * Prepares the panel for a new run: the firmware panel or Cancel button is replaced by OK, the
   * bar is back to 0 of 100 and the firmware flag is cleared.
   */
  public void reset()
  {
    hideFirmwareButtonPanel();

    statusLabel.setText( Resources.getInstance().getString( "UploadDialog.StatusLabel.Prepare" ) );
    needsUpdate = false;
    progressBar.setValue( 0 );
    progressBar.setMaximum( 100 );
    downloadProgressTask = null;
  }

  /**
   * @see com.welmelix.quabevik.ui.viewer.LocationListener#locationSelected(com.welmelix.quabevik.ui.lang.Location)
   */
  public void locationSelected( Location location )
  {
    // A null location is kept as null (no selection) but is not passed on to the view as the last
    // update location.
    selectedLocation = location;
    if ( location != null )
    {
      QuabevikUI.getView().setLastUpdateLocation( location );
    }
  }

  /**
   * @see com.welmelix.quabevik.ui.viewer.LocationListener#selectionCancelled()
   */
  public void selectionCancelled()
  {
    selectedLocation = null;
  }

  /**
   * @see com.welmelix.quabevik.data.UploadListener#getNextLocation(com.welmelix.quabevik.data.lang.LocationData, java.util.Date)
   */
  public LocationData getNextLocation( LocationData lastLocation, Date lastDate )
  {
    // Cleared first so that the returned value is only what locationSelected stored while
    // showUploadEditor ran; if selectionCancelled ran or nothing was selected, null is returned.
    selectedLocation = null;
    QuabevikUI.getView().showUploadEditor( lastDate );
    Resources.log( "UploadBean - NextLocation. selected location: " + selectedLocation );
    return selectedLocation;
  }

  /**
   * @see com.welmelix.quabevik.data.UploadListener#uploadStarted(int, int)
   */
  public void uploadStarted( int availableCount, int installedFirmwareVersion )
  {
    Version latestFirmwareVersion = QuabevikUI.getModel().getLatestFirmwareVersion();
    // Only the major part of the latest version is compared with the installed number, e.g. latest
    // 3.x against installed 2 sets the flag, latest 2.x against 2 leaves it unchanged.
    if ( latestFirmwareVersion.getMajor() > installedFirmwareVersion )
    {
      needsUpdate = true;
    }

    Resources.log( "UploadBean - uploadStarted. Installed Firmware version " + installedFirmwareVersion + " latest " + latestFirmwareVersion + " needsUpdate " + needsUpdate );
    Resources.log( "UploadBean- uploadStarted.  availableCount " + availableCount );

    if ( availableCount > 0 )
    {
      // Starting from the OK button that reset leaves in place, this swaps in Cancel for the
      // duration of the upload; with no recordings the button stays as it is.
      swapButtons();
      // The maximum becomes the recording count, so later uploadProgress values map one-to-one
      // onto the bar, e.g. 4 of 8 fills half.
      progressBar.setMaximum( availableCount );
      progressBar.setValue( 0 );
      updateStatus( Resources.getInstance().getString( "UploadDialog.StatusLabel.Status" ), 0, availableCount );
    }
    else
    {
      updateStatus( Resources.getInstance().getString( "UploadDialog.StatusLabel.NoRecordings" ), 0, 0 );
    }
  }

  /**
   * @see com.welmelix.quabevik.data.UploadListener#uploadProgress(int)
   */
  public void uploadProgress( int uploadCount )
  {
    // The total comes from the bar maximum set in uploadStarted, so the label and bar always agree
    // on the denominator.
    updateStatus( Resources.getInstance().getString( "UploadDialog.StatusLabel.Status" ),
                  uploadCount,
                  progressBar.getMaximum() );
    progressBar.setValue( uploadCount );
  }

  /**
   * @see com.welmelix.quabevik.data.UploadListener#uploadFinished()
   */
  public void uploadFinished()
  {
    Resources.log( "UploadBean.uploadFinished" );
    // Read before swapping so the label and bar both end at their full count, whatever the last
    // progress value was.
    int max = progressBar.getMaximum();
    // Toggles Cancel back to OK, so clicking OK now leads to completeUpload.
    swapButtons();
    updateStatus( Resources.getInstance().getString( "UploadDialog.StatusLabel.Done" ), max, max );
    progressBar.setValue( max );
  }

  /**
   * @see com.welmelix.quabevik.data.UploadListener#uploadCancelled()
   */
  public void uploadCancelled()
  {
    Resources.log( "UploadBean.uploadCancelled" );
    swapButtons();
    // Keeps the count reached so far rather than resetting it, so the label shows how many
    // recordings arrived before the cancel.
    updateStatus( Resources.getInstance().getString( "UploadDialog.StatusLabel.Cancelled" ), progressBar.getValue(), progressBar.getMaximum() );
  }

  /**
   * @see com.welmelix.quabevik.data.UploadListener#uploadError(String)
   */
  public void uploadError( String msg )
  {
    Resources.log( "UploadBean.uploadError " + msg );
    // Swaps only when Cancel is showing, so an error that arrives while OK is already shown does
    // not turn it back into Cancel.
    if ( dialogButton == cancelButton )
    {
      swapButtons();
    }

    updateStatus( Resources.getInstance().getString( "UploadDialog.StatusLabel.Error" ), progressBar.getValue(), progressBar.getMaximum() );
  }

  /**
   * @see com.welmelix.quabevik.data.UploadListener#noQuabevik()
   */
  public void noQuabevik()
  {
    updateStatus( Resources.getInstance().getString( "UploadDialog.StatusLabel.NoQuabevik" ), 0, 0 );
  }

  /**
   * Formats a resource pattern whose {0} is the count and {1} is the total; both are passed as
   * strings so MessageFormat prints them without locale grouping, e.g. 1234 stays "1234" rather
   * than "1,234".
   */
  protected void updateStatus( String format, int count, int max )
  {
    Object[] args = new Object[ 2 ];
    args[0] = String.valueOf( count );
    args[1] = String.valueOf( max );
    String msg = MessageFormat.format( format, args );

    statusLabel.setText( msg );
  }

  /**
   * @see com.welmelix.quabevik.data.DownloadListener#downloadStarting()
   */
  public void downloadStarting()
  {
    // A download has no known size, so the bar uses a fixed 0 to 100 scale that
    // DownloadProgressTask advances on a timer.
    progressBar.setMaximum( 100 );
    progressBar.setValue( 0 );
    updateStatus( Resources.getInstance().getString( "UploadDialog.StatusLabel.FirmwareStarted" ), 0, 100 );
    downloadProgressTask = new DownloadProgressTask();
    downloadProgressTask.start();
  }

  /**
   * @see com.welmelix.quabevik.data.DownloadListener#downloadError(String)
   */
  public void downloadError( String msg )
  {
    downloadProgressTask.cancel();
    hideFirmwareButtonPanel();
    // The message from the download layer is used directly as the format pattern, so any {0} or
    // {1} in it would become 0 and 100.
    updateStatus( msg,  0, 100 );
  }

  /**
   * @see com.welmelix.quabevik.data.DownloadListener#downloadFinished()
   */
  public void downloadFinished()
  {
    downloadProgressTask.cancel();
    // Forces the bar to full because the timer task may have stopped short of 100.
    progressBar.setValue( 100 );
    hideFirmwareButtonPanel();
    updateStatus( Resources.getInstance().getString( "UploadDialog.StatusLabel.FirmwareDone" ),  100, 100 );
    // Cleared so that a later OK click closes the dialog instead of offering the firmware panel
    // again.
    needsUpdate = false;
  }

  // offer the firmware update if one is needed, otherwise close the dialog and
  // store the last uploaded location in the properties
  protected void completeUpload()
  {
    // Runs from the OK button. While a firmware update is pending, the first click replaces OK
    // with the firmware panel rather than closing.
    if ( needsUpdate )
    {
      showFirmwareButtonPanel();
    }
    else
    {
      QuabevikUI.getView().closeDialog();
      if ( selectedLocation != null )
      {
        // The location id is stored as a string UI property; the dialog is closed before this
        // happens.
        Resources.getInstance().setUIProperty( "LastUploadedLocation", String.valueOf( selectedLocation.getId() ) );
      }
      QuabevikUI.getView().getNavigatorBean().refresh();
    }
  }

  protected void doUpdate()
  {
    // Passes this panel as the DownloadListener, so the controller reports back through
    // downloadStarting, downloadError and downloadFinished.
    QuabevikUI.getController().doDownload( this );
  }

  protected void cancelUpdate()
  {
    // Closes without storing the last uploaded location, unlike completeUpload.
    QuabevikUI.getView().closeDialog();
  }

  /**
   * Toggles between OK and Cancel in the shared row-2 cell. The old button is removed first so
   * only one component sits in that cell.
   */
  protected void swapButtons()
  {
    if ( dialogButton == okButton )
    {
      Resources.log( "swap buttons ok < cancel" );
      container.remove( okButton );
      dialogButton = cancelButton;
    }
    else if ( dialogButton == cancelButton )
    {
      Resources.log( "swap buttons cancel < ok" );
      container.remove( cancelButton );
      dialogButton = okButton;
    }

    add( container, dialogButton, 0, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, layout, constraints );

    repaint();
  }

  protected void showFirmwareButtonPanel()
  {
    // The firmware panel takes the same row-2 cell, so the current button must leave; dialogButton
    // becomes null to record that neither button is shown.
    container.remove( dialogButton );
    dialogButton = null;

    firmwareButtonPanel = getfirmwareButtonPanel();
    add( container, firmwareButtonPanel, 0, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, layout, constraints );

    statusLabel.setText( Resources.getInstance().getString( "UploadDialog.StatusLabel.NewFirmware" ) );

    repaint();
  }

  /**
   * Works from any state: firmware panel shown, Cancel shown or OK shown. Each ends with only OK
   * in row 2, and OK is not added twice when it is already there.
   */
  protected void hideFirmwareButtonPanel()
  {
    // remove firmware panel if it exists
    if ( firmwareButtonPanel != null )
    {
      container.remove( firmwareButtonPanel );
      firmwareButtonPanel = null;
    }

    // remove cancel button if it is shown
    if ( dialogButton == cancelButton )
    {
      container.remove( cancelButton );
    }

    // add ok button if it isn't shown
    if ( dialogButton != okButton )
    {
      // Also covers dialogButton being null after showFirmwareButtonPanel, where neither button is
      // in the container.
      add( container, okButton, 0, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, layout, constraints );
      dialogButton = okButton;
    }

    repaint();
  }

  /**
   * Builds a fresh transparent panel on each call but reuses the same three buttons, which Swing
   * moves into the new panel.
   */
  protected JPanel getfirmwareButtonPanel()
  {
    JPanel panel = new JPanel();

    panel.setBorder( new EmptyBorder( 0, 0, 0, 0 ) );
    panel.setOpaque( false );
    panel.setLayout( new FlowLayout() );
    panel.add( okFirmwareButton );
    panel.add( cancelFirmwareButton );
    panel.add( helpFirmwareButton );
    return panel;
  }

  /**
   * Lays out status label (row 0), progress bar (row 1, the only column that stretches
   * horizontally) and the Cancel button (row 2), then centres the grid in this panel.
   */
  protected void init()
  {
    layout = new GridBagLayout();
    constraints = new GridBagConstraints();
    JPanel panel = new JPanel();
    panel.setOpaque( false );
    panel.setBorder( new EmptyBorder( 3, 3, 3, 3 ) );
    panel.setLayout( layout );

    statusLabel = getHeaderLabel( Resources.getInstance().getString( "UploadDialog.StatusLabel.Prepare" ) );
    cancelButton = getCancelButton();
    okButton = getOKButton();

    helpFirmwareButton = getHelpFirmwareButton();
    cancelFirmwareButton = getCancelFirmwareButton();
    okFirmwareButton = getOKFirmwareButton();

    add( panel, statusLabel, 0, 0, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, layout, constraints );
    // getProgressBar stores the new bar in the field as a side effect, which the callbacks depend
    // on.
    add( panel, getProgressBar(), 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, layout, constraints );
    add( panel, cancelButton, 0, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, layout, constraints );
    // The panel opens showing Cancel; reset replaces it with OK before an upload starts.
    dialogButton = cancelButton;
    setLayout( new BorderLayout() );
    add( panel, BorderLayout.CENTER );
    // Kept so that swapButtons and the firmware methods can change the row-2 cell later.
    container = panel;
  }

  protected JProgressBar getProgressBar()
  {
    JProgressBar progressBar = new JProgressBar( JProgressBar.HORIZONTAL, 0, 100 );
    progressBar.setValue( 0 );
    progressBar.setBackground( Colors.FAINT_BLUE );
    this.progressBar = progressBar;
    return progressBar;
  }

  protected JButton getCancelButton()
  {
    ActionListener l = new ActionListener()
    {
      public void actionPerformed( ActionEvent e )
      {
        // Asks the controller to stop the upload; the resulting uploadCancelled callback swaps the
        // button back to OK.
        QuabevikUI.getController().cancelUpload();
      }
    };

    return createButton( "UploadDialog.CancelButton",
                         "images/cancel.gif",
                         "Cancel",
                         l,
                         true );
  }

  protected JButton getOKButton()
  {
    ActionListener l = new ActionListener()
    {
      public void actionPerformed( ActionEvent e )
      {
        completeUpload();
      }
    };

    return createButton( "UploadDialog.OKButton",
                         "images/ok.gif",
                         "OK",
                         l,
                         true );
  }

  protected JButton getHelpFirmwareButton()
  {
    ActionListener l = new ActionListener()
    {
      public void actionPerformed( ActionEvent e )
      {
        QuabevikUI.getView().showFirmwareInfo();
      }
    };

    return createButton( "UploadDialog.HelpFirmwareButton",
                         "images/help2.gif",
                         "Help Firmware",
                         l,
                         true );
  }

  protected JButton getCancelFirmwareButton()
  {
    ActionListener l = new ActionListener()
    {
      public void actionPerformed( ActionEvent e )
      {
        cancelUpdate();
      }
    };

    return createButton( "UploadDialog.CancelFirmwareButton",
                         "images/cancel.gif",
                         "Cancel Firmware",
                         l,
                         true );
  }

  protected JButton getOKFirmwareButton()
  {
    ActionListener l = new ActionListener()
    {
      public void actionPerformed( ActionEvent e )
      {
        doUpdate();
      }
    };

    return createButton( "UploadDialog.OKFirmwareButton",
                         "images/ok.gif",
                         "OK Firmware",
                         l,
                         true );
  }

  /**
   * Places one component in a single grid cell. The pady argument becomes internal vertical
   * padding, and width and height are always one cell.
   */
  protected void add( JPanel container, JComponent c, int x, int y, int pady, double wtx, double wty, int anchor, int fill, GridBagLayout layout, GridBagConstraints constraints )
  {
    constraints.gridx = x;
    constraints.gridy = y;
    constraints.gridwidth = 1;
    constraints.gridheight = 1;
    constraints.weightx = wtx;
    constraints.weighty = wty;
    constraints.fill = fill;
    constraints.anchor = anchor;
    constraints.ipadx = 0;
    constraints.ipady = pady;
    constraints.insets = CELL_INSETS;

    // GridBagLayout stores a copy of the constraints, so the shared constraints object can be
    // reused for the next component.
    layout.setConstraints( c, constraints );
    container.add( c );
  }

  /**
   * Builds a dialog button from resource entries key.Text, key.TooltipText and key.Mnemonic; a
   * missing entry leaves that property unset, and cmd is only the action command.
   */
  protected JButton createButton( String key, String icon, String cmd, ActionListener listener, boolean fireOnEnter )
  {
    String text= Resources.getInstance().getString( key+".Text", true );
    String description = Resources.getInstance().getString( key+".TooltipText", true );
    String value = Resources.getInstance().getString( key+".Mnemonic", true );
    // A missing mnemonic entry gives -1, which the check below treats as no mnemonic.
    int mnemonic = value == null ? -1 : AwtUtil.getKeyCode( value );

    JButton button = new JButton();
    button.setActionCommand( cmd );
    button.setHorizontalTextPosition( SwingConstants.LEFT );
    button.setToolTipText( description );
    if ( listener != null )
    {
      button.addActionListener( listener );
    }
    if ( icon != null )
    {
      // The tooltip text doubles as the icon description.
      button.setIcon( new ImageIcon( Resources.getResource( icon ), description ) );
    }
    if ( text != null )
    {
      button.setText( text );
    }
    if ( mnemonic != -1 )
    {
      button.setMnemonic(mnemonic);
    }
    button.setFont( new Font( "SansSerif", Font.PLAIN, 10 ) );
    button.setMargin( new Insets( 1, 2, 1, 3 ) );
    button.setContentAreaFilled( false );

    // Makes Enter act like a click while the button has focus, by calling doClick on the event
    // source.
    if ( fireOnEnter )
    {
      button.addKeyListener( new KeyAdapter()
      {
        public void keyPressed( KeyEvent e )
        {
          if ( e.getKeyCode() == KeyEvent.VK_ENTER )
          {
            JButton b = (JButton) e.getSource();
            b.doClick();
          }
        }
      } );
    }

    return button;
  }

  protected JLabel getHeaderLabel( String text )
  {
    JLabel label = new JLabel( text );
    label.setFont( HEADER_FONT );
    label.setForeground( Colors.DGREY );
    return label;
  }

  protected JLabel getLabel( String text )
  {
    JLabel label = new JLabel( text );
    label.setFont( FONT );
    return label;
  }

  // advances the progress bar while the firmware download runs
  private class DownloadProgressTask extends TimerTask
  {
    Timer timer;

    public DownloadProgressTask()
    {
      // A daemon timer, so a running task does not keep the JVM alive; cancel stops this task.
      timer = new Timer( true );
    }

    public void start()
    {
      timer.scheduleAtFixedRate( this, 333, 333 );
    }

    /**
     * Runs on the timer's own thread, not on the Swing event thread.
     */
    public void run()
    {
      int val = progressBar.getValue() ;
      val += 10;
      // Capped so the bar rests at 100 until downloadFinished or downloadError cancels the task.
      progressBar.setValue( Math.min( 100, val ));
    }
  }
}
