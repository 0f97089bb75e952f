/*
 * Loads the sample library's text list into a Taxonomy and checks its counts and lookups: two
 * families, two species and three recordings, one species found by id and one recording found by
 * file name, with their titles.
 */
package com.welmelix.quabevik.tools.taxonomy;

import static org.junit.Assert.assertEquals;

import com.welmelix.quabevik.tools.library.Recording;
import com.welmelix.quabevik.tools.library.Species;
import com.welmelix.quabevik.tools.library.ToolsFixture;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TaxonomyTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsFamiliesSpeciesAndRecordingsFromATextList() throws Exception {
		// samples copies every sample file, the recordings folder included, into the temp folder
		// and returns that folder.
		File data = new File(ToolsFixture.samples(tmp.getRoot()), "data.txt");
		Taxonomy t = new Taxonomy(data);
		// The title comes from the list's file name without its extension.
		assertEquals("data", t.getTitle());
		assertEquals(2, t.getFamilies().size());
		assertEquals(2, t.countSpecies());
		assertEquals(3, t.countRecordings());
		Species yellow = (Species) t.getNode("warblers-yellow", Species.class);
		assertEquals("Warblers, Yellow", yellow.getTitle());
		assertEquals(2, yellow.getChildCount());
		Recording cardinal = t.getRecording("cardinal.mp3");
		assertEquals("Northern Cardinal", cardinal.getTitle());
		assertEquals("northern_cardinal", cardinal.getAnnouncementSrc());
	}
}
