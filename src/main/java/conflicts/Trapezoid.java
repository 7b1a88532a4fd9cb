/*
 * Stores the bounds of a group of mate pairs. l is the largest left position and r the smallest
 * right position, ll and rr are the outermost read ends, and [ranMin, ranMax] is a range kept no
 * larger than r-l-1. The text-based builders scan the same 9-token records as Mappings, and
 * Cluster.add keeps these fields up to date afterwards.
 */
package conflicts;

public class Trapezoid {
	/*[ll,l,r,rr]x[ranMin, ranMax] is a trapezoid
	describing a set of mate pairs*/
	
	
	public int l, r, ll, rr;
	/*ll              l        r rr
	 *---------------+--------+--------*/
	public int ranMin;
	 /*
	 *                               ^
	 *               /|             / \
	 *              / |            /   \
	 *   ----------/--+-----------+--+--+---->y
	 *            /   |          /   |  | ranMin 
	 *           /    |         /    |ranMax 
	 *          /      \       /      \
	 *         /        \     /        \
	 *        /          \   /          \
	 *       /            \ /            \
	 *      +--------------+--------------+-->x
	 *     c1              c2             c3
	 */
	public int ranMax;
	/**
	 * Each bound starts at the identity value of the min or max later applied to it, so the first
	 * mapping sets l, r, ll and rr outright.
	 */
	public Trapezoid(){
		l= 0x0;
		ll= Integer.MAX_VALUE;
		r= Integer.MAX_VALUE;
		rr= 0x0;
		ranMin=-1;
		ranMax = Integer.MAX_VALUE;
	}

	/**
	 * ll and rr stay 0 here; clone sets them afterwards.
	 */
	public Trapezoid(int l, int r, int ranMin, int ranMax) {
		this.l = l;
		this.r = r;
		this.ranMin = ranMin;
		this.ranMax = ranMax;
	}

	/**
	 * This is an ordinary method, not a constructor. Unlike the three-argument constructor, it
	 * uses x-len and y+len as the outer ends without the one-base adjustment. It reads ranMin from
	 * the final token of the text, which must be a number or the program exits.
	 */
	public void XTrapezoid(String lines){
		l= 0x0;
		ll= Integer.MAX_VALUE;
		r = Integer.MAX_VALUE;
		rr = 0x0;
		ranMin=-1;
		ranMax = Integer.MAX_VALUE;
		try{
			String [] sp=lines.split(" ");
			for (int i=0;!sp[i].equals("END");i+= 9){
				int
				len=Integer.parseInt(sp[i+7]), // 7: read length
				x=Integer.parseInt(sp[i+3]); // 3: l
				if (x>l)
					l=x;
				if ((x-len)<ll)
					ll=x-len;
				int y=Integer.parseInt(sp[i+6]); // 6: r
				if (y<r)
					r=y;
				if (y+len>rr)
					rr=y+len;
			}
			ranMin=Integer.parseInt(sp[ sp.length-1]);// the last one is ranmin
			ranMax = Math.min(ranMax,  r - l - 1 );
		}catch (NumberFormatException e){
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	/** Creates new trapezoid */
	public Trapezoid(String lines, int ranMin, int ranMax){
		// Null or empty text returns early and leaves all six fields at 0.
		if (lines==null || lines.length()==0)
			return;
		l= 0x0;
		ll= Integer.MAX_VALUE;
		r= Integer.MAX_VALUE;
		rr= 0x0;
		this.ranMin = -1;
		this.ranMax= Integer.MAX_VALUE;
		try {
			String [] sp = lines.split(" ");
			for (int i = 0; !sp[i].equals("END"); i+= 9) {
				int len = Integer.parseInt(sp[i+7]);
				int x = Integer.parseInt(sp[i+3]);
				if (x>l) {
					l=x;
				}
				if (x-len+1<ll) {
					ll = x-len+1;
				}
				int y = Integer.parseInt(sp[i+6]);
				if (y < r) {
					r = y;
				}
				if (y + len -1 > rr) {
					rr = y + len -1;
				}
				// y-x+2*len-1 equals Mapping.getLength for this record. The field ranMin becomes
				// the largest of these lengths minus the ranMin argument, and the field ranMax the
				// smallest of these lengths minus the ranMax argument. Example: a length of 299
				// with a ranMin argument of 100 gives t = 199.
				int t = y-x+2*len-1 - ranMin;
				// A record whose length is below the ranMin argument ends the program.
				if (t<0) {
					System.out.println("Trapezoid: ranMin<0:"+ sp[i] + " " + x + " " +y);
					System.exit(1);
				}
				if (t> this.ranMin) {
					this.ranMin = t;
				}
				t = y -x + 2 * len-1 - ranMax;
				if (t<this.ranMax) {
					this.ranMax = t;
				}
			}
			// If the range is empty after capping, the values are printed to both output streams
			// and the program exits.
			this.ranMax = Math.min(this.ranMax,  r - l - 1 );
			if (this.ranMin > this.ranMax) {
				System.out.println("Trapezoid: ranMin(=" + this.ranMin + ")" 
						+ " > ranMax(=" + this.ranMax + "):" + lines+ " " + l + " " + r);
				System.err.println("Trapezoid: ranMin(=" + this.ranMin + ")" 
						+ " > ranMax(=" + this.ranMax + "):" + lines+ " " + l + " " + r);
				System.exit(1);
				
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			System.exit(1);
		}
		
	}
	

	
	/**
	 * Records below minQuality are skipped entirely. Only l and r are reset and updated, so ll and
	 * rr keep whatever they held before. A negative t is only printed, and an empty range is not
	 * checked.
	 */
	public void XTrapezoid(String lines, int ranMin, int ranMax, double minQuality){
		l= 0x0;
		r= Integer.MAX_VALUE;
		this.ranMin = -1;
		this.ranMax= Integer.MAX_VALUE;
		try {
			String [] sp = lines.split(" ");
			for (int i = 0; !sp[i].equals("END"); i+= 9) {
				Double read_quality= Double.parseDouble(sp[i+8]);
				if (read_quality >= minQuality) {
					int len = Integer.parseInt(sp[i+7]);
					int x = Integer.parseInt(sp[i+3]);
					if (x>l) {
						l=x;
					}
					int y = Integer.parseInt(sp[i+6]);
					if (y < r) {
						r = y;
					}
					int t = y-x+2*len-1 - ranMin;
					if (t<0) {
						System.out.println("Trapezoid: ranMin<0:"+ sp[i] + " " + x + " " +y);
					}
					if (t> this.ranMin) {
						this.ranMin = t;
					}
					t = y -x + 2 * len-1 - ranMax;
					if (t<this.ranMax) {
						this.ranMax = t;
					}
				}
			}
			this.ranMax = Math.min(this.ranMax,  r - l - 1 );
		} catch (NumberFormatException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	/**
	 * Builds the copy through the four-value constructor, then copies ll and rr, which that
	 * constructor does not take.
	 */
	@Override
	public Trapezoid clone() {
		Trapezoid t = new Trapezoid(l, r, ranMin, ranMax);
		t.ll = ll; t.rr = rr;
		return t;
	}
}
