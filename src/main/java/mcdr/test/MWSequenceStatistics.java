/*
 * Loads motion-word sequences, lets a dataset manager compute IDF weights, and then reads every
 * sequence into a map keyed by locator. For each sequence, it compares the sequence's IDF-weighted
 * vector by cosine with the unweighted vector of every sequence, itself included, and gathers the
 * distances by category. It prints the locator, the word count and the distinct-word count for
 * each sequence. Two static helpers give a Jaccard distance over distinct words and a cosine
 * distance over MWVectors.
 */
package mcdr.test;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import mcdr.objects.impl.ObjectMotionWord;
import mcdr.objects.impl.ObjectMotionWordNMatches;
import mcdr.objects.impl.ObjectMotionWordSoftAssignment;
import mcdr.retrieval.MWDictionary;
import mcdr.retrieval.MatchingMWIndexHard;
import mcdr.sequence.SequenceMotionWords;
import mcdr.sequence.impl.SequenceMotionWordsNMatchesDTW;
import mcdr.test.utils.BagDistanceMeasure;
import mcdr.test.utils.CandidatesDistancesStatistics;
import mcdr.test.utils.MWVector;
import mcdr.test.utils.MwDatasetMgmtOld;
import mcdr.test.utils.ObjectMgmt;

import messif.objects.util.StreamGenericAbstractObjectIterator;

public class MWSequenceStatistics {
  public static void main(String[] args) throws Exception{
      // mwClass decides how each line of the file is parsed into a sequence object.
      Class<? extends SequenceMotionWords<?>> mwClass = SequenceMotionWordsNMatchesDTW.class; String mwSequenceFile = "y:/datasets/mocap/hdm05/motion_words/quantized/hdm05-annotations_specific-segment80_shift16-coords_normPOS-fps12-quantized-pivots-kmedoids-350.data";  MatchingMWIndexHard matchingMWindex = new MatchingMWIndexHard();   int vocabularySize = 350;
      // These static parameters are set before any object is loaded.
      ObjectMotionWordNMatches.nMatches = 1; ObjectMotionWordNMatches.maxPartsToMatch = 5; ObjectMotionWordSoftAssignment.maxPartsToMatch = 6;

      MWDictionary dict = new MWDictionary();
      // The dataset manager uses the Jaccard bag distance with TF and IDF off; here it serves only
      // for the IDF map and the distinct-word count.
      MwDatasetMgmtOld datasetMgmt = new MwDatasetMgmtOld(dict, matchingMWindex, BagDistanceMeasure.JACCARD, false, false);
      StreamGenericAbstractObjectIterator objIterator = new StreamGenericAbstractObjectIterator<>(mwClass, mwSequenceFile);
      datasetMgmt.loadData(objIterator, null);
      Map<ObjectMotionWord, Float> idfMap = datasetMgmt.getIdfMap();
      
      long startTime = System.currentTimeMillis();
      // Rewinds the stream so the sequences can be read a second time after loadData.
      objIterator.reset();
      // Keyed by locator, so when sequences share a locator only the last one read is kept.
      HashMap<String, SequenceMotionWords> sequenceMap = new HashMap<String, SequenceMotionWords>();
      while (objIterator.hasNext()){
        SequenceMotionWords<?> seq = (SequenceMotionWords<?>) objIterator.next();
        sequenceMap.put(seq.getLocatorURI(), seq);
      }
       System.out.println("locator\tMW_count\tdistinct_MW_count");
       HashMap<String, CandidatesDistancesStatistics> seqDistStatsMap = new HashMap<>();
       for (String locator : sequenceMap.keySet()){
         SequenceMotionWords<?> seq = sequenceMap.get(locator);
         // Only a clone of the query vector is IDF-weighted, while each compared vector stays
         // unweighted, so the distance from A to B can differ from the distance from B to A.
         MWVector vec = new MWVector(dict, seq);
         MWVector queryVec = vec.clone();
         queryVec.multiplyByWeights(dict, idfMap);  
         CandidatesDistancesStatistics seqDistStat = new CandidatesDistancesStatistics(seq); 
         // Every sequence, including the query itself, is compared, and each distance is grouped
         // by the compared sequence's category.
         for (String locator2 : sequenceMap.keySet()){
           SequenceMotionWords<?> seq2 = sequenceMap.get(locator2);
           MWVector vec2 = new MWVector(dict, seq2);
           seqDistStat.addSequenceDistance(ObjectMgmt.parseObjectCategoryId(seq2), computeCosineDistance(queryVec, vec2));
         }
         seqDistStatsMap.put(locator, seqDistStat);
         System.out.print(locator + "\t" + seq.getObjectCount() + "\t" + datasetMgmt.countDistinctMWs(seq, false) + "\t");
         System.out.print("\n");
       }
  }
  
  /**
   * Compares the sets of distinct words by their string form; for example, {a,b,c} and {b,c,d}
   * have intersection 2 and union 4, giving 1-2/4 = 0.5.
   */
  public static float computeJaccardDistance(SequenceMotionWords<? extends ObjectMotionWord> seq1, SequenceMotionWords<? extends ObjectMotionWord> seq2){
    HashSet<String> distinctMWs1 = new HashSet<>();
    for (int i = 0; i < seq1.getObjectCount(); i++){
      distinctMWs1.add(seq1.getObject(i).toString());
    }
    HashSet<String> distinctMWs2 = new HashSet<>();
    for (int i = 0; i < seq2.getObjectCount(); i++){
      distinctMWs2.add(seq2.getObject(i).toString());
    }
    // unionSize starts at the size of the first set and grows by one for each word of the second
    // set that the first set lacks.
    float intersectionSize = 0, unionSize = distinctMWs1.size();
    for (String MW : distinctMWs2){
      if (distinctMWs1.contains(MW)){
        intersectionSize++;
        continue;
      }
      unionSize++;
    }
    // If both sequences are empty this is 0/0, which gives NaN.
    return 1 - intersectionSize/unionSize;
  }
  
  /**
   * Throws when the lengths differ; a zero-magnitude vector makes the division yield NaN or
   * infinity instead of a number in range.
   */
  public static Float computeCosineDistance(MWVector query, MWVector data){
    if (query.getVector().length != data.getVector().length){
      throw new IllegalArgumentException("Query and data vectors differ in length" );
    }
    float rtv = 0.0F;
    for (int i=0; i < query.getVector().length; i++) {
        rtv += query.getVector()[i] * data.getVector()[i];
    }
    // Dot product over the product of magnitudes; for example, query (1,0) and data (1,1) give
    // 1/(1*1.414) ≈ 0.707, so the distance is ≈ 0.293.
    double cosineSimilarity = rtv / (data.getVectorMagnitude() * query.getVectorMagnitude());
    // The upper bound allows a small float rounding excess above 1 before the warning is printed;
    // the value is returned whether or not it is in range.
    if (cosineSimilarity < 0 || cosineSimilarity > (1.000001))
        System.out.println("Warning: cosine similarity is " + cosineSimilarity);

    return (float) (1 - cosineSimilarity);
  }
}
