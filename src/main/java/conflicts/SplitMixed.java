/*
 * Splits clusters of long-spanning read pairs from the normal set using the read pairs of the
 * mixed set. main reads the clusters and both mapping files, keeps clusters that meet no other
 * cluster, and composeComponents gives each such cluster a component of the mixed mappings it
 * alone attracts, sorted by checkCompatibility into supporting, conflicting and unclassified
 * lists. For each component, supportNormalDeletions picks the largest supporting set that still
 * refines the cluster. findMax2Chromosomes then searches for new clusters that absorb the leftover
 * mappings. Original, refined and new clusters are written as tab-separated rows with nearby
 * features, and summary counts go to an info log.
 */
package conflicts;

import clusters.ReadBam;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class SplitMixed {
	
	/**
	 * Quality floor for putting a pair into the concordant list in readMappings; a pair below 20
	 * is still counted as concordant but not listed.
	 */
	private static final int MINQUAL=20;

	/**
	 * args[0]: cluster file
	 * args[1]: minlen
	 * args[2]: maxlen
	 * args[3]: minClusterSize
	 * args[4]: normal mappings file
	 * args[5]: minlen
	 * args[6]: maxlen
	 * args[7]: mixed file
	 * args[8]: outputNamePrefix
	 * args[9]: nearest_output_file (HACK)
	 */
	public static void main(String[] args) {
		String cluster_file,normalmappings_file,mixedmappings_file, nearest_output_file, gene_output_file, duplication_output_file;
		int normal_minlen,normal_maxlen;
		int mixed_minlen,mixed_maxlen;
		int minClusterSize;
		BufferedWriter clusters_writer=null, normal_clusters_mappings_writer=null, mapping_array_writer=null, output_writer=null;
		cluster_file=args[0];
		normal_minlen=Integer.parseInt(args[1]);
		normal_maxlen=Integer.parseInt(args[2]);
		minClusterSize=Integer.parseInt(args[3]);
		normalmappings_file=args[4];
		mixed_minlen=Integer.parseInt(args[5]);
		mixed_maxlen=Integer.parseInt(args[6]);
		mixedmappings_file=args[7];
		// Arguments 9 to 11 are optional feature files that output reads for every cluster row;
		// when one is absent its columns print as -.
		nearest_output_file=(args.length>9?args[9]:null);
		gene_output_file=(args.length>10?args[10]:null);
		duplication_output_file=(args.length>11?args[11]:null);
		// Without an output prefix all four writers stay null, so out prints nothing and output
		// writes no rows; the "@@" lines below still reach standard output.
		if (args.length>8) {
			File cluster_output_file=new File(args[8]+".clusters");
			File normal_clusters_mappings_file=new File(args[8]+".clusters.mappings");
			File mapping_array_file=new File(args[8]+".mappings");
			File output_file=new File(args[8]+".info");
			try {
				clusters_writer=new BufferedWriter(new FileWriter(cluster_output_file));
				normal_clusters_mappings_writer=new BufferedWriter(new FileWriter(normal_clusters_mappings_file));
				// Column header of the clusters file; the rows themselves are written by output.
				clusters_writer.write("#ID\tTYPE\tHET\tLL\tL\tR\tRR\tRANMIN\tRANMAX\tCSIZE\tMINQUAL\tAVGQUAL\tGENEL\tDISTL\tGENER\tDISTR\tDUPS\tVARS\n");
				mapping_array_writer=new BufferedWriter(new FileWriter(mapping_array_file));
				output_writer=new BufferedWriter(new FileWriter(output_file));
			} catch(Exception e) {
				e.printStackTrace();
				System.exit(1);
			}
		}
		
		// Echoes the command-line arguments into the info log.
		for(String str:args)
			out(output_writer,str);
		
		int maxMappingPosition;
		int id=0;
		Mappings normal_mappings,mixed_mappings;
		Vector<Cluster> all_clusters=null,not_overlapping_clusters;
		Vector<Component> components;
		Cluster clusterFound;
		BufferedReader cluster_reader=null;
		
		try {
			normal_mappings=new Mappings();

			all_clusters=new Vector<Cluster>();
			Mappings concordant_mappings=new Mappings();
			out(output_writer,">>> reading normal set...");
			// Each line becomes one Cluster; a cluster smaller than minClusterSize is dropped
			// without using up an id, so the ids handed out are 0..id-1 in file order and match
			// positions in all_clusters.
			cluster_reader=new BufferedReader(new FileReader(new File(cluster_file)));
			String line;
			while((line=cluster_reader.readLine())!=null) {
				clusterFound=new Cluster(line,id,normal_maxlen,normal_minlen);
				if (clusterFound.size()>=minClusterSize) {
					all_clusters.add(clusterFound);
					id++;
				}
			}
			cluster_reader.close();
			
			// One flag per kept cluster, indexed by cluster id; overlapping is filled by the
			// pairwise test below.
			boolean het[]=new boolean[id];
			boolean overlapping[]=new boolean[id];
			for(int i=0;i<id;overlapping[i++]=false);

			// Pairs longer than normal_maxlen are collected in normal_mappings, and the largest
			// right-read start is returned; no concordant list is passed here.
			maxMappingPosition=readMappings(normalmappings_file,normal_minlen,normal_maxlen,null,normal_mappings,all_clusters,output_writer);
			maxMappingPosition+=200;
			
			for(Cluster c:all_clusters)
				for(Cluster c2:all_clusters)
					if (c!=c2) {
						// Two clusters count as overlapping when, on both sides, one reaches into
						// the other: c's ll or l lies before c2's r or rr, and c2's ll or l lies
						// before c's r or rr. One such partner is enough, hence the break.
						if (((c.trapezoid.ll<c2.trapezoid.r) || (c.trapezoid.l<c2.trapezoid.rr)) && ((c2.trapezoid.ll<c.trapezoid.r) || (c2.trapezoid.l<c.trapezoid.rr))) {
							overlapping[c.id]=true;
							break;
						}
					}
			
			int notoverlapping=0,unichr=0,unichrnoover=0,biChrNoOver=0;

			// Tallies for the @1 summary line; its last figure is the total minus the
			// unichromosomal and the bichromosomal non-overlapping counts.
			for(int i=0;i<id;i++) {
				if (het[i]) unichr++;
				if (!overlapping[i]) notoverlapping++;
				if (het[i] && !overlapping[i]) unichrnoover++;
				if (!het[i] && !overlapping[i]) biChrNoOver++;
			}
			out(output_writer,">>> clusters total: "+all_clusters.size()+"; not overlapping: "+notoverlapping+", unichromosomal: "+unichr+", both: "+unichrnoover+"; bichromosomal/not overlapping: "+biChrNoOver+"; overlapping/bichromosomal: "+(all_clusters.size()-unichr-biChrNoOver));
			out(output_writer,"@1\t"+all_clusters.size()+"\t"+notoverlapping+"\t"+unichr+"\t"+unichrnoover+"\t"+biChrNoOver+"\t"+(all_clusters.size()-unichr-biChrNoOver));

			not_overlapping_clusters=new Vector<Cluster>();
			
			// Together the two branches take every cluster not marked overlapping, whatever its
			// het flag, and mark it as not bi-chromosomal before it seeds a component.
			for(int i=0;i<id;i++) {
				if (het[i] && !overlapping[i]) {
					all_clusters.get(i).isBiChr=false;
					not_overlapping_clusters.add(all_clusters.get(i));
				}
				if (!het[i] && !overlapping[i]) {
					all_clusters.get(i).isBiChr=false;
					not_overlapping_clusters.add(all_clusters.get(i));
				}
			}
			mixed_mappings=new Mappings();
			out(output_writer,">>> reading mixed set...");
			// Mixed mappings are read with no cluster filtering; the returned maximum replaces the
			// earlier one only when larger.
			maxMappingPosition=Math.max(readMappings(mixedmappings_file,mixed_minlen,mixed_maxlen,null,mixed_mappings,output_writer),maxMappingPosition);
			out(output_writer,">>> done.");
			Vector<Mapping> sup_normal_totalmappings=new Vector<Mapping>(),
							confblock_totalmappings=new Vector<Mapping>(),
							noconf_normalmappings=new Vector<Mapping>(),
							supported_totalmappings=new Vector<Mapping>();
			
						
			int explained_concordant=0,explained_svs=0;
			Vector<Mapping> explained_allclusters=new Vector<Mapping>();
			
			// concordant_mappings has had nothing added to it, so the concordant pass inside
			// composeComponents finds no pairs; the three total vectors receive every mixed
			// mapping that is placed in a component.
			components=composeComponents(mixed_minlen,mixed_maxlen,all_clusters,not_overlapping_clusters,mixed_mappings,concordant_mappings,sup_normal_totalmappings,confblock_totalmappings,noconf_normalmappings,output_writer);
			
			// From here on all_clusters collects the new clusters produced by splitting; their
			// count and mapping total go to the @3 line.
			all_clusters.removeAllElements();

			Vector<Mapping> supported_normal=new Vector<Mapping>();
			
			Vector<Cluster> NClusters=new Vector<Cluster>();
			Vector<Cluster> SClusters;
			Vector<Mapping> considered_mappings=new Vector<Mapping>();
			int NMappings=0;
			// Only with an output prefix is considered_mappings filled. Otherwise every mixed mapping is
			// printed with "@@" below.
			if (clusters_writer!=null) {
				for(Component c:components) {
					for(Mapping mc:c.getAllMappings()) {
						considered_mappings.add(mc);
						String entry=mc.id+"\t";
						// Each considered mapping becomes two read intervals on sequence 1: the
						// left read ending at fst on + and the right read starting at snd on -.
						// Example: fst=5099, snd=5400, readLen=100 give 4999-5099 and 5400-5500.
						entry+="1\t"+(mc.fst-mc.readLen)+"\t"+mc.fst+"\t+\t";
						entry+="1\t"+mc.snd+"\t"+(mc.snd+mc.readLen)+"\t-\t\n";
						mapping_array_writer.write(entry);
						NMappings++;
					}
				}
				mapping_array_writer.close();
			}
			out(output_writer,"considered mappings: "+NMappings);
			// Mixed mappings that no component kept are echoed to standard output with an "@@"
			// prefix.
			for(Mapping m2:mixed_mappings) {
				if (!considered_mappings.contains(m2)) System.out.println("@@\t"+m2.toString());
			}
			
			Cluster clusterSplit_Clone;
			int supported_normal_clusters_nomax=0;
			
			int conflictingconc=0;
			// Components are handled in the order defined by Component's own comparison.
			Collections.sort(components);
			int npc=0;
			for(Component comp:components) {
				npc++;
				out(output_writer,">>> component "+npc+"/"+components.size());
				Vector<Mapping> max_mappings,exp_mappings,normal_mappingsFound;
				
				// For a bi-chromosomal cluster the concordant list is made non-null so the split
				// step can read its size; concordants already present count as supported.
				if (comp.cluster.isBiChr) {
					if (comp.concordants==null) comp.concordants=new Vector<Mapping>();
					else supported_totalmappings.addAll(comp.concordants);
				}
				normal_mappingsFound=new Vector<Mapping>();
				max_mappings=new Vector<Mapping>();
				exp_mappings=new Vector<Mapping>();
				// Fills max_mappings with the supporting mappings the cluster can take together
				// and moves contested leftovers into comp.noConfNormalBlock, so it has to run
				// before the split below reads that block. The counter comes back one higher when
				// the component has supporting mappings.
				supported_normal_clusters_nomax=supportNormalDeletions(mixed_minlen,mixed_maxlen,comp,supported_normal,new Vector<Mapping>(),max_mappings,explained_allclusters,supported_normal_clusters_nomax,output_writer);
								
				out(output_writer,"number of mappins in component: "+comp.getAllMappings().size());
				out(output_writer,"max number of consistently supporting mappins: "+max_mappings.size());
				// Refinement works on a clone so comp.cluster keeps its original bounds for the
				// NORMAL row; if the chosen set cannot refine the clone, the program exits.
				clusterSplit_Clone=comp.cluster.clone();
				if (!Cluster.refine(clusterSplit_Clone,max_mappings,mixed_minlen,mixed_maxlen)) {	// this may happen if single support mappings are taken into account inside @max_mappings
					out(output_writer,"ERROR: comp.cluster: "+comp.cluster.toString());
					for(Mapping m:max_mappings)
						out(output_writer,"m: "+m.toString());
					System.exit(1);
				}
				
				if (!clusterSplit_Clone.isBiChr) {
					if (!comp.noConfNormalBlock.isEmpty() || !comp.confBlockNormal.isEmpty()) {
						SClusters=new Vector<Cluster>();
						NClusters=new Vector<Cluster>();
						// The clone stays the first entry of the candidate list: the search only
						// appends or swaps clusters after it and copies the best list into
						// NClusters, so removing the clone afterwards leaves just the new
						// clusters.
						NClusters.add(clusterSplit_Clone);
						Vector<Cluster> CAdd=new Vector<Cluster>();
						CAdd.add(clusterSplit_Clone);
						int prev_de=0;
						out(output_writer,"; "+(prev_de=comp.noConfNormalBlock.size()+comp.confBlockNormal.size())+" mappings to split.");
						long startTime=System.currentTimeMillis();
						
						// The 13-argument form runs without concordants: each mapping of the two
						// blocks founds a new cluster, joins one, or is left out. prev_de is how
						// many it tries to place, and normal_mappingsFound receives the placed
						// ones.
						findMax2Chromosomes(startTime,clusterSplit_Clone,prev_de,(Vector<Mapping>)comp.noConfNormalBlock.clone(),(Vector<Mapping>)comp.confBlockNormal.clone(),new Vector<Mapping>(),CAdd,new Vector<Cluster>(),normal_mappingsFound,NClusters,SClusters,mixed_minlen,mixed_maxlen);
						
						NClusters.remove(clusterSplit_Clone);
						all_clusters.addAll(NClusters);	// normal
						all_clusters.addAll(SClusters);	// somatic
						max_mappings.addAll(normal_mappingsFound);
						explained_svs+=normal_mappingsFound.size();
						clusterSplit_Clone.refineByOuterClusters(NClusters);
						// The original and refined rows are written only when something was split
						// off or supported.
						if (!NClusters.isEmpty() || !max_mappings.isEmpty()) {
							output(clusters_writer, normal_clusters_mappings_writer,comp.cluster,"NORMAL"+(het[comp.cluster.id]?"\thet":"\thom"),nearest_output_file,gene_output_file,duplication_output_file);
							output(clusters_writer, normal_clusters_mappings_writer,clusterSplit_Clone,"REFINED\t---",nearest_output_file,gene_output_file,duplication_output_file);
						}
						for(Cluster cl:NClusters) {
							// New clusters take ids above every input id by continuing the shared
							// counter, so ids stay unique across components.
							cl.id=++id;	// renumber normal clusters
							output(clusters_writer, normal_clusters_mappings_writer,cl,"SOMATIC\t---",nearest_output_file,gene_output_file,duplication_output_file);
						}
						for(Cluster cl:SClusters) {
							cl.id=++id;	// and bi-chr clusters
							output(clusters_writer, normal_clusters_mappings_writer,cl,"SOMATIC\t---",nearest_output_file,gene_output_file,duplication_output_file);
						}
					} else {
						if (!max_mappings.isEmpty()) {
							output(clusters_writer, normal_clusters_mappings_writer,comp.cluster,"NORMAL\t"+(het[comp.cluster.id]?"het":"hom"),nearest_output_file,gene_output_file,duplication_output_file);
							output(clusters_writer, normal_clusters_mappings_writer,clusterSplit_Clone,"REFINED\t---",nearest_output_file,gene_output_file,duplication_output_file);
						}
					}
				} else {
					// Here the concordant pairs become the third list, which the search places
					// first. The clone seeds both candidate lists and is dropped from both results
					// afterwards, and MAdd receives the concordants it could keep.
					if (!comp.noConfNormalBlock.isEmpty() || !comp.confBlockNormal.isEmpty() || !comp.concordants.isEmpty()) {
						SClusters=new Vector<Cluster>();
						NClusters=new Vector<Cluster>();
						NClusters.add(clusterSplit_Clone);
						SClusters.add(clusterSplit_Clone);
						Vector<Cluster> CAdd=new Vector<Cluster>();
						CAdd.add(clusterSplit_Clone);
						Vector<Cluster> CBAdd=new Vector<Cluster>();
						CBAdd.add(clusterSplit_Clone);
						Vector<Mapping> MAdd=new Vector<Mapping>();
						int prev_de=0;
						out(output_writer,"; "+(prev_de=comp.noConfNormalBlock.size()+comp.concordants.size())+" mappings to split. ");
						long startTime=System.currentTimeMillis();
						
						findMax2Chromosomes(startTime,clusterSplit_Clone,prev_de,(Vector<Mapping>)comp.noConfNormalBlock.clone(),new Vector<Mapping>(),(Vector<Mapping>)comp.concordants.clone(),new Vector<Mapping>(),CAdd,CBAdd,new Vector<Mapping>(),normal_mappingsFound,NClusters,SClusters,MAdd,mixed_minlen,mixed_maxlen);
						
						// Index 0 holds the clone in both result lists, because the search keeps
						// it first.
						NClusters.remove(0);	
						SClusters.remove(0);
						all_clusters.addAll(NClusters);
						all_clusters.addAll(SClusters);
						Vector<Cluster> doneC=new Vector<Cluster>();
						doneC.add(clusterSplit_Clone);
						clusterSplit_Clone.refineByOuterMappings(MAdd);	
						clusterSplit_Clone.refineByOuterClusters(NClusters);
						clusterSplit_Clone.refineByOuterClusters(SClusters);
						if (!NClusters.isEmpty() || !SClusters.isEmpty() || !MAdd.isEmpty() || !exp_mappings.isEmpty()) {
							output(clusters_writer, normal_clusters_mappings_writer,comp.cluster,"NORMAL\thom",nearest_output_file,gene_output_file,duplication_output_file);
							output(clusters_writer, normal_clusters_mappings_writer,clusterSplit_Clone,"REFINED\t---",nearest_output_file,gene_output_file,duplication_output_file);
						}
						for(Cluster cl:NClusters) {
							cl.id=++id;	// renumber them
							output(clusters_writer, normal_clusters_mappings_writer,cl,"SOMATIC\t---",nearest_output_file,gene_output_file,duplication_output_file);
						}
						for(Cluster cl:SClusters) {
							cl.id=++id;
							output(clusters_writer, normal_clusters_mappings_writer,cl,"SOMATIC\t---",nearest_output_file,gene_output_file,duplication_output_file);
						}
						// Concordants the search could not keep alongside the clone count as
						// conflicting.
						explained_concordant+=MAdd.size();
						conflictingconc+=comp.concordants.size()-MAdd.size();
						exp_mappings.addAll(normal_mappingsFound);
						explained_svs+=normal_mappingsFound.size();
					} else	// bi-chr with only (single supporting) conflicting mappings in component
						if (!exp_mappings.isEmpty()) {
						output(clusters_writer, normal_clusters_mappings_writer,comp.cluster,"NORMAL\thom",nearest_output_file,gene_output_file,duplication_output_file);
						output(clusters_writer, normal_clusters_mappings_writer,clusterSplit_Clone,"REFINED\t---",nearest_output_file,gene_output_file,duplication_output_file);
					}
				}
				supported_totalmappings.addAll(max_mappings);	// all mappings supporting a normal cluster
			}
			
			int nms=0;
			// Total number of mappings inside the new clusters.
			for(Cluster c:all_clusters) nms+=c.mappings.size();

			// Discarded is every mixed mapping placed into a component total, minus the explained
			// ones. Explained adds the split-placed and support-chosen mappings and subtracts the
			// kept concordants. Example: totals 50, explained_svs 10, explained_allclusters 25 and
			// explained_concordant 3 give 32 explained and 18 discarded.
			int disc=sup_normal_totalmappings.size()+confblock_totalmappings.size()+noconf_normalmappings.size();
			disc-=explained_svs+explained_allclusters.size()-explained_concordant;
			
			out(output_writer,">>> supported normal deletions clusters: "+supported_normal_clusters_nomax);
			out(output_writer,">>> somatic clusters: "+all_clusters.size());
			out(output_writer,">>> number of mappings contained in these clusters: "+nms);
			out(output_writer,">>> discarded deletion mappings: "+disc);
			out(output_writer,">>> explained deletion mappings: "+(explained_svs+explained_allclusters.size()-explained_concordant));
			out(output_writer,">>> discarded concordant mappings: "+conflictingconc);
			out(output_writer,">>> explained concordant mappings: "+explained_concordant);
			out(output_writer,"@3\t"+supported_normal_clusters_nomax+"\t"+all_clusters.size()+"\t"+nms+"\t"+disc+"\t"+(explained_svs+explained_allclusters.size()-explained_concordant)+"\t"+conflictingconc+"\t"+explained_concordant);
			
			// Writers are closed only on this path; any exception above exits before reaching it.
			if (clusters_writer!=null) clusters_writer.close();
			if (normal_clusters_mappings_writer!=null) normal_clusters_mappings_writer.close();
			if (output_writer!=null) output_writer.close();
		} catch(Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	/**
	 * Splits comp.supNormal into mappings the cluster takes outright and mappings that appear in
	 * some conflicting subset. It then searches subsets of the contested ones for the largest set
	 * that still refines the cluster, preferring higher summed quality on ties. Chosen mappings go
	 * to max_mappings and explained_allclusters, and the contested rest go to
	 * comp.noConfNormalBlock.
	 */
	private static int supportNormalDeletions(int mixed_minlen, int mixed_maxlen, Component comp, Vector<Mapping> supported_normal,Vector<Mapping> supported_totalmappings,Vector<Mapping> max_mappings,Vector<Mapping> explained_allclusters, int supported_normal_clusters_nomax, BufferedWriter output_writer) {
		if (!comp.supNormal.isEmpty()) {
			supported_normal_clusters_nomax++;
			
			Vector<Mappings> found;
			
			Map<String,Integer> confidenceIntervals;
			
			confidenceIntervals=new HashMap<String,Integer>();
			found=new Vector<Mappings>();
			
			// With counter -1 and goodcomp "sb?", countCi counts, per mapping id, how many minimal
			// sets fail to come out as 'n'. A mapping that is in none of these sets is taken
			// without search.
			SplitMixed.countCi(comp.supNormal,comp.cluster,mixed_minlen,mixed_maxlen,confidenceIntervals,found,-1,"sb?");
						
			for(Mapping mx:comp.supNormal) {
				if (confidenceIntervals.containsKey(mx.id)) {
					supported_totalmappings.add(mx);
					supported_normal.add(mx);
				} else {
					max_mappings.add(mx);
					explained_allclusters.add(mx);
				}
			}
							
			Vector<Mapping> subset;
			Vector<Mapping> maxset=new Vector<Mapping>();
			int best=0,bestq=0;
			long maxcombination,icombo;
			Vector<Long> shuffled=new Vector<Long>();
			
			Long startTime=System.currentTimeMillis(),now;
												
			bestq=0;
			// One bit per contested mapping: k mappings give the masks 1..2^k-1, for example 1..7
			// for three. They are all listed and shuffled, so a time-out leaves a random sample of
			// masks tried rather than the lowest ones.
			maxcombination=(long)Math.pow(2.0,supported_totalmappings.size())-1;
			
			for(icombo=1l;icombo<=maxcombination;icombo++) shuffled.add(icombo);
			
			boolean timeExceeded=false;
			
			Collections.shuffle(shuffled);
			
			for(Long icombination:shuffled) {
				// A mask with fewer members than the best found cannot win, so it skips the refine
				// check.
				if (Long.bitCount(icombination)<best) continue;	// n(i)				
				subset=getSubset(supported_totalmappings,icombination);
				// Each test refines a fresh clone, so the search does not change comp.cluster.
				if (Cluster.refine(comp.cluster.clone(),subset,mixed_minlen,mixed_maxlen)) {
					int thisq=0;
					for(Mapping m2:subset) thisq+=m2.quality;
					if (subset.size()>best) {
						bestq=thisq;
						best=subset.size();
						maxset=subset;
						if (best==supported_totalmappings.size()) break;	// maximal refined cluster has been found
						else {
							now=System.currentTimeMillis();
							// The ten-minute limit is checked only right after an improvement.
							if (now-startTime>10*60*1000) {	// after 10 minutes...
								timeExceeded=true;
								break;
							}
						}
					} else if ((subset.size()==best) && (thisq>bestq)) {
						bestq=thisq;
						maxset=subset;
						if (best==supported_totalmappings.size()) break;
						else {
							now=System.currentTimeMillis();
							if (now-startTime>10*60*1000) {
								timeExceeded=true;
								break;
							}
						}
					}
				}
			}
			if (timeExceeded) SplitMixed.out(output_writer,"!!! Support not optimal!");
			// If no mask refined, maxset is empty and every contested mapping passes on to the
			// split step.
			explained_allclusters.addAll(maxset);
			max_mappings.addAll(maxset);
			if (supported_totalmappings.size()>maxset.size()) {
				Vector<Mapping> vec=new Vector<Mapping>();
				vec.addAll(supported_totalmappings);
				vec.removeAll(maxset);
				comp.noConfNormalBlock.addAll(vec);
			}
		}
		return supported_normal_clusters_nomax;
	}

	/**
	 * Builds one component per non-overlapping cluster and hands each mapping to the component of
	 * the single cluster it meets. A mapping that meets two or more clusters, overlapping or not,
	 * removes the components of all of them and withdraws their mappings from the three totals.
	 * Later mappings meeting only such a cluster then find no component and are ignored, as are
	 * mappings that meet no non-overlapping cluster.
	 */
	static Vector<Component> composeComponents(int mixed_minlen, int mixed_maxlen, Vector<Cluster> all_clusters,Vector<Cluster> not_overlapping_clusters,Mappings all_mixed_mappings,Mappings all_bichr_mappings,Vector<Mapping> sup_normal_totalmappings,Vector<Mapping> confblock_totalmappings,Vector<Mapping> noconf_normalmappings, BufferedWriter output_writer) {
		Vector<Cluster> containing;
		char res;
		Vector<Component> components=new Vector<Component>();
		boolean again;
		Component comp;
		for(Cluster nooc:not_overlapping_clusters) {
			comp=new Component(nooc);
			components.add(comp);
		}
		
		if (all_bichr_mappings!=null) {
			for(Mapping m:all_bichr_mappings) {
				containing=new Vector<Cluster>();
				// Only bi-chromosomal non-overlapping clusters can take a concordant pair. A pair
				// meets a cluster when its left read reaches before the cluster's right side and
				// its right read reaches past the cluster's left side.
				for(Cluster nooc:not_overlapping_clusters)
					if (nooc.isBiChr && ((m.fst-m.readLen<nooc.trapezoid.r) || (m.fst<nooc.trapezoid.rr)) && ((nooc.trapezoid.l<m.snd+m.readLen) || (nooc.trapezoid.ll<m.snd))) containing.add(nooc);
				if (!containing.isEmpty()) {
					// Every other cluster the pair meets is added, so a pair shared with any
					// second cluster counts as ambiguous.
					for(Cluster c:all_clusters) if (((m.fst-m.readLen<c.trapezoid.r) || (m.fst<c.trapezoid.rr)) && ((c.trapezoid.l<m.snd+m.readLen) || (c.trapezoid.ll<m.snd)) && !containing.contains(c)) containing.add(c);
				}
				if (!containing.isEmpty()) {
					if (containing.size()==1) {
						comp=null;
						for(Component co:components) if (containing.contains(co.cluster)) {
							comp=co;
							break;
						}
						if (comp!=null) {
							if (comp.concordants==null) comp.concordants=new Vector<Mapping>();
							comp.concordants.add(m);
						}
					} else {
						again=true;
						Vector<Component> toremove=new Vector<Component>();
						while (again) {
							again=false;
							for(Component co:components) {
								if (containing.contains(co.cluster)) {
									toremove.add(co);
									if (sup_normal_totalmappings!=null) for(Mapping mm:co.supNormal) sup_normal_totalmappings.remove(mm);
									if (confblock_totalmappings!=null) for(Mapping mm:co.confBlockNormal) confblock_totalmappings.remove(mm);
									if (noconf_normalmappings!=null) for(Mapping mm:co.noConfNormalBlock) noconf_normalmappings.remove(mm);
								}
							}
						}
						components.removeAll(toremove);
						toremove.removeAllElements();
					}
				}
			}
		}
		
		for(Mapping m:all_mixed_mappings) {
			containing=new Vector<Cluster>();
			for(Cluster nooc:not_overlapping_clusters) if (((m.fst-m.readLen<nooc.trapezoid.r) || (m.fst<nooc.trapezoid.rr)) && ((nooc.trapezoid.l<m.snd+m.readLen) || (nooc.trapezoid.ll<m.snd))) containing.add(nooc);
				
			if (!containing.isEmpty()) {
				for(Cluster c:all_clusters) if (((m.fst-m.readLen<c.trapezoid.r) || (m.fst<c.trapezoid.rr)) && ((c.trapezoid.l<m.snd+m.readLen) || (c.trapezoid.ll<m.snd)) && !containing.contains(c)) containing.add(c);
			}

			if (!containing.isEmpty()) {
				if (containing.size()==1) {
					comp=null;
					Cluster nooc=containing.firstElement();
					for(Component co:components) if (containing.contains(co.cluster)) {
						comp=co;
						break;
					}
					if (comp!=null) {
						// 'n' supports the cluster as a normal deletion; 's' and 'b' go to the
						// conflict block; any other result, such as '?', goes to the no-conflict
						// block.
						res=SplitMixed.checkCompatibility(m,nooc,mixed_minlen,mixed_maxlen);
						switch (res) {
							case 's': {
									comp.confBlockNormal.add(m);
									if (confblock_totalmappings!=null) confblock_totalmappings.add(m);
								} break;
							case 'n': {
									comp.supNormal.add(m);
									if (sup_normal_totalmappings!=null) sup_normal_totalmappings.add(m);
								} break;
							case 'b': {
									comp.confBlockNormal.add(m);
									if (confblock_totalmappings!=null) confblock_totalmappings.add(m);
								} break;
							default: {
									comp.noConfNormalBlock.add(m);
									if (noconf_normalmappings!=null) noconf_normalmappings.add(m);
								}
						}
					}
				} else {
					again=true;
					Vector<Component> toremove=new Vector<Component>();
					while(again) {
						again=false;
						for(Component co:components) {
							if ((containing.contains(co.cluster))) {
								toremove.add(co);
								if (sup_normal_totalmappings!=null) for(Mapping mm:co.supNormal) sup_normal_totalmappings.remove(mm);
								if (confblock_totalmappings!=null) for(Mapping mm:co.confBlockNormal) confblock_totalmappings.remove(mm);
								if (noconf_normalmappings!=null) for(Mapping mm:co.noConfNormalBlock) noconf_normalmappings.remove(mm);
							}
						}
					}
					components.removeAll(toremove);
					toremove.removeAllElements();
				}
			}
		}
		boolean fine=true;	// conflicting normal mappings (not supporting any cluster) may link together components
		Vector<Component> _toremove;
		while(!fine) {
			for(Mapping m:all_mixed_mappings) {
				fine=true;
				_toremove=new Vector<Component>();
				for(Component x:components) {
					Vector<Mapping> ms=x.getAllMappings();
					if (!ms.contains(m)) {
						for(Mapping m2:ms) {
							if (!((m.snd+m.readLen<=m2.fst) && (m.snd<=m2.fst-m2.readLen) || ((m.fst>=m2.snd+m2.readLen) && (m.fst-m.readLen>=m2.snd)))) {
								x.noConfNormalBlock.add(m);
								if (noconf_normalmappings!=null) noconf_normalmappings.add(m);
								fine=false;
								for(Cluster c:all_clusters) {
									if (((m.fst-m.readLen>=c.trapezoid.r) && (m.fst>=c.trapezoid.rr)) || ((c.trapezoid.l>=m.snd+m.readLen) && (c.trapezoid.ll>=m.snd)))
										continue;
									else {
										_toremove.add(x);
										if (sup_normal_totalmappings!=null) for(Mapping m3:x.supNormal) sup_normal_totalmappings.remove(m3);
										if (confblock_totalmappings!=null) for(Mapping m3:x.confBlockNormal) confblock_totalmappings.remove(m3);
										if (noconf_normalmappings!=null) for(Mapping m3:x.noConfNormalBlock) noconf_normalmappings.remove(m3);
										break;
									}
								}
								break;
							}
						}
					}
				}
				components.removeAll(_toremove);
			}
		}

		out(output_writer,">>> "+not_overlapping_clusters.size()+" unichromosomal non-overlapping clusters, "+components.size()+" proper components");
		return components;
	}
	
	/**
	 * Echoes msg to standard output and to the writer, but only when the writer exists; an I/O
	 * error ends the program.
	 */
	public static void out(BufferedWriter out,String msg) {
		try {
			if (out!=null) {
				System.out.println(msg);
				out.write(msg+"\n");
			}
		} catch(IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	public static void output(BufferedWriter out,BufferedWriter out2,Cluster c,String infos,String nearest_output_file,String gene_output_file,String dup_output_file) {
		output(out,out2,c,infos,null,nearest_output_file,gene_output_file,dup_output_file);
	}
	/**
	 * Writes one row for c to out and its mapping list to out2. Each call rereads the optional
	 * feature files in full.
	 */
	public static void output(BufferedWriter out,BufferedWriter out2,Cluster c,String infos,String append,String nearest_output_file,String gene_output_file, String dup_output_file) {
		if (out!=null) {
			// With no mappings, minq stays Integer.MAX_VALUE and the division gives NaN for avgq.
			double minq=Integer.MAX_VALUE,avgq=0;
			for(Mapping m:c.mappings) {
				minq=Math.min(minq,m.quality);
				avgq+=m.quality;
			}
			avgq/=c.mappings.size();
			String nearestl="-",nearestr="-";
			int dl=Integer.MAX_VALUE,dr=Integer.MAX_VALUE;
			// Tab-separated, start in column 0, end in column 1, label from columns 3 and 4; lines
			// starting with '#' are skipped and lines must not be empty. A right neighbour needs
			// start>l and is ranked by start-r+1, a left one needs end<r and is ranked by l-end+1.
			// Example: l=1000, r=2000, a feature starting at 2500 gives 501, one ending at 800
			// gives 201.
			if (nearest_output_file!=null) {
				BufferedReader genenear=null;
				String ln;
				try {
					genenear=new BufferedReader(new FileReader(new File(nearest_output_file)));
					while ((ln=genenear.readLine())!=null) {
						if (ln.charAt(0)!='#') {
							String[] sp=ln.split("\t");
							Integer start=Integer.parseInt(sp[0]),end=Integer.parseInt(sp[1]);
							if ((start>c.trapezoid.l) && (start-c.trapezoid.r+1<dr)) {
								dr=start-c.trapezoid.r+1;
								nearestr=sp[3]+"("+sp[4]+")";
							}
							if ((end<c.trapezoid.r) && (c.trapezoid.l-end+1<dl)) {
								dl=c.trapezoid.l-end+1;
								nearestl=sp[3]+"("+sp[4]+")";
							}
						}
					}
					genenear.close();
				} catch(Exception e) {
					e.printStackTrace();
					System.exit(1);
				}
			}
			String genevars="";
			// Tab-separated, start in column 1, end in column 2; each feature overlapping the
			// inner interval (l,r) adds its last column to a comma list.
			if (gene_output_file!=null) {
				BufferedReader ov=null;
				String ln;
				try {
					ov=new BufferedReader(new FileReader(new File(gene_output_file)));
					while ((ln=ov.readLine())!=null) {
						if (ln.charAt(0)!='#') {
							String[] sp=ln.split("\t");
							Integer start=Integer.parseInt(sp[1]),end=Integer.parseInt(sp[2]);
							if ((end>c.trapezoid.l) && (start<c.trapezoid.r)) {
								genevars+=sp[sp.length-1]+",";
							}
						}
					}
					ov.close();
				} catch(Exception e) {
					e.printStackTrace();
					System.exit(1);
				}
			}
			if (genevars.length()>0) genevars=genevars.substring(0,genevars.length()-1);
			else genevars="-";
			
			String dupvars="";
			if (dup_output_file!=null) {
				BufferedReader ov=null;
				String ln;
				try {
					ov=new BufferedReader(new FileReader(new File(dup_output_file)));
					while ((ln=ov.readLine())!=null) {
						if (ln.charAt(0)!='#') {
							String[] sp=ln.split(",");
							Integer start=Integer.parseInt(sp[13]),end=Integer.parseInt(sp[14]);
							// Comma-separated, start in column 13, end in column 14; a duplication
							// counts only if it overlaps [l,r] by at least 90% of r-l. Example:
							// l=1000, r=2000 and 1050..2100 overlap by 950, above 900, so column 1
							// is listed.
							if ((end>c.trapezoid.l) && (start<c.trapezoid.r) && (Math.min(end, c.trapezoid.r)-Math.max(start,c.trapezoid.l)>=0.9*(c.trapezoid.r-c.trapezoid.l))) {
								dupvars+=sp[1]+",";
							}
						}
					}
					ov.close();
				} catch(Exception e) {
					e.printStackTrace();
					System.exit(1);
				}
			}
			if (dupvars.length()>0) dupvars=dupvars.substring(0,dupvars.length()-1);
			else dupvars="-";
			try {
				// Row: id, infos (carrying two fields), ll, l, r, rr, ranMin, ranMax, mapping
				// count, min and average quality, left feature and distance, right feature and
				// distance, gene list, duplication list, then append if given; unset distances
				// print as -.
				out.write(c.id+"\t"+
					infos+"\t"+
					c.trapezoid.ll+"\t"+c.trapezoid.l+"\t"+c.trapezoid.r+"\t"+c.trapezoid.rr+"\t"+c.trapezoid.ranMin+"\t"+c.trapezoid.ranMax+"\t"+c.mappings.size()+"\t"+minq+"\t"+avgq+"\t"+
					nearestl+"\t"+(dl==Integer.MAX_VALUE?"-":dl)+"\t"+nearestr+"\t"+(dr==Integer.MAX_VALUE?"-":dr)+"\t"+genevars+"\t"+dupvars+(append!=null?"\t"+append:"")+"\n");
			} catch(Exception e) {
				e.printStackTrace();
				System.exit(1);
			}
			outputDetails(out2,c);
		}
	}
	
	/**
	 * One line per cluster: its id followed by each mapping's text, tab-separated.
	 */
	public static void outputDetails(BufferedWriter out,Cluster c) {
		if (out!=null) {
			try {
				out.write(c.id+"\t");
				for(Mapping m:c.mappings) out.write(m.toString()+"\t");
				out.write("\n");
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}
		}
	}
	
	/**
	 * Turns mask into a subset of v by its binary digits, read from the most significant one: bit
	 * k adds v.get(k). For v of size 3 and mask=5 ("101") the result is v.get(2) then v.get(0).
	 * mask must have no more binary digits than v has elements, or the index runs past the end.
	 */
	public static Vector<Mapping> getSubset(Vector<Mapping> v,long mask) {
		Vector<Mapping> ret=new Vector<Mapping>();
		String bi=Long.toBinaryString(mask);
		for(int x=0;x<bi.length();x++)
			if (bi.charAt(x)=='1') ret.add(v.get(bi.length()-x-1));
		return ret;
	}
	
	/**
	 * Without a cluster, judges the mappings only against each other. covered marks every base of
	 * every read, indexed as position minus l. Each mapping's stretch from fst to snd is then
	 * scanned for uncovered bases and for the longest uncovered run. The list must be non-empty,
	 * since with none r-l is negative.
	 */
	public static char checkCompatibility(Vector<Mapping> _mapping,int minlen,int maxlen) {
		char ret='?';
		int l=Integer.MAX_VALUE,r=0;
		for(Mapping m:_mapping) {
			l=Math.min(l,m.fst-m.readLen);
			r=Math.max(r,m.snd+m.readLen);
		}
		boolean[] covered=new boolean[r-l];
		Arrays.fill(covered,false);
		for(Mapping m:_mapping) {
			for(int x=0;x<m.readLen;x++) {
				if (m.fst-x-l>=0 && m.fst-x-l<covered.length) {					
					covered[m.fst-x-l]=true;
				}
				if (m.snd+x-l>=0 && m.snd+x-l<covered.length) covered[m.snd+x-l]=true;
			}
		}
		for(Mapping _m:_mapping) {	// for each read
			int nfound=0,candidate_len=0,longest_len=0;
			for(int i=_m.fst-l;i<_m.snd-l;i++) {
				if (covered[i]) {
					longest_len=Math.max(candidate_len,longest_len);
					candidate_len=0;
				} else {
					nfound++;
					candidate_len++;
				}
			}
			longest_len=Math.max(candidate_len,longest_len);
			// A deletion of at least getLength()-maxlen+1 bases has to fit. Too few free bases in
			// total returns 's' at once, while too short a free run sets 'b', which a later 's'
			// still overrides. Example: getLength() 1000 and maxlen 600 need 401.
			if (nfound<_m.getLength()-maxlen+1) return 's';
			if (longest_len<_m.getLength()-maxlen+1) {
				ret='b';
			}
		}
		return ret;
	}
	
	/**
	 * Judges the mappings against cluster c. mx and mn bound the deletion lengths the mappings
	 * allow, l and r shrink the cluster's inner window to the tightest fst and snd, and ll and rr
	 * widen its outer span to take in every read.
	 */
	public static char checkCompatibility(Vector<Mapping> _mapping,Cluster c,int minlen,int maxlen) {
		if (c==null) return checkCompatibility(_mapping,minlen,maxlen);
		int mx=0,mn=Integer.MAX_VALUE,l=c.trapezoid.l,r=c.trapezoid.r,ll=c.trapezoid.ll,rr=c.trapezoid.rr;
		for(Mapping m:_mapping) {
			mx=Math.max(mx,m.getLength()-maxlen);
			mn=Math.min(mn,m.getLength()-minlen);
			l=Math.max(l,m.fst);
			r=Math.min(r,m.snd);
			ll=Math.min(ll,m.fst-m.readLen+1);
			rr=Math.max(rr,m.snd+m.readLen-1);
		}
		// Gives 'n' when the mappings' length range sits inside the cluster's [ranMin,ranMax] and
		// the narrowed window is wide enough. Example: ranMin 300, ranMax 500, window 1000..2000
		// and one mapping with fst 1100, snd 1900, getLength() 1200, minlen 600, maxlen 800 give
		// mx=400, mn=600 and r-l=800, so 'n'. A negative maxlen turns this test and the
		// per-mapping pass off.
		if ((maxlen>=0) && (mx<=c.trapezoid.ranMax) && (mn>=c.trapezoid.ranMin) && (r-l>mx) && (r-l>c.trapezoid.ranMin)) return 'n';
		
		char ret='?';

		// All three arrays cover positions ll..rr-1, and index i stands for position i+ll.
		boolean[] covered=new boolean[rr-ll];
		boolean[] readspresent=new boolean[rr-ll];
		boolean[] potential=new boolean[rr-ll];
		Arrays.fill(covered,false);
		Arrays.fill(readspresent,false);
		Arrays.fill(potential,false);
		
		// covered marks bases covered by any read of the cluster or of the new mappings.
		// readspresent marks the whole span of each new mapping, and potential marks the cluster's
		// outer span.
		for(Mapping m:c.mappings) {
			for(int x=0;x<m.readLen;x++) {
				if (m.fst-x-ll>=0 && m.fst-x-ll<covered.length) covered[m.fst-x-ll]=true;
				if (m.snd+x-ll>=0 && m.snd+x-ll<covered.length) covered[m.snd+x-ll]=true;
			}
		}
		for(Mapping m:_mapping) {
			for(int x=0;x<m.readLen;x++) {
				if (m.fst-x-ll>=0 && m.fst-x-ll<covered.length) covered[m.fst-x-ll]=true;
				if (m.snd+x-ll>=0 && m.snd+x-ll<covered.length) covered[m.snd+x-ll]=true;
			}
			for(int x=m.fst-m.readLen+1;x<m.snd+m.readLen;x++) if (x-ll>=0 && x-ll<covered.length) readspresent[x-ll]=true;
		}
		for(int x=c.trapezoid.ll;x<=c.trapezoid.rr;x++) if (x-ll>=0 && x-ll<covered.length) potential[x-ll]=true;
		int nfound=0;
		int candidate_len=0,longest_len=0;
		// Over the cluster's inner positions, nfound counts bases no read covers and longest_len
		// tracks the longest stretch not spanned by a new mapping. Too few free bases gives 's',
		// and no free stretch of ranMin gives 'b'.
		for(int i=c.trapezoid.l-ll+1;i<c.trapezoid.r-ll;i++) {
			if (readspresent[i]) {
				longest_len=Math.max(candidate_len,longest_len);
				candidate_len=0;
			} else candidate_len++;
			if (!covered[i]) nfound++;
		}
		longest_len=Math.max(candidate_len,longest_len);
		if (nfound<c.trapezoid.ranMin) return 's';
		if (longest_len<c.trapezoid.ranMin) ret='b';
		// Then, for each mapping between its reads, both the uncovered bases and the longest
		// stretch outside the cluster's outer span must reach getLength()-maxlen. An 's' returns
		// at once, while 'b' stands unless a later 's' comes.
		if (maxlen>=0) for(Mapping _m:_mapping) {	// for each read

			nfound=0;candidate_len=0;longest_len=0;
			for(int i=_m.fst-ll+1;i<_m.snd-ll;i++) {
				if (potential[i]) {
					longest_len=Math.max(candidate_len,longest_len);
					candidate_len=0;
				} else candidate_len++;
				if (!covered[i]) nfound++;
			}
			longest_len=Math.max(candidate_len,longest_len);
			if (nfound<_m.getLength()-maxlen) return 's';
			if (longest_len<_m.getLength()-maxlen) ret='b';
		}
		return ret;
	}
	
	/**
	 * Wraps a single mapping for the list form.
	 */
	public static char checkCompatibility(Mapping m,Cluster c,int minlen,int maxlen) {
		Vector<Mapping> mappings_to_add;
		mappings_to_add=new Vector<Mapping>();
		mappings_to_add.add(m);
		return checkCompatibility(mappings_to_add,c,minlen,maxlen);
	}
	
	/**
	 * Each of the clusters needs room for its deletion. Its inner [l,r] is narrowed by every other
	 * cluster whose outer span covers one end. The check fails if another cluster covers both ends
	 * or fewer than ranMin positions remain. Example: l=1000, r=2000 and another cluster with
	 * ll=900, rr=1200 move l to 1200, leaving 799.
	 */
	public static boolean checkCompatibility(Cluster c,Vector<Cluster> clusters,Vector<Mapping> assgnd,Vector<Cluster> competing) {
		int l,r;
		
		for(Cluster cl:clusters) {
			l=cl.trapezoid.l;r=cl.trapezoid.r;
			for(Cluster _c:clusters) {
				// With c null, only cl itself is skipped here and the occupied-space test below
				// does not run.
				if ((_c==cl) || (_c==c)) continue;
				if ((_c.trapezoid.ll<=l) && (_c.trapezoid.rr>=r)) return false;
				else if ((_c.trapezoid.ll<=l) && (_c.trapezoid.rr>l)) l=_c.trapezoid.rr;
				else if ((_c.trapezoid.ll<=r) && (_c.trapezoid.rr>r)) r=_c.trapezoid.ll;
			}
			if (r-l-1<cl.trapezoid.ranMin) return false;
			// Only for c: spans of the assgnd mappings and outer spans of the competing clusters
			// other than c are marked as occupied. A run of at least ranMin unmarked positions must
			// remain. Index x stands for position x+l+1.
			if ((assgnd!=null) && (cl==c) && !assgnd.isEmpty()) {
				boolean[] covered=new boolean[r-l-1];
				Arrays.fill(covered,false);
				for(Mapping m:assgnd) {
					
					// Marks from the first base of the left read (fst-readLen+1) to the last base
					// of the right read (snd+readLen-1), shifted to array indexes.
					for(int x=m.fst-m.readLen+1-l-1;x<=m.snd+m.readLen-l-1-1;x++) if (x>=0 && x<covered.length) covered[x]=true;
				}
				if (competing!=null) {
					for(Cluster cl2:competing) {
						if (cl2==c) continue;
						for(int x=cl2.trapezoid.ll-l-1;x<=cl2.trapezoid.rr-l-1;x++) if (x>=0 && x<covered.length && !covered[x]) covered[x]=true;	// make potential mappings of other temporary clusters count against this cluster
					}
				}
				// Example: l=1000, r=1400 give cells for positions 1001..1399; an assigned span
				// 1100..1200 leaves free runs of 99 and 199, so a ranMin of 250 fails.
				int free_forward=0,max_free_forward=0;
				for(int i=l+1;i<r;i++) {
					if (covered[i-l-1]) {
						max_free_forward=Math.max(max_free_forward,free_forward);
						free_forward=0;
					} else free_forward++;
				}
				max_free_forward=Math.max(max_free_forward,free_forward);
				if (max_free_forward<cl.trapezoid.ranMin) return false;
			}
		}
		return true;
	}
	
	/**
	 * Text or BAM reading without cluster filtering of concordant pairs.
	 */
	public static int readMappings(String mappings_file,int min_len,int max_len,Mappings concordant_mappings,Mappings interesting_mappings,BufferedWriter output_writer) {
		return readMappings(mappings_file,min_len,max_len,concordant_mappings,interesting_mappings,null,output_writer);
	}
	
	/**
	 * Pairs the two lines of each read into a Mapping and sorts it by length. Within
	 * [min_len,max_len] it is counted as concordant and, if a list is given, kept there when its
	 * quality reaches MINQUAL (and, with clusters, when it meets a bi-chromosomal one). Longer
	 * goes to interesting_mappings; shorter counts as an insertion. Files ending in .bam go to
	 * ReadBam. Otherwise the largest snd seen is returned, or 0.
	 */
	public static int readMappings(String mappings_file,int min_len,int max_len,Mappings concordant_mappings,Mappings interesting_mappings,Vector<Cluster> all_clusters,BufferedWriter output_writer) {
		if (mappings_file.toLowerCase().endsWith(".bam")) return ReadBam.readMappings(mappings_file,min_len,max_len,concordant_mappings,interesting_mappings,all_clusters,output_writer);
		else {
			int max_pos=0,concordant_count=0,insertion_count=0;
			Mapping m;
			HashMap<String,Integer> unassigned_pos=new HashMap<String,Integer>();
			String[] fields;
			Integer pos;
			BufferedReader input=null;
			String readname="";
			
			try {
				input=new BufferedReader(new FileReader(new File(mappings_file)));
				String st;
				while ((st=input.readLine())!=null) {

					m=null;
					// Columns used: 0 is the read name with a '/' mate suffix, 2 the position, 8
					// the quality and 13 the read length. A name without '/' makes substring
					// throw, which ends the program.
					fields=st.split("\t");
					pos=Integer.parseInt(fields[2]);
					readname=fields[0].substring(0,fields[0].indexOf('/'));

					// The first line of a name stores its position; the second completes the pair
					// and frees the name, so a third line would start a new pair. Only the second
					// line's quality is read, and a pair with quality 0 or less is dropped.
					if (unassigned_pos.containsKey(readname)) {
						double q;
						q=Double.parseDouble(fields[8]);
						if (q>0) {
							int p1,p2;
							p1=unassigned_pos.get(readname);
							p2=Integer.parseInt(fields[2]);
							try {
								short rlen=(short)Integer.parseInt(fields[13]);
								// fst is the last base of the left read and snd the first base of
								// the right read. Example: positions 5000 and 5400 with length 100
								// give fst=5099, snd=5400.
								if (p1<p2) m=new Mapping(p1+rlen-1,p2,readname,q,rlen);
								else m=new Mapping(p2+rlen-1,p1,readname,q,rlen);
								if ((m.getLength()>=min_len) && (m.getLength()<=max_len)) {
									if (concordant_mappings!=null) {
										if (all_clusters!=null) {
											for(Cluster c:all_clusters) {
												// The pair is kept if it is neither wholly right nor
												// wholly left of some bi-chromosomal cluster; the
												// first such cluster ends the scan.
												if (c.isBiChr && !(((m.fst-m.readLen>=c.trapezoid.r) && (m.fst>=c.trapezoid.rr)) || ((c.trapezoid.l>=m.snd+m.readLen) && (c.trapezoid.ll>=m.snd)))) {
													if (m.quality>=MINQUAL) concordant_mappings.add(m);
													break;
												}
											}
										} else if (m.quality>=MINQUAL) concordant_mappings.add(m);
									}
									concordant_count++;
								} else if (m.getLength()>max_len) interesting_mappings.add(m);
								else insertion_count++;
								
								if (m.snd>max_pos) max_pos=m.snd;
							} catch(Exception e) {e.printStackTrace();System.exit(1);}
						}
						unassigned_pos.remove(readname);
						
					} else {
						
						unassigned_pos.put(readname,pos);
					}
				}
				input.close();
			}
			catch(Exception e) {	e.printStackTrace();
				System.exit(1);
				
			}
			// Names still waiting for their mate are reported as unpaired reads.
			out(output_writer,">>> mappings read: "+concordant_count+" concordant, "+interesting_mappings.size()+" deletions, "+insertion_count+" insertions (discarded); "+unassigned_pos.size()+" unpaired reads");
			out(output_writer,"@2\t"+concordant_count+"\t"+interesting_mappings.size()+"\t"+insertion_count+"\t"+unassigned_pos.size()+"\t");
			return max_pos;
		}
	}
	
	/**
	 * Records sets of mappings that together give a result in goodcomp and from which no member
	 * can be dropped without losing that result. Each new set goes into found and adds one to its
	 * members' counts in confidenceIntervals. It then recurses once per member on the input
	 * without that member.
	 */
	public static void countCi(Vector<Mapping> mappings,Cluster cluster,int mixed_minlen,int mixed_maxlen,Map<String,Integer> confidenceIntervals,Vector<Mappings> found,int counter,String goodcomp) {
		
		char res='.';
		Vector<Mapping> temp=new Vector<Mapping>();
		
		Mappings candidate;
		// Grows a prefix of the mappings until the check first gives a goodcomp result; if none
		// does, nothing is recorded.
		for(Mapping m:mappings) {
			temp.add(m);
			res=checkCompatibility(temp,cluster,mixed_minlen,mixed_maxlen);
			if (goodcomp.indexOf(res)>=0) break;
			else res='.';
		}
		
		if (res=='.') {
			return;
		}
		candidate=new Mappings();
		candidate.addAll(temp);
		int indexof,cmp;
		
		// Drops each member in turn and puts it back at its old index when the rest no longer give
		// a goodcomp result. Example with "sb?": if {a,b,c} gives 's' and {b,c} gives 'n', a
		// stays; if {a,c} still gives 's', b goes.
		for(Mapping m:temp) {
			indexof=candidate.indexOf(m);
			candidate.remove(m);
			res=checkCompatibility(candidate,cluster,mixed_minlen,mixed_maxlen);
			if (goodcomp.indexOf(res)<0) candidate.add(indexof,m);
		}
		
		// Sorting lets the same set match an earlier find whatever order it was reached in.
		Collections.sort(candidate);
		if (!found.contains(candidate)) {
			found.add(candidate);
			for(Mapping m:candidate) {
				cmp=0;
				Integer get=confidenceIntervals.remove(m.id);
				if (get!=null) cmp=get;
				confidenceIntervals.put(m.id,cmp+1);
			}
		}

		// counter drops by one per recursive call; a negative start stays negative and so never
		// limits the recursion, while zero stops it.
		if ((counter>0) || (counter<0)) for(Mapping m:candidate) {
			Mappings mx=new Mappings();
			for(Mapping m2:mappings) if (m2!=m) mx.add(m2);
			counter--;
			SplitMixed.countCi(mx,cluster,mixed_minlen,mixed_maxlen,confidenceIntervals,found,counter,goodcomp);
		}
	}
	
	/**
	 * Form without concordant pairs: remC, assignedC and _MC are null.
	 */
	public static boolean findMax2Chromosomes(Long startTime,Cluster clust,int maxmatched,Vector<Mapping> remA,Vector<Mapping> remB,Vector<Mapping> assigned,Vector<Cluster> cA,Vector<Cluster> cB,Vector<Mapping> max,Vector<Cluster> _MA,Vector<Cluster> _MB,int minlen,int maxlen) {
		return findMax2Chromosomes(startTime,clust,maxmatched,remA,remB,null,assigned,cA,cB,null,max,_MA,_MB,null,minlen,maxlen);
	}
	
	/**
	 * Backtracking search that places mappings one at a time: concordants (remC) into the room
	 * left in clust, then remB mappings into new or existing cB clusters, then remA mappings into
	 * cA or cB clusters, each with the option of leaving it out. assigned, cA and cB are changed
	 * and restored around each step, while the remaining lists are copied. The best complete
	 * assignment is copied into max, _MA, _MB and _MC.
	 */
	public static boolean findMax2Chromosomes(Long startTime,Cluster clust,int maxmatched,Vector<Mapping> remA,Vector<Mapping> remB,Vector<Mapping> remC,Vector<Mapping> assigned,Vector<Cluster> cA,Vector<Cluster> cB,Vector<Mapping> assignedC,Vector<Mapping> max,Vector<Cluster> _MA,Vector<Cluster> _MB,Vector<Mapping> _MC,int minlen,int maxlen) {
		int n,rn,f,cmpl,cmpr;
		Mapping m;
		boolean found;
		Cluster clCnew;
		Vector<Cluster> temp;
		
		// A leaf becomes the new best when nothing remains and it places more mappings than the
		// best, or as many with more concordants. It returns true once every mapping and
		// concordant is placed, which stops the remA and remB steps early.
		if ((((remA.isEmpty() && remB.isEmpty()) && ((remC==null) || (remC.isEmpty()))) && (assigned.size()>=max.size())) && ((assigned.size()>max.size()) || ((remC!=null) && (assignedC.size()>_MC.size())))) {
			max.removeAllElements();
			max.addAll(assigned);
			_MA.removeAllElements();
			_MA.addAll(cA);
			_MB.removeAllElements();
			_MB.addAll(cB);
			if (remC!=null) {
				_MC.removeAllElements();
				_MC.addAll(assignedC);
			}
			return ((maxmatched==max.size()) && (remC==null || (remC.size()==_MC.size())));	// remA+remB==max?
		} else {
			// Past ten minutes from startTime the search reports true, so the callers stop
			// exploring and the best found so far stands.
			Long now=System.currentTimeMillis();
			if (now-startTime>10*60*1000) {	// after 10 minutes...
				System.out.println("!!! Assignment not optimal!");
				return true;
			}
		}
		// n counts the mappings already left out on this path, and f the ones the best leaves out;
		// leaving out another is tried only while n<f. Example: maxmatched 10 and a best of 8 give
		// f=2, so once two are left out, that branch is cut.
		n=maxmatched-remA.size()-remB.size()-(remC==null?0:remC.size())-assigned.size();
		f=maxmatched-max.size();
		found=false;
		
		if ((remC!=null) && !remC.isEmpty()) {
			m=remC.firstElement();
			Vector<Mapping> remCopy=(Vector<Mapping>)remC.clone();
			remCopy.remove(0);
			assigned.add(m);
			assignedC.add(m);
			
			Vector<Cluster> single=new Vector<Cluster>();
			single.add(clust);
			// A concordant stays only if clust keeps a free run of ranMin with every assigned
			// concordant marked.
			boolean compatible=SplitMixed.checkCompatibility(clust,single,assignedC,null);
			
			if (compatible) found|=findMax2Chromosomes(startTime,clust,maxmatched,remA,remB,remCopy,assigned,cA,cB,assignedC,max,_MA,_MB,_MC,minlen,maxlen);
			assignedC.remove(m);
			assigned.remove(m);
			
			if (n<f) found|=findMax2Chromosomes(startTime,clust,maxmatched,remA,remB,remCopy,assigned,cA,cB,assignedC,max,_MA,_MB,_MC,minlen,maxlen);
		} else if (!remB.isEmpty()) {
			// First choice: the mapping founds a new cB cluster, and cB clusters are checked for
			// room with none exempt.
			m=remB.firstElement();
			Vector<Mapping> remCopy=(Vector<Mapping>)remB.clone();
			remCopy.remove(0);
			Cluster newC=new Cluster();
			newC.add(m,minlen,maxlen);
			cB.add(newC);
			assigned.add(m);
			boolean compatible=SplitMixed.checkCompatibility(null,cB,null,null);
			if (compatible) {
				found|=findMax2Chromosomes(startTime,clust,maxmatched,remA,remCopy,remC,assigned,cA,cB,assignedC,max,_MA,_MB,_MC,minlen,maxlen);
			}
			cB.remove(newC);
			assigned.remove(m);
			if (found) return true;


			for(Cluster cl:cB) {
				if (cl!=clust) {
					// Second choice: join an existing cB cluster other than clust. rn is the
					// overlap of (fst,snd) with the cluster's inner window, and the deletion
					// lengths allowed by both, [cmpl,cmpr], must be non-empty and fit in rn+1.
					// Example: getLength() 1500, minlen 600, maxlen 800, ranMin 500, ranMax 1000
					// give [700,900].
					rn=Math.min(m.snd,cl.trapezoid.r)-Math.max(m.fst,cl.trapezoid.l);

					if (rn>0) {
						cmpl=Math.max(m.getLength()-maxlen,cl.trapezoid.ranMin);
						cmpr=Math.min(m.getLength()-minlen,cl.trapezoid.ranMax);
						if ((cmpr<cmpl) || (rn+1<cmpl)) continue;

						clCnew=cl.clone();
						clCnew.add(m,minlen,maxlen);
						
						temp=(Vector<Cluster>)cB.clone();
						temp.remove(cl);
						temp.add(clCnew);

						assigned.add(m);
						compatible=SplitMixed.checkCompatibility(null,temp,null,null);
						if (compatible) found|=findMax2Chromosomes(startTime,clust,maxmatched,remA,remCopy,remC,assigned,cA,temp,assignedC,max,_MA,_MB,_MC,minlen,maxlen);
						assigned.remove(m);
						if (found) return true;
					}
				}
			}
			// Last choice: leave the mapping out, bounded by n<f.
			if (n<f) findMax2Chromosomes(startTime,clust,maxmatched,remA,remCopy,remC,assigned,cA,cB,assignedC,max,_MA,_MB,_MC,minlen,maxlen);
		} else if (!remA.isEmpty()) {
			m=remA.firstElement();
			Vector<Mapping> remCopy=(Vector<Mapping>)remA.clone();
			remCopy.remove(0);
			Cluster newC=new Cluster();
			newC.add(m,minlen,maxlen);
			cA.add(newC);
			assigned.add(m);
			// remA mappings are checked against clust and the assigned concordants, with cB as
			// competing space.
			boolean compatible=SplitMixed.checkCompatibility(clust,cA,assignedC,cB);
			if (compatible) found|=findMax2Chromosomes(startTime,clust,maxmatched,remCopy,remB,remC,assigned,cA,cB,assignedC,max,_MA,_MB,_MC,minlen,maxlen);
			cA.remove(newC);
			assigned.remove(m);
			if (found) return true;
			for(Cluster cl:cA) {
				if (cl!=clust) {
					
					rn=Math.min(m.snd,cl.trapezoid.r)-Math.max(m.fst,cl.trapezoid.l);
					
					if (rn>0) {
						cmpl=Math.max(m.getLength()-maxlen,cl.trapezoid.ranMin);
						cmpr=Math.min(m.getLength()-minlen,cl.trapezoid.ranMax);
						if ((cmpr<cmpl) || (rn-1<cmpl)) continue;

						clCnew=cl.clone();
						clCnew.add(m,minlen,maxlen);
						
						temp=(Vector<Cluster>)cA.clone();
						temp.remove(cl);
						temp.add(clCnew);

						assigned.add(m);
						compatible=SplitMixed.checkCompatibility(clust,temp,assignedC,cB);
						if (compatible) found|=findMax2Chromosomes(startTime,clust,maxmatched,remCopy,remB,remC,assigned,temp,cB,assignedC,max,_MA,_MB,_MC,minlen,maxlen);
						assigned.remove(m);
						if (found) return true;
					}
				}
			}
			// Then the same two choices are made in cB, with cA as the competing list.
			Cluster _cl=new Cluster();
			_cl.add(m,minlen,maxlen);
			cB.add(_cl);
			assigned.add(m);
			compatible=SplitMixed.checkCompatibility(clust,cB,assignedC,cA);
			if (compatible) {
				found|=findMax2Chromosomes(startTime,clust,maxmatched,remCopy,remB,remC,assigned,cA,cB,assignedC,max,_MA,_MB,_MC,minlen,maxlen);
			}
			cB.remove(_cl);
			assigned.remove(m);
			if (found) return true;
			for(Cluster cl:cB) {
				if (cl!=clust) {
					rn=Math.min(m.snd,cl.trapezoid.r)-Math.max(m.fst,cl.trapezoid.l);
					if (rn>0) {
						cmpl=Math.max(m.getLength()-maxlen,cl.trapezoid.ranMin);
						cmpr=Math.min(m.getLength()-minlen,cl.trapezoid.ranMax);
						if ((cmpr<cmpl) || (rn-1<cmpl)) continue;
						
						clCnew=cl.clone();
						clCnew.add(m,minlen,maxlen);

						temp=(Vector<Cluster>)cB.clone();
						if (!temp.remove(cl)) System.out.println("AAARGH!");
						temp.add(clCnew);

						assigned.add(m);
						compatible=SplitMixed.checkCompatibility(clust,temp,assignedC,cA);
						if (compatible) found|=findMax2Chromosomes(startTime,clust,maxmatched,remCopy,remB,remC,assigned,cA,temp,assignedC,max,_MA,_MB,_MC,minlen,maxlen);
						if (!assigned.remove(m)) System.out.println("AAARGH2!");
						if (found) return true;
					}
				}
			}
			if (n<f) findMax2Chromosomes(startTime,clust,maxmatched,remCopy,remB,remC,assigned,cA,cB,assignedC,max,_MA,_MB,_MC,minlen,maxlen);
		}
		
		// found stays false when no step below completed or timed out.
		return found;
	}
}
