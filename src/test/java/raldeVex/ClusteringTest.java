/*
 * Checks raldeVex clustering. Clustering merges Gaussian or geometric trapezoids whose overlap
 * score passes a threshold, and getClusteringThreshold derives that threshold from per-region
 * scores.
 */
package raldeVex;

import static org.junit.Assert.*;

import clusters.Region;
import conflicts.Mapping;

import java.util.Vector;

import org.junit.Test;

public class ClusteringTest {

	// a1 and a2 show one deletion of about 1050 bases, b one of 600 further right, d1 and d2 a third.
	static final Mapping A1 = new Mapping(1900, 3200, "a1", 60.0, (short) 50, (byte) 0, (byte) 1),
		A2 = new Mapping(1950, 3250, "a2", 60.0, (short) 50, (byte) 0, (byte) 1),
		B = new Mapping(3449, 4300, "b", 60.0, (short) 50, (byte) 0, (byte) 1),
		D1 = new Mapping(6049, 7500, "d1", 60.0, (short) 50, (byte) 0, (byte) 1),
		D2 = new Mapping(6069, 7530, "d2", 60.0, (short) 50, (byte) 0, (byte) 1);

	private static Vector<Float> one(float value) {
		Vector<Float> v = new Vector<Float>();
		v.add(value);
		return v;
	}

	private static Region region(Mapping... mappings) {
		Region region = new Region();
		for (Mapping m : mappings)
			region.addMapping(m);
		return region;
	}

	@Test
	public void clustersRegionWithGaussianTrapezoids() {
		// With threshold 0.5, a1 and a2 score about 0.80 and merge while b joins neither, leaving
		// two clusters.
		Vector<Cluster> clusters = Clustering.clusterMappingsGaussian(region(A1, A2, B), one(350), one(30), null, 0.5);
		assertEquals(2, clusters.size());
		Cluster merged = clusters.get(0);
		assertEquals("[a1,1900,3200,50,1399,60.0, a2,1950,3250,50,1399,60.0]", merged.getMappings().toString());
		// getLastMergingScore keeps the score at which the two merged.
		assertEquals(0.80, merged.getLastMergingScore(), 0.01);
		assertEquals("2151.0,3200", merged.getRCoordinates());
		// With solid false the polygon gets a dotted border, lty=3, and no fill colour.
		assertTrue(merged.toRObject("black", null, false).endsWith("x<-c(1950,3200,1950); y<-c(1950,3200,3200); polygon(x,y,border=\"black\", lty=3); "));
		assertEquals("[b,3449,4300,50,950,60.0]", clusters.get(1).getMappings().toString());
		// a score must pass the threshold, not only reach it
		assertEquals(3, Clustering.clusterMappingsGaussian(region(A1, A2, B), one(350), one(30), null, merged.getLastMergingScore()).size());
	}

	@Test
	public void thresholdIsMedianOfLowestScores() {
		Vector<Region> regions = new Vector<Region>();
		regions.add(region(A1, A2, B));
		regions.add(region(D1, D2));
		double a = new GaussianTrapezoid(A1, 350, 30).getScore(new GaussianTrapezoid(A2, 350, 30));
		double d = new GaussianTrapezoid(D1, 350, 30).getScore(new GaussianTrapezoid(D2, 350, 30));
		assertTrue(d < a);
		// lowest scores d, d, a, a and 1 for b, which overlaps nothing
		assertEquals(a, Clustering.getClusteringThreshold(regions, one(350), one(30)), 0);
		assertEquals(d, Clustering.getClusteringThresholdTest(regions, one(350), one(30)), 0);
		// No regions give a threshold of 0.
		assertEquals(0, Clustering.getClusteringThreshold(new Vector<Region>(), one(350), one(30)), 0);
	}

	@Test
	public void clustersGeometricTrapezoids() {
		Trapezoid a1 = new Trapezoid(A1, 350, 10);
		assertEquals("1901\t2919\t2181\t3199\t2121\t3199\t1901\t2979", a1.toString());
		Cluster[] trapezoids = { a1, a1.instanciate(A2, 350, 10), new Trapezoid(B, 350, 10) };
		double score = a1.getScore(trapezoids[1]);
		// Threshold 0.1 lets a1 merge with its copy for a2, while b stays alone.
		Vector<Cluster> clusters = Clustering.cluster(trapezoids, 0.1);
		assertEquals(2, clusters.size());
		assertEquals(2, clusters.get(0).getMappings().size());
		assertEquals(score, clusters.get(0).getLastMergingScore(), 0);
		assertEquals("1951,2969", clusters.get(0).getRCoordinates());
		assertTrue(clusters.get(0).toRObject("red", "grey", true).endsWith("polygon(x,y,border=\"red\",col=\"grey\"); "));
		assertEquals(0, new Trapezoid(A1, 350, 10).getScore(new Trapezoid(B, 350, 10)), 0);
		Cluster[] again = { new Trapezoid(A1, 350, 10), new Trapezoid(A2, 350, 10) };
		// As in the Gaussian case, a score equal to the threshold does not merge.
		assertEquals(2, Clustering.cluster(again, score).size());
	}
}
