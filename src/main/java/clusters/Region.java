package clusters;

import conflicts.Mapping;
import conflicts.Mappings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

/**
 * Genomic interval holding the mappings collected in it. compareTo puts regions with more mappings
 * first.
 */
public class Region implements Comparable<Object> {
	String chromosome = null;
	/**
	 * These are sentinels for a region built from mappings; the first addMapping moves both bounds
	 * onto that mapping.
	 */
	int begin = Integer.MAX_VALUE, end = Integer.MIN_VALUE;

	public Mappings getMappings() {
		return mappings;
	}
			/**
			 * Region.chromosome string.
			 * @return chromosome string
			 */
			public String getChromosomeString() {
				return chromosome;
			}
			/**
			 * Region.chromosome byte for internal use.
			 * @return chromosome byte
			 */
			public byte getChromosomeNumber() {
				return Mapping.convertChromosome(chromosome);
			}
			
			/**
			 * Region.begin.
			 * @return begin position
			 */
			public int getBegin() {
				return begin;
			}
			/**
			 * Region.end.
			 * @return end position
			 */
			public int getEnd() {
				return end;
			}
	
	/**
	 * Returns the region as a string to pass to samtools.
	 * @return region string
	 */
	public String getBamRegion() {
		// parseRegion sets begin 0 and end -1 when no positions are given. These mean the whole
		// chromosome, or from begin to the chromosome's end.
		if (begin == 0) return chromosome;
		if (end == -1) return chromosome + ":" + begin;
		return chromosome + ":" + begin + "-" + end;
	}
	
	Mappings mappings = new Mappings();

	public Integer size() {
		return mappings.size();
	}
	public boolean isEmpty() {
		return mappings == null || mappings.isEmpty();
	}
	@Override
	/**
	 * Compares regions by size, larger regions first.
	 */
	public int compareTo(Object o) {
		return -(size()-((Region) o).size());
	}
	
	/**
	 * Checks if a mapping lies within this region.
	 * @return true if mapping lies in it, else false.
	 */
	public boolean containsMapping(Mapping mapping) {
		// A negative end means no upper bound. The checked span runs from the left read's first
		// base to the right read's last base, the same span addMapping uses.
		return mapping.getChrNumber() == Mapping.convertChromosome(chromosome) 
		&& (mapping.snd + mapping.readLen - 1 <= getEnd() || getEnd() < 0)
		&& mapping.fst - mapping.readLen + 1 >= getBegin();
	}
	
	/**
	 * Adds mapping to this region and extends its bounds
	 * @param mapping to be added
	 */
	public void addMapping(Mapping mapping) {
		mappings.add(mapping);
		begin = Math.min(begin, mapping.fst - mapping.readLen + 1);
		// An end of -1 stays open-ended.
		if (end != -1) end = Math.max(end, mapping.snd + mapping.readLen - 1);
		// The first mapping sets the chromosome; a later mapping from another chromosome stops the
		// run.
		if (chromosome == null) {
			chromosome = mapping.getChrString();
		} else if (getChromosomeNumber() != mapping.getChrNumber()) {
			System.err.println("*** error in Region.java: mappings from different chromomes assebled into one region!?");
			System.exit(1);
		}
	}
	
	/** 
	 * Parses region string, e. g. "chrom:begin-end".
	 * @param string region string
	 * @return container with begin, end and chromosome, null if not a valid region string
	 */ 
	public static Region parseRegion(String string) {
		// Splits on tab, colon, space or hyphen. For example, "chr2:1000-5000" gives chr2, 1000
		// and 5000, and "chr2" alone gives begin 0 and end -1. Fields after the third are ignored.
		String[] parts = string.split("[\t: -]");
		Region region = new Region();
		region.chromosome = parts[0];
		try {
			if (parts.length >= 2) region.begin = Integer.parseInt(parts[1]);
			else region.begin = 0;
			if (parts.length >= 3) region.end = Integer.parseInt(parts[2]);
			else region.end = -1;
		} catch (NumberFormatException e) {
			return null;
		}
		return region;
	}
	
	/**
	 * Reads a regions file.
	 * @param filename regions file
	 * @return vector of parsed regions
	 */
	public static Vector<Region> readRegions(String filename) {
		Vector<Region> regions = new Vector<Region>();
		try {
			File file = new File(filename);
			BufferedReader input = new BufferedReader(new FileReader(file));
			String line = null;
			while ((line = input.readLine()) != null) {
				// Lines starting with # and empty lines are skipped; any other unparsable line
				// stops the run.
				if (line.startsWith("#") || line.equals("")) continue; // comment
				Region region = parseRegion(line);
				if (region != null) {
					regions.add(region);
				} else {
					System.err.println("*** error: Regions file not formatted properly: " + line);
					System.exit(1);
				}
			}
			input.close();
		} catch (IOException e) {
			System.err.println("*** error: Cannot read regions file: " + filename);
			e.printStackTrace();
			System.exit(1);
		}
		return regions;
	}
}
