/*
 * Groups mate-pair mappings and keeps a Trapezoid that bounds them. Each added mapping raises l,
 * lowers r, widens ll and rr outward, and narrows [ranMin, ranMax] using the mapping's length. The
 * refine methods then shrink l and r further using the spans of neighbouring clusters or mappings,
 * and exit the program if the range becomes empty. A clone gets its own Mappings vector and
 * Trapezoid but shares the Mapping objects. Clusters are ordered by id.
 */
package conflicts;

import java.util.Vector;

public class Cluster implements Comparable<Object> {

	public Mappings mappings;
	public Trapezoid trapezoid;
	public int id;
	public boolean isBiChr;
	public Cluster() {
		mappings = new Mappings();
		trapezoid = new Trapezoid();
		isBiChr = false;
	}

	/**
	 * This is an ordinary method, not a constructor: it replaces the mappings with the parsed text
	 * and sets id, but leaves trapezoid and isBiChr as they were.
	 */
	public void XCluster(String lines, int id) {
		mappings = new Mappings(lines);
		this.id = id;
	}
	
	public Cluster(Mappings m, Trapezoid t) {
		mappings = m;
		trapezoid = t;
		isBiChr = false;
	}
	
	public Cluster(String lines, int id, int ranMin, int ranMax){
		mappings = new Mappings(lines);
		trapezoid = new Trapezoid(lines, ranMin, ranMax);
		this.id = id;
		isBiChr = false;
	}
	
	public int size() {
		return mappings.size();
	}
	
	public Cluster clone() {
		Cluster result = new Cluster(mappings.clone(), trapezoid.clone());
		result.id = id;
		result.isBiChr = isBiChr;
		return result;
	}
	
	/**
	 * Adds m first and then tightens the trapezoid, so the mapping stays added even when false is
	 * returned. Example from a fresh Cluster() with fst 100, snd 300, readLen 50 and arguments
	 * ranMin 200, ranMax 400: the length is 299, so ranMax becomes 99 and ranMin stays max(-1,
	 * -101) = -1. Then l is 100, r is 300 and the gap is 199, so it returns true.
	 */
	public boolean add(Mapping m, int ranMin, int ranMax) {
		mappings.add(m );
		trapezoid.l = Math.max(trapezoid.l, m.fst );
		trapezoid.r = Math.min(trapezoid.r,  m.snd );
		trapezoid.ll = Math.min(trapezoid.ll, m.fst - m.readLen + 1);
		trapezoid.rr = Math.max(trapezoid.rr, m.snd + m.readLen -1);
		trapezoid.ranMax = Math.min( trapezoid.ranMax,m.getLength() - ranMin );
		trapezoid.ranMin = Math.max(trapezoid.ranMin, m.getLength() - ranMax );
		// The range is never allowed to exceed the gap strictly between l and r.
		trapezoid.ranMax = Math.min( trapezoid.ranMax, trapezoid.r - trapezoid.l - 1);
		if (trapezoid.ranMin > trapezoid.ranMax)
			return false;
		if (trapezoid.r - trapezoid.l -1 < trapezoid.ranMin)
			return false;
		return true;
	}
	
	/**
	 * Each add result is ignored, so mappings that make the trapezoid infeasible are still
	 * absorbed.
	 */
	public void addAll(Vector<Mapping> vm, int ranMin, int ranMax) {
		for (Mapping m : vm) {
			this.add(m , ranMin, ranMax);
		}
	}
	
	/**
	 * Stops at the first mapping that makes c infeasible. Because c is changed in place, the
	 * earlier mappings and the failing one all remain in c.
	 */
	public static boolean refine(Cluster c, Vector<Mapping> vm, int ranMin, int ranMax) {
		for (Mapping m : vm)
			if (!c.add(m, ranMin, ranMax))
				return false;
		return true;
	}
	
	/**
	 * A cluster whose ll lies left of ours counts as a left neighbour, so l moves up to at least
	 * its rr. Otherwise, a cluster reaching past our rr pulls r down to its ll. If the range is
	 * then empty, both trapezoids are printed and the JVM terminates.
	 */
	public void refineByOuterClusters(Vector<Cluster> clusters) {
		for (Cluster c : clusters) {
			if (c.trapezoid.ll < trapezoid.ll) {
				trapezoid.l = Math.max(trapezoid.l, c.trapezoid.rr);
			} else if (c.trapezoid.rr > trapezoid.rr) {
				trapezoid.r = Math.min(trapezoid.r, c.trapezoid.ll);
			}
		}
		trapezoid.ranMax = Math.min( trapezoid.ranMax, trapezoid.r - trapezoid.l - 1);
		if (trapezoid.ranMax < trapezoid.ranMin) {
			System.err.println("ERROR!!! cluster.refineByOuterClusters!");
			System.out.println("this: " + trapezoid.ll + " " + trapezoid.l + " " + 
					trapezoid.r + " " + trapezoid.rr + " " + trapezoid.ranMin + " " + trapezoid.ranMax );
			for (Cluster c : clusters) {
				System.out.println("c: " + c.trapezoid.ll + " " + c.trapezoid.l + " " + 
						c.trapezoid.r + " " + c.trapezoid.rr + " " + c.trapezoid.ranMin + " " + c.trapezoid.ranMax );
			}
			System.exit(1);
		}
	}

	/**
	 * Works like refineByOuterClusters, but each mapping's span from fst-readLen+1 to
	 * snd+readLen-1 stands in for a cluster's ll and rr.
	 */
	public void refineByOuterMappings(Vector<Mapping> oms) {
		for (Mapping om : oms) {
			if (om.fst - om.readLen + 1 < trapezoid.ll) {
				trapezoid.l = Math.max(trapezoid.l, om.snd + om.readLen -1);
			} else if (om.snd + om.readLen - 1 > trapezoid.rr) {
				 trapezoid.r = Math.min(trapezoid.r, om.fst - om.readLen + 1);
			}
		}
		trapezoid.ranMax = Math.min( trapezoid.ranMax, trapezoid.r - trapezoid.l - 1);
		if (trapezoid.ranMax < trapezoid.ranMin) {
			System.out.println("ERROR!!! cluster.refineByOuterMappings!");
			for (Mapping om : oms) {
				System.out.println((om.fst - om.readLen + 1) + " " + om.fst + " " + om.snd + " " + (om.snd + om.readLen -1));
			}
			System.exit(1);
		}
	}
	
	public String toString() {
		return id + ": " + trapezoid.ll + " " + trapezoid.l + " " + trapezoid.r + " " + trapezoid.rr + " " + trapezoid.ranMin + " " + trapezoid.ranMax;
	}

	/**
	 * Subtracts the ids, so a negative result means this cluster's id is smaller.
	 */
	@Override
	public int compareTo(Object o) {
		Cluster c = (Cluster)o;
		return id-c.id;
	}

}
