package conflicts;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes the tests' input files and runs a main class in a child JVM, since error paths end in
 * System.exit.
 */
public class Inputs {

	/**
	 * Two lines of the tab-separated mapping file: name/1 and name/2 with position in column 2,
	 * quality in column 8 and read length in column 13.
	 */
	public static String tsvPair(String name, int p1, int p2, int quality, int readLen) {
		return tsvLine(name + "/1", p1, quality, readLen) + tsvLine(name + "/2", p2, quality, readLen);
	}

	private static String tsvLine(String name, int pos, int quality, int readLen) {
		return name + "\t+\t" + pos + "\t.\t.\t.\t.\t.\t" + quality + "\t.\t.\t.\t.\t" + readLen + "\n";
	}

	/**
	 * Two SAM lines of a forward-reverse pair on chromosome 1, left read first; extra is appended
	 * to both (a tag, say).
	 */
	public static String samPair(String name, int p1, int p2, int quality, int readLen, String cigar, String extra) {
		int tlen = p2 - p1 + readLen;
		String seq = "A".repeat(readLen);
		return name + "\t97\t1\t" + p1 + "\t" + quality + "\t" + cigar + "\t=\t" + p2 + "\t" + tlen + "\t" + seq + "\t*" + extra + "\n"
			+ name + "\t145\t1\t" + p2 + "\t" + quality + "\t" + cigar + "\t=\t" + p1 + "\t" + (-tlen) + "\t" + seq + "\t*" + extra + "\n";
	}

	public static String samPair(String name, int p1, int p2) {
		return samPair(name, p1, p2, 60, 50, "50M", "");
	}

	public static String write(File dir, String name, String text) throws IOException {
		File file = new File(dir, name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	/**
	 * Converts header-less SAM text to a BAM file with samtools; sorted and indexed when asked.
	 */
	public static String bam(File dir, String name, String sam, boolean indexed) throws Exception {
		String samFile = write(dir, name + ".sam", "@SQ\tSN:1\tLN:100000\n" + sam);
		String bam = new File(dir, name + ".bam").getPath();
		if (indexed) {
			samtools("sort", "-o", bam, samFile);
			samtools("index", bam);
		} else
			samtools("view", "-b", "-o", bam, samFile);
		return bam;
	}

	private static void samtools(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add("samtools");
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		if (p.waitFor() != 0)
			throw new IOException("samtools failed: " + cmd);
	}

	/**
	 * Runs mainClass with args in a child JVM; returns the exit code followed by all it printed.
	 */
	public static String run(Class<?> mainClass, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(mainClass.getName());
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return p.waitFor() + "\n" + output;
	}
}
