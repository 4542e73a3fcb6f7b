package mcdr.test.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import mcdr.objects.impl.ObjectMotionWord;
import mcdr.sequence.impl.SequenceMotionWordsCosine;

import messif.objects.DistanceFunction;
import messif.statistics.StatisticCounter;

import smf.sequences.DistanceAllowsNonEquilength;
import smf.sequences.Sequence;

/**
 * Sequence distance function, approximated by using
 * the Cosine similarity measure. The mw-querying is done
 * by term frequency and/or idf weights.
 * 
 */
public class CosineSequenceDist<T extends SequenceMotionWordsCosine> implements DistanceFunction<Sequence<List<ObjectMotionWord>>>, DistanceAllowsNonEquilength {

	@Override
	public float getDistance(Sequence<List<ObjectMotionWord>> s1, Sequence<List<ObjectMotionWord>> s2) {
		// Requires the exact class, not instanceof, so subclasses of SequenceMotionWordsCosine go
		// to the exception branch.
		if ((s1.getClass() == SequenceMotionWordsCosine.class) && (s2.getClass() == SequenceMotionWordsCosine.class)) {
			SequenceMotionWordsCosine querySequence = (SequenceMotionWordsCosine)s1;  // The first sequence is treated as the query sequence
			SequenceMotionWordsCosine dataSequence=(SequenceMotionWordsCosine)s2;
			HashMap<ObjectMotionWord,Integer> queryBag = querySequence.getBagOfWords();
			HashMap<ObjectMotionWord,Integer> dataBag = dataSequence.getBagOfWords();

			// Sum the weighted best-match scores of the query words in the data bag,
			// normalized by the sum of the query words' weights.
			float rtv=0f;
			double normalizationCoefficient=0;
			for(ObjectMotionWord queryMw:queryBag.keySet()) {
				long startTime=System.currentTimeMillis();
				float bestMatchScore = findBestMatchScoreUsingSimWeight(dataBag.keySet(),queryMw);
				StatisticCounter.getStatistics("Cosine-findBestMatchScore").add(System.currentTimeMillis()-startTime);
				// The weight is tf (if enabled) times idf (if enabled), e.g. 3 × 0.5 = 1.5. A word
				// missing from the idf map fails unboxing with NullPointerException.
				float queryMwWeight=(querySequence.useTf()?queryBag.get(queryMw):1)*(querySequence.useIdf()?querySequence.getIdfMap().get(queryMw):1);
				// Unmatched query words add nothing here but still count in the normalization.
				normalizationCoefficient+=queryMwWeight;
				if(bestMatchScore>0) {
					rtv+=queryMwWeight*bestMatchScore;
				}
			}
			// The similarity lies between 0 and 1; an empty bag, or one of zero weights, gives 0.
			Double cosineSimilarity = (normalizationCoefficient==0)?0:rtv/normalizationCoefficient;
			return (float)(1-cosineSimilarity);

		} else {
			throw new UnsupportedOperationException("Not supported yet.");
		}
	}

	@Override
	public Class<SequenceMotionWordsCosine> getDistanceObjectClass() {
		return SequenceMotionWordsCosine.class;
	}

	private Double getVectorMagnitude(double[] vector) {
		double vectorMagnitude=0;
		for(int i=0; i < vector.length;i++) {
			vectorMagnitude += vector[i]*vector[i];
		}
		vectorMagnitude = Math.sqrt(vectorMagnitude);
		return vectorMagnitude;
	}

	private Double getVectorMagnitude(Map<Integer,Double> sparseVector) {
		double vectorMagnitude=0;
		for(Double value:sparseVector.values()) {
			vectorMagnitude += value*value;
		}
		vectorMagnitude = Math.sqrt(vectorMagnitude);
		System.out.println("Vector magnitude: "+vectorMagnitude);
		return vectorMagnitude;
	}

	private String vectorToString(double[] vector) {
		String rtv="";
		for(int i=0; i < vector.length;i++) {
			rtv+=" "+vector[i];
		}
		return rtv;
	}


	/**
	 * Sums all weights of both vectors, e.g. {2, 3} and {1} give 6.
	 */
	private Double getJaccardNormalization(TreeMap<Integer,Double> querySparseVector, TreeMap<Integer,Double> dataSparseVector) {
		double result = 0;
		for(Double value:querySparseVector.values()) {
			result += value;
		}
		for(Double value:dataSparseVector.values()) {
			result += value;
		}
		return result;
	}

	private Double getVectorSum(TreeMap<Integer,Double> dataSparseVector) {
		double result = 0;
		for(Double value:dataSparseVector.values()) {
			result += value;
		}
		return result;
	}

	private int countMatches(Set<ObjectMotionWord> mwSet, ObjectMotionWord queryMw) {
		int rtv=0;
		for(ObjectMotionWord mw:mwSet) {
			if(mw.match(queryMw)) {
				rtv++;
			}
		}
		return rtv;
	}

	/**
	 * With no idf map, the first match returns 1 at once. Otherwise the highest idf among matching
	 * data words is returned, or 0 if none match.
	 */
	private float findBestMatchScore(Set<ObjectMotionWord> mwSet, ObjectMotionWord queryMw,HashMap<ObjectMotionWord,Float> idfMap) {
		float rtv=0;
		for(ObjectMotionWord mw:mwSet) {
			if(mw.match(queryMw)) {
				if(idfMap==null) {
					return 1;
				}
				rtv = Math.max(rtv, idfMap.get(mw));
				
			}
		}
		return rtv;
	}


	/**
	 * Find the best match score for the query mw in the data mw set.
	 *   If there are no matches then return 0. Otherwise, return the
	 *   similarity weight of the nearest match item. 
	 * 
	 *  
	 * @param mwSet
	 * @param queryMw
	 * @return Similarity weight if exists a match. Otherwise, return 0
	 */
	private float findBestMatchScoreUsingSimWeight(Set<ObjectMotionWord> mwSet, ObjectMotionWord queryMw) {
		float rtv=0;
		for(ObjectMotionWord mw:mwSet) {
			if(mw.match(queryMw)) {
				// Similarity is 1 minus the word distance. The best over all matching data words
				// is kept, and the result is 0 when nothing matches.
				rtv = Math.max(rtv, (1-mw.getDistance(queryMw)));
			}
		}
		System.out.print("+"+rtv);
		return rtv;
	}
}
