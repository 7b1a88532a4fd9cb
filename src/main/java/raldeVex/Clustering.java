/*
 * Merges Cluster objects greedily by pairwise score until no pair scores above a threshold, and
 * derives that threshold from the scores of overlapping mappings within regions. cluster keeps one
 * priority queue per index, holding scores against every live higher index. A cross-reference
 * table points at each queued Pair, so stale entries are marked with clusterID -1 and skipped when
 * they reach the head rather than searched for. clusterMappingsGaussian wraps each mapping of one
 * region in a GaussianTrapezoid and hands the array to cluster; the two threshold methods build
 * the same trapezoids to pick a cut-off from the score distribution.
 */
package raldeVex;

import clusters.Region;

import conflicts.Mapping;

import java.util.Collections;
import java.util.PriorityQueue;
import java.util.Vector;

/**
 * This class is used to cluster mappings.
 */
public class Clustering {

    /**
     * Queue entry holding a pair score and the higher index it was scored against; clusterID is
     * set to -1 to mark it stale while it stays in its queue.
     */
    private static class Pair implements Comparable {
        public double score;
        public int clusterID;

        public Pair(double score, int clusterID) {
            this.score = score;
            this.clusterID = clusterID;
        }

        public String toString() {
            return "Pair[" + score + "," + clusterID + "]";
        }

        /**
         * Orders higher scores first, since the Double.compare result is negated, and breaks equal
         * scores by the smaller clusterID, so a stale entry with -1 sorts ahead of live entries of
         * the same score.
         */
        public int compareTo(Object o) {
            int result;
            Pair other = (Pair) o;
            if ( (result=Double.compare(score, other.score))==0)
                return clusterID-other.clusterID;
            return -result;
        }


        @Override
        public boolean equals(Object obj) {
            return this==obj;
        }
    }

    /**
     * Debug output: one line per queue, "/" for a merged-away index, then a "--" separator;
     * iterating a PriorityQueue visits heap order, not sorted order.
     */
    private static void printSortedLists(PriorityQueue<Pair>[] clusterRanks) {
        for (PriorityQueue<Pair> list : clusterRanks) {
            if (list == null) {
                System.out.println("/");
            } else {
                for (Pair p : list) {
                    System.out.print(p.toString());
                }
                System.out.println();
            }
        }
        System.out.println("--");
    }


    /**
     * Returns the best live score after the head, or 0.0 if there is none: it polls the head,
     * drops stale entries now in front, peeks, and re-adds the polled head so the queue keeps it.
     */
    private static double getNextMax(PriorityQueue<Pair> clusterRank) {
        Pair max=clusterRank.poll();
        while (!clusterRank.isEmpty() && clusterRank.element().clusterID==-1) {
            clusterRank.remove();
        }
        double d=clusterRank.isEmpty()?0.0:clusterRank.peek().score;
        clusterRank.add(max);
        return d;
    }



    public static Vector<Cluster> cluster(Cluster[] clusters,
                                          double clusteringThreshold) {

        // preset variables:
        int n = clusters.length;
        // Counts live clusters; each merge lowers it by one.
        int c = n;

        // the ranks of all other mappings that are sorted according to their
        // overlap
        PriorityQueue<Pair>[] clusterRanks = new PriorityQueue[n];
        // clusterRanksCrossRef[i][j] is the Pair for j inside queue i, so that entry can be
        // invalidated in place.
        Pair[][] clusterRanksCrossRef = new Pair[n][n];

        // init the cluster ranks
        {
            for (int i = 0; i < n; i++) {
                PriorityQueue<Pair> clusterRank = new PriorityQueue<Pair>();
                clusterRanks[i] = clusterRank;
                Pair[] crossRef = new Pair[n];
                clusterRanksCrossRef[i] = crossRef;
                // Only j > i is scored, so each unordered pair lives once, in the queue of its
                // lower index, and every entry in queue i names an index above i.
                for (int j = i + 1; j < n; j++) {
                    double score = clusters[i].getScore(clusters[j]);
                    Pair p = new Pair(score, j);
                    clusterRank.add(p);
                    crossRef[j] = p;
                }
            }
        }

        // cluster the mapping
        while (c > 1) {

            // retrieve the cluster with highest overlap
            double max = -1;
            int max_i = -1;
            {
                // The last index is skipped because its queue never holds entries; stale heads are
                // dropped first so the compared head is live, and the lowest i wins on equal
                // scores because only a strictly greater score replaces max.
                for (int i = 0; i < n - 1; i++) {
                    if (clusterRanks[i] != null) {
                        while (!clusterRanks[i].isEmpty() &&
                                clusterRanks[i].element().clusterID == -1) {
                            clusterRanks[i].remove();
                        }
                        if (!clusterRanks[i].isEmpty() &&
                                clusterRanks[i].element().score > max) {
                            max = clusterRanks[i].element().score;
                            max_i = i;
                        }
                    }
                }
            }
            if (max_i == -1) {
                System.out.println("Clustering max_i==-1!?");
            }
            // By the queue invariant max_j is above max_i, so the merged cluster keeps the lower
            // index.
            int max_j = clusterRanks[max_i].element().clusterID;

            // Stops at the first round whose best live score is not above the threshold. Example:
            // scores s01=0.8, s02=0.3, s12=0.5 with threshold 0.4 merge 0 and 1 first, then merge
            // again only if the merged cluster scores above 0.4 against 2.
            if (max <= clusteringThreshold) {
                break;
            }

            // merge UNION BOTH
            c--;
            clusters[max_i] = clusters[max_i].merge(clusters[max_j]);

            // update the ranks
            // note that the merged-away cluster is removed
            {
                // A null cluster and null queue mark max_j as gone; the loops below and above test
                // the queue for null.
                clusters[max_j] = null;
                clusterRanks[max_j] = null;

                // update the new one
                {
                    // The merged cluster's queue is rebuilt from fresh scores against every live
                    // higher index, so its old entries need no invalidation.
                    PriorityQueue<Pair> clusterRank = new PriorityQueue<Pair>();
                    clusterRanks[max_i] = clusterRank;
                    Pair[] crossref = new Pair[n];
                    clusterRanksCrossRef[max_i] = crossref;
                    for (int j = max_i + 1; j < n; j++) {
                        if (clusterRanks[j] != null) {
                            double score = clusters[max_i].getScore(clusters[j]);
                            Pair p = new Pair(score, j);
                            clusterRank.add(p);
                            crossref[j] = p;
                        }
                    }
                }

                // update the remaining ranks
                {
                    // In each live lower queue, the entry for max_j is marked stale, and the entry
                    // for max_i is marked stale and replaced by a fresh score against the merged
                    // cluster. Higher queues need nothing because they never hold entries for
                    // lower indices.
                    for (int i = 0; i < n - 1; i++) {
                        if (clusterRanks[i]!=null && i!=max_i) {
                            if (max_j>i) {
                                // invalidate
                                clusterRanksCrossRef[i][max_j].clusterID=-1;
                            }
                            if (max_i>i) {
                                clusterRanksCrossRef[i][max_i].clusterID=-1;
                                double score = clusters[i].getScore(clusters[max_i]);
                                Pair p = new Pair(score, max_i);
                                clusterRanks[i].add(p);
                                clusterRanksCrossRef[i][max_i]=p;
                            }
                        }
                    }
                }

            }
        }
        Vector<Cluster> result=new Vector<Cluster>();
        for(int i=0; i<n; i++) {
            if (clusters[i]!=null)
                result.add(clusters[i]);
        }
        return result;
    }

    /**
     * Returns the median clustering threshold over the given regions.
     *
     * @param regions
     * @param means
     * @param std
     * @return median of the minimum score that every mapping has to any overlapping mapping
     */

    public static double getClusteringThreshold(Vector<Region> regions,
                                                Vector<Float> means,
                                                Vector<Float> std) {
        Vector<Double> maxThresholds = new Vector<Double>();
        for (Region r : regions) {
            for (Mapping m : r.getMappings()) {
                Cluster current = new GaussianTrapezoid(
                        m,
                        means.get(m.setID),
                        std.get(m.setID),
                        std);
                // Starting at 1.0 means a mapping with no overlapping partner contributes 1.0;
                // otherwise it keeps its lowest score against any overlapping mapping of the same
                // region.
                double maxScore = 1.0;
                for (Mapping m2 : r.getMappings()) {
                    // Overlap means m2 ends inside m, starts inside m, or contains m; touching
                    // endpoints count.
                    if (m != m2 && ((m2.snd >= m.fst && m2.snd <= m.snd) ||
                            (m2.fst <= m.snd && m2.fst >= m.fst) ||
                            (m2.fst <= m.fst && m2.snd >= m.snd))) {
                        Cluster c = new GaussianTrapezoid(m2, means.get(m2.setID), std.get(m2.setID), std);
                        maxScore = Math.min(maxScore, current.getScore(c));
                    }
                }

                maxThresholds.add(maxScore);
            }
        }
        Collections.sort(maxThresholds);
        if (maxThresholds.isEmpty())
            return 0.00;

        // Element size/2 of the ascending list: the middle for an odd count, the upper middle for
        // an even count, e.g. index 2 of 4.
        return maxThresholds.elementAt(maxThresholds.size()/2);
    }

    /**
     * Collects every score between overlapping mappings of one region, each pair once per order,
     * prints the sorted values at size/2, size/10, size/100 and size/1000, and returns the one at
     * size/100; with 250 scores those indices are 125, 25, 2 and 0.
     */
    public static double getClusteringThresholdTest(Vector<Region> regions,
                                                Vector<Float> means,
                                                Vector<Float> std) {
        Vector<Double> maxThresholds = new Vector<Double>();
        for (Region r : regions) {
            for (Mapping m : r.getMappings()) {
                Cluster current = new GaussianTrapezoid(
                        m,
                        means.get(m.setID),
                        std.get(m.setID),
                        std);
                for (Mapping m2 : r.getMappings()) {
                    if (m != m2 && ((m2.snd >= m.fst && m2.snd <= m.snd) ||
                            (m2.fst <= m.snd && m2.fst >= m.fst) ||
                            (m2.fst <= m.fst && m2.snd >= m.snd))) {
                        Cluster c = new GaussianTrapezoid(m2, means.get(m2.setID), std.get(m2.setID), std);
                        maxThresholds.add(current.getScore(c));
                    }
                }
            }
        }
        Collections.sort(maxThresholds);
        if (maxThresholds.isEmpty())
            return 0.00;

        System.out.println(maxThresholds.elementAt(maxThresholds.size()/2));
        System.out.println(maxThresholds.elementAt(maxThresholds.size()/10));
        System.out.println(maxThresholds.elementAt(maxThresholds.size()/100));
        System.out.println(maxThresholds.elementAt(maxThresholds.size()/1000));

        return maxThresholds.elementAt(maxThresholds.size()/100);
    }



    public static Vector<Cluster> clusterMappingsGaussian(
            Region r,
            Vector<Float> means,
            Vector<Float> std,
            Vector<String> uniProtIDs,
            double clusteringThreshold) {

        // The array is sized by r.size() and filled in getMappings order, so that size must equal
        // the number of mappings.
        Cluster[] clusters=new Cluster[r.size()];
        int index=0;
        for (Mapping m:r.getMappings())
            clusters[index++]=new GaussianTrapezoid(m, means.get(m.setID), std.get(m.setID), std);

        return cluster(clusters, clusteringThreshold);
    }

}
