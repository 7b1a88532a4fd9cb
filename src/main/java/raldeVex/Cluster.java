package raldeVex;

import conflicts.Mapping;

import java.util.Vector;

/**
 * A set of mappings that Clustering scores against others and merges.
 */
public interface Cluster {

	/**
	 * A new cluster holding only the given mapping.
	 */
	public Cluster instanciate(Mapping mapping, float mean, float std);

	/**
	 * Overlap with other, from 0 for none to 1.
	 */
	public double getScore(Cluster other);

	public Cluster merge(Cluster other);

	public double getLastMergingScore();

	public Vector<Mapping> getMappings();

	public String getRCoordinates();

	public String toRObject(String border, String col, boolean solid);
}
