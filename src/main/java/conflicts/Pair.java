package conflicts;

/**
 * Two values held in public fields; Mapping keeps its inner read ends in them.
 */
public class Pair<A, B> {

	public A fst;
	public B snd;

	public Pair(A fst, B snd) {
		this.fst = fst;
		this.snd = snd;
	}
}
