/*
 * Ties a Cluster to several lists of Mapping objects and ranks components by a count of those
 * mappings, largest first.
 */
package conflicts;

import java.util.Vector;

public class Component implements Comparable<Object> {
	Cluster cluster;
	Vector<Mapping> 
		supNormal = new Vector<>(),
		confBlockNormal = new Vector<>(),
		confSplitNormal = new Vector<>(),
		noConfNormalSplit = new Vector<>(),
		noConfNormalBlock = new Vector<>();
	Vector<Mapping> concordants = null;
	public Component(Cluster cluster) {
		this.cluster = cluster;
	}
	public Component() {
		
	}
	/**
	 * Returns a new Vector holding supNormal, confBlockNormal, noConfNormalBlock and, when it is
	 * set, concordants; the two split lists are left out.
	 */
	public Vector<Mapping> getAllMappings() {
		Vector<Mapping> result = (Vector<Mapping>)supNormal.clone();
		result.addAll(confBlockNormal);
		result.addAll(noConfNormalBlock);
		if (concordants != null)
			result.addAll(concordants);
		return result;
	}
	/**
	 * Counts the same lists as getAllMappings, and adds the cluster's own size only when
	 * concordants is non-null.
	 */
	public Integer size() {
		return 
		noConfNormalBlock.size()+
		confBlockNormal.size()+
		supNormal.size()+
		(concordants == null ? 0: (concordants.size() + cluster.size()));
	}
	/**
	 * The result is negated so that sorting puts bigger components first.
	 */
	@Override
	public int compareTo(Object o) {
		return -(size()-((Component)o).size());
	}
}
