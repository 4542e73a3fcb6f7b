/*
 * Runs a retrieval experiment on motion capture data and prints search statistics. It loads ground
 * truth and the original pose sequences, which are normalized and registered per category. It then
 * loads motion-word sequences, rekeys them to the same locator form and registers them with the
 * same category manager. Shingles (consecutive runs of motion words) are gathered per sequence and
 * weighted by an inverse document frequency. Each query that has relevant documents is answered by
 * a full k-NN scan under an IDF-weighted Jaccard distance over shingles. The static maps built in
 * main are passed down to the helper methods, which only read them.
 */
package mcdr.test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import mcdr.objects.extraction.CaffeObjectMotionImageSocketExtractor;
import mcdr.objects.impl.ObjectMotionWord;
import mcdr.objects.utils.RankedSortedCollectionDistHashcode;
import mcdr.preprocessing.transformation.SequenceMocapConvertor;
import mcdr.retrieval.MWDictionary;
import mcdr.retrieval.MatchingMWIndexHard;
import mcdr.retrieval.MultiPhaseSearchResult;
import mcdr.retrieval.SinglePhaseSearchResult;
import mcdr.sequence.KinematicTree;
import mcdr.sequence.SequenceMocap;
import mcdr.sequence.SequenceMotionWords;
import mcdr.sequence.impl.SequenceMocapPoseCoordsL2DTW;
import mcdr.sequence.impl.SequenceMotionWordsDTW;
import mcdr.test.utils.BagDistanceMeasure;
import mcdr.test.utils.GTMgmt;
import mcdr.test.utils.MwDatasetMgmtOld;
import mcdr.test.utils.ObjectCategoryMgmt;
import mcdr.test.utils.ObjectMgmt;
import mcdr.test.utils.SequenceMocapMgmt;

import messif.objects.AbstractObject;
import messif.objects.keys.AbstractObjectKey;
import messif.objects.util.AbstractObjectIterator;
import messif.objects.util.IteratorToAbstractObjectIterator;
import messif.objects.util.RankedAbstractObject;
import messif.objects.util.StreamGenericAbstractObjectIterator;
import messif.operations.AnswerType;
import messif.operations.RankingQueryOperation;
import messif.operations.query.KNNQueryOperation;
import messif.utility.reflection.NoSuchInstantiatorException;

public class ShinglesExperiments {
		
	/**
	 * Runs every phase in order: ground truth first, because both loading loops rename objects
	 * from it, then shingle indexes, then IDF, then queries.
	 */
	public static void main(String[] args) throws NoSuchInstantiatorException, IOException {
		
		// file & preprocessing config
		Class<SequenceMocapPoseCoordsL2DTW> origSeqClass = SequenceMocapPoseCoordsL2DTW.class;
		String origSequenceFile = "y:/datasets/mocap/hdm05/class130-sequences-coords.data";
		int originalFpsRate = 120; 
		int reducedFpsRate = 12;
		int segmentSize = 80;
		float segmentShiftRatio = .2f;
		
		// Builds the convertor chain applied to each original sequence, including the drop from
		// 120 to 12 frames per second.
		List<SequenceMocapConvertor<SequenceMocap<?>>> sequenceConvertors = CaffeObjectMotionImageSocketExtractor.createSequenceConvertors(
				origSeqClass, originalFpsRate, reducedFpsRate, true, false, true, false, true, KinematicTree.BONE_LENGTH_MAP_HDM05, KinematicTree.KINEMATIC_TREE_VICON);

		// MW config
		Class<? extends SequenceMotionWords<?>> mwClass = SequenceMotionWordsDTW.class;
		String mwSequenceFile = "y:/datasets/mocap/hdm05/motion_words/quantized/sequences/hdm05-sequences_annotations_specific-segment80_shift16-coords_normPOS-fps12-quantized-kmedoids350.data";

		MatchingMWIndexHard matchingMWindex = new MatchingMWIndexHard();
		
		// GT config
		String gtFile = "y:/datasets/mocap/hdm05/meta/ground_truth-sequence_scenarios.txt";
		
		System.out.println("EXPERIMENT INFO: Original sequences and GT, hard MWs");
		
		// get GT
		GTMgmt gtMgmt = new GTMgmt();
		gtMgmt.loadData(gtFile);

		// read original sequence data
		SequenceMocapMgmt origSeqMgmt = new SequenceMocapMgmt();
		origSeqMgmt.read(origSeqClass, origSequenceFile);
		ObjectCategoryMgmt categoryMgmt = new ObjectCategoryMgmt();
		ObjectMgmt origSeqAsActionMgmt = new ObjectMgmt(categoryMgmt);
		
		// - preprocess original sequences
		for (SequenceMocap seq : origSeqMgmt.getSequences()) {
			// Takes the first action entry for this sequence from the ground truth. The key
			// becomes the sequence id, then the part of that entry after its first underscore,
			// then "_0_0". For an entry "X_Y" the key is "<id>_Y_0_0". If the entry has no
			// underscore, indexOf gives -1 and the whole entry is used.
			String seqIdAndCategory = gtMgmt.getSequenceActionsMap().get(seq.getSequenceId()).iterator().next();
			seq.setObjectKey(new AbstractObjectKey(seq.getSequenceId() + "_" + seqIdAndCategory.substring(seqIdAndCategory.indexOf("_") + 1) + "_0_0"));
			SequenceMocap<?> seqConverted = CaffeObjectMotionImageSocketExtractor.normalizeSequence(seq.duplicate(), sequenceConvertors);

			Set<ObjectCategoryMgmt.Category> objectCategories = new HashSet<ObjectCategoryMgmt.Category>();
			// The category is parsed back from the locator that was just set, so it comes from the
			// ground-truth action, not from the file.
			String objectLocatorCategoryId = ObjectMgmt.parseObjectCategoryId(seqConverted.getLocatorURI());
			objectCategories.add(categoryMgmt.getOrCreateObjectCategory(objectLocatorCategoryId));				
			origSeqAsActionMgmt.addObject(seqConverted, objectCategories);
		}

		// read motion word sequences
		StreamGenericAbstractObjectIterator sequenceFileIterator = 
				new StreamGenericAbstractObjectIterator(mwClass, mwSequenceFile);
		MWDictionary dict = new MWDictionary();
		MwDatasetMgmtOld datasetMgmt = new MwDatasetMgmtOld(dict, matchingMWindex, BagDistanceMeasure.JACCARD, false, false);
    	// Loads every motion-word sequence from the stream; the resulting DTW documents are the
    	// objects actually searched.
    	datasetMgmt.loadData(sequenceFileIterator, null);

    	ObjectMgmt mwSeqMgmt = new ObjectMgmt(categoryMgmt);
		for (SequenceMotionWords seq : datasetMgmt.getDtwDocuments()) {
			
			// The parent sequence id is parsed from the motion-word locator so that the
			// ground-truth lookup below uses the same id as the original sequences.
			String seqId = ObjectMgmt.parseObjectParentSequenceId(seq.getLocatorURI());

			// set locator to the original sequence locator (for easier computation and comparison) 
			String seqIdAndCategory = gtMgmt.getSequenceActionsMap().get(seqId).iterator().next();
			seq.setObjectKey(new AbstractObjectKey(seqId + "_" + seqIdAndCategory.substring(seqIdAndCategory.indexOf("_") + 1) + "_0_0"));

			Set<ObjectCategoryMgmt.Category> objectCategories = new HashSet<ObjectCategoryMgmt.Category>();
			String objectLocatorCategoryId = ObjectMgmt.parseObjectCategoryId(seq.getLocatorURI());
			objectCategories.add(categoryMgmt.getOrCreateObjectCategory(objectLocatorCategoryId));
			mwSeqMgmt.addObject(seq, objectCategories);
		}
		
		
    	
    	


    	// CALCULATE SHINGLES
    	// ==================
    	int maxShingleSize = 1;  // maximum shingle size


    	/*
    	 * Indexes for shingles: for each shingle, set of locators of sequences that contain the shingle
    	 * */

    	// all shingles (also incompatible, i.e. overlapping)
    	Map<Integer, Map<String, Set<Shingle>>> allShinglesMap = new HashMap<Integer, Map<String,Set<Shingle>>>(); // shingles in each sequence in query phase
    	  // this is the primary source for finding neighbors in 1st phase
    	Map<Integer, Map<Shingle, Set<String>>> allShingleLocatorsMap = new HashMap<Integer, Map<Shingle,Set<String>>>(); // inverted index for allShingles: shingles to sequence locators
    	  // this is the primary source for checking document frequency of shingles, to compute ittf    	  
    	Map<Integer, Map<Shingle, Set<String>>> allShingleMatchesLocatorsMap = new HashMap<Integer, Map<Shingle,Set<String>>>(); // inverted index for allShingles, with matching shingles locators considered
    	  // used for computing ittf
    	Map<Integer, Map<Shingle, Double>> allShinglesIDFMap = new HashMap<Integer, Map<Shingle,Double>>(); // IDF values for allShingles (~ itttf values)
      
    	// Creates the empty maps for every size up front, so that later get(i) calls for sizes 1
    	// to maxShingleSize never return null.
    	for (int i = 1; i <= maxShingleSize; i++) {
    		allShinglesMap.put(i, new HashMap<String, Set<Shingle>>());
    		allShingleLocatorsMap.put(i, new HashMap<Shingle, Set<String>>());
    		allShingleMatchesLocatorsMap.put(i, new HashMap<Shingle, Set<String>>());
    		allShinglesIDFMap.put(i, new HashMap<Shingle, Double>());
    	}    	

    	// compute all shingles for each size
    	TreeSet<String> orderedLocators = new TreeSet<String>(mwSeqMgmt.getLocators());    	
    	for (String locator : orderedLocators) {
    	    for (int i = 1; i <= maxShingleSize; i++) {
    			// Each shingle set is stored per locator and size; getJaccardShingleDist later
    			// reads it back by the object's locator.
    			Set<Shingle> shingleSet = getShinglesFromSequence((SequenceMotionWords) mwSeqMgmt.getObjectByLocator(locator), i);
    			allShinglesMap.get(i).put(locator, shingleSet);
    			
    			// also add to the inverted index for allShinglesMap
    			for (Shingle shingle : shingleSet) {
    				// The first occurrence of a shingle creates its posting set; later occurrences
    				// only add locators, and the set drops duplicates.
    				if (!allShingleLocatorsMap.get(i).containsKey(shingle)) {
    					allShingleLocatorsMap.get(i).put(shingle, new HashSet<String>());
    				}
    				allShingleLocatorsMap.get(i).get(shingle).add(locator);    				
    			}
    		}
    	}


		// prepare IDF (inverse shingle document frequency)
		for (int i = 1; i <= maxShingleSize; i++) {
	    	
	    	// prepare structure for IDF (allShingleMatchesLocatorsMap)
			for (Shingle shingle : allShingleLocatorsMap.get(i).keySet()) {
				// Every shingle gets an empty set beforehand, so the addAll below can target any
				// other shingle without a null check.
				allShingleMatchesLocatorsMap.get(i).put(shingle, new HashSet<String>());
			}
			
			// fill allShingleMatchesLocatorsMap
    		for (Shingle shingle : allShingleLocatorsMap.get(i).keySet()) {
    			// Compares all pairs, which is quadratic in the number of distinct shingles. When
    			// shingle matches otherShingle, the locators holding shingle count toward
    			// otherShingle's document frequency.
    			for (Shingle otherShingle : allShingleLocatorsMap.get(i).keySet()) {
    				if (shingle.matches(otherShingle)) {
    					allShingleMatchesLocatorsMap.get(i).get(otherShingle).addAll(allShingleLocatorsMap.get(i).get(shingle));
    				}
    			}
    		}
    		
    		// compute IDF
    		for (Shingle shingle : allShingleMatchesLocatorsMap.get(i).keySet()){
    			// IDF is the natural log of the object count divided by the number of locators
    			// credited to the shingle. For example, 100 sequences and 10 credited locators
    			// give ln(10) ≈ 2.30. A shingle credited to every sequence gets 0.
    			allShinglesIDFMap.get(i).put(shingle,  Math.log((float)mwSeqMgmt.getObjectCount() / allShingleMatchesLocatorsMap.get(i).get(shingle).size()));
    		}
    	}
    	
    	
    	// FIND NN
    	int objectCountLimit = 300;
    	// Counts only queries that are actually run; queries skipped for having no relevant
    	// documents do not count toward objectCountLimit.
    	int counter = 0;
    	

		MultiPhaseSearchResult results = new MultiPhaseSearchResult();
		
		// iterating over all objects to search for best nn
    	
    	for (String locator : orderedLocators) {

    		// k is the number of relevant documents plus one, because the query object is also in
    		// the data and normally ranks first. A query with no relevant documents is skipped.
    		int requiredResultSize = gtMgmt.getNumberOfRelevantDocumentsForQuery(locator, false);
    		if (gtMgmt.getNumberOfRelevantDocumentsForQuery(locator, false) == 0)
    			continue;
    		else
    			requiredResultSize++; // first result is the query itself
    			
    		counter++;
    		if (counter > objectCountLimit)
    			break;
    		
    		System.out.println("Sequence ID: " + locator + " (" + (requiredResultSize - 1) + "NN)");	// normal seq id for printouts		
    		
    		for (int shingleSize = 1; shingleSize <= maxShingleSize; shingleSize++) {
    			
				// Results are grouped under one phase name per shingle size, so each size gets its
				// own statistics.
				SinglePhaseSearchResult currentResult = results.getPhaseResult("MW shingle + Jaccard, shingle size " + shingleSize + ", adaptive k", true);				
				long startTime = System.currentTimeMillis();
				// The k-NN operation is only used as a ranked collector here;
				// findCandidatesByShingles feeds it distances directly instead of calling
				// evaluate.
				RankingQueryOperation searchOpShingle = new KNNQueryOperation(mwSeqMgmt.getObjectByLocator(locator), requiredResultSize, false, AnswerType.ORIGINAL_OBJECTS, new RankedSortedCollectionDistHashcode());

    			// A fresh iterator over all objects is passed each time, so every query scores the
    			// whole dataset, itself included.
    			ArrayList<String> currentPhaseResultsShingle = findCandidatesByShingles((SequenceMotionWords) mwSeqMgmt.getObjectByLocator(locator), 
    					new IteratorToAbstractObjectIterator(mwSeqMgmt.getObjects().iterator()), 
    					searchOpShingle, shingleSize, allShinglesMap, allShinglesIDFMap);

				// Stores the candidates with the number of relevant documents (without the query)
				// and the elapsed milliseconds.
				currentResult.addResult(locator, requiredResultSize - 1, currentPhaseResultsShingle, System.currentTimeMillis() - startTime);
    		}    		
    	}
	
    	System.out.println(results.printSearchStatistics());	
	}	

	/**
	 * Lets the operation compute distances itself over the iterator, then returns the answer
	 * locators in rank order, dropping the query's own locator.
	 */
	private static ArrayList<String> findCandidates(String queryLocator, AbstractObjectIterator dataIterator, RankingQueryOperation queryOp) {
		queryOp.evaluate(dataIterator);
		Iterator<RankedAbstractObject> answerIt = queryOp.getAnswer();
		
		ArrayList<String> candidates = new ArrayList<String>();
		
		while (answerIt.hasNext()) {
			RankedAbstractObject o = answerIt.next();
			if (!o.getObject().getLocatorURI().equals(queryLocator))
				candidates.add(o.getObject().getLocatorURI());
		}
		
		return candidates;	
	}
	
	/* does not use any external index - compares any data MW seq to the query MW seq using JACCARD + shingles */
	private static ArrayList<String> findCandidatesByShingles(SequenceMotionWords queryMWseq, AbstractObjectIterator dataIterator, RankingQueryOperation queryOp, int shingleSize,
			Map<Integer, Map<String, Set<Shingle>>> allShinglesMap, Map<Integer, Map<Shingle, Double>> allShinglesIDFMap) {
  
		// Scores every data object with the shingle distance and offers it to the operation, which
		// keeps only the best k according to its answer collection.
		while (dataIterator.hasNext()) {
			SequenceMotionWords dataMWseq = (SequenceMotionWords) dataIterator.next();						
			queryOp.addToAnswer(dataMWseq, getJaccardShingleDist(queryMWseq, dataMWseq, shingleSize, allShinglesMap, allShinglesIDFMap), null);
		}
		
		// Answers come in rank order; the query's own locator is filtered out, so usually k-1
		// candidates remain.
		Iterator<RankedAbstractObject> answerIt = queryOp.getAnswer();
		ArrayList<String> candidates = new ArrayList<String>();
		int k = -1;
		while (answerIt.hasNext()) {			
			k++;
			RankedAbstractObject o = answerIt.next();			
			if (!o.getObject().getLocatorURI().equals(queryMWseq.getLocatorURI()))
				candidates.add(o.getObject().getLocatorURI());
		}
		
		return candidates;		
	}

	/* use shingles to determine JACCARD sequence distance */
	private static float getJaccardShingleDist(SequenceMotionWords queryMWseq, SequenceMotionWords dataMWseq, int shingleSize,
			Map<Integer, Map<String, Set<Shingle>>> allShinglesMap, Map<Integer, Map<Shingle, Double>> allShinglesIDFMap) {

		// Both shingle sets are looked up by locator, so the objects must be the same ones whose
		// locators were indexed in main.
		Set<Shingle> queryShingles = allShinglesMap.get(shingleSize).get(queryMWseq.getLocatorURI());
		queryShingles = removeMaxIDFShingles(queryShingles, allShinglesIDFMap.get(shingleSize));
		Set<Shingle> dataShingles = allShinglesMap.get(shingleSize).get(dataMWseq.getLocatorURI());
		dataShingles = removeMaxIDFShingles(dataShingles, allShinglesIDFMap.get(shingleSize));
		
		
		float intersectionSize = 0;
		float dataSize = 0;
		float querySize = 0;
		float unionSize = 0;
		
		// matched shingles are counted from both sides, as is the union
		for (Shingle shingle : dataShingles) {
			// The data side sums IDF weights over its shingles and adds a shingle's weight to the
			// intersection when it matches any query shingle. The query loop below does the same
			// from its side.
			dataSize += allShinglesIDFMap.get(shingleSize).get(shingle);
			if (shingle.matchesAny(queryShingles))
				intersectionSize += allShinglesIDFMap.get(shingleSize).get(shingle);
		}
		
		for (Shingle shingle : queryShingles) {
			querySize += allShinglesIDFMap.get(shingleSize).get(shingle);
			if (shingle.matchesAny(dataShingles))
				intersectionSize += allShinglesIDFMap.get(shingleSize).get(shingle);
		}
		// Because matches are counted from both sides, the union is the sum of both sizes, and
		// identical sets give intersection = union and distance 0. Example: query weights {a:1,
		// b:2} and data weights {b:2, c:3}, where only b matches: data 5, query 3, intersection 4,
		// union 8, distance 0.5.
		unionSize = dataSize + querySize;

// Prints the intermediate sums, and the IDF of the query's first motion word, for one fixed pair
// of locators. Index 0 requires shingleSize of at least 1.
if (queryMWseq.getLocatorURI().contains("3141") && dataMWseq.getLocatorURI().contains("3243")) {
	System.out.println("    Query size: " + querySize);
	System.out.println("    Data size: " + dataSize);
	System.out.println("    Intersection: " + intersectionSize);
	System.out.println("    Union: " + unionSize);
	System.out.println("    Distance: " + (1 - (intersectionSize / unionSize)));
	
	ObjectMotionWord[] shingleData = new ObjectMotionWord[shingleSize];
	
    shingleData[0] = queryMWseq.getObject(0);
	System.out.println("    IDF for first MW in sequence 3141: " + queryMWseq.getObject(0) + "|" + allShinglesIDFMap.get(Integer.valueOf(shingleSize)).get(new Shingle(shingleData)));
}

		// Jaccard distance
		return 1 - (intersectionSize / unionSize);

	}

	/**
	 * Slides a window of shingleSize words one position at a time, giving count - shingleSize + 1
	 * windows; 5 words with size 2 give starts 0 to 3. A sequence shorter than the window gives an
	 * empty set. The HashSet merges windows that Shingle's equals treats as equal.
	 */
	private static HashSet<Shingle> getShinglesFromSequence(SequenceMotionWords mwSeq, int shingleSize) {
		
		HashSet<Shingle> result = new HashSet<Shingle>();
		
		for (int shingleStartIndex = 0; (shingleStartIndex + shingleSize) <= mwSeq.getObjectCount(); shingleStartIndex++) {
			
    		ObjectMotionWord[] shingleData = new ObjectMotionWord[shingleSize];

    		// create new shingle
    		for (int i = 0; i < shingleSize; i++) {
    			shingleData[i] = mwSeq.getObject(shingleStartIndex + i);
    		}
			
			result.add(new Shingle(shingleData));
		}
		
		return result;		
	}
	
	/**
	 * Keeps shingles whose IDF is below 100. Every shingle taken from allShinglesMap has an IDF
	 * entry, because the IDF keys come from the inverted index built from those same sets, so the
	 * unboxing never sees null.
	 */
	private static Set<Shingle> removeMaxIDFShingles(Set<Shingle> inputShingles, Map<Shingle, Double> shinglesIDFMap) {
		HashSet<Shingle> result = new HashSet<Shingle>();
		
		for (Shingle shingle : inputShingles) {
			if (shinglesIDFMap.get(shingle) < 100) {
				result.add(shingle);				
			}
		}
				
		return result;
	}
	
}
