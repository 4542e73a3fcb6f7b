package mcdr.test.utils;

import java.util.ArrayList;
import java.util.Collections;

import mcdr.sequence.SequenceMotionWords;

/**
 * Container used to encapsulate statistical summaries of distances
 * to the same-class and different-class candidate sets.
 * 
 */
public class CandidatesDistancesStatistics {
	private final String sequenceId;
	private final String sequenceClass;
	private ArrayList<Float> distancesToSameClass;
	private ArrayList<Float> distancesToDifferentClasses;

	/**
	 * The class id is taken once from the sequence; every later distance is split by comparing
	 * against it.
	 */
	public CandidatesDistancesStatistics(SequenceMotionWords<?> seq) {
		this.sequenceId = seq.getLocatorURI();
		this.sequenceClass = ObjectMgmt.parseObjectCategoryId(seq);

		this.distancesToSameClass = new ArrayList<Float>();
		this.distancesToDifferentClasses = new ArrayList<Float>();
	}

	/**
	 * Add distance to a sequence which can be either of the same class or of a different one 
	 *    
	 * @param otherSequenceClass
	 * @param sequenceDist
	 */
	public void addSequenceDistance(String otherSequenceClass, float sequenceDist) {
		// Classes compare by exact string equality; a null otherSequenceClass throws
		// NullPointerException.
		if (otherSequenceClass.equals(this.sequenceClass)) {
			distancesToSameClass.add(sequenceDist);
		} else {
			distancesToDifferentClasses.add(sequenceDist);

		}

	}

	public float getMaxSameClassDistance() {
		// Sorting happens in place and the list stays sorted. An empty list makes get throw
		// IndexOutOfBoundsException.
		Collections.sort(distancesToSameClass);
		return distancesToSameClass.get(distancesToSameClass.size() -1);
	}

	public float getMinSameClassDistance() {
		Collections.sort(distancesToSameClass);
		return distancesToSameClass.get(0);
	}

	public float getAvgSameClassDistance() {
		float rtv=0;
		for (Float dist :distancesToSameClass) {
			rtv+=dist;
		}
		// With no distances this divides 0 by 0, which returns NaN rather than throwing.
		return rtv/distancesToSameClass.size();
	}

	public float getAvgDifferentClassDistance() {
		float rtv=0;
		for (Float dist :distancesToDifferentClasses) {
			rtv+=dist;
		}
		return rtv/distancesToDifferentClasses.size();
	}

	public float getMaxDifferentClassDistance() {
		Collections.sort(distancesToDifferentClasses);
		return distancesToDifferentClasses.get(distancesToDifferentClasses.size() -1);
	}

	public float getMinDifferentClassDistance() {
		Collections.sort(distancesToDifferentClasses);
		return distancesToDifferentClasses.get(0);
	}

	public int getClassSize() {
		// Counts the same-class distances added so far, so the result depends on which candidates
		// were fed in.
		return distancesToSameClass.size();
	}

	/**
	 * Counts the same-class distances equal to 1, i.e. the same-class
	 * sequences that do not match at all.
	 * 
	 * @return number of same-class non-matches
	 */
	public int getSameClassNonMatchesCount() {
		int rtv=0;
		for(int i=0;i<distancesToSameClass.size();i++) {
			// Uses exact float equality, so only a distance of exactly 1 counts; 0.9999 does not.
			if(distancesToSameClass.get(i).floatValue()==1) {
				rtv++;
			}
		}
		return rtv;
	}

	/**
	 * Counts the different-class distances equal to 1, i.e. the sequences
	 * of other classes that do not match at all.
	 * 
	 * @return number of different-class non-matches
	 */
	public int getDifferentClassNonMatchesCount() {
		int rtv=0;
		for(int i=0;i<distancesToDifferentClasses.size();i++) {
			if(distancesToDifferentClasses.get(i).floatValue()==1) {
				rtv++;
			}
		}
		return rtv;
	}

	public int getNumberOfSameClassWithinThreshold(float threshold) {
		int rtv=0;
		for(int i=0;i<distancesToSameClass.size();i++) {
			// The bound is inclusive: a distance equal to threshold counts.
			if(distancesToSameClass.get(i).floatValue()<=threshold) {
				rtv++;
			}
		}
		return rtv;
	}

	public int getNumberOfDifferentClassesWithinThreshold(float threshold) {
		int rtv=0;
		for(int i=0;i<distancesToDifferentClasses.size();i++) {
			if(distancesToDifferentClasses.get(i).floatValue()<=threshold) {
				rtv++;
			}
		}
		return rtv;
	}

	public String getSequenceClass() {
		return this.sequenceClass;
	}

}
