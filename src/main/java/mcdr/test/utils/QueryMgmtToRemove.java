/*
 * Loads query sequences of motion words and prepares them for searching. For each loaded sequence,
 * it registers every word in the shared dictionary and can record statistics about the sequence.
 * It can also keep the sequence as a DTW query and wrap it as a Jaccard or Cosine bag query, each
 * stored in a map keyed by locator. The maps grow over repeated loadData calls, and a later
 * sequence with the same locator replaces the earlier one. The getters and printQuerysetStatistics
 * only see what loadData has put in so far.
 */
package mcdr.test.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import mcdr.objects.impl.ObjectMotionWord;
import mcdr.objects.impl.ObjectMotionWordSoftAssignment;
import mcdr.retrieval.MWDictionary;
import mcdr.retrieval.MatchingMWIndex;
import mcdr.sequence.SequenceMotionWords;
import mcdr.sequence.impl.SequenceMotionWordsCosine;
import mcdr.sequence.impl.SequenceMotionWordsJaccard;

import messif.objects.keys.AbstractObjectKey;

public class QueryMgmtToRemove {

	private final MWDictionary dict;
	
	private final MatchingMWIndex matchingMwIndex;
	
	/**
	 * Map of number of words in the query
	 */
	private final HashMap<String, Integer> querySizeMap;

	/**
	 * Map of number of distinct words in the query
	 */
	private final HashMap<String, Integer> queryDistinctMWCountMap;

	/**
	 * Map of number of distinct words after expansion from queries.
	 */
	private final HashMap<String, Integer> expandedQueryDistinctMWCountMap;
	
	/**
	 * maps MW -> IDF
	 */
	private final HashMap<ObjectMotionWord, Float> idfMap;
	
	/**
	 * Locator to the loaded sequence object itself, kept after its soft-assignment words were
	 * trimmed; it is the same instance the bag query was built from.
	 */
	HashMap<String, SequenceMotionWords<ObjectMotionWord>> dtwQueriesMap;

	/**
	 * Keyed by the original sequence locator, which is also the object key set on each bag query.
	 */
	HashMap<String, SequenceMotionWords<ObjectMotionWord>> bagQueriesMap;

	BagDistanceMeasure bagDistMeasure;
	
	boolean useTf, useIdf;
	
	/**
	 * The dictionary, index and idfMap are stored by reference; the dictionary is mutated by every
	 * loadData call.
	 */
	public QueryMgmtToRemove(MWDictionary dict, MatchingMWIndex matchingMwIndex, BagDistanceMeasure bagDistMeasure, boolean useTf, boolean useIdf, HashMap<ObjectMotionWord, Float> idfMap) {
		this.dict = dict;
		this.matchingMwIndex = matchingMwIndex;		
		this.bagDistMeasure = bagDistMeasure;
		this.useIdf = useIdf;
		this.useTf = useTf;
		this.idfMap = idfMap;
		querySizeMap = new HashMap<>();
		queryDistinctMWCountMap = new HashMap<>();
		expandedQueryDistinctMWCountMap = new HashMap<>();
		dtwQueriesMap = new HashMap<>();
		bagQueriesMap = new HashMap<>();
	}


	/**
	 * Per sequence the steps run in this order: trim soft-assignment words, add words to the
	 * dictionary, record statistics, then fill the maps. Adding words before the statistics means
	 * each word is already in the dictionary when countDistinctMWs looks up its index.
	 */
	public void loadData(Iterator<SequenceMotionWords> dataIterator, boolean createDtwQuery, boolean createBagQuery, boolean recordStatistics) {
		while (dataIterator.hasNext()) {
			SequenceMotionWords<ObjectMotionWord> seq =  dataIterator.next();
			
			// reduce number of elements in soft assignment MWs
			if(ObjectMotionWordSoftAssignment.class.isAssignableFrom(seq.getObject(0).getClass())){
				for (int i = 0; i < seq.getSequenceLength(); i++) {
					ObjectMotionWordSoftAssignment softMW = (ObjectMotionWordSoftAssignment) seq.getObject(i);
					// Trims the word in place, so the stored DTW query and the bag query both see
					// the reduced word.
					softMW.reduceNumberOfElements(ObjectMotionWordSoftAssignment.maxPartsToMatch);
				}				
			}
			addWordsToDictionary(seq);
			if (recordStatistics) {
				// The three statistics maps share the locator as key, so a repeated locator
				// overwrites all three entries.
				querySizeMap.put(seq.getLocatorURI(), seq.getObjectCount());
				queryDistinctMWCountMap.put(seq.getLocatorURI(), countDistinctMWs(seq,false));
				expandedQueryDistinctMWCountMap.put(seq.getLocatorURI(), countDistinctMWs(seq,true));
			} 
            if (createDtwQuery) { 
            	dtwQueriesMap.put(seq.getLocatorURI(), seq);
            }
			if (createBagQuery) {
				SequenceMotionWords<ObjectMotionWord> bagSeq = null;				
				if(bagDistMeasure == BagDistanceMeasure.JACCARD){
                    SequenceMotionWordsJaccard bagSeqJaccard = new SequenceMotionWordsJaccard(seq.getObjects(), seq, 0, true, useTf, useIdf);
                    // Jaccard queries receive the IDF map only when useIdf is set.
                    if(useIdf)
                    	bagSeqJaccard.setIdfMap(idfMap);       
                    bagSeq = bagSeqJaccard;
				}
				if(bagDistMeasure == BagDistanceMeasure.COSINE){
                    SequenceMotionWordsCosine cosineSeq = new SequenceMotionWordsCosine(seq.getObjects(), seq, 0, true, useTf, useIdf);
                    // Cosine queries always receive the dictionary, the matching index and idfMap
                    // as word weights, whatever useIdf is.
                    cosineSeq.setMWDicionary(dict);
                    cosineSeq.setMWindex(matchingMwIndex);
                    cosineSeq.setWordWeightsMap(idfMap);
                    bagSeq = cosineSeq;
				}
				bagSeq.setObjectKey(new AbstractObjectKey(bagSeq.getOriginalSequenceLocator()));
				bagQueriesMap.put(bagSeq.getOriginalSequenceLocator(), bagSeq);
			}			
		}
	}

	/**
	 * count distinct motion words or after expanding by their visual matching MWs
	 * 
	 * @param seq
	 * @param expandByMatchingMWs
	 *            if true then it count distinct words after expanding by matching MWs. if false then it count just distinct MWs
	 */
	public int countDistinctMWs(SequenceMotionWords<? extends ObjectMotionWord> seq, boolean expandByMatchingMWs) {
		// Distinct words are counted as a set of integer indices. Example: for words A, A, B,
		// where A matches {1,2} and B matches {2,3}, the plain count is 2 and the expanded count
		// is 3.
		HashSet<Integer> distinctMWs = new HashSet<>();
		for (ObjectMotionWord mw : seq.getObjects())
			if (expandByMatchingMWs)
				distinctMWs.addAll(matchingMwIndex.getMatchingMwIndices(mw));
			else
				distinctMWs.add(dict.getIndexOf(mw));
		return distinctMWs.size();
	}

	
	/**
	 * Returns the map's live values view, so later loads show up in it.
	 */
	public Collection<SequenceMotionWords<ObjectMotionWord>> getBagQueries() {
		return bagQueriesMap.values();
	} 	

	/**
	 * 
	 * @param selectedLocators  locators to return bag objects for
	 */
	public Collection<SequenceMotionWords<ObjectMotionWord>> getSelectedBagQueries(List<String> selectedLocators) {
		// Walks the map keys rather than the list, so locators with no bag query are skipped and
		// the result follows map order; each contains check scans the whole list.
		ArrayList<SequenceMotionWords<ObjectMotionWord>> result = new ArrayList<SequenceMotionWords<ObjectMotionWord>>();
		for(String locator : bagQueriesMap.keySet())
			if(selectedLocators.contains(locator))
				result.add(bagQueriesMap.get(locator));
		return result;
	} 	
	

	public SequenceMotionWords<ObjectMotionWord> getSingleBagQuery(String locator) {
		return bagQueriesMap.get(locator);
	}

	public SequenceMotionWords<ObjectMotionWord> getSingleDtwQuery(String locator) {
		return dtwQueriesMap.get(locator);
	}
	
	/**
	 * A factor of 1 returns the stored object itself, while any other factor delegates to
	 * getReducedSMW. The Integer is unboxed for the comparison, so it must not be null.
	 */
	public SequenceMotionWords<ObjectMotionWord> getSingleDtwQuery(String locator, Integer reductionFactor) {
		SequenceMotionWords origDtwObject = dtwQueriesMap.get(locator);
		SequenceMotionWords reducedDtwObject;			
		if (reductionFactor==1) {
			reducedDtwObject = origDtwObject;
		} else  {
			reducedDtwObject = origDtwObject.getReducedSMW(reductionFactor);
		} 				
		return reducedDtwObject;
	
	}	

	/**
	 * Three blocks each take min, max and mean over one statistics map. For example, sizes 10, 20
	 * and 30 give "10-30, avg. 20.0". The query count comes from dtwQueriesMap, which fills only
	 * when createDtwQuery was set.
	 */
	public String printQuerysetStatistics() {
		String rtv = "----------------- QUERY SET STATISTICS ----------------\n";
		rtv = rtv + "Number of queries: " + dtwQueriesMap.size() + "\n";
		float avgValue = 0f;
		int minValue = Integer.MAX_VALUE;
		int maxValue = 0;
		for (int i : querySizeMap.values()) {
			avgValue = avgValue + i;
			minValue = Math.min(minValue, i);
			maxValue = Math.max(maxValue, i);
		}
		avgValue = avgValue / querySizeMap.size();
		rtv = rtv + "Number of MWs per query: " + minValue + "-" + maxValue + ", avg. " + avgValue + "\n";
		avgValue = 0;
		minValue = Integer.MAX_VALUE;
		maxValue = 0;
		for (int i : queryDistinctMWCountMap.values()) {
			avgValue = avgValue + i;
			minValue = Math.min(minValue, i);
			maxValue = Math.max(maxValue, i);
		}
		avgValue = avgValue / queryDistinctMWCountMap.size();
		rtv = rtv + "Number of distinct MWs per query: " + minValue + "-" + maxValue + ", avg. " + avgValue + "\n";
		avgValue = 0;
		minValue = Integer.MAX_VALUE;
		maxValue = 0;
		for (int i : expandedQueryDistinctMWCountMap.values()) {
			avgValue = avgValue + i;
			minValue = Math.min(minValue, i);
			maxValue = Math.max(maxValue, i);
		}
		avgValue = avgValue / expandedQueryDistinctMWCountMap.size();
		rtv = rtv + "Number of expanded distinct MWs per query: " + minValue + "-" + maxValue + ", avg. " + avgValue + "\n";
		rtv = rtv + "----------------- END OF QUERY SET STATISTICS ----------------\n";
		return rtv;
	}

	/**
	 * Adds every occurrence, repeats included; what happens to duplicates is up to addMW.
	 */
	private void addWordsToDictionary(SequenceMotionWords<ObjectMotionWord> seq) {
		for (ObjectMotionWord mw : seq.getObjects())
			dict.addMW(mw);
	}
	
}
