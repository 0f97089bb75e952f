package com.welmelix.quabevik.util.bwpi;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.DataModel;
import com.welmelix.quabevik.data.ModelAdapter;
import com.welmelix.quabevik.ui.lang.Recording;
import com.welmelix.quabevik.ui.lang.Species;
import com.welmelix.quabevik.ui.lang.Visit;

/**
 * An implementation of ModelListener that saves BWPi species html assets when visits or recordings change.
 */
public class BWPiModelListener extends ModelAdapter {

  /**
   * One shared listener per program run; see getInstance.
   */
  private static BWPiModelListener instance;

  protected DataModel model;

  private BWPiModelListener(DataModel model) {
    this.model = model;
  }

  /**
   * Only the first call's model is kept. Later calls return that same listener and ignore their
   * argument.
   */
  public static synchronized BWPiModelListener getInstance(DataModel model) {
    if (instance == null) {
      instance = new BWPiModelListener(model);
    }

    return instance;
  }

  /**
   * Implements the <code>ModelListener.visitInfoModified</code> method.  Save BWPi species html asset
   * for each species in the <code>Visit</code>.
   */
  public void visitInfoModified(Visit visit) {

    // Only annotated species that have a BWPi id are returned, each once, so every species is
    // saved once per change.
    Species[] species = BWPiSpeciesHelper.getInstance().getSpecies(visit);
    // The data source id comes from the UI property BWPiDataSourceId and falls back to "user".
    String dataSourceId = Resources.getInstance().getUIProperty("BWPiDataSourceId", "user");
    BWPiSpeciesHelper.getInstance().saveSpeciesHtml(dataSourceId, model, species);
  }

  /**
   * Implements the <code>ModelListener.recordingAnnotated</code> method.  Save BWPi species html asset
   * for each species in the <code>Recording</code>.
   */
  public void recordingAnnotated(Visit visit, Recording recording) {

    Species[] species = BWPiSpeciesHelper.getInstance().getSpecies(recording);
    String dataSourceId = Resources.getInstance().getUIProperty("BWPiDataSourceId", "user");
    BWPiSpeciesHelper.getInstance().saveSpeciesHtml(dataSourceId, model, species);
  }
}
