/*
 * Holds Mapping objects in a Vector and builds them from space-separated text made of 9-token
 * records ended by an END token. In each record, offset 0 is the id, 3 and 6 are the left and
 * right positions, 7 is the read length and 8 is the quality. Parsed mappings get chr -1, so sort
 * and getChr only see other chromosomes for mappings added some other way.
 */
package conflicts;

import java.io.BufferedWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class Mappings extends Vector<Mapping> implements Comparable {

	private static final long serialVersionUID = 1L;
	/*This object stores a collection of Mapping objects.
	 * Also contains methods for mapping collections.
	 */
		
	public Mappings() {
		super();
	}
	
	/**
	 * Null or empty text gives an empty list. A record with x greater than y ends the program
	 * after that record has been added. Any parse or index error, such as a missing END, also ends
	 * the program.
	 */
	public Mappings(String lines) {
		if (lines == null || lines.length()==0)
			return;
		try { 
		String [] sp = lines.split(" ");
		for (int i = 0; !sp[i].equals("END") ; i+= 9) {
			Integer 
				x=Integer.parseInt(sp[i+3]),
				y=Integer.parseInt(sp[i+6]);
			String id=sp[i]; //is a string
			short readLen = (short)Integer.parseInt(sp[i+7]);
			Double quality = Double.parseDouble(sp[i+8]);
			this.add(new Mapping(x, y, id, quality, readLen));
			if (x>y) {
				System.err.println("*** Unexpected input! l>r in line:");
				System.err.println(lines);
				System.exit(1);
			}
		}
		}catch(Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	/*  
	 * Parses the mappings, keeping only those whose quality is at least minQuality.
	 */
	public Mappings(String lines, double minQuality) {
		
		// Unlike the one-argument constructor, this one has no null or empty check. Quality is
		// parsed first, so records below minQuality skip the remaining parsing.
		try {
			String [] sp = lines.split(" ");
			for (int i = 0; !sp[i].equals("END"); i+= 9) {
				Double quality = Double.parseDouble(sp[i+8]);
				if (quality >= minQuality) {
					Integer x = Integer.parseInt(sp[i+3]);
					Integer y =Integer.parseInt(sp[i+6]);
					String id = sp[i]; //is a string
					short readLen = (short)Integer.parseInt(sp[i+7]);
					this.add(new Mapping(x, y, id, quality, readLen));
					if (x>y) {
						System.err.println("*** Unexpected input! l>r in line:");
						System.err.println(lines);
						System.exit(1);
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	
	/*void sort()
	Sorts mappings by chromosome, then by x*/
	public void sort() {
		Collections.sort(this, 
				new Comparator<Mapping>() {
			@Override
			public int compare(Mapping arg0, Mapping arg1) {
				// Chromosome bytes are compared first; positions only break ties.
				if (arg0.chr != arg1.chr)
					return arg0.chr - arg1.chr;
				return arg0.fst-arg1.fst; 
			}
		});
	}
	
	/**
	 * Compares the Vector string forms, which list each Mapping's toString in order.
	 */
	@Override
	public int compareTo(Object o) {
		return toString().compareTo(o.toString());
	}

	/**
	 * Vector.clone copies the element array but not the Mapping objects, so the copy shares them.
	 */
	public Mappings clone() {
		return (Mappings)super.clone();
	}

	public void writeGASV(BufferedWriter w) {
		for (Mapping m : this) {
			m.writeGASV(w);
		}
	}

	/**
	 * Reports only the first mapping's chromosome, or "-" when the list is empty.
	 */
	public String getChr() {
		if (isEmpty())
			return "-";
		return this.firstElement().getChrString();
	}
	
}
