/*
 * Checks how conflicts.Cluster, Mappings and Trapezoid read a cluster line and how Cluster narrows
 * its trapezoid as mappings are added.
 */
package conflicts;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class ClusterTest {

	// b's quality of 10 is below the minimum of 20 used here.
	static final String LINE = "a . . 1900 . . 3200 50 60 b . . 1950 . . 3150 50 10 END";

	@Test
	public void parsesClusterLineKeepingMinimumQuality() {
		assertEquals("[a,1900,3200,50,1399,60.0]", new Mappings(LINE, 20).toString());
		assertEquals(2, new Mappings(LINE, 10).size());
		Trapezoid t = new Trapezoid();
		t.XTrapezoid(LINE, 500, 200, 20);
		assertEquals(1900, t.l);
		assertEquals(3200, t.r);
		// ranMin and ranMax are a's TLEN 1399 minus the insert bounds 500 and 200.
		assertEquals(899, t.ranMin);
		assertEquals(1199, t.ranMax);
		Cluster c = new Cluster();
		c.XCluster(LINE, 7);
		assertEquals(7, c.id);
		assertEquals(2, c.size());
	}

	@Test
	public void addNarrowsTrapezoidUntilRangeIsEmpty() {
		Cluster c = new Cluster();
		assertTrue(c.add(new Mapping(100, 500, "a", 60.0, (short) 50), 300, 400));
		assertEquals("0: 51 100 500 549 99 199", c.toString());
		assertTrue(c.add(new Mapping(150, 520, "b", 60.0, (short) 50), 300, 400));
		// b's TLEN 469 allows 69 to 169, so the range becomes 99 to 169, the inner left end moves
		// to 150 and the right read end grows to 520+49 = 569.
		assertEquals("0: 51 150 500 569 99 169", c.toString());
		// leaves 29 bases between the inner ends, fewer than ranMin
		Mapping tight = new Mapping(450, 480, "c", 60.0, (short) 250);
		Mapping later = new Mapping(160, 490, "d", 60.0, (short) 50);
		assertFalse(Cluster.refine(c, new Vector<Mapping>(Arrays.asList(tight, later)), 300, 400));
		assertTrue(c.mappings.contains(tight));
		assertFalse(c.mappings.contains(later));
	}
}
