/*
 * Runs one-off repairs on stored records through DataAccess and its Transactor. It fills missing
 * visit dates from the first recording, removes a superseded location when no visit uses it, and
 * deletes blank species while merging duplicate species that differ only in case. It also points
 * visits with an unknown location at HOME_PATCH_ID, aligns each visit's time zone with its
 * location's, and moves four country locations under other regions. Reads go through DataAccess
 * while writes are queued on a Transactor and committed. Each public fix catches its own
 * exceptions, logging most, so one failing repair does not stop a caller from running the next.
 */
package com.welmelix.quabevik.data;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.access.AccessException;
import com.welmelix.quabevik.data.access.DataAccess;
import com.welmelix.quabevik.data.access.Transactor;
import com.welmelix.quabevik.data.access.UpdateException;
import com.welmelix.quabevik.data.filters.LocationVisitFilter;
import com.welmelix.quabevik.data.filters.SpeciesAnnotationFilter;
import com.welmelix.quabevik.data.lang.AnnotationData;
import com.welmelix.quabevik.data.lang.LocationData;
import com.welmelix.quabevik.data.lang.RecordingData;
import com.welmelix.quabevik.data.lang.SpeciesData;
import com.welmelix.quabevik.data.lang.VisitData;
import com.welmelix.quabevik.ui.QuabevikUI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Repairs for known problems in stored data.
 */
public class DBFix {
  /**
   * Only visits dated at or below zero are touched, and only those with at least one recording;
   * they take the first recording's start time. All updates share one transactor committed once
   * after the loop, so an exception partway skips the commit and is only logged.
   */
  public static void fixDate(DataAccess da, DataAccessBridge dab) {
    try {
      VisitData[] allVisits = da.getVisitData();
      Transactor tx = da.getTransactor();
      for (int i = 0; i < allVisits.length; i++) {
        VisitData vd = allVisits[i];
        long date = vd.getDate();
        if (date <= 0) {
          RecordingData[] recordings = dab.getRecordings(vd, false);
          if (recordings != null && recordings.length > 0) {
            Resources.log("Fixing date on visit " + vd.getId());
            date = recordings[0].getStartTime();
            if (date <= 0) {
              // The fallback staggers visits by id: id 1234 gives 1234 % 1000 = 234, times 10000,
              // so 2,340,000 ms (39 minutes) before now.
              date = System.currentTimeMillis() - (vd.getId() % 1000) * 10000;
              QuabevikUI.showError("Invalid visit date adjusted to today. " + 
                          "Please enter correct date manually", "Data Error");
            }
            vd.setDate(date);               
            tx.updateVisit(vd);
          }
        }
      }
      tx.commit();
    } catch (Exception e) {
      Resources.logStackTrace(e);
    }
  }
  
  /**
   * Finds the location with the exact old description, then a location under the same parent whose
   * trimmed description equals "kent" ignoring case. The old one is deleted only when both exist
   * and no visit refers to it. If several entries match, the last one scanned wins, and any
   * exception is swallowed silently.
   */
  public static void fixKent(DataAccess da) {
    try {
      LocationData[] allLocations = da.getLocationData();
      LocationData oldKentDescriptionLocation = null;
      LocationData newKentDescriptionLocation = null;
      
      for (int j = 0; j < allLocations.length; j++) {              
        if (allLocations[j].getDescription().equals("Locations.Western_Palearctic.United_Kingdom.England.Kentucky")) {
          oldKentDescriptionLocation = allLocations[j];
        }
      }
      if (oldKentDescriptionLocation != null) {
        for (int j = 0; j < allLocations.length; j++) {
          LocationData ld = allLocations[j];
          if(ld.getDescription().trim().equalsIgnoreCase("kent") 
              && ld.getParentId() == oldKentDescriptionLocation.getParentId()){
            newKentDescriptionLocation = ld;
          }
        }
      }
      if (oldKentDescriptionLocation != null && newKentDescriptionLocation != null) {
        VisitData[] visitedKents = da.getVisitData(new LocationVisitFilter(oldKentDescriptionLocation));
        if (visitedKents.length == 0) {
          Transactor tx = da.getTransactor();
          tx.deleteLocation(oldKentDescriptionLocation.getId());
          tx.commit();
        }
      }
    } catch (Exception e) {
    }
  }
  
  /**
   * Descriptions that are blank after trimming are deleted; any other entry absorbs the later
   * entries that share its description. One transactor collects every deletion and annotation move
   * and commits once at the end.
   */
  public static void fixSpecies(DataAccess da) {
    try {
      SpeciesData[] spex = da.getSpeciesData();
      Transactor tx = da.getTransactor();
      for (int i = 0; i < spex.length; i++) {
        SpeciesData spec = spex[i];
        if (spec != null) { 
          String description = spec.getDescription().trim();
          if (description.equals("")) {
            deleteSpecies(tx, spec);
          } else {
            // findAndRemoveDups nulls the matches inside spex, so the null check skips them when
            // the outer loop reaches them and each duplicate is merged only once. Example: Robin,
            // robin, ROBIN at indexes 0 to 2 keeps index 0 and replaces 1 and 2.
            SpeciesData[] dups = findAndRemoveDups(spex, i);            
            for (int j = 0; j < dups.length; j++) {
              SpeciesData dup = dups[j];
              Resources.log("Replacing " + dup + " with " + spec);
              replaceSpecies(da, tx, dup, spec);
            }
          }
        }
      }
      tx.commit();
    } catch (Exception e) {
      Resources.logStackTrace(e);
    }
  }
  
  /**
   * Only entries after i are searched, so the earlier entry is always the keeper. Matching ignores
   * case but not surrounding spaces, and the caller's array is changed in place.
   */
  public static SpeciesData[] findAndRemoveDups(SpeciesData[] spex, int i) {
    List dupList = new ArrayList();
    String description = spex[i].getDescription();
    for (int j = i + 1; j < spex.length; j++) {
      SpeciesData posDup = spex[j];
      if (posDup != null &&
          description.equalsIgnoreCase(posDup.getDescription())) {
        dupList.add(posDup);
        spex[j] = null;
      }
    }    
    SpeciesData[] dups = new SpeciesData[dupList.size()];
    dupList.toArray(dups);
    return dups;
  }
    
  /**
   * Each visit whose location id resolves to nothing is moved to HOME_PATCH_ID. Then any visit
   * whose time zone is null or differs from its location's takes the location's zone. Every change
   * is committed straight away, so repairs made before an exception stay.
   */
  public static void fixTimeZone(DataAccess da) {
    Resources.log("Fixing location and timezone");
    try {
      VisitData[] allVisits = da.getVisitData();
      Transactor tx = da.getTransactor();
      for (int i = 0; i < allVisits.length; i++) {
        VisitData vd = allVisits[i];
        long locid = vd.getLocationId();
        LocationData locd = da.getLocationData(locid);
        if (locd == null) { // bad location id, patch it
          vd.setLocationId(DataModel.HOME_PATCH_ID); 
          locd = da.getLocationData(DataModel.HOME_PATCH_ID);
          Resources.log("Fixing visit " + vd.getId() + " setting location to " 
            + locd.getId() + " " + locd.getDescription());
          tx.updateVisit(vd);
          tx.commit();
        }
        String timezone = vd.getTimeZone();
        if (timezone == null || !timezone.equals(locd.getTimeZone())) { // bad timezone
          Resources.log("Fixing visit " + vd.getId() + " setting timezone to " 
            + locd.getTimeZone());
          vd.setTimeZone(locd.getTimeZone());
          tx.updateVisit(vd);
          tx.commit();
        }
      }
    } catch (Exception e) {
      Resources.logStackTrace(e);
    }
  }
    
  /**
   * Reparenting runs before renaming because both steps look locations up by their old
   * descriptions; renaming first would hide them from reparent. Each group has its own try, so a
   * reparent failure still lets the renames run, but within a group a failure skips the remaining
   * calls.
   */
  public static void fixLocations(DataAccess da) {
    // move countries to their correct regions
    try {
      reparent(da, "Locations.Nearctic.Uruguay", "Locations.Neotropical");
      reparent(da, "Locations.Neotropical.Equatorial_Guinea", "Locations.Afrotropical");
      reparent(da, "Locations.Oriental.Mauritius", "Locations.Afrotropical");
      reparent(da, "Locations.Afrotropical.Cambodia", "Locations.Oriental");
    } catch (Exception e) {}
    // change descriptions
    try {
      rename(da, "Locations.Nearctic.Uruguay", "Locations.Neotropical.Uruguay");
      rename(da, "Locations.Neotropical.Equatorial_Guinea", "Locations.Afrotropical.Equatorial_Guinea");
      rename(da, "Locations.Oriental.Mauritius", "Locations.Afrotropical.Mauritius");
      rename(da, "Locations.Afrotropical.Cambodia", "Locations.Oriental.Cambodia");
    } catch (Exception e) {}
  }
  
  /**
   * Changes only the description, and does nothing when the old description is not found. The
   * parent is fetched only for the log.
   */
  public static void rename(DataAccess da, String description, String newDescription) 
    throws AccessException, UpdateException, IOException {
    LocationData loc = findLocation(da, description);
    if (loc != null) {
      LocationData parent = da.getLocationData(loc.getParentId());
      Resources.log("Found: " + loc);
      Resources.log("Parent: " + parent);

      Transactor tx = da.getTransactor();
      loc.setDescription(newDescription);
      tx.updateLocation(loc);
      tx.commit();
      Resources.log("Fixed: " + loc);
    }
  }

  /**
   * Writes only when both keys resolve and the parent id differs, so a second run changes nothing.
   */
  public static void reparent(DataAccess da, String key, String parentKey) 
      throws AccessException, UpdateException, IOException {
    LocationData loc = findLocation(da, key);
    LocationData parent = findLocation(da, parentKey);

    if (loc != null && parent != null && loc.getParentId() != parent.getId()) {
      // fix it
      Transactor tx = da.getTransactor();
      loc.setParentId(parent.getId());
      tx.updateLocation(loc);
      tx.commit();
    }
  }

  /**
   * Loads every location on each call and returns the first exact, case-sensitive description
   * match, or null.
   */
  protected static LocationData findLocation(DataAccess da, String description) 
      throws AccessException, IOException {
    LocationData[] alllocations = da.getLocationData();
    for (int j = 0; j < alllocations.length; j++) {
      if (alllocations[j].getDescription().equals(description)) {
        return alllocations[j];
      }
    }
    return null;
  }
  
  protected static void deleteSpecies(Transactor tx, SpeciesData species) 
      throws IOException, AccessException, UpdateException {
        Resources.log("Deleting Species " + species.getId() + " because description is blank");       
        tx.deleteSpecies(species.getId());
      }
  
  /**
   * Annotations are moved to newSpecies before oldSpecies is deleted, so none is left pointing at
   * the removed id. Both writes go on the caller's transactor, which the caller commits.
   */
  protected static void replaceSpecies(DataAccess da, Transactor tx, SpeciesData oldSpecies, SpeciesData newSpecies) 
      throws IOException, AccessException, UpdateException {
    // switch annotation records to newSpecies
    AnnotationData[] ads = da.getAnnotationData(new SpeciesAnnotationFilter(oldSpecies));
    for (int i = 0; i < ads.length; i++) {
      AnnotationData ad = ads[i];
      ad.setSpeciesId(newSpecies.getId());
      tx.updateAnnotation(ad);
    }
    tx.deleteSpecies(oldSpecies.getId());
  }  
}
