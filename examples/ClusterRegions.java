import clusters.ReadBam;
import clusters.Region;
import raldeVex.Cluster;
import raldeVex.Clustering;

import java.util.Vector;

/**
 * Reads the deletion pairs of each region, clusters them with Gaussian trapezoids for an insert
 * size of 350 +- 30, and writes all pairs longer than 500 as GASV lines.
 * Arguments: regions file, BAM or header-less SAM file, GASV output file.
 */
public class ClusterRegions {
	public static void main(String[] args) {
		Vector<Region> regions = Region.readRegions(args[0]);
		ReadBam.readMappings(args[1], 200, 500, (byte) 0, regions);
		Vector<Float> means = new Vector<Float>(), std = new Vector<Float>();
		means.add(350f);
		std.add(30f);
		double threshold = Clustering.getClusteringThreshold(regions, means, std);
		System.out.println("threshold: " + threshold);
		for (Region region : regions) {
			System.out.println("region " + region.getBamRegion() + ": " + region.size() + " pairs");
			for (Cluster c : Clustering.clusterMappingsGaussian(region, means, std, null, threshold))
				System.out.println("  " + c.getMappings() + " score " + c.getLastMergingScore() + " R " + c.getRCoordinates());
		}
		ReadBam.bamToGASV(args[1], args[2], 500, "1");
	}
}
