/*
 * Represents one mate-pair mapping as the positions fst and snd plus a read id, quality, read
 * length and a chromosome byte. It also converts chromosome names to and from numbers. Two
 * mappings are equal and ordered by id alone. writeGASV emits a mapping as a tab-separated line
 * giving both read spans.
 */
package conflicts;

import java.io.BufferedWriter;
import java.io.IOException;

public class Mapping extends Pair<Integer, Integer> implements Comparable<Object> {

	public String id;
	public Double quality;
	public short readLen = -1;
	public byte setID = -1;
	public byte chr;
	
	/**
	 * Leaves both setID and chr at -1.
	 */
	public Mapping(Integer x, Integer y, String id, Double quality,
		short readLen) {
		this(x, y, id, quality, readLen, (byte)-1, (byte)-1);
	}
	
	public Mapping(Integer x, Integer y, String id, Double quality,
			short readLen, byte chr) {
			this(x, y, id, quality, readLen, (byte)-1, chr);
	}

	public Mapping(Integer x, Integer y, String id, Double quality,
			short readLen, byte setID, byte chr) {
		super(x,y);
		this.id = id;
		this.quality = quality;
		this.readLen = readLen;
		this.setID = setID;
		this.chr = chr;
	}

	public String getChrString() {
		return convertChromosome(chr);
	}
	
	public byte getChrNumber() {
		return chr;
	}
	
	/**
	 * Names ending in x or y, in any case, become 23 and 24. Otherwise an optional "chr" prefix is
	 * dropped and the rest must parse as a byte, or NumberFormatException is thrown.
	 */
	public static byte convertChromosome(String chr) {
		byte chrNumber = -1;
		if (chr.toLowerCase().endsWith("x")) 
			chrNumber = 23;
		else if (chr.toLowerCase().endsWith("y")) 
			chrNumber = 24;
		else if (chr.toLowerCase().startsWith("chr")) {
			// Example: "chr7" gives 7, while "chrX" has already been caught above as 23.
			chrNumber = Byte.parseByte(chr.substring(3));
		} else {
			chrNumber = Byte.parseByte(chr);
		}
		return chrNumber;
	}
	
	/**
	 * Reverses the mapping above for 23 and 24; other numbers print as they are.
	 */
	public static String convertChromosome(byte chr) {
		switch (chr) {
			case 23: return "X";
			case 24: return "Y";
			default:
				return Byte.toString(chr);
		}
			
	}

	public String toString() {
		
		return id + "," + fst + "," + snd + "," + readLen + "," + getLength() + "," + quality;

	}

	/**
	 * Measures from the left read's start to the right read's end. Example: fst 100, snd 300 and
	 * readLen 50 span 51 to 349, which gives 300-100-1+100 = 299.
	 */
	public int getLength() {
		return snd - fst -1 + 2 * readLen;
	}

	@Override
	public int compareTo(Object o) {
		return id.compareTo(((Mapping)o).id);
	}
	
	/**
	 * Equality is decided by id only, and the argument is cast without a type check, so comparing
	 * with another type throws ClassCastException.
	 */
	public boolean equals(Object o) {
		return id.equals(((Mapping)o).id);
	}
	
	/**
	 * Writes the left read as fst-readLen+1..fst on strand + and the right read as
	 * snd..snd+readLen-1 on strand -, both with the numeric chr. A null writer sends the line to
	 * standard output, and a write failure exits the program.
	 */
	public void writeGASV(BufferedWriter bw) {
		try {
			String s = id + "\t" 
			+ chr + "\t" 
			+ (fst - readLen +1) + "\t" 
			+ fst + "\t"
			+ "+" + "\t" 
			+ chr + "\t"
			+ snd + "\t" 
			+ (snd +readLen-1) + "\t" 
			+ "-";
			if (bw == null)
				System.out.println(s);
			else
				bw.write(s + "\n");
		} catch (IOException e) {
			System.err.println("*** error in Mappings.java -> writeGASV");
			e.printStackTrace();
			System.exit(1);
		}
	}
}
