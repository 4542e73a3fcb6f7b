/*
 * Runs a parameter sweep of three-phase motion retrieval experiments and logs their effectiveness
 * and timing. main loads the normalized mocap actions once and calls runSingleExperiment for every
 * combination of candidate count, vocabulary size, soft distance threshold and soft-element count.
 * Each run resets the shared StatisticCounter totals and builds the phase settings and query
 * managers. For each selected query it ranks documents by cosine over motion words, re-ranks those
 * candidates by DTW over motion words, and re-ranks the survivors by DTW over mocap poses. Every
 * phase hands a list of locators to the next and records it in one MultiPhaseSearchResult, and
 * static switches on ObjectMotionWordSoftAssignment are flipped between phases, so the phases must
 * run in the order shown.
 */
package mcdr.test;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mcdr.metrics.AnnotationMetrics;
import mcdr.objects.impl.ObjectMotionWord;
import mcdr.objects.impl.ObjectMotionWordSoftAssignment;
import mcdr.objects.utils.OverlappingAnnotationRemovalCollection;
import mcdr.objects.utils.RankedSortedCollectionDistHashcode;
import mcdr.preprocessing.transformation.SequenceMocapConvertor;
import mcdr.retrieval.MWDictionary;
import mcdr.retrieval.MatchingMWIndexSoftAssignment;
import mcdr.retrieval.MultiPhaseSearchResult;
import mcdr.retrieval.SinglePhaseSearchResult;
import mcdr.sequence.SequenceMocap;
import mcdr.sequence.SequenceMotionWords;
import mcdr.sequence.impl.SequenceMocapPoseCoordsL2DTW;
import mcdr.sequence.impl.SequenceMotionWordsCosine;
import mcdr.sequence.impl.SequenceMotionWordsDTW;
import mcdr.sequence.impl.SequenceMotionWordsSoftAssignmentDTW;
import mcdr.test.mw.SubseqSearchSequentialDTW;
import mcdr.test.utils.BagDistanceMeasure;
import mcdr.test.utils.GTMgmt;
import mcdr.test.utils.MWDocumentIndex;
import mcdr.test.utils.MwDatasetMgmtOld;
import mcdr.test.utils.ObjectCategoryMgmt;
import mcdr.test.utils.ObjectMgmt;
import mcdr.test.utils.PhaseProcessingSettings;
import mcdr.test.utils.QueryMgmtToRemove;
import mcdr.test.utils.SequenceMocapMgmt;

import messif.objects.LocalAbstractObject;
import messif.objects.keys.AbstractObjectKey;
import messif.objects.util.AbstractObjectIterator;
import messif.objects.util.IteratorToAbstractObjectIterator;
import messif.objects.util.RankedAbstractObject;
import messif.objects.util.StreamGenericAbstractObjectIterator;
import messif.operations.AnswerType;
import messif.operations.RankingQueryOperation;
import messif.operations.query.KNNQueryOperation;
import messif.operations.query.RangeQueryOperation;
import messif.statistics.StatisticCounter;
import messif.utility.reflection.NoSuchInstantiatorException;

/*
 * Multi-phase action retrieval: cosine candidate search over motion words, refined by DTW on motion words and then on mocap data.
 */

public class TwoPhaseRetrieval {

	/**
	 * Entry point. The arrays below define a parameter grid, and the nested loops call
	 * runSingleExperiment once per combination. The phasesSettings map and the loaded action
	 * objects are shared by every run, and each run overwrites both phase entries in that map.
	 */
	public static void main(String args[]) throws Exception {
		
		Class<? extends SequenceMocap<?>> origSeqClass = SequenceMocapPoseCoordsL2DTW.class;
		String origSequenceFile = "C:/Users/user01/Desktop/PKU-localData/sequences-single-subject-all-POS.data";
		String origActionsFileNorm = "C:/Users/user01/Desktop/PKU-localData/actions-single-subject-all-POS.data";
		String ignoredCategoryIds[] = null;
		
		SequenceMocapMgmt origSeqMgmt = new SequenceMocapMgmt();

		ObjectCategoryMgmt categoryMgmt = new ObjectCategoryMgmt();
		ObjectMgmt origNormActionMgmt = new ObjectMgmt(categoryMgmt);
		// Loads the normalized action objects as SequenceMocapPoseCoordsL2DTW instances; in action
		// search they supply both the Phase III query and its candidates.
		origNormActionMgmt.read(origSeqClass, origActionsFileNorm, null, 
				ignoredCategoryIds, null, null, false);
		
		boolean computeDataStatistics = false;
		String experimentFolderPath = "C:/Users/user01/Desktop/Research/MotionResearch/experiments/PKU-indexing/129queries/actionSearch/softMWs/code-testing/";
		Map<PhaseProcessingSettings.searchPhase, PhaseProcessingSettings> phasesSettings = new HashMap<>();
		
		// Each array adds one dimension to the sweep, and their lengths multiply into the number
		// of runs: two vocabulary sizes and three thresholds would give six experiments.
		int vocabularySizes[] = new int[] {1500};
		int numbersOfSoftElements[] = new int[] {20};
		int softMwDistanceThresholds[] = new int[] {4};
		
		boolean useTf = true;
		boolean useIdf = false;

		// The cosine search caps merged posting lists at this size; a value of Integer.MAX_VALUE
		// is written as Unlimited in the output file name.
		int mergedPlSizeLimit = 100;
		int candidateSizes[] = new int[] {100};
		PhaseProcessingSettings.searchType sType = PhaseProcessingSettings.searchType.ACTION_SEARCH;
		// maxK reaches only AnnotationMetrics.printStatistics in subsequence search, while k is
		// the answer size requested from every phase.
		int maxK = 20;
		
		int k = 20;
		BagDistanceMeasure bagDistMeasure = BagDistanceMeasure.COSINE;
		
		for (int numberOfCosineCandidates:candidateSizes) {
			for (int vocabSize:vocabularySizes) {
				for (int softMwDistThreshold:softMwDistanceThresholds) {
					for (int variantOfSoftElements:numbersOfSoftElements) {
						runSingleExperiment(vocabSize, softMwDistThreshold, variantOfSoftElements, ignoredCategoryIds,
								experimentFolderPath, origNormActionMgmt, origSeqMgmt, 
									phasesSettings, sType, numberOfCosineCandidates, k, bagDistMeasure, mergedPlSizeLimit,
									useTf, useIdf, computeDataStatistics, maxK);
					}
				}
			}
		}
	}
		
	/**
	 * Runs one configuration end to end. Queries are processed in the order of the
	 * selected-locators file. Each phase's timing and locator list go into a fresh
	 * MultiPhaseSearchResult, which is printed to the log and, in action search, written to files
	 * sharing the log's path stem. The method ends by writing per-query averages of the cumulative
	 * counters.
	 */
	private static void runSingleExperiment(int vocabSize, int softMwDistThreshold, int variantOfSoftElements, String[] ignoredCategoryIds,
			String experimentFolderPath, ObjectMgmt origNormActionMgmt, SequenceMocapMgmt origSeqMgmt,
			Map<PhaseProcessingSettings.searchPhase, PhaseProcessingSettings> phasesSettings, 
			PhaseProcessingSettings.searchType sType, int numberOfCosineCandidates, int k, BagDistanceMeasure bagDistMeasure, int mergedPlSizeLimit,
			boolean useTf, boolean useIdf, boolean computeDataStatistics, int maxK)
					throws IOException, CloneNotSupportedException, NoSuchInstantiatorException, 
					FileNotFoundException, IllegalArgumentException {
		// Builds the path stem from the parameters. With vocabulary 1500, threshold 4, 20 soft
		// elements, 100 candidates and limit 100 it ends in
		// s1500-D4K20+Cosine-simWeight100+DTW-maxPLsize100-noStats-docId-simWeight3-intersectionJaccard,
		// and the log file gets .txt appended.
		String experimentInfo = "+Cosine-simWeight"+numberOfCosineCandidates+"+DTW-maxPLsize"+(mergedPlSizeLimit==Integer.MAX_VALUE?"Unlimited":mergedPlSizeLimit)+"-noStats-docId";
		String experimentFilepathWithoutDotEnd = experimentFolderPath+"s"+vocabSize+"-D"+softMwDistThreshold+"K"+variantOfSoftElements+experimentInfo+"-simWeight3-intersectionJaccard";
		// Log text is collected in the StringBuilder and written in one call after the query loop;
		// only the closing averages are written to the file directly.
		FileWriter logWriter = new FileWriter(experimentFilepathWithoutDotEnd+".txt");
		StringBuilder log = new StringBuilder();
		
		// StatisticCounter values are global by name and survive between runs of the sweep. Every
		// counter read at the end is therefore reset to zero here; without this, a later run's
		// averages would include the totals of earlier runs.
		StatisticCounter.getStatistics("cummulated number of distinct query words").set(0);
		StatisticCounter.getStatistics("cummulated size of expanded PLs").set(0);
		StatisticCounter.getStatistics("cummulated number of query word matches").set(0);
		
		StatisticCounter.getStatistics("cummulated sort time").set(0);
		StatisticCounter.getStatistics("cummulated findMatches time").set(0);
		StatisticCounter.getStatistics("cummulated finerDist computation time").set(0);
		StatisticCounter.getStatistics("cummulated sortMatches computation time").set(0);
		StatisticCounter.getStatistics("cummulated constructPL time").set(0);
		StatisticCounter.getStatistics("cummulated mergePL time").set(0);
		StatisticCounter.getStatistics("cummulated id2mw translation time").set(0);
		
		// DTW-maxDist and DTW-maxDist0 are updated once per refineCandidates call. In action
		// search that call happens in both Phase II and Phase III, so their totals cover two calls
		// per query.
		StatisticCounter.getStatistics("Cosine-findBestMatchScore").set(0);
		StatisticCounter.getStatistics("DTW-maxDist").set(0);
		StatisticCounter.getStatistics("DTW-maxDist0").set(0);
		
		log.append("========================= soft"+vocabSize+"-D"+softMwDistThreshold+"K"+variantOfSoftElements+" ========================\n");
		System.out.println("========================= soft" + vocabSize + "-D" + softMwDistThreshold + "K" + variantOfSoftElements + " ========================");
		
		String selectedQueriesFile = "C:/Users/user01/Desktop/PKU-localData/selectedQueryLocators.txt";  
		
		String gtFile = "C:/Users/user01/Desktop/PKU-localData/ground_truth-sequence_actions.txt";
		int originalFpsRate = 30;
		int reducedFpsRate = 30;
		
		List<SequenceMocapConvertor<SequenceMocap<?>>> sequenceConvertors = null;
		
		int segmentSize = 80;
		float segmentShiftRatio = 0.2f;
		
		long dataPreprocessingTime = System.currentTimeMillis();
		// The REFINE settings pair the action and sequence motion-word files for the chosen
		// vocabulary and threshold with a soft-assignment matching index and a new dictionary.
		phasesSettings.put(PhaseProcessingSettings.searchPhase.REFINE, new PhaseProcessingSettings(SequenceMotionWordsSoftAssignmentDTW.class,
				"C:/Users/user01/Desktop/PKU-localData/motion_words/actions_singlesubject-segment20_shift4_initialshift0-coord_normPOS-fps30/kmeans-"+vocabSize+"-softD"+softMwDistThreshold+"K20.data", 
				"C:/Users/user01/Desktop/PKU-localData/motion_words/sequences_singlesubject-segment20_shift4_initialshift0-coords_normPOS-fps30/kmeans-"
				+ vocabSize + "-softD"+softMwDistThreshold+"K20.data", 
				new MatchingMWIndexSoftAssignment(), new MWDictionary(), bagDistMeasure, useTf, useIdf, sType, ignoredCategoryIds));
		// the search phase shares the settings (and thus the dataset) of the refine phase
		phasesSettings.put(PhaseProcessingSettings.searchPhase.SEARCH, phasesSettings.get(PhaseProcessingSettings.searchPhase.REFINE));
		
		// This is a static setting, so it holds for every ObjectMotionWordSoftAssignment
		// comparison made after this point, including those of later runs until they set it again.
		ObjectMotionWordSoftAssignment.maxPartsToMatch = variantOfSoftElements;
		
		List<String> selectedQueryIds = new ArrayList<>();
		FileReader fr = new FileReader(selectedQueriesFile);
		BufferedReader br = new BufferedReader(fr);
		// Reads one locator per line until the reader reports no buffered input; a blank line is
		// kept as an empty locator.
		while (br.ready()) {
			selectedQueryIds.add(br.readLine());
		}
		br.close();
		
		log.append("Data preprocessing took " + (System.currentTimeMillis() - dataPreprocessingTime) + " ms\n");
		
		if (computeDataStatistics) {
			log.append(phasesSettings.get(PhaseProcessingSettings.searchPhase.SEARCH).getDatasetMgmt().printDatasetStatistics());
			log.append(phasesSettings.get(PhaseProcessingSettings.searchPhase.SEARCH).getDictionary().printStatistics("after document loading"));
		}
		else {
			log.append("----------------- SKIPPING DATASET STATISTICS ----------------" + "\n\n\n\n\n\n\n");
			log.append("----------------- SKIPPING DICTIONARY STATISTICS ----------------" + "\n\n\n");
		}
		
		new StreamGenericAbstractObjectIterator(SequenceMotionWordsDTW.class, "y:/datasets/mocap/PKU-MMD/skeleton3D/actions/single-subject/motion_words/"
				+ "actions_singlesubject-segment20_shift4_initialshift0-coord_normPOS-fps30/kmeans-"
				+ vocabSize+".data").close();
		// Queries come from the soft-assignment motion-word file of the same vocabulary and
		// threshold, read as SequenceMotionWordsSoftAssignmentDTW objects.
		StreamGenericAbstractObjectIterator queryFileIteratorSMW = new StreamGenericAbstractObjectIterator(SequenceMotionWordsSoftAssignmentDTW.class, 
				"y:/datasets/mocap/PKU-MMD/skeleton3D/actions/single-subject/motion_words/"
				+ "actions_singlesubject-segment20_shift4_initialshift0-coord_normPOS-fps30/kmeans-"
				+ vocabSize+"-softD"+softMwDistThreshold+"K20.data");
		// The search-phase manager uses the shared dictionary and matching index, and it receives
		// the idf map only when useIdf is set.
		QueryMgmtToRemove queryMgmtSearch = new QueryMgmtToRemove(phasesSettings.get(PhaseProcessingSettings.searchPhase.SEARCH).getDictionary(), 
				phasesSettings.get(PhaseProcessingSettings.searchPhase.SEARCH).getMatchingMWindex(), 
				bagDistMeasure, useTf, useIdf, useIdf?phasesSettings.get(PhaseProcessingSettings.searchPhase.SEARCH).getDatasetMgmt().getIdfMap():null);
		queryMgmtSearch.loadData(queryFileIteratorSMW, false, true, computeDataStatistics);
		// Rewinds the iterator so the refine-phase manager reads the same query objects from the
		// start of the file; otherwise the second loadData would see an exhausted stream.
		queryFileIteratorSMW.reset();
		
		QueryMgmtToRemove queryMgmtRefine = new QueryMgmtToRemove(phasesSettings.get(PhaseProcessingSettings.searchPhase.REFINE).getDictionary(), 
				phasesSettings.get(PhaseProcessingSettings.searchPhase.REFINE).getMatchingMWindex(), 
				bagDistMeasure, useTf, useIdf, useIdf?phasesSettings.get(PhaseProcessingSettings.searchPhase.REFINE).getDatasetMgmt().getIdfMap():null);
		queryMgmtRefine.loadData(queryFileIteratorSMW, true, false, computeDataStatistics);
		queryFileIteratorSMW.close();
		
		if (computeDataStatistics) {
			log.append(queryMgmtSearch.printQuerysetStatistics());
			log.append(phasesSettings.get(PhaseProcessingSettings.searchPhase.SEARCH).getDictionary().printStatistics("after loading queries"));
		}
		else {
			log.append("----------------- SKIPPING QUERY SET STATISTICS ----------------" + "\n\n\n\n\n\n");
			log.append("----------------- SKIPPING DICTIONARY STATISTICS ----------------" + "\n\n\n");
		}
		
		GTMgmt gtMgmt = new GTMgmt();
		gtMgmt.loadData(gtFile);
		Map<String, Map<String, BitSet>> sequencesGT = null;
		
		int queryCounter = 0;
		MultiPhaseSearchResult actionSearchResults = new MultiPhaseSearchResult();
		List<KNNQueryOperation> finalStageOps = new ArrayList<>();
		
		for (String locator:selectedQueryIds) {
			queryCounter++;
			System.out.println("Processing " + locator + " (" + queryCounter + "/129)");
			
			// The bag query is the search manager's motion-word form of the query. With the cosine
			// measure it is cast to SequenceMotionWordsCosine, which throws ClassCastException if
			// the manager built another type. Idf weights are attached only when useIdf is set.
			SequenceMotionWords<ObjectMotionWord> bagQuery = queryMgmtSearch.getSingleBagQuery(locator);
			if (bagDistMeasure == BagDistanceMeasure.COSINE) {
				SequenceMotionWordsCosine cosBagQuery = (SequenceMotionWordsCosine)bagQuery;
				if (useIdf)
					cosBagQuery.setWordWeightsMap(phasesSettings.get(PhaseProcessingSettings.searchPhase.SEARCH).getDatasetMgmt().getIdfMap());
				bagQuery = cosBagQuery;
				
			}
			
			SinglePhaseSearchResult currentPhaseResult = null;
			
			ArrayList<String> currentPhaseResults = null;
			
			long startTimeQuery = System.currentTimeMillis();
			// Phase labels embed the parameters, such as top 100 candidates, so
			// actionSearchResults groups timings and locators per label.
			currentPhaseResult = actionSearchResults.getPhaseResult("Phase I: MWs + Cosine <1, top "+numberOfCosineCandidates+" candidates", true);
			
			long startTime = System.currentTimeMillis();
			ObjectMotionWordSoftAssignment.useNonBinaryDistance = true;
			ObjectMotionWordSoftAssignment.distanceReductionFactor = 1.0f;
			
			// Asks the shared dataset for the ids of the numberOfCosineCandidates best documents
			// by cosine score. Merged posting lists are capped at mergedPlSizeLimit, no cosine
			// normalization is applied, and scores come from maximal motion-word similarity.
			currentPhaseResults = new ArrayList<String>(phasesSettings.get(PhaseProcessingSettings.searchPhase.SEARCH).getDatasetMgmt().getTopKDocumentIdsByCosine(bagQuery, 
						numberOfCosineCandidates, useTf, useIdf, 
						mergedPlSizeLimit, MWDocumentIndex.CosineNormalizationType.NONE, 
						MWDocumentIndex.ScoresForPlMerging.MW_SIMILARITY_MAX, 1.0f, 0.0f, log));
			
			// Each phase result records the query locator, the requested k, the locator list and
			// the elapsed milliseconds.
			currentPhaseResult.addResult(locator, k, currentPhaseResults, System.currentTimeMillis() - startTime);
			
			log.append("Query locator: "+locator+", number of candidates "+currentPhaseResults.size()
						+", processing time "+(System.currentTimeMillis() - startTime)+"\n");

			Collection<SequenceMotionWords<ObjectMotionWord>> candidateDtwSequences = null;
			int kForSearching = k;
			if (currentPhaseResult == null) {
				kForSearching++;
				candidateDtwSequences = phasesSettings.get(PhaseProcessingSettings.searchPhase.REFINE).getDatasetMgmt().getDtwDocuments();
			}	
			else {
				candidateDtwSequences = phasesSettings.get(PhaseProcessingSettings.searchPhase.REFINE).getDatasetMgmt().getSelectedDtwDocuments(currentPhaseResults);
			}
			
			// Phase II re-ranks the cosine candidates with DTW over soft motion words.
			currentPhaseResult = actionSearchResults.getPhaseResult("Phase II: MWs + DTW, k="+kForSearching, true);
			startTime = System.currentTimeMillis();
			if (sType == PhaseProcessingSettings.searchType.ACTION_SEARCH) {
				ObjectMotionWordSoftAssignment.useNonBinaryDistance = false;
				// ORIGINAL_OBJECTS keeps the candidate objects themselves in the answer, so
				// refineCandidates can read their locators.
				RankingQueryOperation postprocessingOp = new KNNQueryOperation(queryMgmtRefine.getSingleDtwQuery(locator),
						kForSearching, false, AnswerType.ORIGINAL_OBJECTS, new RankedSortedCollectionDistHashcode());
				// Both iterators walk the same candidate collection, but the second is read only
				// when ties are collected, and includeAllTies is false here. The bound
				// Integer.MAX_VALUE becomes a float, so any answer with a smaller distance passes.
				currentPhaseResults = refineCandidates(locator, queryMgmtRefine.getSingleDtwQuery(locator), 
						new IteratorToAbstractObjectIterator(candidateDtwSequences.iterator()), 
						new IteratorToAbstractObjectIterator(candidateDtwSequences.iterator()), 
						postprocessingOp, 
						Integer.MAX_VALUE, false, phasesSettings.get(PhaseProcessingSettings.searchPhase.REFINE).getDatasetMgmt());
			}
			if (sType == PhaseProcessingSettings.searchType.SUBSEQUENCE_SEARCH) {
				
			}
			currentPhaseResult.addResult(locator, k, currentPhaseResults, System.currentTimeMillis() - startTime);
			

			ArrayList<SequenceMocapPoseCoordsL2DTW> candidateMocapSequences = null;
			// Selects the Phase III input: with no earlier result every mocap object is taken,
			// otherwise the Phase II locators are resolved. Java picks the ObjectMgmt overload for
			// action search and the SequenceMocapMgmt overload for subsequence search from the
			// manager's declared type.
			kForSearching = k;
			if (currentPhaseResult == null) {
				kForSearching++;
				if (sType == PhaseProcessingSettings.searchType.ACTION_SEARCH)
					candidateMocapSequences = getAllMocapSequences(origNormActionMgmt);
				if (sType == PhaseProcessingSettings.searchType.SUBSEQUENCE_SEARCH)
					candidateMocapSequences = getAllMocapSequences(origSeqMgmt);
			}	
			else {
				if (sType == PhaseProcessingSettings.searchType.ACTION_SEARCH)
					candidateMocapSequences = getCandidateMocapSequences(currentPhaseResults, origNormActionMgmt);
				if (sType == PhaseProcessingSettings.searchType.SUBSEQUENCE_SEARCH)
					candidateMocapSequences = getCandidateMocapSequences(currentPhaseResults, origSeqMgmt);
			}
			currentPhaseResult = actionSearchResults.getPhaseResult("Phase III: Mocap + DTW, k="+kForSearching, true);
			startTime = System.currentTimeMillis();
			if (sType == PhaseProcessingSettings.searchType.ACTION_SEARCH) {
				
				// The query is the normalized mocap action with the same locator, so distances in
				// this phase are DTW over the pose coordinates of SequenceMocapPoseCoordsL2DTW
				// objects.
				RankingQueryOperation postprocessingOp = new KNNQueryOperation(origNormActionMgmt.getObjectByLocator(locator),
						kForSearching, false, AnswerType.ORIGINAL_OBJECTS, new RankedSortedCollectionDistHashcode());
				currentPhaseResults = refineCandidates(locator, origNormActionMgmt.getObjectByLocator(locator), 
						new IteratorToAbstractObjectIterator(candidateMocapSequences.iterator()), 
						new IteratorToAbstractObjectIterator(candidateMocapSequences.iterator()), 
						postprocessingOp, 
						Integer.MAX_VALUE, false, phasesSettings.get(PhaseProcessingSettings.searchPhase.REFINE).getDatasetMgmt());
			}
			if (sType == PhaseProcessingSettings.searchType.SUBSEQUENCE_SEARCH) {
				// Subsequence search passes the window size 80 and shift ratio 0.2 to
				// SubseqSearchSequentialDTW, together with the ground truth. Each returned
				// operation is kept for AnnotationMetrics after the loop, and its answer locators
				// become this phase's result.
				KNNQueryOperation op = SubseqSearchSequentialDTW.findSubsequecesByMoCap(origNormActionMgmt.getObjectByLocator(locator), k,
				candidateMocapSequences, segmentSize, segmentShiftRatio, origSeqMgmt, gtMgmt, sequenceConvertors, originalFpsRate, reducedFpsRate);
				finalStageOps.add(op);
				currentPhaseResults = extractResultIdsFromOp(op, false);
			}
			
			currentPhaseResult.addResult(locator, k, currentPhaseResults, System.currentTimeMillis() - startTime);
			log.append("Query locator: "+locator+", required result size "+k
					   +", processing time "+(System.currentTimeMillis() - startTime)+"\n");
			
			System.out.println("  finished, processing time " + (System.currentTimeMillis() - startTimeQuery));
		}
		
		// Action search prints the per-phase statistics and writes result files under the path
		// stem; subsequence search prints them and passes the stored operations to
		// AnnotationMetrics.
		if (sType == PhaseProcessingSettings.searchType.ACTION_SEARCH) {
			log.append(actionSearchResults.printSearchStatistics()+"\n");
			actionSearchResults.writeResultsToFile(experimentFilepathWithoutDotEnd);
		}
		if (sType == PhaseProcessingSettings.searchType.SUBSEQUENCE_SEARCH) {
			log.append(actionSearchResults.printSearchStatistics()+"\n");
			AnnotationMetrics.printStatistics(sequencesGT, finalStageOps, maxK);
		}

		logWriter.write(log.toString());
		
		// These averages divide by 129, the fixed query count also shown in the progress line,
		// rather than by selectedQueryIds.size(). Float.valueOf makes each division floating
		// point, so a zero count of distinct query words yields NaN or Infinity rather than an
		// exception.
		float averageNumberOfDistinctQWs = Float.valueOf(StatisticCounter.getStatistics("cummulated number of distinct query words").get()) 
				/ 129f;
		// Posting-list size and match counts are averaged per distinct query word, not per query.
		float averageExpandedPlSize = Float.valueOf(StatisticCounter.getStatistics("cummulated size of expanded PLs").get()) 
				/ StatisticCounter.getStatistics("cummulated number of distinct query words").get();
		float averageNumberOfQWMatches = Float.valueOf(StatisticCounter.getStatistics("cummulated number of query word matches").get()) 
				/ StatisticCounter.getStatistics("cummulated number of distinct query words").get();
		float averageTimeSpentOnFinerDistances = Float.valueOf(StatisticCounter.getStatistics("cummulated finerDist computation time").get())
				/ 129f;
		float averageFindMatchesTime = Float.valueOf(StatisticCounter.getStatistics("cummulated findMatches time").get())
				/ 129f; 
		float averageSortMatchesTime = Float.valueOf(StatisticCounter.getStatistics("cummulated sortMatches computation time").get())
				/ 129f;
		float averageId2mwTranslationTime = Float.valueOf(StatisticCounter.getStatistics("cummulated id2mw translation time").get())
				/ 129f;
		float averageConstructPLTime = Float.valueOf(StatisticCounter.getStatistics("cummulated constructPL time").get())
				/ 129f;
		float averageMergePLTime = Float.valueOf(StatisticCounter.getStatistics("cummulated mergePL time").get())
				/ 129f;
		float averageSeqCosineTime = Float.valueOf(StatisticCounter.getStatistics("Cosine-findBestMatchScore").get())
				/ 129f;
		
		logWriter.write("Average number of distinct query words:\t" + averageNumberOfDistinctQWs+"\n");
		logWriter.write("Average number of query word matches:\t" + averageNumberOfQWMatches+"\n");
		logWriter.write("Average size of expanded PL:\t"+averageExpandedPlSize+"\n");
		logWriter.write("Average findMatches time:\t"+averageFindMatchesTime+"\n");
		logWriter.write("Average sim computation time:\t"+averageTimeSpentOnFinerDistances+"\n");
		logWriter.write("Average id2mw translation time:\t"+averageId2mwTranslationTime+"\n");
		logWriter.write("Average sortMatches time:\t"+averageSortMatchesTime+"\n");
		logWriter.write("Average construct PL+ time:\t"+averageConstructPLTime+"\n");
		logWriter.write("Average merge PL+ time:\t"+averageMergePLTime+"\n");
		logWriter.write("Average time for computing bestMatchScore in sequential Cosine:\t"+averageSeqCosineTime+"\n");
		// This division is on long counter values, so it truncates: a cumulative 1000 over 129
		// gives 7.
		logWriter.write("Average maxDist in DTW result:\t"+(StatisticCounter.getStatistics("DTW-maxDist").get()/129)+"\n");
		logWriter.write("Count of queries with DTWmaxDist=0:\t"+StatisticCounter.getStatistics("DTW-maxDist0").get()+"\n");
		
		logWriter.close();
	}
	
	/**
	 * Evaluates queryOp over dataIterator and returns the answer locators, skipping the query's
	 * own locator and any answer whose distance is not below upperBoundDist. With includeAllTies,
	 * the kNN answer is replaced by a range query over dataIterator2 whose radius is the kNN
	 * answer distance, so objects tied with the furthest answer are returned too; dataIterator2
	 * must then be a fresh pass over the same data. The largest kept distance, truncated to long,
	 * is added to DTW-maxDist, and DTW-maxDist0 counts calls whose kept distances are all zero or
	 * that keep nothing.
	 */
	public static ArrayList<String> refineCandidates(
			String queryLocator, LocalAbstractObject queryMWobject,
			AbstractObjectIterator dataIterator, AbstractObjectIterator dataIterator2, RankingQueryOperation queryOp, 
			float upperBoundDist, boolean includeAllTies, MwDatasetMgmtOld datasetMgmt) {
		queryOp.evaluate(dataIterator);
		
		Iterator<RankedAbstractObject> answerIt = queryOp.getAnswer();
		
		if (includeAllTies) {
			RangeQueryOperation rangeOp = new RangeQueryOperation(queryMWobject, queryOp.getAnswerDistance(), AnswerType.ORIGINAL_OBJECTS);
			rangeOp.evaluate(dataIterator2);
			answerIt = rangeOp.getAnswer();
		}
		
		ArrayList<String> candidates = new ArrayList<>();
		RankedAbstractObject o;

		float maxResultDistance = 0;
		// Filtering happens after ranking, so dropping the query's own locator leaves k-1 answers
		// unless the operation asked for one extra.
		while (answerIt.hasNext()) {
			o = answerIt.next();
			if ((o.getDistance() < upperBoundDist) && 
				(!(o.getObject().getLocatorURI().equals(queryLocator)))
				) {
				candidates.add(o.getObject().getLocatorURI());
				maxResultDistance = Float.max(maxResultDistance, o.getDistance());
			}
		
		}

		// The cast truncates, so a distance of 3.9 adds 3. Because maxResultDistance starts at 0,
		// an empty answer also counts toward DTW-maxDist0.
		StatisticCounter.getStatistics("DTW-maxDist").add((long)maxResultDistance);
		if (maxResultDistance == 0)
			StatisticCounter.getStatistics("DTW-maxDist0").add();

		return candidates;
	}
	
	/**
	 * Applies the same filtering and statistics as refineCandidates, but computes each distance
	 * directly and keeps at most k answers in a bounded collection. A candidate is added only if
	 * it is closer than the collection's current threshold distance and is not the query itself.
	 * The returned locators follow the collection's iteration order.
	 */
	public static ArrayList<String> refineCandidatesManual(SequenceMotionWords<ObjectMotionWord> queryMWobject, 
			int k, Collection<SequenceMotionWords<ObjectMotionWord>> candidateSequences, MwDatasetMgmtOld datasetMgmt) {
		
		RankedSortedCollectionDistHashcode queryResult = new RankedSortedCollectionDistHashcode();
		queryResult.setMaximalCapacity(k);
	
		for (SequenceMotionWords candidateObject:candidateSequences) {
			float distance = queryMWobject.getDistance(candidateObject);
			if (distance < queryResult.getThresholdDistance() && !candidateObject.getLocatorURI().equals(queryMWobject.getLocatorURI()))
				queryResult.add(new RankedAbstractObject(candidateObject, distance));
		}
		
		ArrayList<String> candidates = new ArrayList<>();
		float maxResultDistance = 0;
		Iterator<RankedAbstractObject> queryResultIt = queryResult.iterator();
		while (queryResultIt.hasNext()) {
			RankedAbstractObject o = queryResultIt.next();
			candidates.add(o.getObject().getLocatorURI());
			maxResultDistance = Float.max(maxResultDistance, o.getDistance());
		}
		
		StatisticCounter.getStatistics("DTW-maxDist").add((long)maxResultDistance);
		if (maxResultDistance == 0)
			StatisticCounter.getStatistics("DTW-maxDist0").add();
		return candidates;
	}
	
	/**
	 * Resolves locators that name a parent sequence, an offset and a length into mocap objects
	 * keyed parentId_0_offset_length.
	 */
	private static ArrayList<SequenceMocapPoseCoordsL2DTW> getCandidateMocapSequences(ArrayList<String> locators, SequenceMocapMgmt origDocMgmt) {
		
		ArrayList<SequenceMocapPoseCoordsL2DTW> rtv = new ArrayList<>();
		String wholeSequenceId;
		SequenceMocapPoseCoordsL2DTW wholeSequence;
		SequenceMocapPoseCoordsL2DTW subSequence;
		int offset, length;
		
		for (String locator:locators) {
			wholeSequenceId = ObjectMgmt.parseObjectParentSequenceId(locator);
			wholeSequence = (SequenceMocapPoseCoordsL2DTW)origDocMgmt.getSequence(wholeSequenceId);
			offset = ObjectMgmt.parseObjectOffset(locator);
			length = ObjectMgmt.parseObjectLength(locator);
			
			// zero offset and length denote the whole sequence
			if (offset == 0 && length == 0) {
				// A zero offset and length keep the object returned by getSequence and only set
				// its key to parentId_0_0_0.
				wholeSequence.setObjectKey(new AbstractObjectKey(wholeSequenceId+"_"+0+"_"+0+"_"+0));
				rtv.add(wholeSequence);
			}
			else {				
				// The end index is clamped to the parent's object count: offset 100 and length 80
				// on a 150-frame sequence give the range 100 to 150, while the key still records
				// length 80.
				subSequence = new SequenceMocapPoseCoordsL2DTW(wholeSequence.getSubsequenceData(
						offset, 
						Math.min(offset + length, wholeSequence.getObjectCount())
					));
					subSequence.setObjectKey(
					new AbstractObjectKey(wholeSequenceId+"_"+0+"_"+offset+"_"+length));
				rtv.add(subSequence);
			}
		}
		return rtv;
	}

	/**
	 * Keys every sequence of the manager as originalLocator_0_0_0 to match the whole-sequence keys
	 * above. Each sequence must be a SequenceMocapPoseCoordsL2DTW, or the cast throws.
	 */
	private static ArrayList<SequenceMocapPoseCoordsL2DTW> getAllMocapSequences(SequenceMocapMgmt origDocMgmt) {
		
		ArrayList<SequenceMocapPoseCoordsL2DTW> rtv = new ArrayList<>();
		SequenceMocapPoseCoordsL2DTW wholeSequence;
		
		for (SequenceMocap seq:origDocMgmt.getSequences()) {
			wholeSequence = (SequenceMocapPoseCoordsL2DTW)seq;
			wholeSequence.setObjectKey(new AbstractObjectKey(seq.getOriginalSequenceLocator()+"_"+0+"_"+0+"_"+0));
			rtv.add(wholeSequence);
		}
		return rtv;
	}
	
	/**
	 * Action-search variant: each locator maps directly to a stored object, and the cast throws
	 * ClassCastException for any other type.
	 */
	private static ArrayList<SequenceMocapPoseCoordsL2DTW> getCandidateMocapSequences(ArrayList<String> locators, ObjectMgmt origDocMgmt) {
		
		ArrayList<SequenceMocapPoseCoordsL2DTW> rtv = new ArrayList<>();
		
		for (String locator:locators)
			rtv.add((SequenceMocapPoseCoordsL2DTW)origDocMgmt.getObjectByLocator(locator));
		
		return rtv;
	}

	/**
	 * Returns every stored object cast to SequenceMocapPoseCoordsL2DTW, in the manager's iteration
	 * order.
	 */
	private static ArrayList<SequenceMocapPoseCoordsL2DTW> getAllMocapSequences(ObjectMgmt origDocMgmt) {
		
		ArrayList<SequenceMocapPoseCoordsL2DTW> rtv = new ArrayList<>();
		for (LocalAbstractObject lao:origDocMgmt.getObjects())
			rtv.add((SequenceMocapPoseCoordsL2DTW)lao);
		
		return rtv;
	}
	
	/**
	 * Collects the answer locators in answer order. With includeAllTies it also appends the
	 * locators of other objects at the maximal distance, which requires the answer collection to
	 * be an OverlappingAnnotationRemovalCollection; otherwise the cast throws.
	 */
	private static ArrayList<String> extractResultIdsFromOp(KNNQueryOperation op, boolean includeAllTies) throws CloneNotSupportedException {
		ArrayList<String> result = new ArrayList<>();
		
		Iterator<RankedAbstractObject> answerIt = op.getAnswer();
		while (answerIt.hasNext()) {
			result.add(answerIt.next().getObject().getLocatorURI());
		}
		
		if (includeAllTies) {
			OverlappingAnnotationRemovalCollection opAnswerCollection = (OverlappingAnnotationRemovalCollection)op.getAnswerCollectionClone();
			Iterator<String> tiesIt = opAnswerCollection.getLocatorsOfOtherMaxDistObjects().iterator();
			while (tiesIt.hasNext()) {
				result.add(tiesIt.next());
			}
		}
		
		return result;
	}
	
	/**
	 * Reads one id per line into a set, so repeated ids collapse into one and their order is not
	 * kept.
	 */
	private static Set<String> loadObjectIds(String idsFilename) throws FileNotFoundException, IOException {
		HashSet<String> result = new HashSet<>();
		BufferedReader br = new BufferedReader(new FileReader(idsFilename));
		while (br.ready())
			result.add(br.readLine());
		br.close();
		return result;
	}

}
