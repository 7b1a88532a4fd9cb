/*
 * Checks ReadBam and Region on small SAM or BAM inputs built by Inputs. Deletion pairs land in the
 * region that holds them, and concordant pairs are kept only near given clusters or for named
 * reads. Ambiguous or damaged reads are dropped, and GASV lines are written for long pairs. Error
 * paths end the JVM, so they run through Call in a child process and are judged by exit code and
 * printed text.
 */
package clusters;

import static conflicts.Inputs.*;
import static org.junit.Assert.*;

import conflicts.Cluster;
import conflicts.Mapping;
import conflicts.Mappings;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReadBamTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// c1 is concordant, a1 and d1 are deletions, e1 a deletion across the end of the first region.
	static final String SAM = samPair("c1", 2000, 2250) + samPair("a1", 1851, 3200)
		+ samPair("e1", 3900, 4500) + samPair("d1", 6000, 7500);

	/**
	 * Calls the library in a child JVM for its error paths: regions file, GASV conversion, or a
	 * file to read.
	 */
	public static class Call {
		/**
		 * Picks the call from args[0]; any word but regions or gasv reads args[1] as mappings, so
		 * the tests pass read.
		 */
		public static void main(String[] args) {
			if (args[0].equals("regions"))
				Region.readRegions(args[1]);
			else if (args[0].equals("gasv"))
				ReadBam.bamToGASV(args[1], args[1] + ".gasv", 500, "1");
			else
				ReadBam.readMappings(args[1], 200, 500, new Mappings());
		}
	}

	private Vector<Region> readRegions(String file) throws Exception {
		// Two regions on chromosome 1, 1000-4000 and 5000-9000; the comment line and blank line
		// must yield no region, or get(0) and get(1) below would be wrong.
		Vector<Region> regions = Region.readRegions(write(tmp.getRoot(), "regions.txt", "# deletions\n1:1000-4000\n\n1:5000-9000\n"));
		// The byte 1 becomes the setID of the mappings read, as checked on d1.
		ReadBam.readMappings(file, 200, 500, (byte) 1, regions);
		return regions;
	}

	@Test
	public void readsDeletionsIntoRegions() throws Exception {
		// A sorted, indexed BAM file and header-less SAM text with the same pairs must fill the
		// regions alike.
		for (String file : new String[] { bam(tmp.getRoot(), "pairs", SAM, true), write(tmp.getRoot(), "pairs.sam", SAM) }) {
			Vector<Region> regions = readRegions(file);
			// a1's read starts 1851 and 3200 give left inner end 1851+49 = 1900 and TLEN
			// 3200-1851+50 = 1399; c1 is concordant and e1 runs past 4000, so neither region keeps
			// them.
			assertEquals("[a1,1900,3200,50,1399,60.0]", regions.get(0).getMappings().toString());
			assertEquals("[d1,6049,7500,50,1550,60.0]", regions.get(1).getMappings().toString());
			assertEquals(1, regions.get(1).getMappings().get(0).setID);
		}
	}

	@Test
	public void readsConcordantPairsNearClustersAndChosenReads() throws Exception {
		String file = write(tmp.getRoot(), "pairs.sam", SAM + samPair("c2", 8000, 8250));
		Vector<Cluster> clusters = new Vector<Cluster>();
		clusters.add(new Cluster("n1 . . 1900 . . 3200 50 60 END", 0, 500, 200));
		Mappings concordant = new Mappings(), deletions = new Mappings();
		// The return value 8250 is c2's right position, the largest in the file; only c1 lies near
		// the cluster 1900-3200, so c2 is not kept as concordant, while a1, e1 and d1 all count as
		// deletions.
		assertEquals(8250, ReadBam.readMappings(file, 200, 500, concordant, deletions, clusters, null));
		assertEquals("[c1,2049,2250,50,300,60.0]", concordant.toString());
		assertEquals(3, deletions.size());
		HashMap<String, Integer> reads = new HashMap<String, Integer>();
		reads.put("a1", 1);
		reads.put("c2", 1);
		concordant = new Mappings();
		deletions = new Mappings();
		// With no clusters but a map of read names, only a1 and c2 are kept, each in the list its
		// insert size selects.
		ReadBam.readMappings(file, 200, 500, concordant, deletions, null, null, reads);
		assertEquals("[c2,8049,8250,50,300,60.0]", concordant.toString());
		assertEquals("[a1,1900,3200,50,1399,60.0]", deletions.toString());
	}

	@Test
	public void dropsAmbiguousClippedAndFailedReads() throws Exception {
		// Each pair but a1 has one flaw: an XA alternative hit, an X0 count of 2, a soft clip,
		// flag 609 which adds the SAM QC-fail bit 512 to 97, or a left TLEN of 1400 that no longer
		// matches the mate's -1399.
		String file = write(tmp.getRoot(), "pairs.sam", samPair("a1", 1851, 3200)
			+ samPair("xa", 1851, 3200, 60, 50, "50M", "\tXA:Z:1,+500,50M,0;")
			+ samPair("x0", 1851, 3200, 60, 50, "50M", "\tX0:i:2")
			+ samPair("clip", 1851, 3200, 60, 50, "10S40M", "")
			+ samPair("qc", 1851, 3200).replace("\t97\t", "\t609\t")
			+ samPair("tlen", 1851, 3200).replace("\t1399\t", "\t1400\t"));
		Mappings deletions = new Mappings();
		ReadBam.readMappings(file, 200, 500, deletions);
		assertEquals("[a1,1900,3200,50,1399,60.0]", deletions.toString());
	}

	@Test
	public void writesGASVLines() throws Exception {
		File out = new File(tmp.getRoot(), "pairs.gasv");
		ReadBam.bamToGASV(write(tmp.getRoot(), "pairs.sam", SAM), out.getPath(), 500, "chr2");
		// Only pairs longer than 500 are written, in file order, so c1 with TLEN 300 is absent;
		// each read spans its start to start+49, and chr2 prints as 2.
		assertEquals("a1\t2\t1851\t1900\t+\t2\t3200\t3249\t-\n"
			+ "e1\t2\t3900\t3949\t+\t2\t4500\t4549\t-\n"
			+ "d1\t2\t6000\t6049\t+\t2\t7500\t7549\t-\n", new String(Files.readAllBytes(out.toPath())));
	}

	@Test
	public void parsesRegions() {
		assertEquals("chr2", Region.parseRegion("chr2").getBamRegion());
		assertEquals("chr2:1000", Region.parseRegion("chr2:1000").getBamRegion());
		assertEquals("chr2:1000-5000", Region.parseRegion("chr2:1000-5000").getBamRegion());
		assertNull(Region.parseRegion("chr2:first"));
		Region region = Region.parseRegion("chr2:1000-5000");
		// The region must hold both reads whole: the right read 4960-5009 ends past 5000, and a
		// left inner end of 1040 puts the read start at 991.
		assertTrue(region.containsMapping(new Mapping(1100, 4000, "in", 60.0, (short) 50, (byte) 2)));
		assertFalse(region.containsMapping(new Mapping(1100, 4960, "past end", 60.0, (short) 50, (byte) 2)));
		assertFalse(region.containsMapping(new Mapping(1040, 4000, "before begin", 60.0, (short) 50, (byte) 2)));
		assertFalse(region.containsMapping(new Mapping(1100, 4000, "other chromosome", 60.0, (short) 50, (byte) 3)));
		// chromosome 22 and X stay apart, and each prints under its own name
		assertFalse(Region.parseRegion("22:1000-5000").containsMapping(new Mapping(1100, 4000, "on X", 60.0, (short) 50, Mapping.convertChromosome("chrX"))));
		assertEquals("22", Mapping.convertChromosome(Mapping.convertChromosome("22")));
		assertTrue(Region.parseRegion("chr2:1000").containsMapping(new Mapping(1100, 90000, "open end", 60.0, (short) 50, (byte) 2)));
	}

	@Test
	public void endsOnBadInput() throws Exception {
		// Each case must exit with code 1, the first line run returns, and print its message.
		String out = run(Call.class, "regions", write(tmp.getRoot(), "regions.txt", "1:1000-4000\n1:begin-end\n"));
		assertTrue(out, out.startsWith("1\n") && out.contains("*** error: Regions file not formatted properly: 1:begin-end"));
		out = run(Call.class, "read", write(tmp.getRoot(), "short.sam", "a1\t97\t1\t1851\t60\t50M\t=\t3200\t1399\n"));
		assertTrue(out, out.startsWith("1\n") && out.contains("*** error: Incorrect file format. At least ten columns expected."));
		out = run(Call.class, "read", new File(tmp.getRoot(), "none.sam").getPath());
		assertTrue(out, out.startsWith("1\n") && out.contains("*** File not found: "));
		// a BAM file damaged halfway: samtools fails only after it has listed the first pairs
		StringBuilder sam = new StringBuilder();
		for (int i = 0; i < 3000; i++)
			sam.append(samPair("p" + i, 1851, 3200));
		File bam = new File(bam(tmp.getRoot(), "many", sam.toString(), false));
		byte[] bytes = Files.readAllBytes(bam.toPath());
		Arrays.fill(bytes, bytes.length / 2, bytes.length / 2 + 50, (byte) 0);
		Files.write(bam.toPath(), bytes);
		out = run(Call.class, "read", bam.getPath());
		assertTrue(out, out.startsWith("1\n") && out.contains("samtools"));
		out = run(Call.class, "gasv", bam.getPath());
		assertTrue(out, out.startsWith("1\n") && out.contains("samtools"));
	}
}
