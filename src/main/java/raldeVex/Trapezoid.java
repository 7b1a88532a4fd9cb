/*
 * Models each read-pair mapping as a region of integer coordinate pairs shaped like a trapezoid,
 * and merges overlapping regions during clustering. Each instance starts from one mapping: fst and
 * snd fix the start corner, and the expected length plus or minus three times errRangeMult sets
 * the height of the vertical left edge. merge and getScore both intersect two trapezoids after
 * ordering them by a_from, and compare the overlapping area with the larger input's area. A merged
 * trapezoid holds the mappings of both inputs and a nested parenthesised label of ids and scores.
 * The corner getters feed toString and the R polygon strings.
 */
package raldeVex;

import conflicts.Mapping;

import java.util.Vector;

public class Trapezoid implements Cluster {
	/**
	 * The shape has a vertical left edge at x=a_from from y=b_from to b_from+small_h, a lower edge
	 * of slope one ending at (a_from+total_h, b_from+total_h), and a horizontal top edge.
	 */
	int a_from, b_from, small_h, total_h; // top left is included, bottom left excluded
	Vector<Mapping> mappings;
	double lastMergingScore;
	String phylip = "";
	public Trapezoid(Mapping mapping, float expLength, float errRangeMult) {
		mappings = new Vector<Mapping>();
		mappings.add(mapping);

		// For example, expLength 300 and errRangeMult 10 give MAX 330 and min 270, so small_h
		// becomes 60.
		int MAX = Math.round(expLength + 3*errRangeMult); // TODO (*3)
		int min = Math.round(expLength - 3*errRangeMult);
		int dist_y = mapping.getLength() - MAX; // >min, maybe the real dist_y is even not in range

		a_from = mapping.fst + 1;
		b_from = mapping.fst + 1 + dist_y-1;
		small_h = MAX - min;
		total_h = (mapping.snd - 1) - (mapping.fst + 1) - (dist_y-1);
		// The shape needs total_h to be at least small_h, so the run stops otherwise.
		if (small_h > total_h) {
			System.out.println("*** error in Trapezoids(): small_h > total_h");
			System.exit(1);
		}
		lastMergingScore = 0;
		this.phylip = mapping.id;
	}

	/**
	 * All fields are -1 so that merge can fill in a blank object.
	 */
	public Trapezoid () {
		 mappings = new Vector<Mapping>();
		 a_from=b_from=small_h=total_h=-1;
		 lastMergingScore = -1;
	 }

	public Vector<Mapping> getMappings() {
		return mappings;
	}

	public Cluster merge(Cluster other) {
		return merge((Trapezoid) other);
	}

	public Trapezoid merge(Trapezoid other) { // rather private
		Trapezoid merged = new Trapezoid();
		Trapezoid tz1, tz2;
		// Ordering by a_from starts the intersection at the later left edge, with the earlier
		// trapezoid's lower diagonal moved along slope one to that x.
		if (a_from < other.a_from) {
			tz1 = this;
			tz2 = other;
		} else {
			tz1 = other;
			tz2 = this;
		}
		merged.a_from = tz2.a_from;
		merged.b_from = Math.max(tz1.b_from - tz1.a_from + tz2.a_from, tz2.b_from);
		merged.small_h = Math.min(Math.min(tz1.b_from - tz1.a_from + tz1.small_h + tz2.a_from, tz2.b_from + tz2.small_h), tz1.b_from + tz1.total_h) - merged.b_from;
		// Returning null means the two trapezoids do not overlap, so the caller gets no merged
		// cluster.
		if (merged.small_h < 0)
			return null;
		merged.total_h = Math.min(b_from+total_h, other.b_from+other.total_h) - merged.b_from;
		if (merged.small_h > merged.total_h) {
			System.out.println("*** error in Trapezoids.merge: merged.small_h >merged. total_h");
			System.exit(1);
		}
		if (merged.total_h < 0)
			return null;
		merged.mappings.addAll(this.mappings);
		merged.mappings.addAll(other.mappings);
		// The score divides the intersection area by the larger input area, so two identical
		// trapezoids score 1.
		merged.lastMergingScore = (double)merged.getArea() / Math.max(getArea(), other.getArea());
		merged.phylip = "(" +this.phylip + "," + other.phylip + "):" + merged.lastMergingScore;
		return merged;
	}

	protected int getIntersectArea(Trapezoid other) {
		Trapezoid tz1, tz2;
		if (a_from < other.a_from) {
			tz1 = this;
			tz2 = other;
		} else {
			tz1 = other;
			tz2 = this;
		}
		int b_from_ = Math.max(tz1.b_from - tz1.a_from + tz2.a_from, tz2.b_from);
		int small_h_ = Math.min(Math.min(tz1.b_from - tz1.a_from + tz1.small_h + tz2.a_from, tz2.b_from + tz2.small_h), tz1.b_from + tz1.total_h) - b_from_ ;
		if (small_h_ < 0)
			return 0;
		int total_h_ = Math.min(b_from+total_h, other.b_from+other.total_h) - b_from_;
		if (total_h_ < 0)
			return 0;

		// Adding one turns edge lengths into point counts, so the formula below matches getArea.
		small_h_++; total_h_++;
		if (small_h_ > total_h_) {
			System.out.println("*** error in Trapezoids.getIntersectArea: small_h > total_h");
			System.exit(1);
		}
		return (2*total_h_-small_h_+1)*small_h_/2;
	}
	public double getScore(Cluster other) {
		Trapezoid tz = (Trapezoid) other;
		return (double) getIntersectArea(tz) / Math.max(getArea(), tz.getArea());
	}
	public double getLastMergingScore() {
		return lastMergingScore;
	}

	private int getArea() {
		// Counts the integer points column by column, with heights from total_h+1 down to
		// total_h+1-small_h; total_h 100 and small_h 60 give 142*61/2 = 4331.
		return (2*total_h+2-small_h)*(small_h+1)/2;
	}

	public String toString() {
		return getX1() + "\t" + getY1() + "\t" + getX2() + "\t" + getY2() + "\t" + getX3() + "\t" + getY3() + "\t" + getX4() + "\t" + getY4();
	}

	public int getX1() {return a_from ;}
	public int getY1() {return b_from ;}
	public int getX2() {return a_from + total_h ;}
	public int getY2() {return b_from + total_h ;}
	public int getX3() {return a_from + total_h - small_h ;}
	public int getY3() {return getY2();}
	public int getX4() {return getX1();}
	public int getY4() {return b_from + small_h ;}

	public String toRCoords() {
		return "x<-c(" +getX1()+","+getX2()+","+getX3()+","+getX4()+"); "+
		"y<-c("+ getY1()+","+getY2()+","+getY3()+","+getY4()+"); ";
	}
	public String toRObject(String border, String col, boolean solid) {
		String retString = "";
		retString += toRCoords();
		retString += "polygon(x,y";
		if (border != null) retString += ",border=\"" + border +"\"" ;
		if (col != null) retString += ",col=\"" + col +"\"" ;
		// In R, lty=3 draws a dotted border.
		if (!solid) retString += ", lty=3";
		retString += "); ";
		return retString;
	}

	public int get_a_from(){
		return a_from;
	}

	public int get_b_from(){
		return b_from;
	}

	public String getRCoordinates() {
		return get_a_from()+","+get_b_from();
	}

	/**
	 * Acts as a factory, so code working with the Cluster interface can build a trapezoid from a
	 * mapping.
	 */
	public Cluster instanciate(Mapping mapping, float d_exp, float d_expStd) {
		return new Trapezoid(mapping, d_exp, d_expStd);
	}
}
