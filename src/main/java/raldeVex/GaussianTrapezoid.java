/*
 * Models a group of mappings as an interval [l, r], narrowed to the common part of its members on
 * each merge, plus a Gaussian over delMean (mapping length minus an expected mean) with variance
 * delVariance. getScore compares two trapezoids by the weighted Gaussian mass they share over
 * their common interval, relative to the larger of their own masses. merge pools the member lists,
 * intersects the intervals, combines mean and variance by member counts and records the score in
 * the nested phylip label. The toR methods render the shape as R polygon commands.
 */
package raldeVex;

import conflicts.Mapping;

import java.util.Vector;

public class GaussianTrapezoid implements Cluster {
    /**
     * left corner of mappings
     */
    int l;
    /**
     * right corner of mappings
     */
    int r;
    /**
     * all mappings that were merged into this trapezoid
     */
    Vector<Mapping> mappings;

    /**
     * mean of gaussian distribution,
     * length-mean
     */
    double delMean;
    /**
     * variance of gaussian distribution
     */
    double delVariance;

    /**
     * the minimum mutual overlap that two trapezoids had such that this
     * trapezoid resulted from merging.
     */
    double lastMergingScore;

    /**
     * Nested tree label: a leaf holds the mapping id, a merge holds "(left,right):score".
     */
    String phylip = "";


    /**
     * Applied to both volumes and the intersect volume, so it cancels out of the ratio in
     * getScore.
     */
    static final double SQRT2 = Math.sqrt(2);

    /**
     * Delegates to the three-argument constructor, then assigns delMean and delVariance again with
     * the same formulas.
     */
    public GaussianTrapezoid(Mapping m, float mean, float std, Vector<Float> stds) {
        this(m, mean, std);
        this.delMean = m.getLength() - mean;
        delVariance = std * std;
    }

    /**
     * Factory called on an instance; the receiver's own fields play no part.
     */
    @Override
    public Cluster instanciate(Mapping m, float mean, float std) {
        return new GaussianTrapezoid(m, mean, std);
    }

    /**
     * Example: a mapping of length 40 with mean 30 and std 4 gives delMean 10 and delVariance 16.
     */
    public GaussianTrapezoid(Mapping m, float mean, float std) {
        this.l = m.fst;
        this.r = m.snd;
        mappings = new Vector<Mapping>();
        mappings.add(m);
        lastMergingScore = 0;
        phylip = m.id;
        this.delMean =  m.getLength() - mean;
        delVariance = std * std;
    }

    /**
     * Placeholder state for merge, which overwrites every field; l and r start at the widest int
     * range.
     */
    public GaussianTrapezoid() {
        mappings = new Vector<Mapping>();
        delMean = -1;
        delVariance = -1;
        l = Integer.MIN_VALUE;
        r = Integer.MAX_VALUE;
        phylip = "";
        lastMergingScore = 0.0;
    }


    /**
     * Returns merge of this mapping and c.
     *
     * @param c other trapezoid to be merged with this one
     * @return the merged trapezoid
     */
    public Cluster merge(Cluster c) {
        GaussianTrapezoid trap = (GaussianTrapezoid) c;
        GaussianTrapezoid merge = new GaussianTrapezoid();
        merge.mappings.addAll(this.mappings);
        merge.mappings.addAll(trap.mappings);
        // Intersection of the two intervals, e.g. [10,50] and [20,60] give [20,50]; disjoint
        // inputs leave l above r, and getVolume then returns 0.
        merge.l = Math.max(this.l, trap.l);
        merge.r = Math.min(this.r, trap.r);
        // Pooled by member counts: 1 mapping with delMean 2, variance 4 and 3 mappings with
        // delMean 6, variance 1 give mean 5 and variance 7/4 + 3/16·16 = 4.75.
        merge.delMean = getCombinedMean(trap);
        merge.delVariance = getCombinedVariance(trap);
        // Scored on the two inputs before merging.
        merge.lastMergingScore = getScore(c);
        merge.phylip = "(" + this.phylip + "," + trap.phylip + "):" + merge.lastMergingScore;

        return merge;
    }


    public boolean overlaps(GaussianTrapezoid trap2) {

        // if right-meanlength of trap2 is within the boundaries of this gaussian trapezoid
        boolean rightMeanLength = true;
        // First ordering passes when trap2.r - trap2.delMean reaches this.l, trap2 starts no later
        // than this.r, and the larger left end plus trap2.delMean stays within this.r.
        if (!(trap2.r - trap2.delMean >= this.l) || !(trap2.l <= this.r))
            rightMeanLength = false;

        // if leftMeanLength
        double leftMeanLength1 = this.l + trap2.delMean;
        if (trap2.l > this.l) leftMeanLength1 = trap2.l + trap2.delMean;
        if (leftMeanLength1 > this.r) rightMeanLength = false;


        // try the other permutation of two gaussian trapezoids
        if (!rightMeanLength) {
            {
                // Same three tests with the roles swapped; the method returns true if either
                // ordering passes.
                boolean leftMeanLength = true;
                if (!(this.r - this.delMean >= trap2.l) || !(this.l <= trap2.r))
                    leftMeanLength = false;

                double leftMeanLength2 = trap2.l + this.delMean;
                if (this.l > trap2.l) leftMeanLength2 = this.l + this.delMean;
                if (leftMeanLength2 > trap2.r) leftMeanLength = false;

                if (!leftMeanLength) return false;
            }
        }
        return true;
    }


    public double getTruncatedScore(Cluster c) {
        // Returns 0 when neither ordering passes overlaps.
        if (overlaps((GaussianTrapezoid) c)) return getScore(c);
        else return 0;
    }

    public double getScore(Cluster c) {
        GaussianTrapezoid trap2 = (GaussianTrapezoid) c;

        double volume1 = getVolume();
        double volume2 = trap2.getVolume();

        // The intersect sum uses the shorter common width and the smaller density at each offset,
        // so it never exceeds either volume; the result lies in [0,1], is the same in either
        // order, and two zero-width trapezoids give 0/0, i.e. NaN.
        return getIntersectVolume(trap2) / Math.max(volume1, volume2);
    }

    /**
     * gets the gaussian value at position x
     */
    public static double getF( double x, double del_mean, double variance) {
        // Normal density with mean del_mean and the given variance.
        double sqrt_var = Math.sqrt(2 * Math.PI * variance);
        return Math.exp(-Math.pow(x - del_mean, 2) / (2 * variance)) / sqrt_var;
    }


    /**
     * Retrieve the current Gaussian variable at the given point.
     */
    public double getF(double x) {
        return getF(x, delMean, delVariance);
    }


    /**
     * Density at offsets 0..w-1 weighted by w - x, where w = r - l; for w = 3 that is 3·f(0) +
     * 2·f(1) + f(2), and zero or negative width returns 0.
     */
    double getVolume() {
        int max = r - l;
        double n = 0;

        for (int x = 0; x < max; x++) {
             n += getF(x) * (max - x);
        }
        return SQRT2 * n;
    }

    public double getIntersectVolume(GaussianTrapezoid trap2) {
        int l1 = Math.max(l, trap2.l);
        int r1 = Math.min(r, trap2.r);

        int max = r1 - l1;
        double n = 0;

        // Same sum as getVolume over the common width, taking the smaller of the two densities at
        // each offset.
        for (int x = 0; x < max; x++) {
            n += Math.min(getF(x), trap2.getF(x)) * (max - x);
        }
        return SQRT2 * n;
    }
    /**
     * standard deviation
     */
    public double getStd() {
        return Math.sqrt(delVariance);
    }

    /*
     * helper functions
     */

    private double getCombinedMean(GaussianTrapezoid trap2) {
        double S = mappings.size() + trap2.mappings.size();
        return ((mappings.size() * delMean) / S) + ((trap2.mappings.size() * trap2.delMean) / S);
    }

    private double getCombinedVariance(GaussianTrapezoid trap2) {
        double S = mappings.size() + trap2.mappings.size();
        double n = mappings.size();
        double m = trap2.mappings.size();
        // Weighted within-group variances plus the spread between the two means.
        return ((n * this.delVariance) + (m * trap2.delVariance)) / S + ((n * m) / (S * S) * (this.delMean - trap2.delMean) * (this.delMean - trap2.delMean));
    }

    public double getLastMergingScore() {
        return lastMergingScore;
    }

    public Vector<Mapping> getMappings() {
        return mappings;
    }

    /*
     * methods for visualization
     */

    public String toRObject(String border, String fill, boolean solid) {
        String str = "";
        int lvls = 8;
        if (fill == null) {
            // Eight bands for 0..7 standard deviations; each band's alpha is the density drop from
            // i to i+1 sd below the mean, scaled so the peak is 30, e.g. band 0 gets 30·(1 −
            // e^−0.5) ≈ 11.8.
            for (double i = 0; i < lvls; i += 1) {
                str += toRTrapezoid(i) + "polygon(x,y";

                if (border != null && i == lvls)
                    str += ",border=\"" + border + "\"";
                else
                    str += ",border=NA";

                str += ",col=rgb(30, 30, 30, alpha=" + (30f / getF(delMean) * getF(delMean - i * getStd()) - 30f / getF(delMean) * getF(delMean - (i + 1) * getStd())) + ", maxColorValue=255)";
                str += "); ";
            }

            // draw an outer border
            str += toRTriangle() + "polygon(x,y";
            if (border != null)
                str += ",border=\"" + border + "\"";
            if (!solid) {
                str += ", lty=3";
            }
            str += "); ";
        } else {
            // With a fill colour only the one-sd trapezoid is drawn.
            str += toRTrapezoid(1) + "polygon(x,y";

            if (border != null)
                str += ",border=\"" + border + "\"";

            str += ",col=\"" + fill +  "\"";
            str += "); ";
        }

        return str;
    }

    private String toRTrapezoid(double alpha) {
        // alpha == # standard deviations
        if (alpha == 0) {
            // At alpha 0 a thin strip is drawn two units either side of delMean.
            String x = "x<-c(" + l + "," + (r - delMean + 2) + "," + (r - delMean - 2) + "," + l + "); ";
            String y = "y<-c(" + (l + delMean - 2) + "," + r + "," + (r) + "," + (l + delMean + 2) + "); ";
            return x + y;
        } else {
            // Band edges are the offsets delMean ± alpha·sd clamped to [0, r − l]; with l=100,
            // r=200, delMean 10, sd 5, alpha 1 the vertices are (100,105), (195,200), (185,200),
            // (100,115).
            int x1 = Math.max((int) Math.round(delMean - getStd() * alpha), 0);
            int x2 = Math.min((int) Math.round(delMean + getStd() * alpha), r - l);
            String x = "x<-c(" + l + "," + (r - x1) + "," + (r - x2) + "," + l + "); ";
            String y = "y<-c(" + (l + x1) + "," + r + "," + (r) + "," + (l + x2) + "); ";
            return x + y;
        }
    }

    private String toRTriangle() {
        // Triangle with corners (l,l), (r,r) and (l,r).
        String x = "x<-c(" + l + "," + r + "," + l + "); ";
        String y = "y<-c(" + l + "," + r + "," + r + "); ";
        return x + y;
    }

    @Override
    public String getRCoordinates() {
        return (r - delMean) + "," + r;
    }

}
