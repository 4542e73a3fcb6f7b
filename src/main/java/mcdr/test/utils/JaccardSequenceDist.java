/*
 * Computes a weighted Jaccard-style distance between two motion-word sequences, comparing their
 * bags of distinct words. getDistance counts each sequence's word occurrences, then weights every
 * distinct word by its count (if tf is on) times its idf (if idf is on), using that sequence's own
 * flags and idf map. The union sums the weights of both bags. The intersection adds each word's
 * weight when existsMatch finds a match for it among the other bag's distinct words.
 */
package mcdr.test.utils;

import java.util.HashMap;
import java.util.Set;

import mcdr.objects.impl.ObjectMotionWord;
import mcdr.sequence.impl.SequenceMotionWordsJaccard;

import messif.objects.DistanceFunction;

import smf.sequences.DistanceAllowsNonEquilength;
import smf.sequences.Sequence;

/**
 * Sequence distance function, approximated by using
 * the Jaccard/Tanimoto similarity measure. The mw-querying is done
 * by term frequency OR by tf-idf.
 * 
 * @param <T>
 */
public class JaccardSequenceDist<T> implements DistanceFunction<Sequence<T>>, DistanceAllowsNonEquilength {

	@Override
	public float getDistance(Sequence<T> s1, Sequence<T> s2) {
		// isAssignableFrom also accepts subclasses; any other sequence type is rejected with
		// UnsupportedOperationException.
		if (SequenceMotionWordsJaccard.class.isAssignableFrom(s1.getClass()) && SequenceMotionWordsJaccard.class.isAssignableFrom(s2.getClass())) {
			SequenceMotionWordsJaccard sj1 = (SequenceMotionWordsJaccard)s1;
			SequenceMotionWordsJaccard sj2 = (SequenceMotionWordsJaccard)s2;
			
			// Count the occurrences of each distinct word in the sequence
			HashMap<ObjectMotionWord, Integer> distinctObjectsS1 = new HashMap<ObjectMotionWord, Integer>();
			// A word's count ends up as its number of occurrences, e.g. A,A,B gives A→2 and B→1.
			for(int i = 0; i<s1.getSequenceLength();i++) {
				ObjectMotionWord item = sj1.getObject(i); 
				if (!distinctObjectsS1.containsKey(item)) {
					distinctObjectsS1.put(item, 0);
				}
				distinctObjectsS1.put(item, distinctObjectsS1.get(item)+1);
			}

			HashMap<ObjectMotionWord, Integer> distinctObjectsS2 = new HashMap<ObjectMotionWord, Integer>();
			for(int i = 0; i<s2.getSequenceLength();i++) {
				ObjectMotionWord item = sj2.getObject(i); 
				if (!distinctObjectsS2.containsKey(item)) {
					distinctObjectsS2.put(item, 0);
				}
				distinctObjectsS2.put(item, distinctObjectsS2.get(item)+1);
			}
			
			// Only intersectionSize and unionSize feed the result; the per-side totals are
			// printed.
			float intersectionSize = 0;
			float intersectionSizeQuery = 0;
			float intersectionSizeData = 0;
			float unionSize = 0;
			float unionSizeQuery = 0;
			float unionSizeData = 0;
			String intersectionComponents="";
			String intersectionComponents2="";
			
			// A word missing from an enabled idf map fails unboxing with NullPointerException.
			for(ObjectMotionWord item:distinctObjectsS1.keySet()) {
				unionSize += (sj1.useTf()?distinctObjectsS1.get(item):1)*(sj1.useIdf()?sj1.getIdfMap().get(item):1); 
				unionSizeQuery += (sj1.useTf()?distinctObjectsS1.get(item):1)*(sj1.useIdf()?sj1.getIdfMap().get(item):1); 
				if (existsMatch(distinctObjectsS2.keySet(), item)) {
					intersectionSize+=(sj1.useTf()?distinctObjectsS1.get(item):1)*(sj1.useIdf()?sj1.getIdfMap().get(item):1);
					intersectionSizeQuery += (sj1.useTf()?distinctObjectsS1.get(item):1)*(sj1.useIdf()?sj1.getIdfMap().get(item):1); 
					intersectionComponents+="+"+(sj1.useTf()?distinctObjectsS1.get(item):1)*(sj1.useIdf()?sj1.getIdfMap().get(item):1);
				}
			}

			// Words are matched with ObjectMotionWord.match, not by equality, so a word on either
			// side may count as shared even if it is absent from the other bag.
			for(ObjectMotionWord item:distinctObjectsS2.keySet()) {
				unionSize += (sj2.useTf()?distinctObjectsS2.get(item):1)*(sj2.useIdf()?sj2.getIdfMap().get(item):1); 
				unionSizeData += (sj2.useTf()?distinctObjectsS2.get(item):1)*(sj2.useIdf()?sj2.getIdfMap().get(item):1); 
				if (existsMatch(distinctObjectsS1.keySet(), item)) {
					intersectionSize+=(sj2.useTf()?distinctObjectsS2.get(item):1)*(sj2.useIdf()?sj2.getIdfMap().get(item):1);
					intersectionSizeData += (sj2.useTf()?distinctObjectsS2.get(item):1)*(sj2.useIdf()?sj2.getIdfMap().get(item):1); 
				}
			}
			
			System.out.println("Cosine similarity for "+sj1.getLocatorURI()+" and "+sj2.getLocatorURI()+": "+intersectionSize+"/"+unionSize);
			System.out.println("   Cosine similarity details: ("+intersectionSizeQuery+"+"+intersectionSizeData+")/("+unionSizeQuery+"+"+unionSizeData+")");
			// With tf on and equality matching, A,A,B against A,C gives union 3+2=5, intersection
			// 2+1=3, distance 0.4. Each intersection term is also in the union, so non-negative
			// weights keep the result within 0..1. Two empty sequences give 0/0, so NaN.
			return (1-(intersectionSize/unionSize));
			
		} else {
			throw new UnsupportedOperationException("Not supported yet.");
		}
	}

	/**
	 * Returns the raw Sequence class, cast to the generic type.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Class<? extends Sequence<T>> getDistanceObjectClass() {
	     // Raw type needed to fit the generic return type
	     Class dummyClass = Sequence.class;
	     return (Class<? extends Sequence<T>>) dummyClass;
	}

	/**
	 * Joins the single-element subsequences, each preceded by a space.
	 */
	private String seqToString(Sequence<T> s1) {
		String rtv="";
		for(int i=0;i<s1.getSequenceLength();i++) {
			rtv +=" "+s1.getSubsequenceData(i, i+1);
		}
		return rtv;
	}

	/**
	 * Linear scan that stops at the first match; an empty set yields false.
	 */
	private boolean existsMatch(Set<ObjectMotionWord> objectSet, ObjectMotionWord item) {
		for(ObjectMotionWord setItem:objectSet) {
			if(setItem.match(item)) {
				return true;
			}
		}
		return false;
	}
}
