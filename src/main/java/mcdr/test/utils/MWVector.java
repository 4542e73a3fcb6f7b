package mcdr.test.utils;

import java.util.Map;

import mcdr.objects.impl.ObjectMotionWord;
import mcdr.retrieval.MWDictionary;
import mcdr.sequence.SequenceMotionWords;

/**
 * Occurrence-count vector of a document over dictionary indices. Its magnitudes are computed
 * lazily and cached.
 */
public class MWVector {
	
	private double[] vector;
	private int[] binaryVector;	
	private int documentLength;
	private Double vectorMagnitude;
	private Double binaryVectorMagnitude;
	
	// ============= Constructors ================
	
	/**
	 * Constructs a Motion Words vector for a given document.
	 * @param dict Motion Words Dictionary
	 * @param seq Document
	 */
	public MWVector(MWDictionary dict, SequenceMotionWords<? extends ObjectMotionWord> seq){
		// The length is fixed by the dictionary size at construction. Every word of seq must have
		// an index below it.
		vector = new double[dict.getSize()];
		// Initialize vector to 0
		for(int i = 0; i < dict.getSize(); i++){
			vector[i] = 0.0;
		}
		// Counts every occurrence, repeats included.
		this.documentLength = seq.getObjectCount();
		// Iterate through motion words
		for(int i = 0; i < seq.getObjectCount(); i++){
			// Increase occurrence count of the MW
			vector[dict.getIndexOf(seq.getObject(i))] += 1.0;
		}
	}

	private MWVector(double[] vector, int[] binaryVector, int documentLength, Double vectorMagnitude, Double binaryVectorMagnitude){
		// The arrays are copied so a clone never shares mutable state. The Double fields are
		// immutable and can be shared.
		this.vector = vector.clone();
		this.binaryVector = binaryVector != null ? binaryVector.clone() : null;
		this.documentLength = documentLength;
		this.vectorMagnitude = vectorMagnitude;
		this.binaryVectorMagnitude = binaryVectorMagnitude;
	}
	
	@Override
	public MWVector clone(){
		return new MWVector(vector, binaryVector, documentLength, vectorMagnitude, binaryVectorMagnitude);
	}
	
	// ============= Getters ================
	
	/**
	 * Returns vector
	 * @return vector
	 */
	public double[] getVector(){
		// Returns the internal array, not a copy. Writes through it do not reset the cached
		// magnitudes, so changes should go through multiplyByWeights.
		return vector;
	}

	/**
	 * If not computed yet, computes binary vector in which every MW weight is rounded to 0 (no occurrence of MW in document)
	 * and 1 (at least one occurrence of MW in document) and returns it.
	 * @return binary vector
	 */
	public int[] getBinaryVector(){
		// A null binaryVector marks both binary fields stale, and both are rebuilt together.
		// Counts [2, 0, 3] give [1, 0, 1] with magnitude sqrt(2).
		if(binaryVector == null){
			binaryVector = new int[vector.length];
			binaryVectorMagnitude = 0.0;
			for(int i = 0; i < vector.length; i++){
				binaryVector[i] = vector[i] == 0.0 ? 0 : 1;		
				binaryVectorMagnitude += binaryVector[i];
			}
			binaryVectorMagnitude = Math.sqrt(binaryVectorMagnitude);
		}
		return binaryVector;
	}
	
	/**
	 * Returns vector magnitude. If not computed yet, first computes it, then returns it.
	 * @return vector magnitude
	 */
	public Double getVectorMagnitude(){
		// For example [3, 4] gives 5.
		if(vectorMagnitude == null){
			vectorMagnitude = 0.0;
			for(int i = 0; i < vector.length; i++){
				vectorMagnitude += vector[i] * vector[i];
			}
			vectorMagnitude = Math.sqrt(vectorMagnitude);
		}
		return vectorMagnitude;
	}
	
	/**
	 * Returns binary vector magnitude. If not computed yet, first computes it, then returns it.
	 * @return binary vector magnitude
	 */
	public Double getBinaryVectorMagnitude(){
		if(binaryVectorMagnitude == null){
			// Computes both the binary vector and its magnitude.
			getBinaryVector();
		}
		return binaryVectorMagnitude;
	}
	
	/**
	 * Gets length of document (number of MW)
	 * @return length of document
	 */
	public int getDocumentLength(){
		return documentLength;
	}
	
	// ============= Recalculation after changes ================
		
	/**
	 * Converts vector to string
	 * @return vector in a string format
	 */
	@Override 
	public String toString(){
		String rtv = "";
		for(int i = 0; i < vector.length; i++){
			rtv = rtv + " " + vector[i];
		}
		return rtv;
	}
	
	/**
	 * Multiplies particular MWs in vector with associated weights
	 * @param dict
	 * @param wordWeightsMap
	 */
	public void multiplyByWeights(MWDictionary dict, Map<ObjectMotionWord, Float> wordWeightsMap){
		for(ObjectMotionWord MW: wordWeightsMap.keySet()){
			// Only listed words change. A weight of 0 removes a word, which can change the binary
			// vector.
			vector[dict.getIndexOf(MW)] *= wordWeightsMap.get(MW).floatValue();
		}
		//Since we changed MW weights, binary vector might not be correct anymore
		binaryVector = null;
		// All cached values are reset, while documentLength keeps the original occurrence count.
		binaryVectorMagnitude = null;
		vectorMagnitude = null;
	}
}
