/*
 * Receives selections from a BWPi tree, as either a species node or one asset.
 */
package com.welmelix.quabevik.ui.explorer;

import com.welmelix.quabevik.util.bwpi.BWPiAsset;
import com.welmelix.quabevik.util.bwpi.BWPiNode;

public interface BWPiTreeListener {
  public void assetSelected(BWPiAsset n);
  public void nodeSelected(BWPiNode n);
}
