/*
 * Runs SplitMixed on a normal sample whose cluster file holds one deletion and on a mixed sample,
 * from tab-separated or BAM input. The tests check the rows of the .clusters output, the mapping
 * and info files, the optional annotation files, the per-mapping classification and the error
 * exits. Inputs builds the files in a temporary folder; error cases run in a child JVM because
 * they end in System.exit.
 */
package conflicts;

import static conflicts.Inputs.*;
import static org.junit.Assert.*;

import java.io.BufferedWriter;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SplitMixedTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// A normal deletion of about 1000 bases between 1950 and 3150, as three pairs of 50-base reads.
	static final String CLUSTER = "n1 . . 1900 . . 3200 50 60 n2 . . 1950 . . 3250 50 60 n3 . . 1920 . . 3150 50 60 END";

	/**
	 * Runs SplitMixed with insert sizes 200 to 500 and clusters of at least two pairs; m1 and m2
	 * fit the normal deletion, s1 and s2 show a smaller one inside it.
	 */
	private List<String> split(String ending, String... sideFiles) throws Exception {
		File dir = tmp.getRoot();
		String normal = tsvPair("c1", 1000, 1250, 60, 50) + tsvPair("n1", 1851, 3200, 60, 50);
		String mixed = tsvPair("m1", 1891, 3180, 60, 50) + tsvPair("m2", 1881, 3170, 60, 50)
			+ tsvPair("s1", 2251, 2851, 60, 50) + tsvPair("s2", 2271, 2870, 60, 50);
		String normalFile, mixedFile;
		if (ending.equals(".bam")) {
			normalFile = bam(dir, "normal", samPair("c1", 1000, 1250) + samPair("n1", 1851, 3200), false);
			mixedFile = bam(dir, "mixed", samPair("m1", 1891, 3180) + samPair("m2", 1881, 3170)
				+ samPair("s1", 2251, 2851) + samPair("s2", 2271, 2870), false);
		} else {
			normalFile = write(dir, "normal.tsv", normal);
			mixedFile = write(dir, "mixed.tsv", mixed);
		}
		String prefix = new File(dir, "out").getPath();
		// Arguments in order: cluster file, normal insert range, minimum cluster size, normal
		// mappings, mixed insert range, mixed mappings, output prefix, then any annotation files.
		String[] args = { write(dir, "normal.clusters", CLUSTER + "\n"), "200", "500", "2", normalFile, "200", "500", mixedFile, prefix };
		String[] all = new String[args.length + sideFiles.length];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(sideFiles, 0, all, args.length, sideFiles.length);
		SplitMixed.main(all);
		return Files.readAllLines(new File(prefix + ".clusters").toPath());
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()));
	}

	@Test
	public void splitsMixedSampleFromTabSeparatedFiles() throws Exception {
		List<String> rows = split(".tsv");
		assertEquals(4, rows.size());
		assertTrue(rows.get(0).startsWith("#ID\tTYPE\tHET\tLL\tL\tR\tRR"));
		// LL 1851 and RR 3299 are the outer read ends of n1 and n2, and L 1950 and R 3150 the
		// innermost ends of n2 and n3; 899 to 1129 is where the three TLEN ranges overlap, n3's
		// TLEN of 1329 giving the upper 1129.
		assertEquals("0\tNORMAL\thom\t1851\t1950\t3150\t3299\t899\t1129\t3\t60.0\t60.0\t-\t-\t-\t-\t-\t-", rows.get(1));
		// REFINED counts 5 pairs: the cluster's three plus m1 and m2.
		assertEquals("0\tREFINED\t---\t1851\t1950\t3150\t3299\t899\t1129\t5\t60.0\t60.0\t-\t-\t-\t-\t-\t-", rows.get(2));
		// s1 and s2 have TLENs 650 and 649, giving 150 to 450 and 149 to 449, which overlap in 150
		// to 449.
		assertEquals("2\tSOMATIC\t---\t2251\t2320\t2851\t2919\t150\t449\t2\t60.0\t60.0\t-\t-\t-\t-\t-\t-", rows.get(3));
		assertTrue(read("out.clusters.mappings").contains("2\ts1,2300,2851,50,650,60.0\ts2,2320,2870,50,649,60.0"));
		assertTrue(read("out.mappings").contains("s1\t1\t2250\t2300\t+\t1\t2851\t2901\t-"));
		String info = read("out.info");
		assertTrue(info.contains("@1\t1\t1\t0\t0\t1\t0\n"));
		// The normal file gave c1 as concordant and n1 as a deletion.
		assertTrue(info.contains(">>> mappings read: 1 concordant, 1 deletions, 0 insertions (discarded); 0 unpaired reads"));
		assertTrue(info.contains("@2\t0\t4\t0\t0\t\n"));
		assertTrue(info.contains("@3\t1\t1\t2\t0\t4\t0\t0\n"));
	}

	@Test
	public void splitsMixedSampleFromBamFiles() throws Exception {
		List<String> rows = split(".bam");
		assertEquals(4, rows.size());
		assertTrue(rows.get(2).startsWith("0\tREFINED\t---\t1851\t1950\t3150\t3299\t899\t1129\t5\t"));
		assertTrue(rows.get(3).startsWith("2\tSOMATIC\t---\t2251\t2320\t2851\t2919\t150\t449\t2\t"));
		// With no list for them, concordant pairs in a BAM file are skipped before they are counted.
		assertTrue(read("out.info").contains("@2\t0\t4\t0\t\n"));
	}

	@Test
	public void supportsNormalClusterWithLargestFittingSet() throws Exception {
		// a1 and a2 narrow the deletion from the left and b from the right: each fits alone and a1
		// fits with a2, but b fits with neither, so b is split off
		File dir = tmp.getRoot();
		String mixed = write(dir, "mixed.tsv", tsvPair("m1", 1891, 3180, 60, 50) + tsvPair("m2", 1881, 3170, 60, 50)
			+ tsvPair("a1", 2051, 3300, 60, 50) + tsvPair("a2", 2041, 3290, 60, 50) + tsvPair("b", 1751, 2950, 60, 50));
		String prefix = new File(dir, "out").getPath();
		SplitMixed.main(new String[] { write(dir, "normal.clusters", CLUSTER + "\n"), "200", "500", "2",
			write(dir, "normal.tsv", tsvPair("n1", 1851, 3200, 60, 50)), "200", "500", mixed, prefix });
		List<String> rows = Files.readAllLines(new File(prefix + ".clusters").toPath());
		// The seven pairs are the cluster's three, m1, m2, a1 and a2; a1 moves L to 2051+49 = 2100
		// and RR to 3300+49 = 3349.
		assertTrue(rows.get(2), rows.get(2).startsWith("0\tREFINED\t---\t1851\t2100\t3150\t3349\t899\t1049\t7\t"));
		// b alone forms the second cluster, its TLEN of 1249 giving 749 to 1049.
		assertTrue(rows.get(3), rows.get(3).startsWith("2\tSOMATIC\t---\t1751\t1800\t2950\t2999\t749\t1049\t1\t"));
	}

	@Test
	public void annotatesClustersWithSideFiles() throws Exception {
		File dir = tmp.getRoot();
		String nearest = write(dir, "nearest.tsv", "#start\tend\tchr\tname\tstrand\n100\t1500\t1\tGENEA\t+\n4000\t5000\t1\tGENEB\t-\n");
		String genes = write(dir, "genes.tsv", "#chr\tstart\tend\tname\n1\t2000\t2100\tGENEIN\n1\t2400\t2500\tx\tGENE2\n1\t5000\t6000\tFAR\n");
		String dups = write(dir, "dups.csv", "#\n"
			+ "x,DUP1,,,,,,,,,,,,1900,3200\n"
			+ "x,DUP2,,,,,,,,,,,,2300,2900\n");
		List<String> rows = split(".tsv", nearest, genes, dups);
		// 451 is L 1950 minus GENEA's end 1500 plus one, and 851 is GENEB's start 4000 minus R
		// 3150 plus one; GENEIN and GENE2 lie between L and R, and FAR does not.
		assertTrue(rows.get(1).endsWith("\tGENEA(+)\t451\tGENEB(-)\t851\tGENEIN,GENE2\tDUP1"));
		// For the somatic row the same sums give 2320-1500+1 = 821 and 4000-2851+1 = 1150, and
		// only GENE2 lies between 2320 and 2851.
		assertTrue(rows.get(3).endsWith("\tGENEA(+)\t821\tGENEB(-)\t1150\tGENE2\tDUP1,DUP2"));
	}

	@Test
	public void classifiesMappingsAgainstCluster() {
		Cluster c = new Cluster(CLUSTER, 0, 500, 200);
		// fits the cluster's deletion size and inner span
		assertEquals('n', SplitMixed.checkCompatibility(new Mapping(1940, 3180, "m", 60.0, (short) 50), c, 200, 500));
		// long reads leave fewer than ranMin uncovered bases inside the cluster
		assertEquals('s', SplitMixed.checkCompatibility(new Mapping(2500, 2600, "m", 60.0, (short) 500), c, 200, 500));
		// a smaller deletion inside: no stretch of ranMin bases is free of it
		assertEquals('b', SplitMixed.checkCompatibility(new Mapping(2300, 2851, "m", 60.0, (short) 50), c, 200, 500));
		// reaches well past the cluster, leaving room for both
		assertEquals('?', SplitMixed.checkCompatibility(new Mapping(3000, 4500, "m", 60.0, (short) 50), c, 200, 500));
	}

	@Test
	public void tabSeparatedReaderSortsAndDropsPairs() throws Exception {
		String file = write(tmp.getRoot(), "pairs.tsv", tsvPair("conc", 1000, 1250, 30, 50)
			+ tsvPair("lowconc", 2000, 2250, 10, 50) + tsvPair("del", 3000, 4000, 30, 50)
			+ tsvPair("zero", 5000, 6000, 0, 50) + tsvPair("short", 7000, 7020, 30, 50)
			+ tsvPair("single", 8000, 8000, 30, 50).split("\n")[0] + "\n");
		Mappings concordant = new Mappings(), deletions = new Mappings();
		StringWriter info = new StringWriter();
		BufferedWriter writer = new BufferedWriter(info);
		// 7020 is the right position of the short pair, which still counts though it is dropped;
		// the unpaired line at 8000 does not count.
		assertEquals(7020, SplitMixed.readMappings(file, 200, 500, concordant, deletions, writer));
		writer.flush();
		// Only conc and del remain: lowconc with quality 10 and zero with quality 0 are dropped,
		// short has TLEN 70, below 200, and single has no mate.
		assertEquals("[conc,1049,1250,50,300,30.0]", concordant.toString());
		assertEquals("[del,3049,4000,50,1050,30.0]", deletions.toString());
		assertTrue(info.toString().contains("@2\t2\t1\t1\t1\t"));
	}

	@Test
	public void endsOnBadInput() throws Exception {
		File dir = tmp.getRoot();
		String tsv = write(dir, "pairs.tsv", tsvPair("n1", 1851, 3200, 60, 50));
		String out = run(SplitMixed.class, new File(dir, "none.clusters").getPath(), "200", "500", "2", tsv, "200", "500", tsv);
		assertTrue(out, out.startsWith("1\n") && out.contains("FileNotFoundException"));
		String reversed = write(dir, "reversed.clusters", "n1 . . 3200 . . 1900 50 60 END\n");
		out = run(SplitMixed.class, reversed, "200", "500", "2", tsv, "200", "500", tsv);
		assertTrue(out, out.startsWith("1\n") && out.contains("*** Unexpected input! l>r in line:"));
		// n2's TLEN of 699 allows only 199 to 499, which cannot meet n1's 899 to 1199.
		String apart = write(dir, "apart.clusters", "n1 . . 1900 . . 3200 50 60 n2 . . 1900 . . 2500 50 60 END\n");
		out = run(SplitMixed.class, apart, "200", "500", "2", tsv, "200", "500", tsv);
		assertTrue(out, out.startsWith("1\n") && out.contains("Trapezoid: ranMin(=899) > ranMax(=499)"));
		// The mixed file must exist; here only the normal inputs do.
		out = run(SplitMixed.class, write(dir, "ok.clusters", CLUSTER + "\n"), "200", "500", "2", tsv, "200", "500", new File(dir, "none.bam").getPath(), new File(dir, "o").getPath());
		assertTrue(out, out.startsWith("1\n") && out.contains("*** File not found: "));
	}
}
