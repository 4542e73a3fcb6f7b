package mcdr.test;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import mcdr.objects.impl.ObjectMotionWord;
import mcdr.objects.impl.ObjectMotionWordNMatches;
import mcdr.objects.utils.RankedSortedCollectionDistHashcode;
import mcdr.retrieval.MWDictionary;
import mcdr.retrieval.MatchingMWIndexHard;
import mcdr.retrieval.MatchingMWIndexNMatches;
import mcdr.retrieval.MultiPhaseSearchResult;
import mcdr.retrieval.SinglePhaseSearchResult;
import mcdr.sequence.SequenceMotionWords;
import mcdr.sequence.impl.SequenceMotionWordsCosine;
import mcdr.sequence.impl.SequenceMotionWordsDTW;
import mcdr.sequence.impl.SequenceMotionWordsNMatchesDTW;
import mcdr.test.utils.BagDistanceMeasure;
import mcdr.test.utils.GTMgmt;
import mcdr.test.utils.MWDocumentIndex.CosineNormalizationType;
import mcdr.test.utils.MWDocumentIndex.ScoresForPlMerging;
import mcdr.test.utils.PhaseProcessingSettings;
import mcdr.test.utils.PhaseProcessingSettings.searchPhase;
import mcdr.test.utils.PhaseProcessingSettings.searchType;
import mcdr.test.utils.QueryMgmtToRemove;

import messif.objects.util.IteratorToAbstractObjectIterator;
import messif.objects.util.StreamGenericAbstractObjectIterator;
import messif.operations.AnswerType;
import messif.operations.RankingQueryOperation;
import messif.operations.query.KNNQueryOperation;
import messif.statistics.StatisticCounter;

/**
 * Holds only fixed input and output paths and a static experiment driver with two string helpers.
 */
public class EpisodeRetrieval {
    
    private static final String ORIGINAL_DATA_FILEPATH = "y:/datasets/mocap/hdm05/class130-sequences-coords.data";
    
    //pure examples 
    private static final String SIMPLE_HMW_DATA_FILEPATH = "y:/datasets/mocap/hdm05/motion_words/quantized/sequences/hdm05-sequences_annotations_specific-segment80_shift16-coords_normPOS-fps12-quantized-kmedoids350.data";
    private static final String SIMPLE_MOMW_DATA_FILEPATH = "y:/datasets/mocap/hdm05/motion_words/quantized/sequences/hdm05-sequences_annotations_specific-segment80_shift16-coords_normPOS-fps12-quantized-overlays5-kmedoids350.data";
    private static final String SIMPLE_SOFT_DATA_FILEPATH = "y:/datasets/mocap/hdm05/motion_words/quantized-class130-sequences-coords_normPOS-fps12-segment80-shift16/kmedoids-350-softassign-D20K6.data";
    private static final String SIMPLE_GT_FILEPATH = "y:/datasets/mocap/hdm05/meta/ground_truth-sequence_scenarios.txt";
    
    // mixed order data
    private static final String MIXED_HMW_DATA_FILEPATH = "y:/datasets/mocap/hdm05/motion_words/quantized/sequences/modifiedSequences/hdm05-sequences_annotations_specific-segment80_shift16-coords_normPOS-fps12-quantized-kmedoids350-halfCategorySwitched.data";
    private static final String MIXED_MOMW_DATA_FILEPATH = "y:/datasets/mocap/hdm05/motion_words/quantized/sequences/modifiedSequences/hdm05-sequences_annotations_specific-segment80_shift16-coords_normPOS-fps12-quantized-overlays5-kmedoids350-halfCategorySwitched.data";
    private static final String MIXED_OF_GT_FILEPATH = "y:/datasets/mocap/hdm05/motion_words/quantized/sequences/modifiedSequences/ground_truth-sequence_scenarios-halfCategorySwitched-ignoreOrdering.txt";
    private static final String MIXED_OS_GT_FILEPATH = "y:/datasets/mocap/hdm05/motion_words/quantized/sequences/modifiedSequences/ground_truth-sequence_scenarios-halfCategorySwitched-respectOrdering.txt";

    // boosted parts data
    private static final String BOOSTED_HMW_DATA_FILEPATH = "y:/datasets/mocap/hdm05/motion_words/quantized/sequences/modifiedSequences/hdm05-sequences_annotations_specific-segment80_shift16-coords_normPOS-fps12-quantized-kmedoids350-boost5times.data";
    private static final String BOOSTED_MOMW_DATA_FILEPATH = "y:/datasets/mocap/hdm05/motion_words/quantized/sequences/modifiedSequences/hdm05-sequences_annotations_specific-segment80_shift16-coords_normPOS-fps12-quantized-overlays5-kmedoids350-boost5times.data";
    private static final String BOOSTED_OF_GT_FILEPATH = "y:/datasets/mocap/hdm05/motion_words/quantized/sequences/modifiedSequences/ground_truth-sequence_scenarios-boost5times-ignoreOrdering.txt";
    private static final String BOOSTED_OS_GT_FILEPATH = "y:/datasets/mocap/hdm05/motion_words/quantized/sequences/modifiedSequences/ground_truth-sequence_scenarios-boost5times-respectOrdering.txt";
    
    
    /**
     * Output file names are appended directly to this directory, so it must end with a path
     * separator.
     */
    private static final String OUTPUT_DIRECTORY = "C:\\Users\\researcher\\Desktop\\Research\\MotionResearch\\experiments\\episodes\\hdm\\";
    
    /**
     * Any failure while loading, searching or writing propagates out of main and stops all
     * remaining experiments.
     */
    public static void main(String [] args) throws Exception{
      // When true, dataset, dictionary and query-set statistics are appended to the log, the flag
      // is passed on to query loading, and output names get a statistics suffix.
      boolean computeDataStatistics = true;
      float filteringFactor = 3;
      BagDistanceMeasure bagDist = BagDistanceMeasure.COSINE;
      boolean useTf = false;
      boolean useIdf = true;
      boolean usePlScores = true;
      
      // Each array lists the values to sweep, and every combination across the five nested loops
      // is a separate experiment with its own log and result files; single-element arrays give
      // exactly one run.
      float [] queryReductionRatios = new float [] {1};
      float [] queryIdfMins = new float [] {0};
      float [] rerankQueryReductionRatios = new float [] {1};
      int [] rerankQueryReductionRatiosDTW = new int [] {1};
      float [] rerankQueryIdfMins = new float [] {0};
      
      for (float queryReductionRatio : queryReductionRatios){
      for (float queryIdfMin : queryIdfMins){
      for (float rerankQueryReductionRatio : rerankQueryReductionRatios){
      for (float rerankQueryIdfMin : rerankQueryIdfMins){
      for (int rerankQueryReductionRatioDTW : rerankQueryReductionRatiosDTW){
        
        // The base name includes queryReductionRatio, rerankQueryReductionRatioDTW,
        // filteringFactor and the IDF and statistics flags, but not queryIdfMin,
        // rerankQueryReductionRatio or rerankQueryIdfMin, so runs that differ only in those get
        // the same name.
        String experimentFilepathWithoutDotEnd = OUTPUT_DIRECTORY + 
                "hMW350IndexedCosineJaccardNorm-QueryReduction" + queryReductionRatio + "-PLexpansion-moMW5x350-1in5-Cosine-QueryReduction" + rerankQueryReductionRatioDTW + "-bothSides_fFactor" + filteringFactor + "_" + (useIdf?"":"no") + "IDF"  + (computeDataStatistics?"_withStatistics":"");
      // The file is created here but written only once, after all queries, from the in-memory log.
      FileWriter logWriter = new FileWriter(experimentFilepathWithoutDotEnd + ".txt");
      StringBuilder log = new StringBuilder();
      
      Map<searchPhase, PhaseProcessingSettings> phasesSettings = new HashMap<>();
      // The SEARCH phase uses plain sequences with a hard-assignment matching index, its own
      // dictionary, and the shared bag-distance and TF/IDF flags.
      phasesSettings.put(searchPhase.SEARCH, new PhaseProcessingSettings(SequenceMotionWordsDTW.class, SIMPLE_HMW_DATA_FILEPATH, null, new MatchingMWIndexHard(), new MWDictionary(), bagDist, useTf, useIdf, searchType.ACTION_SEARCH, null));
      // These static fields are shared by every ObjectMotionWordNMatches; they are set before the
      // REFINE settings are built, and maxPartsToMatch is handed to the refine matching index when
      // it is constructed.
      ObjectMotionWordNMatches.nMatches = 1;
      ObjectMotionWordNMatches.maxPartsToMatch = 5;
      phasesSettings.put(searchPhase.REFINE, new PhaseProcessingSettings(SequenceMotionWordsNMatchesDTW.class, SIMPLE_MOMW_DATA_FILEPATH, null, new MatchingMWIndexNMatches(ObjectMotionWordNMatches.maxPartsToMatch), new MWDictionary(), bagDist, useTf, useIdf, searchType.ACTION_SEARCH, null));
      
      // Statistics are taken from the SEARCH phase only.
      if (computeDataStatistics){
        log.append(phasesSettings.get(searchPhase.SEARCH).getDatasetMgmt().printDatasetStatistics());
        log.append(phasesSettings.get(searchPhase.SEARCH).getDictionary().printStatistics("after document loading"));
      }
      
      // The ground truth must cover every query and result locator, because getObjectCategory
      // looks each one up.
      GTMgmt gtMgmt = new GTMgmt();
      gtMgmt.loadData(SIMPLE_GT_FILEPATH);
      
      // Queries are read from the same files as the two datasets, so every query is also a
      // document in the collection; this is why result sizes use categorySize-1.
      StreamGenericAbstractObjectIterator queryFileIteratorHMW = new StreamGenericAbstractObjectIterator<>(SequenceMotionWordsDTW.class, SIMPLE_HMW_DATA_FILEPATH);
      StreamGenericAbstractObjectIterator queryFileIteratorMOMW = new StreamGenericAbstractObjectIterator<>(SequenceMotionWordsNMatchesDTW.class, SIMPLE_MOMW_DATA_FILEPATH);

      // Each query manager gets its phase's dictionary, matching index and IDF map, so query words
      // are weighted the same way as the indexed documents.
      QueryMgmtToRemove queryMgmtSearch = new QueryMgmtToRemove(phasesSettings.get(searchPhase.SEARCH).getDictionary(), 
              phasesSettings.get(searchPhase.SEARCH).getMatchingMWindex(), 
              bagDist, useTf, useIdf, phasesSettings.get(searchPhase.SEARCH).getDatasetMgmt().getIdfMap());
      queryMgmtSearch.loadData(queryFileIteratorHMW, false, true, computeDataStatistics);
      queryFileIteratorHMW.close();
      
      QueryMgmtToRemove queryMgmtRefine = new QueryMgmtToRemove(phasesSettings.get(searchPhase.REFINE).getDictionary(), 
              phasesSettings.get(searchPhase.REFINE).getMatchingMWindex(), 
              bagDist, useTf, useIdf, phasesSettings.get(searchPhase.REFINE).getDatasetMgmt().getIdfMap());
      queryMgmtRefine.loadData(queryFileIteratorMOMW, true, true, computeDataStatistics);
      queryFileIteratorMOMW.close();
      
      if (computeDataStatistics){
        log.append(queryMgmtSearch.printQuerysetStatistics());
        log.append(phasesSettings.get(searchPhase.SEARCH).getDictionary().printStatistics("after loading queries"));
      }
      
      // These counters accumulate across calls and are read back after the loop, so they are
      // zeroed before the first query; the phase II reduced-word counter is incremented below.
      StatisticCounter.getStatistics("cummulated reduceQueryWords computation time").set(0);
      StatisticCounter.getStatistics("cummulated number of reduced distinct query words").set(0);
      StatisticCounter.getStatistics("cummulated number of reduced distinct query words - rerank").set(0);
      StatisticCounter.getStatistics("Cosine-findBestMatchScore").set(0);
      
      int queryCounter = 0;
     
      MultiPhaseSearchResult actionSearchResults = new MultiPhaseSearchResult();
      for (SequenceMotionWords<ObjectMotionWord> bagQuery : queryMgmtSearch.getBagQueries()){
          // compute ground truth for this query
          queryCounter++;
          String queryLocatorLong = bagQuery.getLocatorURI();
          // The short locator is the text before the first underscore, so the long locator must
          // contain one or substring throws; the long form is kept for looking up the matching
          // REFINE query.
          String queryLocator = queryLocatorLong.substring(0, queryLocatorLong.indexOf("_"));
          String queryCategory = getObjectCategory(queryLocator, gtMgmt);
          int queryCategorySize = gtMgmt.getCategorySize(queryCategory);
          // A category of size one holds only the query itself and leaves no relevant result, so
          // that query is skipped; 241 in the progress message is a fixed total.
          if (queryCategorySize <= 1){
            System.out.println("Skipping " + queryLocator + " (" + queryCounter + "/241)");
            continue;
          }
          System.out.println("Processing " + queryLocator + " (" + queryCounter + "/241)");
          int firstPhaseResultSize = Math.round((queryCategorySize-1) * filteringFactor);

          // search for candidates in inverted file
          SinglePhaseSearchResult currentPhaseResult = null;
          ArrayList<String> currentPhaseResults = null;
          // This start time covers both phases of the query and is printed at the end of the
          // query.
          long startTimeQuery = System.currentTimeMillis();
          
            // Every query asks for the phase by the same label, so the results of all queries are
            // collected under one phase entry.
            currentPhaseResult = actionSearchResults.getPhaseResult("Phase I: Cosine seq scan, top " + filteringFactor + ".K* candidates", true);
            long startTime = System.currentTimeMillis();
          // Ranks SEARCH documents by cosine with Jaccard normalization and IDF-max posting-list
          // merging, with queryReductionRatio and queryIdfMin applied to the query and no limit
          // passed as Integer.MAX_VALUE; the result is copied into a list that is reused below.
          currentPhaseResults = new ArrayList<String>(phasesSettings.get(searchPhase.SEARCH).getDatasetMgmt().getTopKDocumentIdsByCosine(
                  bagQuery, firstPhaseResultSize, usePlScores, useIdf, 
                  Integer.MAX_VALUE, CosineNormalizationType.JACCARD, ScoresForPlMerging.IDF_MAX, queryReductionRatio, queryIdfMin, log));
          
          // Tags each candidate with its ground-truth category so the recorded results can be
          // checked against the query's category.
          ArrayList<String> currentPhaseResultsWithCategories = new ArrayList<>();
          for (String resultLocator : currentPhaseResults){
            currentPhaseResultsWithCategories.add(expandLocatorByCategory(resultLocator, getObjectCategory(resultLocator, gtMgmt)));
          }
          // The requested size firstPhaseResultSize is recorded next to the actual candidates,
          // which may be fewer.
          currentPhaseResult.addResult(expandLocatorByCategory(queryLocator, queryCategory), firstPhaseResultSize, currentPhaseResultsWithCategories, (System.currentTimeMillis() - startTime));
          log.append("Query locator: " + queryLocator + ", number of candidates " + currentPhaseResults.size() + ", processing time " + (System.currentTimeMillis() - startTime) + "\n");
          
          
          
          
          
          
          Collection<SequenceMotionWords<ObjectMotionWord>> candidateDtwSequences = null;
          {
            // load candidate sequences for DTW
            candidateDtwSequences = phasesSettings.get(searchPhase.REFINE).getDatasetMgmt().getSelectedDtwDocuments(currentPhaseResults, rerankQueryReductionRatioDTW);
          }
          Collection<SequenceMotionWords<ObjectMotionWord>> candidateBagSequences = phasesSettings.get(searchPhase.REFINE).getDatasetMgmt().getSelectedBagDocuments(currentPhaseResults);

          currentPhaseResult = actionSearchResults.getPhaseResult("Phase II: MWs + DTW, k=K*", true);
            // Phase II timing restarts after the candidates are loaded, so loading time is not
            // counted in this phase.
            startTime = System.currentTimeMillis();
          
          
          // postprocessing by cosine measure
          {
            // The cast throws ClassCastException unless the stored REFINE query is a
            // SequenceMotionWordsCosine.
            SequenceMotionWordsCosine cosineRerankingQuery = (SequenceMotionWordsCosine) queryMgmtRefine.getSingleBagQuery(queryLocatorLong);
            // The query and every candidate are reduced with the same ratio and IDF minimum, so
            // both sides of the cosine comparison keep comparable word sets.
            cosineRerankingQuery = cosineRerankingQuery.getReducedSMWC(rerankQueryReductionRatio, rerankQueryIdfMin);
            StatisticCounter.getStatistics("cummulated number of reduced distinct query words - rerank").add(cosineRerankingQuery.getBagOfWords().size());
            Collection<SequenceMotionWords<ObjectMotionWord>> reducedCandidateBagSequences = new ArrayList<>();
            for (SequenceMotionWords<ObjectMotionWord> candidateSeq : candidateBagSequences){
              SequenceMotionWordsCosine cosineCandidateSeq = (SequenceMotionWordsCosine) candidateSeq;
              reducedCandidateBagSequences.add(cosineCandidateSeq.getReducedSMWC(rerankQueryReductionRatio, rerankQueryIdfMin));
            }
            // k is categorySize-1, which means every other member of the query's category; the
            // operation returns original objects.
            RankingQueryOperation postprocessingOp = new KNNQueryOperation(cosineRerankingQuery, queryCategorySize-1, false, AnswerType.ORIGINAL_OBJECTS, new RankedSortedCollectionDistHashcode());
            currentPhaseResults = TwoPhaseRetrieval.refineCandidates(queryLocatorLong, cosineRerankingQuery, new IteratorToAbstractObjectIterator<>(reducedCandidateBagSequences.iterator()), 
                    new IteratorToAbstractObjectIterator<>(reducedCandidateBagSequences.iterator()), postprocessingOp,  Integer.MAX_VALUE, false, phasesSettings.get(searchPhase.REFINE).getDatasetMgmt());
          }
          
          currentPhaseResultsWithCategories = new ArrayList<>();
          for (String resultLocator : currentPhaseResults){
            currentPhaseResultsWithCategories.add(expandLocatorByCategory(resultLocator, getObjectCategory(resultLocator, gtMgmt)));
          }
          // Phase II is recorded with size categorySize-1, so each query is scored against the
          // number of its relevant items.
          currentPhaseResult.addResult(expandLocatorByCategory(queryLocator, queryCategory), queryCategorySize-1, currentPhaseResultsWithCategories, (System.currentTimeMillis() - startTime));
          log.append("Query locator: " + queryLocator + ", required result size " + (queryCategorySize-1) + ", processing time " + (System.currentTimeMillis() - startTime) + "\n");
          
          
          System.out.println("  finished, processing time " + (System.currentTimeMillis() - startTimeQuery));
      }
      
      
      // After all queries, summary statistics go to the log and the per-query results go to files
      // based on the same base path.
      log.append(actionSearchResults.printSearchStatistics() + "\n");
      
      actionSearchResults.writeResultsToFile(experimentFilepathWithoutDotEnd);
      
      // The averages divide the cumulative counters by a fixed 240 queries.
      log.append("Avg. # of distinct query MWs - phase I: " + StatisticCounter.getStatistics("cummulated number of reduced distinct query words").get()/240 + "\n");
      log.append("Avg. # of distinct query MWs - phase II: " + StatisticCounter.getStatistics("cummulated number of reduced distinct query words - rerank").get()/240 + "\n");
      log.append("Avg. Cosine findBestMatch time: " + StatisticCounter.getStatistics("Cosine-findBestMatchScore").get()/240 + "\n");
      logWriter.write(log.toString());
      logWriter.close();
      }
      }
      }
      }
      }  
    }
    
  
  /**
   * Returns the text after the first underscore of the first ground-truth entry for the locator's
   * prefix; for example, an entry abc_7 gives 7. The prefix must be in the map with at least one
   * entry, otherwise NullPointerException or NoSuchElementException is thrown.
   */
  private static String getObjectCategory(String locator, GTMgmt gtMgmt){
    if (locator.contains("_")){
      locator = locator.substring(0, locator.indexOf("_"));
    }
    String seqIdAndCategory =  gtMgmt.getSequenceActionsMap().get(locator).iterator().next();
    return seqIdAndCategory.substring(seqIdAndCategory.indexOf("_") + 1);
  }
  
  /**
   * Reduces a locator to its prefix and appends the category and two zero fields, so that abc_x
   * with category 7 becomes abc_7_0_0; queries and results therefore share one form.
   */
  private static String expandLocatorByCategory(String locator, String objectCategory){
    if (locator.contains("_")) locator = locator.substring(0, locator.indexOf("_"));
    return locator +"_" + objectCategory + "_0_0";
  }

}
