package clusters;

import conflicts.Cluster;
import conflicts.Mapping;
import conflicts.Mappings;
import conflicts.SplitMixed;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Vector;

/**
 * SAMTOOL's -q 20 makes samtools drop reads with mapping quality below 20 before any filter here
 * runs.
 */
public class ReadBam {

	// samtools command used to read .bam files; samtools needs to be installed
	public static String SAMTOOL = "samtools view -q 20 ";

	/**
	 * Imports deletion mappings from .bam file into the regions that contain them. (.bam file is read concordant mapping by concordant mapping
	 * and checked for a matching mate pair at the same time, reducing memory usage.)
	 * @param filename filename of BAM input file
	 * @param mateDistMin smallest possible PNM distance
	 * @param mateDistMax largest possible  PNM distance
	 * @param regions regions on which the mappings should be read, null if whole BAM file should be enumerated
	 * @return max pos seen
	 */
	public static int readMappings(String filename, int mateDistMin, int mateDistMax,
			byte mappingsId, Vector<Region> regions) {
		return readMappings(filename, mateDistMin, mateDistMax, null, null, null, null, null, mappingsId, regions);
	}

	/**
	 * Imports concordant and deletion mappings from .bam file.
	 * @param filename filename of BAM input file
	 * @param mateDistMin smallest possible PNM distance
	 * @param mateDistMax largest possible PNM distance
	 * @param concordantMappings concordant mappings from input .bam file
	 * @param deletions deletions from input .bam file
	 * @param clusters preliminiary result from old clustering steps
	 * @param outputStream output
	 * @return max pos seen
	 */
	public static int readMappings(String filename, int mateDistMin, int mateDistMax, Mappings concordantMappings,
			Mappings deletions, Vector<Cluster> clusters, BufferedWriter outputStream) {
		return readMappings(filename, mateDistMin, mateDistMax, concordantMappings, deletions, clusters, outputStream, null, (byte) 0, null);
	}

	/**
	 * Imports deletion mappings (=mappings with larger PNM distance than mateDistMax) from .bam file.
	 * @param filename filename of BAM input file
	 * @param mateDistMin smallest possible PNM distance
	 * @param mateDistMax largest possible PNM distance
	 * @param deletions deletions from input .bam file
	 * @return max pos seen
	 */
	public static int readMappings(String filename, int mateDistMin, int mateDistMax, Mappings deletions) {
		return readMappings(filename, mateDistMin, mateDistMax, null, deletions, null, null, null, (byte) 0, null);
	}

	/**
	 * Imports deletion mappings (=mappings with larger PNM distance than mateDistMax) from .bam file.
	 * @param filename filename of BAM input file
	 * @param mateDistMin smallest possible PNM distance
	 * @param mateDistMax largest possible PNM distance
	 * @param mappings deletions from input .bam file
	 * @return max pos seen
	 */
	public static int readMappings(String filename, int mateDistMin, int mateDistMax, Mappings mappings, byte mappingsId) {
		return readMappings(filename, mateDistMin, mateDistMax, null, mappings, null, null, null, mappingsId, null);
	}

	/**
	 * Imports deletion mappings (=mappings with larger PNM distance than mateDistMax) from .bam file and performs a first clustering step ("cluster-in").
	 * (.bam file is read concordant mapping by concordant mapping
	 * and checked for a matching mate pair at the same time, reducing memory usage.)
	 * @param filename filename of BAM input file
	 * @param mateDistMin smallest possible PNM distance
	 * @param mateDistMax largest possible PNM distance
	 * @param deletions deletions from input .bam file
	 * @param clusters preliminiary result from old clustering steps (if there are any)
	 * @param outputStream output
	 * @return max pos seen
	 */
	public static int readMappings(String filename, int mateDistMin, int mateDistMax, Mappings concordantMappings,
			Mappings deletions, Vector<Cluster> clusters, BufferedWriter outputStream, byte mappingsId) {
		return readMappings(filename, mateDistMin, mateDistMax, concordantMappings, deletions, clusters, outputStream, null, mappingsId, null);
	}

	/**
	 * Imports deletion mappings (=mappings with larger PNM distance than mateDistMax) from .bam file and performs a first clustering step ("cluster-in").
	 * (.bam file is read concordant mapping by concordant mapping
	 * and checked for a matching mate pair at the same time, reducing memory usage.)
	 * @param filename filename of BAM input file
	 * @param mateDistMin smallest possible PNM distance
	 * @param mateDistMax largest possible PNM distance
	 * @param clusters preliminiary result from old clustering steps
	 * @param outputStream output stream
	 * @param reads2include read IDs to be included if bam-File was split up
	 * @return max pos seen
	 */
	public static int readMappings(String filename, int mateDistMin, int mateDistMax, Mappings concordantMappings,
			Mappings deletions, Vector<Cluster> clusters, BufferedWriter outputStream, HashMap<String, Integer> reads2include) {
		// This variant passes mappingsId -1; the other wrappers pass 0 unless they are given an
		// id.
		return readMappings(filename, mateDistMin, mateDistMax, concordantMappings, deletions, clusters, outputStream, reads2include, (byte) -1, null);
	}
	
	/**
	 * Wraps the argument in single quotes and turns each ' into '\'' because the command runs
	 * through /bin/sh -c. For example, a'b becomes 'a'\''b'.
	 */
	private static String shellQuote(String argument) {
		return "'" + argument.replace("'", "'\\''") + "'";
	}

	/**
	 * Drops reads with alternative hits, or with more than one start site or best hit. Tags are
	 * matched as substrings anywhere in the line, not per column.
	 */
	private static boolean dropLine(String line) {
	/*
		XX:i:0  No. of all possible start sites
		X1:i:0  No. of unambiguous start sites
		X0:i:1  No. of best hits
		XO:i:0  0 indicates unique read; 1 indicates repeat/ambiguous
	*/
		if (line.contains("XA:")) return true;
		if (line.contains("X1:i:") && ! line.contains("X1:i:0")) return true;
		if (line.contains("X0:i:") && ! (line + "\t").contains("X0:i:1\t")) return true;
		if (line.contains("XO:i:") && ! line.contains("XO:i:0")) return true;
		return false;
	}

	/**
	 * Imports deletion mappings (=mappings with larger positive or negative distances than mateDistMax) from .bam file and performs a first clustering step ("cluster-in").
	 * (.bam file is read concordant mapping by concordant mapping
	 * and checked for a matching mate pair at the same time, reducing memory usage.)
	 * @param filename filename of BAM input file
	 * @param mateDistMin smallest possible PNM distance
	 * @param mateDistMax largest possible PNM distance
	 * @param clusters preliminiary result from old clustering steps
	 * @param outputStream output stream
	 * @param reads2include read IDs to be included if bam-File was split up
	 * @param regions regions on which the mappings should be read, null if whole BAM file should be enumerated
	 * @return max pos seen
	 */
	public static int readMappings(String filename, int mateDistMin, int mateDistMax, Mappings concordantMappings,
			Mappings deletions, Vector<Cluster> clusters, BufferedWriter outputStream, HashMap<String, Integer> reads2include, byte mappingsId, Vector<Region> regions) {
		/*
		 * 		SAM flags:
		 * 			1 : template having multiple segments
		 * 			2 : each segment properly aligned
		 * 			4 : segment unmapped
		 * 			8 : next segment unmapped
		 * 			16 : segment reverse complemented
		 * 			32 : next segment reverse complemented
		 * 			64 : first segment in template
		 * 			128 : last segment in template
		 * 			256 : secondary alignment
		 * 			512 : not passing quality controls
		 */
		int max_pos = 0;
		int inDels = 0;
		int insertions = 0;
		int concords = 0;
		try {
			// The file is checked before samtools starts, so a missing file stops the run with a
			// message instead of producing empty input.
			if (! (new File(filename)).exists()) {
				System.err.println("*** File not found: " + filename);
				System.exit(1);
			}
			BufferedReader input;
			Process p = null;
			// Only a .bam name goes through samtools; any other name is read directly and must
			// already be tab-separated SAM text.
			boolean isBam = filename.endsWith(".bam");
			if (isBam) {
				String command = SAMTOOL + shellQuote(filename);
				if (regions != null) {
					for (Region region : regions) {
						// Each region becomes its own quoted samtools argument, so only reads in
						// those regions are listed.
						command += " " + shellQuote(region.getBamRegion());
					}
				}
				String[] cmd = { "/bin/sh", "-c", command };
				p = Runtime.getRuntime().exec(cmd);
				input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			} else {
				input = new BufferedReader(new FileReader(filename));
			}
			String line = null;
			HashMap<String, Integer> partner = new HashMap<>();
			while ((line = input.readLine()) != null) {
				if (dropLine(line)) {
					continue;
				}
				String[] parts = line.split("\t");
				// Columns used: 0 read name, 1 flag, 2 chromosome, 3 position, 4 mapping quality,
				// 5 CIGAR, 6 mate chromosome, 7 mate position, 8 template length, 9 sequence.
				if (parts.length < 10) {
					System.err.println("*** error: Incorrect file format. At least ten columns expected. (Either in tsv format or when opening with samtools view.");
					System.exit(1);
					}
				// The expected template length is the distance between the mates' starts plus this
				// read's length. For example, positions 100 and 350 with a 100-base read give 350.
				int dist, mateDist = Integer.parseInt(parts[7]), mapPos = Integer.parseInt(parts[3]);
				if (mateDist > mapPos) {
					dist = mateDist - mapPos + parts[9].length() ;
				} else {
					dist = mapPos - mateDist + parts[9].length() ;
				}
				
				// Keeps a read only if its reported template length equals that value and is below
				// 10000, and it has no soft or hard clipping.
				if (Math.abs(Integer.parseInt(parts[8])) != dist || (Math.abs(Integer.parseInt(parts[8])) >= 10000) || parts[5].contains("S") || parts[5].contains("H")) continue; //TODO: very hard filters!
				// toBinaryString drops leading zeros, so charAt(length-k) reads the bit of value
				// 2^(k-1). For example, flag 99 is 1100011 and passes every test below.
				String binaryFlag = Integer.toBinaryString(Integer.parseInt(parts[1]));
				if (	parts[6].equals("=") // same chromosome
						&& binaryFlag.charAt(binaryFlag.length()-1) == '1' // template having multiple segments in sequencing
						&& binaryFlag.charAt(binaryFlag.length()-3) == '0' // segment mapped
						&& binaryFlag.charAt(binaryFlag.length()-4) == '0' // next segment in the template mapped
						&& binaryFlag.charAt(binaryFlag.length()-5) != binaryFlag.charAt(binaryFlag.length()-6) // mates in opposite orientations
						&& (binaryFlag.length() < 10 || (binaryFlag.charAt(binaryFlag.length()-10) != '1')) // passing quality controls
						&& (reads2include == null || reads2include.containsKey(parts[0]))
						) {
					// This is the first mate seen, so its name is remembered until the second mate
					// arrives. A pair not remembered here is dropped, because its second mate
					// faces the same test.
					if (!partner.containsKey(parts[0])) {
						int min = Integer.parseInt(parts[3]), max = Integer.parseInt(parts[7]);
						// This is one less than dist above; positions 100 and 350 with a 100-base
						// read give 349.
						int dist_ = Math.max(min, max) - Math.min(min, max) + parts[9].length()-1;
						// Without deletions and regions, only pairs within [mateDistMin,
						// mateDistMax] are kept; otherwise pairs longer than mateDistMax are kept
						// too.
						if ((deletions == null && regions==null) || dist_ <= mateDistMax) { // what if regions == null and deletions != null?
							if (concordantMappings != null && dist_ <= mateDistMax && dist_ >= mateDistMin) {
								partner.put(parts[0],1);
							}
							continue;
						}
						partner.put(parts[0],1);
					} else {
						// Removing the name limits the map to reads whose mate has not appeared
						// yet.
						partner.remove(parts[0]);
						short readLen = (short) parts[9].length();
						// we have read mateLeft and mateRight
						int leftPosition = Integer.parseInt(parts[3]);
						int rightPosition = Integer.parseInt(parts[7]);
						// Accepts only forward-reverse pairs: this read must be forward when left
						// of its mate and reverse when right of it. Equal positions pass either
						// way.
						if (leftPosition == rightPosition || ((leftPosition < rightPosition && binaryFlag.charAt(binaryFlag.length()-5) == '0') || (leftPosition > rightPosition && binaryFlag.charAt(binaryFlag.length()-5) == '1'))) {
							// The mapping runs from the last base of the left read to the first
							// base of the right read. The second mate's length is used for both
							// reads.
							Mapping m = new Mapping(Math.min(leftPosition, rightPosition) + readLen -1, Math.max(leftPosition, rightPosition), parts[0], Double.parseDouble(parts[4]), readLen, mappingsId, Mapping.convertChromosome(parts[2]));
							if (m.getLength() >= mateDistMin && m.getLength() <= mateDistMax) { // concordant mate found
								if (concordantMappings != null) {
									if (clusters != null) {
										// keep only concordant mappings overlapping an old cluster
										for (Cluster trpz : clusters) {
											// The first overlapping old cluster suffices, so each
											// mapping is added at most once.
											if (		(	m.fst - m.readLen        < trpz.trapezoid.r
														|| m.fst                   < trpz.trapezoid.rr)
													&& 	(	trpz.trapezoid.l  < m.snd + m.readLen
														|| trpz.trapezoid.ll < m.snd)) {
												concordantMappings.add(m);
												break;
											}
										}
									} else {
										concordantMappings.add(m);
									}
								}
								concords++;
							} else if (m.getLength() > mateDistMax) { // region contains deletion
								if (regions != null) {
									for (Region region : regions) {
										// A deletion goes into every region containing it, so
										// overlapping regions can share one mapping.
										if (region.containsMapping(m)) {
											region.addMapping(m);
										}
									}
								}
								if (deletions != null) {
									deletions.add(m);
								}
								inDels++;
							} else {
								// Pairs shorter than mateDistMin are counted but not stored.
								insertions++;
							}
							// max_pos covers every orientation-checked pair, whichever class it
							// fell into.
							if (m.snd > max_pos) max_pos = m.snd;
						}
					}
				}
			}
			input.close();
			// Once all is read, a failed samtools (a corrupt file, say) prints its error output and
			// stops the run.
			if (p != null && p.waitFor() != 0) {
				BufferedReader br = new BufferedReader(new InputStreamReader(p.getErrorStream()));
				String errLine = null;
				while ((errLine = br.readLine()) != null) {
					System.err.println(errLine);
				}
				System.exit(1);
			}
		} catch (Exception e) {
			// Any parse or I/O failure, including a malformed number, ends the run.
			e.printStackTrace();
			System.exit(1);
		}
		SplitMixed.out(outputStream,  ">>> mappings read: " + concords + " concordant, " + inDels +" deletions, " + insertions + " insertions (discarded); ");
		// Repeats the counts from the line above, tab-separated with a fixed prefix.
		SplitMixed.out(outputStream, "@2\t" + concords + "\t" + inDels +"\t" + insertions + "\t");
		return max_pos;
	}
	public static int bamToGASV(String filename, String output, int mateDistMin, String chrom) {
		try {
			// The output file is created before the input is checked, so it is truncated even when
			// the input is missing.
			BufferedWriter outputStream = new BufferedWriter(new FileWriter(new File(output)));
			if (! (new File(filename)).exists()) {
				System.err.println("*** File not found: " + filename);
				System.exit(1);
			}
			BufferedReader input = null;
			Process p = null;
			boolean isBam = filename.endsWith(".bam");
			if (isBam) {
				String command = SAMTOOL + shellQuote(filename);
				String[] cmd = { "/bin/sh", "-c", command };
				p = Runtime.getRuntime().exec(cmd);
				input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			} else {
				input = new BufferedReader(new FileReader(filename));
			}
			String line = null;
			HashMap<String, Integer> partner = new HashMap<>();
			while ((line = input.readLine()) != null) {
				if (dropLine(line)) {
					continue;
				}
				String[] parts = line.split("\t");
				if (parts.length < 10) {
					System.err.println("*** error: Incorrect file format. At least ten columns expected. (Either in tsv format or when opening with samtools view.");
					System.exit(1);
				}
				int dist, mateDist = Integer.parseInt(parts[7]), mapPos = Integer.parseInt(parts[3]);
				if (mateDist > mapPos) {
					dist = mateDist - mapPos + parts[9].length() ;
				} else {
					dist = mapPos - mateDist + parts[9].length() ;
				}
				// Same template-length and clipping filters as readMappings; no region list or
				// read-name subset applies here.
				if (Math.abs(Integer.parseInt(parts[8])) != dist || (Math.abs(Integer.parseInt(parts[8])) >= 10000)) continue; //TODO: very hard filters!
				
				if (parts[5].contains("S")|| parts[5].contains("H")) continue;
				
				String bitflag = Integer.toBinaryString(Integer.parseInt(parts[1]));
				if (	parts[6].equals("=") // same chromosome
						&& bitflag.charAt(bitflag.length()-1) == '1' // template having multiple segments in sequencing
						&& bitflag.charAt(bitflag.length()-3) == '0' // segment mapped
						&& bitflag.charAt(bitflag.length()-4) == '0' // next segment in the template mapped
						&& bitflag.charAt(bitflag.length()-5) != bitflag.charAt(bitflag.length()-6) // mates in opposite orientations
						&& (bitflag.length()<10 || (bitflag.charAt(bitflag.length()-10) != '1')) // passing quality controls
						) {
					// Every first mate is remembered, with no distance test.
					if (!partner.containsKey(parts[0])) {
						partner.put(parts[0],1);
					} else {
						partner.remove(parts[0]);
						short readLen = (short) parts[9].length();
						
						// we have read mateLeft and mateRight
						int leftPosition = Integer.parseInt(parts[3]);
						int rightPosition = Integer.parseInt(parts[7]);
						if (leftPosition == rightPosition || ((leftPosition < rightPosition && bitflag.charAt(bitflag.length()-5) == '0') || (leftPosition > rightPosition && bitflag.charAt(bitflag.length()-5) == '1'))) {
							// The chromosome comes from the chrom argument, not from column 2.
							Mapping m = new Mapping(Math.min(leftPosition, rightPosition) + readLen -1, Math.max(leftPosition, rightPosition), parts[0], Double.parseDouble(parts[4]), readLen, Mapping.convertChromosome(chrom));
							// There is no upper bound, so concordant pairs longer than mateDistMin
							// are written as well.
							if (m.getLength() > mateDistMin) { // list of possible deletions
								m.writeGASV(outputStream);
							
							} 		
						}
					}
				}
			}
			outputStream.close();
			input.close();
			if (p != null && p.waitFor() != 0) {
				BufferedReader br = new BufferedReader(new InputStreamReader(p.getErrorStream()));
				while ((line = br.readLine()) != null) {
					System.err.println(line);
				}
				System.exit(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}

		return 0;
	}
	
	
	
}
