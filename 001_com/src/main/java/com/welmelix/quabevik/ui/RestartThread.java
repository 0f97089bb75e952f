/*
 * Thread that waits one second, then rebuilds the UI from a new instance of the data model,
 * logging any failure instead of letting it escape run.
 */
package com.welmelix.quabevik.ui;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.DataModel;

public class RestartThread extends Thread
{
  QuabevikUI ui;
  DataModel dataModel;

  public RestartThread(QuabevikUI ui, DataModel dataModel)
  {
    super();
    this.ui = ui;
    this.dataModel = dataModel;
  }

  public void run()
  {
    try
    {
      Thread.currentThread().sleep(1000);
      ui.reinitUI(dataModel.newInstance());
      ui = null;
      dataModel = null;
    }
    catch (Exception e)
    {
      Resources.logStackTrace(e);
    }
  }
}
